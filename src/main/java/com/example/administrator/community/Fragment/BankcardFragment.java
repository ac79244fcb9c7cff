/*
 * Lets the signed-in user view and set a bank-card binding: a bank chosen from a fixed list, the
 * branch address, the card number and the holder's name. On view creation, getData reads the
 * stored uid and fetches the existing binding through RequestToken. dataHandler then prefills all
 * four fields and sets id to the stored bank index. Tapping the bank label opens an
 * OptionsPopupWindow picker, whose selection updates id and the label. Tapping OK checks the three
 * text fields in order and posts them with id as bankName through RequestTokenMore. moreHandler
 * handles that reply under msg.what 5.
 */
package com.example.administrator.community.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.example.administrator.community.Bean.BankBindVO;
import com.example.administrator.community.R;
import com.example.administrator.community.Utils.OptionsPopupWindow;
import com.google.gson.Gson;

import io.rong.app.DemoContext;
import io.rong.app.ui.activity.LoginActivity;
import io.rong.app.ui.widget.LoadingDialog;
import io.rong.app.ui.widget.WinToast;
import io.rong.app.utils.RequestToken;
import io.rong.app.utils.RequestTokenMore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BankcardFragment extends Fragment implements View.OnClickListener {

    private EditText bank_place, bank_number, cardholder_name;
    private TextView bank;
    private Button btn_ok;

    private String uid;
    private LoadingDialog dialog;

    /**
     * The array position is what gets stored: getResult sends the index as bankName, and
     * dataHandler parses the fetched bankName back into an index here. Reordering or inserting
     * entries would therefore change which bank an existing binding displays.
     */
    private String[] bankNames = new String[]{"中国人民银行", "中国工商银行", "中国建设银行", "中国银行",
            "中国农业银行", "中国交通银行", "中国招商银行", "中国邮政储蓄银行", "中信银行", "光大银行", "民生银行"};
    private Gson gson = new Gson();
    /**
     * One picker is created per view and reused on every tap of the bank label.
     */
    private OptionsPopupWindow opWindowOrganization;

    private ArrayList<String> mList;
    /**
     * Holds the selected bank's index into bankNames. It stays 0, the first entry, unless a pick
     * or the fetch reply changes it.
     */
    private int id = 0;

    private BankBindVO bankBindVO;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bank_card_layout, container, false);
        dialog = new LoadingDialog(getActivity());

        bank = (TextView) view.findViewById(R.id.bank);
        opWindowOrganization = new OptionsPopupWindow(getActivity());
        bank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is rebuilt from bankNames on each tap, so mList mirrors the array order
                // and its indexes equal bankNames indexes.
                mList = new ArrayList<>();
                for (int i = 0; i < bankNames.length; i++) {
                    mList.add(bankNames[i]);
                }
                opWindowOrganization.setPicker(mList);
                opWindowOrganization.showAtLocation(bank, Gravity.BOTTOM, 0, 0);
            }
        });

        opWindowOrganization.setOnoptionsSelectListener(new OptionsPopupWindow.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {

                // mList is filled before the picker is shown, so the selection listener sees a
                // populated list. For example, picking the third bank gives options1 = 2, so id =
                // 2 and bankName is later sent as "2".
                if (mList.size() != 0) {
                    id = options1;
                    //返回的分别是三个级别的选中位置
                    bank.setText(mList.get(options1));
                }
            }
        });


        bank_place = (EditText) view.findViewById(R.id.bank_place);
        bank_number = (EditText) view.findViewById(R.id.bank_number);
        cardholder_name = (EditText) view.findViewById(R.id.cardholder_name);

        btn_ok = (Button) view.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(this);

        getData();


        return view;
    }

    private void getData() {
        if (dialog != null) {
            dialog.show();
        }
        uid = DemoContext.getInstance().getSharedPreferences().getString("USERID", "");
        // No stored uid: the dialog is closed and the login screen opens instead of fetching.
        if (uid.equals("")) {
            dialog.dismiss();
            startActivity(new Intent(getActivity(), LoginActivity.class));
        } else {
            new RequestToken(dataHandler);
            // Uses RequestToken with no request code; the reply is handled in dataHandler's case
            // 1, separate from the bind reply in moreHandler.
            RequestToken.getResult("api/Users/GetBandCarOrApliy?uid=" + uid, getActivity(), dialog);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                getResult();
                break;
        }
    }

    private void getResult() {
        Log.i("", id + "---" + bank_place.getText().toString());

        // The checks run in order, and only the first empty field gets a toast. The bank choice is
        // not checked, so an untouched picker sends id 0.
        if (bank_place.getText().toString().equals("")) {
            WinToast.toast(getActivity(), "开户行地址不能为空...");
        } else if (bank_number.getText().toString().equals("")) {
            WinToast.toast(getActivity(), "账号不能为空...");
        } else if (cardholder_name.getText().toString().equals("")) {
            WinToast.toast(getActivity(), "持卡人姓名不能为空...");
        }else {
            Map<String, String> map = new HashMap<>();
            map.put("uid", uid);
            // String concatenation turns the index into text, e.g. id 3 becomes "3".
            map.put("bankName", "" + id);
            map.put("bankAddress", bank_place.getText().toString());
            map.put("bankCardNumber", bank_number.getText().toString());
            map.put("bankCardUserName", cardholder_name.getText().toString());
            new RequestTokenMore(moreHandler);
            // The dialog argument is null, so no loading indicator is shown; 5 matches
            // moreHandler's case.
            RequestTokenMore.postResult("api/Users/BindBandCarOrApliy", getActivity(), null, map, 5);
        }
    }

    private Handler dataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    String result = (String) msg.obj;
                    bankBindVO = gson.fromJson(result, BankBindVO.class);
                    if (bankBindVO.success.equals("true")) {
                        // The fetched bankName must be a decimal index within bankNames. For
                        // example, "1" gives id 1 and the label shows the second entry, so a later
                        // save with no new pick resends the same bank.
                        id = Integer.parseInt(bankBindVO.result.bankName);
                        bank.setText("" + bankNames[Integer.parseInt(bankBindVO.result.bankName)]);
                        bank_place.setText("" + bankBindVO.result.bankAddress);
                        bank_number.setText("" + bankBindVO.result.bankCardNumber);
                        cardholder_name.setText("" + bankBindVO.result.bankCardUserName);
                    } else {
                        WinToast.toast(getActivity(), "网络错误...");
                    }
                    break;
            }
        }
    };

    private Handler moreHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 5:
                    String json = (String) msg.obj;
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        // Success is read as the string "true"; a JSONException is only printed,
                        // with no toast.
                        if (jsonObject.getString("success").equals("true")) {
                            WinToast.toast(getActivity(), "绑定银行卡成功...");
                        } else {
                            WinToast.toast(getActivity(), "绑定银行卡失败...");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the loading dialog if it is still up when the fragment is destroyed.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}

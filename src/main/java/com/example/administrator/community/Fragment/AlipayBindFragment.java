/*
 * Lets the signed-in user see and change the Alipay account bound to their profile. When the view
 * is created, getData reads the stored user id. If there is one, it fetches the current binding
 * and fills the input field; if not, it opens the login screen. Tapping OK posts the typed account
 * together with the same uid. Both replies arrive in moreHandler and are told apart by msg.what: 1
 * for the fetch and 2 for the bind.
 */
package com.example.administrator.community.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.example.administrator.community.Bean.BankBindVO;
import com.example.administrator.community.R;
import com.google.gson.Gson;

import io.rong.app.DemoContext;
import io.rong.app.ui.activity.LoginActivity;
import io.rong.app.ui.widget.LoadingDialog;
import io.rong.app.ui.widget.WinToast;
import io.rong.app.utils.RequestTokenMore;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AlipayBindFragment extends Fragment implements View.OnClickListener {

    /**
     * Set by getData from shared preferences under "USERID" and reused by getResult, so the bind
     * post carries whatever id was read when the view was created.
     */
    private String uid;
    /**
     * Created in onCreateView, shown while the fetch runs and dismissed in onDestroy.
     */
    private LoadingDialog dialog;

    private Gson gson=new Gson();
    private BankBindVO bankBindVO;

    private EditText alipay_number;
    private Button btn_ok;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alipay_bind_layout, container, false);
        dialog = new LoadingDialog(getActivity());

        alipay_number= (EditText) view.findViewById(R.id.alipay_number);

        btn_ok= (Button) view.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(this);
        // Runs only after alipay_number is bound, because the fetch reply writes into that field.
        getData();


        return view;
    }

    private void getData() {
        if (dialog != null) {
            dialog.show();
        }
        uid = DemoContext.getInstance().getSharedPreferences().getString("USERID", "");
        // An empty default from preferences means no user is stored, so no fetch is made.
        if (uid.equals("")){
            // Dismissed here because no request is started that could close it.
            dialog.dismiss();
            startActivity(new Intent(getActivity(), LoginActivity.class));
        }else{
            new RequestTokenMore(moreHandler);
            // The last argument, 1, is the msg.what value handled by moreHandler's case 1.
            RequestTokenMore.getResult("api/Users/GetBandCarOrApliy?uid=" + uid, getActivity(), dialog, 1);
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

        // Only an empty field is rejected; any other text is sent as typed.
        if (alipay_number.getText().toString().equals("")){
            WinToast.toast(getActivity(), "支付宝账户不能为空...");
        }else {
            Map<String, String> map = new HashMap<>();
            map.put("uid", uid);
            map.put("alipay", alipay_number.getText().toString());
            new RequestTokenMore(moreHandler);
            // A null dialog means no loading indicator is shown for the bind; the reply comes back
            // as msg.what 2.
            RequestTokenMore.postResult("api/Users/BindBandCarOrApliy", getActivity(), null, map, 2);
        }
    }

    private Handler moreHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1:
                    String result= (String) msg.obj;
                    bankBindVO=gson.fromJson(result,BankBindVO.class);
                    // success is compared as the string "true"; on a match, result.alipay prefills
                    // the field.
                    if (bankBindVO.success.equals("true")){
                        alipay_number.setText(bankBindVO.result.alipay);
                    }else {
                        WinToast.toast(getActivity(), "网络错误...");
                    }
                    break;

                case 2:
                    String json= (String) msg.obj;
                    try {
                        JSONObject jsonObject=new JSONObject(json);
                        // A JSONException is only printed, so a malformed reply shows no toast at
                        // all.
                        if (jsonObject.getString("success").equals("true")){
                            WinToast.toast(getActivity(), "绑定支付宝成功...");
                        }else {
                            WinToast.toast(getActivity(), "绑定支付宝失败...");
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
        // Closes the loading dialog if it is still showing when the fragment is destroyed.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}

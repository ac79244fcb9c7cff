/*
 * Creates a cash recharge order for the signed-in user, using either one of four preset amounts or
 * a typed amount, and then opens the order's detail screen. Preset taps set cash and clear isPay;
 * a tap on the amount field resets cash and sets isPay. When pay is tapped, the typed text is
 * validated only if isPay is set, and failures are recorded as codes in amountError. If no error
 * is recorded, getData posts the order. moreHandler takes the reply under msg.what 3 and passes
 * couponOrderId to RechargeCashDetailActivity as the extra "id".
 */
package com.example.administrator.community.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.example.administrator.community.R;
import com.example.administrator.community.RechargeCashDetailActivity;

import io.rong.app.DemoContext;
import io.rong.app.ui.activity.LoginActivity;
import io.rong.app.ui.widget.LoadingDialog;
import io.rong.app.ui.widget.WinToast;
import io.rong.app.utils.RequestTokenMore;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CashpayFragment extends Fragment implements View.OnClickListener {

    private Button btn_three, btn_five, btn_ten, btn_twenty, btn_pay;
    private EditText et_cash;

    /**
     * The amount sent to the server: 300, 500, 1000 or 2000 from a preset, the parsed number from
     * et_cash, or 0 after the amount field is tapped.
     */
    private int cash=0;
    /**
     * Validation result: "" means OK, "0" means empty input, and "01" means the input starts with
     * a zero.
     */
    private String amountError="";

    /**
     * true means the amount comes from et_cash. It starts true, so a pay tap before any preset
     * reads the text field.
     */
    private boolean isPay=true;

    private String uid;
    private LoadingDialog dialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cash_pay_layout, container, false);
        dialog = new LoadingDialog(getActivity());

        btn_three = (Button) view.findViewById(R.id.btn_three);
        btn_three.setOnClickListener(this);
        btn_five = (Button) view.findViewById(R.id.btn_five);
        btn_five.setOnClickListener(this);
        btn_ten = (Button) view.findViewById(R.id.btn_ten);
        btn_ten.setOnClickListener(this);
        btn_twenty = (Button) view.findViewById(R.id.btn_twenty);
        btn_twenty.setOnClickListener(this);

        et_cash = (EditText) view.findViewById(R.id.et_cash);
        // Tapping the field counts as choosing a custom amount: preset highlights are cleared and
        // cash is reset to 0.
        et_cash.setOnClickListener(this);

        btn_pay = (Button) view.findViewById(R.id.btn_pay);
        btn_pay.setOnClickListener(this);
        return view;
    }

    private void getData() {
        if (dialog != null) {
            dialog.show();
        }
        uid = DemoContext.getInstance().getSharedPreferences().getString("USERID", "");
        // Unlike the bind fragments, this also checks for null before posting.
        if (uid!=null && !uid.equals("")){
            Map<String, String> map = new HashMap<>();
            map.put("uid", uid);
            // Sent as text, e.g. cash 500 becomes "500"; remark and orderType are fixed values for
            // a cash recharge.
            map.put("amount", ""+cash);
            map.put("remark", "现金充值");
            map.put("orderType", "0");
            new RequestTokenMore(moreHandler);
            // The dialog is passed along with the request; the reply arrives as msg.what 3 in
            // moreHandler.
            RequestTokenMore.postResult("api/Orders/AddCouponOrder", getActivity(), dialog, map, 3);
        }else{
            // Dismissed here because no request is started that could close it.
            dialog.dismiss();
            startActivity(new Intent(getActivity(), LoginActivity.class));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_pay:
                // clear the result of a previous validation
                amountError="";
                // With a preset active, isPay is false, so the text field is skipped, cash keeps
                // the preset value, amountError stays "" and the order is posted.
                if (isPay){
                getEditData();
                }
                // Each error code gets its own toast; any other value falls through to the post.
                if (amountError.equals("0")){
                    WinToast.toast(getActivity(), "请输入金额...");
                }else if (amountError.equals("01")){
                    WinToast.toast(getActivity(), "你输入的金额有误，请重新输入...");
                }else{
                    getData();
                }

                break;

            case R.id.btn_three:
                // Highlights the 300 preset; cash and isPay then record the choice for the next
                // pay tap.
                changeColor(1);
                cash=300;
                isPay=false;
                break;

            case R.id.btn_five:
                changeColor(2);
                cash=500;
                isPay=false;
                break;

            case R.id.btn_ten:
                changeColor(3);
                cash=1000;
                isPay=false;
                break;

            case R.id.btn_twenty:
                changeColor(4);
                cash=2000;
                isPay=false;
                break;

            case R.id.et_cash:
                changeColor(5);
                cash=0;
                isPay=true;
                break;
        }
    }

    private void getEditData() {
        // Empty text gives "0". Text whose first character is '0', e.g. "050", gives "01" and
        // leaves cash unchanged. Otherwise the whole text is parsed, e.g. "120" sets cash to 120.
        if (!et_cash.getText().toString().equals("")) {
            String firstDigit = et_cash.getText().toString().substring(0, 1);
            Log.i("", "" + firstDigit);
            if (firstDigit.equals("0")) {
                amountError = "01";
            } else {
               cash= Integer.parseInt(et_cash.getText().toString());

            }
        } else {
            amountError = "0";
        }
    }

    /**
     * Cases 1 to 4 give the matching preset button the shape_login background and the others
     * shape_regist; case 5 gives all four shape_regist. Neither the amount field nor the pay
     * button is restyled.
     */
    private void changeColor(int i) {
        switch (i) {
            case 1:
                btn_three.setBackgroundResource(R.drawable.shape_login);
                btn_five.setBackgroundResource(R.drawable.shape_regist);
                btn_ten.setBackgroundResource(R.drawable.shape_regist);
                btn_twenty.setBackgroundResource(R.drawable.shape_regist);
                break;

            case 2:
                btn_three.setBackgroundResource(R.drawable.shape_regist);
                btn_five.setBackgroundResource(R.drawable.shape_login);
                btn_ten.setBackgroundResource(R.drawable.shape_regist);
                btn_twenty.setBackgroundResource(R.drawable.shape_regist);
                break;

            case 3:
                btn_three.setBackgroundResource(R.drawable.shape_regist);
                btn_five.setBackgroundResource(R.drawable.shape_regist);
                btn_ten.setBackgroundResource(R.drawable.shape_login);
                btn_twenty.setBackgroundResource(R.drawable.shape_regist);
                break;

            case 4:
                btn_three.setBackgroundResource(R.drawable.shape_regist);
                btn_five.setBackgroundResource(R.drawable.shape_regist);
                btn_ten.setBackgroundResource(R.drawable.shape_regist);
                btn_twenty.setBackgroundResource(R.drawable.shape_login);
                break;

            case 5:
                btn_three.setBackgroundResource(R.drawable.shape_regist);
                btn_five.setBackgroundResource(R.drawable.shape_regist);
                btn_ten.setBackgroundResource(R.drawable.shape_regist);
                btn_twenty.setBackgroundResource(R.drawable.shape_regist);
                break;
        }

    }

    private Handler moreHandler =new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 3:
                    String result= (String) msg.obj;
                    try {
                        JSONObject jsonObject=new JSONObject(result);
                        // On success, result.couponOrderId identifies the new order; any other
                        // success value shows a toast.
                        if (jsonObject.getString("success").equals("true")){
                            JSONObject jsonObject1=jsonObject.getJSONObject("result");
                            String couponOrderId =jsonObject1.getString("couponOrderId");
                            // The detail screen receives the order id under the extra key "id".
                            startActivity(new Intent(getActivity(), RechargeCashDetailActivity.class).putExtra("id",couponOrderId));
                        }else {
                            WinToast.toast(getActivity(), "网络错误...");
                        }

                    } catch (JSONException e) {

                        // A malformed reply is only printed, so the user sees neither a toast nor
                        // the detail screen.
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

/*
 * A wallet screen built in code: a row of three tabs over one frame container. In onCreate the
 * three fragments are added to the container, each under its tab name as tag, or found again by
 * that tag when the activity is recreated. showTab then shows the chosen fragment, hides the other
 * two and colours its tab black and the rest grey. Tab clicks go through onClick into showTab.
 */
package com.example.administrator.community;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.administrator.community.Fragment.AlipayBindFragment;
import com.example.administrator.community.Fragment.BankcardFragment;
import com.example.administrator.community.Fragment.CashpayFragment;

public class WalletActivity extends FragmentActivity implements View.OnClickListener {

    private static final int CONTAINER_ID = 0x1001;//aapt的id都以0x7f开头，不会重复
    private String[] names = new String[]{"现金充值", "支付宝", "银行卡"};
    private TextView[] tabs = new TextView[3];
    /**
     * Index i of fragments, names and tabs belong to the same tab; all three arrays must keep the
     * same order and length.
     */
    private Fragment[] fragments = new Fragment[]{new CashpayFragment(), new AlipayBindFragment(), new BankcardFragment()};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout tabBar = new LinearLayout(this);
        for (int i = 0; i < tabs.length; i++) {
            tabs[i] = new TextView(this);
            tabs[i].setText(names[i]);
            tabs[i].setGravity(Gravity.CENTER);
            tabs[i].setPadding(0, 30, 0, 30);
            tabs[i].setOnClickListener(this);
            tabBar.addView(tabs[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        layout.addView(tabBar);
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        // Weight 1 with zero height gives the container all the height left under the tab bar.
        layout.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            // After recreation the fragment manager has already restored the fragments, so they
            // are looked up by tag instead of being added again; the fresh ones from the field
            // initializer are then discarded.
            if (savedInstanceState != null) {
                // 重建时沿用恢复的页面
                fragments[i] = getSupportFragmentManager().findFragmentByTag(names[i]);
            } else {
                transaction.add(CONTAINER_ID, fragments[i], names[i]);
            }
        }
        // On recreation this commits an empty transaction.
        transaction.commit();
        // Always starts on tab 0, so after recreation the first tab is shown again even if another
        // tab was open before.
        showTab(0);
    }

    @Override
    public void onClick(View v) {
        // Matches the clicked view by identity against the three tab views.
        for (int i = 0; i < tabs.length; i++) {
            if (v == tabs[i]) {
                showTab(i);
            }
        }
    }

    /**
     * Uses show and hide rather than replace, so all three fragments stay attached and keep their
     * state between tab switches.
     */
    private void showTab(int index) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            if (i == index) {
                transaction.show(fragments[i]);
                tabs[i].setTextColor(Color.BLACK);
            } else {
                transaction.hide(fragments[i]);
                tabs[i].setTextColor(Color.GRAY);
            }
        }
        transaction.commit();
    }
}

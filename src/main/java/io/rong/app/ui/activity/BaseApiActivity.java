/*
 * Activity base that receives DemoApi answers on the main thread: one of the two methods is called
 * per request, and it is given that request.
 */
package io.rong.app.ui.activity;

import android.app.Activity;

import com.sea_monster.exception.BaseException;
import com.sea_monster.network.AbstractHttpRequest;

public abstract class BaseApiActivity extends Activity {

    public abstract void onCallApiSuccess(AbstractHttpRequest request, Object obj);

    public abstract void onCallApiFailure(AbstractHttpRequest request, BaseException e);
}

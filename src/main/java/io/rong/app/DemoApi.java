/*
 * Sends a password-grant login to the token endpoint and hands the result to an activity.
 * loginToken puts the form fields in a LoginRequest, queues it on HttpHelper's single background
 * thread and returns it at once. The request's run does the blocking call on that thread and then
 * posts to the main thread, where exactly one of the callback's two methods is invoked.
 */
package io.rong.app;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.sea_monster.exception.BaseException;
import com.sea_monster.network.AbstractHttpRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import io.rong.app.model.User;
import io.rong.app.ui.activity.BaseApiActivity;
import io.rong.app.utils.HttpHelper;

public class DemoApi {

    public AbstractHttpRequest<User> loginToken(String user, String password, BaseApiActivity callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("grant_type", "password");
        params.put("username", user);
        params.put("password", password);
        LoginRequest request = new LoginRequest(params, callback);
        // The returned object is the same request that is later passed to the callback, so a
        // caller can match an answer to its call.
        HttpHelper.QUEUE.execute(request);
        return request;
    }

    /** POST token on the request queue; answers the callback on the main thread. */
    private static class LoginRequest extends AbstractHttpRequest<User> implements Runnable {
        private final Map<String, String> params;
        private final BaseApiActivity callback;

        LoginRequest(Map<String, String> params, BaseApiActivity callback) {
            this.params = params;
            this.callback = callback;
        }

        @Override
        public void run() {
            final StringBuilder body = new StringBuilder();
            int code;
            try {
                code = HttpHelper.send("token", params, true, body);
            } catch (IOException e) {
                Log.e("DemoApi", "token", e);
                // An I/O failure is treated as status -1, so the callback gets a failure reading
                // HTTP -1 and the body stays empty.
                code = -1;
            }
            setResStream(new ByteArrayInputStream(body.toString().getBytes(HttpHelper.UTF_8)));
            final int status = code;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Only 200 parses the body into User with Gson; any other code, such as 401 or
                    // -1, goes to onCallApiFailure.
                    if (status == 200) {
                        callback.onCallApiSuccess(LoginRequest.this, new Gson().fromJson(body.toString(), User.class));
                    } else {
                        callback.onCallApiFailure(LoginRequest.this, new BaseException("token: HTTP " + status));
                    }
                }
            });
        }
    }
}

/*
 * Performs the app's REST calls. send does one blocking HTTP exchange against XlzxUtil's base URL
 * and adds the saved token from DemoContext's preferences when there is one, so DemoContext.init
 * must have run first. request wraps send in a task on QUEUE and posts the outcome to the main
 * thread as a Handler message. Because QUEUE has one worker, a slow call holds up every later one,
 * DemoApi logins included.
 */
package io.rong.app.utils;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.rong.app.DemoContext;

/** The REST calls of RequestToken, RequestTokenMore and DemoApi: one background thread, in call order. */
public class HttpHelper {

    public static final Charset UTF_8 = Charset.forName("UTF-8");
    public static final ExecutorService QUEUE = Executors.newSingleThreadExecutor();

    /** GET (or form POST) HTTP_MAIN_URL + url with the saved token; appends the answer to body, returns the status. */
    public static int send(String url, Map<String, String> params, boolean post, StringBuilder body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(XlzxUtil.HTTP_MAIN_URL + url).openConnection();
        SharedPreferences sp = DemoContext.getInstance().getSharedPreferences();
        String token = sp.getString("access_token", "");
        if (token.length() > 0) {
            // The header is token_type, a space, then the token: a saved type of Bearer with token
            // abc sends "Bearer abc".
            conn.setRequestProperty("Authorization", sp.getString("token_type", "") + " " + token);
        }
        if (post) {
            StringBuilder form = new StringBuilder();
            // Null params still send a POST, with an empty body.
            if (params != null) {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    if (form.length() > 0) form.append('&');
                    // Each key and value is URL-encoded as UTF-8 and pairs are joined by &, so the
                    // single entry q to "a b&c" becomes q=a+b%26c. Values must be non-null.
                    form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
                }
            }
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(form.toString().getBytes(UTF_8));
            out.close();
        }
        int code = conn.getResponseCode();
        // Codes of 400 and above are read from the error stream, so the server's message still
        // reaches body; if that stream is null, body is left untouched.
        InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
        if (in != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) bytes.write(buf, 0, n);
            in.close();
            // Appended rather than replaced, so callers pass an empty builder; the bytes are
            // decoded as UTF-8 whatever charset the server declares.
            body.append(new String(bytes.toByteArray(), UTF_8));
        }
        conn.disconnect();
        return code;
    }

    /** Queues the call; then, on the main thread, dismisses the dialog and sends what with the body to handler. */
    static void request(final Handler handler, final String url, final Dialog dialog,
                        final Map<String, String> params, final boolean post, final int what) {
        QUEUE.execute(new Runnable() {
            @Override
            public void run() {
                final StringBuilder body = new StringBuilder();
                boolean answered = true;
                try {
                    // The status code is dropped: a 404 or 500 with its error body is delivered
                    // like a success, and only an IOException suppresses the message.
                    send(url, params, post, body);
                } catch (IOException e) {
                    Log.e("HttpHelper", url, e);
                    answered = false;
                }
                final boolean send = answered;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is closed even after a failure; on failure the handler simply
                        // gets no message.
                        if (dialog != null) dialog.dismiss();
                        // The message's what is the caller's code and its obj is the body string.
                        if (send) handler.obtainMessage(what, body.toString()).sendToTarget();
                    }
                });
            }
        });
    }
}

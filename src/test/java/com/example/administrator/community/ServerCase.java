package com.example.administrator.community;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import io.rong.app.DemoContext;
import io.rong.app.utils.HttpHelper;
import io.rong.app.utils.XlzxUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.Server;

/** Test support: each test runs the app under Robolectric against a fresh server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerCase {
    protected Server server;

    @Before
    public void startServer() {
        server = Server.start(0);
        // These are static, so each test points them at its own server; otherwise the app would
        // keep the previous test's address.
        XlzxUtil.HTTP_MAIN_URL = server.url();
        XlzxUtil.HTTP_IMAGE_URL = server.url();
    }

    @After
    public void stopServer() throws Exception {
        // let the answers still on their way reach this test's screens, not the next test's
        settle();
        server.stop();
    }

    /** Runs the main looper until the condition holds (answers come from a background thread). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 10 s, polling every 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs callbacks posted to the main looper, where answers are handled.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** Lets the requests made so far be answered, and those answers handled. */
    protected static void settle() throws Exception {
        // Five rounds let an answer that starts a further request be followed through; longer
        // chains are not waited for.
        for (int i = 0; i < 5; i++) {
            HttpHelper.QUEUE.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static void waitForToast(final String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static SharedPreferences prefs() {
        return DemoContext.getInstance().getSharedPreferences();
    }

    protected static void loginAs(String userId, String userType) {
        // commit writes before returning, so the screen opened next already sees the login.
        prefs().edit().putString("ISLOGIN", "true").putString("USERID", userId).putString("USER_TYPE", userType).commit();
    }

    /** Asks the server stand-in directly (form is null for GET). */
    protected String call(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // For codes 400 and above getInputStream throws, so the body is read from the error
        // stream.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        // With the "\A" delimiter the whole body is one token; an empty body gives "".
        try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }
}

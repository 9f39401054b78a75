package org.linphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import backend.Backend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.linphone.navigation.SessionManager;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Runs each test against the backend stand-in; the host's part (services, looper) is done here. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static Backend backend;
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final SessionManager session = new SessionManager(app);

    @BeforeClass
    public static void startBackend() throws IOException {
        backend = Backend.start();
        System.setProperty("firebase.url", backend.url());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @After
    public void stopService() {
        if (LinphoneService.isReady()) LinphoneService.instance().onDestroy();
    }

    /** Idles the main looper, letting background work and the clock move, until done holds. */
    protected static void pump(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** What the host does when the app starts LinphoneService. */
    protected static void startService() {
        Robolectric.buildService(LinphoneService.class).create();
    }

    /** Saves the switch and SIP server of the remote config, as the launcher does. */
    protected void configure() throws Exception {
        JSONObject details = details().getJSONObject("details");
        session.SaveSwitchData(1, details.getInt("sandwichport"), details.getString("sandwich"), "1", details.getString("ams"));
        session.SaveSipData(details.getString("rsip"), details.getString("rsport"), details.getString("rstype"));
    }

    /** The remote config that the backend serves. */
    protected static JSONObject details() throws Exception {
        return new JSONObject(new Scanner(new URL(backend.url() + "/details.json").openStream()).useDelimiter("\\A").next());
    }

    /** A server on this machine that answers each path with the JSON that replies holds for it then. */
    protected static HttpServer serve(Map<String, String> replies) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] out = replies.get(ex.getRequestURI().getPath()).getBytes("UTF-8");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        return server;
    }

    /** Takes each connection to the socket, keeps its first byte and closes it; 0x16 opens a TLS handshake. */
    protected static List<Integer> firstBytes(ServerSocket socket) {
        List<Integer> bytes = Collections.synchronizedList(new ArrayList<Integer>());
        new Thread(() -> {
            try {
                while (true)
                    try (Socket c = socket.accept()) {
                        bytes.add(c.getInputStream().read());
                    }
            } catch (IOException closed) {
                // the test closed the socket
            }
        }).start();
        return bytes;
    }

    /** Gets credentials for 971 + number from the switch, as an OTP sign-up does, and saves them. */
    protected String[] signedIn(String number) throws Exception {
        configure();
        post("/ott/ott.jsp", "actionId=sendOTP&msisdn=971" + number);
        JSONObject js = post("/ott/ott.jsp", "actionId=getCredentials&msisdn=971" + number + "&otp=" + backend.otp("971" + number));
        session.saveCredentials(js.getString("subscriberId"), js.getString("password"), "0", "971", number, "true");
        return new String[] {js.getString("subscriberId"), js.getString("password")};
    }

    protected static JSONObject post(String path, String form) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(backend.url() + path).openConnection();
        conn.setDoOutput(true);
        conn.getOutputStream().write(form.getBytes("UTF-8"));
        return new JSONObject(new Scanner(conn.getInputStream()).useDelimiter("\\A").next());
    }

    /** The activity that the given one started last, built and shown. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The message of the dialog shown last, platform or support alike. */
    protected static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}

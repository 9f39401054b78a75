/*
 * Checks ApiCall_GET and ApiCall_POST directly through the onTaskCompleted listener. Both
 * callbacks store their value in reply and set done. The get and postReply helpers clear done,
 * start the task and pump the looper until done is set, so only one call may run at a time. The
 * POST test runs a local HTTP server that echoes each request body back, so each argument layout
 * can be checked against the exact form body sent.
 */
package org.linphone.navigation;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.linphone.AppTest;

public class ApiCallTest extends AppTest {
    private Object reply;
    private boolean done;

    /**
     * Shared by every call: whichever callback fires last decides what reply holds.
     */
    private final onTaskCompleted listener = new onTaskCompleted() {
        public void completed(JSONObject output) {
            reply = output;
            done = true;
        }

        public void completed(Integer code) {
            reply = code;
            done = true;
        }
    };

    @Test
    public void getHandsTheStatusCodeOrZeroWhenNothingAnswers() throws Exception {
        assertEquals(200, get(backend.url() + "/details.json"));
        // Binding to port 0 and closing the socket leaves a port nobody listens on, where the GET
        // reports 0 instead of a status.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        assertEquals(0, get("http://127.0.0.1:" + socket.getLocalPort() + "/"));
    }

    @Test
    public void postSendsEachBodyLayoutAndHandsTheParsedReply() throws Exception {
        // replies to /json with the body it received, to anything else with plain text
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            byte[] out = (ex.getRequestURI().getPath().equals("/json") ? "{\"body\":" + JSONObject.quote(body) + "}" : body).getBytes(UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // Layout 0 sends msisdn and actionId, form-encoded: "+" becomes %2B and the space
            // becomes "+".
            assertEquals("msisdn=%2B971+50&actionId=sendOTP", ((JSONObject) postReply(url + "/json", 0, "sendOTP", "+971 50")).getString("body"));
            // Layout 1 adds the OTP, whose "&" is encoded as %26.
            assertEquals("msisdn=97150&actionId=getCredentials&otp=12%2634",
                    ((JSONObject) postReply(url + "/json", 1, "getCredentials", "97150", "12&34")).getString("body"));
            // Layout 2 sends only msisdn and actionId.
            assertEquals("msisdn=97150&actionId=getCredentials", ((JSONObject) postReply(url + "/json", 2, "getCredentials", "97150")).getString("body"));
            // Layout 3 sends the subscriber id twice, as subscriberId and userId, along with the
            // PIN and password.
            assertEquals("subscriberId=7000001&actionId=recharge&pin=1234&password=pw&userId=7000001",
                    ((JSONObject) postReply(url + "/json", 3, "recharge", "7000001", "1234", "pw")).getString("body"));
            // A reply that is not JSON is handed over as null.
            assertNull(postReply(url + "/text", 0, "sendOTP", "97150"));
        } finally {
            server.stop(0);
        }
    }

    private int get(String url) {
        done = false;
        new ApiCall_GET(listener).execute(url);
        pump(() -> done);
        return (Integer) reply;
    }

    private Object postReply(Object... args) {
        done = false;
        new ApiCall_POST(listener).execute(args);
        pump(() -> done);
        return reply;
    }
}

/*
 * Tests the two helpers BaseFragment gives its subclasses. The first test runs a JDK HttpServer on
 * a free local port and points the zolphone.api property at it. It then calls RECHARGE_API once
 * per method name, and the handler replies from a fixed table keyed by the last path segment. An
 * AsyncResponse records each outcome as a "success …" or "error …" string, which is compared with
 * the expected mapping. The second test checks that sendHit leaves a screenview hit in the
 * tracker.
 */
package zw.co.zol;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zw.co.zol.c2.android.AsyncResponse;
import zw.co.zol.zolphone.BaseFragment;
import zw.co.zol.zolphone.MyApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The calls BaseFragment offers its subclasses: RECHARGE_API's reply mapping and sendHit. */
@RunWith(RobolectricTestRunner.class)
public class BaseFragmentTest {

    /**
     * This is set only by rechargeApiMapsEachReply, so it stays null in the sendHit test.
     */
    private HttpServer server;

    @After
    public void stop() {
        // The null check lets @After run after the sendHit test as well, which never creates a
        // server.
        if (server != null) {
            server.stop(0);
        }
        // This undoes the zolphone.api address set from the local server's port below.
        ApiServer.stop();
    }

    @Test
    public void rechargeApiMapsEachReply() throws Exception {
        final Map<String, String> replies = new HashMap<String, String>();
        replies.put("object", "{\"success\":true,\"result\":{\"amount\":5}}");
        replies.put("array", "{\"success\":true,\"result\":[{\"Name\":\"Local\"}]}");
        replies.put("refused", "{\"success\":false,\"result\":{\"error\":\"This voucher has already been used\"}}");
        replies.put("plain", "{\"success\":false,\"result\":\"Unknown method\"}");
        replies.put("expired", "{\"success\":false,\"error\":\"Session expired\"}");
        replies.put("broken", "not json");
        final List<String> queries = new ArrayList<String>();
        // Port 0 lets the system choose a free port, which is read back through getAddress when
        // the property is set.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                String path = exchange.getRequestURI().getPath();
                // Each raw query is kept so the final assertion can check how the first call's
                // parameters were encoded.
                queries.add(exchange.getRequestURI().getRawQuery());
                // The reply is chosen only by the last path segment, so any URL prefix
                // RECHARGE_API builds still reaches it. For example, a request ending in /refused
                // gets the refused-voucher JSON.
                byte[] body = replies.get(path.substring(path.lastIndexOf('/') + 1)).getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        System.setProperty("zolphone.api", "http://127.0.0.1:" + server.getAddress().getPort());

        final List<String> heard = new ArrayList<String>();
        AsyncResponse response = new AsyncResponse() {
            public void taskSuccess(JSONObject result) {
                heard.add("success " + result);
            }

            public void taskError(String message) {
                heard.add("error " + message);
            }

            public void taskProgress(int progress) {
            }
        };
        String[] methods = {"object", "array", "refused", "plain", "expired", "broken"};
        // Traced per reply: an object result reaches taskSuccess alone; an array result reaches
        // taskSuccess as the whole reply; a failed reply with an error object yields its error
        // text; a plain string result yields that string; a top-level error yields it; non-JSON
        // gives an error starting with the NullPointerException name. Only prefixes are compared.
        String[] expected = {"success {\"amount\":5}", "success {\"success\":true,\"result\":[{\"Name\":\"Local\"}]}",
                "error This voucher has already been used", "error Unknown method", "error Session expired",
                "error java.lang.NullPointerException"};
        BaseFragment fragment = new BaseFragment();
        for (int i = 0; i < methods.length; i++) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("pin", "1111 2222&3333");
            fragment.RECHARGE_API(methods[i], params, response);
            // Waiting until heard holds i+1 entries makes sure each reply is handled before the
            // next call, so heard.get(i) always belongs to methods[i].
            final int count = i + 1;
            ApiServer.waitFor(new ApiServer.Condition() {
                public boolean holds() {
                    return heard.size() == count;
                }
            });
            assertTrue(heard.get(i), heard.get(i).startsWith(expected[i]));
        }
        // The pin "1111 2222&3333" is form-encoded: the space becomes "+", "&" becomes "%26", and
        // each pair ends with "&".
        assertEquals("pin=1111+2222%263333&", queries.get(0));
    }

    @Test
    public void sendHitSendsAScreenView() {
        new BaseFragment().sendHit("Accounts");
        List<Map<String, String>> hits = MyApplication.tracker.getSentHits();
        // Only the newest hit is checked, because the tracker may already hold hits sent earlier
        // in the run.
        Map<String, String> hit = hits.get(hits.size() - 1);
        assertEquals("screenview", hit.get("&t"));
        assertEquals("Accounts", hit.get("&cd"));
    }
}

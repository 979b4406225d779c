package zw.co.zol.c2.android;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * The app's one HTTP client. The system property "zolphone.api" (e.g. http://127.0.0.1:8089),
 * when set, replaces the scheme and host of every URL, so the app can be pointed at another
 * server; unset, URLs go out as written.
 */
public class JSONUtils {

    public static JSONObject GetJSON(String url) {
        return request("GET", url, null);
    }

    public static JSONObject PostJSON(String url, String body) {
        return request("POST", url, body);
    }

    /**
     * Returns the parsed reply, or null on any failure (no connection, an error status, bad JSON).
     */
    private static JSONObject request(String method, String url, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(pointAtServer(url)).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                reply.write(buffer, 0, n);
            }
            in.close();
            return new JSONObject(reply.toString("UTF-8"));
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String pointAtServer(String url) {
        String server = System.getProperty("zolphone.api");
        if (server == null || server.isEmpty()) {
            return url;
        }
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return server + (path < 0 ? "" : url.substring(path));
    }
}

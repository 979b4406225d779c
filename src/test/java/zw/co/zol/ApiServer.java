package zw.co.zol;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: the API stand-in (stubs/api/server.py) on a free port, with the app pointed at it,
 * and waiting for the app's background requests.
 */
public class ApiServer {

    private static Process server;

    /** Starts the server once per test run with stubs/api/data.json, or restarts it with another data file. */
    public static synchronized void start(String dataFile) throws Exception {
        stop();
        ProcessBuilder builder = dataFile == null
                ? new ProcessBuilder("python3", "stubs/api/server.py", "0")
                : new ProcessBuilder("python3", "stubs/api/server.py", "0", dataFile);
        server = builder.redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        String port = line.substring(line.lastIndexOf(':') + 1).trim();
        System.setProperty("zolphone.api", "http://127.0.0.1:" + port);
    }

    public static synchronized void start() throws Exception {
        start(null);
    }

    /** With no server the app's requests fail as they do with no connection. */
    public static synchronized void stop() {
        if (server != null) {
            server.destroy();
            server = null;
        }
        System.setProperty("zolphone.api", "http://127.0.0.1:9");
    }

    public interface Condition {
        boolean holds();
    }

    /** Runs the main looper until the condition holds (at most 10 s). */
    public static void waitFor(Condition condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** The texts of the shown text views under view, in order. */
    public static String textOf(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(textOf(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}

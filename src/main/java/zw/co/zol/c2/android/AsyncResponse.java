package zw.co.zol.c2.android;

import org.json.JSONObject;

/**
 * Callbacks of an API request: the reply's result, an error text, or progress.
 */
public interface AsyncResponse {
    void taskSuccess(JSONObject result);

    void taskError(String error);

    void taskProgress(int progress);
}

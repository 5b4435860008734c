/*
 * Wraps a parsed JSON reply, reading its result code and info message once. Its typed lookups fall
 * back to a default or to null when the object or the key is absent.
 */
package rc.letshow.common.http;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpJsonResponse {
    /**
     * Stays 0 when the object is null or lacks result, so isSuccess then returns true.
     */
    public int result = 0;
    public String info;
    public JSONObject object;

    public HttpJsonResponse(JSONObject jsonObject) {
        object = jsonObject;
        if (object != null && object.has("result")) {
            result = object.optInt("result");
            if (object.has("info"))
                info = object.optString("info");
        }
    }

    public boolean isSuccess() {
        // Both 0 and 200 count as success; a result of 1, for example, does not.
        return this.result == 0 || this.result == HttpURLConnection.HTTP_OK;
    }

    /**
     * has is checked first because optInt alone would give 0 rather than defValue for a missing
     * key.
     */
    public int getInt(String key, int defValue) {
        int value = defValue;
        try {
            if (this.object != null && this.object.has(key)) {
                value = this.object.optInt(key);
            }
        } catch (Exception e) {
        }
        return value;
    }

    public long getLong(String key, long defValue) {
        long value = defValue;
        try {
            if (this.object != null && this.object.has(key)) {
                value = this.object.optLong(key);
            }
        } catch (Exception e) {
        }
        return value;
    }

    public String getString(String key, String defValue) {
        String value = defValue;
        try {
            if (this.object != null && this.object.has(key)) {
                value = this.object.optString(key);
            }
        } catch (Exception e) {
        }
        return value;
    }

    public JSONObject getJSONObject(String key) {
        JSONObject object = null;
        try {
            if (this.object != null && this.object.has(key)) {
                // Null when the key is absent or its value is not a JSON object.
                object = this.object.optJSONObject(key);
            }
        } catch (Exception e) {

        }
        return object;
    }

    public JSONArray getJSONArray(String key) {
        JSONArray array = null;
        try {
            if (this.object != null && this.object.has(key)) {
                array = this.object.optJSONArray(key);
            }
        } catch (Exception e) {

        }
        return array;
    }

}

/*
 * Wraps one server reply and keeps its raw text in result. When that text parses as a JSON object,
 * the object is kept in jo, along with the status code under "result" and the message under
 * "data.error". Accessors then pull typed values, beans or lists, either from the whole text or
 * from a named key (usually "data"), through JSONUtil and GsonTools. Callers can also attach extra
 * values in a side map to carry along with the reply.
 */
package rc.letshow.util;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rc.letshow.ui.R;

public class Response {
    private static final String MSG = "data.error";
    private static final String DATA = "data";
    private static final String CODE = "result";

    public static final int SUCCESS = 0;

    public String result = "";
    private Map<String, Object> bundle = new HashMap<String, Object>();
    /**
     * Stays -1 whenever the text is empty, is not a JSON object or the read fails, so isSuccess is
     * false in those cases.
     */
    public int code = -1;
    public String message = "";
    public JSONObject jo = null;

    public Response(String result) {
        this.result = result;
        if (!TextUtils.isEmpty(result)) {
            try {
                // A body that is a JSON array fails here and leaves jo null; getJSONArrayFrom
                // relies on that to fall back to the raw text.
                jo = new JSONObject(result);
                code = JSONUtil.getInt(jo, CODE, -1);
                message = JSONUtil.getString(jo, MSG, "");
            } catch (Exception e) {
                code = -1;
                message = "";

            }
        } else {
            code = -1;
            message = "";
        }
    }

    public Response(JSONObject jo) {
        if (jo != null) {
            result = jo.toString();
            try {
                this.jo = jo;
                code = JSONUtil.getInt(this.jo, CODE, -1);
                message = JSONUtil.getString(this.jo, MSG, "");
            } catch (Exception e) {
                code = -1;
                message = "";
            }
        } else {
            code = -1;
            message = "";
        }
    }

    public void showMessage() {
        TipHelper.showShort(ResourceUtils.getString(R.string.tipe_fail_with_code, code));
    }

    public void addBundle(String key, Object value) {
        bundle.put(key, value);
    }

    public String getResult() {
        return result;
    }

    /**
     * Unchecked cast: the caller's expected type decides T, so a stored value of another type only
     * fails with ClassCastException where the result is assigned.
     */
    public <T> T getBundle(String key) {
        return (T) bundle.get(key);
    }

    public JSONObject getJson() {
        return jo;
    }

    public JSONArray getJSONArrayFromResult() {
        try {
            return new JSONArray(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public <T> T getBeanFromResult(Class<T> cls) {
        try {
            return GsonTools.fromJson(result, cls);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public <T> List<T> getListFromResult(Class<T> cls) {
        return GsonTools.getList(result, cls);
    }

    /**
     * With a parsed object, reads the array under the key. Without one, it parses the whole text,
     * so a body like [1,2] yields that array whatever key is passed.
     */
    public JSONArray getJSONArrayFrom(String to) {
        if (jo != null) {
            return JSONUtil.getJSONArray(jo, to);
        }
        return getJSONArrayFromResult();
    }

    public JSONArray getJSONArrayFromData() {
        return getJSONArrayFrom(DATA);
    }

    public JSONObject getJSONFrom(String from) {
        if (jo != null) {
            return JSONUtil.getJSONObject(jo, from);
        }
        return null;
    }

    public JSONObject getJSONFromData() {
        return getJSONFrom(DATA);
    }

    public String getData() {
        return JSONUtil.getString(jo, DATA);
    }

    public <T> T getBeanFrom(Class<T> cls, String from) {
        return GsonTools.fromJson(JSONUtil.getString(jo, from), cls);
    }

    public <T> T getBeanFromData(Class<T> cls) {
        return getBeanFrom(cls, DATA);
    }

    public <T> List<T> getListFrom(Class<T> cls, String from) {
        if (jo == null) {
            return null;
        } else {
            return GsonTools.getList(JSONUtil.getString(jo, from), cls);
        }
    }

    public <T> List<T> getListFromData(Class<T> cls) {
        return getListFrom(cls, DATA);
    }

    public int getInt(String key, int defaultValue) {
        if (jo == null) {
            return defaultValue;
        }
        return JSONUtil.getInt(jo, key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        if (jo == null) {
            return defaultValue;
        }
        return JSONUtil.getString(jo, key, defaultValue);
    }

    /**
     * Changes only the raw text, while jo, code and message keep their values from construction.
     * getResult, toString and the FromResult accessors see the new text, but key-based accessors
     * still read jo.
     */
    public void setResult(String result) {
        this.result = result;
    }

    /**
     * Both 0 and 200 count as success, so a reply using either status convention passes.
     */
    public boolean isSuccess() {
        return code == SUCCESS || code == 200;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return result;
    }

}

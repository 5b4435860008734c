/*
 * Reads typed values out of org.json objects through one private lookup, get, which walks a dotted
 * key one object at a time and returns null at any break in the path. Each public getter then
 * converts that raw value, or falls back to its default or null. str2JsonArray is the one entry
 * that parses text instead of reading an object.
 */
package rc.letshow.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Null-safe getters on a JSONObject. A key may be a dotted path into nested objects, e.g.
 * "data.list" reads "list" of the object at "data". A missing value, or a null object, gives the
 * default.
 */
public class JSONUtil {

    /**
     * Numbers are truncated toward zero, so 3.9 gives 3. Numeric text goes through double first,
     * so "12.7" gives 12 and "1e20" saturates to Integer.MAX_VALUE. A boolean or unparsable text
     * gives def.
     */
    public static int getInt(JSONObject jo, String key, int def) {
        Object value = get(jo, key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return (int) Double.parseDouble((String) value);
            } catch (NumberFormatException e) {
                // not a number: the default
            }
        }
        return def;
    }

    public static String getString(JSONObject jo, String key) {
        return getString(jo, key, null);
    }

    /**
     * The value as text; an object or array gives its JSON text.
     */
    public static String getString(JSONObject jo, String key, String def) {
        Object value = get(jo, key);
        // get already turns JSONObject.NULL into null, so a JSON null gives def rather than the
        // text "null".
        return value == null ? def : value.toString();
    }

    public static JSONObject getJSONObject(JSONObject jo, String key) {
        Object value = get(jo, key);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    public static JSONArray getJSONArray(JSONObject jo, String key) {
        Object value = get(jo, key);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    /**
     * The text as a JSON array, or null when it is empty or not one.
     */
    public static JSONArray str2JsonArray(String text) {
        if (text == null || text.length() == 0) {
            return null;
        }
        try {
            return new JSONArray(text);
        } catch (JSONException e) {
            return null;
        }
    }

    private static Object get(JSONObject jo, String key) {
        if (jo == null || key == null) {
            return null;
        }
        Object value = jo;
        // A key such as "a.b" can't name a single key that itself holds a dot. Any non-object met
        // before the last name, such as an array at "a", ends the lookup with null.
        for (String name : key.split("\\.")) {
            if (!(value instanceof JSONObject)) {
                return null;
            }
            value = ((JSONObject) value).opt(name);
        }
        return value == JSONObject.NULL ? null : value;
    }
}

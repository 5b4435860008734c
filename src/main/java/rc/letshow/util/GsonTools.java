/*
 * Converts between JSON and model objects through one Gson instance shared by every call. fromJson
 * passes Gson's results and exceptions straight through. getList builds the List<cls> type at run
 * time, so callers need no TypeToken subclass, and it turns any parse error into null.
 */
package rc.letshow.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/**
 * JSON to and from model objects with one shared Gson. The fromJson methods throw on malformed
 * JSON, as Gson does; null or empty text gives null.
 */
public class GsonTools {
    private static final Gson GSON = new Gson();

    public static <T> T fromJson(String json, Class<T> cls) {
        return GSON.fromJson(json, cls);
    }

    public static <T> T fromJson(String json, Type type) {
        return GSON.fromJson(json, type);
    }

    /**
     * The JSON array as a list of cls, or null when the text is not such an array.
     */
    public static <T> List<T> getList(String json, Class<T> cls) {
        try {
            // getParameterized gives List<cls>, so the elements come back as cls objects rather
            // than as maps.
            return GSON.fromJson(json, TypeToken.getParameterized(List.class, cls).getType());
        } catch (RuntimeException e) {
            e.printStackTrace();
            // On error this gives null, not an empty list, so callers must check before using the
            // result.
            return null;
        }
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }
}

/*
 * Describes a live-room plugin entry built from JSON; fields keep their defaults of 0 or empty
 * text for keys the object lacks.
 */
package rc.letshow.api.model;

import org.json.JSONObject;

/**
 * 直播间扩展插件
 */
public class PluginInfo {

    public int id = 0;
    public String text = "";
    public String icon = "";
    public String url = "";
    public int mode = 0;

    public static int  MODE_NEW_ACTIVITY = 0;
    public static int  MODE_CUR_ACTIVITY_TOP = 1;
    public static int  MODE_CUR_ACTIVITY_BOTTOM = 2;
    public static int  MODE_CUR_ACTIVITY_FILL = 3;

    public PluginInfo(JSONObject json) {
        setData(json);
    }

    /**
     * Only keys present in jobj overwrite a field, so calling setData again merges new values over
     * old ones, and a null jobj leaves everything unchanged.
     */
    public void setData(JSONObject jobj){

        if(jobj == null) return;

        if(jobj.has("id")) {
            id = jobj.optInt("id");
        }
        if(jobj.has("text")) {
            text = jobj.optString("text");
        }
        if(jobj.has("icon")) {
            icon = jobj.optString("icon");
            // Every backslash is removed, so an escaped value such as a\/b.png becomes a/b.png;
            // url is cleaned the same way.
            icon = icon.replace("\\","");
        }
        if(jobj.has("url")) {
            url = jobj.optString("url");
            url = url.replace("\\","");
        }
        if(jobj.has("mode")) {
            // The mode text is matched case-insensitively against top, bottom and fill, so "Fill"
            // gives MODE_CUR_ACTIVITY_FILL (3); any other text maps to MODE_NEW_ACTIVITY.
            String strMode = jobj.optString("mode");
            if(strMode.equalsIgnoreCase("top")) {
                mode = MODE_CUR_ACTIVITY_TOP;
            }else if(strMode.equalsIgnoreCase("bottom")){
                mode = MODE_CUR_ACTIVITY_BOTTOM;
            }else if(strMode.equalsIgnoreCase("fill")){
                mode = MODE_CUR_ACTIVITY_FILL;
            }else {
                mode = MODE_NEW_ACTIVITY;
            }
        }
    }

}

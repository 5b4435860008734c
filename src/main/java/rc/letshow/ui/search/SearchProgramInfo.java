/*
 * Program-room search hit parsed from JSON. fromJson reads each field with a default, so missing
 * keys yield zero, false or empty strings.
 */
package rc.letshow.ui.search;

import org.json.JSONObject;

public class SearchProgramInfo {
    public String program_title;
    public int program_id;
    public String program_img;
    public long sid;
    public long cid;
    public boolean isLiving;
    public int cate;

    public SearchProgramInfo(){

    }

    public static SearchProgramInfo fromJson(JSONObject object){
        SearchProgramInfo info = new SearchProgramInfo();
        info.program_title = object.optString("program_title", "");
        info.program_id = object.optInt("program_id");
        info.program_img = object.optString("program_img", "");
        info.sid = object.optLong("sid");
        info.cid = object.optLong("cid");
        // Only a live value of 1 gives true; any other value, or a missing key, gives false.
        info.isLiving = object.optInt("live") == 1;
        // The controller treats a cate of 1 as a category room.
        info.cate = object.optInt("cate");
        return info;
    }
}

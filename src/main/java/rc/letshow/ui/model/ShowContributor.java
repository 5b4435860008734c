/*
 * Builds one show contributor from JSON, or returns null when the object cannot be read.
 */
package rc.letshow.ui.model;

import org.json.JSONObject;

/**
 * <p> 功能描述 <p>
 * <p> 秀场贡献者<p>
 */

public class ShowContributor {
    public int uid;//用户id
    public String face;//用户头像
    public String name;//用户姓名
    public int rank;//等级
    public int score;//贡献值
    public int richLevel; //财富等级

    public static ShowContributor fromJson(JSONObject jObject) {
        // uid, rank, score and richLevel are required and must be numbers. A missing face or name
        // only becomes an empty string, but any failed required key yields null.
        try {

            ShowContributor contributor = new ShowContributor();
            contributor.uid = jObject.getInt("uid");
            contributor.face = jObject.optString("face", "");
            contributor.name = jObject.optString("name", "");
            contributor.rank = jObject.getInt("rank");
            contributor.score = jObject.getInt("score");
            contributor.richLevel = jObject.getInt("richLevel");

            return contributor;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;

    }
}

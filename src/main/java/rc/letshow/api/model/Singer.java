/*
 * Holds a singer's full profile, including a guard list that starts empty rather than null.
 */
package rc.letshow.api.model;

import java.util.ArrayList;

/**
 * 主播信息
 */
public class Singer {

    public int uid = 0;
    public String  nick;
    public String  singerTitle = "";
    public String  icon = "";
    public int     charm;
    public int     coinBalance;
    public String  head_image;
    public String[] images;
    public int     heart;
    public int     sex;
    public int     titleLevel;
    public int     pointBalance;
    public int     auth;
    public int     singerLevel;
    public int     experience;
    public int     currentLevelExperience;
    public int     experienceLevelUp;
    public int     fansCount;
    public int     curFlower;
    public int     totalFlower;
    public int     received_coins;
    public ArrayList<GuardInfo> guardList = new ArrayList<>();


    /**
     * Copies only uid, avatar (into head_image), nick, level and fan count, and only when
     * singerSummary.uid is positive; otherwise it returns a blank Singer with uid 0, so uid shows
     * whether the copy happened. A null singerSummary throws.
     */
    public static Singer from(SingerSummary singerSummary){
        Singer singer = new Singer();

        if(singerSummary.uid > 0 ) {
            singer.uid = singerSummary.uid;
            singer.head_image = singerSummary.avatar;
            singer.nick = singerSummary.nick;
            singer.singerLevel = singerSummary.singerLevel;
            singer.fansCount = singerSummary.fansCount;
        }

        return singer;
    }

}

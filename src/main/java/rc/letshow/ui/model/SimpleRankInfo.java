/*
 * Plain holder for a ranked user's uid, face image and score.
 */
package rc.letshow.ui.model;

public class SimpleRankInfo {
    public int uid;
    public String face;
    public int score;
}

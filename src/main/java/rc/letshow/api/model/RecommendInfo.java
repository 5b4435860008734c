/*
 * The recommended-voice-group bean: one row of
 * the get_sess_sorts.php list that VoiceRoomEntryFragment reads with Gson.
 */
package rc.letshow.api.model;

public class RecommendInfo {
    /** The session's number as the list sends it; the page parses it before entering. */
    private String sid;

    public String getSid() {
        return sid;
    }
}

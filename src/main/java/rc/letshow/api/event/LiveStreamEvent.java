/*
 * Pairs an int type code with an untyped data payload; the constants here lie between 3002 and
 * 3016, and both fields stay public and writable after construction.
 */
package rc.letshow.api.event;

public class LiveStreamEvent {
    public static final int STREAM_BEGIN = 3002;
    public static final int LIVE_CHANGE = 3007;

    public static final int STREAM_URL = 3005;
    public static final int LIVE_PREPERD = 3011;
    public static final int LIVE_DISCONNECTED = 3012;
    public static final int LIVE_ERROR = 3013;
    public static final int LIVE_STREAM_ENABLE = 3014;
    public static final int LIVE_BUFFER_UPDATE = 3015;
    public static final int LIVE_NETSPEED_UPDATE = 3016;


    public int type;
    public Object data;


    /**
     * Accepts any int as type without checking it against the constants above.
     */
    public LiveStreamEvent(int type, Object data) {
        this.type = type;
        this.data = data;
    }
}

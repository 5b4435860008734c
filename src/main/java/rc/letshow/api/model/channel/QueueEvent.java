/*
 * Pairs a queue event code with the uid it concerns and the admin id. The codes are the QE_
 * constants, which run consecutively from QE_NONE at 0 to QE_MOVE_TO_TOP at 0x0F. The event field
 * is a plain int, so the constructor accepts any value without checking it against them.
 */
package rc.letshow.api.model.channel;

public class QueueEvent {
    public static final int QE_NONE = 0x0000;
    public static final int QE_JOIN = 0x0001;
    public static final int QE_TURN = 0x0002;
    public static final int QE_MUTE = 0x0003;
    public static final int QE_UNMUTE = 0x0004;
    public static final int QE_DISABLE = 0x0005;
    public static final int QE_ENABLE = 0x0006;
    public static final int QE_CLEAR = 0x0007;
    public static final int QE_SYNC = 0x0008;
    public static final int QE_LEAVE = 0x0009;
    public static final int QE_KICK_OFF = 0x000A;
    public static final int QE_DOUBLE_TIME = 0x000B;
    public static final int QE_MOVE_UP = 0x000C;
    public static final int QE_MOVE_DOWN = 0x000D;
    public static final int QE_TIMEOUT = 0x000E;
    //推至顶部
    public static final int QE_MOVE_TO_TOP = 0x000F;

    public long uid;
    public int event;
    public long admin;

    public QueueEvent(int event, long uid, long admin) {
        this.event = event;
        this.uid = uid;
        this.admin = admin;
    }
}

/*
 * Event object posted on the default greenrobot EventBus for voice room updates. An integer type
 * tells the kind of event, and three untyped slots (data, tag, tag2) carry payloads. The notify
 * overloads build an event and post it. notifyChannelUserSync posts through
 * EventHelper.postUniqEvent instead, keyed by the event type.
 */
package rc.letshow.ui.voiceroom;

import de.greenrobot.event.EventBus;

import rc.letshow.ui.event.EventHelper;

public class VoiceRoomEvent {

    /**
     * Subscribers can tell events apart only by type, so each constant must stay unique. SDK
     * events use 1–8 and UI events use 30–43.
     */
    public final static int SDK_ON_SYNC_SESSION_LIST = 1;
    public final static int SDK_ON_SYNC_CHANNEL_LIST = 2;
    public final static int SDK_ON_UPDATE_SESSION_INFO = 3;
    public final static int SDK_ON_SYNC_CHANNEL_USER_LIST = 4;
    public final static int SDK_ON_UPDATE_VOICE_QUALITY = 5;
    public final static int SDK_ON_VOICE_PLAYER_STATE_CHANGE = 6;
    public final static int SDK_ON_UPDATE_USER_VOICE_STATE = 7;
    public final static int SDK_ON_GET_USER_SESSION_INFO = 8;

    public final static int ON_SESSION_JOINED_LIST_UPDATE = 30;
    public final static int ON_SESSION_RECENT_LIST_UPDATE = 31;
    public final static int ON_SESSION_FAVOR_LIST_UPDATE = 32;
    public final static int ON_CHANNEL_LIST_UPDATE = 33;
    public final static int ON_REMOVE_FAVOR_SESSION_RESULT = 34;
    public final static int ON_ADD_FAVOR_SESSION_RESULT = 35;
    public final static int START_TALKING = 36;
    public final static int STOP_TALKING = 37;
    public final static int ON_USER_SESSION_INFO_JOINED_UPDATE = 38;
    public final static int ON_USER_SESSION_INFO_RECENT_UPDATE = 39;
    public final static int ON_USER_SESSION_INFO_FAVOR_UPDATE = 40;

    public final static int ON_CHANNEL_INFO_UPDATE = 41;
    /**
     * VoiceRoomActivity posts this with a Boolean in data: true when a headset is plugged in,
     * false when it is removed.
     */
    public final static int ON_HEADSET_STATE_CONTECTED = 42;
    public final static int ENABLE_NATIVE_AEC = 43;


    public Object data;
    public Object tag;
    public Object tag2;
    public int type;


    public VoiceRoomEvent(int type) {
        this(type, null, null, null);
    }

    public VoiceRoomEvent(int type, Object data, Object tag, Object tag2) {
        this.type = type;
        this.data = data;
        this.tag = tag;
        this.tag2 = tag2;
    }

    /**
     * The cast is unchecked. A wrong T does not fail here; it throws ClassCastException where the
     * caller assigns the result.
     */
    public <T> T getDataBean() {
        return (T) data;
    }

    public <T> T getTagBean() {
        return (T) tag;
    }

    public <T> T getTag2Bean() {
        return (T) tag2;
    }

    /**
     * Each overload fills the missing arguments with null and delegates to the four-argument form.
     */
    public static void notify(int type) {
        notify(type, null);
    }

    public static void notify(int type, Object data) {
        notify(type, data, null);
    }

    public static void notify(int type, Object data, Object tag) {
        notify(type, data, tag, null);
    }

    public static void notify(int type, Object data, Object tag, Object tag2) {
        VoiceRoomEvent event = new VoiceRoomEvent(type, data, tag, tag2);
        EventBus.getDefault().post(event);
    }

    public static void notify(VoiceRoomEvent event) {
        EventBus.getDefault().post(event);
    }

    public void onCompleted() {
    }

    /**
     * Goes through EventHelper.postUniqEvent, with the type as key, rather than posting directly
     * to EventBus.
     */
    public static void notifyChannelUserSync() {
        EventHelper.postUniqEvent(SDK_ON_SYNC_CHANNEL_USER_LIST, new VoiceRoomEvent(SDK_ON_SYNC_CHANNEL_USER_LIST));
    }
}

/*
 * Defines int codes for client events, all between 1000 and 1066, and a mutable event object that
 * carries one of them. An event holds a type code plus up to three untyped payload slots, data,
 * tag and tag2. The four constructors fill a growing prefix of these slots and leave the rest
 * null. Nothing ties a payload's class to a code, so sender and receiver must agree on what each
 * slot holds for a given type.
 */
package rc.letshow.api.event;

public class ClientEvent {

    /**
     * Codes are plain ints rather than an enum, so a listener compares type against these values.
     * A new code must avoid every value already used, and the highest now is 1066.
     */
    public static final int B_TEXT_CHART = 1002;
    public static final int B_JOIN_CHANNEL = 1003;

    /**
     * The codes 1000 and 1001 start the range but are declared after 1002 and 1003, so check the
     * whole list, not the declaration order, when picking a value.
     */
    public static final int R_LOGIN_SUCESS = 1000;
    public static final int R_LOGIN_FAILED = 1001;
    public static final int B_GEET_GIFT_LIST = 1004;

    public static final int B_USER_JOIN = 1005;
    public static final int B_USER_LEAVE = 1006;
    public static final int B_JOIN_CHANN_FAILED = 1007;
    public static final int B_ENABLE_TEXT = 1008;
    public static final int B_DISABLE_TEXT = 1009;
    public static final int B_ADD_MINAGER = 1010;
    public static final int B_REMOVE_MANAGER = 1011;

    public static final int B_NOTIFY_TEXT = 1012;
    public static final int B_ROOM_CONNECT_BROKEN = 1013;
    public static final int B_LINK_CLOSE = 1014;
    public static final int B_NETWORK_CHANGE = 1015;
    public static final int B_NET_STATE_CHANGE = 1016;

    public static final int B_KICK_OFF_CHANNEL = 1017;
    public static final int R_MY_AVATAR_UPLOADED = 1018;
    public static final int B_MY_INFO_UPDATE  = 1019;
    public static final int R_SET_USER_INFO  = 1020;
    /**
     * No constant uses 1021, so the values skip from R_SET_USER_INFO at 1020 to B_KICKOFF at 1022.
     */
    public static final int B_KICKOFF = 1022;
    public static final int B_LOGIN_BROKEN = 1023;
    public static final int B_ROOM_RECONNECTING = 1024;

    public static final int B_ROOM_RECONNECTED = 1025;
    public static final int B_LOGIN_TRY_RECONNECT = 1026;
    public static final int B_LOGIN_RECONNECTED = 1027;
    public static final int B_NEW_VERSION_FOUND = 1028;
    public static final int B_UI_SHOW_MAINFRAME_LOADING = 1029;

    public static final int B_MAINFRAME_LOADING_CANCEL = 1030;
    public static final int B_SERVICES_CONNECTED = 1031;
    public static final int B_ENTER_CHAT = 1032;
    public static final int B_EXIT_CHAT = 1033;
    public static final int B_EXIT_GIFT_CHAT = 1034;

    public static final int B_MY_INFO_UPDATE_ERROR = 1035;
    public static final int B_ON_JOIN_QUEUE = 1036;
    public static final int B_ON_TURN_QUEUE = 1037;
    public static final int B_NEW_USER = 1038;
    public static final int B_ON_DISABLE_TEXT = 1039;

    public static final int B_ON_ENABLE_TEXT = 1040;
    public static final int B_ON_GET_TEXT_DISABLE = 1041;
    public static final int B_ON_INVITE_MEMBER_RES = 1042;
    public static final int B_ON_INVITE_MEMBER_NOTIFICATION = 1043;
    public static final int B_ON_ADD_MEMBER = 1044;

    public static final int B_ACCOUNT_CHANGE = 1045;
    public static final int B_RECOM_FOLLOW_END = 1046;
    public static final int B_CHAT_CLICK_URL = 1047;
    public static final int B_MESSAGE_SEND = 1048;
    public static final int B_KICKOFF_RELOGIN = 1049;

    public static final int B_SELECT_GIFT_CHANGE = 1050;
    public static final int B_IM_CONTECTED = 1051;
    public static final int B_ACCOUNT_UNAVAILABLE = 1052;
    public static final int B_UPDATE_MIC_QUEUE = 1053;
    public static final int B_UPDATE_MIC_QUEUE_TIME = 1054;

    public static final int B_ON_MUTE_QUEUE = 1055;
    public static final int B_ON_ENTER_CHANNEL = 1056;
    public static final int B_UPDATE_MIC_STTYLE = 1057;
    public static final int B_DISABLE_QUEUE= 1058;
    public static final int B_ON_QUEUE_EVENT = 1059;

    public static final int B_ON_REMOVE_MEMBER = 1060;
    public static final int B_ON_ADD_MANAGER = 1061;
    public static final int B_ON_REMOVE_MANAGER = 1062;
    public static final int B_ON_ENABLE_VOICE = 1063;
    public static final int B_ON_DISABLE_VOICE = 1064;

    public static final int B_ON_UPDATE_TEXT_LIMIT = 1065;
    public static final int B_ON_MEMBER_CARD_UPDATE = 1066;

    /**
     * All four fields are public and non-final, so any holder of the event can change its type or
     * payload after it is created.
     */
    public int type;
    public Object data;
    public Object tag;
    public Object tag2;

    /**
     * Leaves data, tag and tag2 null, so a receiver that reads them for this type must handle
     * null.
     */
    public ClientEvent(int type) {
        this.type = type;
    }

    public ClientEvent(int type, Object data) {
        this.type = type;
        this.data = data;
    }

    public ClientEvent(int type, Object data, Object tag) {
        this.type = type;
        this.data = data;
        this.tag = tag;
    }
    /**
     * The only constructor that sets tag2; events built with the other constructors carry null
     * there.
     */
    public ClientEvent(int type, Object data, Object tag, Object tag2) {
        this.type = type;
        this.data = data;
        this.tag = tag;
        this.tag2 = tag2;
    }

    public void chatChanged() {

    }

}

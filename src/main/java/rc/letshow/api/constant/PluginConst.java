/*
 * Shared connection and plugin constants: load-balancer host, port and address lists, a local
 * switch, web addresses, plugin ids used as the first argument of PCallServer, connection states
 * and data file names.
 */
package rc.letshow.api.constant;

public class PluginConst {
    //线上的lbs 地址
    public static final String LBS_HOST = "gateway.service.example";
    //服务器端lbs 端口
    public static final int LBS_PORT = 3001;
    //线上ip 列表
    public static final String[] LBS = new String[]{
         "203.0.113.17","203.0.113.16","203.0.113.15" ,"203.0.113.245"
    };

    public static final String[] LBS_LOCAL = new String[]{"192.168.50.224"};

    /**
     * Not final, unlike every other member here, so it can be changed at run time.
     */
    public static boolean USE_LOCAL = false;
    //RS相关
    public static final String SHOW_HOST = "show.example";

    public static final String RECHARGE_URL = "http://pay.example/index.php?c=home&a=autoLogin&param=";

    /**
     * GiftProtoApi sends to GIFT_PLUGIN_ID by default and to the literal 2, equal to
     * FLOWER_PLUGIN_ID, for flower commands.
     */
    public static final int VOTE_PLUGIN_ID = 1;

    public static final int FLOWER_PLUGIN_ID = 2;

    public static final int DRAW_PLUGIN_ID = 5;

    public static final int GIFT_PLUGIN_ID = 6;

    public static final int VIDEO_PLUGIN_ID = 7;

    public static final int UNCONNECT = 0;

    public static final int CONNECTED = 1;

    public static final String CONFIG_DATA_PATH = "ConfigData.data";

    public static final String ACCOUNT_DATA_PATH = "LgShowDat.dat";

    public static final String ACCOUNT_DATA_PATH_LOCAL = "LgAcListLocal.dat";

}

/*
 * Holds process-wide client state in one instance created when the class loads: language, area,
 * URL-encoded session key, network flag, version info and the show, session, channel and client
 * data holders. AppApplication calls init during startup and then sets the area.
 * requestPhoneAreaInfo can later replace the area from a server reply and also saves it in
 * Configure.
 */
package rc.letshow;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

import rc.letshow.api.model.VersionInfo;
import rc.letshow.api.model.channel.ChannelDataInfo;
import rc.letshow.api.model.channel.SessionDataInfo;
import rc.letshow.api.model.client.ClientDataInfo;
import rc.letshow.api.model.gift.ShowDataInfo;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;

public class AppData {
    public int count = 0;
    /**
     * Created when the class loads, so getInstance never returns null and each data holder exists
     * from the start.
     */
    private static AppData m_instance = new AppData();
    private String lang = "en";
    private String area = "";
    private String sessKey;
    private boolean m_bNetworkConnect = false;              // 网络连接

    private ShowDataInfo m_showDataInfo = new ShowDataInfo();
    private SessionDataInfo m_SessionDataInfo = new SessionDataInfo();
    private ChannelDataInfo m_channelDataInfo = new ChannelDataInfo();
    private ClientDataInfo m_clientDataInfo = new ClientDataInfo();
    private VersionInfo versionInfo = new VersionInfo();

    private AppData() {

    }


    public static AppData getInstance() {
        return AppData.m_instance;
    }


    /**
     * Takes the language from Configure and sets the version code and name to fixed values.
     */
    public void init(Context context) {
        this.lang = Configure.ins().getApplicationLanguage();
        versionInfo.setVersionCode(350145);
        versionInfo.setVersionName("3.5.145_f746b208");
    }


    public ShowDataInfo getShowData() {
        return this.m_showDataInfo;
    }

    public SessionDataInfo getSessionDataInfo() {
        return this.m_SessionDataInfo;
    }

    public ChannelDataInfo getChannelData() {
        return this.m_channelDataInfo;
    }

    public ClientDataInfo getClientData() {
        return this.m_clientDataInfo;
    }

    public String getArea(){
        return area;
    }

    public void setArea(String area){
        this.area=area;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public  VersionInfo getVersionInfo() {
        return versionInfo;
    }

    /**
     * Returns true only when the stored flag changes: false then true returns true, and a second
     * true returns false. The Boolean argument is unboxed for the comparison, so null throws
     * NullPointerException.
     */
    public boolean setnetworkConnect(Boolean bNetWorkConnect) {
        Boolean isOK = false;
        if (bNetWorkConnect != m_bNetworkConnect) {
            m_bNetworkConnect = bNetWorkConnect;
            isOK = true;
        }
        return isOK;
    }

    public  Boolean getNetWorkConnect() { return m_bNetworkConnect; }

    /**
     * Queues an HTTP request and returns at once. The area changes only when the reply has status
     * 200, code 0 and a non-empty data.country_id; any other reply leaves both the area and the
     * stored phone area unchanged.
     */
    public void requestPhoneAreaInfo() {
        HttpJsonTask task = new HttpJsonTask(4110, "https://api.example/get_region.php?cmd=getAreaInfo");
        task.setHandler(new HttpJsonTask.HttpResponseHandler() {
            @Override
            public void onHttpTaskResponse(int seqId, int httpCode, JSONObject json) {
                if (200 == httpCode && json != null) {
                    int iRet = json.optInt("code", -1);
                    if (0 == iRet) {
                        JSONObject jsonData = json.optJSONObject("data");
                        if (null != jsonData) {
                            String area = jsonData.optString("country_id", null);
                            if (!TextUtils.isEmpty(area)) {
                                Configure.ins().setPhoneArea(area);
                                AppData.this.area = area;
                            }

                        }
                    }
                }
            }
        });
        TaskManager.getInstance().addTask(task);
    }

    public String getSessKey() {
        return sessKey;
    }

    /**
     * Stores the key URL-encoded: for example, "a b+c" becomes "a+b%2Bc". If the encoding fails,
     * it falls back to an empty key.
     */
    public void setSessKey(String sessKey) {
        try {
            this.sessKey = URLEncoder.encode(sessKey, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            LogUtil.e("sessKey",e);
            this.sessKey="";
        }
    }
}// AppData

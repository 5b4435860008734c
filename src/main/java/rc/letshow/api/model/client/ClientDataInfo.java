/*
 * Global client state: login state, account flag, region, token, Facebook token, face list and
 * local config. The face list, config and token objects are created when the instance is built, so
 * their getters return non-null objects unless mConfigData, which is public, is reassigned.
 */
package rc.letshow.api.model.client;

import rc.letshow.api.model.config.LocalConfigData;
import rc.letshow.api.model.face.FaceList;
import rc.letshow.api.services.TokenInfo;

/**
 * 客户端全局数据访问类
 *
 */
public class ClientDataInfo {

    /**
     * 用户登录状态
     */
    public int loginState = 1;

    /**
     * 是否获取过帐号信息
     */
    public Boolean bGetAccount = false;

    /**
     * 地区
     */
    public int region = 1;

    /**
     * token 验证信息
     */
    private TokenInfo tokenInfo = new TokenInfo();

    /**
     * FaceBook 账号的密钥
     */
    public String fbToken;

    private FaceList m_faceList = new FaceList();


    public FaceList getFaceList()
    {
        return m_faceList;
    }

    public LocalConfigData getConfigData()
    {
        return mConfigData;
    }

    public LocalConfigData mConfigData = new LocalConfigData();

    /**
     * 清除token 信息
     */
    public void clearToken() {
        // The shared TokenInfo is reset field by field rather than replaced, so any reference
        // earlier taken from getTokenInfo also sees the cleared values.
        tokenInfo.uid = 0;
        tokenInfo.kind = "";
        tokenInfo.type = 0;
        tokenInfo.token = "";
    }

    public TokenInfo getTokenInfo() {
        return tokenInfo;
    }
}

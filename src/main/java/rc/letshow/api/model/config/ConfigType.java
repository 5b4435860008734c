package rc.letshow.api.model.config;

/**
 * 本地配置类型
 *
 */
public class ConfigType
{
    /**
     *  礼物列表
     */
    public static final int GIFT_LIST = 1;
}

/*
 * Holds in-memory debug switches for showing singer debug info, live network speed info and the
 * share entry, in a lazily created singleton. All start false and live only as long as the
 * process.
 */
package rc.letshow.manager;

/**
 * 保存Debug信息
 */
public class DebugManager {
    private boolean mShowSingerDebugInfo = false;
    private boolean mShowLiveNetSpeedInfo = false;
    /**
     * Public field that callers read and write directly, without accessors.
     */
    public boolean showShareEntry_ = false; // 是否显示分享

    private static DebugManager instance_;

    private DebugManager() {

    }

    /**
     * Creates the single instance on first call.
     */
    public static DebugManager getInstance() {
        if (instance_ == null) {
            instance_ = new DebugManager();
        }
        return instance_;
    }

    public boolean isShowSingerDebugInfo() {
        return mShowSingerDebugInfo;
    }

    public void setShowSingerDebugInfo(boolean mShowSingerDebugInfo) {
        this.mShowSingerDebugInfo = mShowSingerDebugInfo;
    }

    public boolean isShowLiveNetSpeedInfo() {
        return mShowLiveNetSpeedInfo;
    }

    public void setShowLiveNetSpeedInfo(boolean mShowLiveNetSpeedInfo) {
        this.mShowLiveNetSpeedInfo = mShowLiveNetSpeedInfo;
    }

}

/*
 * The crash-report bean: what
 * MyExceptionHandler gathers about the device, the app version and the crash.
 */
package rc.letshow.ui.model;

/**
 * The fields are private and have setters but no getters, so code outside can read them only
 * through reflection, such as a JSON serializer.
 */
public class AppErrorInfo {
    private String versionName;
    private int versionCode;
    private String os;
    private String vendor;
    private String model;
    private String cpu;
    /**
     * Stored as text, so its format is whatever the caller passes in.
     */
    private String logTime;
    private String logContent;

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setCpu(String cpu) {
        this.cpu = cpu;
    }

    public void setLogTime(String logTime) {
        this.logTime = logTime;
    }

    public void setLogContent(String logContent) {
        this.logContent = logContent;
    }
}

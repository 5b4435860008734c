/*
 * The version bean: the version code and
 * name that AppData sets and the update check, home page and error reports read.
 */
package rc.letshow.api.model;

public class VersionInfo {
    private int versionCode;
    private String versionName;

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
}

package rc.letshow.http;

import java.util.Map;

import rc.letshow.util.AppUtils;

public class UploadData {

    public String url;
    public String fileName;
    public String filePath;
    public String filePath2;
    public String fileKey;
    public Map<String, String> params;

    public String getUploadFilePath() {
        if (AppUtils.isNotEmpty(filePath2)) {
            return filePath2;
        } else {
            return filePath;
        }
    }
}

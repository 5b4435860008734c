/*
 * Holds the target URL, form parameters and file details for one upload; getUploadFilePath prefers
 * the compressed copy whenever its path is set.
 */
package rc.letshow.http;

import java.util.Map;

import rc.letshow.util.AppUtils;

public class UploadData {

    public String url;
    public String fileName;
    public String filePath;
    public String compressedFilePath;
    public String fileKey;
    public Map<String, String> params;

    public String getUploadFilePath() {
        if (AppUtils.isNotEmpty(compressedFilePath)) {
            return compressedFilePath;
        } else {
            return filePath;
        }
    }
}

/*
 * Callback contract for upload progress and outcome, plus the failure codes passed to onFail.
 */
package rc.letshow.http;

public interface OnUploadStateListener {
    int FAIL_ERR = 124;
    int FAIL_FAIL = 123;
    int FAIL_EXIST = 125;
    int FILE_EMPTY = 126;
    int FAIL_CANCEL = 127;
    int FAIL_TIMEOUT = 128;

    void onProgress(String filePath, long readLength, long maxLength);

    void onSuccess(String filePath, String result);

    void onFail(String filePath, int failCode, String result, Exception e);
}

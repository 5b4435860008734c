/*
 * Uploads one local file over HTTP on a worker thread, reporting progress, success and failure to
 * one listener on the main thread. uploadAsync or uploadInExecutor submits upload(), which retries
 * uploadSyncThrow after a one-second pause until it returns or the retry limit is hit.
 * uploadSyncThrow streams a multipart body (the file part, then any form params), reads the first
 * response line and lets a parser decide the outcome. A main-looper handler polls the shared byte
 * counters every 500 ms to emit progress; cancel, success and failure all stop it by pushing
 * readLength past fileLength. Connection and stream fields are per attempt and are cleared by
 * release().
 */
package rc.letshow.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import rc.letshow.common.utils.LogUtil;
import rc.letshow.util.AppUtils;
import rc.letshow.util.Response;
import rc.letshow.util.ResponseParser;

/**
 * Http上传文件类
 *
 */
public class HttpUploader {
    /**
     * Shared by every uploadAsync call, so at most three such uploads run at once and the rest
     * wait in the pool's queue.
     */
    public static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);

    public static final String METHOD_POST = "POST";
    public static final String METHOD_PUT = "PUT";

    public static final String TAG = HttpUploader.class.getSimpleName();
    /**
     * The part delimiter is the two hyphens followed by the same boundary that the Content-Type
     * header announces.
     */
    private static final String begin = "--******";
    private static final String boundary = "******";
    private static final String end          = "\r\n";
    private static final String twoHyphens = "--";
    /**
     * Default for maxRetryCount: with 2, a first exception is retried once after one second and a
     * second one ends in onFail with FAIL_ERR.
     */
    private static final int TRY_COUNT = 2;
    private static final int PROGRESS_UPDATE_PERIOD = 500;

    public static interface OnBeforeUpload{
        /**
         * 确保是在异步线程，父类不做任何校验
         */
        UploadData onBeforeUpload(UploadData data,int tryCount);
    }

    private UploadData data;
    private OnUploadStateListener uploadListener;
    private OnBeforeUpload beforeUploadListener;

    /**
     * Starts as the code -1 JSON and is returned unchanged when the file is empty or the upload is
     * cancelled before a response line is read.
     */
    public String result;	 //返回的结果

    private URL url = null;
    private HttpURLConnection httpURLConnection = null;

    private DataOutputStream dos = null;
    private InputStream is = null;
    private InputStreamReader isr = null;
    private BufferedReader br = null;
    private InputStream fin = null;

    /**
     * Written by the worker thread and read by the main-thread handler; readLength counts file
     * bytes written so far and fileLength is the file size.
     */
    private long readLength;
    private long fileLength;
    /**
     * 上次任务是否已经取消了
     */
    private boolean bCancel = false;
    private int retryNum = 0;
    private int maxRetryCount = TRY_COUNT;
    private int readTimeout = 0;
    private int responseCode;
    private Future<?> future;
    /**
     * Message 0 is a self-rescheduling progress tick: it reports the counters, stops once
     * readLength reaches fileLength or the task is cancelled, and otherwise posts itself again
     * after 500 ms.
     */
    private Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(msg.what == 0) {
                if(uploadListener != null)
                    uploadListener.onProgress(data.filePath, readLength, fileLength);
                if(readLength >= fileLength) {
                    handler.removeMessages(0);
                    return true;
                }
                if (bCancel) {
                    return true;
                }
                handler.sendEmptyMessageDelayed(0, PROGRESS_UPDATE_PERIOD);
            }
            return false;
        }
    });
    private ResponseParser responseParser;
    private boolean isSuccess = false;
    private String method = METHOD_POST;
    private boolean isNeedContentType = true;


    public HttpUploader(UploadData data, OnUploadStateListener listener){
        this.data = data;
        this.uploadListener = listener;
        // Default result so callers have a JSON string even when no response is ever read.
        result = "{\"code\":-1}";
    }

    private void onSuccess(final String filePath, final String result){
        LogUtil.d(TAG, "onSuccess path: " + data.getUploadFilePath());
        // Pushing readLength past fileLength makes any tick already running end instead of
        // rescheduling.
        readLength = fileLength + 1;
        handler.removeMessages(0);
        if(uploadListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    uploadListener.onSuccess(filePath, result);
                    // Clearing the listener after the callback keeps later paths from calling it a
                    // second time.
                    uploadListener = null;
                }
            });
        }
    }

    private void onFail(final String filePath, final int failCode, final String result, final Exception e){
        LogUtil.d(TAG, "onFail path: %s, failCode %d", data.getUploadFilePath(), failCode);
        readLength = fileLength + 1;
        handler.removeMessages(0);
        // The listener is captured now, so the posted callback still runs even if cancel() clears
        // the field before it executes, as uploadSync does right after calling this.
        final OnUploadStateListener listener = uploadListener;
        if(listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFail(filePath, failCode, result, e);
                    uploadListener = null;
                }
            });
        }
    }

    public void setReadTimeout(int mills) {
        // Zero or negative values are ignored, leaving the connection's default read timeout.
        if(mills> 0) this.readTimeout = mills;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * When false, the file bytes go out without the multipart header, trailing line break, closing
     * boundary or Content-Type header.
     */
    public void isNeedContentType(boolean is) {
        this.isNeedContentType = is;
    }


    public void uploadAsync() {
        future = EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                upload();
            }
        });
    }

    /**
     * Same as uploadAsync but runs on a caller-supplied executor instead of the shared
     * three-thread pool.
     */
    public void uploadInExecutor(ExecutorService executor) {
        future = executor.submit(new Runnable() {
            @Override
            public void run() {
                upload();
            }
        });
    }

    /**
     * Retry loop: the cancel check runs before each attempt, and the before-upload hook may
     * replace the data with the current retry number. A normal return from uploadSyncThrow ends
     * the loop whatever the server said, since that method reports its own outcome; only
     * exceptions cause another attempt.
     */
    private void upload() {
        while(true) {
            try {
                if(bCancel) {
                    LogUtil.i(TAG, "线程：%s 取消, fileName:%s, readLength:%d", Thread.currentThread(), data.fileName, readLength);
                    return;
                }
                if(beforeUploadListener != null) {
                    data = beforeUploadListener.onBeforeUpload(data, retryNum);
                }
                LogUtil.d(TAG, "startUpload path " + data.getUploadFilePath());
                uploadSyncThrow();
                break;
            } catch (Exception e) {
                retryNum++;
                // a cancelled task loops back so the cancel check above ends it
                if (retryNum < maxRetryCount || bCancel) {
                    SystemClock.sleep(1000);
                } else {
                    LogUtil.e(TAG, e);
                    onFail(data.filePath, OnUploadStateListener.FAIL_ERR, null, e);
                    break;
                }
            }
        }
    }

    public void setOnBeforeUploadListener(OnBeforeUpload listener) {
        beforeUploadListener = listener;
    }

    /**
     * Sets the flag checked between file chunks and before reading the response, interrupts the
     * worker through the future, and drops the listener so no later callback reaches it.
     */
    public void cancel() {
        bCancel = true;
        if(future != null && !future.isCancelled()) {
            future.cancel(true);
        }
        uploadListener = null;
        // 跳出handle , 防止连续调用onProgress
        readLength = fileLength + 1;
        handler.removeMessages(0);
    }

    public void setMaxRetryCount(int count) {
        maxRetryCount = count;
    }

    public void setResponseParser(ResponseParser parser) {
        responseParser = parser;
    }

    /**
     * Starts the progress ticks; the first report comes 500 ms later.
     */
    public void runProgressHandler() {
        handler.sendEmptyMessageDelayed(0, PROGRESS_UPDATE_PERIOD);
    }


    /**
     * Runs one attempt on the calling thread with no retries; on an exception it sets result to
     * code -3 for a missing file or -99 otherwise, reports FAIL_ERR and cancels.
     */
    public String uploadSync()
    {
        try{
            if(beforeUploadListener != null) {
                data = beforeUploadListener.onBeforeUpload(data, 0);
            }
            //处理完了不需要通知  回调会在相关方法中体现
            return uploadSyncThrow();
        }catch (FileNotFoundException e) {
            result = "{\"code\":-3}";
            onFail(data.filePath, OnUploadStateListener.FAIL_ERR, result, e);
            cancel();
            return result;
        } catch (Exception e){
            result = "{\"code\":-99}";
            onFail(data.filePath, OnUploadStateListener.FAIL_ERR, result, e);
            LogUtil.e(TAG, e);
            cancel();
            return result;
        }
    }

    private String uploadSyncThrow() throws Exception {
        File file = new File(data.getUploadFilePath());

        // A missing or empty file is reported as FILE_EMPTY without throwing, so the retry loop in
        // upload() does not try again.
        if (!file.exists() || file.length() <= 0) {
            onFail(data.filePath, OnUploadStateListener.FILE_EMPTY, null, null);
            return result;
        }
        fileLength = file.length();
        data.fileName = file.getName();
        runProgressHandler();

        url = new URL(data.url);          //把URL转化为URL对象
        httpURLConnection = (HttpURLConnection)url.openConnection();//使用URL打开一个HttpURLConnection

        // Chunked streaming sends the body in 8192-byte chunks instead of buffering the whole file
        // to compute a length.
        httpURLConnection.setChunkedStreamingMode(8192);

        httpURLConnection.setDoInput(true);               		//设置传入参数
        httpURLConnection.setDoOutput(true);              		//设置传出参数
        httpURLConnection.setUseCaches(false);    	//设置上传不使用缓存
        // 10 seconds to connect; the read timeout is set only when setReadTimeout gave a positive
        // value.
        httpURLConnection.setConnectTimeout(10000);
        if (readTimeout > 0) {
            httpURLConnection.setReadTimeout(readTimeout);
        }
        httpURLConnection.setRequestMethod(method);                //设置请求方法

        httpURLConnection.setRequestProperty("Connection", "Keep-Alive"); //连接状态
        httpURLConnection.setRequestProperty("Charset", "UTF-8");     //设置字符集
        if (isNeedContentType) {
            httpURLConnection.setRequestProperty("Content-Type","multipart/form-data;boundary=" + boundary);//设定内容类型
        }
        //构造请求格式	开始--->
        dos = new DataOutputStream(httpURLConnection.getOutputStream());

            writeFileData(dos);
            if (isNeedContentType) {
                dos.writeBytes(end);
            }
            dos.flush();
            // A cancel during the file loop leaves a partial body; the connection is released and
            // the default result returned before any params are sent.
            if (bCancel) {
                LogUtil.i(TAG, "线程：%s 取消1, fileName:%s, readLength:%d", Thread.currentThread(), data.fileName, readLength);
                release();
                return result;
            }
            if (AppUtils.isNotEmpty(data.params)) {
                for (Map.Entry<String, String> entry: data.params.entrySet()) {
                    writeStringData(dos, begin, entry.getKey(), entry.getValue());
                }
            }
            // Closing delimiter: hyphens, boundary, hyphens and a line break.
            if (isNeedContentType) {
                dos.writeBytes(twoHyphens + boundary + twoHyphens + end);
            }
            dos.flush();
        //构造请求格式<---	结束
        responseCode = httpURLConnection.getResponseCode();

        is = httpURLConnection.getInputStream();
        isr = new InputStreamReader(is, "utf-8");
        br = new BufferedReader(isr);

        // A cancel while waiting for the response skips parsing and any callback.
        if (bCancel) {
            LogUtil.i(TAG, "线程：%s 取消2, fileName:%s, readLength:%d", Thread.currentThread(), data.fileName, readLength);
            release();
            return result;
        }
        // Only the first line of the response body is read and judged.
        result = br.readLine();
        LogUtil.d(TAG, "文件：%s 线程：%s result %s", data.fileName, Thread.currentThread(), result);
        // A supplied parser decides success; otherwise the line is judged by Response.
        if (responseParser != null) {
            responseParser.setResponse(result);
            isSuccess = responseParser.isSuccess();
        } else {
            isSuccess = new Response(result).isSuccess();
        }
        if (isSuccess) {
            onSuccess(data.filePath, result);
        } else {
            onFail(data.filePath, OnUploadStateListener.FAIL_FAIL, result, null);
        }
        release();
        return result;
    }

    private void writeStringData(DataOutputStream dos,
                                 String begin, String key, String value) throws Exception {
        // Null or empty values are skipped, so that key never appears in the body.
        if(value == null|| value.length() == 0) {
            return;
        }
        dos.writeBytes(begin + end);
        dos.write(("Content-Disposition: form-data; name=\"" + key + "\"" + end).getBytes("UTF-8"));
        dos.writeBytes(end);
        dos.write((value + end).getBytes("UTF-8"));
    }

    private void writeFileData(DataOutputStream dos) throws IOException {
        if (isNeedContentType) {
            dos.writeBytes(begin + end);
            // The part name falls back to fileContent when no file key is set, and the filename is
            // the local file's name set in uploadSyncThrow.
            dos.write(("Content-Disposition: form-data; name=\""
                    + (TextUtils.isEmpty(data.fileKey) ? "fileContent" : data.fileKey)
                    + "\"; filename=\"" + data.fileName + "\"" + end).getBytes("UTF-8"));
            dos.writeBytes("Content-Type: application/octet-stream" + end);
            dos.writeBytes(end);
        }
        // local file data
        byte[] buf = new byte[1024];
        int len;
        fin = new FileInputStream(data.getUploadFilePath());
        // Reset at the start of each attempt, so a retry reports progress from zero again.
        readLength = 0L;
        while ((len = fin.read(buf, 0, 1024)) != -1) {
            dos.write(buf, 0, len);
            readLength += len;
            if (bCancel) {
                LogUtil.i(TAG, "线程：%s 取消0, fileName:%s, readLength:%d", Thread.currentThread(), data.fileName, readLength);
                break;
            }
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    /**
     * Closes the connection and the streams, logging close errors; the reader wrappers are only
     * dropped because they sit on the stream that was just closed.
     */
    private void release()
    {
        if (null != url) {
            url = null;
        }
        if(null != httpURLConnection)
        {
            try {
                httpURLConnection.disconnect();
            }catch (Exception e){
                e.printStackTrace();
            }
            httpURLConnection = null;
        }
        if(null != dos)
        {
            try {
                dos.close();
            }catch (Exception e){
                e.printStackTrace();
            }
            dos = null;
        }
        if (null != fin)
        {
            try {
                fin.close();
            }catch (Exception e){
                e.printStackTrace();
            }
            fin = null;
        }
        if (null != is)
        {
            try {
            is.close();
            }catch (IOException e){
                e.printStackTrace();
            }
            is = null;
        }
        isr = null;
        br = null;
    }
}

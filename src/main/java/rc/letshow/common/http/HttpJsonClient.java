/*
 * Fetches a URL with HttpURLConnection and parses a 200 response body as a JSONObject, retrying
 * only on I/O failures. GET sends no body, and POST sends the parameter form-encoded as a single
 * param field. Both entry points store the URL and reset _retCode in instance fields before
 * performRequest runs the retry loop. One instance therefore carries one request at a time, and
 * getRetCode reports the last outcome. HTTPS connections get a TLS context with default trust
 * managers and the default hostname check.
 */
package rc.letshow.common.http;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

import rc.letshow.common.utils.LogUtil;
import rc.letshow.util.ExceptionLogUtil;

public class HttpJsonClient {
    public final static boolean DEBUG_LOG = true;
    public static final String TAG = "HttpJsonClient";
    public static final String POST = "POST";
    public static final String GET = "GET";

    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final String BODY_CONTENT_TYPE = "application/x-www-form-urlencoded; charset=%s";

    /**
     * HTTP status of the last request: 0 before any response, and -1024 when a 200 body could not
     * be read or parsed.
     */
    int _retCode ;
    String _url ;
    int timeoutMs = 30000;
    int _retryCount = 3;
    int _waitTimeMillisWhenFails = 200;

    /**
     * n is the number of attempts, not extra retries, and t is the pause in milliseconds after
     * each failed attempt; an n of 0 or less makes requests return null without connecting.
     */
    public void setRetry(int n,int t){
        _retryCount = n;
        _waitTimeMillisWhenFails = t;
    }

    public HttpJsonClient() {
    }

    /**
     * Only clears the stored URL and status; it does not touch a connection that is already open.
     */
    public void cancel(){
        _url = null;
        _retCode = 0;
    }

    public int getRetCode(){
        return _retCode;
    }

    /**
     * Any method other than POST, in any letter case, goes to GET and ignores param.
     */
    public JSONObject rqJsonData(String url, String method, String param){
        if(method.equalsIgnoreCase("POST")) {
            return postJsonData(url, param);
        }
        else{
            return getJsonData(url);
        }
    }
    public JSONObject rqJsonData(String url){
        return getJsonData(url);
    }

    protected JSONObject getJsonData(String urlStr) {
        _url = urlStr;
        _retCode = 0;
        return performRequest(GET, null);
    }

    protected JSONObject postJsonData(String urlStr, String param) {
        _url = urlStr;
        _retCode = 0;
        byte[] bsBody = null;
        if (!TextUtils.isEmpty(param)) {
            try {
                // The whole parameter becomes one URL-encoded form field, so a b becomes
                // param=a+b; an empty or null param leaves the body null, and then no body or
                // Content-Type is sent.
                param = "param=" + URLEncoder.encode(param, "UTF-8");
                bsBody = param.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                ExceptionLogUtil.logException(e);
            }
        }
        return performRequest(POST, bsBody);
    }

    private JSONObject performRequest(String method, byte[] bodyBytes) {
        int tryTimes = _retryCount;
        JSONObject result = null;
        String resultString = "";
        // With the defaults, up to three attempts are made and each failed one is followed by a
        // 200 ms pause, the last included, so a request that fails every time sleeps 600 ms in
        // total.
        while (tryTimes > 0) {
            InputStream is = null;
            try {
                URL url = new URL(_url);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(timeoutMs);
                conn.setUseCaches(false);
                conn.setDoInput(true);
                conn.setRequestMethod(method);
                conn.addRequestProperty("Cookie", "os=android;version=3.5.145_f746b208");
                // If the TLS context cannot be created, the connection keeps its default socket
                // factory and hostname verifier.
                if (conn instanceof HttpsURLConnection) {
                    SSLContext sslContext = getSLLContext();
                    if (null != sslContext) {
                        SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                        ((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
                        ((HttpsURLConnection) conn).setHostnameVerifier(hostnameVerifier);
                    }
                }
                if (POST.equals(method) && bodyBytes != null) {
                    conn.setDoOutput(true);

                    conn.addRequestProperty(HEADER_CONTENT_TYPE, String.format(BODY_CONTENT_TYPE, "UTF-8"));

                    // 写入到body
                    DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

                    dos.write(bodyBytes);
                    dos.close();
                }
                _retCode = conn.getResponseCode();
                if (_retCode == 200) {
                    try {
                        is = conn.getInputStream();
                        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int len = 0;
                        while ((len = is.read(buffer)) != -1) {
                            byteBuffer.write(buffer, 0, len);
                        }
                        // Decodes with the platform default charset.
                        resultString = byteBuffer.toString();
                        result = new JSONObject(resultString);
                        byteBuffer.close();
                        break;
                    } catch (Throwable e) {
                        e.printStackTrace();
                        // A 200 whose body is not a JSON object ends the loop with a null result
                        // instead of retrying.
                        _retCode = -1024;
                        break;
                    } finally {
                        if (is != null) {
                            is.close();
                        }
                    }
                }
                // non-200 responses are not retried
                break;
            } catch (IOException e) {
                // Only IOException falls through to the countdown and pause; any other exception
                // ends the loop at once.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
            tryTimes--;
            if (_waitTimeMillisWhenFails > 0) {
                try {
                    Thread.sleep(_waitTimeMillisWhenFails);
                } catch (Exception err) {
                    // An interrupted pause abandons the remaining attempts.
                    break;
                }
            }
        }
        if (DEBUG_LOG) {
            LogUtil.d(TAG,"httpRequest:%s,retCode:%d,data:%s", _url, _retCode,resultString);
        }
        return result;
    }

    private HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String s, SSLSession sslSession) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
        }
    };

    private SSLContext getSLLContext() {
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
            // default trust managers
            sslContext.init(null, null, new SecureRandom());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sslContext;
    }
}

/*
 * Asks an HTTP server for a stream address and token, for either publishing or playing, and keeps
 * the latest answer. publish and play both go through getAddress. It builds a GET URL from
 * Settings, reads the whole response body, parses it as JSON and stores its url and token fields.
 * Callers then read those with getUrl and getToken. Any exception is printed and turned into a
 * false result instead of being thrown.
 */
package com.braderix.libtincan;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class VideoUpload {
    /**
     * 类名：VideoUpload
     * 摘要：向服务器获取上传和播放的地址
     */
    private String url_ = "";
    private String token_ = "";


    private Boolean getAddress(String streamName, String protocol, boolean isPublish) {
        HttpURLConnection con = null;
        try {
            StringBuilder url = new StringBuilder();
            url.append("http://").append(Settings.getAppIp()).append(':').append(Settings.getAppPort()).append('/');

            if (isPublish) {
                url.append("publish/");
            }
            else {
                url.append("play/");
            }

            url.append(streamName).append('/').append(protocol);

            URL httpUrl = new URL(url.toString());

            con = (HttpURLConnection) httpUrl.openConnection();
            con.setRequestMethod("GET");
            con.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            String regCodeStr = "";
            con.addRequestProperty("Content-Length", Integer.toString(regCodeStr.getBytes().length));
            con.addRequestProperty("Content-Language", "en-US");
            con.setUseCaches(false);
            con.setDoOutput(false);

            // Reading the input stream sends the request. An error status makes it throw, so
            // control goes to the catch and the method returns false.
            InputStream is = con.getInputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(is));
            StringBuilder result = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) result.append(line).append('\r');
            in.close();

            JSONObject json = new JSONObject(result.toString());
            // If the url field parses but token is missing, url_ is already updated when the
            // exception makes the method return false.
            url_ = json.getString("url");
            token_ = json.getString("token");

            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        finally {
            // Runs on success and on failure so an opened connection is released. con stays null
            // if building the URL fails.
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * 类成员函数：public Boolean publish(String streamName)
     * 实现细节：获取上传地址
     */
    public Boolean publish(String streamName) {
        return getAddress(streamName, "rtmp", true);
    }

    /**
     * 类成员函数：public Boolean play(String streamName)
     * 摘要：获取播放地址
     */
    public Boolean play(String streamName) {
        return getAddress(streamName, Settings.getProtocol(), false);
    }

    public String getUrl() { return url_; }
    public String getToken() { return token_; }
}

/*
 * Builds and rewrites URL query strings for the app's web pages and requests. It also holds two
 * plain HttpURLConnection helpers and a lookup from error code to message. buildWebUrl is the main
 * path: it gathers device, token and channel parameters from AppData and Configure into a query
 * string and joins that to the base URL with the right separator. addUrlEncodeVersionInfo then
 * appends an nstat parameter carrying the JSON from getJsonVersionInfo. The addParam overloads are
 * the shared joining step for addVersionInfo and addUrlTokenTail, and unlike buildWebUrl and
 * addUrlEncodeVersionInfo they do not URL-encode values.
 */
package rc.letshow.util;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import rc.letshow.AppApplication;
import rc.letshow.AppData;
import rc.letshow.Configure;
import rc.letshow.api.model.Singer;
import rc.letshow.api.model.channel.ChannelDataInfo;
import rc.letshow.api.services.TokenInfo;
import rc.letshow.common.base64.Base64;
import rc.letshow.ui.R;

public class HttpUtil {
	/**
	 * Endpoint used by readContentFromGet; POST_URL below points at the same address.
	 */
	public static final String GET_URL  = "http://localhost:8080/welcome1";
	
    public static final String POST_URL = GET_URL;
    
    private static final String CRYPTO_KEY = "CRYPTO_KEY_PLACEHOLDER"; 
    
    /**
     * 读取url中的参数项
     */
    public static Map<String, String> getParams(String url){
    	// The map is empty for a null or empty url, for no '?', or for '?' as the last character.
    	// Everything after the first '?' is split, so "a=1#top" yields the value "1#top". Values
    	// are not decoded, and a repeated key keeps its last value.
    	Map<String, String> map = new HashMap<String, String>();
    	
    	if(TextUtils.isEmpty(url))
    		return map;
    	
    	int pos = url.indexOf('?');
    	if(pos == -1 || pos == url.length()-1)
    		return map;
    		
    	url = url.substring(pos+1);
    	String []kvpairs = url.split("&");
    	if(kvpairs != null) {
    		for(String kvpair : kvpairs) {
    			String []kvs = kvpair.split("=");
    			// Only pairs that split into exactly two parts are kept: "a=1&b&c=&d=x=y" gives
    			// {a=1}. "b" and "c=" each split into one part, since trailing empty strings are
    			// dropped, and "d=x=y" splits into three.
    			if(kvs != null && kvs.length == 2) {
    				map.put(kvs[0], kvs[1]);
    			}
    		}
    	}

    	return map;
    }


	/**
	 * 从urlStr中删除key字串，并整理多余的'&'、'?'分隔符
	 */
	public static String deleteParam(String urlStr, String key) {
		if (TextUtils.isEmpty(urlStr))
			return "";

		String temp = urlStr.replace(key, "").replace("&&", "&").replace("?&", "?");
		if (temp.length() > 0) {
			char c = temp.charAt(temp.length() - 1);
			if (c == '&' || c == '?') {
				if (temp.length() == 1) {
					temp = "";
				} else {
					temp = temp.substring(0, temp.length() - 1);
				}
			}
		}
		return temp;
	}
	
	/**
	 * 构建web页面地址
	 * @param url							URL资源
	 * @param isWithToken			是否需要追加Token信息
	 * @param isWithChannel		是否需要追加频道信息
	 */
	public static String buildWebUrl(String url, boolean isWithToken, boolean isWithChannel){
		if(TextUtils.isEmpty(url)) {
			return "";
		}
		// The query is built without a leading separator. The separator and base url are prepended
		// at the end, once it is known whether url already has a query.
		StringBuilder sbUrl = new StringBuilder();

		sbUrl.append("dev=");
		sbUrl.append(AppApplication.getContext().getDeviceId_2());
		if(isWithToken){
			// Falls back to the last saved token in Configure when the current client token is
			// missing or empty.
			TokenInfo info = AppData.getInstance().getClientData().getTokenInfo();
			if(info == null || AppUtils.isEmpty(info.token)){
				info = Configure.ins().getLastTokenInfo();
			}

			// If neither source has a token, all four token parameters are left out. Only the
			// token is URL-encoded; uid, type and kind are appended as they are.
			if(info != null){
				sbUrl.append("&token=");
				sbUrl.append(urlEncode(info.token));
				sbUrl.append("&uid=");
				sbUrl.append(info.uid);
				sbUrl.append("&type=");
				sbUrl.append(info.type);
				sbUrl.append("&kind=");
				sbUrl.append(info.kind);
			}
		}

		// The singerNick key is always written, with an empty value when the nick is empty.
		if(isWithChannel){
			ChannelDataInfo cinfo = AppData.getInstance().getChannelData();
			Singer singer = AppData.getInstance().getShowData().getCurrentSinger();

			sbUrl.append("&sid=");
			sbUrl.append(cinfo.sid);
			sbUrl.append("&cid=");
			sbUrl.append(cinfo.cid);
			sbUrl.append("&singerUid=");
			sbUrl.append(singer.uid);
			sbUrl.append("&singerNick=");
			if(AppUtils.isNotEmpty(singer.nick)){
				sbUrl.append(urlEncode(singer.nick));
			}
		}

		if(url.indexOf('?') > 0){
			char c = url.charAt(url.length()-1);
			if(c != '?' && c != '&'){
				sbUrl.insert(0, '&');
			}
		}
		else {
			sbUrl.insert(0, '?');
		}
		sbUrl.insert(0, url);
		// The finished URL also gets the encoded nstat parameter, unless "nstat" already appears
		// in it.
		return addUrlEncodeVersionInfo(sbUrl.toString());
	}

	/**
	 * Form-encodes s as UTF-8, so a space becomes '+'. If encoding throws for any reason, the
	 * input is returned unchanged.
	 */
	public static String urlEncode(String s) {
		try {
			s = URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}

	/**
	 * A '&' is added only when s is non-empty: addParam("", "a", "1") gives "a=1", and
	 * addParam("a=1", "b", "2") gives "a=1&b=2". The value is not encoded.
	 */
	public static String addParam(String s, String param, String value){
		if(!"".equalsIgnoreCase(s)){
			s += "&";
		}
		return (s + param + "=" + value);
	}
	
	public static String addParam(String s, String param, long value) {
		if ( ! "".equalsIgnoreCase(s)) {
			s += "&";
		}
		return s + param + "=" + value;
	}

	public static JSONObject getJsonVersionInfo() {
		// If a put throws, the remaining keys are skipped and the partly filled object is still
		// returned, never null.
		JSONObject json = new JSONObject();
		try {
			json.put("os", "android");
			json.put("version", String.valueOf(350145));
			json.put("lang", AppData.getInstance().getLang());
			json.put("flavor", AppUtils.getFlavor());
			json.put("device", AppUtils.getDeviceId());
			json.put("sign", AppUtils.getDeviceSign());
			json.put("area", AppData.getInstance().getArea());
		} catch(Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	public static String addUrlEncodeVersionInfo(String url) {
		// A null or empty url is returned as it is. Otherwise a '?' is added if missing.
		if(!TextUtils.isEmpty(url)){
			if(url.indexOf('?') < 0){
				url += "?";
			}

			//不存在版本号就加上版本号
			if(url.indexOf("nstat") == -1) {
				String param = "nstat=" + urlEncode(getJsonVersionInfo().toString());
				if(url.lastIndexOf('?') == url.length() - 1) {
					url += param;
				}
				else {
					url += "&" + param;
				}
			}
		}

		return url;
	}

	/**
	 * Meant for a bare query string: no '?' is added, and the JSON is appended raw through
	 * addParam. "a=1" becomes "a=1&nstat={...}", and base64Encode encodes that whole string.
	 */
	public static String addVersionInfo(String url) {
		//不存在版本号就加上版本号
		if(!TextUtils.isEmpty(url) && url.indexOf("nstat") == -1) {
			url = addParam(url, "nstat", getJsonVersionInfo().toString());
		}

		return url;
	}

	public static String base64Encode(String url){
		return Base64.encode(addVersionInfo(url));
	}
	
	public static String addUrlTokenTail(String url) {
		// Uses the current client token only, with no fallback to Configure as in buildWebUrl.
		return addUrlTokenTail(url, AppData.getInstance().getClientData().getTokenInfo());
	}
	
	/**
	 * Appends token, uid, type and kind without encoding. The "" + concatenation turns a null
	 * token into the text "null".
	 */
	public static String addUrlTokenTail(String url, TokenInfo tokenInfo) {
		
		url = addParam(url, "token", "" + tokenInfo.token);
		
		url = addParam(url, "uid", "" + tokenInfo.uid);
		
		url = addParam(url, "type", "" + tokenInfo.type);
		
		url = addParam(url, "kind", tokenInfo.kind);
		
		return url;
	}
	
	public static void readContentFromGet() throws IOException {
	    // 拼凑get请求的URL字串，使用URLEncoder.encode对特殊和不可见字符进行编码
	    String getURL = GET_URL + "?username=" + URLEncoder.encode("fat man", "utf-8");
	    URL getUrl = new URL(getURL);
	    // 根据拼凑的URL，打开连接，URL.openConnection函数会根据URL的类型，
	    // 返回不同的URLConnection子类的对象，在这里我们的URL是一个http，因此它实际上返回的是HttpURLConnection
	    HttpURLConnection connection = (HttpURLConnection) getUrl
	            .openConnection();
	    // 进行连接，但是实际上get request要在下一句的 connection.getInputStream() 函数中才会真正发到 服务器
	    connection.connect();
	    // 取得输入流，并使用Reader读取
	    BufferedReader reader = new BufferedReader(new InputStreamReader(
	            connection.getInputStream()));
	    
	    System.out.println("==========");
	    String lines;
	    while ((lines = reader.readLine()) != null) {
	        System.out.println(lines);
	    }
	    reader.close();

	    // 断开连接
	    connection.disconnect();
	    System.out.println("=============================");
	}

	public static void readContentFromPost(String postUrl,
	        String postParamStr) throws IOException {
	    // Post请求的url，与get不同的是不需要带参数
	    URL postUrl2 = new URL(postUrl);

	    // 打开连接
	    HttpURLConnection connection = (HttpURLConnection) postUrl2
	            .openConnection();

	    // Output to the connection. Default is
	    // false, set to true because post
	    // method must write something to the
	    // connection
	    // 设置是否向connection输出，因为这个是post请求，参数要放在
	    // http正文内，因此需要设为true
	    connection.setDoOutput(true);
	    // Read from the connection. Default is true.
	    connection.setDoInput(true);
	    // Set the post method. Default is GET
	    connection.setRequestMethod("POST");
	    // Post cannot use caches
	    // Post 请求不能使用缓存
	    connection.setUseCaches(false);

	    // This methods only
	    // takes effacts to this
	    // instance.
	    // URLConnection.setInstanceFollowRedirects是成员函数，仅作用于当前函数
	    connection.setInstanceFollowRedirects(true);
	    // Set the content type to urlencoded,
	    // because we will write
	    // some URL-encoded content to the
	    // connection. Settings above must be set before connect!
	    // 配置本次连接的Content-type，配置为application/x-www-form-urlencoded的
	    // 意思是正文是urlencoded编码过的form参数，下面我们可以看到我们对正文内容使用URLEncoder.encode
	    // 进行编码
	    connection.setRequestProperty("Content-Type",
	            "application/x-www-form-urlencoded");
	    // 连接，从postUrl.openConnection()至此的配置必须要在connect之前完成，
	    // 要注意的是connection.getOutputStream会隐含的进行connect。
	    connection.connect();
	    // Calling getOutputStream after connect only opens the body stream. All the request
	    // settings above had to be applied before connect.
	    DataOutputStream out = new DataOutputStream(connection
	            .getOutputStream());
	    // The URL-encoded contend
	    // 正文，正文内容其实跟get的URL中 '?'后的参数字符串一致
	    String content = "param=" + URLEncoder.encode(postParamStr, "utf-8");
	    // DataOutputStream.writeBytes将字符串中的16位的unicode字符以8位的字符形式写道流里面
	    out.writeBytes(content);

	    out.flush();
	    out.close(); // flush and close
	    // getInputStream completes the exchange. HttpURLConnection throws an IOException here for
	    // an error response, so nothing is printed in that case.
	    BufferedReader reader = new BufferedReader(new InputStreamReader(
	            connection.getInputStream()));
	    System.out.println("Contents of post request");
	    System.out.println("=============================");
	    String line;
	    while ((line = reader.readLine()) != null) {
	        System.out.println(line);
	    }
	    System.out.println("Contents of post request ends");
	    reader.close();
	    connection.disconnect();
	}

	/**
	 * 根据code错误码返回相应的描述信息
	 */
	public static String getErrorByCode(int code) {
		// Codes 1002 to 1007 map to localized string resources. Any other code returns a fixed
		// English text, for example 42 gives "unknow error (42)".
		int resId = 0;
		switch (code) {
		case 1002:
			resId = R.string.err_bind_fail_server_internal_failure;
			break;

		case 1003:
			resId = R.string.err_token_check_fail;
			break;

		case 1004:
			resId = R.string.err_params_illegal;
			break;

		case 1005:
			resId = R.string.err_no_bind_facebook;
			break;

		case 1006:
			resId = R.string.err_platform_not_exit;
			break;

		case 1007:
			resId = R.string.err_pass_check_fail;
			break;

		default:
			return String.format(Locale.getDefault(), "unknow error (%d)", code);
		}
		
		return ResourceUtils.getString(resId);
	}
}

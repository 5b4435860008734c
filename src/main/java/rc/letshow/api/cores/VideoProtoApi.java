/*
 * Sends live-stream commands to the server: handshake, create, play, get and delete. Each method
 * puts a "cmd" name and its parameters into a map, and callServer turns that map into a JSONObject
 * and passes it to the client API's PCallServer with code 7 and the proxy flag false.
 */
package rc.letshow.api.cores;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import rc.letshow.api.interfaces.IClientApi;
import rc.letshow.api.interfaces.IVideoProtoApi;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.util.ExceptionLogUtil;

public class VideoProtoApi implements IVideoProtoApi {

    public static final String TAG = "VideoProtoApi";
    private IClientApi _client;

    public VideoProtoApi(IClientApi coreApi) {
        _client = coreApi;
    }

    @Override
    public void PLiveHandshake() {
        LogUtil.d(TAG, "PLiveHandshake");
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("cmd", "PLiveHandshake");
        callServer(param, false);
    }

    @Override
    public void PDeleteStream() {
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("cmd", "PDeleteStream");
        callServer(param, false);
    }

    @Override
    public void PCreateStream(int region, String title) {
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("cmd", "PCreateStream");
        param.put("region", region);
        // The device value is fixed for every create request, and only region and title vary per
        // call.
        param.put("device", "android");
        param.put("title", title);
        callServer(param, false);
    }

    @Override
    public void PPlayStream(JSONArray protocols, int region) {
        LogUtil.d(TAG, "PPlayStream");
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("cmd", "PPlayStream");
        param.put("protocols", protocols);
        param.put("region", region);
        callServer(param, false);
    }

    @Override
    public void PGetStream() {
        LogUtil.d(TAG, "PGetStream");
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("cmd", "PGetStream");
        callServer(param, false);
    }

    /**
     * Any exception raised while building the JSON or while calling the client is logged and
     * swallowed, so callers get no signal that the request failed.
     */
    private void callServer(Map<String, Object> data, Boolean throughProxy) {
        try {
            JSONObject req = new JSONObject(data);
            _client.PCallServer(7, req, throughProxy);
        } catch (Exception e) {
            ExceptionLogUtil.logException(e);
        }
    }
}

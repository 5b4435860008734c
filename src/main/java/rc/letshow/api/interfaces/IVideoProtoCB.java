/*
 * Declares video-stream callbacks that take JSONObject payloads: three R-prefixed replies that
 * match IVideoProtoApi requests and three B-prefixed stream and video-enable notices.
 */
package rc.letshow.api.interfaces;

import org.json.JSONObject;

public interface IVideoProtoCB {

    public void RCreateStream(JSONObject data);
    public void RPlayStream(JSONObject data);
    public void RGetStream(JSONObject data);
    public void BStreamBegin(JSONObject data);
    public void BStreamEnd(JSONObject data);
    public void BVideoEnableChange(JSONObject data);

}

/*
 * Declares outgoing video-stream requests for create, play, query, delete and handshake;
 * IVideoProtoCB declares replies for the first three.
 */
package rc.letshow.api.interfaces;

import org.json.JSONArray;

public interface IVideoProtoApi {

    public void PCreateStream(int streamType, String streamName);
    public void PPlayStream(JSONArray singers, int lod_type);
    public void PGetStream();
    public void PDeleteStream();
    public void PLiveHandshake();

}

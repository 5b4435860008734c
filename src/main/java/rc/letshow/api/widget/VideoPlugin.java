/*
 * Tracks whether the current room's video stream is live and obtains its play URL, token and
 * stream name, posting each change as a LiveStreamEvent on the default EventBus. Callers run
 * preInit, init and unInit per room. preInit resets state and, outside the user's own room, starts
 * an HTTP lookup; init sends a PPlayStream request and re-sends it every 8 seconds until a reply
 * is taken. The first RPlayStream or RGetStream reply sets _bGetStream, which stops retries and
 * makes later replies be ignored until the next request. In the user's own room the play-side
 * methods return early.
 */
package rc.letshow.api.widget;

import android.os.Handler;
import android.os.Message;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rc.letshow.AppData;
import rc.letshow.api.cores.VideoProtoApi;
import rc.letshow.api.event.EventData;
import rc.letshow.api.event.LiveStreamEvent;
import rc.letshow.api.interfaces.IClientApi;
import rc.letshow.api.interfaces.IVideoProtoApi;
import rc.letshow.api.interfaces.IVideoProtoCB;
import rc.letshow.api.model.StreamInfo;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.http.URL_API;
import rc.letshow.util.ExceptionLogUtil;
import rc.letshow.util.HttpUtil;

public class VideoPlugin implements IVideoProtoCB {
	public static final String TAG = "VideoPlugin";

	private IVideoProtoApi m_protoApi;

	/**
	 * Boxed so set_isLive can post it directly as the event payload.
	 */
	private Boolean _isLive = false;
	/**
	 * True once a play-stream reply has been taken; cleared by every new request, createStream,
	 * deleteStream and unInit.
	 */
	private Boolean _bGetStream = false;
	private Boolean _bWidgetInit = false;
	private boolean _bIsMyRoom = false;
	/**
	 * Set in preInit and cleared in unInit; the HTTP callback discards its result while this is
	 * false.
	 */
	private boolean _bIsInit = false;

	private static final int MSG_GETSTREAM = 1;
	private StreamInfo mStreamInfo;
	/**
	 * Counts retries since the last accepted reply; reset by each accepted reply and by unInit,
	 * and not read elsewhere in this class.
	 */
	private int _tryGetStreamCount = 0;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			LogUtil.d(TAG, "handleMessage,msg:%d", msg.what);
			if (msg.what == MSG_GETSTREAM) {
				// Retries chain: each message re-requests and schedules the next one 8000 ms
				// later. The loop stops only when a reply sets _bGetStream or unInit removes
				// pending messages.
				if (!_bGetStream) {
					_tryGetStreamCount++;
					requestPlayStream();
					mHandler.sendEmptyMessageDelayed(MSG_GETSTREAM, 8000);
				}
			}
		}
	};

	private EventBus eventBus = EventBus.getDefault();

	public VideoPlugin(IClientApi api) {
		m_protoApi = new VideoProtoApi(api);
	}

	public void preInit() {
		_bIsInit = true;
		_bWidgetInit = false;
		_bGetStream = false;
		mStreamInfo = null;
		// Read fresh from channel data; no stream lookup is made for the user's own room.
		_bIsMyRoom = AppData.getInstance().getChannelData().bIsMyRoom;
		if (!_bIsMyRoom) {
			getRtmpInfo();
		}
	}

	public void init() {
		_bIsMyRoom = AppData.getInstance().getChannelData().bIsMyRoom;
		if (_bIsMyRoom) {
			return;
		}
		// Skipped when preInit's HTTP lookup has already produced a stream.
		if (!_bGetStream && null == mStreamInfo) {
			requestPlayStream();
			mHandler.sendEmptyMessageDelayed(MSG_GETSTREAM, 8000);
		}
	}

	public void unInit() {
		mStreamInfo = null;
		_bGetStream = false;
		_isLive = false;
		_bIsMyRoom = false;
		_bIsInit = false;
		_tryGetStreamCount = 0;
		// 4119 is the task id given to the HTTP lookup in getRtmpInfo, so a pending lookup is
		// cancelled together with the retry messages.
		TaskManager.getInstance().delTask(4119);
		mHandler.removeMessages(MSG_GETSTREAM);
	}

	public StreamInfo getPlayStream() {
		return mStreamInfo;
	}

	public void createStream(String profile) {
		LogUtil.d(TAG, "createStream");
		_bGetStream = false;
		m_protoApi.PCreateStream(AppData.getInstance().getClientData().region,
				profile);
	}

	public void deleteStream() {
		LogUtil.d(TAG, "deleteStream");
		_bGetStream = false;
		m_protoApi.PDeleteStream();
	}

	@Override
	public void RCreateStream(JSONObject jsonobj) {
		LogUtil.d(TAG, "RCreateStream:" + jsonobj);
		try {
			StreamInfo strmInfo = new StreamInfo();
			// Fields use opt* reads, so missing keys give -1 or empty strings instead of throwing;
			// the event id 3005 is the same one RPlayStream posts.
			strmInfo.resultCode = jsonobj.optInt("result", -1);
			strmInfo.url = jsonobj.optString("url");
			strmInfo.token = jsonobj.optString("token");
			strmInfo.stream = jsonobj.optString("stream");
			dispatchStreamEvent(3005, strmInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void RDeleteStream(JSONObject jsonobj) {
		LogUtil.d(TAG, "RDeleteStream:" + jsonobj);
	}

	@Override
	public void BStreamBegin(JSONObject jsonobj) {
		LogUtil.d(TAG, "BStreamBegin");
		if (_bIsMyRoom) {
			return;
		}
		// Acts only while not live: it marks the stream live (posting 3007), asks for a fresh play
		// stream and posts 3002 with the raw broadcast.
		if (!_isLive) {
			set_isLive(true);
			requestPlayStream();
			dispatchStreamEvent(3002, jsonobj);
		}
	}

	@Override
	public void BStreamEnd(JSONObject jsonobj) {
		LogUtil.d(TAG, "BStreamEnd");
		set_isLive(false);
	}

	@Override
	public void RPlayStream(JSONObject jsonobj) {
		LogUtil.d(TAG, "RPlayStream");
		if (_bIsMyRoom) {
			return;
		}
		// Keeps only the first reply per request; requestPlayStream clears the flag again.
		if (_bGetStream) {
			return;
		}
		_bGetStream = true;
		_tryGetStreamCount = 0;

		try {
			int result = jsonobj.getInt("result");
			// Example: result 0 stores a StreamInfo and posts 3005 with it, and result 1 posts
			// 3005 with null. Any other result posts nothing yet still ends retries. A missing
			// url, token or stream throws after _bGetStream is already set, so retries stop with
			// no stream stored.
			if (result == 0) {
				// 正在直播
				set_isLive(true);
				StreamInfo strmInfo = new StreamInfo();
				strmInfo.url = jsonobj.getString("url");
				strmInfo.token = jsonobj.getString("token");
				strmInfo.stream = jsonobj.getString("stream");
				mStreamInfo = strmInfo;
				dispatchStreamEvent(3005, strmInfo);
			} else if (result == 1) {
				set_isLive(false);
				dispatchStreamEvent(3005, null);
			}
		} catch (JSONException e) {
			ExceptionLogUtil.logException(e);
		}
	}

	@Override
	public void RGetStream(JSONObject jsonobj) {
		LogUtil.d(TAG, "RGetStream");
		if (_bIsMyRoom) {
			return;
		}
		if (_bGetStream) {
			return;
		}

		_bGetStream = true;
		_tryGetStreamCount = 0;
		try {
			int result = jsonobj.getInt("result");
			if (result == 0) {
				set_isLive(true);
			} else {
				set_isLive(false);
			}
		} catch (Exception e) {
			ExceptionLogUtil.logException(e);
		}
		// Posted with no payload whatever the result, even after a parse failure; listeners read
		// the live state through get_isLive.
		dispatchStreamEvent(3014, null);
	}

	@Override
	public void BVideoEnableChange(JSONObject jsonobj) {
		LogUtil.d(TAG, "BVideoEnableChange");
	}

	public Boolean get_isLive() {
		return _isLive;
	}

	/**
	 * Posts 3007 with the new value only when it differs from the current one, so repeated calls
	 * with the same value are silent.
	 */
	public void set_isLive(Boolean isLive) {
		if (_isLive != isLive) {
			_isLive = isLive;
			dispatchStreamEvent(3007, isLive);
		}
	}

	public void requestPlayStream() {
		if (_bIsMyRoom) {
			return;
		}

		// Cleared before sending so the next reply is accepted and no earlier stream is returned
		// by getPlayStream while this request is pending.
		_bGetStream = false;
		mStreamInfo = null;

		LogUtil.d(TAG, "requestPlayStream");
		JSONArray types = new JSONArray();
		types.put("rtmp");
		m_protoApi.PPlayStream(types, AppData.getInstance().getClientData().region);
	}
	
	private void dispatchEvent(int event, Object object) {
        eventBus.post(new EventData(event, object));
    }

	private void dispatchStreamEvent(int event, Object object) {
		eventBus.post(new LiveStreamEvent(event, object));
	}

	public Boolean get_isGetStream() {
		return _bGetStream;
	}

	private void getRtmpInfo() {
		long sid = AppData.getInstance().getChannelData().sid;
		long cid = AppData.getInstance().getChannelData().cid;
		// Skips the lookup unless both ids are positive.
		if (!(cid > 0 && sid > 0)) {
			return;
		}
		LogUtil.e(TAG, "trying to get StreamInfo from https");
		String params = "";
		params = HttpUtil.addParam(params, "cmd", "PGetRtmpInfo");
		params = HttpUtil.addParam(params, "sid", String.valueOf(sid));
		params = HttpUtil.addParam(params, "cid", String.valueOf(cid));
		params = HttpUtil.addParam(params, "region",
				String.valueOf(AppData.getInstance().getClientData().region));

		// The query string gets the token tail, is base64-encoded and is appended to URL_API.BASE.
		params = HttpUtil.addUrlTokenTail(params);
		params = HttpUtil.base64Encode(params);
		String url = URL_API.BASE + params;

		HttpJsonTask task = new HttpJsonTask(4119, url);
		// The sid and cid at request time ride along as the handler's tags, so a late response for
		// a different channel is dropped.
		task.setHandler(new HttpJsonTask.Tag2HttpResponseHandler<Long, Long>(sid,
                cid) {

			@Override
			public void onHttpTaskResponse(int taskId, int code, JSONObject json) {
				if (200 == code && null != json) {
					LogUtil.e(TAG, "getRtmpInfo:%s", json.toString());
					// Accepted only while initialised and before any stream is known, so it never
					// replaces a stream from the proto reply.
					if (_bIsInit && null == mStreamInfo) {
						if (AppData.getInstance().getChannelData().sid != getTag()
								|| AppData.getInstance().getChannelData().cid != getTag2()) {
							return;
						}
						try {
							int retCode = json.optInt("code", -1);
							if (retCode == 0) {
								JSONObject data = json.getJSONObject("data");
								if (null != data) {
									int code2 = data.optInt("status");
									// Status 200 turns content into a proto-style RPlayStream
									// reply with result 0 and stream "sid:cid"; for example, sid
									// 10 and cid 20 give "10:20". Any other status feeds result 1,
									// meaning not live, and RPlayStream still applies its own
									// guards.
									if (code2 == 200) {
										JSONObject content = data
												.getJSONObject("content");
										if (null != content) {
											content.put("result", 0);
											content.put("stream", String.valueOf(getTag()) + ":" + String.valueOf(getTag2()));
											RPlayStream(content);
										}
									} else {
										JSONObject content = new JSONObject();
										content.put("result", 1);
										RPlayStream(content);
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		TaskManager.getInstance().addTask(task);
	}
}

/*
 * Routes plugin responses from the room to the show plugin or the video plugin by reflection.
 * handlePluginResponse picks the target by plugin type and parses the JSON text. It treats the
 * "cmd" string as the name of a public method taking one JSONObject, then posts the call to a
 * Handler. preInit must come first: it records whether the room is live, and init, unInit and
 * handlePluginResponse do nothing when it is not.
 */
package rc.letshow.api.widget;

import android.os.Handler;
import android.os.Message;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.json.JSONTokener;

import rc.letshow.api.interfaces.IClientApi;
import rc.letshow.common.utils.LogUtil;

public class PluginManager {
	private static final String TAG = "PluginManager";

	private VideoPlugin _videoPlugin;
	private ShowPlugin _showPlugin;

	private Class<?> _showPluginCls;
	private Class<?> _videoPluginCls;

	private boolean isLiveRoom;

	public PluginManager(IClientApi clientApi) {
		_videoPlugin = new VideoPlugin(clientApi);
		_showPlugin = new ShowPlugin(clientApi);
		_showPluginCls = _showPlugin.getClass();
		_videoPluginCls = _videoPlugin.getClass();
	}

	public ShowPlugin getShowPlugin() {
		return _showPlugin;
	}

	public VideoPlugin getVideoPlugin() {
		return _videoPlugin;
	}

	private static final int MSG_INVOKE_METHOD = 0;

	public void preInit(boolean isLive) {
		isLiveRoom = isLive;
		// Only the video plugin gets the early start; it resets its state and can begin an HTTP
		// stream lookup before init.
		if (isLive) {
			_videoPlugin.preInit();
		}
	}

	public boolean isEnabled() {
		return isLiveRoom;
	}

	public void init() {
		if (!isLiveRoom) {
			return;
		}
		_showPlugin.init();
		_videoPlugin.init();
	}

	public void unInit() {
		if (!isLiveRoom) {
			return;
		}
		// Teardown runs in the reverse of init's order: video first, then show.
		_videoPlugin.unInit();
		_showPlugin.unInit();
	}

	private class MethodParam {
		Method method;
		JSONObject jsonObj;
		Object receiver;
	}

	/**
	 * Created with the no-argument Handler, so it binds to the Looper of the thread that
	 * constructs this manager; plugin methods run there, not on the caller of
	 * handlePluginResponse. Exceptions thrown by a plugin method are printed and dropped.
	 */
	private Handler _handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_INVOKE_METHOD) {
				MethodParam param = (MethodParam) msg.obj;
				Method method = param.method;
				Object receiver = param.receiver;
				JSONObject jsonObj = param.jsonObj;

				try {
					method.invoke(receiver, jsonObj);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	};

	public void handlePluginResponse(int type, String root) {
		if (!isLiveRoom) {
			LogUtil.d(TAG,
					"handlePluginResponse pluginManager is not enable in normal room!");
			return;
		}
		String cmd;
		JSONObject jsonObj;
		Method method = null;
		Class<?> invoker = null;
		Object receiverObj = null;
		try {
			switch (type) {
			case 7: // video plugin
				invoker = _videoPluginCls;
				receiverObj = _videoPlugin;
				break;

			case 2: // flower plugin
			case 6: // show plugin
				invoker = _showPluginCls;
				receiverObj = _showPlugin;
				break;

			default:
				return;
			}

			// A root that is not a JSON object fails the cast, and a missing "cmd" throws; both
			// reach the generic catch below and are only printed.
			jsonObj = (JSONObject) new JSONTokener(root).nextValue();
			cmd = jsonObj.getString("cmd");
			// Flower responses share ShowPlugin with type 6. RGetFlowers and RSendFlower pass
			// through by name, and RHandshake is renamed so it stays apart from a type 6
			// RHandshake, which keeps its name; other flower commands are dropped. Example: type 2
			// with cmd RHandshake calls ShowPlugin.RFlowerHandshake(jsonObj).
			if (type == 2) {
				if (cmd.compareTo("RGetFlowers") == 0
						|| cmd.compareTo("RSendFlower") == 0) {
					// 请求玩家花型列表，或切换花型
				} else if (cmd.compareTo("RHandshake") == 0) {
					cmd = "RFlowerHandshake";
				} else {
					return;
				}
			}
			// getMethod finds only public methods, inherited ones included, whose single parameter
			// type is exactly JSONObject.
			method = invoker.getMethod(cmd, new Class[] { JSONObject.class });
			if (method != null) {
				MethodParam param = new MethodParam();
				param.jsonObj = jsonObj;
				param.receiver = receiverObj;
				param.method = method;

				Message msg = new Message();
				msg.obj = param;
				msg.what = MSG_INVOKE_METHOD;
				_handler.sendMessage(msg);
			} else {
				LogUtil.e(TAG, "onPluginResponse,cmd not found:%s", cmd);
			}
		} catch (NoSuchMethodException e1) {
			// commands without a handler method are ignored
			return;
		} catch (Exception e2) {
			e2.printStackTrace();
		}
	}
}

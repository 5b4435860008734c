/*
 * Keeps the user's owned mounts and the shop's mounts, and forwards list, choose and buy requests
 * to the show plugin's protocol API. Replies arrive as ShowEvent types 2035 (list), 2036 (choose)
 * and 2037 (buy) on the main thread, are parsed here and are reported to the single
 * OnMountRequestListener. A successful choose or buy sends a new list request, whose reply
 * rebuilds both lists and calls onMountRequest again. The constructor registers with EventBus, so
 * gc must be called to unregister.
 */
package rc.letshow.ui.liveroom.mount;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import rc.letshow.AppApplication;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.manager.FirebaseAnalyticsManager;
import rc.letshow.ui.R;

public class MountInfoGetter {
    private static final String TAG = MountInfoGetter.class.getSimpleName();

    /**
     * Starts at 0 and takes the mountVersion of each successful list reply; every list request
     * sends it.
     */
    private int mountVersion;
    private ArrayList<MountInfo> _myMounts;
    private ArrayList<MountInfo> _shopMounts;
    /**
     * Owned mounts keyed by id, rebuilt together with _myMounts, so isMyMountContains can test
     * ownership without scanning.
     */
    private SparseArray<MountInfo> _myMountMap;
    /**
     * Only one listener is kept; setting another replaces it.
     */
    private OnMountRequestListener mMountListener;

    public MountInfoGetter() {
        EventBus.getDefault().register(this);
    }

    public synchronized void request() {
        WidgetApp.getInstance().getShowPlugin().protoApi.PInitMount(mountVersion);
    }

    /**
     * Events of any other type are ignored.
     */
    public void onEventMainThread(ShowEvent event) {
        if (2035 == event.type) {
            JSONObject body = (JSONObject) event.data;

            parseMountInfo(body);

            return;
        } else if (2036 == event.type) {
            JSONObject body = (JSONObject) event.data;
            parseChooseInfo(body);
            return;
        } else if (2037 == event.type) {
            JSONObject body = (JSONObject) event.data;
            parseBuyInfo(body);
            return;
        }
    }

    public ArrayList<MountInfo> getMyMounts() {
        // Returns the field itself, which the next list reply clears and refills; null before the
        // first reply.
        return _myMounts;
    }

    public ArrayList<MountInfo> getShopMounts() {
        return _shopMounts;
    }

    public void gc() {
        EventBus.getDefault().unregister(this);
    }

    public void setOnMountRequestListener(OnMountRequestListener listener) {
        mMountListener = listener;
    }

    public void chooseMount(int mountId) {
        WidgetApp.getInstance().getShowPlugin().protoApi.PChooseMount(mountId);
    }

    public void buyMount(int mountId, int month) {
        WidgetApp.getInstance().getShowPlugin().protoApi.PBuyMount(mountId, month);
        {//GA统计购买座驾
            Bundle bundle = new Bundle();
            bundle.putString("monthString", String.valueOf(month));
            bundle.putInt("monthValue", month);
            // The analytics event name ends with the mount id, and the month is sent both as text
            // and as a number.
            FirebaseAnalyticsManager.getInstance().gaSendEvent("买座骑座骑_"+mountId,bundle);
        }
    }


    private void parseChooseInfo(JSONObject body) {
        int result;
        int id;
        int status;
        String msg = "";
        Context context = AppApplication.getContext();
        if (null == body) {
            if (null != mMountListener)
                mMountListener.onChooseResult(-1, -1, context.getResources().getString(R.string.exception_tip));
            return;
        }

        // A missing result reads as -1 and takes the error branch.
        result = body.optInt("result", -1);
        if (result == 0) {
            // Requests the lists again so the new selection shows up in the next onMountRequest.
            WidgetApp.getInstance().getShowPlugin().protoApi.PInitMount(mountVersion);
            id = body.optInt("id");
            status = body.optInt("status");

            msg = context.getString(R.string.choose_mount_success);

            mMountListener.onChooseResult(id, status, msg);
        } else {
            // Error text is found by resource name, e.g. result 3 looks for choose_mount_error_3;
            // getIdentifier returns 0 when no such string exists, which falls back to
            // unknown_error.
            String s = "choose_mount_error_" + result;
            int index = context.getResources().getIdentifier(s, "string", context.getPackageName());
            if (index > 0) {
                msg = context.getResources().getString(index);
            } else {
                msg = context.getResources().getString(R.string.unknown_error);
            }
            mMountListener.onChooseResult(-1, -1, msg);
        }
    }

    private void parseBuyInfo(JSONObject body) {
        int result;
        int diamond;
        String msg = "";
        Context context = AppApplication.getContext();

        if (null == body) {
            if (null != mMountListener)
                mMountListener.onBuyResult(-1, context.getResources().getString(R.string.exception_tip), false,
                        _myMounts);
            return;
        }

        result = body.optInt("result", -1);
        if (result == 0) {
            WidgetApp.getInstance().getShowPlugin().protoApi.PInitMount(mountVersion);
            // The reply's coinBalance is passed on as the diamond count.
            diamond = body.optInt("coinBalance");

            msg = context.getString(R.string.buy_mount_success);

            mMountListener.onBuyResult(diamond, msg, false, _myMounts);
        } else {
            String s = "buy_mount_error_" + result;
            int index = context.getResources().getIdentifier(s, "string", context.getPackageName());
            if (index > 0) {
                msg = context.getResources().getString(index);
            } else {
                msg = context.getResources().getString(R.string.unknown_error);
            }

            // Only result 168 sets need_charge; the buy reply carries no list parsed here, so
            // _myMounts is still the one from the last list reply.
            mMountListener.onBuyResult(-1, msg, 168 == result ? true : false, _myMounts);
        }
    }

    public boolean isMyMountContains(int id) {
        // Also false before the first list reply arrives.
        if (null == _myMountMap || _myMountMap.size() == 0) return false;

        return _myMountMap.indexOfKey(id) >= 0;
    }

    private void parseMountInfo(JSONObject body) {
        if (null == body) return;

        // A missing result reads as 0 and counts as success; any other non-zero value drops the
        // reply without telling the listener.
        int result = body.optInt("result");
        if (result != 0) {
            return;
        }

        mountVersion = body.optInt("mountVersion", 0);
        JSONArray jA = body.optJSONArray("mountList");
        JSONObject jO;
        MountInfo item;

        int len = 0;
        if (null != jA) {
            len = jA.length();
        }

        // An empty or absent mountList leaves the previous shop list as it was.
        if (len > 0) {
            if (null == _shopMounts) {
                _shopMounts = new ArrayList<>(len);
            } else {
                synchronized (_shopMounts) {
                    _shopMounts.clear();
                }
            }

            // Walks the JSON array from its end, so the shop list holds the items in reverse
            // server order; e.g. [a, b, c] becomes [c, b, a].
            for (int i = len - 1; i >= 0; i--) {
                jO = jA.optJSONObject(i);
                item = new MountInfo(jO);
                synchronized (_shopMounts) {
                    _shopMounts.add(item);
                }
            }
        }

        myMountGet(body);

        if (null != mMountListener)
            mMountListener.onMountRequest(_myMounts, _shopMounts);
    }

    private void myMountGet(JSONObject body) {
        JSONArray jAMyMount = body.optJSONArray("myMount");
        // A missing myMount is treated as an empty list.
        int len = null == jAMyMount ? 0 : jAMyMount.length();
        JSONObject jO;
        MyMountInfo item;

        if (null == _myMounts) {
            _myMounts = new ArrayList<>();
            _myMountMap = new SparseArray<>();
        } else {
            synchronized (_myMounts) {
                _myMounts.clear();
                _myMountMap.clear();
            }
        }

        for (int i = 0; i < len; i++) {
            jO = jAMyMount.optJSONObject(i);
            int status = jO.optInt("status");

            //状态 0正常;1失效;2逾期未续费
            if (status == 0 || status == 2) {
                // MyMountInfo objects go into the MountInfo list, and MountPagerFragment uses that
                // type to tell owned lists from shop lists.
                item = new MyMountInfo(jO);
                synchronized (_myMounts) {
                    _myMounts.add(item);
                    _myMountMap.put(item.id, item);
                }
            }
        }
    }

    /**
     * Every callback is reached from onEventMainThread, so all three run on the main thread.
     */
    public interface OnMountRequestListener {
        void onMountRequest(ArrayList<MountInfo> myMounts, ArrayList<MountInfo> shopMounts);

        void onChooseResult(int id, int status, String result);

        void onBuyResult(int diamond, String result, boolean need_charge, ArrayList<MountInfo> myMounts);
    }
}

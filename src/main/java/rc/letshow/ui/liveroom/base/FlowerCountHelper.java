/*
 * Keeps the count of free flowers the viewer holds and a countdown to the next one, shown on a
 * ProgressPieView and a count TextView. init stores the views and registers on EventBus. gc
 * unregisters and cancels a pending tick. Event handling uses the views, so init must come first.
 * Event 2032 sets the countdown length and the flower cap; event 2031 gives the current count and
 * remaining seconds. A Handler tick counts down once a second while the count is below the cap,
 * and at zero it asks for fresh info through updateFlowerInfo.
 */
package rc.letshow.ui.liveroom.base;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

import rc.letshow.AppData;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.controller.BaseController;
import rc.letshow.manager.NewUserTracker;
import rc.letshow.manager.UserActionTracker;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.R;
import rc.letshow.ui.component.ProgressPieView;
import rc.letshow.util.TipHelper;

public class FlowerCountHelper
    extends BaseController
{
    private static final String TAG = "FlowerCountHelper";

    private int _max_flower = 5;
    /**
     * Countdown length in seconds from event 2032. It stays 0 until then, which event 2031 treats
     * as a lost handshake.
     */
    private int _total_second;
    private int _remain_second;
    private int _count;

    private TextView _flowerCount;
    private ProgressPieView _flowerTips;

    private Handler _handler = new Handler();
    /**
     * True while a tick is posted on _handler. It stops event 2031 from starting a second chain
     * and tells gc whether there is a tick to cancel.
     */
    private boolean _waittingRunnable = false;
    /**
     * Each tick decrements the remaining time and redraws the pie, or at zero asks for fresh
     * flower info instead of rescheduling. Example: total 60 with remaining 45 becomes 44,
     * progress 16, text "44s".
     */
    private Runnable _tickRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            _waittingRunnable = false;
            _remain_second--;
            if (_remain_second <= 0)
            {
                updateFlowerInfo();
            }
            else
            {
                _waittingRunnable = true;

                _flowerTips.setProgress(_total_second - _remain_second);
                setTipText(_remain_second + "s");
                _handler.postDelayed(this, 1000);
            }
        }
    };

    public void gc()
    {
        EventBus.getDefault().unregister(FlowerCountHelper.this);
        if (_waittingRunnable)
            _handler.removeCallbacks(_tickRunnable);
    }

    public void init(ProgressPieView tips, TextView count)
    {
        _flowerTips = tips;
        _flowerCount = count;

        EventBus.getDefault().register(FlowerCountHelper.this);
    }

    public void sendFlower()
    {
        // Sending is refused while the stream is not live, before the count is checked.
        if (!_videoPlugin.get_isLive())
        {
            TipHelper.showShort(R.string.tip_flower_send_when_live_off);
            return;
        }
        if (_count > 0)
        {
            playFlowerAnimation();
            _showPlugin.protoApi.PSendFlower(Integer.valueOf(AppData.getInstance().getShowData().getSingerUid()));
            // _count is not decremented locally; a fresh flower info request is sent instead.
            updateFlowerInfo();

            UserActionTracker.sendAction("直播间行为", "送花");
            NewUserTracker.sendAction("直播间行为", "送花");
        }
        else
        {
            TipHelper.showShort(R.string.tip_flower_count_none);
        }
    }

    public void updateFlowerInfo()
    {
        try
        {
            // All ids are narrowed to int. Any exception while reading them is caught and printed,
            // and then no request goes out.
            int uid = (int)UserInfoManager.getInstance().getMyInfo().getUid();
            int cid = (int)AppData.getInstance().getChannelData().cid;
            int sid = (int)AppData.getInstance().getChannelData().sid;
            if (_showPlugin != null && _showPlugin.protoApi != null)
                _showPlugin.protoApi.PGetFlowers(uid, cid, sid);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void onEventMainThread(ShowEvent event)
    {
        try
        {
            if (event.type == 2032)
            {
                JSONObject e = (JSONObject)event.data;
                _total_second = e.getInt("timer");
                _max_flower = e.getInt("maxflower");

                _flowerTips.setMax(_total_second);

                updateFlowerInfo();
            }
            else if (event.type == 2031)
            {
                // Without a countdown length from event 2032, the payload is ignored and the
                // handshake is requested again.
                if (_total_second <= 0)
                {
                    LogUtil.e(TAG, "PHandshake maybe lost!");
                    _showPlugin.protoApi.PFlowerHandshake();
                    return;
                }
                JSONObject e = (JSONObject)event.data;
                _count = e.getInt("number");
                _remain_second = e.getInt("remain_second");
                // While flowers are held, the pie shows only its image and the number moves to the
                // label. With none, the label hides and the pie text shows the countdown.
                if (_count > 0)
                {
                    _flowerTips.setJustShowImg(true);
                    _flowerTips.setText("");
                    _flowerCount.setVisibility(View.VISIBLE);
                    _flowerCount.setText(_count + "");
                }
                else
                {
                    _flowerCount.setVisibility(View.GONE);
                    _flowerTips.setJustShowImg(false);
                }
                // Below the cap a countdown starts. The first tick is posted after 10 ms, so
                // remaining 45 shows "45s" and then "44s" almost at once.
                if (_count < _max_flower)
                {
                    if (!_waittingRunnable)
                    {
                        _flowerTips.setProgress(_total_second - _remain_second);
                        setTipText(_remain_second + "s");
                        _waittingRunnable = true;
                        _handler.postDelayed(_tickRunnable, 10);
                    }
                }
                else
                {
                    // At the cap the pie is drawn full with "0s", unless a tick chain is still
                    // running; that chain ends through its own zero check.
                    if (!_waittingRunnable)
                    {
                        _flowerTips.setProgress(_total_second);
                        setTipText("0s");
                    }
                }
            }
            else if (event.type == 2003)
            {
                JSONObject e = (JSONObject)event.data;
            }
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, e.toString());
        }
    }

    /**
     * Text is written only when no flowers are held, matching the image-only pie shown when _count
     * is above zero.
     */
    private void setTipText(String text)
    {
        if (_count > 0) return;
        _flowerTips.setText(text);
    }

    /**
     * Posts event 2092 with the pie view's window coordinates as a two-int {x, y} array.
     */
    private void playFlowerAnimation() {
        int[] temp = new int[]{0, 0};
        _flowerTips.getLocationInWindow(temp);
        bus.post(new ShowEvent(2092, temp));
    }
}

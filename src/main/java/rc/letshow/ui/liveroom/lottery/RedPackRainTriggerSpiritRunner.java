/*
 * Shows a tappable red-envelope picture as a sprite on a SpiritView, with a caption built from the
 * triggering user's nickname when there is one, and reports through EventBus whether the user
 * tapped it. onInitSpiritView adds the sprites and registers this runner as the picture sprite's
 * listener, so its clicks and destruction come back to onClick and onDestroy. onClick sets isClick
 * before the sprite is torn down, so onDestroy can tell a tap (event 2114 already posted) from an
 * untouched expiry (event 2117 posted there).
 */
package rc.letshow.ui.liveroom.lottery;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import rc.letshow.AnimationHelper.ISpirit;
import rc.letshow.AnimationHelper.Spirit;
import rc.letshow.AnimationHelper.SpiritRunnerManager;
import rc.letshow.AnimationHelper.SpiritView;
import rc.letshow.AnimationHelper.TextSpirit;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.ui.R;
import rc.letshow.ui.model.RedPackRain;

public class RedPackRainTriggerSpiritRunner implements ISpirit.OnSpiritEventListener, SpiritRunnerManager.SpiritRunner {
    private RedPackRain mRedPackRain;
    /**
     * Stays null when the nickname is empty, which is why onClick checks it before stopping it.
     */
    private TextSpirit mTextSpirit;
    /**
     * Point the picture sprite moves to at the end of its animation, supplied by the caller.
     */
    private PointF mEndPointf;
    /**
     * Set only by onClick and read by onDestroy to decide whether the untouched event must still
     * be sent.
     */
    private boolean isClick = false;
    public RedPackRainTriggerSpiritRunner(RedPackRain redPackRain, PointF pointF) {
        mRedPackRain = redPackRain;
        mEndPointf = pointF;
    }

    @Override
    public boolean onInitSpiritView(SpiritRunnerManager manager, SpiritView spiritView) {
        int width = spiritView.getWidth();
        int height = spiritView.getHeight();
        // Turned on here so taps reach the sprites; onSpiritAnimationFinished turns it off again.
        spiritView.setClickable(true, false);
        Resources res = spiritView.getResources();

        TriggerSpirit trigger;
        Bitmap tmp;
        // bg
        trigger = new TriggerSpirit();
        tmp = BitmapFactory.decodeResource(res, R.drawable.x_redpack_click_me);
        trigger.setBitmap(tmp);
        trigger.setDuration(3000, 400);
        float offY = height * 0.17f;
        // Starts horizontally centred and 17% down the view, then moves to mEndPointf; e.g. width
        // 1080 and a 400-pixel-wide bitmap give x = 340, and height 1920 gives y = 326.4; integer
        // division drops the half pixel when the difference is odd.
        trigger.translate(new PointF((width - tmp.getWidth()) / 2, offY), mEndPointf);
        trigger.scale(1, 0.7f);
        trigger.setOnSpiritEventListener(this);
        trigger.setClickable(true);
        spiritView.addSpirit(trigger);

        // title
        String nick = mRedPackRain.nick;
        // No caption sprite is built for a null or empty nickname.
        if (!TextUtils.isEmpty(nick)) {
            TextSpirit spirit = new TextSpirit();
            spirit.setShadowLayer(5.0f, 0.0f, 2.0f, 0xFF000000);
            spirit.setBackgroundColor(0x3F000000);
            spirit.setBackgroundStroke(0x3F000000, 1);
            spirit.setBackgroundPadding(16, 8, 16, 8);
            spirit.setBackgroundCorners(16, 16);
            spirit.setTextSize(res.getDimensionPixelSize(R.dimen.x_font_l));
            String name = nick.trim();
            spirit.addText(name, res.getColor(R.color.x_font_yellow));
            // The caption joins three coloured parts in order: the trimmed nickname, the trigger
            // text and the rain text.
            spirit.addText(res.getString(R.string.trigger), res.getColor(R.color.x_font_white));
            spirit.addText(res.getString(R.string.red_pack_rain), res.getColor(R.color.x_font_red));
            spirit.setDuration(100, 2900);
            int[] size = spirit.getMeasureSize();
            // Equal begin and end points keep the caption still, centred horizontally, with its
            // centre 8 pixels plus half its measured height below the bottom of the picture.
            PointF point = new PointF(width / 2, offY + tmp.getHeight() + 8 + size[1] / 2);
            spirit.translate(point, point);
            mTextSpirit = spirit;
            spiritView.addSpirit(spirit);
        }

        return true;
    }

    @Override
    public void onSpiritAnimationStopUnExpect(SpiritView spiritView) {

    }

    @Override
    public void onSpiritAnimationFinished(SpiritView spiritView) {
        spiritView.setClickable(false, false);
    }

    @Override
    public void onClick(ISpirit iSpirit) {
        // Turned off first so the sprite stops taking taps before it is stopped.
        iSpirit.setClickable(false);
        isClick = true;
        iSpirit.stop();
        if (null != mTextSpirit) {
            mTextSpirit.stop();
        }
        // The rain model travels with the event so the receiver knows which rain was tapped.
        EventBus.getDefault().post(new ShowEvent(2114, mRedPackRain));
    }

    @Override
    public void onDestroy(ISpirit iSpirit) {
        // Posted only when the sprite ends without having been tapped.
        if (!isClick) EventBus.getDefault().post(new ShowEvent(2117, mRedPackRain));
    }

    /**
     * Overrides the path and scale curves so both hold their begin value through the first
     * mDuration of time and then move linearly toward end over mOutDelay.
     */
    private class TriggerSpirit extends Spirit {

        protected void calculatePath(PointF begin, PointF end, float time, float passTime, PointF out) {
            //The first seconds do not have animation
            if (time <= mDuration || mOutDelay <= 0) {
                out.set(begin);
                return;
            }
            // After the hold, time minus passTime is the progress; e.g. mOutDelay 400 and progress
            // 200 move begin (100, 200) halfway toward end (300, 600), giving (200, 400).
            time -= passTime;
            //If time more than continue time ,it is over
            if (time > mOutDelay) {
                time = mOutDelay;
                isFinish = true;
            }
            float dX = (end.x - begin.x) * time / mOutDelay;
            float dY = (end.y - begin.y) * time / mOutDelay;
            out.set(begin.x + dX, begin.y + dY);
        }

        protected void calculateScale(PointF begin, PointF end, float time, float passTime, PointF out) {
            // The scale follows the same linear interpolation but never sets isFinish, so only the
            // path marks completion.
            if (time < mDuration || mOutDelay <= 0) {
                out.set(begin);
                return;
            }
            time -= passTime;
            if (time > mOutDelay) {
                time = mOutDelay;
            }
            float dY = (end.y - begin.y) * time / mOutDelay;
            float dX = (end.x - begin.x) * time / mOutDelay;
            out.set(begin.x + dX, begin.y + dY);
        }
    }
}

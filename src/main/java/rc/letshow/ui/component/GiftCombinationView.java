/*
 * Shows one gift broadcast at a time as a banner that slides in, counts its send total up in
 * animated steps, then slides out. showGift either adds one to the running total when the same
 * gift is already on screen, or slides the current banner out, binds the new gift and slides it
 * in. Each counter pulse ends by starting the next pulse until mCurSentTimes reaches
 * mTotalSentTimes, and then a dismissal message is queued for two seconds later. EventHandler
 * handles that message by sliding the banner out and reporting the final total to the listener,
 * and flags on the view stop its slide and pulse animations from overlapping.
 */
package rc.letshow.ui.component;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;

import rc.letshow.api.model.gift.GiftBdCastItem;
import rc.letshow.api.model.gift.SendGiftUser;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.common.utils.SimpleAnimatorListener;
import rc.letshow.ui.R;
import rc.letshow.ui.component.simplifyspan.SimplifySpanBuilder;
import rc.letshow.ui.component.simplifyspan.other.OnClickableSpanListener;
import rc.letshow.ui.component.simplifyspan.unit.ClickableUnit;
import rc.letshow.ui.component.simplifyspan.unit.ImageUnit;
import rc.letshow.ui.component.simplifyspan.unit.TextUnit;
import rc.letshow.util.AppUtils;
import rc.letshow.util.UiUtils;
import rc.letshow.util.Util;
import rc.letshow.util.ViewInject;
import rc.letshow.util.ViewUtils;

public class GiftCombinationView extends LinearLayout {
    private static final String TAG = "GiftCombinationView";

    @ViewInject(id = R.id.layout_single_gift)
    private View mLayoutSingeGift;
    @ViewInject(id = R.id.iv_gift)
    private ImageView mIvGift;
    @ViewInject(id = R.id.tv_sender)
    private TextView mTvSender;
    @ViewInject(id = R.id.single_gift_num)
    private TextView mTvSingleNum;

    @ViewInject(id = R.id.combination_count_layout)
    private View mCombinationCountLayout;
    @ViewInject(id = R.id.combination_stars)
    private ImageView mIvCombinationStars;
    @ViewInject(id = R.id.combination_count)
    private TextView mTvCombinationCount;
    @ViewInject(id = R.id.combination_text)
    private TextView mTvCombinationText;
    @ViewInject(id = R.id.combination_num)
    private TextView mTvCombinationNum;

    @ViewInject(id = R.id.layout_background)
    private View mBackground;

    /**
     * Gift on screen, compared with equals() to decide whether a new broadcast extends the current
     * count.
     */
    private GiftBdCastItem mCurGiftBdCastItem;
    private GiftCombinationEventListener mGiftCombinationProxy;
    /**
     * Count currently displayed, which climbs one step per pulse toward mTotalSentTimes, the
     * target that repeat broadcasts raise.
     */
    private int mCurSentTimes;
    private int mTotalSentTimes;
    /**
     * The gift image is made square to the sender text height only once, on the first slide-in.
     */
    private boolean isInitImageHeight = false;
    /**
     * True while sliding out, so isShowingGift() is false and a repeat of the same gift then
     * starts a fresh banner instead of adding to a leaving one.
     */
    private boolean isShowingHidingAnimation = false;
    /**
     * While set, triggerGiftTimesChangeAnimation does nothing, but the running pulse's end
     * callback still catches up to any raised total.
     */
    private boolean isShowingGiftTimesChangeAnimation = false;
    private static final int MSG_DISMISS = 1;
    private EventHandler mHandler;
    private String mStrGive;
    private int mNameColor;

    public GiftCombinationView(Context context) {
        this(context, null);
    }

    public GiftCombinationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GiftCombinationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View.inflate(context, R.layout.view_gift_combination, this);
        // Fills the @ViewInject fields from the inflated layout, so it has to run after inflate.
        ViewUtils.bindViewIds(this, this, null);

        mStrGive = context.getString(R.string.give);
        mNameColor = context.getResources().getColor(R.color.x_font_yellow);
        mHandler = new EventHandler(this);
    }

    /**
     * Holds the view only weakly, so a delayed dismissal message does not keep a discarded view
     * reachable.
     */
    private static class EventHandler extends Handler {

        private WeakReference<GiftCombinationView> mWeakGiftCombinationView;

        public EventHandler(GiftCombinationView giftCombinationView) {
            mWeakGiftCombinationView = new WeakReference<>(giftCombinationView);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DISMISS:
                    final GiftCombinationView giftCombinationView = mWeakGiftCombinationView.get();
                    if (giftCombinationView != null) {
                        giftCombinationView.hide(new Runnable() {
                            @Override
                            public void run() {
                                // The reference is read again because the view may have been
                                // collected while the slide-out ran.
                                GiftCombinationView tempView = mWeakGiftCombinationView.get();
                                if (tempView != null) {
                                    tempView.onShowGiftEnd();
                                }
                            }
                        });
                    }

                    break;

                default:
                    break;
            }

        }
    }

    public void setGiftCombinationEventListener(GiftCombinationEventListener listener) {
        mGiftCombinationProxy = listener;
    }

    public void showGift(GiftBdCastItem item) {
        showGift(item, 1);
    }

    @Override
    protected void onDetachedFromWindow() {
        LogUtil.d(TAG, "onDetachedFromWindow");
        stopAllAnimation();
        super.onDetachedFromWindow();
    }

    public void stopAllAnimation() {
        mTvSingleNum.clearAnimation();
        mTvCombinationNum.clearAnimation();
        clearAnimation();
    }

    /**
     * curSentTimes is both the first count shown and the starting total for a new gift.
     */
    public void showGift(final GiftBdCastItem giftBdCastItem, final int curSentTimes) {
        // 是否正在显示同样的礼物
        if (isShowingGift(giftBdCastItem)) {
            // If a pulse is running the trigger is skipped, and the pulse's end callback continues
            // the climb: with the total at 3 and 2 shown, two quick calls make it 5, and the
            // display then steps 3, 4, 5.
            mTotalSentTimes += 1;
            triggerGiftTimesChangeAnimation(true);
            return;
        }

        // 隐藏上一次的，显示当前的
        Runnable showRunnable = new Runnable() {
            public void run() {
                mCurGiftBdCastItem = giftBdCastItem;
                // Both start equal, so the first trigger (without increment) just pulses the
                // starting count.
                mCurSentTimes = mTotalSentTimes = curSentTimes;

                bindViewData(mCurGiftBdCastItem, mCurSentTimes);
                //ui通知已经开始显示新的一个礼物
                if (mGiftCombinationProxy != null) {
                    mGiftCombinationProxy.onShowGiftStart(GiftCombinationView.this, mCurGiftBdCastItem);
                }
                show(new Runnable() {
                    @Override
                    public void run() {
                        triggerGiftTimesChangeAnimation(false);
                    }
                });
            }
        };
        // Cancels a pending dismissal so it cannot hide the gift about to be shown.
        mHandler.removeMessages(MSG_DISMISS);
        // After a slide-out the view is INVISIBLE, so isShown() is false and the new gift binds
        // and slides in at once.
        if (isShown()) {
            hide(showRunnable);
        } else {
            showRunnable.run();
        }
    }

    private void triggerGiftTimesChangeAnimation(boolean shouldIncrease) {
        if (mCurGiftBdCastItem != null && !isShowingGiftTimesChangeAnimation) {
            mHandler.removeMessages(MSG_DISMISS);

            TextView tv;
            // Same choice as bindViewData: a one-item gift uses the single counter and a bundled
            // gift uses the combination counter.
            if (mCurGiftBdCastItem.num == 1) {
                tv = mTvSingleNum;
            } else {
                tv = mTvCombinationNum;
            }

            if (shouldIncrease) {
                mCurSentTimes += 1;
            }
            tv.setText(String.valueOf(mCurSentTimes));

            showGiftTimesChangeAnimation(tv, new Runnable() {
                @Override
                public void run() {
                    // Starts the next step and the next pulse.
                    if (mCurSentTimes < mTotalSentTimes) {
                        triggerGiftTimesChangeAnimation(true);
                    }

                    // Once the total is reached, the count is clamped and dismissal is scheduled
                    // 2000 ms after this pulse; any later pulse cancels it first.
                    if (mCurSentTimes >= mTotalSentTimes) {
                        mCurSentTimes = mTotalSentTimes;
                        // 触发礼物送完回调

                        mHandler.removeMessages(MSG_DISMISS);
                        mHandler.sendEmptyMessageDelayed(MSG_DISMISS, 2000);
                    }
                }
            });
        }
    }

    /**
     * False while sliding out, when not shown, or when either item is null.
     */
    public boolean isShowingGift(GiftBdCastItem giftBdCastItem) {
        if (isShowingGift() && mCurGiftBdCastItem != null && giftBdCastItem != null) {
            return mCurGiftBdCastItem.equals(giftBdCastItem);
        }

        return false;
    }

    public boolean isShowingGift() {
        return !isShowingHidingAnimation && isShown();
    }

    private void onShowGiftEnd() {
        if (mGiftCombinationProxy != null) {
            mGiftCombinationProxy.onShowGiftEnd(this, mCurGiftBdCastItem, mTotalSentTimes);
        }
    }

    private void bindViewData(GiftBdCastItem giftBdCastItem, int curSentTimes) {
        // bind gift image
        ImageLoader.getInstance().displayImage(giftBdCastItem.getImgUrl(), mIvGift);

        // bind uid lvs give gift name
        setNameAndLv(mTvSender, giftBdCastItem.user);

        // num is the bundle size: 1 uses the single layout, and anything else shows num beside a
        // separate sent counter.
        if (giftBdCastItem.num == 1) {
            showSingleGiftView();
            mTvSingleNum.setText(String.valueOf(curSentTimes));
        } else {
            showCombinationGiftView();
            mTvCombinationCount.setText(String.valueOf(giftBdCastItem.num));
            mTvCombinationNum.setText(String.valueOf(curSentTimes));
        }
    }

    private void showSingleGiftView() {
        mLayoutSingeGift.setVisibility(VISIBLE);
        mCombinationCountLayout.setVisibility(GONE);
        mTvCombinationNum.setVisibility(GONE);
        mTvCombinationText.setVisibility(GONE);
        mIvCombinationStars.setVisibility(GONE);

        // Anchors the background's right edge to the visible block; addRule replaces the previous
        // ALIGN_RIGHT anchor.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mBackground.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.layout_single_gift);
        mBackground.setLayoutParams(layoutParams);
    }

    private void showCombinationGiftView() {
        mLayoutSingeGift.setVisibility(GONE);
        mCombinationCountLayout.setVisibility(VISIBLE);
        mTvCombinationNum.setVisibility(VISIBLE);
        mTvCombinationText.setVisibility(VISIBLE);
        mIvCombinationStars.setVisibility(VISIBLE);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mBackground.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.combination_stars);
        mBackground.setLayoutParams(layoutParams);
    }

    /**
     * Builds the sender line: a rich-level icon when richLevel is 0 or more, then a noble badge
     * for identities 100 to 102 or otherwise a VIP badge when vipLevel is positive, then the
     * clickable name, then the give text.
     */
    private void setNameAndLv(TextView tvShow, SendGiftUser user) {
        int padding = Util.dip2px(getContext(), 2);
        SimplifySpanBuilder builder = new SimplifySpanBuilder(getContext(), tvShow);
        if (user.richLevel >= 0) {
            builder.append(new ImageUnit(UiUtils.getRichLvId(user.richLevel)).setGravity(2).setPaddingRight(padding));
        }
        int identity = user.nobleIdentity;
        if (identity == 100 || identity == 101 || identity == 102) {
            builder.append(new ImageUnit(UiUtils.getMvpLvId(identity)).setGravity(2).setPaddingRight(padding));
        } else {
            if (user.vipLevel > 0) {
                builder.append(new ImageUnit(UiUtils.getVipLvId(user.vipLevel)).setGravity(2).setPaddingRight(padding));
            }
        }

        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(user.nick)) {
            int nickLen = user.nick.length();
            // A 20-character nick becomes its first 6 characters, a newline, characters 6 to 14,
            // and "...  ". A 10-character nick becomes its first 6, a newline, two spaces and the
            // last 4. A nick of up to 6 characters is followed by a newline, and an empty nick
            // falls back to the uid.
            if (nickLen > 6) {
                sb.append(user.nick.substring(0, 6));
                sb.append('\n');
                if (nickLen > 15) {
                    sb.append(user.nick.substring(6, 15));
                    sb.append("...  ");
                } else {
                    sb.append("  ");
                    sb.append(user.nick.substring(6));
                }
            } else {
                sb.append(user.nick);
                sb.append('\n');
            }
        } else {
            sb.append(user.uid);
            sb.append('\n');
        }

        builder.append(new TextUnit(sb.toString()).setSpecialTextColor(mNameColor).setGravity(2).setClickableUnit(
                new ClickableUnit(new OnClickableSpanListener() {
                    @Override
                    public void onClick(TextView textView, String text) {
                        // The uid is read at click time, so it is the uid of whichever gift is
                        // showing then.
                        if (mCurGiftBdCastItem != null) {
                            AppUtils.showUserCard(mCurGiftBdCastItem.uid);
                        }
                    }
                })));

        builder.append(new TextUnit(mStrGive).setGravity(2));
        tvShow.setText(builder.build());
    }

    /**
     * Makes the view visible and slides it in over 500 ms, then runs the callback.
     */
    private void show(final Runnable runnable) {
        setVisibility(VISIBLE);

        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_right_in);
        animation.setDuration(500);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Sizes the image once, using the sender text height measured at that moment.
                if (!isInitImageHeight) {
                    isInitImageHeight = true;
                    ViewGroup.LayoutParams layoutParams = mIvGift.getLayoutParams();
                    layoutParams.width = mTvSender.getHeight();
                    layoutParams.height = mTvSender.getHeight();
                    LogUtil.e(TAG, "SET HEIGHT:" + layoutParams.height);
                    mIvGift.setLayoutParams(layoutParams);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (runnable != null) {
                    runnable.run();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startAnimation(animation);
    }

    public interface GiftCombinationEventListener {

        void onShowGiftStart(GiftCombinationView giftCombinationView, GiftBdCastItem giftBdCastItem);

        void onShowGiftEnd(GiftCombinationView giftCombinationView, GiftBdCastItem giftBdCastItem,
                int totalSentTimes);
    }

    /**
     * Slides out and leaves the view INVISIBLE, which keeps its layout space, before running the
     * callback.
     */
    private void hide(final Runnable runnable) {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_left_out);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                isShowingHidingAnimation = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isShowingHidingAnimation = false;
                setVisibility(INVISIBLE);

                if (runnable != null) {
                    runnable.run();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startAnimation(animation);
    }

    private void showGiftTimesChangeAnimation(TextView tv, final Runnable runnable) {
        isShowingGiftTimesChangeAnimation = true;
        // The text size is converted to sp because the "textSize" property goes through
        // setTextSize(float), which takes sp: for example 20 sp grows to 30 and returns to 20.
        float textSize = Util.px2sp(getContext(), tv.getTextSize());
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(tv, "textSize",
                textSize, textSize * 1.5f, textSize);
        objectAnimator.setInterpolator(new FastOutLinearInInterpolator());
        objectAnimator.setDuration(400);

        // A 100 ms no-op animation played after the pulse spaces out consecutive steps.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1);
        valueAnimator.setDuration(100);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(objectAnimator, valueAnimator);
        animatorSet.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                isShowingGiftTimesChangeAnimation = false;

                if (runnable != null) {
                    runnable.run();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                isShowingGiftTimesChangeAnimation = false;
            }
        });
        animatorSet.start();
    }
}

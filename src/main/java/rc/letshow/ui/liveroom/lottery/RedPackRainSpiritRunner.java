/*
 * Runs one red-pack-rain animation on a SpiritView: it creates balloonQty falling red-pack sprites
 * in randomized columns and turns taps into gift-box open requests. Each tapped sprite shows a
 * loading state and is appended to mRedPackSpirits. Each ShowEvent 2112 result is then matched to
 * the oldest pending sprite, which shows the won gift or coin with its count, or the empty red
 * pack. Loading timeouts and destroyed sprites are removed from that queue so later results skip
 * them. When the animation finishes or stops, the runner unregisters from EventBus, clears the
 * queue and posts 2115 with its RedPackRain.
 */
package rc.letshow.ui.liveroom.lottery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import rc.letshow.AnimationHelper.ISpirit;
import rc.letshow.AnimationHelper.RedPackSpirit;
import rc.letshow.AnimationHelper.SpiritRunnerManager;
import rc.letshow.AnimationHelper.SpiritView;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.cores.GiftProtoApi;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.model.gift.PropItemInfo;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.common.utils.Utils;
import rc.letshow.gift.GiftManager;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.R;
import rc.letshow.ui.component.RcNonViewAware;
import rc.letshow.ui.model.RedPackRain;
import rc.letshow.util.UiUtils;
import rc.letshow.util.WeakImageLoadingListener;

/**
 * 红包雨灵系列逻辑
 */

public class RedPackRainSpiritRunner implements SpiritRunnerManager.SpiritRunner, ISpirit.OnSpiritEventListener, RedPackSpirit.OnLoadingTimeoutListener {

    private static final String TAG = "RedPackRainSpiritRunner";

    /**
     * Passed unchanged to every open-gift-box request.
     */
    private final int mBoxIndex;
    private final int mSpiritCount;
    /**
     * In milliseconds: RedPackRain.duration is multiplied by 1000, so 10 becomes 10000.
     */
    private final int mDuration;

    private GiftProtoApi      mGiftProtoApi;
    private Bitmap            mBitmapRedPackNormal; //普通状态红包
    private Bitmap            mBitmapRedPackLoadingBg; //Loading状态背景
    private Bitmap            mBitmapRedPackLoadingCircle; //Loading状态画圈
    private Bitmap            mBitmapRedPackNothing; //没抢到红包状态
    private Bitmap            mBitmapRedPackGiftBg; //礼物红包背景
    private Bitmap            mBitmapCoin;//米币Bitmap
    /**
     * Keyed by each of the characters 0-9 and x; used to draw counts such as "x3" onto gift red
     * packs.
     */
    private Map<Character, Bitmap> mFontsBitmap;//已经处理好的字符NumberBitmap
    /**
     * FIFO of tapped sprites awaiting a result; every access goes through mLock.
     */
    private LinkedList<RedPackSpirit> mRedPackSpirits; //灵组
    private RedPackRain               mRedPackRain;
    private Object                    mLock = new Object();

    /**
     * Recently used columns, trimmed by randomCols to at most cols / 2 entries.
     */
    private LinkedList<Integer> mRandomList = new LinkedList<Integer>();


    public RedPackRainSpiritRunner(RedPackRain redPackRain) {
        mRedPackRain = redPackRain;
        mBoxIndex = redPackRain.boxIndex;
        mSpiritCount = redPackRain.balloonQty;
        mDuration = redPackRain.duration * 1000;
        mGiftProtoApi = WidgetApp.getInstance().getShowPlugin().protoApi;
        mRedPackSpirits = new LinkedList<RedPackSpirit>();
    }

    @Override
    public boolean onInitSpiritView(SpiritRunnerManager manager, SpiritView spiritView) {

        final int W = spiritView.getWidth();
        final int H = spiritView.getHeight();

        spiritView.setClickable(true,true);

        //设置View背景透明色 仅仅作为展示
        spiritView.setClearColor(Color.parseColor("#88000000"));


        //初始化系统资源
        mBitmapRedPackNormal = BitmapFactory.decodeResource(spiritView.getResources()
                , R.drawable.x_redpack);
        mBitmapRedPackLoadingBg = BitmapFactory.decodeResource(spiritView.getResources()
                , R.drawable.x_redpack_loading);
        mBitmapRedPackLoadingCircle = BitmapFactory.decodeResource(spiritView.getResources()
                , R.drawable.loadding);
        mBitmapRedPackNothing = BitmapFactory.decodeResource(spiritView.getResources()
                , R.drawable.x_redpack_nothing);
        mBitmapRedPackGiftBg = BitmapFactory.decodeResource(spiritView.getResources()
                , R.drawable.x_redpack_gift_bg);

        mBitmapCoin = BitmapFactory.decodeResource(spiritView.getResources()
                , R.drawable.x_icon_coin_big);


        //读取字符Bitmap
        String chars = "0123456789x";
        // Each glyph id is looked up by the name x_num_<c>, with x_num_x passed as the fallback
        // id.
        mFontsBitmap = new HashMap<>();
        for (int i = 0; i < chars.length(); i++) {
            char c = chars.charAt(i);
            Bitmap img = BitmapFactory.decodeResource(spiritView.getResources(),
                    Utils.getStaticIntValue(R.drawable.class, "x_num_" + c, R.drawable.x_num_x));
            mFontsBitmap.put(c, img);
        }


        //获得适当的宽度放置列数
        int cols = W / mBitmapRedPackNormal.getWidth();

        //居中移动单位
        int moveX = W % mBitmapRedPackNormal.getWidth() / (cols + 1);


        //生成灵
        for (int i = 0; i < mSpiritCount; i++) {

            int col = randomCols(cols);
            // In that example column 0 lands at x = 13 and column 4 at 4*200 + 5*13 = 865.
            int x = (col) * mBitmapRedPackNormal.getWidth() + (col + 1) * moveX;
            int y = 0;


            PointF startPoint = new PointF(x, y);
            // Each sprite falls straight down from the top edge to the bottom of the view.
            PointF endPoint = new PointF(x, H);

            RedPackSpirit spirit = new RedPackSpirit();
            spirit.setClickable(true);
            spirit.setCanvasSize(W, H);
            spirit.setBitmap(mBitmapRedPackNormal);
            spirit.translate(startPoint, endPoint);
            // The first argument grows by 333 per sprite, staggering the sprites; sprite 3 gets
            // 999.
            spirit.setDuration(i * 333, mDuration, 2000);
            spirit.setOnSpiritEventListener(this);
            spirit.setOnLoadingTimeoutListener(this);

            spiritView.addSpirit(spirit);

        }

        // Registered only after the sprites exist so 2112 results can reach them; unregistered in
        // onSpiritAnimationEnd.
        EventBus.getDefault().register(this);
        return true;
    }

    @Override
    public void onSpiritAnimationFinished(SpiritView spiritView) {
        onSpiritAnimationEnd(spiritView);
    }

    //恢复被改动的属性
    private void restoreSpiritView(SpiritView spiritView) {
        if (lastSpiritViewIndex != -1) {
            ViewParent parent = spiritView.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) parent;
                group.removeView(spiritView);
                group.addView(spiritView, lastSpiritViewIndex);
            }
        }
    }


    @Override
    public void onSpiritAnimationStopUnExpect(SpiritView spiritView) {
        onSpiritAnimationEnd(spiritView);
    }

    /**
     * Shared by normal finish and unexpected stop, so the same cleanup and 2115 event follow in
     * both cases.
     */
    private void onSpiritAnimationEnd(SpiritView spiritView) {
        // Undoes the clear colour and click handling set in onInitSpiritView.
        spiritView.setClearColor(Color.TRANSPARENT);
        spiritView.setClickable(false,false);
        EventBus.getDefault().unregister(this);
        synchronized (mLock) {
            // Pending sprites get no result after this point, since the runner no longer receives
            // 2112.
            mRedPackSpirits.clear();
        }
        // RedPackRainController handles 2115 by removing this rain from its triggering list and
        // restarting its countdown if rains are waiting.
        EventBus.getDefault().post(new ShowEvent(2115, mRedPackRain));
    }

    public void onEventMainThread(ShowEvent event) {
        switch (event.type) {
            //礼物加载完毕
            case 2112: {
                //数据为空时视为未中奖
                if (event.data != null) {
                    PropItemInfo propItemInfo = (PropItemInfo) event.data;

                    if(propItemInfo.isCoin){
                        // Coin rewards use the preloaded coin bitmap and need no image download.
                        onLoadGiftBitmap(propItemInfo,mBitmapCoin);
                        return;
                    }

                    // The full URL is the gift image host followed by the item's relative path.
                    String url = GiftManager.getInstance().getImageHost() + propItemInfo.imageUrl;

                    // Loaded without a target view; the listener keeps the runner and the item as
                    // mWeakRef and mTag, and onBitmapLoaded does nothing if the runner is gone. A
                    // failed load passes a null bitmap, which shows the empty state.
                    ImageLoader.getInstance().displayImage(url , new RcNonViewAware(),
                            new WeakImageLoadingListener<RedPackRainSpiritRunner>(this,propItemInfo) {
                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            onBitmapLoaded(null);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            onBitmapLoaded(loadedImage);
                        }

                        private void onBitmapLoaded(Bitmap bitmap){
                            RedPackRainSpiritRunner runner = mWeakRef.get();
                            if(runner != null){
                                runner.onLoadGiftBitmap((PropItemInfo)mTag,bitmap);
                            }
                        }
                    });
                } else {
                    onLoadGiftBitmap(null, null);
                }
            }
            break;
        }
    }

    private void onLoadGiftBitmap(PropItemInfo propItemInfo, Bitmap bitmap) {

        RedPackSpirit spirit;
        synchronized (mLock) {
            // Results are matched to taps by order: the oldest pending sprite takes this one, and
            // with none pending the result is dropped.
            spirit = mRedPackSpirits.pollFirst();
        }

        if (spirit != null) {

            // Needs both the item and a bitmap; the count text is "x" plus num, e.g. "x3".
            // Anything else falls back to the empty red pack.
            if (propItemInfo != null && bitmap != null) {
                spirit.setState(RedPackSpirit.STATE_REWARD_GIFT, 2000
                        , UiUtils.createGiftRedPack(mBitmapRedPackGiftBg, bitmap, mFontsBitmap, "x" + propItemInfo.num));
            } else {
                spirit.setState(RedPackSpirit.STATE_REWARD_NOTHING, 1000
                        , mBitmapRedPackNothing);
            }
        }
    }

    @Override
    public void onClick(ISpirit iSpirit) {
        // Disabled first so repeated taps cannot queue the same sprite twice.
        iSpirit.setClickable(false);
        if (mGiftProtoApi != null && iSpirit instanceof RedPackSpirit) {
            RedPackSpirit spirit = (RedPackSpirit) iSpirit;
            spirit.setState(RedPackSpirit.STATE_LOADING, 2000
                    , mBitmapRedPackLoadingBg, mBitmapRedPackLoadingCircle);
            synchronized (mLock) {
                // Queued before the request goes out, so the sprite is already waiting when its
                // 2112 result arrives.
                mRedPackSpirits.addLast(spirit);
            }
            // The request carries the current user's uid and this rain's box index.
            mGiftProtoApi.POpenGiftBoxNew(UserInfoManager.getInstance().getMyUid(), mBoxIndex);
        }
    }

    @Override
    public boolean onLoadingTimeout(RedPackSpirit spirit) {
        synchronized (mLock) {
            // Removing the sprite makes the next 2112 result go to the next pending sprite
            // instead.
            mRedPackSpirits.remove(spirit);
        }
        LogUtil.d(TAG, "onLoadingTimeout");
        spirit.setState(RedPackSpirit.STATE_REWARD_NOTHING, 1000
                , mBitmapRedPackNothing);
        return false;
    }

    @Override
    public void onDestroy(ISpirit iSpirit) {
        synchronized (mLock) {
            // A destroyed sprite must not receive a later result.
            mRedPackSpirits.remove(iSpirit);
        }
    }


    private int lastSpiritViewIndex = -1;

    //随机数
    private int randomCols(int col) {
        int result;
        do {
            result = (int) Math.floor(Math.random() * col);
        } while (mRandomList.contains(result));

        mRandomList.addLast(result);

        if(mRandomList.size() > col / 2) {
            mRandomList.removeFirst();
        }
        return result;
    }

}

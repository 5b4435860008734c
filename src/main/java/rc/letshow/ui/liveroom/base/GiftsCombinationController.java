/*
 * Shows incoming gift broadcasts in two GiftCombinationView slots, merging repeats of the same
 * gift. onCreate inflates the layout, wires both views to this listener and registers sticky on
 * EventBus. A sticky UIEvent 5013 supplies the FrameLayout that hosts the layout. Event 2118
 * detaches the layout and hands it back, and 2119 reattaches it. Received gifts go to a view
 * already showing an equal gift, or else into a FIFO queue that counts repeats. Idle views pull
 * from the queue head. When a view finishes, onShowGiftEnd posts the combined gift as event 2121
 * and refills that view from the queue.
 */
package rc.letshow.ui.liveroom.base;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import de.greenrobot.event.EventBus;

import java.util.LinkedList;

import rc.letshow.Configure;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.model.gift.GiftBdCastItem;
import rc.letshow.ui.R;
import rc.letshow.ui.component.GiftCombinationView;
import rc.letshow.ui.event.UIEvent;
import rc.letshow.ui.room.BaseRoomActivity;
import rc.letshow.ui.room.SimpleBaseRoomHandler;

/**
 * Gift Combination Controller
 */

public class GiftsCombinationController extends SimpleBaseRoomHandler implements GiftCombinationView.GiftCombinationEventListener {
    private static final String TAG = "GiftsCombinationController";
    /**
     * Host set by UIEvent 5013. It is null after a configuration change until a new 5013 arrives,
     * and attaching does nothing while it is null.
     */
    private FrameLayout mViewsContainer;
    private GiftCombinationView[] mGiftCombinationViews;
    private ViewGroup mGiftsCombinationsLayout;
    /**
     * FIFO of gifts waiting for a free view, with one GiftHolder per distinct gift holding its
     * repeat count.
     */
    private LinkedList<GiftHolder> mGiftQueue = new LinkedList<>();

    @Override
    public void onCreate(BaseRoomActivity activity) {
        super.onCreate(activity);
        mGiftsCombinationsLayout = (ViewGroup) View.inflate(activity, R.layout.layout_gift_combinations, null);
        int[] ids = new int[]{
                R.id.item_gift_combination_0,
                R.id.item_gift_combination_1,
        };
        final int length = ids.length;
        mGiftCombinationViews = new GiftCombinationView[length];
        for(int i = 0; i < length; i++){
            mGiftCombinationViews[i] = (GiftCombinationView) mGiftsCombinationsLayout.findViewById(ids[i]);
            mGiftCombinationViews[i].setGiftCombinationEventListener(GiftsCombinationController.this);
        }
        // Sticky registration still delivers a 5013 container event that was posted before this
        // controller was created.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onDestroy() {
        // Clearing the activity makes onShowGiftEnd skip posting and refilling for animations that
        // finish after destruction.
        mBaseRoomActivity = null;
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // After detaching, the container is dropped, so event 2119 cannot reattach until a new
        // 5013 event supplies one.
        detachedFromContainer();
        mViewsContainer = null;
    }

    @Override
    public void onShowGiftStart(GiftCombinationView giftCombinationView, GiftBdCastItem giftBdCastItem) {

    }

    @Override
    public void onShowGiftEnd(GiftCombinationView giftCombinationView, GiftBdCastItem giftBdCastItem, int times) {
        if (mBaseRoomActivity != null) {
            // num is multiplied in place by the times shown (num 1 shown 3 times becomes 3) before
            // the item is posted as event 2121.
            giftBdCastItem.num = giftBdCastItem.num * times;
            EventBus.getDefault().post(new ShowEvent(2121, giftBdCastItem));

            // The view that just finished takes the head of the queue, with its accumulated repeat
            // count.
            GiftHolder giftHolder = mGiftQueue.pollFirst();
            if(giftHolder != null)
                giftCombinationView.showGift(giftHolder.giftBdCastItem, giftHolder.sentTimes);
        }
    }

    public void onEventMainThread(UIEvent event) {
        if (event.type == 5013) {
            if ((event.data != null) && (event.data instanceof FrameLayout)) {
                mViewsContainer = (FrameLayout) event.data;
                attachedToContainer();
                event.data = null;
            }
            // The sticky event is removed whether or not it carried a FrameLayout, so it is
            // consumed only once.
            EventBus.getDefault().removeStickyEvent(event);
        }
    }

    public void onEventMainThread(ShowEvent event) {
        if (event.type == ShowEvent.LIVING_ROOM_ANIMATION_GIFT_RECEIVED) {
            GiftBdCastItem bdGiftData = (GiftBdCastItem) event.data;
            //只展示开启提示且收礼积分大于0的礼物
            if(!(Configure.ins().isEnableLiveGiftChatTips() && bdGiftData.receiverPoints > 0)){
                return;
            }
            handleNewGiftBdCastItem(bdGiftData);
        } else if (event.type == 2118) {
            detachedFromContainer();
            // After the layout leaves the container, it is handed back to the poster through
            // event.data.
            event.data = mGiftsCombinationsLayout;
            event.onEventComplete();
        } else if (event.type == 2119) {
            attachedToContainer();
        }
    }

    private void handleNewGiftBdCastItem(GiftBdCastItem giftBdCastItem){
        int currentGift = 0;
        GiftCombinationView[] giftCombinationViewsRef = this.mGiftCombinationViews;
        for(GiftCombinationView giftCombinationView : giftCombinationViewsRef){
            if(giftCombinationView != null && giftCombinationView.isShowingGift(giftBdCastItem)){
                giftCombinationView.showGift(giftBdCastItem);
                currentGift = 1;
                break;
            }
        } // step.1 查看当前是否有相同的礼物正在展示.

        if (currentGift == 0){
            GiftHolder giftHolder = new GiftHolder();
            giftHolder.giftBdCastItem = giftBdCastItem;
            // indexOf matches through GiftHolder.equals, so an equal queued gift gains one more
            // repeat: A queued with 2 becomes 3 instead of a second A entry.
            int index = mGiftQueue.indexOf(giftHolder);
            if(index != -1){
                mGiftQueue.get(index).sentTimes += 1;
            }else{
                giftHolder.sentTimes = 1;
                mGiftQueue.addLast(giftHolder);
            }
        } // step.2 如果没有相同的礼物正在展示,则校验待展示队列是否有相同的礼物,如果有,则+1,如果没有则加入队尾（注意礼物队列是FIFO的）

        for(GiftCombinationView giftCombinationView : giftCombinationViewsRef){ // step.3 如果有空闲位置展示礼物,则展示
            GiftHolder giftHolder = mGiftQueue.peekFirst();
            if(giftHolder == null){
                break;
            }
            // Each idle view takes the current head. With both views idle and queue [A, B], the
            // first view gets A and the second gets B.
            if (giftCombinationView != null && !giftCombinationView.isShowingGift()) {
                giftHolder = mGiftQueue.pollFirst();
                giftCombinationView.showGift(giftHolder.giftBdCastItem, giftHolder.sentTimes);
            }
        }
    }

    private void attachedToContainer() {
        if (mViewsContainer != null) {
            mViewsContainer.removeAllViews();
            mViewsContainer.addView(mGiftsCombinationsLayout);
        }
    }

    private void detachedFromContainer() {
        for (GiftCombinationView giftCombinationView : mGiftCombinationViews) {
            if (giftCombinationView != null) {
                giftCombinationView.stopAllAnimation();
            }
        }
        if (mViewsContainer != null) {
            mViewsContainer.removeView(mGiftsCombinationsLayout);
        }
    }

    private static class GiftHolder{
        public GiftBdCastItem giftBdCastItem;
        public int sentTimes;
        @Override
        public boolean equals(Object o) {
            // Holders match when their gift items are equal; a holder with no item matches
            // nothing.
            if(o == null || giftBdCastItem == null || !(o instanceof GiftHolder)){
                return false;
            }
            return giftBdCastItem.equals(((GiftHolder) o).giftBdCastItem);
        }
    }
}

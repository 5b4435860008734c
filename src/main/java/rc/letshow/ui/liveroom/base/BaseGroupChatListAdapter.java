/*
 * Backs a group-chat ListView that keeps at most the 30 newest messages and renders each row
 * through GroupChatUtils.bindData. addMessage routes messages: type 3 messages, while any welcome
 * view is registered, go into two welcome queues (a mount image is downloaded first when there is
 * one); everything else passes through a ChnItemImageDownloader posted to the main thread. A
 * background Task empties the welcome queues, taking priority entries first, and posts each entry
 * to a main-looper Handler that shows it on every registered welcome view; it waits 3 or 4 s
 * between entries, then posts one hide. The queues are synchronized lists because the main thread
 * adds to them while the task thread removes from them.
 */
package rc.letshow.ui.liveroom.base;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Set;

import rc.letshow.api.model.channel.ChannelUser;
import rc.letshow.api.model.channel.ChatInfo;
import rc.letshow.api.model.gift.GiftBdCastItem;
import rc.letshow.common.task.Task;
import rc.letshow.common.task.TaskManager;
import rc.letshow.ui.R;
import rc.letshow.ui.component.RcNonViewAware;
import rc.letshow.ui.im.model.GroupChatWelcomView;
import rc.letshow.ui.model.PublicChannelData;
import rc.letshow.util.AppUtils;
import rc.letshow.util.GroupChatUtils;

public class BaseGroupChatListAdapter extends BaseAdapter implements IGroupChatController {

    public static final String TAG = "BaseGroupChatListAdapter";
    private LayoutInflater inflater;
    /**
     * Oldest message at the head, newest at the tail; addMessageToList caps the list at 30
     * entries.
     */
    private LinkedList<PublicChannelData> data;
    private GroupChatUtils groupChatUtils;
    private long _chatTextTime;

    private ListView mListView;
    /**
     * LinkedHashSet keeps views in the order they were added and ignores a view added twice.
     */
    private Set<GroupChatWelcomView> welcomViews = new LinkedHashSet<>();
    private List<PublicChannelData> welcomMsg = Collections.synchronizedList(new LinkedList<PublicChannelData>());
    private List<PublicChannelData> welcomMsgPriority = Collections.synchronizedList(new LinkedList<PublicChannelData>());

    /**
     * Loops until both queues are empty. It re-checks their sizes on every pass, so messages added
     * while it runs are still shown.
     */
    private Task welcomTask = new Task() {
        @Override
        protected void doTask() {
            while (welcomMsg.size() > 0 || welcomMsgPriority.size() > 0) {
                PublicChannelData msg = null;
                if (welcomMsgPriority.size() > 0) {
                    // Priority entries always go first, so a normal entry waits until the priority
                    // queue is empty.
                    msg = welcomMsgPriority.remove(0);
                } else if (welcomMsg.size() > 0) {
                    msg = welcomMsg.remove(0);
                }
                // Put at the front of the main queue so the welcome appears ahead of other pending
                // UI messages.
                mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(WHAT_SHOW_WELCOME, msg));
                final ChannelUser user = (ChannelUser) msg.data;
                // The sleep sets how long each welcome stays up before the next replaces it: 4 s
                // for users with a mount, 3 s otherwise.
                if (user.hasMount) {
                    SystemClock.sleep(4000);
                } else {
                    SystemClock.sleep(3000);
                }
            }
            // Sent once, only after both queues are empty, so back-to-back welcomes replace each
            // other with no hide in between.
            mHandler.sendEmptyMessage(WHAT_HIDE_WELCOME);
        }
    };

    public static final int WHAT_SHOW_WELCOME = 0;
    public static final int WHAT_HIDE_WELCOME = 1;
    /**
     * Bound to the main looper, so the task thread's messages update the welcome views on the UI
     * thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_SHOW_WELCOME:
                    PublicChannelData data = (PublicChannelData) msg.obj;
                    ChannelUser user = (ChannelUser)data.data;
                    Iterator iterator = welcomViews.iterator();
                    while(iterator.hasNext()){
                        GroupChatWelcomView view = (GroupChatWelcomView) iterator.next();
                        view.show(user, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                lookDetails(v);
                            }
                        });
                    }
                    groupChatUtils.removeCache(data);
                    break;
                case WHAT_HIDE_WELCOME:

                    Iterator iterator1 = welcomViews.iterator();
                    while(iterator1.hasNext()){
                        GroupChatWelcomView view = (GroupChatWelcomView) iterator1.next();
                        view.hide();
                    }
                    break;
            }
            return true;
        }
    });

    public BaseGroupChatListAdapter(FragmentActivity context) {
        inflater = LayoutInflater.from(context);
        data = new LinkedList<>();
        groupChatUtils = GroupChatUtils.ins();
    }

    @Override
    public void addMessageToList(PublicChannelData msg) {

        if(msg != null) {
            groupChatUtils.cache(msg);
            // With 30 entries, the head is polled before the offer, so the size stays at 30: 30
            // becomes 29, then 30 again.
            if(data.size() >=30){
                data.poll();
            }
            data.offer(msg);
            notifyDataSetChanged();
        }
    }


    @Override
    public void addMessage(PublicChannelData msg) {
        if (mHandler == null)
            return;
        // Takes the welcome path only while at least one welcome view is registered; otherwise a
        // type 3 message falls through to the else branch like any other message.
        if(msg.type == 3 && welcomViews.size() > 0){
            //欢迎语下载座驾图
            ChannelUser user = (ChannelUser) msg.data;
            if (user.hasMount && AppUtils.isNotEmpty(user.mountImg)) {
                mHandler.post(new ChnItemImageDownloader(this, msg));
            } else {
                // A user with rich level 10 or below, VIP level 0 or below and no mount goes to
                // the normal queue. Rich level 11, for example, goes to the priority queue.
                if (user.richLevel <= 10 && user.vipLevel <= 0 && !user.hasMount) {
                    welcomMsg.add(msg);
                } else {
                    welcomMsgPriority.add(msg);
                }
                // Adds the task only when it is not running, because a running loop will already
                // pick up the new entry.
                if(!welcomTask.isRunning()){
                    TaskManager.getInstance().addTask(welcomTask);
                }
            }

        }else {
            if (msg.type == 1) {
                ChatInfo info = (ChatInfo) msg.data;
                long _currtime = System.currentTimeMillis();
                SimpleDateFormat f = new SimpleDateFormat("HH:mm", Locale.getDefault());
                // Stores the arrival time of the latest type 1 message.
                _chatTextTime = _currtime;
            }
            mHandler.post(new ChnItemImageDownloader(this, msg));
        }
    }

    @Override
    public void onSoftKeybordStateChanged(boolean shown) {
        if(groupChatUtils != null){
            // Opening details is turned off while the soft keyboard is shown.
            groupChatUtils.setCanLookDetail(!shown);
        }
    }


    private class ChnItemImageDownloader extends GroupChatUtils.ChnItemImageDownloader{

        /**
         * When the list is hidden, getLastGift searches only the newest 4 rows.
         */
        private static final int KEEP_IN_VISIBLE_COUNT = 4;

        public ChnItemImageDownloader(IGroupChatController controller, PublicChannelData msg) {
            super(controller, msg);
        }

        @Override
        public void run() {
            switch (mMsg.type) {
                case 3:
                    ChannelUser user = (ChannelUser) mMsg.data;
                    // Loads the mount image without a target view, as a mountSize-square image;
                    // this object receives the callbacks.
                    ImageLoader.getInstance().displayImage(user.mountImg, new RcNonViewAware(), options, new ImageSize(mountSize, mountSize), this, null);
                    break;
                default:
                    super.run();
            }
        }

        @Override
        public void onLoadingFailed(String url, View view, FailReason failReason) {
            switch (mMsg.type) {
                case 3:
                    // A failed mount download still gets welcomed, appended to the priority queue
                    // with no bitmap.
                    welcomMsgPriority.add(mMsg);
                    if (!welcomTask.isRunning())
                        TaskManager.getInstance().addTask(welcomTask);
                    break;
                default:
                    addMessageToList(mMsg);
            }
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            switch (mMsg.type) {
                case 3:
                    //优先级最高
                    ((ChannelUser) mMsg.data).mountBitmap = loadedImage;
                    // A loaded mount goes to the head of the priority queue, ahead of every other
                    // waiting entry.
                    welcomMsgPriority.add(0, mMsg);
                    if (!welcomTask.isRunning())
                        TaskManager.getInstance().addTask(welcomTask);
                    break;
                default:
                    super.onLoadingComplete(imageUri, view, loadedImage);
            }
        }

        @Override
        protected void notifyLastGiftChange() {
            notifyDataSetChanged();
        }

        @Override
        protected PublicChannelData getLastGift(GiftBdCastItem gift) {
            if (mListView == null)
                return null;

            ListIterator<PublicChannelData> iterator = data.listIterator(data.size());
            int index = data.size();
            int firstVisiblePosition = mListView.getFirstVisiblePosition();
            if (!mListView.isShown() && data.size() > KEEP_IN_VISIBLE_COUNT) {
                firstVisiblePosition = data.size() - KEEP_IN_VISIBLE_COUNT;
            }
            while (iterator.hasPrevious() && index > firstVisiblePosition) {
                index--;
                PublicChannelData c = iterator.previous();
                if (c.type == 2) {
                    GiftBdCastItem item = (GiftBdCastItem) c.data;
                    if (item.uid == gift.uid && item.getImgUrl().equals(gift.getImgUrl())) {
                        return c;
                    }
                }
            }
            return null;
        }
    }

    public void setListView(ListView listView) {
        mListView = listView;
    }

    @Override
    public int getCount() {
        return data != null ? data.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids change whenever the oldest message is
        // dropped.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PublicChannelData chn = (PublicChannelData) getItem(position);
        // The tag stores the message type of the inflated row; a recycled row is reused only when
        // its type matches, otherwise a new row is inflated.
        if (convertView == null || chn.type != (Integer) convertView.getTag()) {
            convertView = inflater.inflate(R.layout.group_chat_item, parent, false);
            convertView.setTag(chn.type);
        }
        TextView tvSender = (TextView) convertView.findViewById(R.id.tv_sender);
        groupChatUtils.bindData(chn, tvSender);
        return convertView;
    }

    private void lookDetails(View v){
        groupChatUtils.lookDetails(v);
    }


    /**
     * Registers a view that every welcome show and hide will update; while none is registered,
     * type 3 messages skip the welcome queues.
     */
    public void addWelcomeView(GroupChatWelcomView view){
        welcomViews.add(view);
    }
    public void removeWelcomeView(GroupChatWelcomView view){
        welcomViews.remove(view);
    }

}

/*
 * Keeps one shared instance that turns live-room public messages into styled lines in a TextView,
 * and holds a bounded queue of messages waiting to be shown. bindData sets the text color and, by
 * message type, builds the line. setNameAndLv does most of that work: it adds level badges, a
 * clickable nickname and a type-specific suffix, then tags the view with the sender uid. A
 * nickname click reads that tag and opens a user card, and the card's manage event comes back
 * through onUserCardEvent to the channel user controller. The nested ChnItemImageDownloader loads
 * gift or mount images through Universal Image Loader before passing a message to the chat
 * controller, and posts gift animation events on EventBus.
 */
package rc.letshow.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import rc.letshow.AppApplication;
import rc.letshow.Configure;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.model.BroadcastBaseInfo;
import rc.letshow.api.model.channel.ChannelUser;
import rc.letshow.api.model.channel.ChatInfo;
import rc.letshow.api.model.gift.GiftBdCastItem;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.manager.ActivityManager;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.R;
import rc.letshow.ui.component.RcNonViewAware;
import rc.letshow.ui.component.simplifyspan.SimplifySpanBuilder;
import rc.letshow.ui.component.simplifyspan.other.OnClickableSpanListener;
import rc.letshow.ui.component.simplifyspan.unit.ClickableUnit;
import rc.letshow.ui.component.simplifyspan.unit.ImageUnit;
import rc.letshow.ui.component.simplifyspan.unit.TextUnit;
import rc.letshow.ui.fragments.UserCardFragment;
import rc.letshow.ui.im.utils.TextUtils;
import rc.letshow.ui.liveroom.base.IGroupChatController;
import rc.letshow.ui.model.PublicChannelData;
import rc.letshow.ui.room.ChannelUserManagerController;

/**
 * Implements the user card listener so that a card opened from a nickname click reports its events
 * back to this instance.
 */
public class GroupChatUtils implements UserCardFragment.OnUserCardEventListener {

    /**
     * Upper bound of the message queue; once it is full, each new message first drops the oldest
     * one.
     */
    public static final int DEFAULT_MESSAGE_SIZE = 30;
    /**
     * Chat text longer than this is cut to this many characters plus an ellipsis in bindData.
     */
    public static final int MAX_MSG_LENGTH = 128;

    /**
     * volatile so the double-checked locking in ins() publishes a fully constructed instance to
     * other threads.
     */
    private static volatile GroupChatUtils sIns = null;
    private boolean          canLookDetail    = true;

    public static GroupChatUtils ins() {
        // The unlocked check skips synchronization once the instance exists; the second check
        // inside the lock stops two racing threads from each creating one.
        if (sIns == null) synchronized (GroupChatUtils.class) {
            if (sIns == null) {
                sIns = new GroupChatUtils();
            }
        }
        return sIns;
    }

    /**
     * Clears and detaches the queue and forgets the instance, so the next ins() builds a fresh one
     * and rereads the uid, colors and face sizes.
     */
    public static synchronized void gc() {
        LogUtil.d("GroupChatUtils", "gc");
        if (sIns != null) {
            sIns.cache.clear();
            sIns.cache = null;
            sIns = null;
        }
    }

    private int m_cxFace = 0;
    private int m_cyFace = 0;

    /**
     * Read once at construction; it changes only when gc() forces a new instance.
     */
    private long myuid = UserInfoManager.getInstance().getMyInfo().getUid();

    /**
     * Both name colors resolve to the same resource here, so chat senders look the same whether or
     * not they are the current user.
     */
    private int otherNameColor = ResourceUtils.getColor(R.color.x_font_yellow);
    private int myNameColor = ResourceUtils.getColor(R.color.x_font_yellow);
    private int normalMsgColor = ResourceUtils.getColor(R.color.x_font_white);
    private int systemMsgColor = ResourceUtils.getColor(R.color.x_font_gray_orange);

    /**
     * FIFO with the oldest message at the head, capped at DEFAULT_MESSAGE_SIZE.
     */
    private LinkedList<PublicChannelData> cache = new LinkedList<PublicChannelData>();
    private ChannelUserManagerController mCUMC = new ChannelUserManagerController();

    private GroupChatUtils() {
        // Size of emoticon faces in pixels (24 by 20 dp), passed to the text translation of chat
        // messages.
        m_cxFace = Util.dip2px(AppApplication.getContext(), 24);
        m_cyFace = Util.dip2px(AppApplication.getContext(), 20);
    }

    public boolean hasCache() {
        return !cache.isEmpty();
    }

    /**
     * Returns false for a null message or after gc(); with 30 queued, the 31st polls the head and
     * then appends, leaving 30.
     */
    public boolean cache(PublicChannelData msg) {
        if (msg == null || cache == null) {
            return false;
        }
        if (cache.size() >= DEFAULT_MESSAGE_SIZE) {
            cache.poll();
        }
        return cache.offer(msg);
    }

    public void removeCache(PublicChannelData msg) {
        if (cache != null)
            cache.remove(msg);
    }

    public void clearCache() {
        if (cache != null)
            cache.clear();
    }

    /**
     * Drains the queue: returns a copy in arrival order and empties the cache, so a second call
     * returns nothing until new messages arrive.
     */
    public List<PublicChannelData> getCacheMsg() {
        final List<PublicChannelData> datas = new ArrayList<PublicChannelData>(cache);
        cache.clear();
        return datas;
    }

    public boolean isCanLookDetail() {
        return canLookDetail;
    }

    public void setCanLookDetail(boolean canLookDetail) {
        this.canLookDetail = canLookDetail;
    }

    /**
     * Types handled: 1 chat, 2 gift, 3 and 8 joins, 9 follow, 10 share, 7 system notice whose data
     * is the text itself; for any other type only the color is set and the existing text stays.
     */
    public void bindData(PublicChannelData msg, final TextView tv) {

        // 7: system notice
        if (msg.type == 7) {
            tv.setTextColor(systemMsgColor);
        } else {
            tv.setTextColor(normalMsgColor);
        }
        switch (msg.type) {
            case 1: // chat message
                // setNameAndLv replaces the whole text with the header, so the chat or gift body
                // must be appended after it.
                setNameAndLv(tv, msg);
                ChatInfo chatInfo = (ChatInfo) msg.data;
                // Example: a 200-character text becomes its first 128 characters plus "…"; the
                // ChatInfo itself is changed, so rebinding sees the shortened text.
                if (chatInfo.text.length() > MAX_MSG_LENGTH) {
                    chatInfo.text = chatInfo.text.substring(0, MAX_MSG_LENGTH) + "…";
                }
                // The result is appended as a CharSequence, so any spans it carries are kept.
                final CharSequence emotionText = TextUtils.getInstance().translate(chatInfo.text, m_cxFace, m_cyFace, true);
                tv.append(emotionText);
                break;
            case 2: // gift message
                setNameAndLv(tv, msg);
                GiftBdCastItem giftBdCastItem = (GiftBdCastItem) msg.data;
                CharSequence name = null;
                // The gift bitmap is used only if present and not recycled, since drawing a
                // recycled bitmap fails; otherwise the gift's name text is shown instead.
                if (giftBdCastItem.bitmap != null && !giftBdCastItem.bitmap.isRecycled()) {
                    ImageSpan imageSpan = new ImageSpan(AppApplication.getContext(), giftBdCastItem.bitmap, ImageSpan.ALIGN_BASELINE);
                    // The placeholder text "img" is covered by the ImageSpan, so the bitmap is
                    // drawn in its place.
                    SpannableString spannableString = new SpannableString("img");
                    spannableString.setSpan(imageSpan, 0, "img".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    name = spannableString;
                }

                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                // Produces " <give> <icon or name> X<num>"; for example, num 3 ends the line with
                // " X3".
                spannableStringBuilder.append(" ").append(AppApplication.getContext().getString(R.string.give)).append(" ")
                        .append(name == null ? giftBdCastItem.propItem.name : name)
                        .append(" X").append(String.valueOf(giftBdCastItem.num));
                tv.append(spannableStringBuilder);
                break;
            case 3:
            case 8:
            case 9:
            case 10:
                setNameAndLv(tv, msg);
                break;
            case 7:
                // The whole text is replaced, so data must be a CharSequence for this type.
                tv.setText((CharSequence) msg.data);
                break;
        }
    }

    /**
     * Builds the header as optional badges, then the clickable nickname, then a suffix, sets it as
     * the full text and stores the uid as a Long tag; a level of -1 means no badge.
     */
    private TextView setNameAndLv(TextView tv, PublicChannelData msg) {
        String nick = "";
        int richLv = -1, vipLv = -1, mvpLv = -1, fansClubLevel = -1;
        String fansClubName = null;
        String shareMsg = ResourceUtils.getString(R.string.share_living_room);
        long uid = 0;
        // Only chat messages choose the color by sender; every other type keeps myNameColor.
        int nameColor = myNameColor;
        int textPadding = Util.dip2px(AppApplication.getContext(), 2);
        switch (msg.type) {
            case 3: // user join
            case 8: // member join
                ChannelUser cu = (ChannelUser) msg.data;
                uid = cu.uid;
                nick = cu.getName();

                richLv = cu.richLevel;
                vipLv = cu.vipLevel;
                mvpLv = cu.nobleIdentity;

                // The fan club badge appears only when the user has chosen to show it.
                if (cu.isShowFansClub) {
                    fansClubLevel = cu.fansClubLevel;
                    fansClubName = cu.fansClubName;
                }
                break;
            case 1:
                ChatInfo ci = (ChatInfo) msg.data;
                nick = ci.nick;
                uid = ci.userId;
                nameColor = uid == myuid ? myNameColor : otherNameColor;
                break;
            case 2:
                GiftBdCastItem gc = (GiftBdCastItem) msg.data;
                uid = gc.uid;
                nick = gc.user.nick;

                richLv = gc.user.richLevel;
                vipLv = gc.user.vipLevel;
                mvpLv = gc.user.nobleIdentity;
                break;
            case 9: // follow
            case 10: // share
                BroadcastBaseInfo baseInfo = (BroadcastBaseInfo) msg.data;
                uid = baseInfo.uid;
                nick = baseInfo.nick;
                String[] shareTexts = ResourceUtils.getStringArray(R.array.share_broadcaster_text);
                // An out-of-range share_type keeps the default share text; for example, share_type
                // 5 with a three-item array falls back.
                if (shareTexts != null && baseInfo.share_type >= 0 && baseInfo.share_type < shareTexts.length) {
                    shareMsg = shareTexts[baseInfo.share_type];
                }
                break;
        }

        SimplifySpanBuilder spanBuilder = new SimplifySpanBuilder(AppApplication.getContext(), tv);
        ImageUnit lvUnit = null;
        // A rich level of 0 still shows a badge, because only -1 means absent, while the vip and
        // fan club badges need a level above 0.
        if (richLv >= 0) {
            spanBuilder.append(lvUnit = new ImageUnit(UiUtils.getRichLvId(richLv)).setGravity(2).setPaddingRight(textPadding));
        }

        // noble identities 100-102 show their own badge instead of the vip level
        if (mvpLv == 100 || mvpLv == 101 || mvpLv == 102) {
            spanBuilder.append(lvUnit = new ImageUnit(UiUtils.getMvpLvId(mvpLv)).setGravity(2).setPaddingRight(textPadding));
        } else if (vipLv > 0) {
            spanBuilder.append(lvUnit = new ImageUnit(UiUtils.getVipLvId(vipLv)).setGravity(2).setPaddingRight(textPadding));
        }

        if (fansClubLevel > 0) {
            spanBuilder.append(lvUnit = new ImageUnit(UiUtils.createFansLevelBitmap(AppApplication.getContext(), 0, fansClubLevel, fansClubName)).setGravity(2).setPaddingRight(textPadding));
        }

        // lvUnit ends up as the last badge appended, and only that one gets the wider 3.5 dp gap
        // before the nickname.
        if (lvUnit != null) {
            lvUnit.setPaddingRight(Util.dip2px(AppApplication.getContext(), (float) 3.5));
        }

        // With no nickname the uid is shown instead; uid 12345 shows "12345".
        if (AppUtils.isEmpty(nick)) {
            nick = String.valueOf(uid);
        }

        TextUnit tu = new TextUnit(StringUtils.subNickName(nick.trim(), 16)).setSpecialTextColor(nameColor).setGravity(2);
        ClickableUnit clickableUnit = new ClickableUnit(new OnClickableSpanListener() {
            @Override
            public void onClick(TextView tv, String content) {
                // The clicked TextView carries the uid tag set at the end of setNameAndLv, which
                // lookDetails reads.
                GroupChatUtils.this.lookDetails(tv);
            }
        });
        tu.setClickableUnit(clickableUnit);
        spanBuilder.append(tu);

        switch (msg.type) {
            case 1:
                // A full-width colon in the name color separates the chat sender from the message
                // text.
                spanBuilder.append(new TextUnit("：").setSpecialTextColor(nameColor));
                break;
            case 3:
                spanBuilder.append(new TextUnit(AppApplication.getContext().getString(R.string.join_room)).setGravity(2));
                break;
            case 8:
                spanBuilder.append(new TextUnit(AppApplication.getContext().getString(R.string.join_member)).setGravity(2));
                break;
            case 9:
                spanBuilder.append(new TextUnit(AppApplication.getContext().getString(R.string.follow_singer)).setGravity(2));
                break;
            case 10:
                spanBuilder.append(new TextUnit(shareMsg).setGravity(2));
                break;
        }
        tv.setText(spanBuilder.build());
        // Stored as a boxed Long because lookDetails casts the tag back to Long; types not matched
        // above leave it at 0.
        tv.setTag(uid);

        return tv;
    }

    /**
     * Does nothing while disabled through setCanLookDetail, and a uid of 0 or less opens no card.
     */
    public void lookDetails(View v) {
        if (!canLookDetail) {
            return;
        }
        final long uid = (Long) v.getTag();
        if (uid > 0) {
            // Management functions appear on the card only if the controller allows them for this
            // uid; registering this instance routes manage clicks to onUserCardEvent.
            UserCardFragment userCardFragment = AppUtils.showUserCard(uid, 0, false, mCUMC.shouldShowManageFunc(uid));
            if (userCardFragment != null) {
                userCardFragment.setOnUserCardEventListener(this);
            }
        }
    }

    @Override
    public void onUserCardEvent(int id, long uid) {
        switch (id) {
            case EVENT_MANAGE_CLICK: // manage user
                // The manage options need a FragmentActivity, so the click is ignored when the top
                // activity is not one.
                Activity actualTopActivity = ActivityManager.getInstance().getActualTopActivity();
                if (actualTopActivity != null && actualTopActivity instanceof FragmentActivity)
                    mCUMC.showManagerOption((FragmentActivity) actualTopActivity, uid);
                break;
        }
    }


    /**
     * One task per incoming message: if the message needs an image, it loads the image and passes
     * the message on only when loading completes or fails; otherwise it passes the message on
     * immediately.
     */
    public static class ChnItemImageDownloader implements Runnable, ImageLoadingListener {
        public static final String TAG = "ChnItemImageDownloader";
        /**
         * Held weakly so a pending image load does not keep the chat controller alive; if it has
         * been collected, messages are silently dropped.
         */
        protected WeakReference<IGroupChatController> mAdapter;
        protected PublicChannelData mMsg;


        /**
         * Caches images in memory and on disk and scales them exactly to the requested size.
         */
        protected DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();

        protected int giftSize = Util.dip2px(AppApplication.getContext(), 16);
        protected int mountSize = Util.dip2px(AppApplication.getContext(), 64);

        public ChnItemImageDownloader(IGroupChatController adapter, PublicChannelData msg) {
            mAdapter = new WeakReference<IGroupChatController>(adapter);
            mMsg = msg;
        }

        @Override
        public void run() {
            String url;
            switch (mMsg.type) {
                case 2:
                    GiftBdCastItem giftBdCastItem = (GiftBdCastItem) mMsg.data;
                    if (giftBdCastItem == null || giftBdCastItem.propItem == null) {
                        LogUtil.e(TAG, "giftBdCastItem or giftBdCastItem.propItem null!");
                        return;
                    }
                    url = giftBdCastItem.getImgUrl();
                    // Results arrive through this listener's callbacks rather than through a view.
                    ImageLoader.getInstance().displayImage(url, new RcNonViewAware(), options, new ImageSize(giftSize, giftSize), this, null);
                    break;
                case 3:
                    ChannelUser cu = (ChannelUser) mMsg.data;
                    // A join without a mount image needs no loading and is shown at once.
                    if (!cu.hasMount || !AppUtils.isNotEmpty(cu.mountImg)) {
                        addMessageToList(mMsg);
                    } else {
                        url = cu.mountImg;
                        ImageLoader.getInstance().displayImage(url, new RcNonViewAware(), options, new ImageSize(mountSize, mountSize), this, null);
                    }
                    break;
                case 9:
                case 10:
                    // Follow and share messages are shown only when the configuration enables
                    // them.
                    if (Configure.ins().isLiveShowFollowAndShareInfo()) {
                        addMessageToList(mMsg);
                    }
                    break;
                default:
                    addMessageToList(mMsg);
            }
        }

        private void addMessageToList(PublicChannelData msg) {
            IGroupChatController adapter = mAdapter.get();
            if (adapter != null) {
                adapter.addMessageToList(msg);
            }
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            // A failed load still shows the message, without the image; for gifts, bindData then
            // uses the gift name.
            addMessageToList(mMsg);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            switch (mMsg.type) {
                case 2:
                    GiftBdCastItem giftBdCastItem = (GiftBdCastItem) mMsg.data;
                    // A gift line is added only when chat tips are enabled and receiverPoints is
                    // at most 0; the animation is posted either way. When an earlier gift is
                    // found, counts merge, so 3 plus 2 gives 5 and no new line is added.
                    if (Configure.ins().isEnableLiveGiftChatTips() && giftBdCastItem.receiverPoints <= 0) {
                        PublicChannelData preGift = getLastGift(giftBdCastItem);
                        if (preGift != null) {
                            GiftBdCastItem preData = (GiftBdCastItem) preGift.data;
                            preData.num += giftBdCastItem.num;
                            notifyLastGiftChange();
                        } else {
                            giftBdCastItem.bitmap = loadedImage;
                            addMessageToList(mMsg);
                        }
                    }
                    postGiftAnimation(giftBdCastItem, loadedImage);
                    break;
                case 3:
                    ChannelUser cu = (ChannelUser) mMsg.data;
                    cu.mountBitmap = loadedImage;
                    addMessageToList(mMsg);
                    break;
                default:
                    addMessageToList(mMsg);
            }
        }

        /**
         * Hook for subclasses; the base version does nothing.
         */
        protected void notifyLastGiftChange() {

        }

        /**
         * The base version always returns null, so gifts are never merged unless a subclass
         * overrides this.
         */
        protected PublicChannelData getLastGift(GiftBdCastItem giftBdCastItem) {
            return null;
        }

        public void postGiftAnimation(GiftBdCastItem item, Bitmap bitmap) {
            // Posts a new item built from the original, with the bitmap attached, rather than the
            // message's own item.
            GiftBdCastItem tmp = new GiftBdCastItem(item);
            tmp.bitmap = bitmap;
            ShowEvent event = new ShowEvent(2090, tmp, bitmap);
            EventBus.getDefault().post(event);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    }
}

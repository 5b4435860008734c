/*
 * Shows live-room chat messages as scrolling danmaku rows for the landscape layout. addMessage
 * hands each message to a GroupChatUtils downloader task run on the main thread. addMessageToList
 * creates a row view, tags it with its PublicChannelData and picks the row: gift broadcasts (type
 * 2) and welcomes (type 3) go to row 0, and other messages alternate between rows 1 and 2.
 * DanmakuView later calls beforTextSend to bind the data into the view before it is shown, and
 * onTextRemove so that removed welcomes leave the GroupChatUtils cache. The inner downloader's
 * getLastGift searches row 0 for a gift already on screen from the same user with the same image.
 */
package rc.letshow.ui.liveroom.base;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import rc.letshow.AppApplication;
import rc.letshow.api.model.channel.ChannelUser;
import rc.letshow.api.model.gift.GiftBdCastItem;
import rc.letshow.ui.R;
import rc.letshow.ui.component.DanmakuView;
import rc.letshow.ui.im.model.GroupChatWelcomView;
import rc.letshow.ui.model.PublicChannelData;
import rc.letshow.util.GroupChatUtils;
import rc.letshow.util.Util;

public class LandGroupChatController implements DanmakuView.OnSendTextListener, IGroupChatController {

    /**
     * Key under which every row view carries its PublicChannelData; beforTextSend, onTextRemove
     * and getLastGift all read the message back through it.
     */
    private static final int TAG_ID = R.id.dv_message;
    /**
     * Row selector for ordinary messages: true means the next one goes to row 1, false means row
     * 2.
     */
    private boolean switcher = true;
    private DanmakuView danmakuView;
    private LayoutInflater inflater;
    /**
     * Bound to the main looper, so posted tasks run on the UI thread whichever thread calls
     * addMessage; gc sets it to null, after which addMessage drops messages.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());//负责事件更新

    public static final String TAG = "BaseGroupChatListAdapter";


    private GroupChatUtils groupChatUtils;

    public LandGroupChatController(FragmentActivity activity, DanmakuView danmakuView) {
        this.danmakuView = danmakuView;
        inflater = LayoutInflater.from(activity);
        groupChatUtils = GroupChatUtils.ins();
        // The 28dp spacing in pixels is passed as both spacing arguments.
        int space = Util.dip2px(activity, 28);
        danmakuView.setRowHeight(Util.dip2px(AppApplication.getContext(), 64), space, space);
        danmakuView.setRowHeightNeedUpdate(false);
        danmakuView.setOnSendTextListener(this);
    }

    @Override
    public void addMessageToList(PublicChannelData message) {
        // With a null convertView, getView only creates and tags the view; the text or welcome
        // content is bound later in beforTextSend.
        View v = getView(message,null,danmakuView);
        switch (message.type) {
            case 2: // gift broadcast
            case 3: { // welcome
                danmakuView.addText(0, v);
                break;
            }
            default:
                if (switcher) {
                    danmakuView.addText(1, v);
                } else {
                    danmakuView.addText(2, v);
                }
                // Only ordinary messages flip the selector, so three chat messages land on rows 1,
                // 2, 1 even if a gift arrives between them.
                switcher = !switcher;
                break;
        }
        // Every message is cached whatever its type; only welcomes are removed again, in
        // onTextRemove.
        groupChatUtils.cache(message);
    }

    @Override
    public void addMessage(final PublicChannelData message) {
        // After gc the handler is null and the message is silently dropped.
        if (mHandler != null)
            mHandler.post(new ChnItemImageDownloader(this,message));
    }

    @Override
    public void onSoftKeybordStateChanged(boolean visibility) {
        if (danmakuView == null) {
            return;
        }
        // The danmaku layer is hidden while the soft keyboard is up and shown again when it
        // closes.
        if (visibility) {
            danmakuView.setVisibility(View.GONE);
        } else {
            danmakuView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View beforTextSend(View text, int nextIndex) {
        try {
            // A missing tag or a wrong type throws, the exception is swallowed, and null is
            // returned.
            PublicChannelData info = (PublicChannelData) text.getTag(TAG_ID);
            return getView(info,text,danmakuView);
        } catch (Exception ex) {
        }
        return null;
    }

    @Override
    public void onTextRemove(View text, int index) {
        // Only row 0 holds gifts and welcomes, and of those only welcomes (type 3) are removed
        // from the cache.
        if (index == 0) {
            try {
                PublicChannelData info = (PublicChannelData) text.getTag(TAG_ID);
                if (info.type == 3) {
                    groupChatUtils.removeCache(info);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Works in two modes: a null convertView creates a welcome layout (type 3) or a styled
     * TextView and tags it with item; a non-null convertView binds item into that existing view,
     * which must be the kind created for the same type.
     */
    public View getView(PublicChannelData item,View convertView,ViewGroup parent) {
        if (convertView == null) {
            if (item.type==3) {
                convertView = inflater.inflate(R.layout.layout_group_chat_welcome,danmakuView,false);
            } else {
                TextView textView = new TextView(parent.getContext());
                convertView = textView;
                textView.setTextSize(16);
                textView.setBackgroundResource(R.drawable.group_chat_bg_black);
                textView.setGravity(Gravity.CENTER_VERTICAL);
            }
            convertView.setTag(TAG_ID,item);
        } else {
            if (item.type==3) {
                GroupChatWelcomView welcomItem = new GroupChatWelcomView(convertView);
                welcomItem.bindData((ChannelUser) item.data,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                lookDetails(v);
                            }
                        });
            }else {
                // Non-welcome rows are always created as plain TextViews, so this cast holds for
                // views made by this method.
                groupChatUtils.bindData(item, (TextView) convertView);
            }
        }
        return convertView;
    }

    private void lookDetails(View view) {
        groupChatUtils.lookDetails(view);
    }

    /**
     * Only the handler is released; later addMessage calls do nothing, while addMessageToList
     * still works.
     */
    public void gc() {
        mHandler = null;
    }

    /**
     * Supplies the gift lookup against the rows currently held by the danmaku view.
     */
    private class ChnItemImageDownloader extends GroupChatUtils.ChnItemImageDownloader {
        public ChnItemImageDownloader(IGroupChatController landGroupChatController, PublicChannelData msgData) {
            super(landGroupChatController, msgData);
        }

        @Override
        protected PublicChannelData getLastGift(GiftBdCastItem gift) {
            // Returns the first row-0 gift from the same uid with an equal image URL; an entry
            // that throws (no tag, null data or URL) is skipped.
            for (DanmakuView.TextCache textCache : danmakuView.getTextCaches()) {
                try {
                    if (textCache.index != 0) {
                        continue;
                    }
                    PublicChannelData tmp = (PublicChannelData) textCache.text.getTag(TAG_ID);
                    if (tmp.type != 2) {
                        continue;
                    }
                    GiftBdCastItem data = (GiftBdCastItem) tmp.data;
                    if (data.uid != gift.uid) {
                        continue;
                    }
                    if (!data.getImgUrl().equals(gift.getImgUrl())) {
                        continue;
                    }
                    return tmp;
                } catch (Exception ex) {
                }
            }
            return null;
        }

    }
}

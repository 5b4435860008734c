/*
 * Adapter for the conversation list, one layout for all rows, filled from RecordListInfo entries.
 * The uid picks the row kind: system messages, friend requests, the secretary account, or an
 * ordinary chat. For ordinary chats the name comes from the record, then from ContactListManager's
 * cache, and otherwise the uid stands in while the user is requested. The row is marked as not a
 * friend once contacts are loaded, and the avatar opens UserActivity. Every row gets a cached day
 * string and an unread badge.
 */
package rc.letshow.ui.im.adapter;

import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import rc.letshow.api.model.UserInfo;
import rc.letshow.manager.ActivityManager;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.R;
import rc.letshow.ui.UserActivity;
import rc.letshow.ui.adapter.BaseRecyclerAdapter;
import rc.letshow.ui.component.AvatarView;
import rc.letshow.ui.im.model.RecordListInfo;
import rc.letshow.ui.im.utils.ChatMsgHelper;
import rc.letshow.ui.im.utils.ContactListManager;
import rc.letshow.ui.im.utils.TextUtils;
import rc.letshow.util.AppUtils;
import rc.letshow.ui.im.utils.ChatMsgManager;

public class ChatRecordAdapter extends BaseRecyclerAdapter<RecordListInfo> {
    private ContactListManager contactListManager ;
    public ChatRecordAdapter() {
        this.contactListManager = ContactListManager.ins();
    }

    @Override
    public void onBindHolder(final Holder holder, RecordListInfo recordListInfo, int position) {
        final TextView tvName = (TextView) holder.getView(R.id.im_chat_item_name);
        TextView tvIsNotFriend = (TextView) holder.getView(R.id.tv_is_not_friend);
        TextView tvMsg = (TextView) holder.getView(R.id.im_chat_item_content);
        TextView tvTime = (TextView) holder.getView(R.id.im_chat_item_time);
        TextView tvUnRead = (TextView) holder.getView(R.id.im_chat_item_unread);
        AvatarView imgIcon = (AvatarView) holder.getView(R.id.im_chat_item_icon);

        // -234 is the system message entry, -123 the friend request entry
        if (recordListInfo.uid == ChatMsgManager.UID_SYSTEM) {
            tvName.setText(R.string.system_msg);
            tvIsNotFriend.setVisibility(View.GONE);
            imgIcon.setImageResource(R.drawable.ic_sys_msg);
            imgIcon.setOnClickListener(null);
            if (AppUtils.isNotEmpty(recordListInfo.msg)) {
                tvMsg.setVisibility(View.VISIBLE);
                tvMsg.setText(recordListInfo.msg);
            } else {
                tvMsg.setVisibility(View.GONE);
            }
        } else if (recordListInfo.uid == ChatMsgManager.UID_FRIEND_REQUEST) {
            tvName.setText(R.string.friend_request);
            tvIsNotFriend.setVisibility(View.GONE);
            imgIcon.setImageResource(R.drawable.ic_friend_request);
            imgIcon.setOnClickListener(null);
            // Friend request rows show a fixed "new friends" line only when there are unread
            // requests, never the stored text.
            if (recordListInfo.unRead > 0) {
                tvMsg.setVisibility(View.VISIBLE);
                tvMsg.setText(R.string.new_friends);
            } else {
                tvMsg.setVisibility(View.GONE);
            }
        } else {
            tvMsg.setVisibility(View.VISIBLE);
            // Ordinary and secretary rows always show the last message, with faces swapped for
            // small images.
            TextUtils.getInstance().replaceSmallFaceIfContain(recordListInfo.msg, tvMsg);
            // 10000 is the secretary account
            if (recordListInfo.uid == 10000) {
                tvName.setText(R.string.braderix_secretary);
                tvIsNotFriend.setVisibility(View.GONE);
                imgIcon.setImageResource(R.drawable.ic_braderix_secretary);
                imgIcon.setOnClickListener(null);
            } else {
                String name = recordListInfo.getNick();
                // When the record has no nick, a cached contact fills it and its nick and remark
                // are copied into the record.
                if (AppUtils.isEmpty(name)) {
                    UserInfo userInfo = contactListManager.getUserInfoByUid(recordListInfo.uid);
                    if (userInfo != null && AppUtils.isNotEmpty(userInfo.getNick())) {
                        name = userInfo.getNick();
                        recordListInfo.name = userInfo.nick;
                        recordListInfo.remark = userInfo.remark;
                    } else {
                        // With no cached user the uid itself is shown, for example "5", and a
                        // request for that user goes to ContactListManager.
                        name = String.valueOf(recordListInfo.uid);
                        contactListManager.requestUser(recordListInfo.uid, false);
                    }
                }
                tvName.setText(name);
                // The not-friend label appears only after isContected reports true and the uid is
                // not among the contacts.
                if (contactListManager.isContected() && !contactListManager.hasContact(recordListInfo.uid)) {
                    tvIsNotFriend.setVisibility(View.VISIBLE);
                } else {
                    tvIsNotFriend.setVisibility(View.GONE);
                }
                imgIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The item is looked up by the holder's position at click time; a null
                        // item does nothing.
                        RecordListInfo recordListInfo = getItem(getPosition(holder));
                        if(recordListInfo!=null){
                            UserActivity.start(ActivityManager.topActivity(), recordListInfo.uid, false, false);
                        }
                    }
                });

                // A face on the record loads with the avatar's own display options; otherwise the
                // face from UserInfoManager's base info loads with ImageLoader defaults.
                if (AppUtils.isNotEmpty(recordListInfo.face)) {
                    ImageLoader.getInstance().displayImage(recordListInfo.face, imgIcon, imgIcon.getDisplayImageOptions());
                } else {
                    String face = UserInfoManager.getInstance().getBaseInfo(recordListInfo.uid).getFace();
                    ImageLoader.getInstance().displayImage(face, imgIcon);
                }
            }
        }
        // The day string is computed once from time and cached on the record for later binds.
        if (AppUtils.isEmpty(recordListInfo.timeString)) {
            recordListInfo.timeString = ChatMsgHelper.getInstance().getTimeOnlyDay(recordListInfo.time);
        }
        tvTime.setText(recordListInfo.timeString);
        if (recordListInfo.unRead > 0) {
            tvUnRead.setVisibility(View.VISIBLE);
            // Counts above 99 show "99" (150 shows "99"); the system row shows dots instead of a
            // count.
            if (recordListInfo.uid != ChatMsgManager.UID_SYSTEM) {
                if (recordListInfo.unRead > 99) {
                    tvUnRead.setText("99");
                } else {
                    tvUnRead.setText(String.valueOf(recordListInfo.unRead));
                }
            }else{
                tvUnRead.setText("···");
            }
        } else {
            tvUnRead.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemResId(int viewType) {
        return R.layout.im_chat_list_item;
    }
}

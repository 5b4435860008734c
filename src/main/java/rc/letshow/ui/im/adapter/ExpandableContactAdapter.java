/*
 * Backs an expandable contact list in which each group header shows its name with online and total
 * member counts, and each child row shows one user's nickname, avatar, signature and presence
 * icon. The caller supplies the group list through setDatas. Headers and rows read from that list
 * by position, and addItem inserts into it directly. Expanding a group sorts its users in place
 * first, and every header draw records the group's current expansion state in its GroupInfo. Rows
 * are recycled through small holder classes, and both view types share one lazily created
 * inflater.
 */
package rc.letshow.ui.im.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Locale;

import rc.letshow.api.model.UserInfo;
import rc.letshow.ui.R;
import rc.letshow.ui.component.AvatarView;
import rc.letshow.ui.im.model.GroupInfo;
import rc.letshow.ui.im.utils.IntentHelper;
import rc.letshow.util.AppUtils;
import rc.letshow.util.ResourceUtils;
import rc.letshow.util.StringUtils;

public class ExpandableContactAdapter extends BaseExpandableListAdapter {

    /**
     * Created from the parent's context on the first inflate of either view type, then reused for
     * both group and child layouts.
     */
    private LayoutInflater layoutInflater;
    private List<GroupInfo> datas;
    /**
     * Resolved once per adapter; each child bind first applies the online color and then switches
     * to the offline color only for state 0.
     */
    private int colorOnLine = ResourceUtils.getColor(R.color.x_font_black);
    private int colorOffline = ResourceUtils.getColor(R.color.x_font_light_gray);


    public void setDatas(List<GroupInfo> datas) {
        this.datas = datas;
    }

    public List<GroupInfo> getDatas() {
        return datas;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        // Sorts that group's user list in place, so the child rows shown after expanding follow
        // the sorted order rather than the order the data arrived in.
        getGroup(groupPosition).sortUsers();
    }

    @Override
    public int getGroupCount() {
        return AppUtils.getSize(datas);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The child count comes from GroupInfo.getUserNum while getChild indexes infos directly,
        // so the two must agree for child lookups to stay in range.
        return getGroup(groupPosition).getUserNum();
    }

    @Override
    public GroupInfo getGroup(int groupPosition) {
        return datas.get(groupPosition);
    }

    @Override
    public UserInfo getChild(int groupPosition, int childPosition) {
        return getGroup(groupPosition).infos.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return getGroup(groupPosition).groupId;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return getChild(groupPosition, childPosition).uid;
    }

    @Override
    public boolean hasStableIds() {
        // The ids are groupId and uid, but reporting them as unstable keeps the list from relying
        // on them across data changes.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        GroupHolder holder = null;
        if (convertView == null) {
            if (layoutInflater == null) {
                layoutInflater = LayoutInflater.from(parent.getContext());
            }
            convertView = layoutInflater.inflate(R.layout.item_friend_group, parent, false);
            holder = new GroupHolder();
            holder.ctvGroup = (CheckedTextView) convertView.findViewById(R.id.ctv_group);
            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }

        GroupInfo groupInfo = getGroup(groupPosition);
        // The expansion flag passed in by the list is written back into the model on every header
        // draw, so isOpen reflects the state at the last draw.
        groupInfo.isOpen = isExpanded;
        // For example, group "Friends" with 3 online out of 10 users renders as "Friends(3/10)";
        // the default locale decides how the digits are formatted.
        String text = groupInfo.group + String.format(Locale.getDefault(), "(%d/%d)", groupInfo.getOnlineCount(), groupInfo.getUserNum());
        holder.ctvGroup.setText(text);
        holder.ctvGroup.setChecked(groupInfo.isOpen);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        UserHolder holder = null;
        if (convertView == null) {
            if (layoutInflater == null) {
                layoutInflater = LayoutInflater.from(parent.getContext());
            }
            convertView = layoutInflater.inflate(R.layout.im_friend_list_item, parent, false);
            holder = new UserHolder();
            holder.icon = (AvatarView) convertView.findViewById(R.id.im_friend_item_icon);
            holder.text = (TextView) convertView.findViewById(R.id.im_friend_item_text);
            holder.ivState = (ImageView) convertView.findViewById(R.id.iv_state);
            holder.tvSign = (TextView) convertView.findViewById(R.id.tv_sign);
            convertView.setTag(holder);
        } else {
            holder = (UserHolder) convertView.getTag();
        }
        UserInfo child = getChild(groupPosition, childPosition);
        String nick = child.getNick();
        // A missing or empty nickname falls back to the numeric uid, so uid 12345 is shown as
        // "12345".
        nick = AppUtils.isEmpty(nick) ? String.valueOf(child.getUid()) : nick;
        holder.text.setText(nick);
        // The uid 10000 gets a fixed drawable and no click handler instead of a network avatar.
        if (child.getUid() == 10000) {
            holder.icon.setImageResource(R.drawable.ic_braderix_secretary);
            // A recycled view may still hold a listener from an earlier user, so it is cleared
            // explicitly here.
            holder.icon.setOnClickListener(null);
        } else {
            ImageLoader.getInstance().displayImage(child.getImage(), holder.icon, holder.icon.getDisplayImageOptions());
            // The bound user is stored on the icon so the click handler reads whoever is on this
            // row at click time.
            holder.icon.setTag(child);
            holder.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserInfo child = (UserInfo) v.getTag();
                    if (child != null) {
                        IntentHelper.startUserInfoActivity(child.getUid(), child.getNick());
                    }
                }
            });
        }
        // The signature line is hidden when empty, so rows without a signature collapse to a
        // single line.
        if (AppUtils.isEmpty(child.sign)) {
            holder.tvSign.setVisibility(View.GONE);
        } else {
            holder.tvSign.setVisibility(View.VISIBLE);
            holder.tvSign.setText(StringUtils.filtrateVsmile(child.sign));
        }
        // Color and alpha are reset before the switch because a recycled row may still carry the
        // dimmed offline look from a previous user.
        holder.text.setTextColor(colorOnLine);
        holder.icon.setAlpha(1f);
        // state: 0 offline, 1 playing, 2 leave, 3 busy
        switch (child.state) {
            case 2:
                holder.ivState.setImageResource(R.drawable.ic_leave);
                break;
            case 3:
                holder.ivState.setImageResource(R.drawable.ic_busy);
                break;
            case 1:
                holder.ivState.setImageResource(R.drawable.ic_playing_game);
                break;
            case 0:
                holder.ivState.setImageDrawable(null);
                holder.icon.setAlpha(0.5f);
                holder.text.setTextColor(colorOffline);
                break;
            default:
                // Unknown state values clear the icon but keep the online styling set just above.
                holder.ivState.setImageDrawable(null);
                break;
        }
        return convertView;
    }

    public void addItem(int groupPosition, GroupInfo groupInfo) {
        // The bounds allow groupPosition equal to the size, which appends; with 3 groups, position
        // 3 appends and position 4 is ignored. No change notification is sent from here.
        if (datas != null && groupInfo != null
                && groupPosition <= datas.size() && groupPosition >= 0) {
            datas.add(groupPosition, groupInfo);
        }
    }

    private class UserHolder {
        AvatarView icon;
        TextView text;
        TextView tvSign;
        ImageView ivState;
    }

    private class GroupHolder {
        CheckedTextView ctvGroup;
    }
}

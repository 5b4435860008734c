/*
 * Holds a named friend group and its users, with special ids for the blacklist, my-friends and
 * stranger groups. Users added through add or addAll are stamped with this group's id. compareTo
 * orders groups for display.
 */
package rc.letshow.ui.im.model;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rc.letshow.api.model.UserInfo;
import rc.letshow.util.AppUtils;

public class GroupInfo implements Comparable<GroupInfo>
{
	/**
	 * 黑名单
	 * 屏蔽在名单中，和分组不冲突
	 */
	public static final int GROUP_BLACKLIST = -9999;
	public static final int GROUP_MYFRIEND = 9999;
	/**
	 * 陌生人
	 * PS:在正式好友后，移除分组
	 */
	public static final int GROUP_STRANGER = -199;

	/**
	 * Defaults to the object's identity hash, so separate instances differ until a real id is
	 * assigned.
	 */
	public int groupId = hashCode();
	public String group;
	// 记录分组是否打开
	public boolean isOpen = false;
	public List<UserInfo> infos = new ArrayList<>();

	/**
	 * 添加好友
	 */
	public void add( UserInfo info )
	{
		if(info == null)
			return;

		// Overwrites any group id the user already had, so the user now points at this group.
		info.groupId = groupId;
		infos.add(info);
	}

	public void addAll( List<UserInfo> infos )
	{
		if(AppUtils.isEmpty(infos))
			return;

		for(UserInfo info:infos)
			add(info);
	}

	public int getUserNum()
	{
		return infos.size();
	}

	/**
	 * 获取该组所有的用户id
	 */
	public long[] getMemberIds()
	{
		// The array follows the current list order, so call sortUsers first if sorted ids are
		// needed.
		long[] ids = new long[infos.size()];
		for(int i =0,l=infos.size();i<l;i++)
		{
			ids[i] = infos.get(i).getUid();
		}
		return ids;
	}

	/**
	 * 排序
	 */
	public void sortUsers()
	{
		Collections.sort(infos,UserInfo.getCompareter());
	}

	/**
	 * 获取在线人数
	 */
	public int getOnlineCount()
	{
		int num = 0;
		for(UserInfo info:infos){
			// Any user whose state is non-zero counts as online.
			if(info.state != 0)
				num ++;
		}

		return num;
	}

	@Override
	public String toString()
	{
		return group;
	}

	@Override
	public int compareTo( @NonNull GroupInfo o )
	{
		// GROUP_MYFRIEND sorts first and GROUP_BLACKLIST sorts last; other groups compare by name.
		// For example, with ids 5 and GROUP_BLACKLIST, the group with id 5 comes first whatever
		// the names.
		if(this.groupId == o.groupId)
			return 0;
		else if(this.groupId == GROUP_MYFRIEND || o.groupId == GROUP_BLACKLIST)
			return -1;
		else if(this.groupId == GROUP_BLACKLIST || o.groupId == GROUP_MYFRIEND)
			return 1;

		return group.compareTo(o.group);
	}
}

/*
 * Drives the welcome bar of a group chat page, whose child views ViewUtils binds from the root
 * view through the ViewInject ids. bindData fills the nick, the wealth, VIP or noble, fan club and
 * mount badges from a ChannelUser. show binds and reveals the bar unless it is locked hidden or
 * missing from the layout. hide removes it and detaches the nick click listener.
 */
package rc.letshow.ui.im.model;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import rc.letshow.api.model.channel.ChannelUser;
import rc.letshow.ui.R;
import rc.letshow.util.AppUtils;
import rc.letshow.util.UiUtils;
import rc.letshow.util.ViewInject;
import rc.letshow.util.ViewUtils;

/**
 * 群聊页面的欢迎栏
 */
public class GroupChatWelcomView
{
	/**
	 * Once set, show becomes a no-op until setHideAlways(false) is called.
	 */
	private boolean isAlwaysHide = false;
	@ViewInject(id = R.id.iv_rich_lv)
	public ImageView ivRichLv;
	@ViewInject(id = R.id.iv_vip_lv)
	public ImageView ivVipLv;
	@ViewInject(id = R.id.iv_fans_lv)
	public ImageView ivFansLv;
	@ViewInject(id = R.id.iv_mount)
	public ImageView ivMount;
	@ViewInject(id = R.id.tv_nick)
	public TextView tvNick;
	@ViewInject(id = R.id.box_welcome)
	public View boxWelcome;

	public GroupChatWelcomView(View rootView)
	{
		// Fills each ViewInject field from rootView; a field whose id is absent can stay null,
		// which show and hide guard against for boxWelcome.
		ViewUtils.bindViewIds(this,rootView,null);
	}

	/**
	 * 设置欢迎栏始终隐藏
	 */
	public void setHideAlways(boolean isHideAlways)
	{
		isAlwaysHide = isHideAlways;
		if(isAlwaysHide && boxWelcome != null){
			boxWelcome.setVisibility(View.GONE);
		}
	}

	/**
	 * 显示欢迎语
	 */
	public void show(ChannelUser channelUser,View.OnClickListener onClickListener)
	{
		// The bar is never revealed while locked hidden or when the layout has no box.
		if(isAlwaysHide || boxWelcome == null)
			return;
		View box = bindData(channelUser,onClickListener);
		box.setVisibility(View.VISIBLE);
	}


	/**
	 * 填入数据
	 */
	public View bindData(ChannelUser channelUser,View.OnClickListener onClickListener)
	{
		tvNick.setText(channelUser.getName());
		// The uid is stored as a Long tag, so the click listener can read which user was tapped.
		tvNick.setTag(Long.valueOf(channelUser.uid));
		tvNick.setOnClickListener(onClickListener);
		// 填入财富等级
		ivRichLv.setImageResource(UiUtils.getRichLvId(channelUser.richLevel));
		// 填入VIP等级或贵族等级
		if (channelUser.nobleIdentity == 100
			|| channelUser.nobleIdentity == 101
			|| channelUser.nobleIdentity == 102)
		{
			// Noble identities 100, 101 and 102 take priority and use the noble icon; otherwise a
			// positive vipLevel shows the VIP icon, and anything else hides the badge.
			ivVipLv.setVisibility(View.VISIBLE);
			ivVipLv.setImageResource(UiUtils.getMvpLvId(channelUser.nobleIdentity));
		}else if (channelUser.vipLevel > 0){
			ivVipLv.setVisibility(View.VISIBLE);
			ivVipLv.setImageResource(UiUtils.getVipLvId(channelUser.vipLevel));
		}else{
			ivVipLv.setVisibility(View.GONE);
		}
		// 显示粉丝团等级
		if (channelUser.isShowFansClub && channelUser.fansClubLevel > 0){
			// The fan badge is drawn as a bitmap from the level and club name, and only when the
			// club is shown and its level is above zero.
			ivFansLv.setVisibility(View.VISIBLE);
			ivFansLv.setImageBitmap(UiUtils.createFansLevelBitmap(boxWelcome.getContext(),0,channelUser.fansClubLevel,channelUser.fansClubName));
		}else{
			ivFansLv.setVisibility(View.GONE);
		}
		// 显示坐骑
		if (!channelUser.hasMount || !AppUtils.isNotEmpty(channelUser.mountImg))
		{
			// The mount icon is hidden unless the user has a mount and a non-empty image URL.
			ivMount.setVisibility(View.GONE);
		}
		else
		{
			ivMount.setVisibility(View.VISIBLE);
			Bitmap mountBitmap = channelUser.mountBitmap;
			if(mountBitmap == null)
				mountBitmap = ImageLoader.getInstance().getMemoryCache().get(channelUser.mountImg);
			if(mountBitmap != null){
				ivMount.setImageBitmap(mountBitmap);
			}else
				ImageLoader.getInstance().displayImage(channelUser.mountImg,ivMount);
		}
		// Clearing the handed-over bitmap means it is used for at most one bind; later binds fall
		// back to the cache or the loader.
		channelUser.mountBitmap = null;
		return boxWelcome;
	}

	/**
	 * 隐藏欢迎栏
	 */
	public void hide()
	{
		if(boxWelcome != null){
			boxWelcome.setVisibility(View.GONE);
			// Detaching the listener stops taps on the hidden nick from reaching the previous
			// caller.
			tvNick.setOnClickListener(null);
		}
	}

}

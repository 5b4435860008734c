/*
 * Shows the current user's own profile in the drag-top layout of its base class, with a settings
 * icon in the title bar and no back icon. getFragments builds the info, album and video pages from
 * the user info read in onActivityCreate and keeps references to them, so EventBus events can
 * refresh them. Type 1018 with tag 0 replaces the avatar image, 1019 refreshes the top area and
 * the info page, and 1045 refreshes the album and video pages. Back first lets the album page or
 * the fragment back stack handle it, then exits the whole app.
 */
package rc.letshow.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import rc.letshow.api.WidgetApp;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.album.UserAlbumFragment;
import rc.letshow.ui.fragments.BaseFragment;
import rc.letshow.ui.fragments.UserInfoFragment;
import rc.letshow.ui.model.PersonInfo;
import rc.letshow.ui.video.UserVideoFragment;
import rc.letshow.util.ViewUtils;

/**
 * 我
 */
public class MineActivity extends DragTopUserActivity implements View.OnClickListener {
	private PersonInfo userInfo;
	private UserInfoFragment infoFragment;
	private UserAlbumFragment albumFragment;
	private UserVideoFragment videoFragment;

	@Override
	public void onActivityCreate(Bundle savedInstanceState) {
		setRootView(R.layout.user_drag_top);
		ViewUtils.bindViewIds(this, ParentActivity.class, null, this);
		ivBack.setVisibility(View.GONE);

		userInfo = UserInfoManager.getInstance().getMyInfo();
		initDragView(userInfo);

		tvTitle.setText(R.string.me);
		ivRight.setImageResource(R.drawable.icon_mine_settings);

		// Registered here and unregistered in onActivityDestroy, pairing with the base class's
		// create and destroy hooks.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.iv_title_right) {
			Intent intent = new Intent(context, UserInfoSettingActivity.class);
			startActivity(intent);
		}
	}

	public void onEventMainThread(ClientEvent ev) {
		switch (ev.type) {
		case 1018:
			if((Integer)ev.tag == 0){
				ImageLoader.getInstance().displayImage((String)ev.data, ivFace, options);
			}
			break;

		case 1019:
			topDataRefresh(userInfo);
			if(infoFragment != null) infoFragment.update();
			break;

		case 1045:
			if(albumFragment != null) albumFragment.update();
			if(videoFragment != null) videoFragment.update();
			break;

		}
	}


	@Override
	protected List<BaseFragment> getFragments() {
		List<BaseFragment> mFragments = new ArrayList<>();

		// The order of fragments fixes the page order, and each pageTitles entry is added right
		// after its fragment so that titles line up with pages.
		infoFragment = UserInfoFragment.createIns(true);
		infoFragment.setInfo(userInfo);
		infoFragment.setDragTopLayout(dragTopLayout);
		mFragments.add(infoFragment);
		pageTitles.add(getString(R.string.user_page_info));

		// The uid is cast to int because both fragment factories take an int.
		albumFragment = UserAlbumFragment.createIns((int) userInfo.getUid());
		mFragments.add(albumFragment);
		pageTitles.add(getString(R.string.user_page_album));

		videoFragment = UserVideoFragment.createIns((int) userInfo.getUid());
		videoFragment.setDragTopLayout(dragTopLayout);
		mFragments.add(videoFragment);
		pageTitles.add(getString(R.string.user_page_video));

		return mFragments;
	}

	@Override
	public void onBackPressed() {
		// The album page may handle back first. An exception while popping the back stack is
		// ignored and treated like an empty stack, which leads to exitApp.
		if (albumFragment != null && albumFragment.onBackPress()) return;
		try {
			if (getSupportFragmentManager().popBackStackImmediate()) return;
		} catch (Exception e) {
		}
		WidgetApp.getInstance().exitApp();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are forwarded to the album page explicitly, after the base class has handled
		// them.
		if(albumFragment != null) albumFragment.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onActivityDestroy() {
		super.onActivityDestroy();
		EventBus.getDefault().unregister(this);
	}
}

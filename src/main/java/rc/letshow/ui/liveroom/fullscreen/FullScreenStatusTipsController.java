/*
 * Shows full-screen room status tips and tells the chat area how much room is left below them. It
 * shows one tip layout for connection state and another for live/normal status, driven by
 * ClientEvent and ShowEvent messages from EventBus. Each time a tip appears, resizeChatLayout
 * works out the space between the tip container's bottom and the bottom button bar and posts a
 * 2099 ShowEvent carrying that height; hiding a tip posts 2100 instead. onCreate must inflate the
 * tips ViewStub and bind the annotated fields before registering on EventBus, because every
 * handler writes to those views.
 */
package rc.letshow.ui.liveroom.fullscreen;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewStub;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import rc.letshow.AppData;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.ui.R;
import rc.letshow.ui.component.AnimationImageView;
import rc.letshow.ui.room.BaseRoomActivity;
import rc.letshow.ui.room.SimpleBaseRoomHandler;
import rc.letshow.util.ViewInject;
import rc.letshow.util.ViewUtils;

/**
 * Room handler whose views live inside the stub inflated in onCreate; all annotated fields stay
 * null until bindViewIds runs.
 */
public class FullScreenStatusTipsController extends SimpleBaseRoomHandler {
	private static final String			TAG										= FullScreenStatusTipsController.class
																						.getSimpleName();

	/**
	 * Root of the inflated tips layout, used as the full height reference in resizeChatLayout.
	 */
	private View						mStatusLayout;

	@ViewInject(id = R.id.normal_status_layout)
	private RelativeLayout				mNormalStatusLayout;
	@ViewInject(id = R.id.normal_status_container)
	private View						mNormalStatusContainer;
	@ViewInject(id = R.id.normal_status_text)
	private TextView					mNormalStatusTextView;
	@ViewInject(id = R.id.normal_status_progress)
	private ProgressBar					mNormalStatusProgressView;
	@ViewInject(id = R.id.normal_status_progress_rest)
	private AnimationImageView			mNormalStatusProgressViewRest;

	@ViewInject(id = R.id.network_status_layout)
	private RelativeLayout				mNetworkStatusLayout;
	@ViewInject(id = R.id.network_status_container)
	private View						mNetworkStatusContainer;
	@ViewInject(id = R.id.network_status_text)
	private TextView					mNetworkStatusTextView;

	private View						mBottomBar;

	/**
	 * Largest tips-layout height seen so far, so later resizes keep measuring against the tallest
	 * layout even if it is laid out shorter at that moment.
	 */
	private int							mMaxContainerHeight						= 0;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A configuration change can arrive before onCreate has bound the views, so nothing is
		// repositioned then.
		if (mNormalStatusContainer == null || mNetworkStatusContainer == null)
			return;

		RelativeLayout.LayoutParams lpn = (RelativeLayout.LayoutParams) mNormalStatusContainer
		        .getLayoutParams();
		RelativeLayout.LayoutParams lpe = (RelativeLayout.LayoutParams) mNetworkStatusContainer
		        .getLayoutParams();

		// Landscape centres both tip containers in their parents; passing 0 as the ABOVE anchor
		// clears the portrait rule so the two rules do not fight.
		if (isLand()) {
			lpn.addRule(RelativeLayout.ABOVE, 0);
			lpn.addRule(RelativeLayout.CENTER_IN_PARENT);

			lpe.addRule(RelativeLayout.ABOVE, 0);
			lpe.addRule(RelativeLayout.CENTER_IN_PARENT);
		}
		else {
			lpn.addRule(RelativeLayout.ABOVE, R.id.normal_center_line);
			lpn.addRule(RelativeLayout.CENTER_IN_PARENT, 0);

			lpe.addRule(RelativeLayout.ABOVE, R.id.network_center_line);
			lpe.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
		}
	}

	@Override
	public void onCreate(BaseRoomActivity baseRoomActivity) {
		super.onCreate(baseRoomActivity);

		// The tips layout is chosen at runtime by setting the stub's layout resource before
		// inflating it; a stub can only be inflated once.
		ViewStub viewStub = (ViewStub) baseRoomActivity
		        .$(R.id.main_tips_view_stub);
		viewStub.setLayoutResource(R.layout.liveroom_tips_layout_fullscreen);
		mStatusLayout = viewStub.inflate();

		// Fills the @ViewInject fields from the inflated layout, which must happen before any
		// event handler touches them.
		ViewUtils.bindViewIds(this, mStatusLayout, null);
		mBottomBar = baseRoomActivity.$(R.id.bottom_btn_container);

		// Rooms the user does not own get the default live-room background behind the normal
		// status tip.
		if (!AppData.getInstance().getChannelData().bIsMyRoom) {
			mNormalStatusLayout
			        .setBackgroundResource(R.drawable.live_room_default_bg);
		}
		// Registered last so no event reaches the handlers before the views exist.
		EventBus.getDefault().register(this);

	}

	public void onEventMainThread(ClientEvent event) {
		switch (event.type) {
		case 1013:
			// connection failed
			mNetworkStatusLayout.setVisibility(View.VISIBLE);
			mNetworkStatusTextView.setText(mBaseRoomActivity
			        .getString(R.string.room_try_connect_error));

			// If the container has not been laid out yet its bottom is 0, and resizeChatLayout
			// then only logs and posts no resize.
			resizeChatLayout(mNetworkStatusContainer.getBottom());
			break;
		case 1024:
			// reconnecting
			mNetworkStatusLayout.setVisibility(View.VISIBLE);
			mNetworkStatusTextView.setText(mBaseRoomActivity
			        .getString(R.string.room_try_connect));
			resizeChatLayout(mNetworkStatusContainer.getBottom());

			break;
		case 1025:
			// connected again
			mNetworkStatusLayout.setVisibility(View.GONE);
			restoreChatLayoutHeight();

			break;
		}
	}

	public void onEventMainThread(ShowEvent event) {
		switch (event.type) {
		case 2097:
			mNormalStatusLayout.setVisibility(View.VISIBLE);
			if (event.data != null && (event.data instanceof String)) {
				String tips = (String) event.data;
				LogUtil.d(TAG,
				        "LIVING_ROOM_STATUS_VIDEO_NO_LIVE:%s",
				        tips);
				// A no-live tip swaps the spinning progress bar for the resting animation image.
				mNormalStatusProgressView.setVisibility(View.GONE);
				mNormalStatusProgressViewRest.setVisibility(View.VISIBLE);
				mNormalStatusTextView.setVisibility(View.VISIBLE);
				mNormalStatusTextView.setText(tips);
				resizeChatLayout(mNormalStatusContainer.getBottom());

			}
			else {
				mNormalStatusTextView.setVisibility(View.GONE);
			}

			break;
		case 2098:
			LogUtil.d(TAG, "LIVING_ROOM_STATUS_VIDEO_SHOW");
			// INVISIBLE keeps the normal layout's space in the parent while hiding it.
			mNormalStatusLayout.setVisibility(View.INVISIBLE);
			restoreChatLayoutHeight();

			break;
		case 2095:
			mNormalStatusLayout.setVisibility(View.VISIBLE);
			if (event.data != null && (event.data instanceof String)) {
				String tips = (String) event.data;
				LogUtil.d(TAG,
				        "LIVING_ROOM_NORMAL_STATUS_TIPS_SHOW:%s",
				        tips);
				mNormalStatusTextView.setVisibility(View.VISIBLE);
				mNormalStatusTextView.setText(tips);
				resizeChatLayout(mNormalStatusContainer.getBottom());

			}
			else {
				mNormalStatusTextView.setVisibility(View.GONE);
			}

			break;
		case 2096:
			LogUtil.d(TAG, "LIVING_ROOM_NORMAL_STATUS_TIPS_HIDE");

			mNormalStatusLayout.setVisibility(View.INVISIBLE);
			restoreChatLayoutHeight();

			break;
		}

	}

	/**
	 * Posts a chat height only when the container has a real bottom and the bottom bar exists,
	 * e.g. max height 1000, containerBottom 300 and bar height 120 post 1000 - 300 - 120 = 580.
	 */
	private void resizeChatLayout(int containerBottom) {
		if (containerBottom > 0 && mBottomBar != null) {
			mMaxContainerHeight = Math.max(mMaxContainerHeight,
			        mStatusLayout.getHeight());
			int containerHeight = mMaxContainerHeight - containerBottom
			        - mBottomBar.getHeight();
			LogUtil.e(TAG,
			        "resizeChatLayout:%d,%d,%d",
			        mMaxContainerHeight,
			        containerBottom,
			        mBottomBar.getHeight());
			// ask the chat area to shrink to the space left below the tips
			EventBus.getDefault().post(
			        new ShowEvent(2099,
			                containerHeight));

		}
		else {
			LogUtil.e(TAG, "resizeChatLayout:0");
		}
	}

	/**
	 * Posts a 2100 ShowEvent with no height so the chat area returns to its normal size; called
	 * whenever any tip is hidden.
	 */
	private void restoreChatLayoutHeight() {
		LogUtil.e(TAG, "resizeChatLayout restoreChatLayoutHeight");
		EventBus.getDefault().post(
		        new ShowEvent(2100));
	}

	@Override
	public void onDestroy() {

		// Unregisters so EventBus stops delivering events to views of a destroyed activity.
		EventBus.getDefault().unregister(this);
	}

}

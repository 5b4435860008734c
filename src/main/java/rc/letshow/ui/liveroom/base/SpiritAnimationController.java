/*
 * Turns room events into sprite animations drawn on one SpiritView. onCreate resolves the view and
 * resource values, attaches a SpiritRunnerManager to the view and registers on the EventBus.
 * onDestroy undoes this and nulls the references, which is why the handlers check for null first.
 * onEventMainThread dispatches by event type: received-gift bursts and red-pack rain are queued as
 * runners on the manager, while flower and sent-gift flights add a single Spirit straight to the
 * view and start it. Sent-gift images load asynchronously, so their sprite is built later in a
 * loader callback.
 */
package rc.letshow.ui.liveroom.base;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.greenrobot.event.EventBus;

import rc.letshow.AnimationHelper.GiftShapDataHelper;
import rc.letshow.AnimationHelper.Spirit;
import rc.letshow.AnimationHelper.SpiritRunnerManager;
import rc.letshow.AnimationHelper.SpiritView;
import rc.letshow.Configure;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.model.gift.GiftBdCastItem;
import rc.letshow.api.model.gift.PropItemInfo;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.gift.GiftManager;
import rc.letshow.ui.R;
import rc.letshow.ui.component.RcNonViewAware;
import rc.letshow.ui.liveroom.lottery.RedPackRainSpiritRunner;
import rc.letshow.ui.liveroom.lottery.RedPackRainTriggerSpiritRunner;
import rc.letshow.ui.model.RedPackRain;
import rc.letshow.ui.room.BaseRoomActivity;
import rc.letshow.ui.room.SimpleBaseRoomHandler;

public class SpiritAnimationController extends SimpleBaseRoomHandler {
	private static final String TAG = "SpiritAnimationController";

	private SpiritView mSpiritView;
	private SpiritRunnerManager _spiritRunnerManager;
	/**
	 * Resolved once in onCreate from resources; the give-to and unit strings are padded with
	 * spaces so they can sit between other words.
	 */
	private float mGiftUserTextSize;
	private String mGiftGiveToStr;
	private String mGiftUnit;
	private int mGiftSpecialColor;
	private int mGiftNormalColor;
	private int mShaderColor;
	private int mGiftUserMarginTop;

	@Override
	public void onCreate(BaseRoomActivity roomActivity) {
		super.onCreate(roomActivity);

		mSpiritView = (SpiritView) roomActivity.$(R.id.spiritView);
		Resources resources = roomActivity.getResources();
		mGiftUserTextSize = resources.getDimensionPixelSize(R.dimen.x_font_m);
		mGiftGiveToStr = " " + roomActivity.getString(R.string.gift_give_to) + " ";
		mGiftUnit = " " + roomActivity.getString(R.string.gift_unit);
		mGiftSpecialColor = resources.getColor(R.color.x_font_orange);
		mGiftNormalColor = resources.getColor(R.color.x_font_white);
		mShaderColor = resources.getColor(R.color.black);
		mGiftUserMarginTop = resources.getDimensionPixelSize(R.dimen.gift_description_margin) * 2;

		// The manager is attached to the view before registering for events, so no event can
		// arrive while either is still null.
		_spiritRunnerManager = new SpiritRunnerManager();
		_spiritRunnerManager.attachSpiritView(mSpiritView);

		EventBus.getDefault().register(this);
	}

	@Override
	public void onPause() {
		if (mSpiritView != null) {
			mSpiritView.stop();
		}
	}

	@Override
	public void onDestroy() {
		// Unregistering first means no event handler runs while the references below are being
		// cleared.
		EventBus.getDefault().unregister(this);

		if (_spiritRunnerManager != null) {
			_spiritRunnerManager.clear();
			_spiritRunnerManager = null;
		}

		if (mSpiritView != null) {
			mSpiritView.stop();
			mSpiritView = null;
		}

		// With the activity cleared, the red-pack and flower handlers return early on their null
		// checks.
		mBaseRoomActivity = null;
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * greenrobot EventBus delivers events to this method on the main thread, so the view can be
	 * touched directly.
	 */
	public void onEventMainThread(ShowEvent showEvent) {
		if (showEvent.type == ShowEvent.LIVING_ROOM_ANIMATION_GIFT_RECEIVED) {
			GiftBdCastItem giftBdCastItem = (GiftBdCastItem) showEvent.data;

			// Broadcasts of fewer than 10 items get no animation: num 9 returns here, num 10 goes
			// on if gift animation is enabled.
			if (giftBdCastItem.num < 10) {
				return;
			}

			if (Configure.ins().isEnableLiveGiftAnimation()) {
				showReceiveGiftsAnimation(giftBdCastItem, (Bitmap) showEvent.tag);
			}

		} else if (showEvent.type == 2091) {
			showSendGiftAnimation((PropItemInfo) showEvent.data, (Rect) showEvent.tag);
		} else if (showEvent.type == 2092) {
			playFlowerAnimation((int[]) showEvent.data);
		} else if (showEvent.type == 2114) {
			startRedPackRain((RedPackRain) showEvent.data);
		} else if (showEvent.type == 2116) {
			playNewRedPackRainTrigger((RedPackRain) showEvent.data);
		}
	}

	private void playNewRedPackRainTrigger(RedPackRain redPackRain) {
		if (mBaseRoomActivity == null || _spiritRunnerManager == null) {
			return;
		}

		LogUtil.d(TAG, "playNewRedPackRainTrigger");
		{
			//以bottom_bar_right的左上角作为动画目标点
			View topLeftContainer = mBaseRoomActivity.findViewById(R.id.bottom_bar_right);
			if (topLeftContainer != null) {
				// getLeft and getTop are relative to the bar's parent, not the window, so the
				// target point is in that parent's coordinates.
				RedPackRainTriggerSpiritRunner triggerSpiritRunner = new RedPackRainTriggerSpiritRunner(redPackRain, new PointF(topLeftContainer.getLeft(), topLeftContainer.getTop()));
				// Both red-pack runners go through pushRunnerAtFront, whereas gift bursts use
				// pushRunner.
				_spiritRunnerManager.pushRunnerAtFront(triggerSpiritRunner);
			}
		}
	}

	//准备开始播放一个红包雨item.
	private void startRedPackRain(RedPackRain redPackRain) {
		if (mBaseRoomActivity == null || _spiritRunnerManager == null) {
			return;
		}
		LogUtil.d(TAG, "startRedPackRain");
		RedPackRainSpiritRunner redPackRainSpiritRunner = new RedPackRainSpiritRunner(redPackRain);
		_spiritRunnerManager.pushRunnerAtFront(redPackRainSpiritRunner);
	}

	/**
	 * Maps a window-space click point into SpiritView coordinates and flies a flower from there to
	 * the view centre in 500 ms; e.g. a click at (300,800) with the view at (0,100) starts at
	 * (300,700).
	 */
	private void playFlowerAnimation(int[] clickPoint) {
		if (mBaseRoomActivity == null || clickPoint == null) {
			return;
		}

		int[] _flowerLocInSpiritView = new int[] { 0, 0 };
		mSpiritView.getLocationInWindow(_flowerLocInSpiritView);
		float _flowerX = clickPoint[0] - _flowerLocInSpiritView[0];
		float _flowerY = clickPoint[1] - _flowerLocInSpiritView[1];

		// The division is on ints before widening, so a width of 1081 gives 540.0.
		float _flowerEndX = mSpiritView.getWidth() / 2;
		float _flowerEndY = mSpiritView.getHeight() / 2;

		// The flower bitmap is decoded from resources on every call.
		Bitmap flowerBm = BitmapFactory.decodeResource(mBaseRoomActivity.getResources(), R.drawable.x_icon_flower);
		Spirit spirit = new Spirit();
		spirit.setBitmap(flowerBm);
		spirit.translate(new PointF(_flowerX, _flowerY), new PointF(_flowerEndX, _flowerEndY));
		spirit.setDuration(500);

		mSpiritView.addSpirit(spirit);
		mSpiritView.start();
	}

	private void showReceiveGiftsAnimation(final GiftBdCastItem giftBdCastItem, final Bitmap bitmap) {
		if (giftBdCastItem.num <= 1) {
			return;
		}

		LogUtil.d(TAG, "pushGiftSpiritAnimation");
		if (_spiritRunnerManager == null) {
			return;
		}

		_spiritRunnerManager.pushRunner(new SpiritRunnerManager.SpiritRunner() {

			@Override
			public boolean onInitSpiritView(SpiritRunnerManager spiritRunnerManager, SpiritView spiritView) {
				if (!Configure.ins().isEnableLiveGiftAnimation()) {
					LogUtil.d(TAG, "pushGiftSpiritAnimation init begin,but disbaled,ingore it..");
					return false;
				}
				LogUtil.d(TAG, "pushGiftSpiritAnimation init begin");
				int w = spiritView.getWidth();
				int h = spiritView.getHeight();

				// Index 0 holds x offsets, 1 y offsets, 2 per-sprite sizes and 3 the shape's total
				// width and height, all used together below.
				int[][] giftObject = GiftShapDataHelper.getGiftObject(giftBdCastItem.num, giftBdCastItem.propItem.price);
				int[] xs = giftObject[0];
				int[] ys = giftObject[1];
				int[] sizes = giftObject[2];
				int[] totalSize = giftObject[3];

				int giftSize = xs.length;
				int giftDelayTime = GiftShapDataHelper.getGiftDelayTime(giftBdCastItem.num * giftBdCastItem.propItem.price);
				// Centres the shape in the view: a width of 1080 with a shape width of 600 gives
				// left 240.
				int left = (w - totalSize[0]) / 2;
				int top = (h - totalSize[1]) / 2;

				for (int i = 0; i < giftSize; ++i) {
					// Sprites come from the manager's cache rather than being created with new.
					Spirit spirit = spiritRunnerManager.getSpiritCacheInstance();
					spirit.setBitmap(bitmap);
					// Each sprite starts at a random point inside the view and flies to its own
					// slot in the shape.
					spirit.translate(new PointF((int) (Math.random() * w), (int) (Math.random() * h)), new PointF(left + xs[i], top + ys[i]));

					spirit.setSize(sizes[i], sizes[i]);
					// The second value is half the delay in milliseconds: a delay of 4 gives 2000.
					spirit.setDuration(1000, (giftDelayTime * 1000 / 2));
					spiritView.addSpirit(spirit);
				}

				return true;
			}

			@Override
			public void onSpiritAnimationFinished(SpiritView spiritView) {

			}

			@Override
			public void onSpiritAnimationStopUnExpect(SpiritView spiritView) {

			}

		});
	}

	/**
	 * Does nothing when location is null. The start point is the centre of location in view
	 * coordinates: left 100, top 1500, size 80x80 with the view at (0,100) gives (140,1440). The
	 * end point is the view centre.
	 */
	public void showSendGiftAnimation(PropItemInfo propItemInfo, Rect location) {
		if (location != null) {

			int[] _flowerLocInSpiritView = new int[] { 0, 0 };
			mSpiritView.getLocationInWindow(_flowerLocInSpiritView);
			int _viewWidth = mSpiritView.getWidth();
			int _viewHeight = mSpiritView.getHeight();

			int _imageX = location.left - _flowerLocInSpiritView[0] + location.width() / 2;
			int _imageY = location.top - _flowerLocInSpiritView[1] + location.height() / 2;
			int _imageEndX = _viewWidth / 2;
			int _imageEndY = _viewHeight / 2;

			LogUtil.d(TAG, "play send gift action,(%d,%d)-(%d,%d)", _imageX, _imageY, _imageEndX, _imageEndY);
			String giftUrl = GiftManager.getInstance().getImageHost() + propItemInfo.imageUrl;

			// RcNonViewAware lets the loader decode without a target view. The Rect only packs the
			// start point into left/top and the end point into right/bottom. Scale 1.0 keeps the
			// bitmap's own size.
			ImageLoader.getInstance().displayImage(giftUrl, new RcNonViewAware(), null, new GiftItemImageDownloader(new Rect(_imageX, _imageY, _imageEndX, _imageEndY), 1.0f));
		}
	}

	/**
	 * Receives the loaded gift bitmap and turns it into a 500 ms flight between the points packed
	 * in _location, sized by _scale.
	 */
	private class GiftItemImageDownloader implements ImageLoadingListener {

		public Rect _location;
		public float _scale;

		public GiftItemImageDownloader(Rect srcLocation, float scale) {
			_location = srcLocation;
			_scale = scale;
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// The load finishes asynchronously, possibly after onDestroy has cleared mSpiritView,
			// hence the check.
			if (mSpiritView != null) {
				Spirit spirit = new Spirit();
				spirit.setBitmap(loadedImage);
				spirit.translate(new PointF(_location.left, _location.top), new PointF(_location.right, _location.bottom));
				spirit.setDuration(500);
				spirit.setSize((int) (loadedImage.getWidth() * _scale), (int) (loadedImage.getHeight() * _scale));
				mSpiritView.requireSmoothRenderFrame();
				mSpiritView.addSpirit(spirit);
				mSpiritView.start();
			}
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		}

		@Override
		public void onLoadingStarted(String imageUri, View view) {
		}
	}
}

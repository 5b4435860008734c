/*
 * Hosts the home screen: a tab strip over a ViewPager of list pages, one page per LIST_TYPE,
 * inside a pull-to-refresh layout whose draggable top panel is closed on the video page and
 * restored on the others. Each page is kept in mHomePages as an IHomePage, so refresh, pull
 * permission, back-to-top and multi-row changes go to the page at the pager's current index.
 * HomeActivityController loads the page data and banner. EventBus client and show events refresh
 * the follow list or start the data load. A flag set while a live room loads holds back the update
 * dialog and changes what the back key does.
 */
package rc.letshow.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rc.letshow.AppData;
import rc.letshow.Configure;
import rc.letshow.UpdateDownloader;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.controller.HomeActivityController;
import rc.letshow.controller.LoginController;
import rc.letshow.manager.FirebaseAnalyticsManager;
import rc.letshow.manager.PagerModelManager;
import rc.letshow.manager.SessionEntryManager;
import rc.letshow.manager.UserActionTracker;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.adapter.ModelPagerAdapter;
import rc.letshow.ui.component.DragTopLayout;
import rc.letshow.ui.component.pulltorefresh.PullToRefreshBase;
import rc.letshow.ui.component.pulltorefresh.PullToRefreshTopLayout;
import rc.letshow.ui.component.smartTabLayout.SmartTabLayout;
import rc.letshow.ui.dialog.AlertUpdateDialog;
import rc.letshow.ui.fragments.HomeListFragment;
import rc.letshow.ui.fragments.SingerListFragment;
import rc.letshow.ui.search.SearchActivity;
import rc.letshow.ui.video.VideoIndexFragment;
import rc.letshow.util.AppUtils;
import rc.letshow.util.Util;

/**
 *	首页
 */
public class HomeActivity extends BaseActivity {
	
	/**
	 * Index of the page selected at start; page index equals LIST_TYPE ordinal, so 1 is the HOT
	 * page.
	 */
	public static final int DEFAULT_LIST = 1;
	private ViewPager vpFragment;
	protected AlertUpdateDialog updateDialog;
	/**
	 * Kept from the latest update notice even when no dialog is shown, so the download button uses
	 * the newest info.
	 */
	protected UpdateDownloader.UpdateInfo updateInfo;

	/**
	 * Top panel state to restore when leaving the video page; it is set to EXPANDED while the
	 * video page is built and overwritten each time that page is entered.
	 */
	private DragTopLayout.PanelState mPanelstate;
	private List<IHomePage> mHomePages = new ArrayList<>();

	private List<String> titles;
	//正在加载直播间
	private boolean loadingLiveRoom = false;

	private ViewFlipper mFlipper;
	private ImageView ivMultiRow;

	private HomeListFragment followFragment;
	private View miniTip;

	private HomeActivityController homeActCtl;

	private PullToRefreshTopLayout ptrTopLayout;

	/**
	 * True only while the user drags the pager sideways; pull-to-refresh is refused during that
	 * time so the two gestures do not compete.
	 */
	private boolean isDragging = false;

	@Override
	protected void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreate(savedInstanceState);
		setContentView(R.layout.act_home);
		titles = Arrays.asList(getResources().getStringArray(R.array.index_tab_title));
		EventBus.getDefault().register(this);
		initView();

		homeActCtl = new HomeActivityController();
		homeActCtl.init(this);
		LogUtil.d("HomeActivity", "GET_RECOM " + MainFrame.GET_RECOM);
		// With the flag on and a focus count of 0, the recommend-follow screen opens and the data
		// load and update check are skipped here; the 1046 event handler below makes the same two
		// calls.
		if(MainFrame.GET_RECOM && UserInfoManager.getInstance().getMyInfo().getFocus() == 0) {
			AppUtils.startActivity(this, RecomFollowActivity.class);
			return;
		}
		homeActCtl.initHomePageData();
		checkUpdate();

	}

	public void onEventMainThread(ClientEvent event) {
		switch (event.type) {
			case 1045:
				// Null when getFragments built no FOLLOW page.
				if(followFragment != null) {
					followFragment.refresh();
				}
				break;
			case 1046:
				homeActCtl.initHomePageData();
				checkUpdate();
				break;
		}
	}

	public void onEventMainThread(ShowEvent event) {
		switch (event.type) {
			case 2005:
			case 2007:
				if(followFragment != null) {
					followFragment.refresh();
				}
				break;
		}
	}

	/**
	 * Asks for a new version only when LoginController has no summary. It then compares the
	 * installed version code with the stored one; on a mismatch the new code is stored and one
	 * analytics event is sent, so the event fires once per version change.
	 */
	private void checkUpdate() {
		if(!LoginController.getInstance().hasSummary()) {
			UpdateDownloader.inst().checkVersion();
		}
		//upadte success
		String nver = String.valueOf(AppData.getInstance().getVersionInfo().getVersionCode());
		if(!Util.equals(nver, Configure.ins().getAppVersionName())) {
			Configure.ins().setAppVersionName(nver);
			Bundle firebaseBundle = new Bundle();
			firebaseBundle.putString("version", nver);
			FirebaseAnalyticsManager.getInstance().gaSendEvent("完成更新", firebaseBundle);
		}
	}

	public PullToRefreshTopLayout getDragTopLayout() {
		return ptrTopLayout;
	}

	private void initPtr() {
		ptrTopLayout = (PullToRefreshTopLayout) findViewById(R.id.ptr_content);
		ptrTopLayout.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<DragTopLayout>() {
			@Override
			public void onRefresh(PullToRefreshBase<DragTopLayout> dragTopLayoutPullToRefreshBase) {
				// Refreshes only the page now shown, looked up by pager index, together with the
				// banner.
				mHomePages.get(vpFragment.getCurrentItem()).refresh();
				homeActCtl.refreshBanner();
			}
		});
		ptrTopLayout.setCanPull(new PullToRefreshTopLayout.ICanPull() {
			@Override
			public boolean isCanPullStart() {
				return !isDragging && mHomePages.get(vpFragment.getCurrentItem()).isCanPull();
			}
		});



	}

	private void initView() {
		initPtr();
		vpFragment = (ViewPager) findViewById(R.id.vp_list);
		SmartTabLayout tabLayout = (SmartTabLayout) findViewById(R.id.viewpagertab);
		PagerModelManager pagerModelManager = new PagerModelManager();

		pagerModelManager.addCommonFragment(getFragments(), titles);

		ModelPagerAdapter mAdapter = new ModelPagerAdapter(getSupportFragmentManager(), pagerModelManager);
		vpFragment.setAdapter(mAdapter);
		tabLayout.setViewPager(vpFragment);
		// The limit equals the number of list types (4), so every page stays alive and none is
		// rebuilt while swiping.
		vpFragment.setOffscreenPageLimit(LIST_TYPE.values().length);
		vpFragment.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				onShow(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// False on both idle and settling states, so only an active finger drag blocks
				// pulling.
				isDragging = state == ViewPager.SCROLL_STATE_DRAGGING;
			}
		});
		vpFragment.setCurrentItem(DEFAULT_LIST);
		miniTip = findViewById(R.id.miniTip);
		mFlipper = (ViewFlipper)findViewById(R.id.ad_banner_flipper);

		ivMultiRow = $(R.id.iv_list_modle);
		ivMultiRow.setSelected(Configure.ins().isHomeListMultiRow());

		tabLayout.setOnTabClickListener(new SmartTabLayout.OnTabClickListener() {
			@Override
			public void onTabClicked(int position) {
				// Tapping the tab that is already selected scrolls that page back to the top
				// instead of switching.
				if(position == vpFragment.getCurrentItem()) {
					mHomePages.get(position).backToTop();
				}
			}
		});
	}

	public List<Fragment> getFragments() {
		// Cleared first so a second call leaves no stale pages that no longer match the new
		// fragments.
		mHomePages.clear();
		// Pages are built in enum order, so page index i equals LIST_TYPE ordinal i; with 4 titles
		// the pages are FOLLOW 0, HOT 1, RECOM 2 and VIDEO 3, while only 3 titles would leave out
		// VIDEO.
		int size = Math.min(LIST_TYPE.values().length, titles.size());
		List<Fragment> list = new ArrayList<>(size);
		for (int i = 0; i < size; i++) {
			final LIST_TYPE listType = LIST_TYPE.values()[i];
			HomeListFragment listFragment;
			if (listType == LIST_TYPE.VIDEO) {
				// Gives the panel an expanded default, so switching between non-video pages before
				// the video page is ever entered opens the top view.
				mPanelstate = DragTopLayout.PanelState.EXPANDED;
				listFragment = VideoIndexFragment.createIns(titles.get(i), listType, i);
			} else {
				listFragment = SingerListFragment.createIns(titles.get(i), listType, i);
			}
			if(listType == LIST_TYPE.FOLLOW) {
				followFragment = listFragment;
			}
			mHomePages.add(listFragment);

			list.add(listFragment);
		}

		return list;
	}


	/**
	 * Starts at DEFAULT_LIST, so the first onShow for that page changes no panel state.
	 */
	private int lastPage = DEFAULT_LIST;


	@Override
	protected void onActivityResume() {
		if(mFlipper != null) {
			mFlipper.setAutoStart(true);
			mFlipper.startFlipping();
		}
		// Posted to run after pending layout, so the current page gets onShowed again on each
		// resume.
		vpFragment.post(new Runnable() {
			@Override
			public void run() {
				// on post, request the current ui state.
				onShow(vpFragment.getCurrentItem());
			}
		});
		if(homeActCtl != null) {
			homeActCtl.onResume();
		}
	}

	@Override
	protected void onActivityPause() {
		super.onActivityPause();
		if(homeActCtl != null) {
			homeActCtl.onPause();
		}
	}

	public void onShow(int position) {
	    // Panel changes happen only when the page actually changes; onShowed below is sent on
	    // every call, resumes included.
	    if(lastPage != position) {
			if(ptrTopLayout != null) {
				if(position == LIST_TYPE.VIDEO.ordinal()) {
					// Remembers whether the panel was open, then closes it and makes the layout
					// ignore panel state while the video page is shown.
					mPanelstate = ptrTopLayout.getRefreshableView().getState();
					ptrTopLayout.getRefreshableView().closeTopView(true);
					ptrTopLayout.ignorePanelState(true);
				} else {
					ptrTopLayout.ignorePanelState(false);
					// Leaving the video page reopens the panel only if it was expanded before
					// entering; a collapsed panel stays collapsed.
					if(mPanelstate == DragTopLayout.PanelState.EXPANDED) {
						ptrTopLayout.getRefreshableView().openTopView(true);
					}
				}
			}
		    lastPage = position;
        }
        mHomePages.get(position).onShowed();
    }


    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.home_search_layout:
                intent = new Intent(this, SearchActivity.class);
                startActivity(intent);
                UserActionTracker.sendAction("搜索", "HomeActivity");
                break;
            case R.id.iv_list_modle:
                // Flips the mode, saves it in Configure and applies it to every page, so all lists
                // keep the same layout.
                boolean mode = !ivMultiRow.isSelected();
                Configure.ins().setHomeListMultiRow(mode);
                ivMultiRow.setSelected(mode);
                for (IHomePage p : mHomePages) {
                    p.enableMultiRow(mode);
                }
                break;
        }
    }

    @Override
    protected void onActivityDestroy() {
        EventBus.getDefault().unregister(this);
        homeActCtl.gc();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

	/**
	 * Replaces any earlier tap action; a tap runs the given action when it is not null and then
	 * hides the tip.
	 */
	public void showMiniTopTip(String content, final Runnable action) {
		((TextView) miniTip.findViewById(R.id.mini_tip_text)).setText(content);
		miniTip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (action != null) {
					action.run();
				}
				miniTip.setVisibility(View.GONE);

			}
		});
		miniTip.setVisibility(View.VISIBLE);
	}

	public void hideMiniTopTips() {
		miniTip.setVisibility(View.GONE);
	}


	public void showNewVersionNotify(UpdateDownloader.UpdateInfo updateinfo) {
		updateInfo = updateinfo;
		// At most one update dialog exists at a time; either button clears the field so a later
		// notice can show again.
		if(updateDialog != null) {
			return;
		}
		//不出弹窗
		if(loadingLiveRoom) {
			return;
		}
		updateDialog = new AlertUpdateDialog();
		updateDialog.setVersion(updateinfo.minVersion, updateinfo.curVersionCode, updateinfo.version, updateinfo.updateDes);
		updateDialog.setPositiveClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateDialog.dismissAllowingStateLoss();
				updateDialog = null;
				// Google Play builds open the store; the others download the APK named in
				// updateInfo.
				if(AppUtils.isGooglePlayVersion()) {
					AppUtils.launchGooglePlayStore();
				}else if(updateInfo != null) {
					UpdateDownloader.inst().downloadApk(updateInfo.apkUrl, updateInfo.version, updateInfo.title, updateInfo.desc);
				}

			}
		});

		updateDialog.setNegativeClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateDialog.dismissAllowingStateLoss();
				updateDialog = null;
				UserActionTracker.sendAction("放弃更新", "HomeActivity");
			}
		});
		updateDialog.show(getSupportFragmentManager(), "update");
	}

	public void showLoadingDialog() {
		// The flag set here holds back the update dialog and turns the back key into a cancel;
		// event 1029 carries true on start, and false plus the result on end.
		loadingLiveRoom = true;
	    EventBus.getDefault().post(new ClientEvent(1029, true));
	}

	public void dismissLoadingDialog(boolean isSucceed) {
		loadingLiveRoom = false;
	    EventBus.getDefault().post(new ClientEvent(1029, false, isSucceed));
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is always consumed, on both key down and key up. While a live room loads, key down
		// leaves the room and ends loading as failed; otherwise only a down with no repeats exits
		// the app, so holding back exits once.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if(loadingLiveRoom) {
					SessionEntryManager.getInstance().leaveShowRoom();
					dismissLoadingDialog(false);
				}else if (event.getRepeatCount() == 0) {
					WidgetApp.getInstance().exitApp();
				}
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	public void refreshBanner() {
	    homeActCtl.refreshBanner();
	}

    /**
     * Constant order fixes the page order and indexes; onShow compares positions with
     * VIDEO.ordinal(), so reordering moves the video-page panel handling.
     */
    public enum LIST_TYPE {
        FOLLOW("focus"),
        HOT("hot"),
        RECOM("recommend"),
        VIDEO("video");

        private String name;

        LIST_TYPE(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Each home page implements this; the activity calls it for the page at the current pager
     * index, and isCanPull decides whether pull-to-refresh may start.
     */
    public interface IHomePage {
        void onShowed();
        void refresh();
        void enableMultiRow(boolean isMulti);
        void backToTop();
		boolean isCanPull();
    }
}

/*
 * Drives the home screen end to end: home() resets the event bus, grants phone and storage
 * permissions, logs out any lingering session, logs in through the launcher intent and builds
 * HomeActivity. The main test starts from a share link built by Util.buildShareUrl and expects a
 * full-screen room to open and the channel data to reach that sid. It then leaves the room and
 * checks the pager's titles, the hot list, the banner, search and the video page. Finally it logs
 * out and relaunches Splash with the same link to check that a stored login still routes to the
 * room. @After closes the screens and the room so no state leaks.
 */
package rc.letshow.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rc.letshow.AppData;
import rc.letshow.AppHost;
import rc.letshow.AppStart;
import rc.letshow.TestApp;
import rc.letshow.api.WidgetApp;
import rc.letshow.ui.liveroom.fullscreen.FullScreenLiveRoomActivity;
import rc.letshow.ui.room.LiveRoomHost;
import rc.letshow.ui.search.SearchActivity;
import rc.letshow.util.Util;

/** Home as MainFrame's first tab: its lists, banner, search and videos, and a launch's room target. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class HomeTabTest {

    @After
    public void leaveRoom() {
        AppStart.close();
        LiveRoomHost.close();
    }

    /** Logs in from the launcher's Splash; MainFrame's first tab, Home, is started as the tab would. */
    static HomeActivity home(Intent launch) throws ReflectiveOperationException {
        LiveRoomHost.resetEventBus();
        shadowOf(AppHost.start()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WidgetApp.getInstance().getClientApi().logout(); // no earlier test's login lingers
        MainFrame main = AppStart.logIn(launch, "bob", "bob-pass");
        // Confirms the frame really selected the home tab before HomeActivity is built on its own,
        // as the tab would start it.
        assertEquals(main.getString(R.string.tab_home), main.getTabHost().getCurrentTabTag());
        return AppStart.build(HomeActivity.class, null);
    }

    static Intent launch() {
        // The throwaway activity only supplies a PackageManager and a package name; the returned
        // launcher intent is the one a home-screen tap would send.
        Activity any = Robolectric.buildActivity(Activity.class).get();
        return any.getPackageManager().getLaunchIntentForPackage(any.getPackageName());
    }

    /**
     * A shared room link starts the app: after login Home, MainFrame's first tab, enters that room;
     * back on Home, its lists, banner, search, videos and a row's room; the link again with the login stored.
     */
    @Test
    public void homeEntersLinkedRoomAndShowsListsSearchAndVideos() throws Exception {
        // The link carries 10001, 20001 and 30001; inRoom later compares the channel's sid with
        // the middle value, 20001.
        HomeActivity home = home(launch().setData(Uri.parse(Util.buildShareUrl(10001, 20001, 30001))));
        AppStart.next(home, FullScreenLiveRoomActivity.class);
        assertTrue("linked room", AppHost.waitFor(() -> inRoom(20001), 8000));
        // Leaving and waiting until the sid no longer matches means the later room checks see a
        // fresh entry, not the first one still open.
        WidgetApp.getInstance().getClientApi().PLeaveChannel();
        assertTrue(AppHost.waitFor(() -> !inRoom(20001), 5000));

        ViewPager pager = (ViewPager) home.findViewById(R.id.vp_list);
        assertEquals("Following", pager.getAdapter().getPageTitle(0));
        // Pages 0 and 2 are checked by title; page 1 is the hot list read below and page 3 is the
        // video feed.
        assertEquals("Recommended", pager.getAdapter().getPageTitle(2));
        RecyclerView hot = recycler(home, 1);
        assertTrue("hot rows", AppHost.waitFor(() -> hot.getAdapter().getItemCount() > 0, 8000));
        assertTrue("banner", AppHost.waitFor(() -> ((ViewFlipper) home.findViewById(R.id.ad_banner_flipper)).getChildCount() > 0, 5000));

        home.findViewById(R.id.home_search_layout).performClick();
        AppStart.next(home, SearchActivity.class);

        // The video page is selected first so its fragment and list exist, and the wait also
        // checks for a null adapter because the list may not have one yet.
        pager.setCurrentItem(3);
        RecyclerView videos = recycler(home, 3);
        assertTrue("video feed", AppHost.waitFor(() -> videos.getAdapter() != null && videos.getAdapter().getItemCount() > 0, 8000));

        pager.setCurrentItem(1);
        // The wait's result is ignored; if the first row never binds, the next line fails with a
        // NullPointerException rather than an assertion.
        AppHost.waitFor(() -> hot.findViewHolderForAdapterPosition(0) != null, 2000);
        // Tapping the first hot row must enter sid 20001, the same room the link named.
        hot.findViewHolderForAdapterPosition(0).itemView.performClick();
        AppStart.next(home, FullScreenLiveRoomActivity.class);
        assertTrue("row's room", AppHost.waitFor(() -> inRoom(20001), 8000));

        // the link again at the next start, with Bob's login stored: restored, MainFrame, the room
        WidgetApp.getInstance().getClientApi().PLeaveChannel();
        AppStart.close();
        // The client API is logged out while the stored login remains, so Splash has to restore
        // the session by itself before reaching MainFrame.
        WidgetApp.getInstance().getClientApi().logout();
        Splash again = AppStart.build(Splash.class, launch().setData(Uri.parse(Util.buildShareUrl(10001, 20001, 30001))));
        AppStart.next(again, MainFrame.class);
        AppStart.next(AppStart.build(HomeActivity.class, null), FullScreenLiveRoomActivity.class);
        assertTrue("linked room after restore", AppHost.waitFor(() -> inRoom(20001), 8000));
    }

    private static boolean inRoom(long sid) {
        // Both the state value 3 and the sid must match; the right sid in any other state counts
        // as not in the room.
        return AppData.getInstance().getChannelData().state == 3 && AppData.getInstance().getChannelData().sid == sid;
    }

    private static RecyclerView recycler(HomeActivity home, int page) {
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so the
        // page's fragment is found without the adapter; the fragment must already exist, or the
        // wait below throws on a null reference.
        Fragment f = home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_list + ":" + page);
        AppHost.waitFor(() -> f.getView() != null, 3000);
        return find((ViewGroup) f.getView());
    }

    /**
     * Depth-first search that returns the first RecyclerView in the subtree, or null when there is
     * none.
     */
    private static RecyclerView find(ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            RecyclerView r = v instanceof RecyclerView ? (RecyclerView) v : v instanceof ViewGroup ? find((ViewGroup) v) : null;
            if (r != null) {
                return r;
            }
        }
        return null;
    }
}

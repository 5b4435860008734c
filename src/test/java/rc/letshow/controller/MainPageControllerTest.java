/*
 * Follows one login through the three places an ad is shown, waiting at each step for its view or
 * stored value to appear. The user with uid 10004 logs in, and the test waits until both the last
 * password and the token are stored. MainFrame is created but not started until an
 * ImMessageActivity is set up in front, so the ad dialog lands on that tab's fragment manager. The
 * Home banner must then show a loaded picture instead of the default one. Finally the stored ad
 * info makes a new Splash show its launch ad and skip countdown.
 */
package rc.letshow.controller;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import rc.letshow.AppData;
import rc.letshow.AppHost;
import rc.letshow.Configure;
import rc.letshow.TestApp;
import rc.letshow.ui.HomeActivity;
import rc.letshow.ui.MainFrame;
import rc.letshow.ui.R;
import rc.letshow.ui.Splash;
import rc.letshow.ui.im.ImMessageActivity;
import rc.letshow.ui.room.LiveRoomHost;

/** The ads: the pop-up ad after a login, the banner on Home and the launch ad of the next start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class MainPageControllerTest {

    @Test
    public void thePopupAdTheBannerAndTheNextStartsLaunchAdShowTheirPictures() throws Exception {
        // the login screen's tap, which keeps the account for the next start
        LiveRoomHost.resetEventBus();
        AppHost.start();
        LoginController.getInstance().login("dave", "dave-pass", 0);
        // The stored password is what carries the account to the next start, and the uid check
        // confirms that the login has finished.
        assertTrue(AppHost.waitFor(() -> !Configure.ins().getLastPassword().isEmpty()
                && AppData.getInstance().getClientData().getTokenInfo().uid == 10004, 8000));
        // MainFrame asks for the ad as it is made, and the tab in front takes the dialog
        ActivityController<MainFrame> main = Robolectric.buildActivity(MainFrame.class).create();
        FragmentActivity tab = Robolectric.buildActivity(ImMessageActivity.class).setup().get();
        main.start().resume();
        // The pop-up ad is present once a fragment tagged adDialogFragment exists on the tab.
        assertTrue(AppHost.waitFor(() -> tab.getSupportFragmentManager().findFragmentByTag("adDialogFragment") != null, 8000));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ViewGroup banners = (ViewGroup) home.findViewById(R.id.ad_banner_flipper);
        // The first banner counts as loaded once its drawable was no longer created from the
        // default_banner resource.
        assertTrue(AppHost.waitFor(() -> banners.getChildCount() > 0 && shadowOf(((ImageView) banners.getChildAt(0))
                .getDrawable()).getCreatedFromResId() != R.drawable.default_banner, 8000));

        // Waits for the ad info to be saved, so the Splash built below has something to show.
        assertTrue(AppHost.waitFor(() -> !Configure.ins().getLastADInfo().isEmpty(), 8000));
        Configure.ins().setLastVersionCode(350145); // as the first start's guide left it
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        View ad = splash.findViewById(R.id.iv_ad);
        TextView skip = (TextView) splash.findViewById(R.id.tv_jump);
        // The skip label must begin with the jump string; the rest of its text is not checked.
        assertTrue(AppHost.waitFor(() -> ad.isShown() && skip.getText().toString().startsWith(splash.getString(R.string.jump)), 8000));
        // Only the MainFrame controller is torn down here.
        main.pause().stop().destroy();
    }
}

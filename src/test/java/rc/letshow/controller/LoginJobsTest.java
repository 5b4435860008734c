/*
 * Drives the login paths that start from the launch screen, with stub servers standing in for the
 * login backend and a helper that forges Facebook results. Each test begins from a reset event bus
 * and a started app with no current Facebook token and an empty last account. It then opens Splash
 * through the package's launch intent. Every activity opened through open is recorded and torn
 * down in close, so no screen keeps receiving events in a later test. Reaching the main screen is
 * detected as a started MainFrame intent, and dialogs are checked by gathering all the text in
 * their view trees.
 */
package rc.letshow.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.login.FacebookHost;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import rc.letshow.AppApplication;
import rc.letshow.AppData;
import rc.letshow.AppHost;
import rc.letshow.Configure;
import rc.letshow.TestApp;
import rc.letshow.api.WidgetApp;
import rc.letshow.manager.AccountManager;
import rc.letshow.ui.LoginActivity;
import rc.letshow.ui.MainFrame;
import rc.letshow.ui.R;
import rc.letshow.ui.Splash;
import rc.letshow.ui.dialog.AlertDialog;
import rc.letshow.ui.im.ImMessageActivity;
import rc.letshow.ui.room.LiveRoomHost;
import stub.rcshow.Login;

/** Logging in with Facebook and as a guest from the app's start; the server refusing the account. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class LoginJobsTest {
    /**
     * Reassigned by the kicked-off test when it opens a second Splash, so later helpers look at
     * the newest launch screen.
     */
    private Splash splash;
    /** The screens a test opens; closed at its end, so that none hears the next test's events. */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void start() throws Exception {
        // The event bus is reset before the app starts, so the start registers its subscribers on
        // a fresh bus.
        LiveRoomHost.resetEventBus();
        AppApplication app = AppHost.start();
        // a fresh install holds no login (the Facebook SDK and Configure outlive a test)
        AccessToken.setCurrentAccessToken(null);
        Configure.ins().saveLastAccount("", "");
        // Granted before Splash is built, so its start runs with these permissions already held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE);
        splash = open(Splash.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    @After
    public void close() {
        for (ActivityController<?> c : opened) {
            // Controllers are torn down in the order they were opened, each through pause, stop
            // and destroy.
            c.pause().stop().destroy();
        }
    }

    /**
     * setup() runs the full create, start and resume sequence. The controller is kept for
     * teardown.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c.get();
    }

    /** The Splash's login panel, after the guide that a fresh install shows. */
    private View panel() {
        View ways = splash.findViewById(R.id.login_ways_layout);
        ViewPager[] guide = new ViewPager[1];
        // Waits until either the login panel is shown or a visible ViewPager (the guide) appears.
        // The one-element array lets the lambda hand the found pager out of the wait.
        assertTrue(AppHost.waitFor(() -> ways.isShown() || (guide[0] = find(splash.findViewById(R.id.frag_content), ViewPager.class)) != null, 5000));
        if (guide[0] != null) {
            // Clicks the pager's last child view to get past the guide.
            guide[0].getChildAt(guide[0].getChildCount() - 1).performClick();
        }
        assertTrue(AppHost.waitFor(ways::isShown, 5000));
        return ways;
    }

    /**
     * Depth-first search that returns the first match which is also shown. A hidden match is
     * passed over but its children are still searched, and null means nothing visible matched.
     */
    private static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v) && v.isShown()) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    private boolean mainFrameStarted() {
        // getNextStartedActivity removes the intent it returns, so each poll consumes one started
        // intent. The application's queue is checked first, then the Splash's.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        i = i != null ? i : shadowOf(splash).getNextStartedActivity();
        return i != null && MainFrame.class.getName().equals(i.getComponent().getClassName());
    }

    @Test
    public void facebookLoginFromThePanelReachesMainFrame() {
        panel().findViewById(R.id.login_way_fb).performClick();
        // The Facebook button starts the SDK's FacebookActivity for a result, and its intent is
        // needed to build the reply.
        ShadowActivity.IntentForResult fb = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), fb.intent.getComponent().getClassName());
        // the Facebook app hands back Bob's token, which the server knows
        shadowOf(splash).receiveResult(fb.intent, Activity.RESULT_OK, FacebookHost.tokenResult(fb.intent, "fb-token-bob", "1002"));
        assertTrue(AppHost.waitFor(this::mainFrameStarted, 8000));
    }

    @Test
    public void guestLoginReachesMainFrame() {
        panel();
        // Guest login is started through the controller once the panel is on screen, rather than
        // through a view click.
        LoginController.getInstance().startGuestLogin();
        assertTrue(AppHost.waitFor(this::mainFrameStarted, 8000));
    }

    @Test
    public void theArrowOpensTheAccountsLoggedInBefore() throws Exception {
        LoginController.getInstance().login("bob@accounts.example", "bob-pass", 0);
        // Waits until the login has stored at least one account record, since the arrow's list is
        // built from those records.
        assertTrue(AppHost.waitFor(() -> !AccountManager.ins().getAccountInfos().isEmpty(), 8000));
        LoginActivity login = open(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        View records = login.findViewById(R.id.rcv_account_record);
        // The record list starts hidden; the arrow tap toggles it to visible.
        assertEquals(View.GONE, records.getVisibility());
        login.findViewById(R.id.iv_account_record).performClick();
        assertEquals(View.VISIBLE, records.getVisibility());
        LoginController.getInstance().logout();
    }

    @Test
    public void refusedAccountShowsTheDialog() throws Exception {
        LiveRoomHost.login("carol@accounts.example", "carol-pass", 10003);
        open(MainFrame.class, null);
        // the tab in front (Robolectric runs no TabHost child, so it is started as the tab would)
        ImMessageActivity main = open(ImMessageActivity.class, null);
        // The stub server refuses uid 10003 with code 510. The dialog text is formatted with the
        // same code, so the check matches the exact message.
        Login.refuse(10003, 510);
        String text = main.getString(R.string.tip_account_unavailable, 510);
        // Any AlertDialog fragment on the front tab counts, provided its dialog has been created
        // and its view tree contains the formatted text.
        assertTrue(AppHost.waitFor(() -> main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof AlertDialog
                && ((AlertDialog) f).getDialog() != null && texts(((AlertDialog) f).getDialog().getWindow().getDecorView()).contains(text)), 5000));
    }

    /** Kicked off by a login on another device, Bob starts the app again: Splash restores his stored login. */
    @Test
    public void kickedOffUserIsRestoredAtTheNextStart() throws Exception {
        LoginController.getInstance().login("bob@accounts.example", "bob-pass", 0);
        assertTrue(AppHost.waitFor(this::mainFrameStarted, 8000));
        Splash first = splash;
        // The stub signals uid 10002 that it was logged off elsewhere. The dialog is then looked
        // up under the "update" tag on the first Splash.
        Login.kickOff(10002);
        String text = first.getString(R.string.account_kick_off, "");
        DialogFragment[] kick = new DialogFragment[1];
        assertTrue(AppHost.waitFor(() -> (kick[0] = (DialogFragment) first.getSupportFragmentManager().findFragmentByTag("update")) != null
                && kick[0].getDialog() != null && texts(kick[0].getDialog().getWindow().getDecorView()).contains(text), 5000));

        splash = open(Splash.class, first.getPackageManager().getLaunchIntentForPackage(first.getPackageName()));
        JSONObject bob = stub.rcshow.Server.data().getJSONArray("users").getJSONObject(1); // the seed's second user
        // The restart counts as restored once the client's token equals the one the server holds
        // for that user and the login API reports state 5.
        assertTrue(AppHost.waitFor(() -> bob.optString("token").equals(AppData.getInstance().getClientData().getTokenInfo().token)
                && WidgetApp.getInstance().getApiCore().getLoginApi().getLoginState() == 5, 8000));
        assertTrue(AppHost.waitFor(this::mainFrameStarted, 8000));
        // the dialog's log out: the next start shows the login panel
        kick[0].getDialog().findViewById(R.id.btn_cancel).performClick();
        LoginController.getInstance().logout();
    }

    private static String texts(View v) {
        // Pre-order walk: each view contributes its own text (empty unless it is a TextView)
        // followed by its children's, each child joined by '|'.
        StringBuilder sb = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append('|').append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }
}

/*
 * Runs SettingsActivity under Robolectric for a logged-in seeded user and checks three jobs. A
 * cancelled Facebook login leaves the row unbound and enabled, while an OK result with a token
 * marks it bound and stores the token on the user record. An exception logged beforehand must show
 * in LogActivity, which is reached through five title taps and DebugActivity, and its upload must
 * land in HttpStandIn's logUploads. choose goes through the language list and back, and the
 * finally block restores English because the language lives in state that later tests share.
 */
package rc.letshow.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rc.letshow.UserSteps.user;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.facebook.login.FacebookHost;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import rc.letshow.AppData;
import rc.letshow.AppHost;
import rc.letshow.Configure;
import rc.letshow.TestApp;
import rc.letshow.UserSteps;
import rc.letshow.ui.room.LiveRoomHost;
import rc.letshow.util.AppUtils;
import rc.letshow.util.ExceptionLogUtil;
import stub.http.HttpStandIn;

/** Settings: linking Facebook; the runtime log behind the title's five taps, and its upload; the language. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class SettingsJobsTest {

    @Test
    public void facebookRowBindsAndShowsBound() throws Exception {
        // Logging in before the screen is built makes it belong to uid 10001, the record whose
        // fbToken is read back at the end.
        LiveRoomHost.login("alice@accounts.example", "alice-pass", 10001);
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = screen.get();
        TextView tip = settings.findViewById(R.id.facebook_tip);
        // The tip is filled in asynchronously, so it is polled for up to 8000 ms; the message
        // argument prints the tip's actual text if it never matches.
        assertTrue(tip.getText().toString(), AppHost.waitFor(() -> settings.getString(R.string.not_bind_phone).equals(tip.getText().toString()), 8000));
        settings.findViewById(R.id.bind_facebook).performClick();
        // Popping the request Settings started and replaying RESULT_CANCELED with no data is what
        // backing out of the Facebook login looks like to Settings.
        ShadowActivity.IntentForResult backedOut = shadowOf(settings).getNextStartedActivityForResult();
        shadowOf(settings).receiveResult(backedOut.intent, Activity.RESULT_CANCELED, null);
        assertEquals(settings.getString(R.string.not_bind_phone), tip.getText().toString());
        assertTrue(settings.findViewById(R.id.bind_facebook).isEnabled());
        settings.findViewById(R.id.bind_facebook).performClick();
        ShadowActivity.IntentForResult fb = shadowOf(settings).getNextStartedActivityForResult();
        shadowOf(settings).receiveResult(fb.intent, Activity.RESULT_OK, FacebookHost.tokenResult(fb.intent, "fb-token-alice", "1001"));
        assertTrue(AppHost.waitFor(() -> settings.getString(R.string.have_binded).equals(tip.getText().toString()), 5000));
        assertEquals("fb-token-alice", user(10001).optString("fbToken"));
        screen.pause().stop().destroy();
    }

    @Test
    public void logShowsWhatWasLoggedAndUploadsIt() throws Exception {
        LiveRoomHost.login("bob@accounts.example", "bob-pass", 10002);
        // The exception is logged before Settings opens, so the log the debug screens show must
        // already hold it.
        ExceptionLogUtil.logException(new IllegalStateException("log-test"));
        ActivityController<SettingsActivity> opened = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = opened.get();
        for (int i = 0; i < 5; i++) {
            settings.findViewById(R.id.actionbar_title).performClick();
        }
        // The intent the fifth tap started is popped from Settings' shadow and handed to
        // buildActivity, so DebugActivity gets whatever extras Settings put on it.
        Activity debug = Robolectric.buildActivity(DebugActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        opened.pause().stop().destroy();
        debug.findViewById(R.id.actionbar_right).performClick();
        Intent log = shadowOf(debug.getApplication()).getNextStartedActivity();
        LogActivity screen = Robolectric.buildActivity(LogActivity.class, log).setup().get();
        String shown = ((TextView) screen.findViewById(R.id.logContent)).getText().toString();
        assertTrue(shown, shown.contains("java.lang.IllegalStateException: log-test"));
        screen.findViewById(R.id.uploadBtn).performClick();
        // String.valueOf turns the null seen before any toast into "null", so the comparison just
        // fails and polling continues.
        assertTrue(AppHost.waitFor(() -> "日志上报成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 5000));
        JSONArray uploads = HttpStandIn.data().getJSONArray("logUploads");
        // The newest upload is the array's last element, and its content must include everything
        // the screen showed.
        assertTrue(uploads.getJSONObject(uploads.length() - 1).getString("logContent").contains(shown));
    }

    @Test
    public void russianAndBackToEnglish() throws Exception {
        LiveRoomHost.login("bob@accounts.example", "bob-pass", 10002);
        ActivityController<SettingsActivity> opened = Robolectric.buildActivity(SettingsActivity.class).setup();
        try {
            choose(opened, "Russian"); // Settings comes back made again in Russian
            assertEquals("Русский", text(opened, R.id.text_language));
            // Checking the logout label as well as the language row shows that the whole screen
            // was rebuilt with the new resources.
            assertEquals("Выйти", text(opened, R.id.quit_account));
            choose(opened, "Английский");
            assertEquals("English", text(opened, R.id.text_language));
            assertEquals("Log out", text(opened, R.id.quit_account));

            // a first start on a phone set to Russian, with no language stored, takes Russian
            RuntimeEnvironment.setQualifiers("+ru");
            // Configure's private preferences are reached by reflection only to delete the stored
            // language, which gives the state of a first start.
            Field stored = Configure.class.getDeclaredField("_spf");
            stored.setAccessible(true);
            ((SharedPreferences) stored.get(Configure.ins())).edit().remove(Configure.CONFIG_APPLICATION_LANGUAGE).commit();
            // Running init again on the same AppData singleton makes it choose the language
            // afresh, with the device set to +ru and nothing stored.
            AppData.getInstance().init(RuntimeEnvironment.getApplication());
            assertEquals(Configure.LANG_RU, AppData.getInstance().getLang());
        } finally { // English for the tests after this one, whatever happened
            // The language is held in three places (the device qualifiers, the Configure
            // preference and the locale AppUtils applies), so all three are reset.
            RuntimeEnvironment.setQualifiers("+en-rUS");
            Configure.ins().setApplicationLanguage(Configure.LANG_EN);
            AppUtils.changeLanguage(Configure.LANG_EN);
            opened.pause().stop().destroy();
        }
    }

    /** Settings' language row, the language tapped in the list, OK, and back to Settings. */
    private static void choose(ActivityController<SettingsActivity> settings, String language) {
        settings.get().findViewById(R.id.multi_language).performClick();
        ActivityController<FragmentHolderActivity> list = Robolectric.buildActivity(FragmentHolderActivity.class,
                UserSteps.started(settings.get(), FragmentHolderActivity.class)).setup();
        // Settings is paused and stopped while the list is up, and restart().resume() later brings
        // it back as a return from another screen would.
        settings.pause().stop();
        UserSteps.tap(list.get().getWindow().getDecorView(), language);
        list.get().findViewById(R.id.actionbar_right).performClick();
        assertTrue(list.get().isFinishing());
        list.pause().stop().destroy();
        settings.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(ActivityController<SettingsActivity> settings, int id) {
        return ((TextView) settings.get().findViewById(id)).getText().toString();
    }
}

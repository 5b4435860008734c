/*
 * Drives the account screens through the UserSteps helpers. Screens are opened with open, tips are
 * awaited with awaitTip, and a user's stored record is read from the stub server with user(uid).
 * Each test types into EditTexts and clicks the screen's buttons. It then waits for the effect in
 * the server record, the client's token info or a shown tip. closeAll runs after every test, and
 * the password reset restores the server record in a finally block.
 */
package rc.letshow.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rc.letshow.UserSteps.awaitTip;
import static rc.letshow.UserSteps.open;
import static rc.letshow.UserSteps.user;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import rc.letshow.AppData;
import rc.letshow.AppHost;
import rc.letshow.TestApp;
import rc.letshow.UserSteps;
import rc.letshow.api.services.TokenInfo;
import rc.letshow.ui.fragments.PhoneRegionFragment;
import rc.letshow.ui.room.LiveRoomHost;
import rc.letshow.util.TipHelper;

/** The account jobs: register with its analytics, reset the password with the phone regions, change the bound phone, log out, the agreement in the app's browser. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class AccountJobsTest {

    @After
    public void closeScreens() {
        UserSteps.closeAll();
    }

    /**
     * Sets the text directly on the EditText found by id; the activity must contain that view.
     */
    private static void type(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void registerANewAccountAndLogIn() throws Exception {
        LiveRoomHost.resetEventBus();
        AppHost.start();
        RegisterActivity register = open(RegisterActivity.class, null);
        type(register, R.id.user_name, "alice");
        type(register, R.id.password, "fresh-pass");
        type(register, R.id.et_email, "fresh@mail.example");
        ((android.widget.CheckBox) register.findViewById(R.id.cb_agreement)).setChecked(true);
        // The done button is expected to be enabled once the three fields are filled and the
        // agreement box is checked.
        assertTrue(register.findViewById(R.id.step_done).isEnabled());
        register.findViewById(R.id.step_done).performClick();
        awaitTip(register.getString(TipHelper.getRegisterTip(1021))); // the name is taken

        type(register, R.id.user_name, "fresh_fan");
        register.findViewById(R.id.step_done).performClick();
        // A new account is assigned a uid above 10004, the highest uid these tests log in with,
        // and must come back with a token.
        assertTrue(AppHost.waitFor(() -> {
            TokenInfo t = AppData.getInstance().getClientData().getTokenInfo();
            return t != null && t.uid > 10004 && t.token != null;
        }, 8000));
        JSONObject u = user(AppData.getInstance().getClientData().getTokenInfo().uid);
        // The stored account is the typed user name with the accounts domain appended.
        assertEquals("fresh_fan@accounts.example", u.getString("account"));
        assertEquals("fresh@mail.example", u.getString("email"));
        // analytics: the failure with its code, then the success
        String events = ShadowLog.getLogsForTag("FirebaseAnalytics").toString();
        assertTrue(events, events.contains("_\u6ce8\u518c_\u5931\u8d25 Bundle[{result=1021}]"));
        assertTrue(events, events.contains("_\u6ce8\u518c Bundle[{label=\u6210\u529f}]"));
        MainFrame.GET_RECOM = false; // the new account's first Home (follow suggestions) is not visited here
    }

    @Test
    public void resetAPasswordByPhoneInItsRegion() throws Exception {
        LiveRoomHost.resetEventBus();
        AppHost.start();
        GetPasswordActivity reset = open(GetPasswordActivity.class, null);
        TextView region = reset.findViewById(R.id.login_region);
        // The number is typed first, and the region picked below decides where the server looks
        // for it.
        type(reset, R.id.phone_num, "912000004");
        // Row 1 of the region list gives +852; row 0, picked later, gives +886.
        pickRegion(reset, 1);
        assertTrue(region.getText().toString().startsWith("+852 "));
        reset.findViewById(R.id.btn_send_captcha).performClick();
        // The send button becomes enabled again once the request has finished, so the tip can be
        // checked after this wait.
        assertTrue(AppHost.waitFor(() -> reset.findViewById(R.id.btn_send_captcha).isEnabled(), 8000));
        assertTrue(rc.letshow.UserSteps.tip().endsWith("(code:1019)")); // no such phone in +852
        // No captcha was filled in, because the server found no such phone in that region.
        assertEquals(0, ((EditText) reset.findViewById(R.id.captcha)).length());

        pickRegion(reset, 0);
        assertTrue(region.getText().toString().startsWith("+886 "));
        reset.findViewById(R.id.btn_send_captcha).performClick();
        // With the right region, the captcha field is filled to 6 characters.
        assertTrue(AppHost.waitFor(() -> ((EditText) reset.findViewById(R.id.captcha)).length() == 6, 8000));
        type(reset, R.id.edt_password, "dave-new-pass");
        reset.findViewById(R.id.next_step).performClick();
        // The password is put back even if an assertion fails, because other tests log this user
        // in with the old password.
        try {
            assertTrue(AppHost.waitFor(reset::isFinishing, 8000));
            assertEquals("dave-new-pass", user(10004).getString("password"));
        } finally {
            user(10004).put("password", "dave-pass"); // as other tests log Dave in
        }
    }

    private static void pickRegion(GetPasswordActivity a, int index) {
        a.findViewById(R.id.region_layout).performClick();
        // Runs the pending transaction, so the region fragment and its list view exist before they
        // are looked up.
        a.getSupportFragmentManager().executePendingTransactions();
        ListView list = (ListView) rc.letshow.ui.room.LiveRoomHost.fragment(a, PhoneRegionFragment.class).getView();
        shadowOf(list).performItemClick(index);
        // Runs the transactions the item click queued, so the region text is updated before the
        // caller reads it.
        a.getSupportFragmentManager().executePendingTransactions();
    }

    @Test
    public void changeTheBoundPhoneThenLogOut() throws Exception {
        rc.letshow.UserSteps.login("carol", "carol-pass", 10003);
        rc.letshow.ui.model.PersonInfo me = rc.letshow.manager.UserInfoManager.getInstance().getMyInfo();
        // Waits until the profile of uid 10003 has loaded with a bound phone, since Settings opens
        // change mode only for a bound phone.
        assertTrue(AppHost.waitFor(() -> me.getUid() == 10003 && me.getMobileNum() != null && !me.getMobileNum().isEmpty(), 8000));
        SettingsActivity settings = open(SettingsActivity.class, null);
        settings.findViewById(R.id.bind_phone).performClick();
        // Settings starts the bind screen for a result; the same intent, with its isChangeMode
        // extra, is used to open it.
        Intent next = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertTrue(next.getBooleanExtra("isChangeMode", false));
        BindPhoneActivity bind = open(BindPhoneActivity.class, next);
        type(bind, R.id.phone_num, "912000033");
        bind.findViewById(R.id.btn_send_captcha).performClick();
        assertTrue(AppHost.waitFor(() -> ((EditText) bind.findViewById(R.id.captcha)).length() == 6, 8000));
        type(bind, R.id.edt_password, "wrong-pass");
        bind.findViewById(R.id.next_step).performClick();
        awaitTip(TipHelper.getBindPhoneTip(1007)); // the password does not check out
        assertFalse(bind.isFinishing());
        // After the refused attempt the server still holds the old number, stored with the 886
        // digits and no plus sign.
        assertEquals("886912000003", user(10003).getString("phone"));
        type(bind, R.id.edt_password, "carol-pass");
        bind.findViewById(R.id.next_step).performClick();
        assertTrue(AppHost.waitFor(bind::isFinishing, 8000));
        // The new number is stored with 886 in front, though no region was picked on this screen.
        assertEquals("886912000033", user(10003).getString("phone"));

        settings.findViewById(R.id.quit_account).performClick();
        // Logging out removes the token from the server record, and the local uid drops to 0.
        assertTrue(AppHost.waitFor(() -> !user(10003).has("token"), 8000));
        assertEquals(0, AppData.getInstance().getClientData().getTokenInfo().uid);
        // After logout Settings starts Splash.
        Intent launch = shadowOf(settings).getNextStartedActivity();
        assertEquals(Splash.class.getName(), launch.getComponent().getClassName());
    }

    @Test
    public void theAgreementOpensInTheAppsBrowser() throws Exception {
        LiveRoomHost.resetEventBus();
        AppHost.start();
        RegisterActivity register = open(RegisterActivity.class, null);
        register.findViewById(R.id.register_agreement).performClick();
        // The intent that the agreement link started is used to open the browser screen.
        WebViewActivity web = open(WebViewActivity.class, rc.letshow.UserSteps.started(register, WebViewActivity.class));
        ShadowWebView page = shadowOf((WebView) web.findViewById(R.id.webView));
        // The loaded URL is passed as the assertion message; only its prefix is checked, so query
        // parameters may follow.
        assertTrue(page.getLastLoadedUrl(), page.getLastLoadedUrl().startsWith("http://www.service.example/agreement.html"));
        assertEquals(register.getString(R.string.register_agreement), web.getCustomActionBarTitleView().getText().toString());

        // the page's script, through the app's bridge
        DefaultJavaScriptObject bridge = (DefaultJavaScriptObject) page.getJavascriptInterface("rcapis");
        bridge.setIsTitleShow(false);
        // Waits 100 ms so the bridge's change reaches the view before visibility is checked.
        AppHost.waitFor(() -> false, 100);
        assertEquals(View.GONE, web.findViewById(R.id.custom_action_bar).getVisibility());
        bridge.close();
        assertTrue(AppHost.waitFor(web::isFinishing, 2000));
    }
}

/*
 * Applies to a family and leaves it again through the family pages, each built as a Robolectric
 * activity after a login. Views and page handlers are reached through each page's data binding,
 * and dialogs are confirmed on whichever activity ActivityManager reports on top. Results are
 * checked on three things: the familyMembers entry in HttpStandIn data, the latest toast, and each
 * page's finishing state and result code. The first test shows that RESULT_OK from the bind page
 * is what makes FamiliesActivity close in its onActivityResult. A repeat application hands over
 * without that result. The 10003 account's second unbind attempt is refused and its page stays
 * open.
 */
package rc.letshow.ui.viewmodles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import rc.letshow.AppData;
import rc.letshow.AppHost;
import rc.letshow.TestApp;
import rc.letshow.api.services.TokenInfo;
import rc.letshow.controller.LoginController;
import rc.letshow.manager.ActivityManager;
import rc.letshow.ui.BindFamilyActivity;
import rc.letshow.ui.FamiliesActivity;
import rc.letshow.ui.FamilyApplyingActivity;
import rc.letshow.ui.MyFamilyActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.databinding.ActBindFamilyBinding;
import rc.letshow.ui.databinding.ActFamiliesBinding;
import rc.letshow.ui.databinding.ActFamilyApplyingBinding;
import rc.letshow.ui.databinding.ActMyFamilyBinding;
import rc.letshow.ui.model.FamilyInfo;
import stub.http.HttpStandIn;

/** Applying to a family and leaving it, through the family pages' handlers and the HTTP stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class FamilyBindingTest {

    /**
     * Waits until the token is for uid and differs from the one held before login, so a token left
     * by an earlier test cannot pass the check. If before is null, equals returns false, so any
     * non-null token counts as new.
     */
    private static void login(String account, String password, long uid) {
        AppHost.start();
        String before = AppData.getInstance().getClientData().getTokenInfo().token;
        LoginController.getInstance().login(account, password, 0, false);
        assertTrue(AppHost.waitFor(() -> {
            TokenInfo t = AppData.getInstance().getClientData().getTokenInfo();
            return t.uid == uid && t.token != null && !t.token.equals(before);
        }, 10000));
    }

    private static <T extends ViewDataBinding> T binding(Activity a) {
        // setContentView puts the bound layout as the first child of android.R.id.content, and
        // getBinding returns its binding; the cast to T is unchecked, so the caller's type must
        // match the page.
        return DataBindingUtil.getBinding(((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0));
    }

    /**
     * A depth-first search that returns the first view whose text equals text exactly, or null
     * when no view in the tree matches.
     */
    private static View withText(View v, String text) {
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Confirms the handler's dialog (shown on the top page) and returns its question. */
    private static String confirm(String tag) {
        // Running the main looper first commits the pending fragment transaction, so
        // findFragmentByTag can see the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        FragmentActivity top = (FragmentActivity) ActivityManager.getInstance().getActualTopActivity();
        DialogFragment dialog = (DialogFragment) top.getSupportFragmentManager().findFragmentByTag(tag);
        // The question is read before the click, because confirming dismisses the dialog.
        String question = String.valueOf(((TextView) dialog.getView().findViewById(R.id.tv_version)).getText());
        dialog.getView().findViewById(R.id.btn_confirm).performClick();
        return question;
    }

    /** The family and period the server holds for the user. */
    private static String member(long uid) {
        // Gives the result as "sid period", e.g. "20002 6", or null when the uid has no entry.
        JSONArray members = HttpStandIn.data().optJSONArray("familyMembers");
        for (int i = 0; i < members.length(); i++) {
            JSONObject m = members.optJSONObject(i);
            if (m.optLong("uid") == uid) {
                return m.optLong("sid") + " " + m.optLong("period");
            }
        }
        return null;
    }

    private static String toast() {
        return String.valueOf(((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(rc.share.R.id.message)).getText());
    }

    @Test
    public void applyingForAPeriodThenWithdrawing() {
        login("bob", "bob-pass", 10002);
        FamiliesActivity families = Robolectric.buildActivity(FamiliesActivity.class).setup().get();
        ListView list = ((ActFamiliesBinding) binding(families)).lvData.getRefreshableView();
        // The list is ready once it holds more than one family row after its header views.
        assertTrue(AppHost.waitFor(() -> list.getCount() > list.getHeaderViewsCount() + 1, 5000));
        // Family rows start after the header views; the scan goes forward until it reaches the
        // family with sid 20002.
        int row = list.getHeaderViewsCount();
        while (!"20002".equals(((FamilyInfo) list.getItemAtPosition(row)).getSid())) {
            row++;
        }
        // performItemClick reaches the activity's listener, which starts BindFamilyActivity for
        // result with the family as an extra.
        list.performItemClick(list, row, 0);
        // This intent is used again below to open the same family a second time.
        Intent apply = shadowOf(families).getNextStartedActivity();

        // the period options are a BaseRecyclerAdapter list: the second row picks 6 months
        BindFamilyActivity bind = Robolectric.buildActivity(BindFamilyActivity.class, apply).setup().get();
        ActBindFamilyBinding b = binding(bind);
        b.etBindPeriod.performClick();
        // The wait's outcome is not asserted; the clicks below need the three period rows to
        // exist.
        AppHost.waitFor(() -> b.rcvPeriod.getChildCount() == 3, 2000);
        b.rcvPeriod.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Picking a period hides the options list.
        assertEquals(View.GONE, b.rcvPeriod.getVisibility());
        assertEquals("6 months", b.etBindPeriod.getText().toString());
        withText(b.getRoot(), "Apply").performClick();
        // The question names the family and the 6 months that were picked.
        assertEquals(bind.getString(R.string.tip_confirm_bind_family, "Karaoke Night", "6"), confirm("confirm bind family"));
        assertTrue(AppHost.waitFor(bind::isFinishing, 5000));
        // RESULT_OK is what FamiliesActivity's onActivityResult waits for before it finishes.
        assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());
        assertEquals(FamilyApplyingActivity.class.getName(), shadowOf(bind).getNextStartedActivity().getComponent().getClassName());
        assertEquals(bind.getString(R.string.tip_apply_bind_family_commit_suc, "Karaoke Night", "20002"), toast());
        // The server now holds family 20002 with period 6 for uid 10002.
        assertEquals("20002 6", member(10002));

        FamilyApplyingActivity applying = Robolectric.buildActivity(FamilyApplyingActivity.class).setup().get();
        FamilyApplyingHandler ah = ((ActFamilyApplyingBinding) binding(applying)).getHandler();
        // Result 1 is the status the applying page shows for a pending application.
        assertTrue(AppHost.waitFor(() -> ah.getFamilyStatusInfo().getResult() == 1, 5000));
        assertEquals("Karaoke Night", ah.getFamilyInfo().getName());
        ActFamilyApplyingBinding page = (ActFamilyApplyingBinding) binding(applying);
        page.executePendingBindings();
        // The sent time is formatted as yyyy-MM-dd HH:mm, so only its pattern is checked.
        assertTrue(page.textView4.getText().toString().matches("Application to join sent at \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));

        // the same family again: the page hands over to the applying page without a result
        BindFamilyActivity again = Robolectric.buildActivity(BindFamilyActivity.class, apply).setup().get();
        withText(binding(again).getRoot(), "Apply").performClick();
        // A pending application leaves no period to choose, so the question is the form without a
        // period.
        assertEquals(again.getString(R.string.tip_confirm_bind_family_no_period, "Karaoke Night"), confirm("confirm bind family"));
        assertTrue(AppHost.waitFor(again::isFinishing, 5000));
        assertEquals(again.getString(R.string.tip_binded), toast());
        // Without RESULT_OK, the families page that started the bind page would stay open.
        assertNotEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());

        MyFamilyActivity mine = Robolectric.buildActivity(MyFamilyActivity.class).setup().get();
        MyFamilyPageHandler mh = ((ActMyFamilyBinding) binding(mine)).getHandler();
        assertTrue(AppHost.waitFor(() -> mh.getFamilyStatusInfo().getResult() == 1, 5000));
        ((ActMyFamilyBinding) binding(mine)).btnApplyOtherFamily.performClick();
        // Leaving asks in a dialog tagged "confirm unbind family", which names the family.
        assertEquals(mine.getString(R.string.tip_confirm_unbind, "Karaoke Night"), confirm("confirm unbind family"));
        assertTrue(AppHost.waitFor(mine::isFinishing, 5000));
        assertEquals(Activity.RESULT_OK, shadowOf(mine).getResultCode());
        assertEquals(mine.getString(R.string.tip_family_unbinded, "Karaoke Night", "20002"), toast());

        // Unbinding removes the member's entry from the server data.
        assertNull(member(10002));
    }

    /** Typing searches after a pause, on the search bar's own thread, which ends with the page. */
    @Test
    public void searchingFamiliesByNameUntilThePageCloses() {
        login("bob", "bob-pass", 10002);
        ActivityController<FamiliesActivity> page = Robolectric.buildActivity(FamiliesActivity.class).setup();
        ActFamiliesBinding b = binding(page.get());
        ListView list = b.lvData.getRefreshableView();
        // The family rows start after the header views, so first is the position of the first
        // result.
        int first = list.getHeaderViewsCount();
        // Typing goes to the search bar handler, which after a pause calls onSearchTextChange, and
        // the page then loads with the key "karaoke".
        b.searchContentEt.setText("karaoke");
        // A search lists exactly one family here.
        assertTrue(AppHost.waitFor(() -> list.getCount() == first + 1
                && "Karaoke Night".equals(((FamilyInfo) list.getItemAtPosition(first)).getName()), 5000));
        // Destroying the page runs onActivityDestroy, which releases the search bar handler.
        page.destroy();
        // Polls every live thread in the process and passes once none is named
        // searchHandlerThread.
        assertTrue(AppHost.waitFor(() -> {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if ("searchHandlerThread".equals(t.getName()) && t.isAlive()) {
                    return false;
                }
            }
            return true;
        }, 3000));
    }

    @Test
    public void leavingWithinTheBindPeriodIsARequestMadeOnce() {
        login("carol", "carol-pass", 10003);
        MyFamilyActivity mine = Robolectric.buildActivity(MyFamilyActivity.class).setup().get();
        MyFamilyPageHandler mh = ((ActMyFamilyBinding) binding(mine)).getHandler();
        // Result 2 with safe_status 1 is the state this account is seeded in, inside its bind
        // period.
        assertTrue(AppHost.waitFor(() -> mh.getFamilyStatusInfo().getResult() == 2, 5000));
        assertEquals(1, mh.getFamilyStatusInfo().getSafe_status());
        // The period tip shows the end of the bind period as yyyy/MM/dd in the default locale.
        assertTrue(((ActMyFamilyBinding) binding(mine)).tvPeriodTip.getText().toString().contains(
                new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(new Date(2145916800000L))));
        ((ActMyFamilyBinding) binding(mine)).btnApplyOtherFamily.performClick();
        assertEquals(mine.getString(R.string.tip_confirm_unbind, "Evening Songs"), confirm("confirm unbind family"));
        assertTrue(AppHost.waitFor(mine::isFinishing, 5000));
        // Within the bind period, leaving gives the second unbind tip, which names family 20001.
        assertEquals(mine.getString(R.string.tip_family_unbinded_2, "Evening Songs", "20001"), toast());

        MyFamilyActivity again = Robolectric.buildActivity(MyFamilyActivity.class).setup().get();
        MyFamilyPageHandler h2 = ((ActMyFamilyBinding) binding(again)).getHandler();
        assertTrue(AppHost.waitFor(() -> h2.getFamilyStatusInfo().getResult() == 2, 5000));
        ((ActMyFamilyBinding) binding(again)).btnApplyOtherFamily.performClick();
        confirm("confirm unbind family");
        // The second attempt is refused with apply_unbind_failed, and the page stays open.
        assertTrue(AppHost.waitFor(() -> again.getString(R.string.apply_unbind_failed).equals(toast()), 5000));
        assertFalse(again.isFinishing());
    }
}

/*
 * Walks the go-live path as a real user would: LiveRoomHost login, the camera, audio and
 * phone-state permissions granted, MainFrame's go-live button, the preview page from
 * FragmentHolderActivity, then the broadcast room or a share activity. Results are checked on the
 * 10001 account's show record in HttpStandIn data, on Server's plugin users, or on the dialogs and
 * tips the pages show. The show record is read fresh on each check, so polling with
 * AppHost.waitFor sees the server's changes. Tests change that shared record, so each test's
 * cleanup sets it back to online.
 */
package rc.letshow.ui.liveroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import rc.letshow.AppHost;
import rc.letshow.AppStart;
import rc.letshow.TestApp;
import rc.letshow.UserSteps;
import rc.letshow.ui.FragmentHolderActivity;
import rc.letshow.ui.MainFrame;
import rc.letshow.ui.R;
import rc.letshow.ui.liveroom.fullscreen.FullScreenBroadcastRoomActivity;
import rc.letshow.ui.room.LiveRoomHost;
import rc.share.ShareActivity;
import rc.share.internal.impl.LineShareImpl;
import stub.http.HttpStandIn;
import stub.rcshow.Server;

/** MainFrame's go-live control: the preview, opening the show (or the refusal), and its end. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class GoLiveTest {
    /**
     * Closing both hosts before resetting the record means no running room can overwrite online
     * afterwards.
     */
    @After
    public void end() throws Exception {
        AppStart.close();
        LiveRoomHost.close();
        show().put("online", true); // Alice live, as seeded, for the tests that follow
    }

    /** Logs in, taps MainFrame's go-live control and starts the show from the preview. */
    private FragmentActivity goLive(String account, String password, long uid) throws Exception {
        // The Facebook option is already checked, so tapping it leaves the choice unchanged and
        // starting the show opens no share screen.
        return goLive(account, password, uid, R.id.rb_share_to_fb); // a tap on the checked one: no share
    }

    private FragmentActivity goLive(String account, String password, long uid, int shareTo) throws Exception {
        // Login comes before MainFrame is built, and the permissions are granted before the
        // go-live tap.
        LiveRoomHost.login(account, password, uid);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        MainFrame main = AppStart.build(MainFrame.class, null);
        main.findViewById(R.id.btn_go_live).performClick();
        // AppStart.next gives the FragmentHolderActivity that main started.
        FragmentActivity preview = (FragmentActivity) AppStart.next(main, FragmentHolderActivity.class);
        // The share target and the title are set before start, so both are in place when the show
        // opens.
        preview.findViewById(shareTo).performClick();
        ((EditText) preview.findViewById(R.id.et_title)).setText("Evening songs");
        preview.findViewById(R.id.btn_start_broadcast).performClick();
        return preview;
    }

    @Test
    public void bobIsRefused() throws Exception {
        // The 10002 account has no right to broadcast, so opening the show fails.
        FragmentActivity preview = goLive("bob@accounts.example", "bob-pass", 10002);
        DialogFragment[] error = new DialogFragment[1];
        // The dialog is found by its tag, and the check waits until its view exists as well,
        // because its message is read from that view.
        assertTrue(AppHost.waitFor(() -> (error[0] = (DialogFragment) preview.getSupportFragmentManager()
                .findFragmentByTag("OpenShowLiveInfoFetcher error")) != null && error[0].getView() != null, 8000));
        assertEquals(preview.getString(R.string.get_permission_failed),
                ((TextView) error[0].getView().findViewById(R.id.tv_version)).getText().toString());
    }

    /** Alice opens her show, broadcasts, and ends it: the server has her show offline, with no stream. */
    @Test
    public void aliceOpensAndEndsHerShow() throws Exception {
        FragmentActivity preview = goLive("alice@accounts.example", "alice-pass", 10001);
        FragmentActivity room = (FragmentActivity) AppStart.next(preview, FullScreenBroadcastRoomActivity.class);
        // On air means the record is online, holds a stream token and has the title typed on the
        // preview page.
        assertTrue("on air", AppHost.waitFor(() -> show().optBoolean("online") && show().has("token")
                && "Evening songs".equals(show().optString("title")), 8000));
        // A wait whose condition is never true just lets 1.5 s of broadcasting pass before the
        // close.
        AppHost.waitFor(() -> false, 1500);

        room.findViewById(R.id.btn_close_broadcast).performClick();
        DialogFragment[] stop = new DialogFragment[1];
        // Closing asks for confirmation in a dialog tagged "update"; the show ends only after its
        // confirm button is clicked.
        assertTrue(AppHost.waitFor(() -> (stop[0] = (DialogFragment) room.getSupportFragmentManager()
                .findFragmentByTag("update")) != null && stop[0].getView() != null, 5000));
        stop[0].getView().findViewById(R.id.btn_confirm).performClick();
        assertTrue("offline", AppHost.waitFor(() -> !show().optBoolean("online"), 5000));
        // Ending the show also removes the stream token from the record.
        assertFalse(show().has("token"));
    }

    /** Alice starts her show with a LINE share: its link names the room that the server holds for the show. */
    @Test
    public void aliceSharesHerShowsRoom() throws Exception {
        PackageInfo line = new PackageInfo();
        line.packageName = LineShareImpl.PKG_NAME;
        // Registering a package named LineShareImpl.PKG_NAME makes Tools.isAppInstalled find LINE,
        // so send starts the LINE intent instead of failing.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(line);
        Activity share = AppStart.next(goLive("alice@accounts.example", "alice-pass", 10001, R.id.rb_share_to_line),
                ShareActivity.class);
        // The intent meant for LINE is the one ShareActivity started for result; its text is the
        // title and the link on separate lines.
        String text = shadowOf(share).getNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TEXT);
        // The text itself is the failure message, so a mismatch shows the whole link.
        assertTrue(text, text.contains("&sid=" + show().optLong("sid") + "&cid=" + show().optLong("cid")));
    }

    /** From her broadcast room Alice calls her fans: the server records the call; the button then refuses. */
    @Test
    public void aliceCallsHerFans() throws Exception {
        FragmentActivity room = (FragmentActivity) AppStart.next(goLive("alice@accounts.example", "alice-pass", 10001),
                FullScreenBroadcastRoomActivity.class);
        View call = room.findViewById(R.id.btn_icon_call_fans);
        // The call button's tag turns Boolean.TRUE once calling fans is allowed; clicking before
        // that would test nothing.
        assertTrue("may call", AppHost.waitFor(() -> Boolean.TRUE.equals(call.getTag()), 8000));
        call.performClick();
        UserSteps.confirm(room);
        UserSteps.awaitTip(room.getString(R.string.broadcast_room_call_fans_ret_0));
        // The call is recorded on Server's plugin users, not in the HttpStandIn shows, and the
        // same uid lookup finds it.
        JSONObject alice = alices(Server.data().getJSONObject("plugins").getJSONArray("users"));
        assertTrue(alice.has("fansCalled"));
        call.performClick();
        UserSteps.awaitTip(room.getString(R.string.broadcast_room_can_not_call_fans));
        // Removing the mark lets a later test call the fans again.
        alice.remove("fansCalled"); // as seeded, for the tests that follow
    }

    private static JSONObject show() throws Exception {
        return alices(HttpStandIn.data().getJSONArray("shows"));
    }

    /**
     * Returns the first entry whose uid is 10001, or null when the list has none.
     */
    private static JSONObject alices(JSONArray list) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).optLong("uid") == 10001) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }
}

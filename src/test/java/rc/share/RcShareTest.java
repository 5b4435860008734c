/*
 * Robolectric tests that enter a live room as a test account, start a share from the room's share
 * panel or from a recorded clip, and check the intent that the running ShareActivity launches.
 * pick clicks through the panel and then calls host, which waits for the room to start
 * ShareActivity and builds that activity from the captured intent, so a test gets the live share
 * host. toast reads back the text of the latest toast. leave closes the room after every test.
 */
package rc.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import rc.letshow.AppCacheDir;
import rc.letshow.AppHost;
import rc.letshow.TestApp;
import rc.letshow.api.model.BroadcastBaseInfo;
import rc.letshow.ui.R;
import rc.letshow.ui.model.PublicChannelData;
import rc.letshow.ui.room.BaseRoomActivity;
import rc.letshow.ui.room.LiveRoomHost;
import rc.letshow.util.GroupChatUtils;
import rc.letshow.util.RecordShareUI;
import rc.share.internal.Tools;
import rc.share.internal.impl.InstagramShareImpl;

/** A share picked in the live room's share panel runs through the target picked. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class RcShareTest {

    /** Picks a target in the room's share panel; returns the share's host once it runs. */
    private static ShareActivity pick(BaseRoomActivity room, int target) {
        // Drops intents queued by earlier picks in the same test, so host sees only the one this
        // pick starts.
        shadowOf(room).clearNextStartedActivities();
        room.findViewById(R.id.btn_icon_share).performClick();
        // The share click shows the panel through a fragment transaction; running pending
        // transactions puts the target views in place before they are looked up and clicked.
        room.getSupportFragmentManager().executePendingTransactions();
        room.findViewById(target).performClick();
        return host(room);
    }

    /** The share's host that the room started, once it runs. */
    private static ShareActivity host(BaseRoomActivity room) {
        Intent[] started = new Intent[1];
        // Polls with a bound of 8000 and stores the started intent in a one-element array, because
        // a lambda cannot assign a local variable.
        assertTrue(AppHost.waitFor(() -> (started[0] = shadowOf(room).getNextStartedActivity()) != null, 8000));
        assertEquals(ShareActivity.class.getName(), started[0].getComponent().getClassName());
        // setup drives the activity through its creation lifecycle, so its start logic runs before
        // the test inspects it.
        return Robolectric.buildActivity(ShareActivity.class, started[0]).setup().get();
    }

    private static String toast() {
        // getLatestToast returns only the most recent toast, so this must be called right after
        // the step expected to show one.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
    }

    @After
    public void leave() {
        // JUnit runs this after each test, failed ones included, so the room a test entered is
        // closed.
        LiveRoomHost.close();
    }

    @Test
    public void aShareGoesToThePickedAppAndTheRoomHearsOfIt() throws Exception {
        BaseRoomActivity room = LiveRoomHost.enterAlicesShow("bob@accounts.example", "bob-pass", 10002).get();
        GroupChatUtils.ins().getCacheMsg();

        // LINE is not on the phone: the share fails at once
        ShareActivity host = pick(room, R.id.share_to_line);
        // With the LINE package absent, the host finishes during setup instead of launching
        // anything.
        assertTrue(host.isFinishing());
        assertEquals(room.getString(R.string.share_failed), toast());

        // with LINE there, the room's page goes to it, and once LINE comes back the room hears of it
        PackageInfo line = new PackageInfo();
        line.packageName = "jp.naver.line.android";
        // Registering the package with the shadow package manager makes the second pick see LINE
        // as installed.
        shadowOf(room.getPackageManager()).installPackage(line);
        host = pick(room, R.id.share_to_line);
        ShadowActivity.IntentForResult sent = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SEND, sent.intent.getAction());
        assertEquals("jp.naver.line.android", sent.intent.getPackage());
        assertTrue(sent.intent.getStringExtra(Intent.EXTRA_TEXT).contains("20001"));
        // Returns RESULT_OK under the request code of the launched intent, as if LINE had come
        // back.
        shadowOf(host).callOnActivityResult(sent.requestCode, Activity.RESULT_OK, null);
        assertTrue(host.isFinishing());
        assertEquals(room.getString(R.string.share_success), toast());
        BroadcastBaseInfo[] heard = new BroadcastBaseInfo[1];
        assertTrue(AppHost.waitFor(() -> {
            List<PublicChannelData> lines = GroupChatUtils.ins().getCacheMsg();
            for (PublicChannelData d : lines) {
                // Keeps the last cached message whose type is 10 and leaves the earlier value when
                // none matches; the whole scan repeats on each poll.
                heard[0] = d.type == 10 ? (BroadcastBaseInfo) d.data : heard[0];
            }
            return heard[0] != null;
        }, 8000));
        assertEquals(10002, heard[0].uid);
        assertEquals(4, heard[0].share_type);
    }

    /** A clip recorded in the room goes to Instagram as an address of the app's file provider. */
    @Test
    public void aRecordedClipGoesOutThroughTheFileProvider() throws Exception {
        BaseRoomActivity room = LiveRoomHost.enterAlicesShow("bob@accounts.example", "bob-pass", 10002).get();
        File clip = new File(AppCacheDir.getVideoPath(), "live_record.mp4");
        // Creates the file empty, so the clip path exists on disk before it is shared.
        new FileOutputStream(clip).close();
        PackageInfo instagram = new PackageInfo();
        instagram.packageName = InstagramShareImpl.PKG_NAME;
        shadowOf(room.getPackageManager()).installPackage(instagram);
        shadowOf(room).clearNextStartedActivities();

        new RecordShareUI(room, clip.getPath(), true).shareRecordToInstagram();
        // The intent started for result is a chooser, and the send intent sits inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(host(room)).getNextStartedActivityForResult().intent;
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // A content scheme shows the clip is sent as a provider address rather than as a plain
        // file path.
        assertEquals("content", stream.getScheme());
        assertEquals(Tools.FILE_PROVIDER, stream.getAuthority());
    }
}

/*
 * Runs a voice group from several users' sides against the room server: leaving, the manager's
 * options on another user, the mic queue, and voice flowing from a microphone to the speaker. Each
 * test logs in and asks SessionEntryManager to enter the group from a plain FragmentActivity
 * pushed as the top activity. It then builds VoiceRoomActivity from the Intent that was started
 * and waits until the channel data reaches state 3 with the user present. Tests run in name order
 * because the kick in one test stays in server state and shapes the queue seen by a later one.
 */
package rc.letshow.ui.voiceroom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import rc.letshow.AppData;
import rc.letshow.AppHost;
import rc.letshow.TestApp;
import rc.letshow.api.model.channel.ChannelDataInfo;
import rc.letshow.manager.ActivityManager;
import rc.letshow.manager.SessionEntryManager;
import rc.letshow.ui.R;
import rc.letshow.ui.dialog.AlertDialog;
import rc.letshow.ui.room.ChannelUserManagerController;
import rc.letshow.ui.room.LiveRoomHost;
import rc.letshow.ui.voiceroom.handlers.VoiceSpeakerHandler;
import stub.rcshow.Room;

/**
 * Voice groups as their users go through them: entering, leaving, listening and managing. In name
 * order, as the manager's kick stays on the server (Carol is out of the group, and of its queue).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class VoiceGroupTest {
    private ActivityController<VoiceRoomActivity> room;

    @After
    public void leave() {
        // A test may already have finished and destroyed the room itself, and destroying it twice
        // is skipped.
        if (room != null && !room.get().isDestroyed()) {
            room.pause().stop().destroy();
        }
        LiveRoomHost.close();
    }

    /** Logs in and enters voice group sid by its id, as the Voice tab does. */
    private VoiceRoomActivity enter(String account, long uid, long sid) throws Exception {
        LiveRoomHost.login(account + "@accounts.example", account + "-pass", uid);
        // Entering a session needs a top activity to start the room from, so a bare
        // FragmentActivity is built and pushed onto ActivityManager first.
        FragmentActivity front = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ActivityManager.getInstance().pushActivity(front);
        SessionEntryManager.getInstance().enterSession(sid, null);
        // A one-element array lets the lambda store the Intent it finds, since locals captured by
        // a lambda must be effectively final.
        Intent[] started = new Intent[1];
        assertTrue(AppHost.waitFor(() -> (started[0] = shadowOf(front).getNextStartedActivity()) != null, 8000));
        room = Robolectric.buildActivity(VoiceRoomActivity.class, started[0]).setup();
        ChannelDataInfo data = AppData.getInstance().getChannelData();
        assertTrue(AppHost.waitFor(() -> data.state == 3 && data.getUser(uid) != null, 8000));
        return room.get();
    }

    /**
     * Runs pending fragment transactions, then returns the first added AlertDialog, or null when
     * none is shown. A dialog fragment that is no longer added is skipped.
     */
    private static AlertDialog alert(FragmentActivity activity) {
        activity.getSupportFragmentManager().executePendingTransactions();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof AlertDialog && f.isAdded()) {
                return (AlertDialog) f;
            }
        }
        return null;
    }

    @Test
    public void leavingAGroupShowsNoAlert() throws Exception {
        VoiceRoomActivity activity = enter("bob", 10002, 20001);
        // Bob declines the offer of Alice's show, live in this group, and leaves
        assertTrue(AppHost.waitFor(() -> alert(activity) != null, 5000));
        // Cancelling the offer's alert leaves the room open. Back then raises a leave
        // confirmation, which is confirmed on the next line.
        alert(activity).getView().findViewById(R.id.btn_cancel).performClick();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        alert(activity).getView().findViewById(R.id.btn_confirm).performClick();
        assertTrue(activity.isFinishing());
        // A wait that always times out gives any late alert 300 ms to appear before the check that
        // none did.
        AppHost.waitFor(() -> false, 300);
        assertNull(alert(activity));
    }

    /** The manager's options for uid (user list → card → Manage), and the one chosen. */
    private static void manage(FragmentActivity activity, long uid, int option) {
        // Opens the options sheet directly through ChannelUserManagerController, then clicks every
        // row whose text equals the option's string. If no row matches, nothing is clicked and
        // only the caller's later wait fails.
        new ChannelUserManagerController().showManagerOption(activity, uid);
        activity.getSupportFragmentManager().executePendingTransactions();
        Fragment sheet = activity.getSupportFragmentManager().findFragmentByTag("ChannelUserOptionDialog");
        ListView options = sheet.getView().findViewById(R.id.fflv_options);
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            TextView row = (TextView) options.getAdapter().getView(i, null, options);
            if (activity.getString(option).equals(row.getText().toString())) {
                shadowOf(options).performItemClick(i);
            }
        }
    }

    @Test
    public void theManagerActsOnTheOthersPresent() throws Exception {
        VoiceRoomActivity activity = enter("alice", 10001, 20001);
        ChannelDataInfo data = AppData.getInstance().getChannelData();
        assertTrue(AppHost.waitFor(() -> data.getUser(10003) != null, 8000));
        // The user starts at role 100; after the add-manager option the role becomes 150.
        assertEquals(100, data.getUser(10003).getRole());

        // muted, her options offer the unmute, which lifts both bans
        long cid = data.cid;
        manage(activity, 10003, R.string.channel_user_option_disable_talking);
        // Muting sets both the voice and the text ban in the Room server state, and the unmute
        // below must clear both.
        assertTrue(AppHost.waitFor(() -> Room.isDisableVoice(10003, cid) && Room.isDisableText(10003, cid), 8000));
        manage(activity, 10003, R.string.channel_user_option_enable_talking);
        assertTrue(AppHost.waitFor(() -> !Room.isDisableVoice(10003, cid) && !Room.isDisableText(10003, cid), 8000));
        manage(activity, 10003, R.string.channel_user_option_add_channel_manager);
        assertTrue(AppHost.waitFor(() -> data.getUser(10003).getRole() == 150, 8000));
        manage(activity, 10003, R.string.channel_user_option_kick_off);
        // The kick dialog appears asynchronously, so the wait also requires its view before the
        // confirm button is clicked.
        Fragment[] kick = new Fragment[1];
        assertTrue(AppHost.waitFor(() -> (kick[0] = activity.getSupportFragmentManager()
                .findFragmentByTag("KickOffDialogFragment")) != null && kick[0].getView() != null, 8000));
        kick[0].getView().findViewById(R.id.btn_kickoff_group_ok).performClick();
        // Once the kick is confirmed, the user drops out of the channel data.
        assertTrue(AppHost.waitFor(() -> data.getUser(10003) == null, 8000));
    }

    @Test
    public void aUserQueuesBehindThoseAlreadyQueued() throws Exception {
        VoiceRoomActivity activity = enter("bob", 10002, 20001);
        ChannelDataInfo data = AppData.getInstance().getChannelData();
        RecyclerView queue = activity.findViewById(R.id.mic_queue_list);
        assertTrue(AppHost.waitFor(() -> queue.getAdapter().getItemCount() > 0, 8000));
        // Alice's show is live here: she holds the mic, ahead of the seeded queue (Carol's place
        // goes when an earlier test's Carol leaves the channel)
        List<Long> order = new ArrayList<>(data.getMicListQueue());
        assertEquals(10001L, (long) order.get(0));
        activity.findViewById(R.id.btn_voice_mic_function).performClick();
        // Pressing the mic button should append this user at the end. The expected list is
        // therefore the previous order plus 10002, checked by size in the adapter and then by
        // content.
        order.add(10002L);
        assertTrue(AppHost.waitFor(() -> queue.getAdapter().getItemCount() == order.size(), 8000));
        assertEquals(order, data.getMicListQueue());
    }

    @Test
    public void whatASpeakerSaysIsPlayed() throws Exception {
        VoiceRoomActivity activity = enter("bob", 10002, 20002);
        ChannelDataInfo data = AppData.getInstance().getChannelData();
        // the group's voice starts on entering: the speaker's player pulls what is said
        assertTrue(AppHost.waitFor(data::isPlayingVoice, 8000));
        VoiceSpeakerHandler speaker = activity.getRoomHandlerByClazz(VoiceSpeakerHandler.class);
        byte[] heard = new byte[640];
        // Nothing has been said yet, so supplyData reports no data for a 640-byte buffer.
        assertFalse(speaker.supplyData(heard, heard.length));

        // Bob takes the mic and talks; the device's recorder hands the microphone its frames
        activity.findViewById(R.id.btn_voice_mic_function).performClick();
        // The test captures only once this user holds the turn.
        assertTrue(AppHost.waitFor(() -> data.getTurnQueueUid() == 10002, 8000));
        // The microphone is built from the channel's voice sample rate, channel count and sample
        // count. Its capture callbacks are then called directly with a null source in place of the
        // device recorder.
        VoiceMicrophone mic = new VoiceMicrophone(data.getVoiceSampleRate(), data.getVoiceChannelCount(), data.getVoiceSampleCount());
        mic.startTalking();
        mic.onCaptureStarted(null);
        byte[] said = new byte[640];
        // The frame is filled with a constant byte so the played data can be compared exactly.
        Arrays.fill(said, (byte) 7);
        mic.onCaptureData(null, said, said.length);
        // supplyData is polled until it returns true, and at that point heard must hold the same
        // 640 bytes that were captured.
        assertTrue(AppHost.waitFor(() -> speaker.supplyData(heard, heard.length), 8000));
        assertArrayEquals(said, heard);
        mic.release();
    }
}

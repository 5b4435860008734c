/*
 * Covers four self-service flows, each logging in a seeded user first and relying on UserSteps to
 * open screens, with closeAll run after every test. Profile editing checks that an empty nick is
 * not sent, that a new nick reaches the server record, and that a camera photo goes through crop
 * and upload to a new face address. The store test checks the shown coin balance and its refresh
 * after a web payment result. The task test adds two follower records to the server data and
 * claims the reward, and the last test checks the update dialog on the first tab. Each test that
 * changes shared user data puts it back.
 */
package rc.letshow.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rc.letshow.UserSteps.awaitTip;
import static rc.letshow.UserSteps.open;
import static rc.letshow.UserSteps.started;
import static rc.letshow.UserSteps.user;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import rc.letshow.AppHost;
import rc.letshow.TestApp;
import rc.letshow.UserSteps;
import rc.letshow.ui.room.LiveRoomHost;

/** Jobs of one's own: edit the profile, the store's balance, a singer's daily tasks, the update check. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class MeJobsTest {

    @After
    public void closeScreens() {
        UserSteps.closeAll();
    }

    @Test
    public void editMyNick() throws Exception {
        LiveRoomHost.login("dave", "dave-pass", 10004);
        // Waits until the user info manager has loaded the nick, so the settings screen opened
        // next starts from it.
        assertTrue(AppHost.waitFor(() -> "Dave".equals(rc.letshow.manager.UserInfoManager.getInstance().getMyInfo().getNick()), 8000));
        UserInfoSettingActivity settings = open(UserInfoSettingActivity.class, null);
        settings.findViewById(R.id.box_nick).performClick();
        // The nick box opens its editor through a fragment transaction; running pending
        // transactions makes the input field findable at once.
        settings.getSupportFragmentManager().executePendingTransactions();
        EditText nick = settings.findViewById(R.id.et_nick_input);
        assertEquals("Dave", nick.getText().toString());
        settings.findViewById(R.id.btn_nick_delete).performClick();
        settings.findViewById(R.id.btn_done).performClick(); // an empty nick is not sent
        // A condition that never holds turns waitFor into a fixed 500 ms pause, giving any request
        // time to land before the record is read.
        AppHost.waitFor(() -> false, 500);
        assertEquals("Dave", user(10004).getString("nick"));
        nick.setText("Dave K");
        settings.findViewById(R.id.btn_done).performClick();
        // The finally block restores the nick even if the tip or the assertion fails.
        try {
            awaitTip(settings.getString(R.string.edit_user_info_success));
            assertEquals("Dave K", user(10004).getString("nick"));
        } finally {
            user(10004).put("nick", "Dave"); // as other tests know him
        }

        // the avatar from "Take a photo": the camera's picture goes on to the crop step
        shadowOf(settings.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        settings.findViewById(R.id.box_avatar).performClick();
        settings.getSupportFragmentManager().executePendingTransactions();
        ((DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("pickPhoto")).getDialog().findViewById(R.id.btn_1).performClick();
        // A fixed 300 ms pause so the camera intent is started after the dialog's first button is
        // clicked.
        AppHost.waitFor(() -> false, 300);
        Intent camera = shadowOf(settings).getNextStartedActivityForResult().intent;
        // The test plays the camera's part: it writes a 30 by 40 JPEG to the Uri the app passed in
        // EXTRA_OUTPUT, then reports RESULT_OK with no data, as a camera that saved to that Uri
        // would.
        try (OutputStream shot = settings.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, shot);
        }
        shadowOf(settings).receiveResult(camera, Activity.RESULT_OK, null);
        // A good camera result must lead straight to an intent with the crop action.
        Intent crop = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // the cropped picture is uploaded, and the stand-in serves it at the avatar's new address
        String face = user(10004).getString("face");
        File cropped = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // Three known bytes are written as the cropped image so the served file can be compared
        // exactly.
        Files.write(cropped.toPath(), new byte[] {1, 2, 3});
        // Read permission is granted just before the crop result arrives, so the upload can read
        // the cropped file.
        shadowOf(settings.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        try {
            shadowOf(settings).receiveResult(crop, Activity.RESULT_OK, null);
            assertTrue(AppHost.waitFor(() -> !face.equals(user(10004).optString("face")), 8000));
            // Reading the new address and comparing its bytes with the three written shows that
            // the content was uploaded, not only that the address changed.
            try (InputStream served = new URL(user(10004).getString("face")).openStream()) {
                assertArrayEquals(new byte[] {1, 2, 3}, served.readAllBytes());
            }
        } finally {
            user(10004).put("face", face);
        }
    }

    @Test
    public void theStoreShowsMyBalance() throws Exception {
        LiveRoomHost.login("bob", "bob-pass", 10002);
        MineActivity me = open(MineActivity.class, null);
        assertTrue(AppHost.waitFor(() -> me.findViewById(R.id.tv_store) != null, 8000));
        me.findViewById(R.id.tv_store).performClick();
        // started() takes the intent from the store click, so the store opens with exactly what
        // the Me tab sent.
        PaySwitchActivity store = open(PaySwitchActivity.class, started(me, PaySwitchActivity.class));
        TextView balance = store.findViewById(R.id.coinBalance);
        long coins = user(10002).getLong("coins");
        assertEquals(String.valueOf(coins), balance.getText().toString());

        // the web shop credits 500 coins, and its page comes back done
        store.findViewById(R.id.item_pay_way_other).performClick();
        Intent web = shadowOf(store).getNextStartedActivityForResult().intent;
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The server record is credited before RESULT_OK comes back, so the balance the store
        // shows afterwards must read coins + 500; a seeded 1200, for example, must show 1700.
        user(10002).put("coins", coins + 500);
        shadowOf(store).receiveResult(web, Activity.RESULT_OK, null);
        assertTrue(AppHost.waitFor(() -> String.valueOf(coins + 500).equals(balance.getText().toString()), 8000));
    }

    @Test
    public void claimADailyTaskOnceItIsDone() throws Exception {
        LiveRoomHost.login("alice", "alice-pass", 10001);
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), SingerTaskActivity.class);
        // singer_id selects whose tasks are listed; here it is the logged-in user's own uid.
        intent.putExtra("singer_id", 10001);
        ActivityController<SingerTaskActivity> first = Robolectric.buildActivity(SingerTaskActivity.class, intent).setup();
        ListView tasks = first.get().findViewById(R.id.lv_task);
        assertTrue(AppHost.waitFor(() -> tasks.getChildCount() == 3, 8000));
        assertFalse(tasks.getChildAt(2).findViewById(R.id.btn_task_claim).isEnabled()); // two new fans today: not yet

        // Two records whose follows hold 10001 are appended to the plugins' users array; the third
        // task counts them as new fans.
        JSONArray users = stub.rcshow.Server.data().getJSONObject("plugins").getJSONArray("users");
        for (long fan : new long[] {10003, 10004}) {
            users.put(new org.json.JSONObject().put("uid", fan).put("follows", new JSONArray().put(10001)));
        }
        long coins = user(10001).getLong("coins");
        // The first screen is destroyed and a new one opened with the same intent, so the task
        // list is fetched again after the follows were added.
        first.pause().stop().destroy(); // back, and in again
        SingerTaskActivity again = open(SingerTaskActivity.class, intent);
        ListView now = again.findViewById(R.id.lv_task);
        assertTrue(AppHost.waitFor(() -> now.getChildCount() == 3 && now.getChildAt(2).findViewById(R.id.btn_task_claim).isEnabled(), 8000));
        now.getChildAt(2).findViewById(R.id.btn_task_claim).performClick();
        awaitTip(again.getString(R.string.singer_task_get_reward_success));
        // The claim is worth 30 coins on the server record: a balance of c before becomes c + 30.
        assertEquals(coins + 30, user(10001).getLong("coins"));
        assertTrue(AppHost.waitFor(() -> !now.getChildAt(2).findViewById(R.id.btn_task_claim).isEnabled(), 8000));
        // Removing the last element twice takes off the two records appended above.
        users.remove(users.length() - 1); // the two fans' records go, as other tests know Alice's fans
        users.remove(users.length() - 1);
    }

    @Test
    public void mainFrameOffersTheNewVersion() throws Exception {
        LiveRoomHost.login("bob", "bob-pass", 10002);
        open(MainFrame.class, null);
        // the first tab's screen, as the frame shows it (Robolectric runs no tab activity itself)
        android.support.v4.app.FragmentActivity main = open(rc.letshow.ui.im.VoiceRoomEntryActivity.class, null);
        // A one-element array lets the lambda keep the fragment it found, since a lambda cannot
        // assign a local variable.
        android.support.v4.app.Fragment[] update = new android.support.v4.app.Fragment[1];
        assertTrue(AppHost.waitFor(() -> (update[0] = main.getSupportFragmentManager().findFragmentByTag("update")) != null
                && update[0].getView() != null, 8000));
        TextView version = update[0].getView().findViewById(R.id.tv_version);
        // Only the ending of the version text is compared, and the actual text is the failure
        // message.
        assertTrue(version.getText().toString(), version.getText().toString().endsWith("V3.5.146"));
        update[0].getView().findViewById(R.id.btn_cancel).performClick(); // not now
        // Cancelling must remove the fragment, which is seen as its "update" tag no longer
        // resolving.
        assertTrue(AppHost.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("update") == null, 5000));
    }
}

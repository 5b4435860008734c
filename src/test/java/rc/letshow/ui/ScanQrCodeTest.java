/*
 * Opens the QR scanner from the friends screen's action-bar menu, then hands decoded texts to a
 * fresh scanner built from the same intent each time by calling barcodeResult directly. Plain text
 * must raise the unsupported tip and keep scanning. An add-friend code must start a friend search
 * for the account in its data parameter. A room code must finish the scanner and enter the given
 * cid, and a login code confirmed twice must succeed once and then report an error. toast() reads
 * the message view of the latest tip, and @After closes the room.
 */
package rc.letshow.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import rc.letshow.AppData;
import rc.letshow.AppHost;
import rc.letshow.TestApp;
import rc.letshow.ui.dialog.AlertDialog;
import rc.letshow.ui.im.ImFriendsActivity;
import rc.letshow.ui.im.SearchFriendsActivity;
import rc.letshow.ui.room.LiveRoomHost;

/** The QR scan, started from the Friends tab's "+" menu; the camera's part hands it decoded texts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ScanQrCodeTest {
    /**
     * Prefix of every app code the test builds; the kind of code follows f=, then &-separated
     * parameters.
     */
    private static final String SITE = "http://s.livestage.example/?f=";

    @After
    public void leave() {
        LiveRoomHost.close();
    }

    private static ScanQrCodeActivity scan(Intent intent, String text) {
        ScanQrCodeActivity scan = Robolectric.buildActivity(ScanQrCodeActivity.class, intent).setup().get();
        // The zxing Result carries only the text and the QR_CODE format, with null raw bytes,
        // points and image.
        scan.barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
        AppHost.waitFor(() -> false, 300);
        return scan;
    }

    /** The text of the app's latest tip (TipHelper's own toast view). */
    private static String toast() {
        android.widget.Toast toast = ShadowToast.getLatestToast();
        // The message is read by the share module's resource id because the tip uses its own view;
        // null means no toast was shown.
        return toast == null ? null : ((TextView) toast.getView().findViewById(rc.share.R.id.message)).getText().toString();
    }

    @Test
    public void scannedCodesAddAFriendOpenARoomAndLogInAnotherDevice() throws Exception {
        LiveRoomHost.login("bob", "bob-pass", 10002);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ImFriendsActivity friends = Robolectric.buildActivity(ImFriendsActivity.class).setup().get();
        friends.findViewById(R.id.actionbar_right).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.btn_scan_qr_code).performClick();
        Intent intent = shadowOf(friends).getNextStartedActivity();
        assertEquals(ScanQrCodeActivity.class.getName(), intent.getComponent().getClassName());

        // plain text is no code of the app's: it says so and scans on
        ScanQrCodeActivity scan = scan(intent, "hello there");
        assertEquals(scan.getString(R.string.tips_qr_code_unsupport), toast());
        // Not finishing means the scanner stays open for another scan.
        assertTrue(!scan.isFinishing());

        // an add-friend code searches for that account
        scan = scan(intent, SITE + "addFriend&data=carol");
        Intent search = shadowOf(scan).getNextStartedActivity();
        assertEquals("carol", search.getStringExtra(SearchFriendsActivity.SEARCH_CONTENT));
        ListView results = Robolectric.buildActivity(SearchFriendsActivity.class, search).setup().get()
                .findViewById(R.id.im_search_results);
        // Exactly one search result is expected for the account named in the code.
        assertTrue(AppHost.waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1, 5000));
        assertTrue(scan.isFinishing());

        // a room link enters that show
        scan = scan(intent, SITE + "liveRoom&uid=10001&sid=20001&cid=30001");
        assertTrue(scan.isFinishing());
        // Only the state and the cid are checked, though the code also carries a uid and a sid.
        assertTrue(AppHost.waitFor(() -> AppData.getInstance().getChannelData().state == 3
                && AppData.getInstance().getChannelData().cid == 30001, 8000));

        // a login code is confirmed with the server once
        for (int i = 0; i < 2; i++) {
            // The same login code is scanned twice: the first confirm must succeed and finish the
            // scanner, and the second must get the confirm-error tip and leave it open, so the
            // server accepts a code only once.
            scan = scan(intent, SITE + "login&data=web-login-7f3a");
            // The confirm dialog is found by the "update" tag, the same tag the other screens'
            // dialogs use in these tests.
            AlertDialog confirm = (AlertDialog) scan.getSupportFragmentManager().findFragmentByTag("update");
            confirm.getView().findViewById(R.id.btn_confirm).performClick();
            String result = scan.getString(i == 0 ? R.string.qr_code_login_success : R.string.qr_code_login_confirm_error);
            assertTrue(AppHost.waitFor(() -> result.equals(toast()), 5000));
            assertEquals(i == 0, scan.isFinishing());
        }
    }
}

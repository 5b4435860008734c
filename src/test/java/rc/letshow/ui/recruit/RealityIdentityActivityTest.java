package rc.letshow.ui.recruit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import rc.letshow.AppHost;
import rc.letshow.TestApp;
import rc.letshow.ui.R;
import rc.letshow.ui.room.LiveRoomHost;
import stub.http.HttpStandIn;

/** Becoming a singer, the identity step: the name, the id number and a photo of it go up for review. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class RealityIdentityActivityTest {

    @Test
    public void theIdentityAndItsPhotoGoUpForReview() throws Exception {
        LiveRoomHost.login("bob@accounts.example", "bob-pass", 10002);
        // The permission is granted on the application's shadow before the activity is built, so
        // permission checks made while reading the photo file pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        RealityIdentityActivity screen = Robolectric.buildActivity(RealityIdentityActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.edt_real_name)).setText("Bob Example");
        ((EditText) screen.findViewById(R.id.edt_idcard_number)).setText("A123456789");
        File photo = new File(screen.getCacheDir(), "id.png");
        // Files.copy without REPLACE_EXISTING throws if id.png already exists, so the cache
        // directory must not already hold that file.
        Files.copy(Paths.get("stubs/server/files/avatar/10002.png"), photo.toPath());
        screen.onPhotoResult(Uri.fromFile(photo)); // what the photo picker hands back

        screen.findViewById(R.id.btn_submit).performClick();
        View waiting = screen.findViewById(R.id.box_wait);
        assertTrue(AppHost.waitFor(() -> waiting.getVisibility() == View.VISIBLE, 8000));
        // Reads the second user record under the data's lock; after the submit its authStatus must
        // be 2.
        synchronized (HttpStandIn.data()) {
            assertEquals(2, HttpStandIn.data().getJSONArray("users").getJSONObject(1).getInt("authStatus"));
        }
    }
}

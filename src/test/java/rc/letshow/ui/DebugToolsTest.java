/*
 * Checks two developer features: the debug screen reached from the Settings title, and the
 * launcher shortcut sent at start. Five taps on the Settings title start DebugActivity, whose two
 * CheckBoxes set the live net speed flag in DebugManager and the local server flag in Configure. A
 * second DebugActivity built from the same intent must show both boxes checked, read back from
 * that stored state. Both switches are turned off again before the test ends, so later tests start
 * with them off. The second test enables shortcut creation, builds Splash, and looks for both
 * launcher shortcut broadcasts and the matching permissions requested in the manifest.
 */
package rc.letshow.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import rc.letshow.AppHost;
import rc.letshow.AppStart;
import rc.letshow.Configure;
import rc.letshow.TestApp;
import rc.letshow.manager.DebugManager;
import rc.letshow.ui.room.LiveRoomHost;

/** The debug screen's switches (Settings title tapped five times) and the launcher shortcut. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class DebugToolsTest {

    @Test
    public void theDebugSwitchesAreStoredAndShown() throws Exception {
        // A login is needed before Settings is opened.
        LiveRoomHost.login("bob@accounts.example", "bob-pass", 10002);
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = screen.get();
        // Five taps on the title are what start the debug screen.
        for (int i = 0; i < 5; i++) {
            settings.findViewById(R.id.actionbar_title).performClick();
        }
        Intent debug = shadowOf(settings).getNextStartedActivity();
        List<CheckBox> switches = switches(Robolectric.buildActivity(DebugActivity.class, debug).setup().get());
        // The test relies on index 0 being the net speed switch and index 1 the local server
        // switch, in the order the collect helper finds them.
        assertEquals(2, switches.size());
        switches.get(0).performClick();
        assertTrue(DebugManager.getInstance().isShowLiveNetSpeedInfo());
        // the local server is only stored here (it is read at the next start), and turned off again
        switches.get(1).performClick();
        assertTrue(Configure.ins().isUseLocalServer());
        // A new instance shows the stored state, not state left behind by the first screen.
        List<CheckBox> shown = switches(Robolectric.buildActivity(DebugActivity.class, debug).setup().get());
        assertTrue(shown.get(0).isChecked() && shown.get(1).isChecked());
        // Turned off in reverse order, so both flags are off when the test ends.
        shown.get(1).performClick();
        assertFalse(Configure.ins().isUseLocalServer());
        shown.get(0).performClick();
        screen.pause().stop().destroy();
    }

    @Test
    public void theStartPutsTheShortcutOnTheLauncher() throws Exception {
        AppHost.start();
        Configure.ins().setEnableCreateShortCut(true); // a fresh install's (Configure outlives a test; earlier starts cleared it)
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
        List<String> sent = new ArrayList<>();
        // All broadcasts the application sent during Splash's setup are collected. Only their
        // actions are compared, and their order is not checked.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            sent.add(i.getAction());
        }
        assertTrue(sent.containsAll(Arrays.asList("com.android.launcher.action.UNINSTALL_SHORTCUT",
                "com.android.launcher.action.INSTALL_SHORTCUT")));
        // Reads the permissions the package requests; both launcher shortcut permissions must be
        // among them.
        List<String> asked = Arrays.asList(RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
                RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        assertTrue(asked.containsAll(Arrays.asList("com.android.launcher.permission.INSTALL_SHORTCUT",
                "com.android.launcher.permission.UNINSTALL_SHORTCUT")));
        splash.pause().stop().destroy();
    }

    /**
     * Gathers every CheckBox under the window's decor view through AppStart.collect, filling the
     * list in the order that helper finds them.
     */
    private static List<CheckBox> switches(DebugActivity a) {
        List<CheckBox> found = new ArrayList<>();
        AppStart.collect(a.getWindow().getDecorView(), CheckBox.class, found);
        return found;
    }
}

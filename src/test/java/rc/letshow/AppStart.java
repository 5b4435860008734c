/*
 * Drives the app from its launcher intent to the logged-in main screen under Robolectric, as one
 * test plus static helpers that other tests reuse. logIn chains build and next: build creates and
 * resumes an activity and records its controller in the shared built list, and next polls the
 * started-activity queues until the expected class appears and then builds it. show is gated by
 * the static screens flag; it lays the window out at 480x800, writes a numbered PNG and prints the
 * shown texts, using collect to walk the view tree. close destroys what build recorded and empties
 * the list.
 */
package rc.letshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import rc.letshow.ui.HomeActivity;
import rc.letshow.ui.LoginActivity;
import rc.letshow.ui.MainFrame;
import rc.letshow.ui.MineActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.Splash;
import rc.letshow.ui.im.ImFriendsActivity;
import rc.letshow.ui.im.ImMessageActivity;
import rc.letshow.ui.im.VoiceRoomEntryActivity;
import stub.http.HttpStandIn;

/**
 * The app's start, with Robolectric as its host (README, "Start"): the server stand-ins come up,
 * then the AppApplication of the manifest, then the manifest's launcher activity; from there a
 * user with no stored login goes through the guide and the login panel, logs in with an account
 * of stubs/server/seed.json and reaches MainFrame. Each screen is drawn to target/screens/ and its
 * visible texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppStart {
    /**
     * Counter for the PNG names, raised before use so the first screen is numbered 01; it is
     * static and never reset here.
     */
    private static int shot;
    /**
     * False by default, so show does nothing for callers that never set it; in this file only
     * startLogInAndReachMainFrame sets it.
     */
    private static boolean screens;
    /**
     * Controllers of every activity build() made, in creation order; close() walks it backwards
     * and then clears it.
     */
    private static final List<ActivityController<? extends Activity>> built = new ArrayList<>();

    @BeforeClass
    public static void standIns() {
        HttpStandIn.start();
    }

    @Test
    public void startLogInAndReachMainFrame() {
        // The permissions are granted on the shadow application before the launcher activity is
        // built, so every activity started afterwards finds them already held.
        AppApplication app = AppHost.start();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Resolved through the package manager as a launcher would; the assertion pins the
        // manifest's launcher activity to Splash.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Splash.class.getName(), launch.getComponent().getClassName());
        // From here on show() writes PNGs and prints texts.
        screens = true;
        MainFrame main = logIn(launch, "bob", "bob-pass");
        show(main, "main");
        // the five tabs; Robolectric does not run a TabHost's child activities, so each tab's
        // activity is started here as the tab would start it
        TabHost tabs = main.getTabHost();
        List<String> tags = new ArrayList<>();
        Class<?>[] tabActivities = {HomeActivity.class, VoiceRoomEntryActivity.class, ImMessageActivity.class,
                ImFriendsActivity.class, MineActivity.class};
        // The index i drives both setCurrentTab and tabActivities, so the two orders must match;
        // the tags collected here are compared below with the five labels.
        for (int i = 0; i < tabActivities.length; i++) {
            tabs.setCurrentTab(i);
            tags.add(tabs.getCurrentTabTag());
            // asSubclass turns the Class<?> into the Class<? extends Activity> that buildActivity
            // takes; these tab activities are not added to built, so close() does not end them.
            Activity tab = Robolectric.buildActivity(tabActivities[i].asSubclass(Activity.class)).setup().get();
            // A condition that never holds makes waitFor wait the full 300 ms, giving the tab time
            // to load before its shot.
            AppHost.waitFor(() -> false, 300);
            show(tab, "tab-" + i);
        }
        // The expected tags are the label strings in tab order; a tab added or moved in MainFrame
        // changes this list.
        assertEquals(Arrays.asList(main.getString(R.string.tab_home), main.getString(R.string.voice_session),
                main.getString(R.string.message), main.getString(R.string.friends), main.getString(R.string.tab_me)), tags);
    }

    /**
     * From the launcher's Splash started with `launch`: the guide, the login panel and the account
     * login; returns MainFrame, created as the host would (its tabs' activities are not).
     */
    public static MainFrame logIn(Intent launch, String user, String password) {
        // Built through build(), so close() also ends the Splash.
        Splash splash = build(Splash.class, launch);
        show(splash, "splash");

        // Looked up once; the lambdas below check its visibility on every poll.
        View loginWays = splash.findViewById(R.id.login_ways_layout);
        // a fresh install shows the guide first: the user swipes to its last page and taps it
        AppHost.waitFor(() -> loginWays.isShown() || guidePages(splash) != null, 5000);
        ViewGroup guide = guidePages(splash);
        if (guide != null) {
            show(splash, "guide");
            // getChildCount() - 1 picks the pager's last attached child, which is clicked
            // directly.
            guide.getChildAt(guide.getChildCount() - 1).performClick();
        }
        // Fails the test if the panel is not shown within 5 s.
        assertTrue("login panel", AppHost.waitFor(loginWays::isShown, 5000));
        AppHost.waitFor(() -> false, 400); // the panel slides up
        show(splash, "login-panel");

        // next() then waits for the intent that this click starts.
        splash.findViewById(R.id.login_way_rc).performClick();
        LoginActivity login = (LoginActivity) next(splash, LoginActivity.class);
        show(login, "login");
        ((EditText) login.findViewById(R.id.user_name)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        // next builds exactly the class it was given, so this cast matches.
        return (MainFrame) next(login, MainFrame.class);
    }

    /**
     * Returns the first ViewPager found depth first under frag_content, or null when that
     * container is missing, hidden or holds no pager.
     */
    private static ViewGroup guidePages(Activity a) {
        View content = a.findViewById(R.id.frag_content);
        if (content == null || !content.isShown()) {
            return null;
        }
        List<android.support.v4.view.ViewPager> pagers = new ArrayList<>();
        collect(content, android.support.v4.view.ViewPager.class, pagers);
        return pagers.isEmpty() ? null : pagers.get(0);
    }

    /** The activity that `from` started, created and resumed as the host would. */
    public static Activity next(Activity from, Class<? extends Activity> expected) {
        // A one-element array lets the lambda keep the intent it finds.
        final Intent[] started = new Intent[1];
        AppHost.waitFor(() -> {
            // The application's queue is polled first, then the activity's; getNextStartedActivity
            // removes the intent it returns, so an intent for another class is dropped and not
            // seen again.
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (i == null) {
                i = shadowOf(from).getNextStartedActivity();
            }
            // An intent without a component, or for another class, leaves started[0] null and
            // polling goes on for up to 10 s.
            if (i != null && i.getComponent() != null
                    && i.getComponent().getClassName().equals(expected.getName())) {
                started[0] = i;
            }
            return started[0] != null;
        }, 10000);
        assertNotNull(expected.getSimpleName() + " started", started[0]);
        // The found intent is passed on so the new activity gets its extras.
        return build(expected, started[0]);
    }

    /** Creates and resumes the activity as the host would; close() ends it. */
    public static <T extends Activity> T build(Class<T> type, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible in that order.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        built.add(controller);
        return controller.get();
    }

    /** A test's end: the activities that build() made are destroyed, the last first. */
    public static void close() {
        // Last built first, so an activity ends before the one that started it; activities the app
        // already destroyed are skipped.
        for (int i = built.size() - 1; i >= 0; i--) {
            if (!built.get(i).get().isDestroyed()) {
                built.get(i).pause().stop().destroy();
            }
        }
        // Emptied so the next test starts with no recorded controllers.
        built.clear();
    }

    /** Draws the window into target/screens/ and prints the texts it shows. */
    private static void show(Activity a, String name) {
        // No file and no output until the screens flag is set.
        if (!screens) {
            return;
        }
        View root = a.getWindow().getDecorView();
        // A fixed 480x800 layout gives every PNG the same size whatever screen the run is
        // configured with.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        // With GraphicsMode NATIVE on this class, drawing the decor view into the bitmap produces
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // The mkdirs result is ignored; an existing directory is fine.
        dir.mkdirs();
        // Names sort in capture order, e.g. the fifth shot named login becomes 05-login.png.
        File file = new File(dir, String.format("%02d-%s.png", ++shot, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            // Any write failure ends the test as an IllegalStateException.
            throw new IllegalStateException(e);
        }
        List<TextView> texts = new ArrayList<>();
        collect(root, TextView.class, texts);
        StringBuilder sb = new StringBuilder("[screen] " + file.getName() + ":");
        for (TextView t : texts) {
            // Only shown, non-empty texts are printed, each after " | ", giving a line like
            // "[screen] 01-splash.png: | A | B".
            if (t.isShown() && t.getText().length() > 0) {
                sb.append(" | ").append(t.getText());
            }
        }
        System.out.println(sb);
    }

    /**
     * Adds v itself and then its descendants, depth first in child order, to out; a matching
     * ViewGroup is searched inside as well.
     */
    public static <T> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) {
            out.add(type.cast(v));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), type, out);
            }
        }
    }
}

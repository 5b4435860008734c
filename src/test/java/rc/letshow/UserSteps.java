/*
 * Static helpers that job tests call to drive screens as a user does and to read what the app
 * shows. open records each controller in OPENED, and closeAll at a test's end destroys them and
 * logs the user out. text, find and tap walk the view tree depth first; tip, confirm and started
 * poll through AppHost.waitFor and fail the test with an assertion when the wait runs out.
 */
package rc.letshow;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import rc.letshow.ui.dialog.AlertDialog;

/** What a user sees and taps, for the job tests: the screen opened, tips, the app's dialogs. */
public final class UserSteps {
    /**
     * Only static helpers; no instances.
     */
    private UserSteps() {
    }

    /**
     * Static, so it outlives a test; only closeAll empties it.
     */
    private static final List<ActivityController<?>> OPENED = new ArrayList<>();

    /** The screen as the app starts it (created, started and resumed); closeAll() ends it. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        // A null intent becomes an explicit intent for type on the application context.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent == null
                ? new Intent(RuntimeEnvironment.getApplication(), type) : intent).setup();
        OPENED.add(screen);
        return screen.get();
    }

    /**
     * A test's end: the screens it opened close and its user logs out, so none still listens in
     * the next test, and that one finds no contacts or requests of this user.
     */
    public static void closeAll() {
        // Ended in the order they were opened; screens the app already destroyed are skipped.
        for (ActivityController<?> screen : OPENED) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        OPENED.clear();
        // Logs out only when the stored uid is positive.
        if (AppData.getInstance().getClientData().getTokenInfo().uid > 0) {
            rc.letshow.controller.LoginController.getInstance().logout();
        }
    }

    /** The text of the last tip (TipHelper's toast), or "" when none showed. */
    public static String tip() {
        // Null when no toast has shown, which gives "".
        if (ShadowToast.getLatestToast() == null) {
            return "";
        }
        // Reads the TextView with rc.share's message id inside the toast's own view.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(rc.share.R.id.message)).getText().toString();
    }

    /** Waits for a tip with this text. */
    public static void awaitTip(String text) {
        // The failure message shows both the wanted text and the last tip seen.
        assertTrue("tip " + text + ", was " + tip(), AppHost.waitFor(() -> text.equals(tip()), 8000));
    }

    /** Taps the confirm button of the app's alert that the screen shows. */
    public static void confirm(FragmentActivity a) {
        // A one-element array lets the lambda keep the dialog it finds.
        AlertDialog[] shown = new AlertDialog[1];
        assertTrue("alert", AppHost.waitFor(() -> {
            for (Fragment f : a.getSupportFragmentManager().getFragments()) {
                // Keeps the last AlertDialog whose view exists, so a dialog fragment without a
                // view does not count; once found, a match stays across polls.
                shown[0] = f instanceof AlertDialog && f.getView() != null ? (AlertDialog) f : shown[0];
            }
            return shown[0] != null;
        }, 5000));
        // Clicks the dialog's confirm button by its id.
        shown[0].getView().findViewById(rc.letshow.ui.R.id.btn_confirm).performClick();
    }

    /** The screen of that type that a tap on `from` started (the app starts some from the application). */
    public static Intent started(Activity from, Class<? extends Activity> type) {
        Intent[] next = new Intent[1];
        assertTrue(type.getSimpleName() + " started", AppHost.waitFor(() -> {
            // The activity's queue comes before the application's; each call removes the intent it
            // returns, so intents for other screens are dropped while waiting.
            next[0] = shadowOf(from).getNextStartedActivity();
            if (next[0] == null) {
                next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            return next[0] != null && type.getName().equals(next[0].getComponent().getClassName());
        }, 5000));
        // Returns the intent only; the caller opens the screen, for instance with open().
        return next[0];
    }

    /** The content of the pop-up menu shown last. */
    public static View popup() {
        // Robolectric keeps the PopupWindow shown most recently; this returns its content view.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** The first view of that type under root, depth first. */
    public static <T extends View> T find(View root, Class<T> type) {
        // root itself counts, so find(v, v.getClass()) returns v; children are searched in order
        // and the first match wins.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The shown text view under root that reads text, or null. */
    public static TextView text(View root, String text) {
        // Exact, case-sensitive match on the whole text of a shown TextView.
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = text(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Waits for the text under root, then taps it where it takes taps (the text, a view or a list row holding it). */
    public static void tap(View root, String text) {
        // Searches again after the wait, since the view found inside the lambda is not kept.
        assertTrue("shows " + text, AppHost.waitFor(() -> text(root, text) != null, 8000));
        View v = text(root, text);
        // Climbs from the text toward the root until a view with a click listener; if an
        // AdapterView is reached first, the row below it gets an item click at its position. A
        // name inside a list row with no listeners is thus clicked as that row; when no view has a
        // listener, the topmost view reached is clicked.
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                list.performItemClick(v, list.getPositionForView(v), 0);
                return;
            }
            v = (View) v.getParent();
        }
        v.performClick();
    }

    /** Logs out whoever is logged in, as switching accounts does, then logs this account in (LiveRoomHost). */
    public static void login(String account, String password, long uid) throws ReflectiveOperationException {
        // Starts the app first so the controllers exist; the logout makes LiveRoomHost.login begin
        // with no session, whatever an earlier test left.
        AppHost.start();
        rc.letshow.controller.LoginController.getInstance().logout();
        rc.letshow.ui.room.LiveRoomHost.login(account, password, uid);
    }

    /** The server stand-ins' record of a user. */
    public static JSONObject user(long uid) {
        // Linear search of the "users" array; returns null when no entry has that uid, and an
        // entry without uid reads as 0.
        JSONArray users = stub.rcshow.Server.data().optJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.optJSONObject(i).optLong("uid") == uid) {
                return users.optJSONObject(i);
            }
        }
        return null;
    }
}

/*
 * Walks a user from a search query to a program room's page and then to its contributors' list,
 * all under Robolectric. Started activities are not launched on their own here. After each click
 * the test reads the next started Intent and builds a FragmentHolderActivity from it by hand. The
 * recursive find helper locates views by type and optional text across the whole tree.
 * AppHost.waitFor polls because search results and page data arrive asynchronously.
 */
package rc.letshow.ui.search;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import rc.letshow.AppHost;
import rc.letshow.TestApp;
import rc.letshow.ui.FragmentHolderActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.component.AvatarView;
import rc.letshow.ui.room.LiveRoomHost;

/** A program room: found by search, its page (singers, top contributors) and its contributors' list. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class SearchControllerTest {

    /**
     * Depth-first search that returns the first view that is an instance of type and, when text is
     * non-null, whose text contains it. The cast to TextView means text may only be given together
     * with a TextView type. With null text any instance matches, as used for the AvatarView.
     * Returns null when nothing in the tree matches.
     */
    private static View find(View v, Class<?> type, String text) {
        if (type.isInstance(v) && (text == null || ((TextView) v).getText().toString().contains(text))) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static FragmentHolderActivity opened(Activity from) {
        // The Intent may be recorded on the application or on the starting activity, so the
        // application's queue is tried first and the activity's is the fallback. Reading
        // getNextStartedActivity removes the Intent from that queue.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(FragmentHolderActivity.class, next != null ? next : shadowOf(from).getNextStartedActivity()).setup().get();
    }

    @Test
    public void aProgramRoomIsFoundAndShowsItsSingersAndContributors() throws Exception {
        LiveRoomHost.login("bob@accounts.example", "bob-pass", 10002);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.search_content_et)).setText("friday");
        search.findViewById(R.id.search_go_btn).performClick();
        ListView results = (ListView) search.findViewById(R.id.search_listview);
        // Two result rows are expected, and the row at index 1 is the program room checked below.
        assertTrue(AppHost.waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 2, 8000));
        View row = results.getAdapter().getView(1, null, results);
        assertTrue(find(row, TextView.class, "Friday night stage") != null);

        // The avatar inside the row is clicked, rather than the row itself, to open the room's
        // page.
        find(row, AvatarView.class, null).performClick();
        FragmentHolderActivity page = opened(search);
        View root = page.getWindow().getDecorView();
        // The page is ready only when its description, both singers and a contributor in the rank
        // box have all appeared.
        assertTrue(AppHost.waitFor(() -> find(root, TextView.class, "Two singers, one stage") != null
                && ((ListView) page.findViewById(R.id.singer_list)).getAdapter().getCount() == 2
                && find(page.findViewById(R.id.box_rank), TextView.class, "Bob") != null, 8000));

        page.findViewById(R.id.contribution_list).performClick();
        // The contributors' list opens from the page in the same way, so it is built from the
        // Intent the page started.
        View list = opened(page).getWindow().getDecorView();
        assertTrue(AppHost.waitFor(() -> find(list, TextView.class, "Dave") != null, 8000));
    }
}

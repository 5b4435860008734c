/*
 * Drives the app's friend screens end to end against the stub server and checks the server-side
 * user records after each step. Each test logs in through UserSteps, opens one screen, taps its
 * views and polls with AppHost.waitFor until the server or ContactListManager shows the result.
 * The helper has() reads a user's list from the server record, and input() fills the text page a
 * screen lays over itself. Any screens a test leaves open are closed after it, so every test
 * starts from a fresh screen stack.
 */
package rc.letshow.ui.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rc.letshow.UserSteps.awaitTip;
import static rc.letshow.UserSteps.confirm;
import static rc.letshow.UserSteps.find;
import static rc.letshow.UserSteps.open;
import static rc.letshow.UserSteps.popup;
import static rc.letshow.UserSteps.started;
import static rc.letshow.UserSteps.user;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rc.letshow.AppHost;
import rc.letshow.TestApp;
import rc.letshow.UserSteps;
import rc.letshow.ui.R;
import rc.letshow.ui.UserActivity;
import rc.letshow.ui.im.utils.ContactListManager;

/**
 * The friends jobs: find a user and ask to be friends, their profile with remark, removal
 * and black list, incoming requests, groups and local search, the conversation list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class FriendJobsTest {

    /**
     * Runs after every test, including failed ones, so no activity from one test is still open
     * when the next one logs in.
     */
    @After
    public void closeScreens() {
        UserSteps.closeAll();
    }

    /**
     * Reports whether member is in the named JSON array of user uid's server record, as
     * UserSteps.user returns it.
     */
    private static boolean has(long uid, String list, long member) {
        JSONArray a = user(uid).optJSONArray(list);
        // A missing list makes optJSONArray return null, which the loop condition treats as empty,
        // so the result is false rather than an exception.
        for (int i = 0; a != null && i < a.length(); i++) {
            if (a.optLong(i) == member) {
                return true;
            }
        }
        return false;
    }

    /** Types into the input page that the screen laid over itself, and taps OK. */
    private static void input(FragmentActivity a, String text) {
        // Commits the fragment transaction the tap queued, so the input page is in the manager
        // before it is looked up.
        a.getSupportFragmentManager().executePendingTransactions();
        Fragment page = a.getSupportFragmentManager().findFragmentByTag("inputFragment");
        // Falls back to the most recently added fragment when none carries the "inputFragment"
        // tag; with no fragments at all, get(-1) throws IndexOutOfBoundsException.
        View root = page != null ? page.getView() : a.getSupportFragmentManager().getFragments()
                .get(a.getSupportFragmentManager().getFragments().size() - 1).getView();
        find(root, EditText.class).setText(text);
        // The page's right action bar control confirms the text, just as OK would on screen.
        root.findViewById(R.id.actionbar_right).performClick();
    }

    @Test
    public void findAUserBefriendRemarkRemoveAndBlackList() throws Exception {
        // Dave is user 10004, Bob 10002, Carol 10003 and Alice 10001 throughout these tests.
        UserSteps.login("dave", "dave-pass", 10004);
        SearchFriendsActivity search = open(SearchFriendsActivity.class, null);
        TextView go = search.findViewById(R.id.actionbar_right);
        go.performClick();
        // Searching with an empty field must only raise the search_empty tip, with no request
        // made.
        awaitTip(search.getString(R.string.search_empty));
        ((EditText) search.findViewById(R.id.im_search_friends_et)).setText("nobody_here");
        go.performClick();
        // A name that matches no user must show the empty view within 8 seconds.
        assertTrue(AppHost.waitFor(() -> search.findViewById(R.id.im_search_empty).isShown(), 8000));
        // Taps the screen's return control before the next search; the same activity stays in use
        // afterwards.
        search.findViewById(R.id.actionbar_return).performClick();
        ((EditText) search.findViewById(R.id.im_search_friends_et)).setText("bob");
        go.performClick();
        ListView results = search.findViewById(R.id.im_search_results);
        // Exactly one row is expected for "bob", and its name view must read "Bob".
        assertTrue(AppHost.waitFor(() -> results.isShown() && results.getChildCount() == 1, 8000));
        assertEquals("Bob", ((TextView) results.getChildAt(0).findViewById(R.id.im_shfriend_item_name)).getText().toString());
        results.getChildAt(0).findViewById(R.id.im_shfriend_item_accept).performClick();
        // The accept control starts ValidateFriends for a result; its intent is taken from the
        // shadow and the activity is built by hand.
        ValidateFriends ask = open(ValidateFriends.class, shadowOf(search).getNextStartedActivityForResult().intent);
        ((EditText) ask.findViewById(R.id.im_validate_friends_et)).setText("Hi Bob");
        ask.findViewById(R.id.tv_title_right).performClick();
        // Passes only when both the server record and the local ContactListManager hold Bob as
        // Dave's friend.
        assertTrue(AppHost.waitFor(() -> has(10004, "friends", 10002) && ContactListManager.ins().isMyFriend(10002), 8000));
        // The friendship is stored on both sides, so Bob's record lists Dave as well.
        assertTrue(has(10002, "friends", 10004));

        // Bob's profile, from the search result's avatar, once his info is in (a second
        // PGetBaseInfo while one runs is dropped: TaskManager keeps one task per id, 4004)
        assertTrue(AppHost.waitFor(() -> "Bob".equals(rc.letshow.manager.UserInfoManager.getInstance().getCacheBaseInfo(10002).getNick()), 8000));
        results.getChildAt(0).findViewById(R.id.im_shfriend_item_icon).performClick();
        // started() returns the intent the search screen fired for UserActivity, which open() then
        // builds.
        UserActivity profile = open(UserActivity.class, started(search, UserActivity.class));
        // The profile fills tv_id asynchronously, so the test waits until it shows Bob's id.
        assertTrue(AppHost.waitFor(() -> profile.findViewById(R.id.tv_id) != null
                && "10002".equals(((TextView) profile.findViewById(R.id.tv_id)).getText().toString()), 8000));
        profile.findViewById(R.id.box_remark).performClick();
        // Tapping the remark box lays the input page over the profile, and input() types the new
        // remark and confirms it.
        input(profile, "Bobby");
        // Remarks are kept on Dave's record as an object keyed by the friend's uid as a string,
        // here "10002" mapped to "Bobby".
        assertTrue(AppHost.waitFor(() -> "Bobby".equals(user(10004).optJSONObject("remarks").optString("10002")), 8000));
        assertEquals("Bobby", ((TextView) profile.findViewById(R.id.tv_remark)).getText().toString());

        profile.findViewById(R.id.iv_title_right).performClick();
        popup().findViewById(R.id.btn_2).performClick(); // delete the friend
        // The delete and black-list menu items both ask for confirmation before anything is sent.
        confirm(profile);
        // Only Dave's list is checked after the delete; the black-list step then runs on the same
        // profile screen.
        assertTrue(AppHost.waitFor(() -> !has(10004, "friends", 10002), 8000));
        profile.findViewById(R.id.iv_title_right).performClick();
        popup().findViewById(R.id.btn_1).performClick(); // black list
        confirm(profile);
        // The success tip is awaited first, and only then is the server black list read.
        awaitTip(profile.getString(R.string.add_blacklist_success));
        assertTrue(has(10004, "blacklist", 10002));
    }

    @Test
    public void acceptAFriendRequestWithARemark() throws Exception {
        // Carol asked Dave while he was away (the seed's request to Alice stays for other tests)
        JSONArray asked = stub.rcshow.Server.data().getJSONArray("friendRequests");
        // The request is appended straight into the stub server's data before login, so Dave sees
        // it as one already pending.
        asked.put(new org.json.JSONObject().put("from", 10003).put("to", 10004).put("message", "Karaoke with us?"));
        UserSteps.login("dave", "dave-pass", 10004);
        NewFriendsActivity requests = open(NewFriendsActivity.class, null);
        ListView list = requests.findViewById(R.id.im_new_friend_list);
        // Only one row is expected, because the seeded request is addressed to Alice, not Dave.
        assertTrue(AppHost.waitFor(() -> list.getChildCount() == 1, 8000));
        assertEquals("Karaoke with us?", ((TextView) list.getChildAt(0).findViewById(R.id.im_newfriend_item_content)).getText().toString());
        list.getChildAt(0).findViewById(R.id.im_newfriend_item_accept).performClick();
        // The accept control opens NewFriendSettingActivity, where a remark can be set before
        // confirming.
        NewFriendSettingActivity accept = open(NewFriendSettingActivity.class, started(requests, NewFriendSettingActivity.class));
        ((EditText) accept.findViewById(R.id.edt_remark)).setText("Carol from karaoke");
        accept.findViewById(R.id.tv_title_right).performClick();
        assertTrue(AppHost.waitFor(() -> has(10004, "friends", 10003), 8000));
        // The remark typed on the accept screen is stored under Carol's uid in Dave's remarks.
        assertEquals("Carol from karaoke", user(10004).getJSONObject("remarks").getString("10003"));
        assertTrue(has(10003, "friends", 10004));
        // The array held the seeded request plus Carol's, which makes two; accepting removes
        // Carol's, leaving one.
        assertEquals(1, asked.length());
    }

    @Test
    public void addAGroupAndSearchTheFriends() throws Exception {
        UserSteps.login("bob", "bob-pass", 10002);
        ImFriendsActivity friends = open(ImFriendsActivity.class, null);
        IMFriendsFragment page = (IMFriendsFragment) friends.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        // Waits for Alice among Bob's friends and for more than one group in the list before the
        // action bar menu is used.
        assertTrue(AppHost.waitFor(() -> ContactListManager.ins().isMyFriend(10001) && page.getGroupCount() > 1, 8000));
        friends.findViewById(R.id.actionbar_right).performClick();
        popup().findViewById(R.id.btn_group_manager).performClick();
        GroupManageActivity groups = open(GroupManageActivity.class, started(friends, GroupManageActivity.class));
        groups.findViewById(R.id.btn_add_group).performClick();
        input(groups, "Band");
        // Passes once the server record has a non-empty groups array, whose first entry must then
        // be named "Band".
        assertTrue(AppHost.waitFor(() -> user(10002).optJSONArray("groups") != null && user(10002).optJSONArray("groups").length() > 0, 8000));
        assertEquals("Band", user(10002).getJSONArray("groups").getJSONObject(0).getString("name"));
        groups.findViewById(R.id.btn_add_group).performClick();
        input(groups, "Band");
        // Adding a name that already exists only raises the group_exist tip.
        awaitTip(groups.getString(R.string.group_exist));
        // The duplicate must not reach the server, so the count stays at one.
        assertEquals(1, user(10002).getJSONArray("groups").length());

        LocalSearchFriends local = open(LocalSearchFriends.class, null);
        ((EditText) local.findViewById(R.id.im_search_content_et)).setText("ALI");
        ListView found = local.findViewById(R.id.im_fri_result_lv);
        assertEquals(1, found.getAdapter().getCount());
        // A null view with position 0 stands in for tapping the first result.
        found.performItemClick(null, 0, 0);
        Intent chat = started(local, ChatActivity.class);
        // The chat intent carries the chosen friend's uid as an int extra, which defaults to 0
        // when absent.
        assertEquals(10001, chat.getIntExtra("uid", 0));
    }

    @Test
    public void deleteAConversation() throws Exception {
        UserSteps.login("bob", "bob-pass", 10002);
        ImMessageActivity messages = open(ImMessageActivity.class, null);
        // The secretary's row is found by its display name, taken from the string resources.
        String secretary = messages.getString(R.string.braderix_secretary);
        android.support.v7.widget.RecyclerView rows = find(messages.findViewById(R.id.fragment_holder),
                android.support.v7.widget.RecyclerView.class);
        assertTrue(AppHost.waitFor(() -> row(rows, R.id.im_chat_item_name, secretary) >= 0, 8000));
        int before = rows.getAdapter().getItemCount();
        // A long press on that row opens a list dialog inside the messages fragment.
        rows.getChildAt(row(rows, R.id.im_chat_item_name, secretary)).performLongClick();
        IMMessageFragment page = (IMMessageFragment) messages.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        // The dialog is added through the fragment's child manager, so that manager's pending
        // transactions are run before the lookup.
        page.getChildFragmentManager().executePendingTransactions();
        // Item 0 of the dialog's list is the choice that deletes the conversation.
        shadowOf((ListView) page.getChildFragmentManager().findFragmentByTag("ListDialogFragment").getView()).performItemClick(0);
        // The row must vanish within 5 seconds, and the adapter must then hold exactly one item
        // fewer.
        assertTrue(AppHost.waitFor(() -> row(rows, R.id.im_chat_item_name, secretary) < 0, 5000));
        assertEquals(before - 1, rows.getAdapter().getItemCount());
    }

    /** The row of the list whose text (that view) holds part, or -1. */
    private static int row(android.view.ViewGroup rows, int id, String part) {
        // Scans only the children that are laid out, so the result is a child index for
        // getChildAt, not an adapter position.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView t = rows.getChildAt(i).findViewById(id);
            if (t != null && t.getText().toString().contains(part)) {
                return i;
            }
        }
        return -1;
    }
}

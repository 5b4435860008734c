/*
 * Exercises per-user tables, whose DAOs are obtained with a uid (and, for chats, a peer uid), so
 * each account or conversation gets rows of its own. The login helper drives LoginController until
 * the client token changes; asynchronous jobs then fill the tables, so the tests poll with
 * AppHost.waitFor. Each test then opens a second DaoSession over the same database, showing the
 * rows are read back from the database rather than from the first session. One test goes through
 * the SystemMsgActivity screen and finds its RecyclerView with a recursive view search.
 */
package rc.letshow.ui.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rc.letshow.AppData;
import rc.letshow.AppHost;
import rc.letshow.TestApp;
import rc.letshow.api.services.TokenInfo;
import rc.letshow.controller.LoginController;
import rc.letshow.manager.AccountManager;
import rc.letshow.ui.im.SystemMsgActivity;
import rc.letshow.ui.im.model.ChatInfo;
import rc.letshow.ui.im.model.SystemMsgInfo;
import rc.letshow.ui.im.utils.ChatMsgHelper;
import rc.letshow.ui.model.AccountInfo;
import rc.letshow.ui.model.KeyValueInfo;

/** The per-user and per-conversation tables that the account and IM jobs keep their records in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class UserTablesTest {

    /**
     * Logs in and blocks until the token info shows the expected uid and a non-null token that
     * differs from the one held before, so the new login's reply is known to be applied; the test
     * fails after 10 seconds.
     */
    private static void login(String account, String password, long uid) {
        AppHost.start();
        String before = AppData.getInstance().getClientData().getTokenInfo().token;
        LoginController.getInstance().login(account, password, 0, false);
        assertTrue(AppHost.waitFor(() -> {
            TokenInfo t = AppData.getInstance().getClientData().getTokenInfo();
            return t.uid == uid && t.token != null && !t.token.equals(before);
        }, 10000));
    }

    /**
     * Depth-first search that checks the view itself before its children in index order and
     * returns the first view of the given type; returns null when nothing matches, including when
     * v is null, since isInstance is false for null and null is not a ViewGroup.
     */
    private static <V extends View> V find(View v, Class<V> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        // The instanceof test sits in the loop condition, so a leaf view ends the loop at once
        // without a cast.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            V found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void loginRemembersTheAccountAndStoresTheWaitingChat() {
        login("bob", "bob-pass", 10002);
        // The one-argument form names only the peer 10001; the fresh session below passes the
        // owner 10002 and the peer 10001 and must find the same message 1002.
        DaoSession session = DaoManager.ins().getDaoSession();
        // Message 1002 arrives through an asynchronous pull after login, so the test polls instead
        // of reading once.
        assertTrue(AppHost.waitFor(() -> session.getChatInfoDao(10001).queryBuilder()
                .where(ChatInfoDao.Properties.MsgId.eq(1002)).unique() != null, 10000));
        assertTrue(AppHost.waitFor(() -> AccountManager.ins().getAccountInfos().stream().anyMatch(a -> a.uid == 10002), 5000));

        // what a restarted app reads: a new session finds the same tables and rows
        DaoSession fresh = new DaoMaster(DaoManager.ins().getDb()).newSession();
        // The account row is keyed by uid as a long, hence 10002L.
        AccountInfo account = fresh.getAccountInfoDao().load(10002L);
        assertEquals("bob", account.account);
        // getPassword() returns the plain password, while the stored field differs from it, so the
        // column keeps some other form that the getter turns back into plain text.
        assertEquals("bob-pass", account.getPassword());
        assertNotEquals("bob-pass", account.password);
        ChatInfo chat = fresh.getChatInfoDao(10002, 10001).queryBuilder()
                .where(ChatInfoDao.Properties.MsgId.eq(1002)).unique();
        assertEquals("Thanks Bob, see you tonight", chat.getMsg().text);
        // uid on the chat row is the sender, 10001, not the table's owner.
        assertEquals(10001, chat.uid);
        // the conversation row ends on the latest message once the pull is stored
        assertTrue(AppHost.waitFor(() -> fresh.getRecordListInfoDao(10002).load(10001L) != null
                && "Thanks Bob, see you tonight".equals(fresh.getRecordListInfoDao(10002).load(10001L).getMsg()), 5000));

        // the same message delivered again is not stored twice
        ChatInfo again = new ChatInfo(chat);
        again.msgId = chat.msgId;
        // A message whose msgId is already stored is matched to the stored row: receiveMsg gives
        // the copy the existing _id, and the count for msgId 1002 stays at 1.
        ChatMsgHelper.getInstance().receiveMsg(again);
        assertEquals(chat._id, again._id);
        assertEquals(1, fresh.getChatInfoDao(10002, 10001).queryBuilder()
                .where(ChatInfoDao.Properties.MsgId.eq(1002)).count());
    }

    @Test
    public void systemMessagesPageListsNewestFirstAndDeletesFromTheTable() {
        login("dave", "dave-pass", 10004);
        SystemMsgInfoDao dao = DaoManager.ins().getDaoSession().getSystemMsgInfoDao(10004);
        // Clearing first makes the table hold exactly the two rows below, whatever the login or
        // earlier tests put in it.
        dao.deleteAll();
        // Row 9 has 1 as its second argument (isNeedToken, as the last test shows) and a detail
        // URL; row 5 has neither, so only a click on row 9 opens a page with a token.
        dao.insertOrReplaceInTx(Arrays.asList(new SystemMsgInfo(5L, 0, "Welcome", "Hello Dave", "1700000000", null, null),
                new SystemMsgInfo(9L, 1, "Event", "Tonight", "1700000100", null, "https://app.example/event")));

        SystemMsgActivity page = Robolectric.buildActivity(SystemMsgActivity.class).setup().get();
        RecyclerView list = find(page.getWindow().getDecorView(), RecyclerView.class);
        // The adapter fills asynchronously; two child views means both rows were bound.
        assertTrue(AppHost.waitFor(() -> list.getChildCount() == 2, 5000));
        SystemMsgActivity.SystemMsgAdapter adapter = (SystemMsgActivity.SystemMsgAdapter) list.getAdapter();
        // The higher id, 9, is at position 0 even though it was inserted second.
        assertEquals(9L, (long) adapter.getItem(0).id);
        assertEquals("Hello Dave", adapter.getItem(1).text);

        // Clicking row 9 starts an activity whose ACTION_WEBVIEW_URL extra is the detail URL plus
        // a query string that carries token=.
        list.getChildAt(0).performClick();
        String url = shadowOf(page).getNextStartedActivity().getStringExtra("ACTION_WEBVIEW_URL");
        assertTrue(url, url.startsWith("https://app.example/event?") && url.contains("token="));

        // A long click opens a list dialog tagged ListDialogFragment; idling the main looper
        // commits that fragment transaction so the tag lookup finds it.
        list.getChildAt(1).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment menu = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("ListDialogFragment");
        ListView items = (ListView) menu.getView();
        // Choosing the first menu item removes row 5 from both the adapter and the user's table,
        // leaving only row 9.
        items.performItemClick(items.getChildAt(0), 0, 0);
        assertEquals(1, adapter.getDataCount());
        List<SystemMsgInfo> left = DaoManager.ins().getDaoSession().getSystemMsgInfoDao(10004).loadAll();
        assertEquals(1, left.size());
        assertEquals(9L, (long) left.get(0).id);
    }

    @Test
    public void eachUsersTablesAreMadeOnFirstUseAndFoundAgain() {
        // No login here; uids 880001 and 880002 are used by no other test, so their tables start
        // out unused.
        DaoSession session = DaoManager.ins().getDaoSession();
        SystemMsgInfoDao messages = session.getSystemMsgInfoDao(880001);
        // Asking for the DAO is enough to create the table, which exists before any row is
        // written.
        assertTrue(messages.isTableExist());
        messages.deleteAll();
        messages.insertOrReplaceInTx(Arrays.asList(new SystemMsgInfo(5L, 1, "t5", "x", "r", null, "u"),
                new SystemMsgInfo(9L, 0, "t9", "y", null, "i", null)));
        // Records the row count, 2, against the table name; it is read back below from DbTableInfo
        // under SYSTEM_MSG_INFO_880001, a name made from the entity table and the uid.
        DaoManager.ins().updateTableInfo(messages.getTablename(), (int) messages.count());
        // Another uid gets its own empty table, so the rows above are not shared; the key-value
        // table below behaves the same way.
        assertEquals(0, session.getSystemMsgInfoDao(880002).count());
        session.getKeyValueInfoDao(880001).insertOrReplace(new KeyValueInfo("k", "first"));
        assertNull(session.getKeyValueInfoDao(880002).load("k"));

        DaoSession fresh = new DaoMaster(DaoManager.ins().getDb()).newSession();
        List<SystemMsgInfo> back = fresh.getSystemMsgInfoDao(880001).queryBuilder()
                .orderDesc(SystemMsgInfoDao.Properties.Id).list();
        // Ordering by Id descending gives 9 and then 5; the checks that follow show that set and
        // null columns both survive the round trip.
        assertEquals(Arrays.asList(9L, 5L), Arrays.asList(back.get(0).id, back.get(1).id));
        assertEquals("t5", back.get(1).title);
        assertEquals(1, back.get(1).isNeedToken);
        assertNull(back.get(0).detail_url);
        assertEquals(2, fresh.getDbTableInfoDao().load("SYSTEM_MSG_INFO_880001").getRecordCount());
        assertEquals("first", fresh.getKeyValueInfoDao(880001).load("k").getValue());
    }
}

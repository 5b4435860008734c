package rc.letshow.common.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rc.letshow.AppData;
import rc.letshow.AppHost;
import rc.letshow.TestApp;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.cores.ClientApi;
import rc.letshow.api.model.client.ClientDataInfo;
import rc.letshow.manager.UserInfoManager;

/** The app's HTTP JSON requests (HttpJsonTask on TaskManager's pool) against the server stand-in, and the pool's task ids. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class HttpJsonTaskTest {

    private static final TaskManager TASKS = TaskManager.getInstance();

    @Test
    public void regionLookupReachesTheStartHandler() {
        AppHost.start();
        // the start's own lookup (task 4024) must be done, or the next one is refused as a duplicate
        assertTrue(AppHost.waitFor(() -> TASKS.findTask(4024) == null, 10000));
        ClientDataInfo client = AppData.getInstance().getClientData();
        client.region = 0;
        ((ClientApi) WidgetApp.getInstance().getClientApi()).getRegion();
        assertTrue(AppHost.waitFor(() -> client.region == 1, 10000));
    }

    /** PGetBaseInfo is POSTed with the login's token; a token the server did not issue fails. */
    @Test
    public void baseInfoNeedsTheLoginToken() {
        AppHost.start();
        WidgetApp.getInstance().getClientApi().loginByAccount("carol", "carol-pass", 0);
        // the login fetches my own info as task 4004, the id every base-info request takes
        assertTrue(AppHost.waitFor(() -> WidgetApp.getInstance().getClientApi().isLogined()
                && TASKS.findTask(4004) == null, 10000));
        String[] got = new String[1];
        UserInfoManager.UserBaseInfoListener listener = (uid, info, failed) -> got[0] = failed ? "failed" : info.getNick();

        UserInfoManager.getInstance().updateUserInfo(10001, listener);
        assertTrue(AppHost.waitFor(() -> got[0] != null, 10000));
        assertEquals("Alice", got[0]);

        got[0] = null;
        AppData.getInstance().getClientData().getTokenInfo().token = "stale";
        UserInfoManager.getInstance().updateUserInfo(10001, listener);
        assertTrue(AppHost.waitFor(() -> got[0] != null, 10000));
        assertEquals("failed", got[0]);
    }

    /** A running task dropped and its id added again: the old run's end leaves the new task findable. */
    @Test
    public void theEndOfADroppedTaskKeepsTheOneAddedAfterIt() {
        CountDownLatch oldEnds = new CountDownLatch(1);
        CountDownLatch newEnds = new CountDownLatch(1);
        Task old = waiting(oldEnds);
        TASKS.addTask(old);
        assertTrue(AppHost.waitFor(old::isRunning, 5000));
        TASKS.delTask(4999);
        Task again = waiting(newEnds);
        assertTrue(TASKS.addTask(again));
        oldEnds.countDown();
        assertFalse(AppHost.waitFor(() -> TASKS.findTask(4999) != again, 1000));
        assertSame(again, TASKS.findTask(4999));
        newEnds.countDown();
        assertTrue(AppHost.waitFor(() -> TASKS.findTask(4999) == null, 5000));
    }

    private static Task waiting(CountDownLatch end) {
        return new Task(4999) {
            @Override
            protected void doTask() {
                try {
                    end.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        };
    }
}

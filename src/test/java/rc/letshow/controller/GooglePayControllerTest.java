package rc.letshow.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.ComponentName;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import rc.letshow.AppApplication;
import rc.letshow.AppHost;
import rc.letshow.TestApp;
import rc.letshow.billingUtil.IabResult;
import rc.letshow.billingUtil.Purchase;
import rc.letshow.billingUtil.SkuDetails;
import rc.letshow.ui.GooglePayActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.room.LiveRoomHost;
import stub.billing.BillingService;
import stub.http.HttpStandIn;

/** Store top-ups: the purchase screen, the signature check and finishing a purchase on the server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class GooglePayControllerTest {
    private AppApplication app;
    /**
     * The stub store stands in for the platform billing service. Tests set purchases on it and
     * read its purchase result back, so it carries the purchase state within one test.
     */
    private BillingService store;

    /**
     * The bind mapping is made here, before any test builds a screen, so the bind that the screen
     * or controller makes reaches this store.
     */
    @Before
    public void setUp() throws Exception {
        LiveRoomHost.login("bob@accounts.example", "bob-pass", 10002);
        app = (AppApplication) RuntimeEnvironment.getApplication();
        store = new BillingService(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(BillingService.bindIntent(),
                new ComponentName("com.android.vending", "Billing"), store);
    }

    /**
     * Scans the users array until it finds uid 10002, so that user must be in the data: the loop
     * has no end condition of its own. It holds the data object's lock while reading, the same
     * lock the pay-order scan takes, so the two reads do not interleave.
     */
    private static long coins() {
        synchronized (HttpStandIn.data()) {
            for (int i = 0; ; i++) {
                JSONObject u = HttpStandIn.data().optJSONArray("users").optJSONObject(i);
                if (u.optLong("uid") == 10002) {
                    return u.optLong("coins");
                }
            }
        }
    }

    /**
     * Uses billing API version 3, item type "inapp" and a null continuation token. The size of the
     * returned item list is the number of purchases the store still holds unconsumed.
     */
    private static int owned(BillingService store, String pkg) {
        return store.getPurchases(3, pkg, "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").size();
    }

    /** Opens the top-up screen, taps a product and returns the store's purchase screen request. */
    private ShadowActivity.IntentSenderRequest buy(GooglePayActivity screen, int position) {
        ListView list = (ListView) screen.findViewById(R.id.lv_pay_products);
        // The click is made only once all three products are in the adapter, because clicking
        // earlier would find no row at that position.
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getCount() == 3, 8000));
        shadowOf(list).performItemClick(position);
        // The request is read only after the tap has reached the store. Its requestCode is what
        // onActivityResult needs to match the answer.
        assertTrue(AppHost.waitFor(() -> shadowOf(screen).getLastIntentSenderRequest() != null, 8000));
        return shadowOf(screen).getLastIntentSenderRequest();
    }

    @Test
    public void theStoreAnswersUnpaidAndNothingIsCredited() throws Exception {
        // Snapshot of the balance, which must be unchanged after the store answers.
        long coins = coins();
        GooglePayActivity screen = Robolectric.buildActivity(GooglePayActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.lv_pay_products);
        // Taps the second row (index 1) and keeps the request, so the store's answer can be routed
        // back to the screen.
        ShadowActivity.IntentSenderRequest request = buy(screen, 1);

        // the server's products, as the store prices them, cheapest first
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // The adapter holds SkuDetails, so each row carries the store's SKU and its formatted
            // price.
            SkuDetails d = (SkuDetails) list.getAdapter().getItem(i);
            shown.add(d.getSku() + " " + d.getPrice());
        }
        assertEquals("[coins_600 $0.99, coins_3000 $4.99, coins_12000 $19.99]", shown.toString());

        // No purchase was set on the stub, so the result it hands back is the unpaid one the test
        // name refers to.
        Instrumentation.ActivityResult canceled = store.purchaseResult();
        shadowOf(screen).callOnActivityResult(request.requestCode, canceled.getResultCode(), canceled.getResultData());
        // The condition never holds, so this only waits 300 ms, giving any asynchronous crediting
        // a chance to happen before the balance is checked.
        AppHost.waitFor(() -> false, 300);
        assertEquals(coins, coins());
        assertEquals(0, owned(store, app.getPackageName()));
        // backing out is no failure, and the screen takes the next tap
        assertEquals(0, ShadowToast.shownToastCount());
        // Clears the earlier launches; a second tap on the first row must still yield a new
        // request, showing the screen was not left stuck.
        shadowOf(screen).clearNextStartedActivities();
        assertNotNull(buy(screen, 0));
    }

    @Test
    public void aPurchaseThatFailsTheSignatureCheckIsRefused() throws Exception {
        long coins = coins();
        GooglePayActivity screen = Robolectric.buildActivity(GooglePayActivity.class).setup().get();
        ShadowActivity.IntentSenderRequest request = buy(screen, 0);
        // Sets a completed purchase on the store whose signature the app's check rejects. The
        // returned purchase JSON carries the payload the screen sent.
        JSONObject bought = new JSONObject(store.setPurchase(app.getPackageName(), "coins_600", "GPA.1", "c2lnbmVkIGJ5IG5vYm9keQ=="));

        // the server's order went to the store as the developer payload
        String order = bought.getString("developerPayload");
        // The flag is OR-ed across all pay orders, so it ends true when any one order matches the
        // payload, uid 10002 and coins_600.
        boolean opened = false;
        synchronized (HttpStandIn.data()) {
            for (int i = 0; i < HttpStandIn.data().getJSONArray("payOrders").length(); i++) {
                JSONObject o = HttpStandIn.data().getJSONArray("payOrders").getJSONObject(i);
                opened |= o.getString("orderId").equals(order) && o.getLong("uid") == 10002 && o.getString("productId").equals("coins_600");
            }
        }
        assertTrue(opened);

        Instrumentation.ActivityResult paid = store.purchaseResult();
        // The store itself reports success, so the refusal that follows can only come from the
        // app's own check.
        assertEquals(android.app.Activity.RESULT_OK, paid.getResultCode());
        shadowOf(screen).callOnActivityResult(request.requestCode, paid.getResultCode(), paid.getResultData());
        // Gives the verification and the toast 500 ms before they are asserted.
        AppHost.waitFor(() -> false, 500);
        // The toast uses a custom view, so its text is read from the message TextView inside that
        // view and not from the toast itself.
        assertEquals(app.getString(R.string.pay_failed), ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(rc.share.R.id.message)).getText().toString());
        assertEquals(coins, coins());
        // The refused purchase was never consumed, so the store still lists it as owned.
        assertEquals(1, owned(store, app.getPackageName()));
    }

    @Test
    public void aFinishedPurchaseIsCreditedOnceAndConsumed() throws Exception {
        long coins = coins();
        // Opening the screen and tapping index 1 makes the server open an order for coins_3000.
        // That order is what allows the later coins_3000 purchase to be credited.
        buy(Robolectric.buildActivity(GooglePayActivity.class).setup().get(), 1);
        List<String> heard = new ArrayList<>();
        // The listener records only the owned list, inventory failures and consume results in
        // heard, so the test can wait on its size.
        GooglePayController controller = new GooglePayController(new GooglePayController.GooglePayListener() {
            public void onLoadSkuList(List<SkuDetails> skuList) {
            }

            public void onLoadPurchases(List<Purchase> purchaseList) {
                heard.add("owned " + purchaseList.size());
            }

            public void onGotInventoryFailed(IabResult result) {
                heard.add("inventory failed");
            }

            public void onPurchaseFinished(IabResult result, Purchase purchase) {
            }

            public void onRefreshPurchases(IabResult result, List<Purchase> purchaseList) {
            }

            public void onConsumeFinished(IabResult result, Purchase purchase) {
                heard.add("consumed " + purchase.getSku() + " " + result.getResponse());
            }

            public void OnConsumeMultiFinished(List<IabResult> results, List<Purchase> purchaseList) {
            }
        });
        // Setup binds to the stub and queries the inventory. The first event must report nothing
        // owned.
        controller.startSetup(null);
        assertTrue(AppHost.waitFor(() -> heard.size() == 1, 8000));
        assertEquals("[owned 0]", heard.toString());

        // a purchase of no order that the server opened is not credited
        controller.consumePurchase(new Purchase(store.setPurchase(app.getPackageName(), "coins_600", "GPA.3", "unsigned")));
        assertTrue(AppHost.waitFor(() -> heard.size() == 2, 8000));
        // The entry is removed so that heard is back to size 1, and the next wait for size 2 can
        // be reused for the coins_3000 finish.
        assertEquals("consumed coins_600 1008", heard.remove(1));
        assertEquals(coins, coins());

        Purchase purchase = new Purchase(store.setPurchase(app.getPackageName(), "coins_3000", "GPA.2", "unsigned"));
        // This finish must come back with response 0 and credit 3000 coins, since the server
        // opened an order for coins_3000.
        controller.consumePurchase(purchase);
        assertTrue(AppHost.waitFor(() -> heard.size() == 2, 8000));
        assertEquals("consumed coins_3000 0", heard.get(1));
        assertEquals(coins + 3000, coins());
        assertEquals(1, owned(store, app.getPackageName())); // the refused one stays unconsumed

        // the server takes a purchase once: the second finish fails and credits nothing
        controller.consumePurchase(purchase);
        // Finishing the same purchase a second time gives a third event whose response is not 0,
        // and the balance stays at coins + 3000.
        assertTrue(AppHost.waitFor(() -> heard.size() == 3, 8000));
        assertEquals("consumed coins_3000 1007", heard.get(2));
        assertEquals(coins + 3000, coins());
        // Called last, after every consume callback has been heard.
        controller.gc();
    }
}

/*
 * Stand-in for the store's in-app billing service (version 3, in-app products), which can't be
 * had. Tests hand it to the app as the binder bound by bindIntent(); its products are read from
 * stubs/server/play-store.json (-Dplaystore.seed=... points elsewhere). It answers unpaid: nothing
 * is owned and the purchase screen comes back canceled until a test's own setPurchase call records
 * a purchase, with the signature that the test gives; the store stand-in signs nothing itself.
 */
package stub.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BillingService extends IInAppBillingService.Stub {
    public static final String SEED_PROPERTY = "playstore.seed";

    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int DEVELOPER_ERROR = 5;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    /** Every purchase recorded, by token, as the store's server keeps them for the seller's server. */
    private static final Map<String, String> recorded = new LinkedHashMap<String, String>();

    private final Context context;
    private final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
    /** Owned, not yet consumed purchases by token: package, product id, purchase JSON, signature. */
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    /** Package, product id and developer payload of the purchase screen opened last. */
    private String[] lastBuy;
    private int tokens;

    public BillingService(Context context) throws IOException, JSONException {
        this.context = context;
        String path = System.getProperty(SEED_PROPERTY, "stubs/server/play-store.json");
        JSONArray list = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8))
                .getJSONArray("products");
        for (int i = 0; i < list.length(); i++) {
            products.put(list.getJSONObject(i).getString("productId"), list.getJSONObject(i));
        }
    }

    /** The intent that the app binds the store's billing service with. */
    public static Intent bindIntent() {
        return new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
    }

    /**
     * A test's own call: packageName now owns productId, bought as orderId, with the developer
     * payload of the purchase screen last opened for it. Returns the purchase JSON.
     */
    public synchronized String setPurchase(String packageName, String productId, String orderId, String signature)
            throws JSONException {
        if (!products.containsKey(productId)) {
            throw new IllegalArgumentException("no product " + productId);
        }
        String token = "token-" + (++tokens) + "-" + productId;
        boolean screen = lastBuy != null && lastBuy[0].equals(packageName) && lastBuy[1].equals(productId);
        String json = new JSONObject()
                .put("orderId", orderId)
                .put("packageName", packageName)
                .put("productId", productId)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("developerPayload", screen ? lastBuy[2] : "")
                .put("purchaseToken", token)
                .toString();
        owned.put(token, new String[]{packageName, productId, json, signature});
        synchronized (recorded) {
            recorded.put(token, json);
        }
        return json;
    }

    /** The purchase JSON that the store recorded for a purchase token, or null. */
    public static String recorded(String token) {
        synchronized (recorded) {
            return recorded.get(token);
        }
    }

    /**
     * What the purchase screen opened last returns: the purchase, when its product is owned by
     * then; otherwise the user backed out.
     */
    public synchronized Instrumentation.ActivityResult purchaseResult() {
        String[] bought = lastBuy == null ? null : find(lastBuy[0], lastBuy[1]);
        Intent data = new Intent();
        if (bought == null) {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data.putExtra("RESPONSE_CODE", USER_CANCELED));
        }
        data.putExtra("RESPONSE_CODE", OK)
                .putExtra("INAPP_PURCHASE_DATA", bought[2])
                .putExtra("INAPP_DATA_SIGNATURE", bought[3]);
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
    }

    /**
     * Only in-app products count in this stub: "subs" and any other type get BILLING_UNAVAILABLE
     * here, and getBuyIntent refuses them the same way, where the Play Store's version 3 billing
     * service also serves subscriptions.
     */
    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle b = new Bundle();
        ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null) {
            b.putInt("RESPONSE_CODE", DEVELOPER_ERROR);
            return b;
        }
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skus) {
            JSONObject p = products.get(sku);
            if (p != null && "inapp".equals(type)) {
                try {
                    // Unlike the Play Store, which formats "price" for the user's locale, this
                    // stub always uses the US currency symbol and two decimals, so 990000 micros
                    // in USD becomes "$0.99".
                    long micros = p.getLong("price_amount_micros");
                    String currency = p.getString("price_currency_code");
                    details.add(new JSONObject(p.toString())
                            .put("type", "inapp")
                            .put("price", Currency.getInstance(currency).getSymbol(Locale.US)
                                    + String.format(Locale.US, "%.2f", micros / 1e6))
                            .toString());
                } catch (JSONException e) {
                    throw new IllegalStateException("bad product " + sku, e);
                }
            }
        }
        b.putInt("RESPONSE_CODE", OK);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                            String developerPayload) {
        int code = apiVersion < 3 || !"inapp".equals(type) ? BILLING_UNAVAILABLE
                : !products.containsKey(sku) ? ITEM_UNAVAILABLE
                : find(packageName, sku) != null ? ITEM_ALREADY_OWNED : OK;
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        if (code == OK) {
            lastBuy = new String[]{packageName, sku, developerPayload == null ? "" : developerPayload};
            Intent screen = new Intent("com.android.vending.billing.PURCHASE")
                    .setPackage("com.android.vending")
                    .putExtra("productId", sku);
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        }
        return b;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // continuationToken is ignored and every owned item comes back in one reply with no
        // INAPP_CONTINUATION_TOKEN, whereas the Play Store may split a long list across calls and
        // hand back that token to fetch the rest.
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] p : owned.values()) {
            if (p[0].equals(packageName) && "inapp".equals(type)) {
                skus.add(p[1]);
                data.add(p[2]);
                signatures.add(p[3]);
            }
        }
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", OK);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        String[] p = owned.get(purchaseToken);
        if (p == null || !p[0].equals(packageName)) {
            return ITEM_NOT_OWNED;
        }
        owned.remove(purchaseToken);
        return OK;
    }

    private String[] find(String packageName, String productId) {
        for (String[] p : owned.values()) {
            if (p[0].equals(packageName) && p[1].equals(productId)) {
                return p;
            }
        }
        return null;
    }
}

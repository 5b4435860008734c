/*
 * The in-app billing helper, for the store's
 * billing service version 3 and in-app (consumable) products. It binds the store's service by
 * intent, queries the owned purchases and the product details on a worker thread, runs the store's
 * purchase flow and consumes purchases; listeners are called on the main thread. Every purchase the
 * store hands over is checked against the app's public key (SHA1withRSA over the purchase JSON):
 * one that fails the check is never taken as bought.
 */
package rc.letshow.billingUtil;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class IabHelper {
    private static final String TAG = "IabHelper";

    // the store's response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // the helper's own error codes
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final int SKU_BATCH = 20;

    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        /** purchase is null unless the purchase went through and passed the key check. */
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface QueryInventoryFinishedListener {
        /** inventory is never null; on failure it holds what was read and checked before. */
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** A consume listener that carries a tag of type A (B is free for the user's own use). */
    public static abstract class TagOnConsumeFinishedListener<A, B> implements OnConsumeFinishedListener {
        private final A mTag;

        public TagOnConsumeFinishedListener(A tag) {
            mTag = tag;
        }

        public A getTag() {
            return mTag;
        }
    }

    /** Thrown when an operation starts while another asynchronous one is still running. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Object mAsyncLock = new Object();
    private final String mSignatureBase64;
    private Context mContext;
    private boolean mDebugLog;
    private volatile IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    private boolean mSetupDone;
    private volatile boolean mDisposed;
    private boolean mDisposeAfterAsync;
    private boolean mAsyncInProgress;
    private String mAsyncOperation = "";
    private boolean mPurchasing;
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /** Binds the store's billing service; the listener hears whether in-app billing is usable. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        if (mSetupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        logDebug("Starting in-app billing setup.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                if (mDisposed) {
                    return;
                }
                IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                if (service == null) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device.");
                } else {
                    try {
                        int response = service.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                        if (response == BILLING_RESPONSE_RESULT_OK) {
                            mService = service;
                            mSetupDone = true;
                            result = new IabResult(response, "Setup successful.");
                        } else {
                            result = new IabResult(response, "Error checking for billing v3 support.");
                        }
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                    }
                }
                if (listener != null) {
                    listener.onIabSetupFinished(result);
                }
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            if (listener != null) {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                        "Billing service unavailable on device."));
            }
        }
    }

    /** Disposes now, or as soon as the asynchronous operation under way has finished. */
    public void disposeWhenFinished() {
        synchronized (mAsyncLock) {
            if (mAsyncInProgress) {
                mDisposeAfterAsync = true;
            } else {
                dispose();
            }
        }
    }

    private void dispose() {
        mSetupDone = false;
        if (mServiceConn != null && mContext != null) {
            mContext.unbindService(mServiceConn);
        }
        mDisposed = true;
        mContext = null;
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Starts the store's purchase screen for sku; its result must be handed to handleActivityResult,
     * which calls the listener. extraData goes to the store as the developer payload.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
                    ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response, "Unable to buy item");
            } else {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                mPurchasing = true;
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        flagEndAsync();
        if (listener != null) {
            listener.onIabPurchaseFinished(result, null);
        }
    }

    /**
     * Takes the purchase screen's result; returns false when requestCode is not the purchase
     * flow's. The purchase reaches the listener only when the store reports it bought and its
     * signature passes the key check.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (!mPurchasing || requestCode != mRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchasing = false;
        mPurchaseListener = null;
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        int responseCode = data == null ? IABHELPER_BAD_RESPONSE : getResponseCode(data.getExtras());
        if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB activity result.");
        } else if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            if (!verifyPurchase(purchaseData, signature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } else {
                try {
                    purchase = new Purchase(purchaseData);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        } else if (resultCode == Activity.RESULT_OK) {
            result = new IabResult(responseCode, "Problem purchasing item.");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        }
        logDebug("Purchase result: " + result);
        if (listener != null) {
            listener.onIabPurchaseFinished(result, purchase);
        }
        return true;
    }

    /**
     * Reads the owned purchases and, when querySkuDetails, the details of the owned products and of
     * moreItemSkus. Subscriptions are not sold, so moreSubsSkus is not read.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inv = new Inventory();
                IabResult result;
                try {
                    int response = queryPurchases(inv);
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                        response = querySkuDetails(inv, moreItemSkus);
                    }
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Inventory refresh successful." : "Error refreshing inventory.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                flagEndAsync();
                final IabResult done = result;
                if (listener != null && !mDisposed) {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onQueryInventoryFinished(done, inv);
                        }
                    });
                }
            }
        }, "IabInventory").start();
    }

    /** Consumes purchase with the store, so that its product can be bought again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        checkNotDisposed();
        checkSetupDone("consume");
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                String token = purchase.getToken();
                if (TextUtils.isEmpty(token)) {
                    result = new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
                } else {
                    try {
                        int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
                        result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                                ? "Successful consume of sku " + purchase.getSku()
                                : "Error consuming sku " + purchase.getSku());
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
                    }
                }
                flagEndAsync();
                final IabResult done = result;
                if (listener != null && !mDisposed) {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onConsumeFinished(purchase, done);
                        }
                    });
                }
            }
        }, "IabConsume").start();
    }

    private int queryPurchases(Inventory inv) throws RemoteException, JSONException {
        boolean verificationFailed = false;
        String continueToken = null;
        do {
            Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCode(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> dataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            if (dataList == null || signatureList == null || dataList.size() != signatureList.size()) {
                return IABHELPER_BAD_RESPONSE;
            }
            for (int i = 0; i < dataList.size(); i++) {
                if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
                    inv.addPurchase(new Purchase(dataList.get(i)));
                } else {
                    Log.w(TAG, "Purchase signature verification FAILED, not adding item.");
                    verificationFailed = true;
                }
            }
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
        return verificationFailed ? IABHELPER_VERIFICATION_FAILED : BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
        ArrayList<String> skus = new ArrayList<String>(inv.getAllOwnedSkus());
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skus.contains(sku)) {
                    skus.add(sku);
                }
            }
        }
        // the store answers at most SKU_BATCH products a call
        for (int from = 0; from < skus.size(); from += SKU_BATCH) {
            Bundle query = new Bundle();
            query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST,
                    new ArrayList<String>(skus.subList(from, Math.min(from + SKU_BATCH, skus.size()))));
            Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
            ArrayList<String> list = details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
            if (list == null) {
                int response = getResponseCode(details);
                return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
            }
            for (String json : list) {
                inv.addSkuDetails(new SkuDetails(json));
            }
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** True only when signature is the app key's SHA1withRSA signature of signedData. */
    private boolean verifyPurchase(String signedData, String signature) {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(signature)) {
            Log.e(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(TAG, "Purchase verification failed: " + e);
            return false;
        }
    }

    /** The response code in a bundle from the store; a missing one means OK. */
    private static int getResponseCode(Bundle b) {
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        if (o == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        return o instanceof Number ? ((Number) o).intValue() : IABHELPER_BAD_RESPONSE;
    }

    private void checkNotDisposed() {
        if (mDisposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        synchronized (mAsyncLock) {
            if (mAsyncInProgress) {
                throw new IabAsyncInProgressException("Can't start async operation (" + operation
                        + ") because another async operation (" + mAsyncOperation + ") is in progress.");
            }
            mAsyncOperation = operation;
            mAsyncInProgress = true;
        }
    }

    private void flagEndAsync() {
        synchronized (mAsyncLock) {
            mAsyncOperation = "";
            mAsyncInProgress = false;
            if (mDisposeAfterAsync) {
                dispose();
            }
        }
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}

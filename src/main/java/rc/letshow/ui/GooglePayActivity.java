/*
 * The Google Play top-up screen. It lists the
 * coin products that the server sells through Google Play (PGetMobilePayProductList), as the store
 * prices them (GooglePayController), cheapest first. A tap orders the product from the server
 * (PCreateMobilePayOrder) and runs the store's purchase flow with the order id as the developer
 * payload; a purchase that went through is finished on the server and consumed, and so are the
 * purchases the store still holds from an earlier top-up that did not get that far. The screen
 * returns RESULT_OK once coins were added.
 */
package rc.letshow.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import rc.letshow.Configure;
import rc.letshow.api.cores.ClientApi;
import rc.letshow.billingUtil.IabHelper;
import rc.letshow.billingUtil.IabResult;
import rc.letshow.billingUtil.Purchase;
import rc.letshow.billingUtil.SkuDetails;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.controller.GooglePayController;
import rc.letshow.controller.RcPayController;
import rc.letshow.http.URL_API;
import rc.letshow.util.HttpUtil;
import rc.letshow.util.TipHelper;

public class GooglePayActivity extends ParentActivity implements GooglePayController.GooglePayListener,
        AdapterView.OnItemClickListener {

    /**
     * Set to null in onActivityDestroy; the HTTP callbacks check for null so that responses
     * arriving after the screen closed are dropped.
     */
    private GooglePayController mPayController;
    private ArrayAdapter<SkuDetails> mAdapter;
    private TextView mStatus;
    /**
     * True from a tap until the purchase fails or its consume finishes; taps are ignored
     * meanwhile, so only one purchase runs at a time.
     */
    private boolean mBuying;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.act_google_pay);
        setTitle(R.string.store_money);
        mStatus = (TextView) $(R.id.tv_pay_status);
        // Each row shows the store's title and price string for the product.
        mAdapter = new ArrayAdapter<SkuDetails>(this, R.layout.item_pay_product) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.item_pay_product, parent, false);
                SkuDetails d = getItem(position);
                ((TextView) v.findViewById(R.id.tv_product_title)).setText(d.getTitle());
                ((TextView) v.findViewById(R.id.tv_product_price)).setText(d.getPrice());
                return v;
            }
        };
        ListView list = (ListView) $(R.id.lv_pay_products);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);
        mPayController = new GooglePayController(this);
        // Starts the chain: loadProducts hands the server's product ids to startSetup, and the
        // store's answers return through onLoadSkuList, onLoadPurchases or onGotInventoryFailed.
        loadProducts();
    }

    private void loadProducts() {
        request(HttpUtil.addParam(HttpUtil.addParam("", "cmd", URL_API.PGetMobilePayProductList), "payPlatform", "1"),
                new HttpJsonTask.HttpResponseHandler() {
                    @Override
                    public void onHttpTaskResponse(int taskId, int ret, JSONObject json) {
                        // Failure covers a null response, a missing result field (which reads as
                        // -1), a non-zero result, or a missing data array.
                        JSONArray data = json == null || json.optInt("result", -1) != 0 ? null : json.optJSONArray("data");
                        if (data == null || mPayController == null) {
                            mStatus.setText(R.string.get_data_failed);
                            return;
                        }
                        List<String> skus = new ArrayList<String>();
                        for (int i = 0; i < data.length(); i++) {
                            // A product entry without productId adds an empty string.
                            skus.add(data.optJSONObject(i).optString("productId"));
                        }
                        mPayController.startSetup(skus);
                    }
                });
    }

    private void request(String param, HttpJsonTask.HttpResponseHandler handler) {
        HttpJsonTask task = new HttpJsonTask();
        // The token tail is appended to the parameters, the whole string is base64-encoded and
        // appended to URL_API.BASE, and the task is queued with TaskManager, which calls the
        // handler with the parsed response.
        task.loadUrl(URL_API.BASE + HttpUtil.base64Encode(ClientApi.addUrlTokenTail(param)));
        task.setHandler(handler);
        TaskManager.getInstance().addTask(task);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Further taps are ignored while a purchase is under way.
        if (mBuying) {
            return;
        }
        mBuying = true;
        final String sku = mAdapter.getItem(position).getSku();
        String param = HttpUtil.addParam("", "cmd", URL_API.PCreateMobilePayOrder);
        param = HttpUtil.addParam(HttpUtil.addParam(param, "payPlatform", "1"), "productId", sku);
        request(param, new HttpJsonTask.HttpResponseHandler() {
            @Override
            public void onHttpTaskResponse(int taskId, int ret, JSONObject json) {
                // A failed order call leaves the order id empty, which the check below treats as a
                // failed purchase.
                String orderId = json == null || json.optInt("result", -1) != 0 ? "" : json.optString("orderId");
                if (mPayController == null) {
                    return;
                }
                // From here on the store may take the money before the order is finished, so a
                // later start of the app looks for such purchases (RcPayController.checkUnHandlePay).
                if (orderId.length() > 0) {
                    Configure.ins().setLaunchGooglePlayStore(true);
                }
                // With no order id, or when the controller cannot start the store flow, the lock
                // is released and a failure toast shown; otherwise the outcome arrives in
                // onPurchaseFinished.
                if (orderId.length() == 0 || !mPayController.launchPurchaseFlow(GooglePayActivity.this, sku, orderId)) {
                    mBuying = false;
                    TipHelper.showShort(R.string.pay_failed);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The store flow's result comes back through this activity, so it is passed on to the
        // controller while it still exists.
        if (mPayController != null) {
            mPayController.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onLoadSkuList(List<SkuDetails> skuList) {
        mAdapter.clear();
        mAdapter.addAll(skuList);
        // The status text is only shown when the store returned no products; the text is set
        // either way.
        mStatus.setVisibility(skuList.isEmpty() ? View.VISIBLE : View.GONE);
        mStatus.setText(R.string.pay_no_products);
    }

    @Override
    public void onLoadPurchases(List<Purchase> purchaseList) {
        // Purchases still held by the store are consumed, and the results arrive together in
        // OnConsumeMultiFinished.
        mPayController.consumePurchases(purchaseList);
    }

    @Override
    public void onGotInventoryFailed(IabResult result) {
        mStatus.setVisibility(View.VISIBLE);
        mStatus.setText(R.string.pay_unavailable);
    }

    @Override
    public void onPurchaseFinished(IabResult result, Purchase purchase) {
        if (result.isSuccess()) {
            // mBuying stays true here; onConsumeFinished releases it once the consume has run.
            mPayController.consumePurchase(purchase);
            return;
        }
        mBuying = false;
        // Cancellation by the user, whether reported by the helper or by the billing service,
        // shows no failure toast.
        if (result.getResponse() != IabHelper.IABHELPER_USER_CANCELLED
                && result.getResponse() != IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED) {
            TipHelper.showShort(R.string.pay_failed);
        }
    }

    @Override
    public void onRefreshPurchases(IabResult result, List<Purchase> purchaseList) {
    }

    @Override
    public void onConsumeFinished(IabResult result, Purchase purchase) {
        mBuying = false;
        if (result.isSuccess()) {
            coinsAdded();
            TipHelper.showShort(R.string.pay_success);
        } else {
            TipHelper.showShort(R.string.pay_failed);
        }
    }

    @Override
    public void OnConsumeMultiFinished(List<IabResult> results, List<Purchase> purchaseList) {
        // One successful consume is enough to refresh the balance and set the result once, however
        // many purchases were consumed.
        for (IabResult r : results) {
            if (r.isSuccess()) {
                coinsAdded();
                return;
            }
        }
    }

    private void coinsAdded() {
        // The coin balance is queried again, and RESULT_OK tells the caller that coins were added.
        RcPayController.getInstance().queryMyCoins();
        setResult(RESULT_OK);
    }

    @Override
    protected void onActivityDestroy() {
        super.onActivityDestroy();
        // Released and then nulled, which makes the pending HTTP and billing callbacks above
        // return early.
        mPayController.gc();
        mPayController = null;
    }
}

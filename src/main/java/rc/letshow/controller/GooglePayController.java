/*
 * Wraps an in-app billing helper so a screen can load product details and owned purchases, buy a
 * product, and consume purchases after the app's server confirms them. startSetup must run first;
 * its callback registers a purchases-updated broadcast receiver and queries inventory, and the
 * result reaches the GooglePayListener as a price-sorted product list followed by the current
 * purchases. Consumption posts each purchase to the server first and only then asks the helper to
 * consume it, and a batch is consumed one purchase after another. gc ends the session by dropping
 * the listener and disposing the helper, and the helper callbacks check mHelper for null so late
 * results are ignored.
 */
package rc.letshow.controller;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

import rc.letshow.AppApplication;
import rc.letshow.api.cores.ClientApi;
import rc.letshow.billingUtil.IabBroadcastReceiver;
import rc.letshow.billingUtil.IabHelper;
import rc.letshow.billingUtil.IabResult;
import rc.letshow.billingUtil.Inventory;
import rc.letshow.billingUtil.Purchase;
import rc.letshow.billingUtil.SkuDetails;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.http.URL_API;
import rc.letshow.util.HttpUtil;

public class GooglePayController implements IabBroadcastReceiver.IabBroadcastListener {

	// Debug tag, for logging
	private static final String TAG = "GooglePayController";

	/**
	 * Receives the results; gc clears it, so each callback checks it for null before use.
	 */
	private GooglePayListener mGooglePayListener;

	// The helper object
	private IabHelper mHelper;

	// Provides purchase notification while this app is running
	private IabBroadcastReceiver mBroadcastReceiver;

	// The inventory we will load to get consumables'prices and update coin amount
	private Inventory mInventory;
	/**
	 * Product ids whose details are requested on each full inventory query; null or empty means
	 * purchases only, without details.
	 */
	private List<String> mSkuList;


	// (arbitrary) request code for the purchase flow
	private static final int RC_REQUEST = 6666;
	
	private static final String base64EncodedPublicKey=
			"YOUR_BASE64_ENCODED_PUBLIC_KEY";

	/**
	 * Only builds the helper; no billing work starts until startSetup is called.
	 */
	public GooglePayController(GooglePayListener listener) {
		mGooglePayListener=listener;
		
		Log.d(TAG, "Creating IAB helper.");
		mHelper = new IabHelper(AppApplication.getContext(), base64EncodedPublicKey);
		// debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(false);
	}

	/**
	 * Stores the ids so later broadcast-triggered queries reuse them; a setup failure is only
	 * logged and the listener hears nothing.
	 */
	public void startSetup(List<String> skuList){
		mSkuList=skuList;
		
		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Log.d(TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");
				if (!result.isSuccess()) {
					// Oh no, there was a problem.
					Log.e(TAG, "Problem setting up in-app billing: " + result);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null) return;

				// Dynamically register for broadcast messages about updated purchases.
				// The receiver must be registered after IabHelper is setup.
				mBroadcastReceiver = new IabBroadcastReceiver(GooglePayController.this);
				// Registered on the application context, so it is not tied to one activity and has
				// to be unregistered in gc.
				IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
				AppApplication.getContext().registerReceiver(mBroadcastReceiver, broadcastFilter);

				// IAB is fully set up. Now, let's get an inventory of stuff we own.
				Log.d(TAG, "Setup successful. Querying inventory.");
				try {
					// Details are requested only when ids exist, e.g. startSetup(null) from
					// handleFailedPays queries purchases alone.
					boolean querySkuDetails = mSkuList != null && mSkuList.size() > 0;
					// If another helper call is still running, the exception below skips the query
					// and no listener callback follows.
					mHelper.queryInventoryAsync(querySkuDetails, mSkuList, null/*moreSkus*/, mGotInventoryListener);
				} catch (IabHelper.IabAsyncInProgressException e) {
					Log.e(TAG, "Error querying inventory. Another async operation in progress.");
				}
			}
		});
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Shared by the setup query and by broadcast-triggered queries.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) return;

			// Is it a failure?
			if (result.isFailure()) {
				Log.e(TAG, "Failed to query inventory: " + result);
				if(mGooglePayListener!=null)
					mGooglePayListener.onGotInventoryFailed(result);
				return;
			}

			if(mGooglePayListener!=null)
			{
				// Kept so getPurchase can look up owned items later; it is stored only while a
				// listener is attached.
				mInventory=inventory;
				
				List<SkuDetails> detailList=inventory.getAllSkuDetails();
				// Sorts ascending by price in micros, e.g. 990000 before 4990000; the long
				// difference is reduced to its sign because compare must return an int.
				Collections.sort(detailList, new Comparator<SkuDetails>() {
					@Override
					public int compare(SkuDetails lhs, SkuDetails rhs) {
						long charge=lhs.getPriceAmountMicros()-rhs.getPriceAmountMicros();
						if(charge>0)
							return 1;
						if(charge<0)
							return -1;
						else
							return 0;
					}
				});
				// Products are delivered before purchases, so a listener can build its list before
				// marking owned items.
				mGooglePayListener.onLoadSkuList(detailList);
				mGooglePayListener.onLoadPurchases(inventory.getAllPurchases());
			}

			Log.d(TAG, "Query inventory was successful.");
		}
	};
	
	/**
	 * Returns null before a successful inventory query has been stored, or when the sku is not
	 * owned.
	 */
	public Purchase getPurchase(String Sku) {
		return (mInventory!=null) ? mInventory.getPurchase(Sku) : null;
	}
	
	/**
	 * Returns false only when the query could not start; the outcome arrives later through
	 * onRefreshPurchases, without product details.
	 */
	public boolean refreshPurchases() {
		Log.d(TAG, "refreshPurchases:begin");
		boolean querySuccess=true;
		try {
			mHelper.queryInventoryAsync(false,null, null, new IabHelper.QueryInventoryFinishedListener() {
				@Override
				public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
					Log.d(TAG, "refreshPurchases:Query inventory finished.");

					// Have we been disposed of in the meantime? If so, quit.
					if (mHelper == null) return;

					// Failed results are passed on as well, so the listener has to check result.
					if(mGooglePayListener!=null)
						mGooglePayListener.onRefreshPurchases(result, inventory.getAllPurchases());

					Log.d(TAG, "refreshPurchases:Query inventory end.");
				}
			});
		} catch (Exception e) {
			querySuccess=false;
			Log.e(TAG, "refreshPurchases:Error querying inventory. Another async operation in progress.");
		} 
		return querySuccess;
	}

	/**
	 * Must be forwarded from the hosting activity's onActivityResult, or the purchase flow never
	 * reports back.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		if (mHelper == null) return;

		// Pass on the activity result to the helper for handling
		if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}
	/**
	 * billingId is the product id; when this returns false the flow did not start and
	 * mPurchaseFinishedListener will not be called.
	 */
	public boolean launchPurchaseFlow(Activity activity, String billingId, String orderId)
	{
		boolean beginOfOrder = true;

		// the order id is passed as the developer payload
		String payload = orderId;

		try {
			// RC_REQUEST lets handleActivityResult recognise the activity result of this flow.
			mHelper.launchPurchaseFlow(activity, billingId, RC_REQUEST,
					mPurchaseFinishedListener, payload);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Error launching purchase flow. Another async operation in progress.");
			beginOfOrder = false;
		}

		return beginOfOrder;
	}
	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null) return;

			if(mGooglePayListener!=null)
				mGooglePayListener.onPurchaseFinished(result, purchase);

			Log.d(TAG, "End Purchase flow.");
		}
	};

	//[begin]
	public void consumePurchases(List<Purchase> PurchaseList)
	{
		// Null or empty input does nothing, so OnConsumeMultiFinished is not called in that case.
		if(PurchaseList==null || PurchaseList.isEmpty()) return;

		consumePurchases(PurchaseList, new ArrayList<IabResult>(), 0);
	}
	
	/**
	 * Consumes one purchase at a time: each completion callback starts the next index, so results
	 * grows in step with purchases, and both lists go to OnConsumeMultiFinished once index passes
	 * the end, e.g. three purchases give three results in the same order.
	 */
	private void consumePurchases(final List<Purchase> purchases, final List<IabResult> results, int index)
	{
		// 递归进行消耗协议查询
		if(index>=purchases.size()) {
			if(mGooglePayListener!=null)
				mGooglePayListener.OnConsumeMultiFinished(results, purchases);
			return;
		}
		Purchase purchase=purchases.get(index);
		if(purchase!=null) {
			// The current index travels in the listener's tag and is read back when the consume
			// finishes.
			consumePurchase(purchase, new IabHelper.TagOnConsumeFinishedListener<Integer, Integer>(index) {
				@Override
				public void onConsumeFinished(Purchase purchase, IabResult result) {
					int index=getTag();
					results.add(result);
					consumePurchases(purchases, results, index+1);
				}
			});
		}
		else {
			// A null entry still gets a result, code -1025, so results stays aligned with
			// purchases.
			results.add(new IabResult(-1025, "purchase error:null"));
			consumePurchases(purchases, results, index+1);
		}
	}
	
	/**
	 * Reports through mConsumeFinishedListener, which forwards to onConsumeFinished on the
	 * GooglePayListener.
	 */
	public void consumePurchase(Purchase purchase)
	{
		consumePurchase(purchase, mConsumeFinishedListener);
	}
	
	public void consumePurchase(final Purchase purchase, final IabHelper.OnConsumeFinishedListener listener) {
		
		// Builds the server request from the sku, order id and purchase token, passes it through
		// ClientApi.addUrlTokenTail and Base64-encodes the whole string.
		String request=HttpUtil.base64Encode(ClientApi.addUrlTokenTail(
				HttpUtil.addParam(HttpUtil.addParam(HttpUtil.addParam(HttpUtil.addParam(HttpUtil.addParam("",
				"cmd", "PFinishMobilePayOrder"),
				"payPlatform", "1"),
				"productId", purchase.getSku()),
				"orderId", purchase.getOrderId()),
				"purchaseToken", purchase.getToken()
				)));
		
		HttpJsonTask task=new HttpJsonTask(4118,
				URL_API.BASE+request);
		// The purchase rides in the handler's tag and is read back when the response arrives.
		task.setHandler(new HttpJsonTask.TagHttpResponseHandler<Purchase>(purchase) {
			@Override
			public void onHttpTaskResponse(int taskId, int info, JSONObject response) {

				Purchase purchase=getTag();
				
				// Stays -1024 when the status is not 200, the body is missing, or it has no result
				// field.
				int code=-1024;
				if(info == 200 && response!=null){
					code=response.optInt("result", -1024); //code 0 means success
					
					if(code==0) { //success
						// The helper consumes only after the server answers 0; once consumeAsync
						// starts, the helper calls the listener, so returning here avoids a second
						// callback.
						if(consumeAsync(purchase,listener))
							return;
					}
					else {
						Log.e(TAG, "consumePurchase error from rc code:"+code);
					}

				}
				
				// Each remaining path reports once here with the code found, so a non-null
				// listener hears exactly one result per purchase.
				if(listener!=null)
					listener.onConsumeFinished(purchase, new IabResult(code, "network error:"+code));
			
			}
		});//setHandler
		
		TaskManager.getInstance().addTask(task);
	}

	/**
	 * Returns false when the helper refuses, for example because another async operation is
	 * running.
	 */
	boolean consumeAsync(Purchase purchase,IabHelper.OnConsumeFinishedListener listener)
	{
		try {
			mHelper.consumeAsync(purchase, listener);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Error consuming gas. Another async operation in progress.");
			return false;
		}
		return true;
	}
	
	// Consume finished listener
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
			new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null) return;

			if(mGooglePayListener!=null)
				mGooglePayListener.onConsumeFinished(result, purchase);
			Log.d(TAG, "End consumption flow.");
		}
	};
	//[end]

	@Override
	public void receivedBroadcast() {
		// Received a broadcast notification that the inventory of items has changed
		Log.d(TAG, "Received broadcast notification. Querying inventory.");
		// Re-runs the full inventory query, so the listener receives onLoadSkuList and
		// onLoadPurchases again.
		try {
			boolean querySkuDetails = mSkuList != null && mSkuList.size() > 0;
			mHelper.queryInventoryAsync(querySkuDetails,mSkuList, null, mGotInventoryListener);
		} catch (Exception e) {
			Log.e(TAG, "Error querying inventory. Another async operation in progress.");
		}
	}
	
	/**
	 * Clears the listener first so nothing further reaches it, unregisters the receiver from
	 * startSetup, and lets the helper finish pending work before disposal; helper callbacks that
	 * arrive afterwards see mHelper null and return.
	 */
	public void gc() {
		mGooglePayListener=null;
		// very important:
		if (mBroadcastReceiver != null) {
			AppApplication.getContext().unregisterReceiver(mBroadcastReceiver);
		}

		// very important:
		Log.d(TAG, "Destroying helper.");
		if (mHelper != null) {
			mHelper.disposeWhenFinished();
			mHelper = null;
		}
	}
	
	//[begin]
	public interface GooglePayListener
	{
		/**
		 * Called with products sorted by ascending price after each successful full inventory
		 * query.
		 */
		void onLoadSkuList(List<SkuDetails> skuList);
		void onLoadPurchases(List<Purchase> purchaseList);
		void onGotInventoryFailed(IabResult result);
		void onPurchaseFinished(IabResult result, Purchase purchase);
		void onRefreshPurchases(IabResult result, List<Purchase> purchaseList);
		void onConsumeFinished(IabResult result, Purchase purchase);
		/**
		 * Called once per batch, with one result per purchase in the same order.
		 */
		void OnConsumeMultiFinished(List<IabResult> results, List<Purchase> purchaseList);
	}
	
	/**
	 * Lets an anonymous listener hold a value; handleFailedPays stores the controller it drives.
	 */
	public static abstract class TagGooglePayListener<TAG> implements GooglePayListener
	{
		private TAG tag;
		public void setTag(TAG t) {tag=t;}
		public TAG getTag() {return tag;}
	}
	//[end]
	
	//[begin] google pay recall
	public static void handleFailedPays() {
		// consumes purchases left over from earlier failed payments
		TagGooglePayListener<GooglePayController> googleListener=new TagGooglePayListener<GooglePayController>() {

			@Override
			public void onLoadSkuList(List<SkuDetails> skuList) {
			}

			@Override
			public void onLoadPurchases(List<Purchase> purchaseList) {
				
				GooglePayController payController=getTag();
				if(payController!=null) {
					if(purchaseList!=null && purchaseList.size()>0) {
						payController.consumePurchases(purchaseList);
					}
					else {
						payController.gc();
						// Clearing the tag turns later callbacks into no-ops.
						setTag(null);
					}
				}
			}

			@Override
			public void onGotInventoryFailed(IabResult result) {
				GooglePayController payController=getTag();
				if(payController!=null) {
					payController.gc();
					setTag(null);
				}
			}

			@Override
			public void onPurchaseFinished(IabResult result, Purchase purchase) {
			}

			@Override
			public void onRefreshPurchases(IabResult result, List<Purchase> purchaseList) {
			}

			@Override
			public void onConsumeFinished(IabResult result, Purchase purchase) {
			}
			@Override
			public void OnConsumeMultiFinished(List<IabResult> results, List<Purchase> purchaseList) {
				
				GooglePayController payController=getTag();
				if(payController!=null)
				{
					if(purchaseList!=null && purchaseList.size()>0) {
						boolean consumeSuccess=false;
						// A single successful consume is enough to refresh the coin balance.
						for (IabResult iabResult : results) {
							if(iabResult.isSuccess())
								consumeSuccess=true;
						}
						if(consumeSuccess)
							RcPayController.getInstance().queryMyCoins();
					}
					
					payController.gc();
					setTag(null);
				}
			}
			
		};
		
		// A throwaway controller, reachable from its listener through the tag; startSetup(null)
		// queries purchases only, and the controller is disposed once the query fails, finds
		// nothing, or the batch consume ends.
		GooglePayController payController=new GooglePayController(googleListener);
		googleListener.setTag(payController);
		payController.startSetup(null);
	}
	//[end]
};

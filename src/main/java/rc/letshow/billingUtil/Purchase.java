/*
 * The purchase record: one in-app purchase as
 * the store describes it in its purchase JSON (order id, product id, purchase token).
 */
package rc.letshow.billingUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String mOrderId;
    private final String mSku;
    private final String mToken;
    private final String mOriginalJson;

    /**
     * Missing keys come out as "" rather than null, because optString defaults to an empty string.
     * Text that is not a JSON object throws JSONException.
     */
    public Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        // The token is read from "token", and from "purchaseToken" when "token" is absent.
        mToken = o.optString("token", o.optString("purchaseToken"));
        // The raw JSON is kept only so that toString can show it.
        mOriginalJson = jsonPurchaseInfo;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        return "PurchaseInfo:" + mOriginalJson;
    }
}

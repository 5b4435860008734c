/*
 * The product details: one in-app product as
 * the store prices it in its details JSON.
 */
package rc.letshow.billingUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String mSku;
    private final String mTitle;
    private final String mPrice;
    private final long mPriceAmountMicros;

    /**
     * Every field is optional: a missing key gives "" for the texts and 0 for the micros, so a
     * zero price may mean the key was absent. Text that is not a JSON object throws JSONException.
     */
    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mTitle = o.optString("title");
        mPrice = o.optString("price");
        // optLong also accepts a numeric string, and falls back to 0 when the key is missing or
        // the value is not a number.
        mPriceAmountMicros = o.optLong("price_amount_micros");
    }

    public String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mTitle;
    }

    /** The price formatted for display, with its currency, e.g. "$0.99". */
    public String getPrice() {
        return mPrice;
    }

    /** The price in millionths of the currency unit, e.g. 990000 for 0.99. */
    public long getPriceAmountMicros() {
        return mPriceAmountMicros;
    }
}

/*
 * The billing inventory: the product details
 * and the owned, not yet consumed purchases that one inventory query brought back, by product id.
 */
package rc.letshow.billingUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    /**
     * Both maps are keyed by product id and keep insertion order, so the lists come back in the
     * order the query added entries. Adding an id a second time replaces its value but keeps its
     * first position.
     */
    private final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

    /**
     * This constructor is package-private, so only billing package code creates and fills an
     * inventory, through addSkuDetails and addPurchase.
     */
    Inventory() {
    }

    public Purchase getPurchase(String sku) {
        // Returns null when no purchase for that id was added.
        return mPurchaseMap.get(sku);
    }

    /** A new list each call, so the caller may sort it. */
    public List<SkuDetails> getAllSkuDetails() {
        return new ArrayList<SkuDetails>(mSkuMap.values());
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }

    /**
     * Returns the product ids of the held purchases in the order they were added, as a fresh list.
     */
    List<String> getAllOwnedSkus() {
        return new ArrayList<String>(mPurchaseMap.keySet());
    }

    void addSkuDetails(SkuDetails d) {
        mSkuMap.put(d.getSku(), d);
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}

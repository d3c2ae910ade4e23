package com.WELRIVIO.ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The owned purchases and their product details from one inventory query, in the service's order.
 */
public class Inventory
{
    private final Map<String, Purchase> purchases = new LinkedHashMap<String, Purchase>();
    private final Map<String, SkuDetails> details = new LinkedHashMap<String, SkuDetails>();

    /**
     * Gets the owned SKUs in a new ArrayList.
     *
     * @return the owned SKUs
     */
    public List<String> getAllOwnedSkus()
    {
        return new ArrayList<String>(purchases.keySet());
    }

    public Purchase getPurchase(String sku)
    {
        return purchases.get(sku);
    }

    public SkuDetails getSkuDetails(String sku)
    {
        return details.get(sku);
    }

    void addPurchase(Purchase purchase)
    {
        purchases.put(purchase.getSku(), purchase);
    }

    void addSkuDetails(SkuDetails skuDetails)
    {
        details.put(skuDetails.getSku(), skuDetails);
    }
}

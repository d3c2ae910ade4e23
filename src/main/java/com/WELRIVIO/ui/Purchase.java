package com.WELRIVIO.ui;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it: its JSON data and the signature over that data.
 * Purchase state 0 is purchased, 1 cancelled and 2 refunded.
 */
public class Purchase
{
    private final String json;
    private final String signature;
    private final String orderId;
    private final String sku;
    private final String token;
    private final int purchaseState;
    private final boolean autoRenewing;

    /**
     * Instantiates a new purchase.
     *
     * @param json the purchase data
     * @param signature the signature over the purchase data
     * @throws JSONException when the data is not a JSON object
     */
    public Purchase(String json, String signature) throws JSONException
    {
        JSONObject object = new JSONObject(json);
        this.json = json;
        this.signature = signature;
        orderId = object.optString("orderId");
        sku = object.optString("productId");
        token = object.optString("purchaseToken");
        purchaseState = object.optInt("purchaseState");
        autoRenewing = object.optBoolean("autoRenewing");
    }

    public String getSku()
    {
        return sku;
    }

    public String getToken()
    {
        return token;
    }

    public String getOrderId()
    {
        return orderId;
    }

    public String getSignature()
    {
        return signature;
    }

    public int getPurchaseState()
    {
        return purchaseState;
    }

    public boolean isAutoRenewing()
    {
        return autoRenewing;
    }

    /**
     * Tells whether the item is held: only state 0 (purchased) is.
     */
    public boolean isActive()
    {
        return purchaseState == 0;
    }

    @Override
    public String toString()
    {
        return "Purchase: " + json;
    }
}

package com.WELRIVIO.ui;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's listing as the billing service reports it, kept as its JSON.
 */
public class SkuDetails
{
    private final String json;
    private final String sku;

    /**
     * Instantiates new details.
     *
     * @param json the details data
     * @throws JSONException when the data is not a JSON object
     */
    public SkuDetails(String json) throws JSONException
    {
        this.json = json;
        sku = new JSONObject(json).optString("productId");
    }

    public String getSku()
    {
        return sku;
    }

    @Override
    public String toString()
    {
        return "SkuDetails: " + json;
    }
}

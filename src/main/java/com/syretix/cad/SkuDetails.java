/*
 * Parses one JSON product entry into its product id, price and title. getString throws
 * JSONException when any of the three keys is missing, so no half-filled product is built.
 * itemType is accepted but not kept.
 */
package com.syretix.cad;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product as the billing service describes it in getSkuDetails.
 */
public class SkuDetails {
    private final String sku;
    private final String price;
    private final String title;

    public SkuDetails(String itemType, String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        sku = o.getString("productId");
        price = o.getString("price");
        title = o.getString("title");
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }
}

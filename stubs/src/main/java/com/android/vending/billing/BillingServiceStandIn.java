// Stands in for the Play Store's billing service (com.android.vending): it sells one product and
// every buy ends unpaid, unless a test hands it a purchase with setPurchase.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
    private static final String SKU = "pro_upgrade";
    private static final String PRICE = "$4.99";
    private static final String TITLE = "Pro upgrade";
    private static final String DESCRIPTION = "Unlocks the full drawing tools";

    private static String purchaseData;
    private static String purchaseSignature;

    private final Context context;

    public BillingServiceStandIn(Context context) {
        this.context = context;
    }

    // In-app products and subscriptions are supported up to API version 3.
    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion <= 3 && ("inapp".equals(type) || "subs".equals(type)) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        ArrayList<String> ids = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if ("inapp".equals(type) && ids != null && ids.contains(SKU)) {
            try {
                details.add(new JSONObject().put("productId", SKU).put("type", type).put("price", PRICE)
                        .put("title", TITLE).put("description", DESCRIPTION).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 0);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    // The buy intent opens the store's buy screen; an unknown product answers 4 (item unavailable).
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle b = new Bundle();
        if (!SKU.equals(sku) || !"inapp".equals(type)) {
            b.putInt("RESPONSE_CODE", 4);
            return b;
        }
        Intent buy = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("sku", sku);
        b.putInt("RESPONSE_CODE", 0);
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy, PendingIntent.FLAG_IMMUTABLE));
        return b;
    }

    // The buy screen's result: the purchase a test handed over, else 1 (the user cancelled).
    public static Intent buyResult() {
        Intent result = new Intent();
        if (purchaseData == null) {
            return result.putExtra("RESPONSE_CODE", 1);
        }
        return result.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchaseData)
                .putExtra("INAPP_DATA_SIGNATURE", purchaseSignature);
    }

    // For tests only; null data restores the unpaid answer.
    public static void setPurchase(String data, String signature) {
        purchaseData = data;
        purchaseSignature = signature;
    }
}

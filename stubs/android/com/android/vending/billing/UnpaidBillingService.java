/*
 * Prices are fixed in US dollars whatever the user's country, where the Play Store service quotes
 * them in the user's own currency.
 */
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Stand-in for the store's billing service; billing is not rebuilt. It answers unpaid: it knows
 * the app's unlocks and their prices, owns nothing for anyone, and refuses every purchase
 * (RESPONSE_CODE 3, no BUY_INTENT).
 */
public class UnpaidBillingService extends IInAppBillingService.Stub {
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";

    /** Product id, title, description and price in micro-units of US dollars. */
    private static final Object[][] CATALOGUE = {
            {"calendar", "Calendar sync", "Show your due tasks in your calendar.", 1990000L},
            {"lists", "Unlimited lists", "Make more than five lists.", 1990000L},
            {"reminders", "Reminders", "Get reminded of your tasks.", 1990000L},
            {"themepack_violetshades", "Violet Shades theme pack", "Five more themes.", 990000L},
    };

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only API 3 with type inapp answers 0; the Play Store service can also answer 0 for subs.
        return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> wanted = skusBundle.getStringArrayList("ITEM_ID_LIST");
        ArrayList<String> details = new ArrayList<>();
        for (Object[] item : CATALOGUE) {
            if (wanted == null || !wanted.contains(item[0])) continue;
            long micros = (Long) item[3];
            try {
                details.add(new JSONObject()
                        .put("productId", item[0]).put("type", "inapp")
                        .put("title", item[1]).put("description", item[2])
                        .put("price", String.format(java.util.Locale.US, "$%.2f", micros / 1000000d))
                        .put("price_amount_micros", String.valueOf(micros))
                        .put("price_currency_code", "USD").toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 3);
        return result;
    }
}

/*
 * Unlike the analytics library, whose builders store Measurement Protocol keys such as &ec and &ea
 * plus a hit type under &t, these store plain names like category and no hit type.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the analytics hit builders: each hit is a map of its fields. */
public class HitBuilders {
    public static class HitBuilder<T extends HitBuilder<T>> {
        final Map<String, String> mFields = new HashMap<>();

        @SuppressWarnings("unchecked")
        T set(String key, Object value) {
            mFields.put(key, String.valueOf(value));
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<>(mFields);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder setCategory(String category) { return set("category", category); }
        public EventBuilder setAction(String action) { return set("action", action); }
    }

    public static class TransactionBuilder extends HitBuilder<TransactionBuilder> {
        public TransactionBuilder setTransactionId(String id) { return set("transactionId", id); }
        public TransactionBuilder setAffiliation(String affiliation) { return set("affiliation", affiliation); }
        public TransactionBuilder setRevenue(double revenue) { return set("revenue", revenue); }
        public TransactionBuilder setTax(double tax) { return set("tax", tax); }
        public TransactionBuilder setShipping(double shipping) { return set("shipping", shipping); }
        public TransactionBuilder setCurrencyCode(String code) { return set("currencyCode", code); }
    }

    public static class ItemBuilder extends HitBuilder<ItemBuilder> {
        public ItemBuilder setTransactionId(String id) { return set("transactionId", id); }
        public ItemBuilder setName(String name) { return set("name", name); }
        public ItemBuilder setSku(String sku) { return set("sku", sku); }
        public ItemBuilder setCategory(String category) { return set("category", category); }
        public ItemBuilder setPrice(double price) { return set("price", price); }
        public ItemBuilder setQuantity(long quantity) { return set("quantity", quantity); }
        public ItemBuilder setCurrencyCode(String code) { return set("currencyCode", code); }
    }
}

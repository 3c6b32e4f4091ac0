/*
 * Order record that maps to Firestore: its public fields and no-arg constructor let Firestore
 * build and fill instances. toMap gives the same three values under capitalized keys.
 */
package com.zenvefen.cobradorapp.bl;

import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.IgnoreExtraProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * Document fields with no matching property are ignored when a document is read into this class.
 */
@IgnoreExtraProperties
public class PostOrder {

    public String ownerId;
    public String orderId;
    public String subscriptionStatus;

    public PostOrder() { }

    public PostOrder(String ownerId, String orderId, String subscriptionStatus) {
        this.ownerId = ownerId;
        this.orderId = orderId;
        this.subscriptionStatus = subscriptionStatus;
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("OwnerId", ownerId);
        result.put("OrderId", orderId);
        result.put("SubscriptionStatus", subscriptionStatus);

        return result;
    }
}

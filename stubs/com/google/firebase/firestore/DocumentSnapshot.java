// Stand-in for com.google.firebase.firestore.DocumentSnapshot (Cloud Firestore): a copy of one
// document of the local store.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {

    private final String id;
    // Null when the document does not exist
    final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public String getString(String field) {
        return fieldAs(field, String.class);
    }

    public Boolean getBoolean(String field) {
        return fieldAs(field, Boolean.class);
    }

    public Double getDouble(String field) {
        Number value = fieldAs(field, Number.class);
        return value == null ? null : value.doubleValue();
    }

    public Long getLong(String field) {
        Number value = fieldAs(field, Number.class);
        return value == null ? null : value.longValue();
    }

    /**
     * A missing field reads as null; a value of another type throws, as in the SDK.
     */
    private <T> T fieldAs(String field, Class<T> type) {
        Object value = data == null ? null : data.get(field);
        if (value != null && !type.isInstance(value)) {
            throw new RuntimeException("Field '" + field + "' is not a " + type.getName());
        }
        return type.cast(value);
    }
}

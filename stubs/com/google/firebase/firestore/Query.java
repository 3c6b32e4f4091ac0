// Stand-in for com.google.firebase.firestore.Query (Cloud Firestore): equality and greater-than
// filters and ordering, run over the documents of one collection of the local store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Query {

    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    final String collectionPath;
    private final List<Filter> filters;
    private final List<Order> orders;

    Query(String collectionPath, List<Filter> filters, List<Order> orders) {
        this.collectionPath = collectionPath;
        this.filters = filters;
        this.orders = orders;
    }

    public Query whereEqualTo(String field, Object value) {
        List<Filter> more = new ArrayList<>(filters);
        more.add(new Filter(field, false, FirebaseFirestore.toStored(value)));
        return new Query(collectionPath, more, orders);
    }

    public Query whereGreaterThan(String field, Object value) {
        List<Filter> more = new ArrayList<>(filters);
        more.add(new Filter(field, true, FirebaseFirestore.toStored(value)));
        return new Query(collectionPath, more, orders);
    }

    /**
     * As in Firestore, documents without the field are left out of the result.
     */
    public Query orderBy(String field, Direction direction) {
        List<Order> more = new ArrayList<>(orders);
        more.add(new Order(field, direction == Direction.DESCENDING));
        return new Query(collectionPath, filters, more);
    }

    /**
     * The source argument is ignored in this stub: every call reads the local store file, whereas
     * the SDK reads from the server or from its local cache as Source asks.
     */
    public Task<QuerySnapshot> get(Source source) {
        TaskCompletionSource<QuerySnapshot> completion = new TaskCompletionSource<>();
        try {
            List<QueryDocumentSnapshot> documents = new ArrayList<>();
            String prefix = collectionPath + "/";
            for (Map.Entry<String, HashMap<String, Object>> entry
                    : FirebaseFirestore.load().subMap(prefix, prefix + Character.MAX_VALUE).entrySet()) {
                String id = entry.getKey().substring(prefix.length());
                if (!id.contains("/") && matches(entry.getValue())) {
                    documents.add(new QueryDocumentSnapshot(id, entry.getValue()));
                }
            }
            Collections.sort(documents, new Comparator<QueryDocumentSnapshot>() {
                @Override
                public int compare(QueryDocumentSnapshot a, QueryDocumentSnapshot b) {
                    return compareDocuments(a, b);
                }
            });
            completion.setResult(new QuerySnapshot(documents));
        } catch (IOException e) {
            completion.setException(e);
        }
        return completion.getTask();
    }

    private boolean matches(Map<String, Object> data) {
        for (Filter filter : filters) {
            if (!data.containsKey(filter.field)) {
                return false;
            }
            Object value = data.get(filter.field);
            // A range filter only matches values of the filter value's type.
            if (filter.greaterThan) {
                if (typeOrder(value) != typeOrder(filter.value) || compareValues(value, filter.value) <= 0) {
                    return false;
                }
            } else if (compareValues(value, filter.value) != 0
                    || (typeOrder(value) > 3 && !value.equals(filter.value))) {
                return false;
            }
        }
        for (Order order : orders) {
            if (!data.containsKey(order.field)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Ties are broken by document id, in the direction of the last ordering.
     */
    private int compareDocuments(DocumentSnapshot a, DocumentSnapshot b) {
        boolean descending = false;
        for (Order order : orders) {
            int result = compareValues(a.data.get(order.field), b.data.get(order.field));
            if (result != 0) {
                return order.descending ? -result : result;
            }
            descending = order.descending;
        }
        int result = a.getId().compareTo(b.getId());
        return descending ? -result : result;
    }

    /**
     * Firestore's order across types: null, booleans, numbers, strings, lists, maps.
     */
    private static int typeOrder(Object value) {
        if (value == null) {
            return 0;
        } else if (value instanceof Boolean) {
            return 1;
        } else if (value instanceof Number) {
            return 2;
        } else if (value instanceof String) {
            return 3;
        } else if (value instanceof List) {
            return 4;
        }
        return 5;
    }

    private static int compareValues(Object a, Object b) {
        int result = Integer.compare(typeOrder(a), typeOrder(b));
        if (result != 0) {
            return result;
        }
        if (a instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        } else if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        } else if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        // Lists and maps of the same type compare as equal in this stub, whereas Firestore orders
        // lists element by element and maps by their keys and values, so ordering on such fields
        // keeps only the document-id tie-break.
        return 0;
    }

    static final class Filter {
        final String field;
        final boolean greaterThan;
        final Object value;

        Filter(String field, boolean greaterThan, Object value) {
            this.field = field;
            this.greaterThan = greaterThan;
            this.value = value;
        }
    }

    static final class Order {
        final String field;
        final boolean descending;

        Order(String field, boolean descending) {
            this.field = field;
            this.descending = descending;
        }
    }
}

// Stand-in for Cloud Firestore (com.google.firebase.firestore.FirebaseFirestore): no server is
// reachable here, so documents are kept on this machine in one file in the app's files folder.
package com.google.firebase.firestore;

import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The store maps each document path ("uBackups/<uid>/devices/<id>") to the document's fields. It
 * is read from its file on every call, so every snapshot is a copy and every test under
 * Robolectric starts with its own, empty store.
 */
public class FirebaseFirestore {

    private static final String STORE_FILE = "firebase-firestore.dat";
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(checkSegment(collectionPath));
    }

    public WriteBatch batch() {
        return new WriteBatch();
    }

    /**
     * A path segment as the callers pass it: one collection name or document id. An empty id
     * throws, as it does in the real SDK.
     */
    static String checkSegment(String segment) {
        if (segment == null || segment.isEmpty() || segment.contains("/")) {
            throw new IllegalArgumentException("Invalid path segment: \"" + segment + "\"");
        }
        return segment;
    }

    @SuppressWarnings("unchecked")
    static synchronized TreeMap<String, HashMap<String, Object>> load() throws IOException {
        File file = storeFile();
        if (!file.exists()) {
            return new TreeMap<>();
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (TreeMap<String, HashMap<String, Object>>) in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }

    static synchronized void save(TreeMap<String, HashMap<String, Object>> store) throws IOException {
        File file = storeFile();
        File temp = new File(file.getPath() + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temp))) {
            out.writeObject(store);
        }
        if (!temp.renameTo(file)) {
            throw new IOException("Could not replace " + file);
        }
    }

    private static File storeFile() {
        return new File(FirebaseApp.getInstance().getApplicationContext().getFilesDir(), STORE_FILE);
    }

    /**
     * Converts a value to what is stored, as the SDK does: whole numbers become Long, other
     * numbers Double, maps and lists are copied. Other types throw IllegalArgumentException.
     */
    static Object toStored(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof Long || value instanceof Double) {
            return value;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Map) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new IllegalArgumentException("Map keys must be strings: " + entry.getKey());
                }
                map.put((String) entry.getKey(), toStored(entry.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(toStored(item));
            }
            return list;
        }
        throw new IllegalArgumentException("Unsupported type: " + value.getClass().getName());
    }

    /**
     * Writes the fields of source into target; nested maps are merged field by field.
     */
    @SuppressWarnings("unchecked")
    static void merge(Map<String, Object> target, Map<String, Object> source) {
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            Object current = target.get(entry.getKey());
            if (current instanceof Map && entry.getValue() instanceof Map) {
                merge((Map<String, Object>) current, (Map<String, Object>) entry.getValue());
            } else {
                target.put(entry.getKey(), entry.getValue());
            }
        }
    }
}

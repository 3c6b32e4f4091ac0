// Stand-in for com.google.firebase.storage.StorageMetadata (Cloud Storage for Firebase): content
// type and custom metadata, kept as properties in the object's ".metadata" file.
package com.google.firebase.storage;

import java.util.Properties;

public class StorageMetadata {

    final Properties properties;

    private StorageMetadata(Properties properties) {
        this.properties = properties;
    }

    public static class Builder {

        private final Properties properties = new Properties();

        public Builder setContentType(String contentType) {
            properties.setProperty("contentType", contentType);
            return this;
        }

        public Builder setCustomMetadata(String key, String value) {
            properties.setProperty("customMetadata." + key, value);
            return this;
        }

        public StorageMetadata build() {
            return new StorageMetadata((Properties) properties.clone());
        }
    }
}

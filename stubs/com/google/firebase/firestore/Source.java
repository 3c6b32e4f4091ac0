// Stand-in for com.google.firebase.firestore.Source (Cloud Firestore): every source reads the one
// local store, which never lacks a connection.
package com.google.firebase.firestore;

public enum Source {
    SERVER
}

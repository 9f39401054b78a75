// Stands in for com.firebase.client.DataSnapshot (realtime-database client, not served): the value read.
package com.firebase.client;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}

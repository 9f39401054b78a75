// Stands in for com.firebase.client.FirebaseError (realtime-database client, not served): why a read failed.
package com.firebase.client;

public class FirebaseError {
    private final String message;

    FirebaseError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}

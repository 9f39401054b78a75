// Stands in for the realtime-database client com.firebase.client.Firebase, whose cloud cannot be had:
// it reads <base>/<path>.json over HTTP, the base being the URL the code passes unless the system
// property firebase.url names another, and hands the value, parsed with gson, to the listener on the
// main thread.
package com.firebase.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Firebase {
    // shared, because the code removes a listener through another reference to the same path
    private static final Set<ValueEventListener> listeners = Collections.synchronizedSet(new HashSet<ValueEventListener>());
    private final String base, path;

    public Firebase(String url) {
        this(url, "");
    }

    private Firebase(String base, String path) {
        this.base = base;
        this.path = path;
    }

    public static void setAndroidContext(Context context) {
    }

    public Firebase child(String name) {
        return new Firebase(base, path + "/" + name);
    }

    public ValueEventListener addValueEventListener(final ValueEventListener listener) {
        listeners.add(listener);
        final String url = System.getProperty("firebase.url", base).replaceAll("/+$", "") + path + ".json";
        new Thread(new Runnable() {
            public void run() {
                Object value = null;
                FirebaseError error = null;
                try (Reader in = new InputStreamReader(new URL(url).openStream(), "UTF-8")) {
                    value = new Gson().fromJson(in, Object.class);
                } catch (Exception e) {
                    error = new FirebaseError(e.toString());
                }
                final DataSnapshot snapshot = new DataSnapshot(value);
                final FirebaseError failure = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if (!listeners.contains(listener))
                            return;
                        if (failure != null)
                            listener.onCancelled(failure);
                        else
                            listener.onDataChange(snapshot);
                    }
                });
            }
        }).start();
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        listeners.remove(listener);
    }
}

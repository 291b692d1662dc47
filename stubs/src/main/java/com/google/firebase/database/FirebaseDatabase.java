// Stand-in for firebase-database: FirebaseDatabase, one database per FirebaseApp (kept on the device only)
package com.google.firebase.database;

import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;

public class FirebaseDatabase {
    private static final Map<String, FirebaseDatabase> instances = new HashMap<>();

    private final FirebaseApp app;
    private boolean persistenceEnabled;

    private FirebaseDatabase(FirebaseApp app) {
        this.app = app;
    }

    /** The database of the app, the same instance on every call. */
    public static synchronized FirebaseDatabase getInstance(FirebaseApp app) {
        FirebaseDatabase database = instances.get(app.getName());
        if (database == null) {
            database = new FirebaseDatabase(app);
            instances.put(app.getName(), database);
        }
        return database;
    }

    /** Whether the data should outlive the process (this stand-in keeps it in memory either way). */
    public synchronized void setPersistenceEnabled(boolean isEnabled) {
        persistenceEnabled = isEnabled;
    }
}

/*
 * Builds the app's Room database, named vibe_database, on first request and returns that same
 * instance afterwards. getInstance is synchronized, so two threads calling it first still create
 * only one database.
 */
package com.selsalia.crm.database;

import android.content.Context;

import androidx.room.Room;

import com.selsalia.crm.model.AppDatabase;

public class DatabaseProvider {

    private static DatabaseProvider instance;
    private final AppDatabase database;

    private DatabaseProvider(Context context) {
        // The application context is used, so the database does not hold on to an Activity passed
        // in.
        database = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "vibe_database").build();
    }

    public static synchronized DatabaseProvider getInstance(Context context) {
        if (instance == null) {
            // The context passed on any later call is ignored.
            instance = new DatabaseProvider(context);
        }
        return instance;
    }

    public AppDatabase getDatabase() {
        return database;
    }
}

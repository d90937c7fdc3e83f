/*
 * Empties six cached tables on a background thread, then tells the caller on the main thread that
 * it has finished. doInBackground reaches the database through DatabaseProvider only while the
 * weakly held context is still alive. onPostExecute calls onDone afterwards whether or not
 * anything was deleted.
 */
package com.selsalia.crm.model;

import android.content.Context;
import android.os.AsyncTask;

import com.selsalia.crm.database.DatabaseProvider;

import java.lang.ref.WeakReference;

public class ClearDatabaseTask extends AsyncTask<Void,Void,Void> {

    private final WeakReference<Context> contextRef;
    private final ClearCallback callback;

    private ClearDatabaseTask(ClearCallback callback, Context context) {
        this.callback = callback;
        this.contextRef = new WeakReference<>(context);
    }

    public static ClearDatabaseTask create(ClearCallback callback, Context context) {
        return new ClearDatabaseTask(callback,context);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            Context context = contextRef.get();
            if(context!=null) {
                AppDatabase appDatabase = DatabaseProvider.getInstance(context).getDatabase();
                // Users is not among the cleared tables, so the stored user survives. The six
                // calls are not wrapped in one transaction here, so an exception midway leaves the
                // later tables as they were.
                appDatabase.getCalendarDao().deleteAll();
                appDatabase.getDrawerDao().deleteAll();
                appDatabase.getModuleRecordsDao().deleteAll();
                appDatabase.getModuleSchemaDao().deleteAll();
                appDatabase.getChartDao().deleteAll();
                appDatabase.getOfflineOperationsDao().deleteAll();
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        try {
            // Runs even when the context was gone or a delete threw. A null callback throws here,
            // and the exception is only printed.
            callback.onDone();
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public interface ClearCallback {
        void onDone();
    }
}

package com.selsalia.crm.model;

import android.content.Context;
import android.os.AsyncTask;

import com.selsalia.crm.database.DatabaseProvider;

import java.lang.ref.WeakReference;

/**
 * Reads the first queued operation in the background. It then reports onLoaded or onEmpty on the
 * main thread.
 */
public class LoadFirstOperationTask extends AsyncTask<Void,Void,Void> {

    private final WeakReference<Context> contextRef;
    private final LoadCallback callback;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask makes the write visible to
     * the main thread.
     */
    private OfflineOperation operation;

    private LoadFirstOperationTask(LoadCallback callback, Context context) {
        this.callback = callback;
        this.contextRef = new WeakReference<>(context);
    }

    public static LoadFirstOperationTask create(LoadCallback callback, Context context) {
        return new LoadFirstOperationTask(callback,context);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            Context context = contextRef.get();
            if(context!=null) {
                AppDatabase appDatabase = DatabaseProvider.getInstance(context).getDatabase();
                OperationDao dao = appDatabase.getOperationDao();
                operation = dao.getFirst();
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
            // A null here covers an empty table, a collected context and a failed query alike. All
            // three are reported as onEmpty.
            if(operation!=null) callback.onLoaded(operation);
            else callback.onEmpty();
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public interface LoadCallback {
        void onLoaded(OfflineOperation operation);
        void onEmpty();
    }
}

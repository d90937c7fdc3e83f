package com.selsalia.crm.model;

import android.content.Context;
import android.os.AsyncTask;

import com.selsalia.crm.database.DatabaseProvider;

import java.lang.ref.WeakReference;

/**
 * Stores one operation in the background and hands it back to the callback on the main thread.
 */
public class InsertOperationTask extends AsyncTask<Void,Void,Void> {

    private final WeakReference<Context> contextRef;
    private final InsertCallback callback;
    private OfflineOperation operation;
    private boolean inserted;

    private InsertOperationTask(InsertCallback callback, Context context) {
        this.callback = callback;
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * Only builds the task. The caller must still call execute on the returned instance.
     */
    public static InsertOperationTask create(InsertCallback callback, OfflineOperation operation, Context context) {
        InsertOperationTask instance = null;
        try {
            instance  = new InsertOperationTask(callback,context);
            instance.setOperation(operation);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return instance;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            Context context = contextRef.get();
            if(context!=null) {
                AppDatabase appDatabase = DatabaseProvider.getInstance(context).getDatabase();
                OperationDao dao = appDatabase.getOperationDao();
                // The row id returned by insert is not stored here, so the id of operation is left
                // as it was.
                dao.insert(operation);
                inserted = true;
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Skipped when the context was gone or the insert failed, and for a null callback.
        if (callback != null && inserted) callback.onInserted(operation);
    }

    public void setOperation(OfflineOperation operation) {
        try {
            this.operation = operation;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public interface InsertCallback {
        void onInserted(OfflineOperation operation);
    }
}

package com.selsalia.crm.model;

import android.content.Context;
import android.os.AsyncTask;

import com.selsalia.crm.database.DatabaseProvider;

import java.lang.ref.WeakReference;

/**
 * Removes the operation that getFirst returns, then calls onDone on the main thread.
 */
public class DeleteFirstOperationTask extends AsyncTask<Void,Void,Void> {

    private final WeakReference<Context> contextRef;
    private final DeleteCallback callback;

    private DeleteFirstOperationTask(DeleteCallback callback, Context context) {
        this.callback = callback;
        this.contextRef = new WeakReference<>(context);
    }

    public static DeleteFirstOperationTask create(DeleteCallback callback, Context context) {
        return new DeleteFirstOperationTask(callback,context);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            Context context = contextRef.get();
            if(context!=null) {
                AppDatabase appDatabase = DatabaseProvider.getInstance(context).getDatabase();
                OperationDao dao = appDatabase.getOperationDao();
                // Any exception here is caught below. onDone therefore runs whether or not a row
                // was removed.
                dao.delete(dao.getFirst());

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
            callback.onDone();
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public interface DeleteCallback {
        void onDone();
    }
}

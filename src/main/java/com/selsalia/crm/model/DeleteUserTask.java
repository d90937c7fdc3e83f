/*
 * The delete runs on a background thread, and onDone is then called on the main thread. The
 * database comes from the shared DatabaseProvider instance. Because the context is held weakly, a
 * context that has been collected skips the delete, but onDone is still called.
 */
package com.selsalia.crm.model;

import android.content.Context;
import android.os.AsyncTask;

import com.selsalia.crm.database.DatabaseProvider;

import java.lang.ref.WeakReference;

/**
 * Removes the user that getFirst returns, then calls onDone on the main thread.
 */
public class DeleteUserTask extends AsyncTask<Void,Void,Void> {

    /**
     * A weak reference, so a pending task does not keep an Activity alive.
     */
    private final WeakReference<Context> contextRef;
    private final DeleteCallback callback;

    private DeleteUserTask(DeleteCallback callback, Context context) {
        this.callback = callback;
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * Only builds the task. The caller must still call execute on the returned instance.
     */
    public static DeleteUserTask create(DeleteCallback callback, Context context) {
        return new DeleteUserTask(callback,context);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            Context context = contextRef.get();
            if(context!=null) {
                AppDatabase appDatabase = DatabaseProvider.getInstance(context).getDatabase();
                UserDao dao = appDatabase.getUserDao();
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
            // A null callback throws here, and the exception is only printed.
            callback.onDone();
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public interface DeleteCallback {
        void onDone();
    }
}

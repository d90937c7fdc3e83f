/*
 * Fetches the first stored user through UserDao.getFirst on a background thread. The Context is
 * held only through a weak reference, so the task does not keep it reachable. The result passes
 * from doInBackground to onPostExecute through the user field.
 */
package com.selsalia.crm.model;

import android.content.Context;
import android.os.AsyncTask;

import com.selsalia.crm.database.DatabaseProvider;

import java.lang.ref.WeakReference;

/**
 * Reads the stored user in the background. It then reports onLoaded or onEmpty on the
 * main thread.
 */
public class LoadUserTask extends AsyncTask<Void,Void,Void> {

    private final WeakReference<Context> contextRef;
    private final LoadCallback callback;
    private User user;

    private LoadUserTask(LoadCallback callback, Context context) {
        this.callback = callback;
        this.contextRef = new WeakReference<>(context);
    }

    public static LoadUserTask create(LoadCallback callback, Context context) {
        return new LoadUserTask(callback,context);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            Context context = contextRef.get();
            if(context!=null) {
                AppDatabase appDatabase = DatabaseProvider.getInstance(context).getDatabase();
                UserDao dao = appDatabase.getUserDao();
                user = dao.getFirst();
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
            // A context that has been collected, an exception and an empty table all leave user
            // null, so all three are reported as onEmpty. A null callback throws here, and the
            // exception is only printed.
            if(user!=null) callback.onLoaded(user);
            else callback.onEmpty();
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public interface LoadCallback {
        void onLoaded(User user);
        void onEmpty();
    }
}

package com.selsalia.crm.model;

import android.content.Context;
import android.os.AsyncTask;

import com.selsalia.crm.database.DatabaseProvider;

import java.lang.ref.WeakReference;

/**
 * Stores the user in the background and hands it back to the callback on the main thread.
 */
public class InsertUserTask extends AsyncTask<Void,Void,Void> {

    private final WeakReference<Context> contextRef;
    private final InsertCallback callback;
    private User user;
    private boolean inserted;

    private InsertUserTask(InsertCallback callback, Context context) {
        this.callback = callback;
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * Only builds the task. The caller must still call execute on the returned instance.
     */
    public static InsertUserTask create(InsertCallback callback, User user, Context context) {
        InsertUserTask instance = null;
        try {
            instance  = new InsertUserTask(callback,context);
            instance.setUser(user);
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
                UserDao dao = appDatabase.getUserDao();
                // The row id returned by insert is not stored here, so the id of user is left
                // as it was.
                dao.insert(user);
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
        if (callback != null && inserted) callback.onInserted(user);
    }

    public void setUser(User user) {
        try {
            this.user = user;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public interface InsertCallback {
        void onInserted(User user);
    }
}

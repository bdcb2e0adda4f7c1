/*
 * Asynchronous task whose doInBackground appends the subclass's simple name to the worker thread's
 * name and returns null; overrides that call super get the renamed thread.
 */
package nz.co.meldavia.android.service;

import android.os.AsyncTask;

public abstract class JSANamedAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    @Override
    protected Result doInBackground(Params... params) {
        Thread cur = Thread.currentThread();
        cur.setName(cur.getName() + " [" + this.getClass().getSimpleName() + "]");
        return null;
    }

}

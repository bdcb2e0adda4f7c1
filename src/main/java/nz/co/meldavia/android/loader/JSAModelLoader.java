/*
 * Caches the last loaded result in a field, so a restarted loader shows it at once and loads again
 * only when needed.
 */
package nz.co.meldavia.android.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * A loader that loads its data in the background, keeps the last result, hands it over again when
 * it restarts, and loads again when its content changed or it has no result yet.
 */
public abstract class JSAModelLoader<D> extends AsyncTaskLoader<D> {

    private D data;

    public JSAModelLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(D data) {
        if (isReset()) {
            return;
        }
        // Stored even while stopped, so onStartLoading can hand it over on the next start.
        this.data = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (data != null) {
            deliverResult(data);
        }
        // A cached result is delivered first and is then replaced when the forced load finishes.
        if (takeContentChanged() || data == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        data = null;
    }
}

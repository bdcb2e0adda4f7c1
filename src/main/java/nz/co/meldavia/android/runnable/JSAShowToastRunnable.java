/*
 * Defers showing a toast. The constructor captures the text, duration and placement, createToast
 * builds the configured Toast without showing it, and run shows it. This lets the runnable be
 * posted to a thread with a Looper, normally the UI thread, while subclasses reuse createToast and
 * getContext to decide whether to show.
 */
package nz.co.meldavia.android.runnable;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.widget.Toast;

public class JSAShowToastRunnable implements Runnable {

    private final Context context;
    private final CharSequence text;
    private final int duration;
    private final int gravity;
    private final int xOffset;
    private final int yOffset;


    public JSAShowToastRunnable(@NonNull Context context, @NonNull CharSequence text, int duration) {
        // Defaults to bottom-centre placement with no offset.
        this(context, text, duration, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    public JSAShowToastRunnable(@NonNull Context context, @NonNull CharSequence text, int duration, int gravity, int xOffset, int yOffset) {
        // Keeping the application context rather than the given one avoids holding an Activity
        // alive while the runnable waits to run.
        this.context = context.getApplicationContext();
        this.text = text;
        this.duration = duration;
        this.gravity = gravity;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
    }

    @SuppressLint("ShowToast")
    protected Toast createToast() {
        Toast toast = Toast.makeText(context, text, duration);
        toast.setGravity(gravity, xOffset, yOffset);
        return toast;
    }

    @NonNull
    protected final Context getContext() {
        return this.context;
    }

    @Override
    public void run() {
        createToast().show();
    }

}

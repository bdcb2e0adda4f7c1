package uk.co.braratra.android.library.service.playerservice.remote;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

/**
 * A remote player whose device cannot be reached: it holds nothing, refuses every prepare with a
 * message for the user, and tells its listener it has ended, so the service goes back to the
 * device's own player.
 */
public abstract class SDIUnreachableMediaPlayer<T, D> implements SDIRemoteMediaPlayer<T, D> {

    private final MediaPlayerListener<T, D> listener;
    private final Handler handler;
    private boolean released;

    protected SDIUnreachableMediaPlayer(@NonNull MediaPlayerListener<T, D> listener) {
        this.listener = listener;
        this.handler = new Handler(listener.getLooper());
        terminate();
    }

    /** @return the message the user sees when a track cannot be sent to the device */
    @NonNull
    protected abstract String getUnreachableMessage();

    private void terminate() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!released) {
                    listener.onTerminate(SDIUnreachableMediaPlayer.this);
                }
            }
        });
    }

    @Override
    public boolean a() {
        return false;
    }

    @NonNull
    @Override
    public State b() {
        return State.a;
    }

    @Override
    public void b(boolean pendingRestore) {
    }

    @Nullable
    @Override
    public T c() {
        return null;
    }

    @Override
    public void c(boolean destroying) {
        released = true;
    }

    @Nullable
    @Override
    public D d() {
        return null;
    }

    @Override
    public int e() {
        return 0;
    }

    @Override
    public boolean f() {
        return false;
    }

    @Override
    public int g() {
        return -1;
    }

    @Override
    public int h() {
        return -1;
    }

    @Override
    public int i() {
        return 0;
    }

    @Override
    public boolean j() {
        return false;
    }

    @Override
    public void k() {
    }

    @Override
    public void l() {
    }

    @Override
    public void m() {
    }

    @Nullable
    @Override
    public T o() {
        return null;
    }

    @Nullable
    @Override
    public D p() {
        return null;
    }

    @Override
    public int r() {
        return -1;
    }

    @Override
    public int s() {
        return -1;
    }

    @Override
    public int t() {
        return 0;
    }

    @Override
    public void u() {
    }

    @Override
    public boolean w() {
        return false;
    }

    @Override
    public boolean x() {
        return false;
    }

    @Override
    public boolean y() {
        return false;
    }

    @Override
    public void a(float volume) {
    }

    @Override
    public void a(boolean looping) {
    }

    @Override
    public boolean a(int positionPmsec) {
        return false;
    }

    @Override
    public void a(@NonNull T item, @NonNull D data, int seekPmsec, boolean play) throws IOException {
        terminate();
        throw new UserMessageException(getUnreachableMessage());
    }

    @Override
    public void a(@NonNull T item, @NonNull D data, int seekPmsec) throws IOException {
        throw new UserMessageException(getUnreachableMessage());
    }
}

package nz.co.meldavia.android.media;

import nz.co.meldavia.android.util.JSAThreadUtil;

/**
 Creates a new {@link JSAStatefulMediaPlayer}, stores it in the result array and then releases the waiting lock.
 */
final class JSAStatefulMediaPlayer$1 implements Runnable
{
    JSAStatefulMediaPlayer[] val$result;
    boolean val$debugLogging;
    JSAThreadUtil.BinaryLock val$lock;

    @Override
    public void run()
    {
        // The player is created on the thread running this runnable, so its handler uses that
        // thread's looper when it has one.
        val$result[0] = new JSAStatefulMediaPlayer(val$debugLogging);
        // The lock is released only after the result slot is filled, so a waiting thread reads a
        // constructed player.
        val$lock.unlock();
    }
}

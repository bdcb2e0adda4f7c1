package nz.co.meldavia.android.media;

/**
 Calls {@link JSAStatefulMediaPlayer#start()} on the given {@link JSAStatefulMediaPlayer}.
 */
class JSAStatefulMediaPlayer$3 implements Runnable
{
    JSAStatefulMediaPlayer player;
    @Override
    public void run()
    {
        // start() ignores the call, apart from a warning, unless the player is in a startable
        // state when this runs.
        player.start();
    }
}

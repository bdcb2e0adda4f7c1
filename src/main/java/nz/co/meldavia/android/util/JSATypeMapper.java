package nz.co.meldavia.android.util;

/**
 * A {@link JSAArrayUtil.MapFunction} written as {@link #run(Object)}.
 */
public abstract class JSATypeMapper<S, T> implements JSAArrayUtil.MapFunction<S, T> {

    public abstract T run(S original);

    @Override
    public T apply(S original) {
        return run(original);
    }
}

/*
 * Adapts a subclass's map method to the MapFunction interface; apply only forwards to map.
 */
package nz.co.meldavia.android.util;

/**
 * A {@link JSAArrayUtil.MapFunction} written as {@link #map(Object)}.
 */
public abstract class JSAMapDelegate<S, T> implements JSAArrayUtil.MapFunction<S, T> {

    public abstract T map(S source);

    @Override
    public T apply(S source) {
        return map(source);
    }
}

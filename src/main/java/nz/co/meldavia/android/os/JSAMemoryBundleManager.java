package nz.co.meldavia.android.os;

/**
 * Held by the application, one for the process, for state that is kept in memory rather than in
 * saved instance bundles.
 */
public class JSAMemoryBundleManager {
}

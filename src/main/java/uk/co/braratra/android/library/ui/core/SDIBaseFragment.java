package uk.co.braratra.android.library.ui.core;

/**
 * The base of the app's plain fragments: injected from the application's graph as it is attached
 * ({@link SDIBaseDaggerFragment}).
 */
public class SDIBaseFragment extends SDIBaseDaggerFragment {
}

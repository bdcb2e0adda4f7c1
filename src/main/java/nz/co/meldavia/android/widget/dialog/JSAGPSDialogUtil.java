package nz.co.meldavia.android.widget.dialog;

/**
 * A final class with no members, so there is nothing to call or extend.
 */
public final class JSAGPSDialogUtil {
}

/*
 * Declares an empty class with no members.
 */
package nz.co.meldavia.android.util;

public class JSAFragmentUtil {

}

/*
 * Adds no members; JSAActivityUtil's helpers are reached through this name.
 */
package nz.co.meldavia.android.appcompat.util;

import nz.co.meldavia.android.util.JSAActivityUtil;

@Deprecated
public class JSAAppCompatActivityUtil extends JSAActivityUtil {
}

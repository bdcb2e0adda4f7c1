package nz.co.meldavia.android.widget;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Implementations return the same Typeface for repeated requests of one font name.
 */
public interface JSAFontCache {
	
	/**
	 * Loads a typeface and caches it; in case it is requested again it will be
	 * stored in the cache.
	 * 
	 * @param context
	 * @param fontName
	 * @return the typeface
	 */
	Typeface loadTypeface(Context context, String fontName);
	
}

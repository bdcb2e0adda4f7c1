/*
 * Parses text to float; parseOrDefault falls back to the default on null or unparsable text, while
 * parse returns null only for null.
 */
package nz.co.meldavia.android.util;

public class JSAFloatUtil {

	public static float parseOrDefault(String strRepr, float defaultValue) {
		
		if(strRepr == null) return defaultValue;
		
		try {
			
			return Float.parseFloat(strRepr);
		} catch(NumberFormatException e) {
			
			return defaultValue;
		}
	}
	
	public static Float parse(String strRepr) {
		
		if(strRepr == null) return null;
		
		return Float.parseFloat(strRepr);
	}

}

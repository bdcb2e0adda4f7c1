/*
 * Shows a fast scroller's current section as text, using the section object's toString.
 */
package uk.co.braratra.android.library.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import xyz.danoz.recyclerviewfastscroller.sectionindicator.title.SectionTitleIndicator;

/**
 * Section indicator of a fast scroller that shows the current section's label (the section object
 * a SectionIndexer adapter gives, as text, e.g. "A" or "#").
 */
public class SDISimpleSectionTitleIndicator extends SectionTitleIndicator<Object> {

	public SDISimpleSectionTitleIndicator(Context context) {
		super(context);
	}

	public SDISimpleSectionTitleIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SDISimpleSectionTitleIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void setSection(Object section) {
		// A null section shows empty text rather than "null".
		setTitleText(section != null ? section.toString() : "");
	}
}

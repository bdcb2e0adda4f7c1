/*
 * Lets the base link span set up the paint first, and only then turns underlining off, so the link
 * keeps the link color the base applies.
 */
package uk.co.braratra.android.library.ui;

import android.text.TextPaint;
import android.text.style.URLSpan;

/**
 * A link span drawn without an underline (the sign-up screen's terms of use link).
 */
public class URLSpanNoUnderline extends URLSpan
{
	public URLSpanNoUnderline(final String url)
	{
		super(url);
	}

	@Override
	public void updateDrawState(final TextPaint ds)
	{
		super.updateDrawState(ds);
		ds.setUnderlineText(false);
	}
}

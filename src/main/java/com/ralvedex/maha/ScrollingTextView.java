package com.ralvedex.maha;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A simple TextView subclass that reports itself as focused
 * and ignores focus-lost messages.
 */
public class ScrollingTextView extends TextView
{
	/**
	 * Constructors
	 */

	public ScrollingTextView(Context aContext)
	{
		super(aContext);
	}
	public ScrollingTextView(Context aContext, AttributeSet aAttrs)
	{
		super(aContext, aAttrs);
	}
	public ScrollingTextView(Context aContext, AttributeSet aAttrs, int defStyle)
	{
		super(aContext, aAttrs, defStyle);
	}
	
	/**
	 * Override to report as focused (so it will scroll).
	 */
	@Override
	public boolean isFocused()
	{
		// TextView marquee only scrolls while focused, so always reporting focus keeps the text
		// scrolling.
		return true;
	}

	/**
	 * Override to ignore loss of focus.
	 */
	@Override
	protected void onFocusChanged(boolean focused,
			int direction,
			Rect previouslyFocusedRect)
	{
		// Gaining focus still reaches the superclass; losing focus is dropped.
		if (focused)
		{
			super.onFocusChanged(
				focused, direction, previouslyFocusedRect);
		}
	}

	/**
	 * Override to ignore loss of window focus.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		if (hasWindowFocus)
		{
			super.onWindowFocusChanged(hasWindowFocus);
		}
	}
}

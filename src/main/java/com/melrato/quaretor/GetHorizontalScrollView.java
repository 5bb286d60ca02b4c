/*
 * Adds nothing to HorizontalScrollView: all three constructors pass straight through, and the
 * two-argument one is the one layout inflation calls.
 */
package com.melrato.quaretor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * The horizontal scroller of the lock list page.
 */
public class GetHorizontalScrollView extends HorizontalScrollView {

	public GetHorizontalScrollView(Context context) {
		super(context);
	}

	public GetHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GetHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}

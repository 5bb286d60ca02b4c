/*
 * A Button that sets its typeface from fonts/estre.ttf in each of its constructors, so buttons
 * made in code and those inflated from layouts look alike; in the layout editor's preview,
 * isInEditMode skips asset loading and the default font stays.
 */
package com.melrato.ble.lime;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class MyButtonMB extends Button {

	public MyButtonMB(Context context) {
		super(context);
		setupMyFont(context);
	}

	public MyButtonMB(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupMyFont(context);
	}

	public MyButtonMB(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupMyFont(context);
	}
	
	//Changing the TypeFace of the label
	private void setupMyFont(Context context) {
		if (!isInEditMode()) {
			Typeface myFont = Typeface.createFromAsset(context.getAssets(), "fonts/estre.ttf");
		
			if (myFont != null)
			   this.setTypeface(myFont);
		}
	}	
	
	
}

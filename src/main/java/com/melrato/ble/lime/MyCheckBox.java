/*
 * A CheckBox that loads the same fonts/ asset as MyButton in each of its constructors, so its
 * label matches those buttons; in the layout editor's preview, isInEditMode skips asset loading
 * and the default font stays.
 */
package com.melrato.ble.lime;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class MyCheckBox extends CheckBox {

	public MyCheckBox(Context context) {
		super(context);
		setupMyFont(context);
	}

	public MyCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupMyFont(context);
	}

	public MyCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupMyFont(context);
	}	
	
	//Changing the TypeFace of the label
	private void setupMyFont(Context context) {
		if (!isInEditMode()) {
			Typeface myFont = Typeface.createFromAsset(context.getAssets(), "fonts/Arial Rounded MT Bold.ttf");
		
			if (myFont != null)
			   this.setTypeface(myFont);
		}
	}	
	

}

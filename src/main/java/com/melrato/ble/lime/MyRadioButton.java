/*
 * A radio button that swaps in a font from assets/fonts during construction. All three constructor
 * forms call setupMyFont, so inflated buttons and buttons built in code look the same.
 */
package com.melrato.ble.lime;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class MyRadioButton extends RadioButton {

   public MyRadioButton(Context context) {
      super(context);
      setupMyFont(context);
   }

   public MyRadioButton(Context context, AttributeSet attrs) {
      super(context, attrs);
      setupMyFont(context);
   }

   public MyRadioButton(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      setupMyFont(context);
   }

   private void setupMyFont(Context context) {
      // Edit-mode previews return early, and a null typeface also leaves the default in place.
      if (isInEditMode()) return;
      Typeface myFont = Typeface.createFromAsset(context.getAssets(), "fonts/Arial Rounded MT Bold.ttf"); 
      if(myFont!=null) {
         this.setTypeface(myFont);
      }
   }
}

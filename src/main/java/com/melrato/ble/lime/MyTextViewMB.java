/*
 * A text view that applies the estre.ttf asset font in each constructor, the same font used by
 * MyEditTextMB and MyRadioButtonMB.
 */
package com.melrato.ble.lime;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class MyTextViewMB extends TextView {

   public MyTextViewMB(Context context) {
      super(context);
      setupMyFont(context);
   }

   public MyTextViewMB(Context context, AttributeSet attrs) {
      super(context, attrs);
      setupMyFont(context);
   }

   public MyTextViewMB(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      setupMyFont(context);
   }

   private void setupMyFont(Context context) {
      // Skipped for layout editor previews, and a null result leaves the typeface unchanged.
      if (isInEditMode()) return;
      Typeface myFont = Typeface.createFromAsset(context.getAssets(), "fonts/estre.ttf"); 
      if(myFont!=null) {
         this.setTypeface(myFont);
      }
   }
}

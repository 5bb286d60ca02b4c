/*
 * An editable text field that loads the estre.ttf asset font in each constructor, after the
 * superclass has finished building the view.
 */
package com.melrato.ble.lime;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class MyEditTextMB extends EditText {

   public MyEditTextMB(Context context) {
      super(context);
      setupMyFont(context);
   }

   public MyEditTextMB(Context context, AttributeSet attrs) {
      super(context, attrs);
      setupMyFont(context);
   }

   public MyEditTextMB(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      setupMyFont(context);
   }

   private void setupMyFont(Context context) {
      // Skipped in layout editor previews, which then show the default typeface.
      if (isInEditMode()) return;
      Typeface myFont = Typeface.createFromAsset(context.getAssets(), "fonts/estre.ttf"); 
      if(myFont!=null) {
         this.setTypeface(myFont);
      }
   }
}

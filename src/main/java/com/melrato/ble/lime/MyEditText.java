/*
 * An editable text field whose three constructors each call setupMyFont, which replaces the
 * default typeface with a font file bundled under assets/fonts.
 */
package com.melrato.ble.lime;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class MyEditText extends EditText {

   public MyEditText(Context context) {
      super(context);
      setupMyFont(context);
   }

   public MyEditText(Context context, AttributeSet attrs) {
      super(context, attrs);
      setupMyFont(context);
   }

   public MyEditText(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      setupMyFont(context);
   }

   private void setupMyFont(Context context) {
      // In edit mode the asset load is skipped and the stock typeface stays.
      if (isInEditMode()) return;
      Typeface myFont = Typeface.createFromAsset(context.getAssets(), "fonts/Arial Rounded MT Bold.ttf"); 
      // The current typeface is kept when loading yields null.
      if(myFont!=null) {
         this.setTypeface(myFont);
      }
   }
}

/*
 * A plain text view that loads a font from assets/fonts in every constructor, so instances
 * inflated from XML and instances built in code share the same typeface.
 */
package com.melrato.ble.lime;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class MyTextView extends TextView {

   public MyTextView(Context context) {
      super(context);
      setupMyFont(context);
   }

   public MyTextView(Context context, AttributeSet attrs) {
      super(context, attrs);
      setupMyFont(context);
   }

   public MyTextView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      setupMyFont(context);
   }

   private void setupMyFont(Context context) {
      // Edit mode returns early, so layout previews render with the default typeface.
      if (isInEditMode()) return;
      Typeface myFont = Typeface.createFromAsset(context.getAssets(), "fonts/Arial Rounded MT Bold.ttf"); 
      if(myFont!=null) {
         this.setTypeface(myFont);
      }
   }
}

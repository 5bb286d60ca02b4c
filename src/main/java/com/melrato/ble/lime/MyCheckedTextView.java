/*
 * A checkable text view that sets a font loaded from the app's assets in each of its three
 * constructors. Views built in code and views inflated from layout XML therefore get the same
 * typeface.
 */
package com.melrato.ble.lime;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

public class MyCheckedTextView extends CheckedTextView {

   public MyCheckedTextView(Context context) {
      super(context);
      setupMyFont(context);
   }

   public MyCheckedTextView(Context context, AttributeSet attrs) {
      super(context, attrs);
      setupMyFont(context);
   }

   public MyCheckedTextView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      setupMyFont(context);
   }

   private void setupMyFont(Context context) {
      // Layout editor previews return early and keep the default typeface, and a null result from
      // the asset load leaves the current typeface in place.
      if (isInEditMode()) return;
      Typeface myFont = Typeface.createFromAsset(context.getAssets(), "fonts/Arial Rounded MT Bold.ttf"); 
      if(myFont!=null) {
         this.setTypeface(myFont);
      }
   }
}

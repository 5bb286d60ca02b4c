/*
 * A text view that sets an asset font and, when its parent fixes its width, shrinks the text size
 * so the whole string fits within the padded width. onMeasure runs the normal measure first, then
 * refineTextSize scales the size down in proportion to the overflow.
 */
package com.melrato.ble.lime;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class MySingleLineTextView extends TextView {

   public MySingleLineTextView(Context context) {
      super(context);
      setupMyFont(context);
   }

   public MySingleLineTextView(Context context, AttributeSet attrs) {
      super(context, attrs);
      setupMyFont(context);
   }

   public MySingleLineTextView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      setupMyFont(context);
   }

   private void setupMyFont(Context context) {
      if (isInEditMode()) return;
      Typeface myFont = Typeface.createFromAsset(context.getAssets(), "fonts/Arial Rounded MT Bold.ttf"); 
      if(myFont!=null) {
         this.setTypeface(myFont);
      }
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);

      int parentWidth = MeasureSpec.getSize(widthMeasureSpec);

      // Only an EXACTLY width gives a known limit; AT_MOST and UNSPECIFIED leave the size alone.
      if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
         int drawWidth = parentWidth - getPaddingLeft() - getPaddingRight();
         refineTextSize(drawWidth);
      }
   }


   private void refineTextSize(float drawWidth) {

      Paint p = getPaint();
      float textWidth = p.measureText(getText().toString());
      if (textWidth > drawWidth) {
         // The size shrinks in proportion to the overflow. For example, 40px text that measures
         // 300px in a 200px area becomes 40*200/300 ≈ 26.7px. Text that fits is never enlarged, so
         // once shrunk the size stays reduced.
         float newTextSize = (p.getTextSize()*drawWidth)/textWidth;
         setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
      }
   }
}

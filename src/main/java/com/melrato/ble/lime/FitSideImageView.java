/*
 * An ImageView that, when one side is fixed exactly by its parent, sizes the other side to the
 * drawable's aspect ratio, then measures with both sides exact.
 */
package com.melrato.ble.lime;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FitSideImageView extends ImageView {

	public FitSideImageView(Context c) {
		super(c);
	}

	public FitSideImageView(Context c, AttributeSet attr){
		super(c, attr);
	}
	
	@Override
	protected void onMeasure(int widthMsrSpec, int heightMsrSpec) {

		Drawable tmpDrb = this.getDrawable(); 
				
		if (tmpDrb != null){
			int w = MeasureSpec.getMode(widthMsrSpec);
			int h = MeasureSpec.getMode(heightMsrSpec);
			int dWidth = tmpDrb.getIntrinsicWidth();
			int dHeight = tmpDrb.getIntrinsicHeight();
			
			int widthVal = MeasureSpec.getSize(widthMsrSpec);
			int heightVal = MeasureSpec.getSize(heightMsrSpec);

			// Scale the free side to keep the drawable's aspect ratio
			if (w == MeasureSpec.EXACTLY){
				heightVal = (dHeight * widthVal / dWidth);
			}else if (h == MeasureSpec.EXACTLY) {
				widthVal = (dWidth * heightVal / dHeight);
			}
			
			widthMsrSpec = MeasureSpec.makeMeasureSpec(widthVal, MeasureSpec.EXACTLY);
			heightMsrSpec = MeasureSpec.makeMeasureSpec(heightVal, MeasureSpec.EXACTLY);

			super.onMeasure(widthMsrSpec, heightMsrSpec); 
			
		}else
			super.onMeasure(widthMsrSpec, heightMsrSpec);
	}
}

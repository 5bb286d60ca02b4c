/*
 * Converts dp to px by the display density factor: 16 dp at density 2.0 is 32 px.
 */
package com.melrato.keybutler.util.ui;

import android.content.Context;

public class Dimension {

	public static float convertDpToPx(Context context, float dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}
}

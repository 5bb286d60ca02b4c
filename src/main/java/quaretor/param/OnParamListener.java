/*
 * Declares two callbacks taking ImageViews and a byte; onClick also returns a byte.
 */
package quaretor.param;

import android.widget.ImageView;

 public interface OnParamListener {
	byte onClick(ImageView cbImg_check, String Type, byte Input_byte, String DID_Str);

	void onShow(ImageView cbImg_card, ImageView cbImg_code, ImageView cbImg_netcode, byte Input_byte);
}

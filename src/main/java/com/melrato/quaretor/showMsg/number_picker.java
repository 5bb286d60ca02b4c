/*
 * Shows a NumberPicker dialog whose range runs from 0 to a maximum chosen by the type string given
 * to the constructor. Each value change is posted to the caller's Handler as a Message whose what
 * is the type parsed as an integer and whose data holds the new value under the setValue key.
 */
package com.melrato.quaretor.showMsg;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.NumberPicker;

import com.melrato.ble.lime.R;

public class number_picker extends Dialog{

	private String setDate="";
	private NumberPicker picker_num;
	/**
	 * Bundle key that receivers use to read the picked value.
	 */
	public static String setValue = "setValue";
	private Handler mMsg;
	protected number_picker(Context context,int theme) {
		super(context, theme);
	}
	
	protected number_picker(Context context,boolean cancelable,DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}
	
	public number_picker(Handler input_Msg,String setDateType,Context context){
		super(context,R.style.MyDialog);
		setDate=setDateType;
		mMsg = input_Msg;
	}
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_number_picker);
		picker_num = (NumberPicker)this.findViewById(R.id.picker_num);
		setupUI(setDate);
	}
	/**
	 * The parameter sets the message's what, while the setDate field sets the range; onCreate
	 * passes setDate, so both come from the same string.
	 */
	public void setupUI(String setDateType){
		
		picker_num.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {	
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				Bundle bundle = new Bundle();
				bundle.putInt(setValue, newVal);
				Message m = new Message();
				// The type string is parsed on every change, and a non-numeric type
				// sends no message.
				try {
					m.what = Integer.parseInt(setDateType);
				} catch (NumberFormatException e) {
					return;
				}
				m.setData(bundle);
				mMsg.sendMessage(m);
			}
		});
		picker_num.setOnScrollListener(new NumberPicker.OnScrollListener() {
			@Override
			public void onScrollStateChange(NumberPicker view, int scrollState) {		
			}
		});
		// Types map to maxima: "24" gives 24, "2" gives 7, "3" gives 12, "4" gives 23, any other
		// gives 7, and "free30" gives 30; because "free30" is not numeric, changes to such a
		// picker post no message.
		if (setDate.equals("24")) {
			picker_num.setMaxValue(24);
		}else if(setDate.contains("free")){
			// the text after the 4-character prefix gives the maximum value
			String ShowNO=setDate.substring(4, setDate.length());
			picker_num.setMaxValue(Integer.parseInt(ShowNO));
		}else if (setDate.equals("2")) {
			picker_num.setMaxValue(7);
		}else if (setDate.equals("3")) {
			picker_num.setMaxValue(12);
		}else if (setDate.equals("4")) {
			picker_num.setMaxValue(23);
		}else
			picker_num.setMaxValue(7);
		
		// The minimum is set after the maximum, so the picker's range runs from 0 up to the
		// maximum chosen above.
		picker_num.setMinValue(0);
	}
}

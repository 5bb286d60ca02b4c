/*
 * Shows a non-cancelable message box built from the message_box layout, with a title, message,
 * note, icons, a progress bar, a "don't ask" checkbox and up to two buttons. onCreate finds every
 * view and wires both buttons, so the setters that touch views only work after the dialog has been
 * created, normally by its first show(). Each button setter changes text or visibility and then
 * calls refreshButtonsLayout, which picks rounded backgrounds from the buttons that are visible at
 * that moment. Both default click handlers dismiss the dialog and interrupt dlg_thread if one is
 * set. The positive handler also clears BLE_UpdateData.Total_Log_Qty and tells its listener
 * whether the checkbox was visible and checked.
 */
package com.melrato.quaretor.showMsg;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrato.quaretor.data_handle.BLE_UpdateData;
import com.melrato.ble.lime.MyTextView;
import com.melrato.ble.lime.R;

import nfc.api.general_fun.file_stream;

public class a_CustomDialog extends Dialog {

	public TextView titleText;
	public TextView messageText,noteText;
	public Button positiveBtn;
	public Button negativeBtn;
	private CheckBox noAskBtn;
	private ImageView messageIcon,img_granted,img_title_left;
	private MyTextView sub_msg;
	/**
	 * Set by every setPositiveButton overload; while it is null, a positive click only dismisses
	 * and resets the counter.
	 */
	private onPositiveClickListener mPositiveListener;
	private View verticalSeperator;
	/**
	 * Interrupted by both default button handlers and by onDismiss whenever it is non-null.
	 */
	private Thread dlg_thread = null;
	static Handler mHandlerTime = new Handler();
	static int ProgressStatus = 0;
	private ProgressBar ProBar;
	private ImageView titleIcon;
	View.OnClickListener onNegativeDoNothing = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
		}
	};
			
	/**
	 * Not final: setNegativeButton(int, OnClickListener) replaces it, and setNegativeButton_On
	 * re-registers whatever this field holds at that time.
	 */
	View.OnClickListener onNegativeClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dismiss();
			if (dlg_thread != null) {
				dlg_thread.interrupt();
				file_stream.writeText_continue("Info", "log.txt", "onNegative: dlg_thread.interrupt()\n", true);
			}
		}
	};


	View.OnClickListener onPositiveClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dismiss();
			if (dlg_thread != null) {
				dlg_thread.interrupt();
				file_stream.writeText_continue("Info", "log.txt", "onPositive: dlg_thread.interrupt()\n", true);
			}
			// Reset on every positive click, whether or not a listener is set.
			BLE_UpdateData.Total_Log_Qty = 0;
			if(mPositiveListener != null){
				// A checked box counts only while it is visible, so a box hidden with GONE or
				// INVISIBLE reports false even if it was ticked earlier.
				boolean noAskBtnEnabled = noAskBtn.getVisibility() == View.VISIBLE && noAskBtn.isChecked();
				mPositiveListener.onClick(noAskBtnEnabled);
			}

		}
	};

	public interface onPositiveClickListener{
		void onClick(boolean checked);
	}
	
	protected a_CustomDialog(Context context,boolean cancelable,DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}
	
	protected a_CustomDialog(Context context,int theme) {
		super(context, theme);
	}
	
	public a_CustomDialog(Context context){
		super(context,R.style.MyDialog);
	}
	
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_box);
		titleText=(TextView)this.findViewById(R.id.titleText);
		messageText=(TextView)this.findViewById(R.id.messageText);
		noteText=(TextView)this.findViewById(R.id.noteText);
		positiveBtn = (Button)this.findViewById(R.id.positiveBtn);
		negativeBtn = (Button)this.findViewById(R.id.negativeBtn);
		noAskBtn = (CheckBox)this.findViewById(R.id.noAskBtn);
		messageIcon=(ImageView)this.findViewById(R.id.messageIcon);
		img_granted=(ImageView)this.findViewById(R.id.img_granted);
		verticalSeperator=(View)this.findViewById(R.id.verticalSeperator);
		titleIcon=(ImageView)this.findViewById(R.id.img_logo);
		sub_msg=(MyTextView)this.findViewById(R.id.sub_messageText);
		// Registers the current field value, so a listener assigned to onNegativeClick later takes
		// effect only through a later setOnClickListener call.
		negativeBtn.setOnClickListener(onNegativeClick);
		positiveBtn.setOnClickListener(onPositiveClick);
		WindowManager.LayoutParams p = getWindow().getAttributes();
		p.gravity=Gravity.CENTER;
		getWindow().setAttributes(p);
		// The back key and touches outside do not close the dialog, so only the buttons' handlers
		// dismiss it.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
	}
	
	/**
	 * Takes an a_CustomDialog rather than a DialogInterface and only interrupts dlg_thread; it
	 * does not dismiss the dialog.
	 */
	public void onDismiss(a_CustomDialog paramDialogInterface){
		if (dlg_thread != null) {
			dlg_thread.interrupt();
		}
	}

	public void setTitleText(String value) {
		// Blank or whitespace-only titles are ignored, so the layout's existing title stays.
		if (!(value.trim().equals(""))) {
			titleText.setText(value);
		}
	}

	public void setTitleText(int value) {
		// A resource id of 0 calls MyHandler.CloseMsg() instead of setting any text.
		if (value != 0) {
			titleText.setText(value);
		}else{
			MyHandler.CloseMsg();
		}
	}

	public void setMessageText(String value) {
		if (!(value.trim().equals(""))) {
			messageText.setText(value);
			messageText.setVisibility(View.VISIBLE);
			// Short messages are centred, e.g. "Done" (4 characters) is centred, while a
			// 40-character message keeps the layout's gravity; the gravity is never set back, so a
			// later long message stays centred.
			if(value.length()<25)
				messageText.setGravity(Gravity.CENTER_HORIZONTAL);
		}else{
			MyHandler.CloseMsg();
		}
	}

	public void setMessageText(int value) {
		messageText.setText(value);
		messageText.setVisibility(View.VISIBLE);
		// Measured on the resolved resource string, so the 25-character rule matches the String
		// overload.
		if(messageText.getText().toString().length()<25)
			messageText.setGravity(Gravity.CENTER_HORIZONTAL);
	}
	public void setNoteText(String value){
		noteText.setText(value);
		noteText.setVisibility(View.VISIBLE);
	}
	public void setNoteText(int value){
		noteText.setText(value);
		noteText.setVisibility(View.VISIBLE);
	}
	public void setSubMsgText(String value){
		sub_msg.setText(value);
	}
	/**
	 * The value is passed straight to setVisibility, so it must be View.VISIBLE, INVISIBLE or
	 * GONE.
	 */
	public void setNoAskButton(int value){
		noAskBtn.setVisibility(value);
	}
	public void setPositiveButton(String text, onPositiveClickListener listener) {
		mPositiveListener = listener;
		positiveBtn.setText(text);
		positiveBtn.setVisibility (View.VISIBLE) ;
		refreshButtonsLayout();
	}
	
	public void setPositiveButton(int value, onPositiveClickListener listener) {
		mPositiveListener = listener;
		positiveBtn.setText(value);
		positiveBtn.setVisibility (View.VISIBLE) ;
		refreshButtonsLayout();
	}
	
	/**
	 * ShowBtn shows or hides the negative button, not the positive one; a ChangeNO_ID of 0 keeps
	 * the negative button's current text.
	 */
	public void setPositiveButton(int value, onPositiveClickListener listener,boolean ShowBtn,int ChangeNO_ID) {
		mPositiveListener = listener;
		positiveBtn.setText(value);
		if (!ShowBtn) {
			negativeBtn.setVisibility(View.GONE);
		}else{
			negativeBtn.setVisibility(View.VISIBLE);
		}
		if (ChangeNO_ID != 0)
			negativeBtn.setText(ChangeNO_ID);
		positiveBtn.setVisibility(View.VISIBLE);
		refreshButtonsLayout();
	}

	public void setNegativeButton(String text) {
		if(negativeBtn!=null){
			negativeBtn.setText(text);
			refreshButtonsLayout();
		}
	}
	public void setNegativeButton(int value) {
		if(negativeBtn!=null){
			negativeBtn.setText(value);
			refreshButtonsLayout();
		}
	}
	/**
	 * Clears the negative button's text and listener and hides the partition, but leaves the
	 * button's visibility as it was, so refreshButtonsLayout still treats it as shown if it was
	 * visible.
	 */
	public void setNegativeButton_Gone() {
		if(negativeBtn!=null){
			negativeBtn.setText("");
			negativeBtn.setOnClickListener(null);
			this.findViewById(R.id.view_partition).setVisibility(View.GONE);
			refreshButtonsLayout();
		}
	}
	/**
	 * Restores the listener held in onNegativeClick, sets the "close" text and hides the progress
	 * bar.
	 */
	public void setNegativeButton_On() {
		if(negativeBtn!=null){
			negativeBtn.setOnClickListener(onNegativeClick);
			negativeBtn.setText(R.string.close);
			this.findViewById(R.id.view_partition).setVisibility(View.VISIBLE);
			ProBar = (ProgressBar)this.findViewById(R.id.ProBar);
			ProBar.setVisibility(View.GONE);
			refreshButtonsLayout();
		}
	}
	public void setNegativeButton(int title,View.OnClickListener onClick) {
		if(negativeBtn!=null){
			negativeBtn.setText(title);
			// Overwrites the shared field, so a later setNegativeButton_On registers this listener
			// again instead of the dismissing one.
			onNegativeClick=onClick;
			negativeBtn.setOnClickListener(onNegativeClick);
			refreshButtonsLayout();
		}
	}
	
	public void setNegativeButton(int title,boolean ShowIcon) {
		if(negativeBtn!=null){
			negativeBtn.setText(title);
			// False hides the button; true does not make a hidden button visible again.
			if (!ShowIcon) {
				negativeBtn.setVisibility(View.GONE);
			}
			refreshButtonsLayout();
		}
	}
	public void setMessageICon(int resourceID){
		messageIcon.setImageResource(resourceID);
		messageIcon.setVisibility(View.VISIBLE);
	}
	public void setGrantedICon(int resourceID,boolean value){
		img_granted.setImageResource(resourceID);
		// The image is always replaced; value only decides whether it is shown.
		if (value)
			img_granted.setVisibility(View.VISIBLE);
		else
			img_granted.setVisibility(View.GONE);
	}
	public void DisableLeftICon(){
		this.findViewById(R.id.img_title_left).setVisibility(View.GONE);
	}
	public void setICon(int resourceID){

		titleIcon.setImageResource(resourceID);
		titleIcon.setVisibility(View.VISIBLE);
		img_title_left=(ImageView)this.findViewById(R.id.img_title_left);
		img_title_left.setImageResource(resourceID);
		// The left copy gets the same image but stays INVISIBLE, so it keeps its space in the
		// layout without being drawn.
		img_title_left.setVisibility(View.INVISIBLE);
	}

	public void setProgressBar(boolean ShowProgress){
		ProBar = (ProgressBar)this.findViewById(R.id.ProBar);
		if (ShowProgress) {
			ProBar.setVisibility(View.VISIBLE);
		}else{
			ProBar.setVisibility(View.GONE);
		}
	}

	public void DisableNegativeButton() {
		negativeBtn.setVisibility(View.GONE);
		refreshButtonsLayout();
	}

	private void refreshButtonsLayout(){
		boolean showOKButton = positiveBtn.getVisibility() == View.VISIBLE;
		boolean showCancelButton = negativeBtn.getVisibility() == View.VISIBLE;
		// With both buttons visible the separator is shown and each button gets one rounded bottom
		// corner; with one button that button gets both corners; with none nothing changes; the
		// separator is never hidden here.
		if(showOKButton && showCancelButton){
			verticalSeperator.setVisibility(View.VISIBLE);
			positiveBtn.setBackgroundResource(R.drawable.dialog_button_with_bottom_right_rounded_selector);
			negativeBtn.setBackgroundResource(R.drawable.dialog_button_with_bottom_left_rounded_selector);
		}
		else{
			if(showOKButton)
				positiveBtn.setBackgroundResource(R.drawable.dialog_button_with_bottom_rounded_selector);
			else if(showCancelButton)
				negativeBtn.setBackgroundResource(R.drawable.dialog_button_with_bottom_rounded_selector);
		}
	}
}

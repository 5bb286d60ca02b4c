/*
 * A message dialog with a title, message, note, icons and up to two buttons, which
 * refreshButtonsLayout styles according to how many are visible. Views are bound in onCreate, so
 * callers must call show() before any setter. CallThread starts a background loop that runs every
 * 500 ms while API_Device_Oriented.Total_Log_Qty exceeds 8. Each pass posts a UI update showing
 * GetLogQty out of Total_Log_Qty and whether the transfer has stalled. Both buttons dismiss the
 * dialog and interrupt that loop; the positive button also zeroes Total_Log_Qty and tells its
 * listener whether the "don't ask again" box was ticked.
 */
package com.melrato.ble.lime;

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

import nfc.api.API_Device_Oriented;
import nfc.api.general_fun.file_stream;

/**
 * Handle Custom Dialog 
 *
 */
public class CustomDialog extends Dialog {

	/**
	 * Progress loop started by CallThread; null until it is first called.
	 */
	private Thread dlg_thread;
	private TextView titleText, messageText, noteText;
	private ImageView messageIcon, img_granted, titleIcon;
	private Button positiveBtn, negativeBtn;
	private CheckBox noAskBtn;
	private MyTextView sub_msg;
	private onPositiveClickListener mPositiveListener;
	private View verticalSeperator;
	private ProgressBar ProBar;
	/**
	 * Counts consecutive ticks with GetLogQty unchanged; above 1 the message switches to
	 * Msg_NotYet.
	 */
	private int CountTime = 0;
	private String GetSyncStr;
	private Context mContext;
	static int ProgressStatus = 0;
	/**
	 * GetLogQty as seen on the previous tick, compared against to detect a stall.
	 */
	private int Original_GetLogQty = 0;
	
	/**
	 * Static Handler bound to the Looper of whichever thread first loads this class; the posted
	 * updates touch messageText and run on that thread.
	 */
	static Handler mHandlerTime = new Handler();

	public CustomDialog(Context context) {
		super(context, R.style.MyDialog);
		mContext = context;
		GetSyncStr = context.getString(R.string.Tran_log_GetTID_OK);
	}

	/**
	 * Unlike the public constructor, these leave mContext and GetSyncStr null, and CallThread's
	 * text updates need both.
	 */
	protected CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	protected CustomDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_box);

		titleText = (TextView) findViewById(R.id.titleText);
		messageText = (TextView) findViewById(R.id.messageText);
		noteText = (TextView) findViewById(R.id.noteText);
		positiveBtn = (Button) findViewById(R.id.positiveBtn);
		negativeBtn = (Button) findViewById(R.id.negativeBtn);
		noAskBtn = (CheckBox) findViewById (R.id.noAskBtn);
		messageIcon = (ImageView) findViewById (R.id.messageIcon);
		img_granted = (ImageView) findViewById (R.id.img_granted);
		verticalSeperator = findViewById(R.id.verticalSeperator);
		titleIcon = (ImageView) findViewById(R.id.img_logo);
		sub_msg  = (MyTextView) findViewById(R.id.sub_messageText);
		
		positiveBtn.setOnClickListener(onPositiveClick);
		negativeBtn.setOnClickListener(onNegativeClick);

		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.gravity = Gravity.CENTER;
		getWindow().setAttributes(params);

		// Not cancellable by tapping outside or pressing 'Back'
		setCancelable(false);
		setCanceledOnTouchOutside(false);
	}

	/**
	 * Dialog does not call this overload itself; a caller must invoke it to stop the progress
	 * thread and log the dismissal.
	 */
	public void onDismiss(CustomDialog pd) {
		if (dlg_thread != null) {
			dlg_thread.interrupt();
			file_stream.writeText_continue("Info", "log.txt", "onDismiss: dlg_thread.interrupt()\n", true);
		}
		file_stream.writeText_continue("Info", "log.txt", "Out side Dismiss\n", true);
	}

	public void setTitleText(String text) {
		titleText.setText(text);
	}

	public void setTitleText(int textResID) {
		titleText.setText(textResID);
	}

	public void setMessageText(String text) {
		messageText.setText(text);
		messageText.setVisibility(View.VISIBLE);
		// Gravity value 1 is CENTER_HORIZONTAL, so short text such as "Done" (4 characters) is
		// centred. The threshold here is 20 characters, against 16 for resource text below.
		if (text.length()<20) {
			messageText.setGravity(1);
		}
	}

	public void setMessageText(int textResID) {
		messageText.setText(textResID);
		messageText.setVisibility(View.VISIBLE);
		if (messageText.getText().toString().length()<16) {
			messageText.setGravity(1);
		}		
	}

	public void setNoteText(String text) {
		noteText.setText(text);
		noteText.setVisibility(View.VISIBLE);
	}

	public void setNoteText(int textResID) {
		noteText.setText(textResID);
		noteText.setVisibility(View.VISIBLE);
	}

	public void setSubMsgText(String text) {
		sub_msg.setText(text);
	}

	/**
	 * Takes a View visibility constant; onPositiveClick counts the checkbox as "don't ask again"
	 * only while it is VISIBLE.
	 */
	public void setNoAskButton( int mode) {
		noAskBtn.setVisibility( mode );
	}

	public void setPositiveButton(String text, onPositiveClickListener listener) {
		this.mPositiveListener = listener;
		positiveBtn.setText(text);
		positiveBtn.setVisibility(View.VISIBLE);
		refreshButtonsLayout();
	}

	public void setPositiveButton(int textResID, onPositiveClickListener listener) {
		this.mPositiveListener = listener;
		positiveBtn.setText(textResID);
		positiveBtn.setVisibility(View.VISIBLE);
		refreshButtonsLayout();
	}

	/**
	 * ShowBtn decides whether the negative button is visible, and a non-zero ChangeNO_ID relabels
	 * it; 0 keeps the current label, since no resource has ID 0.
	 */
	public void setPositiveButton(int textResID, onPositiveClickListener listener ,  boolean ShowBtn , int ChangeNO_ID) {
		this.mPositiveListener = listener;
		positiveBtn.setText(textResID);
		if (!ShowBtn) {
			negativeBtn.setVisibility(View.GONE);
		} else {
			negativeBtn.setVisibility(View.VISIBLE);
		}
		
		if (ChangeNO_ID!=0) {
			negativeBtn.setText(ChangeNO_ID);
		}
		positiveBtn.setVisibility(View.VISIBLE);
		refreshButtonsLayout();
	}

	public void setNegativeButton(String text ) {
		negativeBtn.setText(text);
		refreshButtonsLayout();
	}
	
	public void setNegativeButton(int textResID ) {
		negativeBtn.setText(textResID);
		refreshButtonsLayout();
	}

	public void setNegativeButton(int textResID, View.OnClickListener listener) {
		negativeBtn.setText(textResID);
		// Replacing the field drops the default handler, so this button no longer interrupts
		// dlg_thread.
		onNegativeClick = listener;
		negativeBtn.setOnClickListener(onNegativeClick);
		refreshButtonsLayout();
	}

	/**
	 * Can only hide the negative button; true leaves its visibility as it was.
	 */
	public void setNegativeButton(int textResID , boolean ShowIcon ) {
		negativeBtn.setText(textResID);
		if (!ShowIcon) {
			negativeBtn.setVisibility(View.GONE);
		}
		refreshButtonsLayout();
	}
	
	public void setMessageICon(int drawableResID) {
		messageIcon.setImageResource(drawableResID);
		messageIcon.setVisibility(View.VISIBLE);
	}
	
	/**
	 * When show is false the icon is set to GONE, which frees its space in the layout.
	 */
	public void setGrantedICon(int drawableResID , boolean show ) {
		img_granted.setImageResource(drawableResID);
		if (show) {
			img_granted.setVisibility(View.VISIBLE);
		} else {
			img_granted.setVisibility(View.GONE);
		}
	}

	public void DisableLeftICon() {
		findViewById(R.id.img_title_left).setVisibility(View.GONE);
	}
	
	public void setICon(int drawableResID) {
		titleIcon.setImageResource(drawableResID);
		titleIcon.setVisibility(View.VISIBLE);
	}
	
	public void setProgressBar(boolean ShowProgress) {
		// Looked up on each call rather than in onCreate, so ProBar is set only once this method
		// has run.
		ProBar = (ProgressBar) findViewById (R.id.ProBar);
		if (ShowProgress) {
			ProBar.setVisibility(View.VISIBLE);
		} else {
			ProBar.setVisibility(View.GONE);
		}
	}
	
	public void DisableNegativeButton() {
		negativeBtn.setVisibility(View.GONE);
		refreshButtonsLayout();
	}
	
	/**
	 * Two visible buttons get the separator and one rounded corner each, with positive on the
	 * right; a single visible button gets a fully rounded bottom. The separator is never hidden
	 * here.
	 */
	private void refreshButtonsLayout() {
		boolean ppos = positiveBtn.getVisibility() == View.VISIBLE;
		boolean pneg = negativeBtn.getVisibility() == View.VISIBLE;
		if (ppos && pneg) {
			verticalSeperator.setVisibility(View.VISIBLE);
			positiveBtn.setBackgroundResource(R.drawable.dialog_button_with_bottom_right_rounded_selector);
			negativeBtn.setBackgroundResource(R.drawable.dialog_button_with_bottom_left_rounded_selector);
		} else if (ppos) {
			positiveBtn.setBackgroundResource(R.drawable.dialog_button_with_bottom_rounded_selector);
		} else if (pneg) {
			negativeBtn.setBackgroundResource(R.drawable.dialog_button_with_bottom_rounded_selector);
		}
	}
	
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
			// Zeroing the total also makes CallThread's loop condition false, so the loop stops
			// after its current sleep even without an interrupt.
			API_Device_Oriented.Total_Log_Qty=0;
			if (mPositiveListener != null) {
				// noAskAgain is true only when the checkbox is both visible and checked.
				mPositiveListener.onClick( noAskBtn.getVisibility()==View.VISIBLE &&  noAskBtn.isChecked());
			}
		}
	};

	// ###############################
	// Call Progress Bar Thread
	// ###############################

	public void CallThread() {
		dlg_thread = new Thread() {
			@Override
			public void run() {
				// Reset on each run, so a restarted thread begins with no stall count.
				CountTime = 0;
				Original_GetLogQty =API_Device_Oriented.GetLogQty;
				// With a total of 8 or less the loop never runs and the thread ends at once.
				while (API_Device_Oriented.Total_Log_Qty > 8) {
					// An interrupt from either button lands here and ends the thread.
					try {
						Thread.sleep(500);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
						return;
					}

					mHandlerTime.post(new Runnable() {
						public void run() {
							// Rechecked on the UI thread because the total may have dropped
							// between the loop test and this runnable running.
							if (API_Device_Oriented.Total_Log_Qty>8) {
								// Snap to the total once within two of it
								if ((API_Device_Oriented.GetLogQty+2)>API_Device_Oriented.Total_Log_Qty) {
									// For example, with a total of 50, a GetLogQty of 49 becomes
									// 50 while 48 stays as it is.
									API_Device_Oriented.GetLogQty=API_Device_Oriented.Total_Log_Qty;
								}

								if (API_Device_Oriented.GetLogQty!=API_Device_Oriented.Total_Log_Qty) {
									// A value unchanged since the last tick counts as a stall, and
									// any progress resets it. With GetLogQty held at 30 from the
									// start, the second tick makes CountTime 2 and shows
									// Msg_NotYet.
									if (API_Device_Oriented.GetLogQty==Original_GetLogQty) {
										CountTime++;
									} else {
										CountTime=0;
									}
								}

								// The finished or plain text needs TapAgain not equal to 100 and
								// at most one stalled tick; otherwise Msg_NotYet is appended.
								if ((API_Device_Oriented.TapAgain != 100) && (CountTime<=1)) {
									if (API_Device_Oriented.GetLogQty==API_Device_Oriented.Total_Log_Qty) {
										messageText.setText("\n"+GetSyncStr+"  "+ Integer.toString(API_Device_Oriented.GetLogQty)
												+ " / " + Integer.toString(API_Device_Oriented.Total_Log_Qty)+"\n"+mContext.getString(R.string.Msg_Finished));
									} else {
										messageText.setText("\n"+GetSyncStr+"  "+ Integer.toString(API_Device_Oriented.GetLogQty)
												+ " / " + Integer.toString(API_Device_Oriented.Total_Log_Qty)+"\n");
									}
								} else {
									messageText.setText("\n"+GetSyncStr+"  "+ Integer.toString(API_Device_Oriented.GetLogQty)
											+ " / " + Integer.toString(API_Device_Oriented.Total_Log_Qty)+"\n"+mContext.getString(R.string.Msg_NotYet));
								}
							}
							
							// Updated on every tick, even when the total has fallen to 8 or less.
							Original_GetLogQty = API_Device_Oriented.GetLogQty;									
						}
					});
				} // while
			} // Run

		}; //thread
		
		// Each call starts a new thread and overwrites dlg_thread, so the buttons interrupt only
		// the latest one.
		dlg_thread.start();
	}
	// ###############################
	// Call Progress Bar end Thread
	// ###############################

	public static interface onPositiveClickListener {
		/**
		 * Receives whether the "don't ask again" box was visible and ticked.
		 */
		void onClick(boolean noAskAgain);
	}
}

/*
 * Collects a device name and number for pairing and stores both input fields in MyApp so other
 * pages can read them. Next checks the name against tbDeviceList through the database opened in
 * onResume. A duplicate asks for confirmation; either way OnlyTextMessage is started with request
 * 110. A RESULT_OK from it is passed back with "return_home", and onResume finishes this page when
 * shared state says pairing is done or OnlyListData was the last page.
 */
package com.melrato.ble.lime;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Date;

import nfc.api.API_AllActivity;
import nfc.api.API_DBHelper;
import nfc.api.GlobalVar;
import nfc.api.general_fun.DuplicateName;
import nfc.api.general_fun.file_stream;

/**
 * Handle the page of Pairing process 
 * @opt Goto NFC scanned or Next page guide 
 */

public class ALDeviceSetup extends Activity {

	private API_DBHelper helper;
	/**
	 * Static, so shared by every instance; opened in onResume and read by the duplicate-name check
	 * in onNextClick.
	 */
	private static SQLiteDatabase W_db;
	/**
	 * Static, so ShowDuplicate or onDestroy on any instance dismisses whichever dialog was shown
	 * last.
	 */
	private static CustomDialog dlg;
	
	View.OnClickListener onBackClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	View.OnClickListener onNextClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			MyApp.ClosePage="";
			MyApp.StartPairing="Start";
			// Compares the trimmed name; true sends the user to the confirmation dialog instead of
			// straight on.
			boolean DuplicateNM = DuplicateName.CheckName( "DeviceNM", "tbDeviceList" , MyApp.pairing_nm.getText().toString().trim() , "FID_Str" , 0, W_db);
			if (DuplicateNM) {
				ShowDuplicate();
			} else {
				Intent intent = new Intent(ALDeviceSetup.this, OnlyTextMessage.class);
				intent.putExtra("input_mode", 1);
				startActivityForResult(intent, 110);
			}
		}
	};
	
	TextWatcher watcher = new TextWatcher() {     
	    @Override  
	    public void onTextChanged(CharSequence s, int start, int before, int count) {  
	    }  
	 
	    @Override  
	    public void beforeTextChanged(CharSequence s, int start, int count,int after) {  
	           
	    }  
	 
	    // Caps the name at 16 bytes in the default charset, which is UTF-8 on Android. Deleting
	    // from s calls this watcher again, so it removes one character per call until the text
	    // fits. For example, six 3-byte characters (18 bytes) drop to five (15 bytes).
	    @Override  
	    public void afterTextChanged(Editable s) {  
	        byte[] ss = s.toString().getBytes();  
	        if(ss.length > 16){
	    		s.delete(s.length()-1, s.length()); 
	        }
	    }  
	};   

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				String logMsg = e.toString();
				if ((GlobalVar.WriteDebug!=null) && (GlobalVar.WriteDebug.equals("true"))) {
					String UncatchedExcept_message="Uncatched Except- ALDeviceSetup,"+MyApp.mSDF.format(new Date(System.currentTimeMillis()))+"\n"+logMsg;
					file_stream.writeText_continue( "Info", "log_monitor1.txt", UncatchedExcept_message, true);
				}
				ALDeviceSetup.this.finish();
				System.exit(1);
			}
		});

		setContentView(R.layout.add_lock_setup);
		helper = new API_DBHelper(this);

		MyApp.pairing_din = (EditText) findViewById(R.id.inputDIN);
		MyApp.pairing_nm = (EditText) findViewById(R.id.inputDeviceName);
		MyApp.pairing_nm.addTextChangedListener(watcher);
		
		((TextView) findViewById(R.id.titleText)).setText(R.string.title_add_lock);

		ImageButton nextBtn = (ImageButton) findViewById(R.id.rightMenuBtn);
		nextBtn.setImageResource(R.drawable.icon_next);
		nextBtn.setOnClickListener(onNextClick);
		ImageButton backBtn = (ImageButton) findViewById(R.id.leftMenuBtn);
		backBtn.setImageResource(R.drawable.icon_back);
		backBtn.setOnClickListener(onBackClick);
		// The back button is present but invisible, so this page is left through Next or through
		// the result chain.
		backBtn.setVisibility(View.INVISIBLE);
		findViewById(R.id.leftMenuSep).setVisibility(View.INVISIBLE);

	} // onCreate

	// #############################
	// ####  Life Cycle start   ####
	// #############################

	@Override
	public void onPause() {
		super.onPause();
	    // Saved on pause so the typed name is still available in GlobalVar while later pages run.
	    GlobalVar.SelectDeviceNM = MyApp.pairing_nm.getText().toString();
	}

	@Override
	public void onResume() {
		super.onResume();
		W_db = helper.getWritableDatabase();

		if (MyApp.NowState == null) {
			MyApp.NowState = "";
		}

		// finish() does not end this method, so the state below is still reset and API_AllActivity
		// is still created.
		if ( (MyApp.ClosePage!=null) && (MyApp.ClosePage.equals("pair_done")) ) {
			finish();
		}

		if ( (MyApp.NowPage!=null) && (MyApp.NowPage.equals("OnlyListData")) ) {
			MyApp.NowPage = "";
			finish();
		}
		
		MyApp.NowState="";
		MyApp.StartPairing="";
		MyApp.NowPage = "ALDeviceSetup";
		
		new API_AllActivity(ALDeviceSetup.this);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		if (dlg!=null) {
			dlg.dismiss();
		}
		super.onDestroy();
	}

	// #############################
	// ####  Life Cycle end   ####
	// #############################

	// #############################
	// ####  View Event listener functions   ####
	// #############################

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 110: {
				// Only request 110 is handled; a cancelled result leaves this page open for
				// another attempt.
				if (resultCode == RESULT_OK) {
					// Propagates the home request, matching what ACPairSuccessAdmin's home button
					// returns.
					Intent intent = new Intent();
					intent.putExtra("return_home", true);
					setResult(RESULT_OK, intent);
					finish();
				}
				break;
			}
		}
	}

	
	private void ShowDuplicate() {
		if (dlg != null) {
			dlg.dismiss();
		}
		// Dialog
		dlg = new CustomDialog(ALDeviceSetup.this);

		// show() comes first because CustomDialog binds its views in onCreate, which show()
		// triggers; calling the setters earlier would reach null fields.
		dlg.show();
		dlg.setProgressBar(false);
		dlg.setTitleText(R.string.Tran_DuplicateNM_title);
		dlg.setMessageText(R.string.Tran_DuplicateNM_cont);
		dlg.setMessageICon(R.drawable.message_warning);
		
		dlg.setPositiveButton(R.string.yes, new CustomDialog.onPositiveClickListener() {
			@Override
			public void onClick(boolean noAskAgain) {
				// Confirming continues exactly as a unique name would.
				Intent intent = new Intent(ALDeviceSetup.this, OnlyTextMessage.class);
				intent.putExtra("input_mode", 1);
				startActivityForResult(intent, 110);
				dlg.dismiss();
			}
		});
		
		// Replaces the dialog's default negative handler, so only the dismissal runs.
		dlg.setNegativeButton(R.string.cancel, new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				dlg.dismiss();
			}
		});
	}
	

} // end class

/*
 * Fragment for entering a device name and DIN before pairing. onCreateView installs a process-wide
 * crash handler, binds both inputs into static MyApp fields and attaches watchers; the name
 * watcher keeps the name within 16 bytes. onPause copies the typed name to
 * GlobalVar.SelectDeviceNM. onResume marks the app as in front and makes sure MyApp.NowState is
 * not null.
 */
package com.melrato.quaretor.tabpage;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.melrato.quaretor.DeviceScanActivity;
import com.melrato.ble.lime.CustomDialog;
import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.OnlyTextMessage;
import com.melrato.ble.lime.R;

import java.util.Date;

import nfc.api.GlobalVar;
import nfc.api.general_fun.file_stream;

public class a_ALDeviceSetup extends Fragment {
	private LinearLayout ll , ll_empty;
	private FragmentActivity fa;
	/**
	 * Static, so a shown dialog belongs to no single instance; onDestroy dismisses it before the
	 * fragment goes.
	 */
	private static CustomDialog dlg;

	@Override  
	public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {  
		fa=super.getActivity();
		ll = (LinearLayout)inflater.inflate(R.layout.a_add_lock_setup,container,  false);// 區分findviewbyid
		
		//// -------------------------Debug-----------------------------------
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){			
			// This handler replaces the default for every thread in the process, so whichever
			// fragment ran onCreateView last decides what happens. It writes to log_monitor1.txt
			// only when GlobalVar.WriteDebug equals "true", then finishes this fragment's activity
			// and exits with status 1.
			public void uncaughtException(Thread thread, Throwable ex) {
				String msg = ex.toString();											
				if(GlobalVar.WriteDebug!=null && GlobalVar.WriteDebug.equals("true")){
					file_stream.writeText_continue("Info", "log_monitor1.txt", "Uncatched Except- ALDeviceSetup," + MyApp.mSDF.format(new Date(System.currentTimeMillis()))+ "\n" + msg,true);
				}
				fa.finish();
				System.exit(1);
			}
		});
		
		// These static fields keep pointing at this fragment's views until the next onCreateView
		// replaces them; onPause reads pairing_nm through them.
		MyApp.pairing_din=(EditText) ll.findViewById(R.id.inputDIN);
		MyApp.pairing_nm=(EditText) ll.findViewById(R.id.inputDeviceName);
		
		MyApp.pairing_nm.addTextChangedListener(watcher);
		MyApp.pairing_din.addTextChangedListener(watcher_din);
		
		ll_empty = (LinearLayout)ll.findViewById(R.id.ll_empty);
		ll_empty.setOnClickListener(onBackClick);
		
        return ll;  	
	}
	
	public void onPause() {
		super.onPause();		
		// Relies on onCreateView having set pairing_nm, and keeps the name typed so far even if
		// the fragment never resumes.
		GlobalVar.SelectDeviceNM = MyApp.pairing_nm.getText().toString();
	}
	
	public void onResume() {	
		super.onResume();
		MyApp.IsFront = true;	
		// Gives NowState an empty default, so equals calls on it, such as the one in
		// a_OnlyTextMessage.onResume, do not throw.
		if(MyApp.NowState==null){MyApp.NowState = "";}
	}
	
	public void onStop() {
		super.onStop();		
	}
	
	public void onDestroy() {
		if(dlg!= null){dlg.dismiss();}
		super.onDestroy(); 
	}
	
	// Trims the device name back to at most 16 bytes
	TextWatcher watcher = new TextWatcher() {
	    @Override
	    public void afterTextChanged(Editable editable) {    	
        	// getBytes uses the platform default charset. In UTF-8, six three-byte characters make
        	// 18 bytes, so the last character is removed, leaving 15. The delete fires
        	// afterTextChanged again, so trimming repeats until the text is 16 bytes or less. It
        	// always drops the final character, even when the user typed in the middle.
        	if (editable.toString().getBytes().length>16){
        		editable.delete(editable.length()-1, editable.length());			        		
            }
	    }
	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    }
	    @Override
	    public void onTextChanged(CharSequence s, int start, int before,  int count) {
	    }
	};
	
	TextWatcher watcher_din = new TextWatcher() {
	    @Override
	    public void afterTextChanged(Editable editable) {  	    	
	    }
	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    }
	    @Override
	    public void onTextChanged(CharSequence s, int start, int before,  int count) {
	    }
	};

	
	//=================== on button
	View.OnClickListener onBackClick=new View.OnClickListener() {  
    	   public void onClick(View v) { 
    	   }
    };
	
    View.OnClickListener onNextClick=new View.OnClickListener() {  
 	   public void onClick(View v) { 
 		   Intent i = new Intent(fa, DeviceScanActivity.class);
			GlobalVar.ble_Comm = "Pairing";
			startActivity(i);
    	}
    };  
	
	/* -------------- Module------------------------------*/	

	private void ShowDuplicate() {
			 if(dlg!= null){dlg.dismiss();}
				dlg = new CustomDialog(fa);
				dlg.show();	
				dlg.setProgressBar(false);
				dlg.setTitleText(R.string.Tran_DuplicateNM_title);
				dlg.setMessageText(R.string.Tran_DuplicateNM_cont);					
				dlg.setMessageICon(R.drawable.message_warning);	
				dlg.setPositiveButton(R.string.yes, new CustomDialog.onPositiveClickListener() {
					@Override
					public void onClick(boolean noAskAgain) {
						Intent i = new Intent(fa, OnlyTextMessage.class);
			  			i.putExtra("input_mode", 1);
			  			startActivityForResult(i , 110);
						dlg.dismiss();
					}
				});
				dlg.setNegativeButton(R.string.cancel, new View.OnClickListener() {
			         @Override
			         public void onClick(View v) {				        	 
			        	 dlg.dismiss();
			         }
			     });		 				 
		 }

}

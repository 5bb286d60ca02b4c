/*
 * Fragment that fills its page according to the host activity's input_mode extra. Mode 1 starts a
 * pairing animation, modes 2 and 3 only set a title and text, and mode 4 is a firmware-download
 * step for the device whose DID is passed in. For mode 4 it reads the device name from
 * tbDeviceList and calls file_stream.CheckVersion on the stored firmware file, then either enables
 * the Download button or goes straight to the Next state. OnDown registers DownLoad_Recive and
 * passes the model id and FW version to API_FW_Query, and a "complete" broadcast switches the page
 * to the Next state. The lifecycle methods keep the screen on, share a static wake lock and finish
 * the host activity on stop.
 */
package com.melrato.quaretor.tabpage;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrato.quaretor.QuaretorActivity;
import com.melrato.quaretor.data_handle.a_API_SetProperty;
import com.melrato.quaretor.showMsg.a_CustomDialog;
import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.MyButtonMB;
import com.melrato.ble.lime.R;

import java.util.Date;

import nfc.api.API_AllActivity;
import nfc.api.API_DBHelper;
import nfc.api.API_FW_Query;
import nfc.api.GlobalVar;
import nfc.api.general_fun.file_stream;

public class a_OnlyTextMessage extends Fragment {
	private FragmentActivity fa;
	private LinearLayout ll;
	private TextView mDisplayText;
	private ImageView pair_motion;
	private int mode=0;
	private String url_version = "";
	
	private static TextView percent;
	private Button DownLoadBtn; 
	/**
	 * Broadcast action that OnDown registers DownLoad_Recive for.
	 */
	public static final String down_load ="com.android.down";	
	private BroadcastReceiver down_recive;
	private static SQLiteDatabase R_db;
	private API_DBHelper helper;
	private String get_DID_Str = "";
	
	private a_CustomDialog dlg;
	static int ProgressStatus = 0;
	private PowerManager pm;
	/**
	 * Static, so one wake lock is shared by all instances; onResume releases any held lock before
	 * making a new one, and onDestroy releases and clears it.
	 */
	public static PowerManager.WakeLock wl;
	
	@Override  
	public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {  
		fa=super.getActivity();
		
        ll = (LinearLayout)inflater.inflate(R.layout.a_only_list_page,container,  false);// 區分findviewbyid
        
      //// -------------------------Debug-----------------------------------
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){			
			public void uncaughtException(Thread thread, Throwable ex) {
				String msg = ex.toString();											
				if(GlobalVar.WriteDebug!=null && GlobalVar.WriteDebug.equals("true")){
					file_stream.writeText_continue("Info", "log_monitor1.txt", "Uncatched Except- OnlyTextMessage," + MyApp.mSDF.format(new Date(System.currentTimeMillis()))+ "\n" + msg,true);
				}
				fa.finish();
				System.exit(1);
			}
		});
		//// -------------------------Debug-----------------------------------
	        
		// initiate database
		helper = new API_DBHelper(fa);
		R_db=helper.getReadableDatabase();
		
        // Sets only_text_page as the host activity's layout, and the rightMenuBtn and rightMenuSep
        // lookups through fa are made in it.
        fa.setContentView(R.layout.only_text_page);
        fa.findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
        fa.findViewById(R.id.rightMenuSep).setVisibility(View.INVISIBLE);
		
		ImageButton backBtn = (ImageButton)ll.findViewById(R.id.leftMenuBtn);
		backBtn.setImageResource(R.drawable.icon_back); 
		backBtn.setOnClickListener(onBackClick);
		
		
        mDisplayText = (TextView)ll.findViewById(R.id.displayText);
        pair_motion = (ImageView)ll.findViewById(R.id.pair_motion);
        percent =(TextView)ll.findViewById(R.id.percent);
        DownLoadBtn =(MyButtonMB)ll.findViewById(R.id.DownLoadBtn);
        
        Intent i = fa.getIntent();

        
        if(i != null) {
        	// mode stays 0 when input_mode is missing, and no branch below handles 0, 5 or other
        	// values, so those leave the layout as inflated.
        	mode = i.getIntExtra("input_mode", 0);
        	url_version = (String)i.getExtras().get("getFW");
        
            
            if(mode == 1) {
            	pair_motion.setVisibility(View.VISIBLE);
            	percent.setVisibility(View.GONE);	
            	pair_motion.setBackgroundResource(R.anim.anim_pairing);
            	AnimationDrawable frameAnimation =(AnimationDrawable) pair_motion.getBackground();			
    			frameAnimation.start(); 
            	
            	((TextView)ll.findViewById(R.id.titleText)).setText(R.string.title_add_lock);
            	mDisplayText.setText(R.string.lock_setup_pairing);
            	mDisplayText.setOnClickListener(new View.OnClickListener() {	
        			public void onClick(View v) {}
        		});
        		
            }else if(mode == 2 ) 
            {
            	((TextView)ll.findViewById(R.id.titleText)).setText(R.string.legal_information);
            	mDisplayText.setText(R.string.legal_info_text);
            	
            }else if(mode == 3) {
        		((TextView)ll.findViewById(R.id.titleText)).setText(R.string.about_melrato);
    			mDisplayText.setText(R.string.about_melrato_text);
    			
			}else if(mode == 4) {
				get_DID_Str =i.getStringExtra("DID");
				
				String selectQuery="SELECT * FROM tbDeviceList where DID_Str=?";
				Cursor Device_cursor = R_db.rawQuery(selectQuery,new String[]{get_DID_Str});
				Device_cursor.moveToFirst();
				
				// If no row matches, the title keeps its layout text; otherwise column index 1 of
				// the first row becomes the title.
				if(Device_cursor.getCount() >0){
					((TextView)ll.findViewById(R.id.titleText)).setText(Device_cursor.getString(1));
				}	
				
				mDisplayText.setText(R.string.Tran_FW_Step1);	
				DownLoadBtn.setVisibility(View.VISIBLE);					
				
				fa.findViewById(R.id.leftMenuBtn).setVisibility(View.INVISIBLE);
				fa.findViewById(R.id.leftMenuSep).setVisibility(View.INVISIBLE);
				
				// Check Now Status
				String FilePath = GlobalVar.imagePhth + "FW/" + get_DID_Str.substring(0, 4) ;
				// The FilePath just built uses the first four characters of get_DID_Str, so the
				// DID must have at least four characters or substring throws.
				String FileNM = a_API_SetProperty.ModalTypeTable(get_DID_Str, "file");
				boolean DowncomFinish = file_stream.CheckVersion(FilePath, FileNM, url_version, true);
				
				// A false result gets the same finished state that DownLoad_Recive sets on
				// complete: Download is disabled and relabelled, the bar is hidden, and Next is
				// shown and wired to onNextClick. A true result leaves Download enabled.
				if(!DowncomFinish){
					DownLoadBtn.setAlpha(100);
					// withAlpha(100) gives the text about 39% opacity (100/255); the other branch
					// restores 255, which is full opacity.
					DownLoadBtn.setTextColor(DownLoadBtn.getTextColors().withAlpha(100));
					DownLoadBtn.setClickable(false);
					DownLoadBtn.setText(R.string.DownLoad_OK);
					fa.findViewById(R.id.download_bar).setVisibility(View.GONE);
					
					fa.findViewById(R.id.rightMenuBtn).setVisibility(View.VISIBLE);
					fa.findViewById(R.id.rightMenuSep).setVisibility(View.VISIBLE);					
					ImageButton NextBtn = (ImageButton)fa.findViewById(R.id.rightMenuBtn);
					NextBtn.setImageResource(R.drawable.icon_next); 
					NextBtn.setOnClickListener(onNextClick);
					
				}else{
					DownLoadBtn.setAlpha(255);
					DownLoadBtn.setTextColor(DownLoadBtn.getTextColors().withAlpha(255));
					DownLoadBtn.setClickable(true);	
				}	
				
				//----- LockScreen -------------
				pm = (PowerManager)fa.getSystemService(Context.POWER_SERVICE);	
				
			}        		
        }
        return ll;  	
	}
		
	public void onPause() {
		super.onPause();
		
		// The receiver is unregistered only when input_mode was 5; the empty catch swallows the
		// failure if it was never registered.
		if(mode == 5) {
			try{	
				 fa.unregisterReceiver(down_recive);
				}catch(Exception e){}
		}
		
		return;
	}
	
	@SuppressLint("NewApi")
	public void onResume() {
		super.onResume();
		
        // The static database handle is fetched again on every resume; the queries in onCreateView
        // and OnDown read through it.
        R_db=helper.getReadableDatabase(); 
		
		// One empty catch covers this whole block, so an exception at any step silently skips
		// every step after it, including new API_AllActivity.
		try {
			fa.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);         	
        	
        	//----- LockScreen -------------
    		if(pm != null){     	    		
            	// pm is only set in mode 4, so only that mode takes a wake lock; the service is
            	// fetched again here anyway.
            	pm = (PowerManager)fa.getSystemService(Context.POWER_SERVICE);	    		
            	try {
            		// Releases a lock still held from an earlier resume or instance before
            		// replacing it, so the wl field never strands a held lock.
            		if(wl!=null && wl.isHeld()){wl.release();}
            		wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Tag");
            		wl.acquire();
				} catch (Exception e) {}	 
            }
        	//----- LockScreen -------------    			               	
        	
        if(MyApp.NowState.equals("KeepUpdate") ){
        	MyApp.NowState = "StartFW";
        	OnDownNext(null);
        }    
	        
	        // Renew Page
	    	if(MyApp.State_ReStart!=null && MyApp.StartPairing!=null && ("input_mode" != null)){
	  			if(MyApp.State_ReStart.equals("true")){
	  				fa.recreate();
	  			}
	  			MyApp.State_ReStart = "";
	  			if(MyApp.StartPairing.equals("Stop")){  				
	  				MyApp.StartPairing = "OpenList";
	  				fa.finish(); 		  			
	  			}  			
	  		}      
	        
	     new API_AllActivity(fa);  	
		}catch(Exception e){}    
	}
	
	@Override
	public void onStop() {
		super.onStop(); 
		// Finishing on stop means this screen never survives being left; NowPage stays
		// OnlyTextMessage until onDestroy clears it.
		fa.finish();
		MyApp.StartPairing="";
		MyApp.NowPage = "OnlyTextMessage";
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy(); 
		MyApp.NowPage = ""; 
		// Releases the shared static lock only if it is held, then drops it so the next onResume
		// starts fresh.
		if(wl!=null){if(wl.isHeld()){wl.release();} wl=null;}
		fa.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	
	public void onPairingFail() {
		// Local dialog, separate from the dlg field, offering only a close button.
		a_CustomDialog dlg = new a_CustomDialog(fa);
		dlg.show();
		dlg.setMessageText(R.string.add_lock_din_failed);					
		dlg.setMessageICon(R.drawable.message_warning);	
		dlg.setTitleText(R.string.pairing_fail);									
		dlg.setNegativeButton(R.string.close);
	}

	public void onPairingSuccess() {
		Intent i = new Intent(fa, QuaretorActivity.class);
		i.putExtra("input_mode", 2);
		// Request code 110 is handled in onActivityResult, where a RESULT_OK return also finishes
		// this host with return_home.
		startActivityForResult(i , 110);
	}

	
	View.OnClickListener onBackClick = new Button.OnClickListener() {
		public void onClick(View v) { 	
			fa.finish();
		}
	};
	
	View.OnClickListener onNextClick = new Button.OnClickListener() {
		public void onClick(View v) { 	
			OnDownNext(v);
		}
	};
		
	public void OnDownNext(View cv) {
	}
	
	/**
	 * Registers a new DownLoad_Recive on each call, then looks up the DID among rows with SN_Str
	 * 00 or 0000 and HideLock not 0. When a row is found, its first four DID characters and its
	 * FW_Ver go to API_FW_Query. The download bar is shown whether or not a row was found.
	 */
	public void OnDown(View cv) {
		
		IntentFilter filter=new IntentFilter(down_load);
		down_recive=new DownLoad_Recive();
		fa.registerReceiver(down_recive, filter);
		
		//----------------檢查裝置 是否存在否---------------------------
		String selectQuery="SELECT distinct DID_Str, FW_Ver FROM tbDeviceList where (SN_Str='00' or SN_Str='0000') and HideLock<>'0'  and DID_Str= ?";
		Cursor modal_cursor = R_db.rawQuery(selectQuery,new String[]{String.valueOf(get_DID_Str)});
		modal_cursor.moveToFirst();
		
		if(modal_cursor.getCount() >0){
			String ModelID = modal_cursor.getString(0).substring(0, 4);
			new API_FW_Query(fa, ModelID, modal_cursor.getString(1), true);
		}
		
		fa.findViewById(R.id.download_bar).setVisibility(View.VISIBLE);
		
		
		modal_cursor.close();
	}
	
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) { 	        
          case 110:
	    		// -1 is Activity.RESULT_OK; any other result, such as a cancel, leaves this screen
	    		// open.
	    		if(resultCode==-1){
	    			Intent Back = new Intent();
	    			Back.putExtra("return_home", true);
	    			fa.setResult(-1, Back);	
	    			fa.finish();	
	    		}
	            break;
        }
    }
	
	
	/* -------------- Module------------------------------*/ 
	private class DownLoad_Recive extends BroadcastReceiver{
		/**
		 * Acts only on a DownLoad_info of complete, putting the page into the finished state that
		 * mode 4 also shows when CheckVersion returns false.
		 */
		public void onReceive(Context context, Intent intent) {			
			if(intent.getStringExtra("DownLoad_info").equals("complete") ){
				DownLoadBtn.setAlpha(100);
				DownLoadBtn.setTextColor(DownLoadBtn.getTextColors().withAlpha(100));	
				DownLoadBtn.setClickable(false);
				DownLoadBtn.setText(R.string.DownLoad_OK);
				fa.findViewById(R.id.download_bar).setVisibility(View.GONE);		
				
				fa.findViewById(R.id.rightMenuBtn).setVisibility(View.VISIBLE);
				fa.findViewById(R.id.rightMenuSep).setVisibility(View.VISIBLE);
				
				ImageButton NextBtn = (ImageButton)fa.findViewById(R.id.rightMenuBtn);
				NextBtn.setImageResource(R.drawable.icon_next); 
				NextBtn.setOnClickListener(onNextClick);
			}
		}		
	}
	
}

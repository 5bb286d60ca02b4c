/*
 * Shows firmware-transfer progress for the device whose DID arrives in the launching intent. A
 * background thread polls the static counters DownLoadFile.intNextSN and PackageQty twice a second
 * and turns them into a percentage in the static ProgressStatus. It posts each value to the UI
 * thread through mHandlerTime, which updates the bar and status text and, at 100, starts ClaimLock
 * preparation. Lifecycle methods keep the shared MyApp.NowState flag in step with progress and log
 * each change to StartFW.txt. onDestroy sets mStopPolling so the poller stops, and releases the
 * wake lock taken in onCreate.
 */
package com.melrato.ble.lime;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import nfc.api.API_DBHelper;
import nfc.api.DownLoadFile;
import nfc.api.GlobalVar;
import nfc.api.general_fun.file_stream;
import nfc.ota.ClaimLock;

public class FW_UpdateActivity extends Activity {

	private static SQLiteDatabase W_db; // the SQLite database
	private API_DBHelper helper;
	
	// for progress bar
	static int ProgressStatus=0, KeepProgress=0; 
	static Handler mHandlerTime = new Handler();
	private static ProgressBar fw_bar;
	private static TextView percent; 
	
	private TextView mDisplayText;
	private MyButtonMB DownLoadBtn;
	private String get_DID_Str="";
	private volatile boolean mStopPolling = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.only_text_page);
		helper = API_DBHelper.getInstance(this);
		W_db = helper.getWritableDatabase();		
		
		Intent intent = getIntent();
		if (intent != null){
			get_DID_Str = intent.getStringExtra("DID"); 
		}
		// Copied into GlobalVar so the DID is readable outside this activity.
		GlobalVar.DID_Get_Str=get_DID_Str;
		String selectQuery = "SELECT * FROM tbDeviceList WHERE DID_Str=?";
		Cursor Device_cursor = W_db.rawQuery(selectQuery, new String[] { get_DID_Str});
		Device_cursor.moveToFirst();
		// Column 1 of the matching row becomes the page title; with no match the title keeps its
		// layout text.
		if ( Device_cursor.getCount() > 0 ){
			((TextView) this.findViewById(R.id.titleText)).setText(Device_cursor.getString(1));
		} 
		this.findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
		this.findViewById(R.id.rightMenuSep).setVisibility(View.INVISIBLE);
		this.findViewById(R.id.leftMenuBtn).setVisibility(View.INVISIBLE);
		this.findViewById(R.id.leftMenuSep).setVisibility(View.INVISIBLE);

		mDisplayText = (TextView) this.findViewById(R.id.displayText);
		mDisplayText.setText(R.string.Tran_FW_Step2);
		
		DownLoadBtn = (MyButtonMB) this.findViewById(R.id.DownLoadBtn);
		DownLoadBtn.setVisibility(View.GONE);
		
		MyApp.NowState = "StartFW";
		// Zeroing the shared counters before the poller starts keeps an earlier transfer's values
		// from showing as progress.
		DownLoadFile.intNextSN=0; DownLoadFile.PackageQty=0; ProgressStatus=0;
		
		percent = (TextView) this.findViewById(R.id.percent);
		percent.setVisibility(View.VISIBLE);
		fw_bar = (ProgressBar) this.findViewById(R.id.fw_bar);
		fw_bar.setVisibility(View.VISIBLE);
		
		fw_bar.setMax(100);
		fw_bar.setProgress(ProgressStatus);
		percent.setText(""+Integer.toString(ProgressStatus)+" %");
		
		// The wake lock is held for the whole transfer and released in onDestroy.
		if (OnlyTextMessage.wl != null){
   		   	OnlyTextMessage.wl.acquire();
   		}
		
		new Thread(new Runnable() {
			   public void run() {
			     
				boolean IsStart=false, Update2nd=false; 
			     // This loop polls every 500 ms until the bar reaches 100; if PackageQty stays 0
			     // the status never changes and the loop keeps running until the activity is destroyed.
			     while (ProgressStatus < 100 && !mStopPolling) {
			    	 
			    	 if (DownLoadFile.PackageQty != 0){ 
			    		 
			    			// The first nonzero sequence number fixes which half of the package
			    			// range is being sent: a value above 500 marks a second pass.
			    			if( (! IsStart)  &&  (DownLoadFile.intNextSN > 0) ){
			    				IsStart=true; 		    				
			    				if(DownLoadFile.intNextSN > 500) Update2nd=true;
			    				else Update2nd=false;
			    			}
			    	 
			    			// Each pass fills the whole bar over half the packages: with
			    			// PackageQty 1000, intNextSN 250 gives 25, doubled to 50; on a second
			    			// pass intNextSN 600 gives 60, then (60-50)*2 = 20.
			    			ProgressStatus = (DownLoadFile.intNextSN * 100) / DownLoadFile.PackageQty;
				    				    		 
				    		if(IsStart) {
				    			if(Update2nd) ProgressStatus = (ProgressStatus-50)*2;
				    			else ProgressStatus *= 2;	 
				    		}
				    				    	 
			     		 }
			    	 
			    	 // A first pass that reaches every package doubles to 200, so it is clamped to
			    	 // 100; a second pass read below the midpoint would go negative and is clamped
			    	 // to 0.
			    	 if(ProgressStatus==200) ProgressStatus=100;
			    	 if(ProgressStatus<0) ProgressStatus=0;
			    	 
				     try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				     
				     // Update the progress bar
				     mHandlerTime.post(new Runnable() {
				    	 public void run() {
				    	        // Skips UI updates that were queued before onDestroy ran.
				    	        if (mStopPolling) return;
				    	        fw_bar.setProgress(ProgressStatus); 
				    	        percent.setText(""+Integer.toString(ProgressStatus)+" %");
				    	        				    	        
								if( (ProgressStatus < 100) && (ProgressStatus>0) ){
									mDisplayText.setText(R.string.Tran_FW_Step3);
									GlobalVar.ErrorStatus = "";
								}
								else if(ProgressStatus >= 100){	
									mDisplayText.setText(R.string.Tran_FW_Success);
									MyApp.NowState = "";
									GlobalVar.ErrorStatus = "";
									// Runs once, since the loop exits after posting a value of
									// 100.
									ClaimLock.Prepare_ClaimLock(FW_UpdateActivity.this, false);		
								}
								
								// A NotInFW error resets the shown percentage and replaces the
								// status text.
								if(GlobalVar.ErrorStatus.equals("NotInFW")) {
									ProgressStatus = 0;
									mDisplayText.setText(R.string.UI_Not_InFW_content_1);									
								}
				    	 }
				     }
				     );
			     }

			   }
			 }).start();
	}
	
	@Override
	public void onResume() {
		super.onResume(); 
		helper = API_DBHelper.getInstance(this);
		W_db = helper.getWritableDatabase();
		
		// Resuming mid-transfer restores the StartFW state; a finished transfer clears it.
		if(ProgressStatus < 100) MyApp.NowState = "StartFW";
		else MyApp.NowState = "";  

		if(MyApp.NowState.equals("FW_Done")){
			MyApp.NowState = "";
			finish();
		}
		file_stream.writeText_continue("Info", "StartFW.txt", "FW_Resume:"+MyApp.NowState+"\n", true);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
		
	@Override
	public void onStop() {
		super.onStop();

		if (W_db !=null) W_db.close();
		
		file_stream.writeText_continue("Info", "StartFW.txt", "FW_Stop_1:"+MyApp.NowState+"\n", true);
		// Leaving the screen marks the update as continuing unless NotUpdate was set, in which
		// case that flag is cleared here.
		if(!MyApp.NowState.equals("NotUpdate")) MyApp.NowState="KeepUpdate";
		else MyApp.NowState="";
		file_stream.writeText_continue("Info", "StartFW.txt", "FW_Stop_2:"+MyApp.NowState+"\n", true);
		
	}
		
	@Override
	public void onDestroy() {
		super.onDestroy(); 
		// Stops the polling loop and any UI updates it has already posted.
		mStopPolling = true;
		if (W_db !=null) W_db.close();
		MyApp.NowPage=""; MyApp.NowState="";
		GlobalVar.BlockSync=false;
		
		if (OnlyTextMessage.wl != null){ OnlyTextMessage.wl.release(); }
		file_stream.writeText_continue("Info", "StartFW.txt", "FW_Destroy:"+MyApp.NowState+"\n", true);
	}

}

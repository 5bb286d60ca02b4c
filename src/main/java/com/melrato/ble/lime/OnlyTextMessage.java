/*
 * Shows a single titled text page whose content depends on the integer "input_mode" extra: a
 * pairing animation (1), legal text (2), about text (3), or a firmware download step for one
 * device (4). In mode 4, onCreate looks up the device by its DID and compares the stored firmware
 * file with the "getFW" version. It then either enables the download button or offers a next
 * button straight away. OnDown starts the firmware query, and DownLoad_Recive switches the page to
 * the finished state when the download completes. onResume acts on flags that other screens leave
 * in MyApp, and onStop finishes the page whenever it is hidden.
 */
package com.melrato.ble.lime;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrato.quaretor.data_handle.a_API_SetProperty;

import java.util.Date;

import nfc.api.API_AllActivity;
import nfc.api.API_DBHelper;
import nfc.api.API_FW_Query;
import nfc.api.GlobalVar;
import nfc.api.general_fun.file_stream;

public class OnlyTextMessage extends Activity {
	private TextView mDisplayText;
	private CustomDialog dlg;
	private API_DBHelper helper;
	/**
	 * Static, so every instance shares one handle; onResume reopens it from helper each time the
	 * page comes back.
	 */
	private static SQLiteDatabase R_db;
	private String url_version="";
	private ImageView pair_motion;
	/**
	 * Intent action that DownLoad_Recive listens for once OnDown registers it.
	 */
	public static final String down_load = "com.android.down";
	private BroadcastReceiver down_recive;
	private String get_DID_Str = "";
	private int mode = 0;
	private Button DownLoadBtn;
	private PowerManager pm;
	private static TextView percent;
	/**
	 * Static so onResume can see whether a lock taken earlier is still held before it makes
	 * another.
	 */
	public static PowerManager.WakeLock wl;
	static int			ProgressStatus = 0; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the process-wide default handler. An uncaught exception on any thread is
		// appended to log_monitor1.txt when GlobalVar.WriteDebug is "true", then the page finishes
		// and the process exits with status 1.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
	        @Override
	        public void uncaughtException(Thread thread, Throwable ex) {
	            String msg = ex.toString();
	            if(GlobalVar.WriteDebug!=null && GlobalVar.WriteDebug.equals("true")) file_stream.writeText_continue("Info","log_monitor1.txt", "Uncatched Except- OnlyTextMessage,"
	            		+ MyApp.mSDF.format(new Date(System.currentTimeMillis())) +"\n"+ msg, true);
	            OnlyTextMessage.this.finish();
	            System.exit(1);
	        }
		});
		helper = new API_DBHelper(OnlyTextMessage.this);
		R_db = helper.getReadableDatabase();
		setContentView(R.layout.only_text_page);
		findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
		findViewById(R.id.rightMenuSep).setVisibility(View.INVISIBLE);
		ImageButton backBtn = (ImageButton) findViewById(R.id.leftMenuBtn);
		backBtn.setImageResource(R.drawable.icon_back);
		backBtn.setOnClickListener(onBackClick);
		mDisplayText = (TextView)findViewById(R.id.displayText);
		pair_motion = (ImageView) this.findViewById(R.id.pair_motion);
		percent = (TextView)this.findViewById(R.id.percent);
		DownLoadBtn = (MyButtonMB) findViewById(R.id.DownLoadBtn);
		
		//Get intent then decide the layout of this view
		Intent i = getIntent();
		if(i!=null){
			mode = i.getIntExtra("input_mode", 0);
			// The "getFW" value is the server firmware version, and only the mode 4 version check
			// uses it.
			url_version = (String) i.getExtras().get("getFW");
			if(mode == 1){
				pair_motion.setVisibility(View.VISIBLE);
				percent.setVisibility(View.GONE);
				pair_motion.setBackgroundResource(R.anim.anim_pairing);
				AnimationDrawable frameAnimation =
						(AnimationDrawable) pair_motion.getBackground();
				frameAnimation.start();
				TextView title = (TextView)findViewById(R.id.titleText);
				title.setText(R.string.title_add_lock);
				mDisplayText.setText(R.string.lock_setup_pairing);
				// Empty listener: taps on the pairing text are taken and do nothing.
				mDisplayText.setOnClickListener(new View.OnClickListener(){
			        @Override
			        public void onClick(View v) {
			        }
			    });
			}else if(mode == 2){
				TextView title = (TextView)findViewById(R.id.titleText);
				title.setText(R.string.legal_information);
				mDisplayText.setText(R.string.legal_info_text);
			}else if(mode == 3){
				TextView title = (TextView)findViewById(R.id.titleText);
				title.setText(R.string.about_melrato);
				mDisplayText.setText(R.string.about_melrato_text);
			}else if(mode == 4){
				//try to get title
				get_DID_Str = i.getStringExtra("DID");
				String selectQuery = "SELECT * FROM tbDeviceList where DID_Str=?";
				// Column 1 of the first matching row becomes the title; with no match, the title
				// keeps its layout text.
				Cursor Device_cursor= R_db.rawQuery(selectQuery, new String[] { get_DID_Str});
				Device_cursor.moveToFirst();
				if(Device_cursor.getCount()>0){
					TextView title =(TextView)findViewById(R.id.titleText);
					String GetTitle = Device_cursor.getString(1);
					title.setText(GetTitle);
				}
				mDisplayText.setText(R.string.Tran_FW_Step1);
				DownLoadBtn.setVisibility(View.VISIBLE);
				// The back button is hidden in this mode, so the user moves on through the
				// download and next buttons.
				findViewById(R.id.leftMenuBtn).setVisibility(View.INVISIBLE);
				findViewById(R.id.leftMenuSep).setVisibility(View.INVISIBLE);
				// Firmware files are grouped by the first four characters of the DID. For example,
				// a DID of "AB12XYZ" looks under imagePhth + "FW/AB12". A DID shorter than four
				// characters makes substring throw.
				String FilePath = GlobalVar.imagePhth + "FW/"+get_DID_Str.substring(0,4);
				String FileNM = a_API_SetProperty.ModalTypeTable(get_DID_Str, "file");
				// True means a newer version can be downloaded. False means the stored file is
				// current, so the page goes straight to the finished state that DownLoad_Recive
				// also sets.
				boolean newVersion = file_stream.CheckVersion(FilePath,FileNM,url_version,true);
				//unable
				if(!newVersion){
						DownLoadBtn.setAlpha(100);
						// withAlpha takes 0 to 255, so 100 dims the text to about 40% while 255
						// below restores full opacity.
						DownLoadBtn.setTextColor(DownLoadBtn.getTextColors().withAlpha(100));
						DownLoadBtn.setClickable(false);
						DownLoadBtn.setText(R.string.DownLoad_OK);
						findViewById(R.id.download_bar).setVisibility(View.GONE);
						findViewById(R.id.rightMenuBtn).setVisibility(View.VISIBLE);
						findViewById(R.id.rightMenuSep).setVisibility(View.VISIBLE);
						ImageButton NextBtn = (ImageButton) findViewById(R.id.rightMenuBtn);
						NextBtn.setImageResource(R.drawable.icon_next);
						NextBtn.setOnClickListener(onNextClick);
				}else{//able
					DownLoadBtn.setAlpha(255);
					DownLoadBtn.setTextColor(DownLoadBtn.getTextColors().withAlpha(255));
					DownLoadBtn.setClickable(true);
				}
				// pm is assigned only here, so onResume takes a wake lock only in mode 4.
				pm = (PowerManager) super.getSystemService(Context.POWER_SERVICE);
			}
		}
	}
	@Override
	public void onPause(){
		super.onPause();
		// The receiver that OnDown registers is unregistered here only in mode 5, and any
		// exception from unregistering is ignored.
		if (mode == 5) {
			try{ unregisterReceiver(down_recive); }catch(Exception e){}
		}
	}
	@SuppressLint("NewApi")
	@Override
	public void onResume(){
		super.onResume();
		R_db = helper.getReadableDatabase();
		// Every step below shares one catch that discards the exception, so a failure skips the
		// remaining steps without notice.
		try{
			// Keeps the screen on while the page is shown; onDestroy clears the flag.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			if(pm != null){
				pm = (PowerManager) super.getSystemService(Context.POWER_SERVICE);
				try{
					// A wake lock is made and stored in the static wl only when none is held, so
					// one lock is kept across resumes and released in onDestroy.
					if(wl == null || !wl.isHeld()){
						wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Tag");
						wl.acquire();
					}
				}catch(Exception e){}

			}
			// Another screen sets NowState to "KeepUpdate" to carry on a firmware update. Changing
			// it to "StartFW" before the jump means FW_UpdateActivity is opened once, not on every
			// resume.
			if(MyApp.NowState.equals("KeepUpdate")){
				MyApp.NowState = "StartFW";
				OnDownNext(null);
			}
			// "pair_done" and "close" left by other screens close this page as soon as it resumes.
			if(MyApp.ClosePage != null){
				if(MyApp.ClosePage.equals("pair_done")||MyApp.ClosePage.equals("close")){
					finish();
				}
			}
			// Runs only when both MyApp flags are set. State_ReStart "true" rebuilds the page and
			// is then cleared, and StartPairing "Stop" becomes "OpenList" before the page closes.
			if(MyApp.State_ReStart != null && MyApp.StartPairing != null && "input_mode" != null){
				if(MyApp.State_ReStart.equals("true")){
					recreate();
				}
				MyApp.State_ReStart = "";
				if(MyApp.StartPairing.equals("Stop")){
					MyApp.StartPairing = "OpenList";
					finish();
				}
			}
			new API_AllActivity(OnlyTextMessage.this);
		}catch(Exception e){
		}
	}
	@Override
	public void onStop() {
		super.onStop();
		// Finishing on every stop means leaving the page by any route ends it; NowPage then
		// records this page as the last one shown.
		finish();
		MyApp.StartPairing = "";
		MyApp.NowPage = "OnlyTextMessage";
	}
	@Override
	public void onDestroy(){
		// Clears NowPage and releases the shared wake lock only if it is still held, so a lock
		// that was never acquired is not released.
		super.onDestroy();
		MyApp.NowPage = "";
		if(wl != null && wl.isHeld())	{
			wl.release();
		}
		getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	View.OnClickListener onBackClick = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};
	
	View.OnClickListener onNextClick = new View.OnClickListener() {
		public void onClick(View v) {
			OnDownNext(v);
		}
	};
	
	/**
	 * Shows a warning dialog with one close button; the local dlg hides the field of the same
	 * name.
	 */
	public void onPairingFail() {
		CustomDialog dlg = new CustomDialog(this);
		dlg.show();
		dlg.setMessageText(R.string.add_lock_din_failed);
		dlg.setMessageICon(R.drawable.message_warning);
		dlg.setTitleText(R.string.pairing_fail);
		dlg.setNegativeButton(R.string.close);
	}
	
	/**
	 * Opens the list page in mode 2 with request code 110, which onActivityResult handles.
	 */
	public void onPairingSuccess() {
		Intent i = new Intent(this, OnlyListData.class);
		i.putExtra("input_mode", 2);
		startActivityForResult(i, 110);
	}
	/**
	 * Passes the DID on to FW_UpdateActivity and finishes, so going back from the update does not
	 * return here.
	 */
	public void OnDownNext(View cv){
		Intent i = new Intent(this, FW_UpdateActivity.class);
		i.putExtra("DID",get_DID_Str);
		startActivity(i);
		finish();
	}
	/**
	 * The receiver is registered before the query starts, so a completion broadcast is not missed.
	 * The download bar is shown even when no row matches.
	 */
	public void OnDown(View cv){
		// Broadcast Receiver
		IntentFilter filter = new IntentFilter(down_load);
		down_recive = new DownLoad_Recive();
		registerReceiver(down_recive, filter);
		// Only rows with SN_Str '00' and HideLock not '0' count. The first row's four-character
		// DID prefix and its FW_Ver are passed to API_FW_Query.
		String selectQuery = "SELECT distinct DID_Str, FW_Ver FROM tbDeviceList where SN_Str='00' and "
				+ "HideLock<>'0'  and DID_Str= ?";
		Cursor modal_cursor= R_db.rawQuery(selectQuery, new String[] { get_DID_Str });
		modal_cursor.moveToFirst();
		if(modal_cursor.getCount()>0){
			new API_FW_Query(OnlyTextMessage.this, modal_cursor.getString(0).substring(0,4),modal_cursor.getString(1),true);
		}
		findViewById(R.id.download_bar).setVisibility(View.VISIBLE);
		modal_cursor.close();
	}
	private class DownLoad_Recive extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only "complete" changes the page, putting it into the same finished state that
			// onCreate uses when no newer version exists.
			if( intent.getStringExtra("DownLoad_info").equals("complete") ){
				DownLoadBtn.setAlpha(100);
				DownLoadBtn.setTextColor(DownLoadBtn.getTextColors().withAlpha(100));
				DownLoadBtn.setClickable(false);
				DownLoadBtn.setText(R.string.DownLoad_OK);
				findViewById(R.id.download_bar).setVisibility(View.GONE);
				findViewById(R.id.rightMenuBtn).setVisibility(View.VISIBLE);
				findViewById(R.id.rightMenuSep).setVisibility(View.VISIBLE);
				ImageButton NextBtn = (ImageButton) findViewById(R.id.rightMenuBtn);
				NextBtn.setImageResource(R.drawable.icon_next);
				NextBtn.setOnClickListener(onNextClick);
			}
		}
	}
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 110: 
				// A successful result from the pairing list is passed up with return_home set, and
				// this page closes.
				if(resultCode == RESULT_OK) {
					Intent result = new Intent();
					result.putExtra("return_home", true);
					setResult(RESULT_OK, result);
					finish();
				}
				break;
		}
	}

}

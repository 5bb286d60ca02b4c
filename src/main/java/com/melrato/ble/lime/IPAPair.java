/*
 * Shows a three-step pairing screen that animates the current step and polls shared global state
 * once a second to decide how pairing has moved on. onCreate builds the view and starts the timer.
 * onResume and the timer runnable both read MyApp.NowState and GlobalVar.ErrorStatus: they show
 * step 1 while the state is "IPA_Admin_Start", switch to step 2 once ErrorStatus is "IPA_OK", and
 * otherwise finish unless the state is "Auto_Paring". Tapping the access-right row opens
 * AccessRightActivity, whose result is saved to the database, labels the chosen period and
 * restarts polling.
 */
package com.melrato.ble.lime;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrato.keybutler.accessright.AccessRightActivity;
import com.melrato.keybutler.accessright.model.AccessData;

import java.util.Arrays;
import java.util.Date;

import nfc.api.API_AllActivity;
import nfc.api.API_DBHelper;
import nfc.api.AccessRight;
import nfc.api.GlobalVar;
import nfc.api.general_fun.file_stream;

public class IPAPair extends Activity {
	private API_DBHelper helper;
	private Button step1;
	private Button step2;
	private Button step3;
	private TextView tv_all_time;
	private ImageView pairImage;
	private Handler mHandlerTime = new Handler();
	
	/**
	 * Static, so it is shared by every instance. It is opened in onResume and onActivityResult and
	 * closed in onDestroy.
	 */
	private static SQLiteDatabase W_db;	
	public static final String ACCESS_DATA_TOKEN = "ACCESS_DATA_TOKEN";
	private static AccessData GetAccess;
	/**
	 * Set when the access-right screen is launched. It keeps the timer re-posting and makes
	 * onResume restore "IPA_Admin_Start" on return, because onStop has cleared NowState by then.
	 */
	private boolean GoAccess;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// for debug - log uncaught exceptions and exit
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				String msg = ex.toString();
				if (GlobalVar.WriteDebug!=null && GlobalVar.WriteDebug.equals("true")){
					file_stream.writeText_continue("Info", "log_monitor1.txt", "Uncatched Except- IPAPair,"+ MyApp.mSDF.format(new Date(System.currentTimeMillis())) + "\n" + msg,true);					
				}
					finish();
					System.exit(1);
				}});
		
        helper = new API_DBHelper(this);
		
        setContentView(R.layout.ipa_pair);
        tv_all_time		= (TextView) findViewById(R.id.tv_all_time);
        TextView title = (TextView) findViewById(R.id.titleText);
		title.setText(R.string.title_ipa);
		
		findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
		findViewById(R.id.rightMenuSep).setVisibility(View.INVISIBLE);
		ImageButton backBtn = (ImageButton)findViewById(R.id.leftMenuBtn);
		backBtn.setImageResource(R.drawable.icon_back);
		backBtn.setOnClickListener(onBackClick);
		backBtn.setVisibility(View.INVISIBLE); /// IPA by BLE cant back
		findViewById(R.id.leftMenuSep).setVisibility(View.INVISIBLE);
		
        step1	 		= (Button) findViewById(R.id.ipa_step1);
        step2	 		= (Button) findViewById(R.id.ipa_step2);
        step3	 		= (Button) findViewById(R.id.ipa_step3);
        pairImage 		= (ImageView) findViewById(R.id.ipa_anim);   
		
        // access right
		findViewById(R.id.llayout_access).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				onAccessRight();
			}
		});		
		
		MyApp.NowState = "IPA_Admin_Start";		
		GoAccess = false;
		// The first poll runs after one second, and the runnable re-posts itself only while step 1
		// is showing.
		mHandlerTime.postDelayed(timerRun_Count_Down, 1000);

		// reset the access right on first start
		AccessRight.temp_AccessData = null;			
	}
	
	public void onResume(){		
		super.onResume();
		W_db = helper.getWritableDatabase();
		
		// Null guards so that the equals calls here, in onStop and in the timer cannot throw.
		if (GlobalVar.ErrorStatus == null){
			GlobalVar.ErrorStatus = "";
		}
		
		if (MyApp.NowState==null) {
			MyApp.NowState = "";
		}
		
		if (GoAccess) {
			//for Access Right.
			MyApp.NowState = "IPA_Admin_Start";
		}
		
		MyApp.NowPage = "IPAPair";		
		// Branch order matters: an admin start wins over IPA_OK. For example, NowState "" with
		// ErrorStatus "IPA_OK" shows step 2, while NowState "X" with ErrorStatus "" finishes and
		// sets State_ReStart.
		if (MyApp.NowState.equals("IPA_Admin_Start")){
			onStep1(null);
		} else if(GlobalVar.ErrorStatus.equals("IPA_OK")) {
			onStep2(null);
			MyApp.NowPage = "";
		} else if (!MyApp.NowState.equals("Auto_Paring") && !MyApp.NowState.equals("IPA_Admin_Start")) {
			finish();
			MyApp.State_ReStart = "true";
		}
		
		// The screen closes when tbDeviceList has no rows.
		if (W_db != null){					
			String selectQuery = "select * FROM tbDeviceList ";
			
			Cursor cursor = W_db.rawQuery(selectQuery, null);						
			if (cursor.getCount()<0 || cursor.getCount()==0){
				finish();
			};
			cursor.close();
		}
		// Constructed for its side effects; the reference is not kept.
		new API_AllActivity(this);
	}
	
	public void onBackPressed(){
		finish();
	}
	
	@Override
	public void onStop(){
		super.onStop();
		// Leaving the screen in any other state closes it. In step 1 or after IPA_OK the shared
		// strings are cleared instead, so a later onResume depends on GoAccess or ErrorStatus to
		// keep the screen.
		if (!MyApp.NowState.equals("IPA_Admin_Start") && !GlobalVar.ErrorStatus.equals("IPA_OK")) {
			finish();
		}else{
			MyApp.NowState = "";
			MyApp.NowPage = "";	
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		if (!MyApp.NowState.equals("IPA_Admin_Start")) {
			MyApp.NowPage = "";
		}
		if (W_db!=null) {
			W_db.close();
		}
		// All shared state is reset whatever the branch above did.
		MyApp.NowState = "";
		MyApp.NowPage = "";
		GoAccess = false;
		GlobalVar.ErrorStatus = "";
	}

	/**
	 * Only the middle branch re-posts, so polling stops once step 2 is shown or the screen
	 * finishes. Each step-1 tick reapplies the step 1 colours and restarts its animation.
	 */
	private Runnable timerRun_Count_Down = new Runnable(){
		public void run(){			
			if (GlobalVar.ErrorStatus.equals("IPA_OK")){								
				onStep2(null);
				GoAccess = false;
				MyApp.NowPage = "";
			} else if (MyApp.NowState.equals("IPA_Admin_Start") || GoAccess) {
				mHandlerTime.postDelayed(timerRun_Count_Down, 1000);
				onStep1(null);
			} else if (!MyApp.NowState.equals("Auto_Paring")) {
				finish();
				MyApp.State_ReStart = "true";
			}
		}
	};
	
	//=== Top Menu:
	View.OnClickListener onBackClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
		
	/**
	 * When temp bytes exist they are converted and passed as ACCESS_DATA. Request code 0 routes
	 * the result to the access branch of onActivityResult.
	 */
	public void onAccessRight(){
		
		AccessData AD = null;
		if (AccessRight.temp_AccessData != null) {
			AD = AccessRight.ToAccessData(AccessRight.temp_AccessData);
		}		
		
		final Intent i = new Intent(IPAPair.this,
				AccessRightActivity.class);
		if (AccessRight.temp_AccessData != null) {
			i.putExtra("ACCESS_DATA", AD);
		}
		i.putExtra("access_mode", 2);
		startActivityForResult(i, 0);
		GoAccess = true;
	}
	
	/**
	 * Request code 110 shares the guest-register result handling with onPairSuccessClient.
	 */
	public void onPairSuccessAdmin(){
		Intent intent = new Intent(this, ACPairSuccessAdmin.class);
		startActivityForResult(intent,110);
	}
	
	public void onPairSuccessClient(){
		Intent i;
		i = new Intent(this, GuestAccessLockInfo.class);
		i.putExtra("input_mode", 0);
		startActivityForResult(i,110);
	}
	
	public void onStep1(View v){
		step1.setTextColor(getResources().getColor(R.color.table_content_text_color));
		step2.setTextColor(getResources().getColor(R.color.table_content_text_color_d));
		step3.setTextColor(getResources().getColor(R.color.table_content_text_color_d));
		pairImage.setBackgroundResource(R.anim.anim_sample_admin);
		AnimationDrawable frameAnimation = (AnimationDrawable) pairImage
				.getBackground();
		frameAnimation.start();
	}
	
	public void onStep2(View v){
		// Drops the current background before the client animation is set.
		pairImage.setBackgroundResource(0);
		step1.setTextColor(getResources().getColor(R.color.table_content_text_color_d));
		step2.setTextColor(getResources().getColor(R.color.table_content_text_color));
		step3.setTextColor(getResources().getColor(R.color.table_content_text_color));
		pairImage.setBackgroundResource(R.anim.anim_sample_client);
		AnimationDrawable frameAnimation = (AnimationDrawable) pairImage
				.getBackground();
		frameAnimation.start();
		pairImage.setPadding(0, 0, 0, 0);
	}
	
	public void onStep3(View v){
		step1.setTextColor(getResources().getColor(R.color.table_content_text_color_d));
		step2.setTextColor(getResources().getColor(R.color.table_content_text_color_d));
		step3.setTextColor(getResources().getColor(R.color.table_content_text_color));
		pairImage.setBackgroundResource(R.anim.anim_sample_admin);
		AnimationDrawable frameAnimation = (AnimationDrawable) pairImage
				.getBackground();
		frameAnimation.start();
	}
	
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results without an Intent are ignored entirely, whatever their request or result code.
		if (data!=null){			
			switch (requestCode) {
				// for Access Right
				case 0:
					GetAccess = (AccessData) data.getExtras().getSerializable(IPAPair.ACCESS_DATA_TOKEN);
						
					// Fixed 16-byte pattern compared below against temp_AccessData to choose the
					// one-time label.
					byte[] once_access = new byte[]{0, 1, 0, 0, 1, 0, 0, 0,
							   0, 0, 0, 0, -112, 25, 0, 0};				
					try {
						helper = API_DBHelper.getInstance(this);
						W_db = helper.getWritableDatabase();
						
						AccessRight.SaveAccessRight(GetAccess, "", "", "", W_db);
						
						// The label is chosen from temp_AccessData as it stands after the save. A
						// match with Std_AccessData shows all-time, a match with once_access shows
						// one-time, and anything else shows by-period.
						if (Arrays.equals(AccessRight.temp_AccessData, AccessRight.Std_AccessData)){
							tv_all_time.setText(R.string.all_time);
						}else if (Arrays.equals(AccessRight.temp_AccessData, once_access)) {
							tv_all_time.setText(R.string.one_time);
						}else {
							tv_all_time.setText(R.string.by_period);
						}						
						
						// Returns the screen to step 1 with ErrorStatus cleared and posts the
						// timer again, so pairing is polled afresh.
						MyApp.NowState = "IPA_Admin_Start";						
						GlobalVar.ErrorStatus = "";
						mHandlerTime.postDelayed(timerRun_Count_Down, 1000);
						
					} catch (Exception e) {
						e.printStackTrace();
					}					
					break;
				case 110: { // for Guest Register
					// On success it reports return_home true to its own caller and closes this
					// screen.
					if (resultCode == RESULT_OK) {
						Intent intent = new Intent();
						intent.putExtra("return_home", true);
						setResult(RESULT_OK,intent);
						finish();
					}
					break;
				}
			}	
			
		}
	}
}

/*
 * Shows and saves the user's name and e-mail, turns cloud backup on or off, starts a manual backup
 * and logs out. onCreateView inflates the layout and wires the views through id_setting. onResume
 * refreshes the views from Infos through Fill_DB and registers a receiver for
 * "com.android.infoset", which onPause unregisters. Saving the name writes it to tbParam,
 * tbDeviceList and tbClientList, queues a Request_UpdateAccount, renames the user in the tbLog
 * tables on a worker thread, and records the rename through TransferDB. Backup changes, logout and
 * manual backup run on worker threads and report progress through MyHandler messages; the static
 * fields let the static methods reach the current views.
 */
package com.melrato.ble.lime;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import quaretor.server.backup.update.Test_upload_Update;
import quaretor.server.login_out.Change_Password;
import quaretor.server.login_out.login_backup;

import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.showMsg.a_CustomDialog;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.quaretor.tabpage.Fragment_Initial;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_UpdateAccount;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.ota.storage.VisibleEventKeeper;

import java.io.IOException;
import java.util.Date;

import nfc.api.API_AllActivity;
import nfc.api.GlobalVar;
import nfc.api.Log_Service;
import nfc.api.TransferDB;
import nfc.api.general_fun.Check_Wifi;
import nfc.api.general_fun.file_stream;

import ralroRio.nfc.AppSetupActivity;

/**
 * 個人部分設定
 *
 */
public class PersonalSetting extends Fragment {

	/**
	 * Root of the inflated layout. Every findViewById in id_setting goes through it, so it must be
	 * set before id_setting runs.
	 */
	private LinearLayout ll;
	private EditText name,tel,eMail;
	/**
	 * fa is static because the static members Update_BackupUI and LogoutOK reach the activity
	 * through it. It holds the activity of the last created view.
	 */
	private static FragmentActivity fa;
	private ImageButton saveBtn;
	private Context mContext;
	private BroadcastReceiver Info_receive;
	private TextView tvName;
	/**
	 * Set to true when the user confirms logout. onBackupNow passes it to BackupFunction and then
	 * clears it, and BackupFunction clears it again on its worker thread.
	 */
	private static boolean IsLogout = false;
	private Infos mInfos;
	/**
	 * Holds the int extra AppSetupActivity.PassFirst from the launching intent, or 0 when the
	 * extra is absent.
	 */
	private int BackHome=0;
	/**
	 * Static so that the static Update_BackupUI can change it. Like the other static views, it is
	 * assigned in id_setting and points to the view of the most recently inflated layout.
	 */
	private static ImageView cb_backupCloud;
	private ImageView cb_enablePass;
	private static RelativeLayout rl_backupNow,rl_BackupTime;
	private static TextView tv_bakcupNow,tv_BackupTime;
	private TextView tv_enablePass,tv_logout;
	private RelativeLayout rl_logout,rl_password,rl_backup;
	
	
	//==================================================================
	View.OnLongClickListener onClearDB = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			
			
			
			// Returning false leaves the long click unconsumed.
			return false;
		}
	};

	View.OnClickListener onHomeClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			
			// Returns RESULT_OK with the extra return_home=true to the caller, then closes the
			// activity.
			Intent result=new Intent();
			result.putExtra("return_home", true);
			fa.setResult(FragmentActivity.RESULT_OK, result);
			fa.finish();
		}
	};

	//儲存使用者資料
	View.OnClickListener onSaveClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The old name is read before any field changes, so the TransferDB log at the end of
			// this handler gets both the old and the new name.
			String OriginalNM=Infos.singleton(fa).getUserName();
			// The trimmed text is written back into each field, so the screen matches what is
			// stored. For example, "  Amy " becomes "Amy", and a name that trims to empty becomes
			// "NUser".
			name.setText(name.getText().toString().trim());
			tel.setText(tel.getText().toString().trim());
			eMail.setText(eMail.getText().toString().trim());
			ContentValues data=new ContentValues();
			if(name.getText().toString().trim().equals(""))
				name.setText("NUser");
			data.put("UseNM", name.getText().toString().trim());
			data.put("UserPhone", tel.getText().toString().trim());
			data.put("eMail", eMail.getText().toString().trim());
			// Name, phone and e-mail go to tbParam with no where clause and no arguments, the same
			// form every tbParam write in this class uses.
			Infos.singleton().W_db_Open("Update","", null, MyApp.mContext,false, data,"tbParam");
			// finish only schedules the activity to close, so the rest of this handler still runs
			// during this click.
			fa.finish();
			
			ContentValues data_device=new ContentValues();
			ContentValues data_client=new ContentValues();
			// Looks up the client row for the current GlobalVar.FID_Get_Str. Column index 8 is
			// taken as NickNM; when there is no row, NickNM stays "".
			Cursor Client_cursor =Infos.singleton().W_db_Open("Run","SELECT * FROM tbClientList where FID_Str=?", new String[]{GlobalVar.FID_Get_Str}, MyApp.mContext,true,null,"");
			Client_cursor.moveToFirst();
			String NickNM="";
			if(Client_cursor.getCount()>0)
				NickNM = Client_cursor.getString(8).trim();
			
			// tbDeviceList gets UR_NM_Sync "1" with no where clause, while only the tbClientList
			// row whose FID_Str matches gets the new UserName.
			data_device.put("UR_NM_Sync","1");
			data_client.put("UserName", name.getText().toString());
			Infos.singleton().W_db_Open("Update","", null, MyApp.mContext,false,data_device,"tbDeviceList");
			Infos.singleton().W_db_Open("Update","FID_Str= ?", new String[]{GlobalVar.FID_Get_Str}, MyApp.mContext,false,data_client,"tbClientList");
			
			Request_UpdateAccount r=new Request_UpdateAccount(mContext);
			PendingRequestMaker.singleton(mContext).put(r);
			Client_cursor.close();
			
			// NickNM is passed as both arguments. In UpdateLog.run, a non-empty NickNM such as
			// "Bob" is written to the logs as "Bob"; an empty one makes run write the current name
			// field text instead.
			new Thread(new UpdateLog(NickNM,NickNM)).start();
			
			// Only the "ChangeUserNM" flow opens AppSetupActivity, but NowState is reset to "" in
			// every case.
			if(MyApp.NowState.equals("ChangeUserNM"))
			{
				Intent New_intent=new Intent();
				New_intent.setClass(fa, AppSetupActivity.class);
				startActivity(New_intent);
			}
			MyApp.NowState="";
			
			String UserNM=name.getText().toString();
			// The JoinTime of the client row with SN_Str '00' is formatted with MyApp.mSDF and
			// passed with "All_Locks" and the old and new names to TransferLog_DB. An IOException
			// is only printed. When no such row exists, no rename is logged.
			String selectQuery="select JoinTime from tbClientList where SN_Str='00' ";
			Client_cursor=Infos.singleton().W_db_Open("Run",selectQuery, null, MyApp.mContext, true, null,"");
			Client_cursor.moveToFirst();
			if(Client_cursor.getCount()>0)
			{
				String JoinTime = MyApp.mSDF.format(new Date(Client_cursor.getLong(0)));
				try {
					TransferDB getTransferDB=new TransferDB(mContext);
					getTransferDB.TransferLog_DB("All_Locks",JoinTime,OriginalNM,UserNM);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			Client_cursor.close();
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// fa is assigned first because the exception handler below, id_setting and Fill_DB all use
		// it.
		fa = super.getActivity();
		ll=(LinearLayout)inflater.inflate(R.layout.a_personal_setting, container,false);
		// Replaces the process-wide default handler. For any thread without its own handler, an
		// uncaught exception is appended to log_monitor1.txt when GlobalVar.WriteDebug is "true";
		// then the activity finishes and the process exits with status 1.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable ex) {
		        String msg = ex.toString();
		        if(GlobalVar.WriteDebug!=null && GlobalVar.WriteDebug.equals("true"))
		        file_stream.writeText_continue("Info", "log_monitor1.txt", "Uncatched Except- PersonalSetting," + MyApp.mSDF.format(new Date(System.currentTimeMillis()))+"\n"+msg, true);
		        fa.finish();
		        System.exit(1);
		      }
		    });
		mContext=fa;
		Intent i = fa.getIntent();
		BackHome = i.getIntExtra(AppSetupActivity.PassFirst, 0); 
		// Broadcasts "PersonalSet_start" through QuaretorMain_1 unless the Change_Password page is
		// current.
		if(!QuaretorMain_1.StatusPage.equals("Change_Password"))
			QuaretorMain_1.UpdateBroadcast("PersonalSet_start",fa);
		
		id_setting();
		
		// mInfos is ready before onResume reads it, since onResume always follows onCreateView.
		mInfos = Infos.singleton(fa);
		return ll;
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Pairs with the registration in onResume, so the receiver is registered only while the
		// fragment is resumed.
		fa.unregisterReceiver(Info_receive);		
	}
	
	@Override
	public void onResume(){		
		super.onResume();
		// Fill_DB runs first, so any reset of the backup and password flags for a user who is not
		// logged in happens before the views are drawn.
		Fill_DB();
		
		
		// Replaces the e-mail text that changeNMOnClick loaded from tbParam: the stored address
		// when Infos has one, otherwise the "not registered" string.
		if(mInfos.hasEmail())
    		eMail.setText(mInfos.getEmail());
    	else
    		eMail.setText(R.string.UI_OTA_NotRegister);
    
    	// A new Info_Reciver is created on each resume. Each "com.android.infoset" broadcast
    	// received while resumed calls SaveClick.
    	IntentFilter filter = new IntentFilter("com.android.infoset");
        Info_receive = new Info_Reciver();
		fa.registerReceiver(Info_receive, filter);
		
    	API_AllActivity mOta_act = new API_AllActivity(fa);
		
	}
	
	//當返回主頁結束動作的時候
	@Override
	public void onStop()
	{
		super.onStop();

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		MyApp.NowPage = "";
	}

	
	//==================================================================
	/**
	 * view_init
	 * 1. 讀取PIL資訊，填入欄位
	 */
	
	//設定操作元件對話方塊(LinearLayout)
	private void id_setting(){
		
		//row1
		rl_logout=(RelativeLayout) ll.findViewById(R.id.rl_logout);
		// Binds the settings rows and their labels. onPassword is attached here and again in
		// Fill_DB on each resume.
		rl_password=(RelativeLayout) ll.findViewById(R.id.rl_password);
		rl_backup=(RelativeLayout) ll.findViewById(R.id.rl_backup);
		rl_backupNow=(RelativeLayout) ll.findViewById(R.id.rl_backupNow);
		rl_BackupTime=(RelativeLayout) ll.findViewById(R.id.rl_BackupTime);
		
		cb_enablePass=(ImageView) ll.findViewById(R.id.cb_enablePass);
		cb_backupCloud=(ImageView) ll.findViewById(R.id.cb_backupCloud);
		tv_enablePass=(TextView) ll.findViewById(R.id.tv_enablePass);
		tv_bakcupNow=(TextView) ll.findViewById(R.id.tv_bakcupNow);
		tv_logout=(TextView) ll.findViewById(R.id.tv_logout);
		rl_logout.setOnClickListener(onLogout);
		rl_password.setOnClickListener(onPassword);
		rl_backup.setOnClickListener(onBackupCheck);
		rl_backupNow.setOnClickListener(onBackupNow);
		
		
		//Row1
		name = (EditText) ll.findViewById(R.id.name);
		
		//Row3
		eMail = (EditText) ll.findViewById(R.id.eMail);
		tv_BackupTime = (TextView) ll.findViewById(R.id.tv_BackupTime);
		
		// A text color alpha of 100 out of 255, about 39 percent opacity, draws the e-mail field
		// dimmed.
		eMail.setTextColor(eMail.getTextColors().withAlpha(100));
		eMail.setAlpha(100f);
		// tvName actually holds the tv_Email label, and its long click goes to onClearDB.
		tvName = (TextView) ll.findViewById(R.id.tv_Email);
		tvName.setOnLongClickListener(onClearDB);
		
		// Fills name and e-mail from tbParam before the watcher is attached, so this first setText
		// neither broadcasts "PersonalSet" nor goes through the 16-byte trim.
		changeNMOnClick(null);
		name.addTextChangedListener(watcher);
		
		// Draws the backup rows from the stored flag. Passing false keeps VisibleEventKeeper from
		// being told to enable or disable backup.
		Update_BackupUI(false);

	}

	//填入資料
	public void Fill_DB()
	{
		// The e-mail is read before the flags below may be reset; it decides whether the password
		// row offers ChangePassword.
		String OriginalEmail=Infos.singleton(fa).getEmail();
		//未登入時重置備份及密碼設定
		if(!Infos.singleton(fa).getLogin().equals("1"))
		{
			// When getLogin is not "1", IsBackup and IsPassword are both written as "0" to tbParam
			// before the checks below.
			ContentValues data = new ContentValues();
			data.put("IsBackup", "0");
			data.put("IsPassword", "0");
	    	Infos.singleton().W_db_Open("Update","", null, MyApp.mContext,false, data,"tbParam");
		}
		// With a password enabled, the checkbox shows checked, or the enter icon with the
		// ChangePassword text when an e-mail is stored, and logout is enabled at full alpha.
		// Otherwise the box shows unchecked and logout is dimmed and not clickable.
		if(Infos.singleton(MyApp.mContext).getIsPassword())
		{
			cb_enablePass.setImageResource( R.drawable.check_button_c);
			if(OriginalEmail!=null && !OriginalEmail.equals("")){
				cb_enablePass.setImageResource( R.drawable.enter_btn);
				tv_enablePass.setText(R.string.ChangePassword);
			}
			rl_logout.setClickable(true);
			tv_logout.setTextColor(tv_logout.getTextColors().withAlpha(255));
		}
		else
		{
			cb_enablePass.setImageResource( R.drawable.check_button_n);
			rl_logout.setClickable(false);
			tv_logout.setTextColor(tv_logout.getTextColors().withAlpha(100));
		}
		
		// The backup checkbox and the clickability of backup-now both follow the stored backup
		// flag.
		if(Infos.singleton(MyApp.mContext).getIsBackup()) //check
			cb_backupCloud.setImageResource(R.drawable.check_button_c);
		else
			cb_backupCloud.setImageResource(R.drawable.check_button_n);
		
		rl_password.setOnClickListener(onPassword);
		
		if(Infos.singleton(mContext).getIsBackup())
		{
			rl_backupNow.setClickable(true);
			tv_bakcupNow.setTextColor(tv_bakcupNow.getTextColors().withAlpha(255));

		}
		else
		{
			rl_backupNow.setClickable(false);
			tv_bakcupNow.setTextColor(tv_bakcupNow.getTextColors().withAlpha(100));

		}
		// A stored backup time above 0 ms is shown through MyApp.mSDF; 0 or a negative value shows
		// "-----".
		long getBackupTime=Infos.singleton(fa).getBackupTime();
		
		if(getBackupTime>0)
		{
			String getTime = MyApp.mSDF.format(new Date(getBackupTime));		
			tv_BackupTime.setText(fa.getString(R.string.BackupTime)+getTime);
		}
		else
			tv_BackupTime.setText(fa.getString(R.string.BackupTime)+"-----");
	}
	
	/**
	 * Static, so it can be called without an instance. It needs id_setting to have run, because
	 * the static views are null until then. With backup on, it checks the box and shows and
	 * enables the backup-now and backup-time rows; with backup off, it hides both rows with GONE.
	 * SendRequest true also calls enableBackup or disableBackup on VisibleEventKeeper.
	 */
	public static void Update_BackupUI(boolean SendRequest)
	{
    	//行動備份功能開啟或關閉
    	if(Infos.singleton(MyApp.mContext).getIsBackup())
    	{
    		cb_backupCloud.setImageResource(R.drawable.check_button_c);
    		rl_backupNow.setClickable(true);
			tv_bakcupNow.setTextColor(tv_bakcupNow.getTextColors().withAlpha(255));
			rl_BackupTime.setVisibility(View.VISIBLE);
			rl_backupNow.setVisibility(View.VISIBLE);
			if(SendRequest)
				VisibleEventKeeper.singleton(fa).enableBackup();
    	}
    	else
    	{
    		cb_backupCloud.setImageResource(R.drawable.check_button_n);
    		rl_backupNow.setClickable(false);
			tv_bakcupNow.setTextColor(tv_bakcupNow.getTextColors().withAlpha(100));
			rl_BackupTime.setVisibility(View.GONE);
			rl_backupNow.setVisibility(View.GONE);
			if(SendRequest)
				VisibleEventKeeper.singleton(fa).disableBackup();
			
    	}
	}
	
	/**
	 * The view argument is not read. Only the first tbParam row is used, and only when IsTableWork
	 * reports the table; column 0 fills the name and column 2 the e-mail.
	 */
	private void changeNMOnClick(View cv){
		
		if(Infos.singleton().IsTableWork("tbParam"))
		{
			String selectQuery = "SELECT UseNM, UserPhone, Email FROM tbParam ";
			Cursor cursor = Infos.singleton().W_db_Open("Run",selectQuery, null, MyApp.mContext,true,null,"");
			cursor.moveToFirst();
			if(cursor.getCount()>0)
			{
				String userNM = cursor.getString(0).trim();
				name.setText(userNM);
				eMail.setText(cursor.getString(2).trim());
			}
			cursor.close();
		}
	}
	/**
	 * Run from Info_Reciver. Unlike onSaveClick, it saves only the name, reads the old name from
	 * tbParam instead of Infos, leaves the activity open, and ends by broadcasting
	 * "PersonalSet_Done".
	 */
	private void SaveClick(){
		ContentValues data_device=new ContentValues();
		ContentValues data_client=new ContentValues();
		ContentValues data=new ContentValues();
	
		String selectQuery = "SELECT UseNM FROM tbParam";
		Cursor param_cursor=Infos.singleton().W_db_Open("Run",selectQuery, null, MyApp.mContext, true, null,"");	
		param_cursor.moveToFirst();
		String OriginalNM = param_cursor.getString(0);
		
		if(name.getText().toString().trim().equals(""))
			name.setText("NUser");
		String UserNM=name.getText().toString().trim();
		data.put("UseNM", UserNM);
		Infos.singleton().W_db_Open("Update","", null, MyApp.mContext,false, data,"tbParam");
		
		//更新使用者名稱於裝置列表和實體相對列表	
		Cursor Client_cursor =Infos.singleton().W_db_Open("Run","SELECT * FROM tbClientList where FID_Str=?", new String[]{GlobalVar.FID_Get_Str}, MyApp.mContext,true,null,"");
		Client_cursor.moveToFirst();
		String NickNM=""; //初始值空
		if(Client_cursor.getCount()>0)
			NickNM = Client_cursor.getString(8).trim();
		
		data_device.put("UR_NM_Sync","1");
		data_client.put("UserName", name.getText().toString());
		
		Infos.singleton().W_db_Open("Update","", null, MyApp.mContext,false,data_device,"tbDeviceList");
		Infos.singleton().W_db_Open("Update","FID_Str= ?", new String[]{GlobalVar.FID_Get_Str}, MyApp.mContext,false,data_client,"tbClientList");
		
		Request_UpdateAccount r=new Request_UpdateAccount(mContext);
		PendingRequestMaker maker=PendingRequestMaker.singleton(mContext);
		maker.put(r);
		
		new Thread(new UpdateLog(NickNM,NickNM)).start();
		
		//由更改使用者名稱流程進入時，開啟設定頁
		if(MyApp.NowState.equals("ChangeUserNM"))
		{
	    	Intent New_intent=new Intent(); 
	    	New_intent.setClass(fa, AppSetupActivity.class); 
			startActivity(New_intent);
		}
		MyApp.NowState="";
		
		// Re-reads the field, which by now holds the trimmed or "NUser" name set above.
		UserNM=name.getText().toString();
		Client_cursor.close();
		param_cursor.close();

		//紀錄自己的使用者名稱更改
      	selectQuery="select JoinTime from tbClientList where SN_Str='00' ";
		Client_cursor=Infos.singleton().W_db_Open("Run",selectQuery, null, MyApp.mContext, true, null,"");
		Client_cursor.moveToFirst();
		
		if(Client_cursor.getCount()>0)
		{
			String JoinTime = MyApp.mSDF.format(new Date(Client_cursor.getLong(0)));
	  		try {
					TransferDB getTransferDB=new TransferDB(mContext);
					getTransferDB.TransferLog_DB("All_Locks",JoinTime,OriginalNM,UserNM);
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
  		Client_cursor.close();
		QuaretorMain_1.UpdateBroadcast("PersonalSet_Done",fa);
	}
    
	 /**
	  * An inner class, so run can read the name field when NickNM is empty.
	  */
	 class UpdateLog implements Runnable{
		 
	  private String NickNM;
	  private String UserNM;
      public UpdateLog(String NickNM,String UserNM)
      {
    	  this.NickNM=NickNM;
    	  this.UserNM=UserNM;
      }
	  public void run()
      {
      	try{
      	// data_log is reused for every table; each put overwrites the same UserNM key.
      	ContentValues data_log=new ContentValues();
      	String[] selectionArgs = new String[] {"tbLog%"};
      	// The LIKE pattern 'tbLog%' matches every table whose name starts with tbLog, read from
      	// sqlite_master.
      	String Log_Table="SELECT name FROM sqlite_master WHERE name like '"+selectionArgs[0]+"' and type='table' ";
      	Cursor table_cursor = Infos.singleton().W_db_Open("Run",Log_Table, null,  MyApp.mContext, true,null,"");		
      	if (table_cursor.moveToFirst()) {
      		while (!table_cursor.isAfterLast()) {
      			 String TableNM=table_cursor.getString(0);
      			 String LogQuery="SELECT * FROM "+TableNM+" where FID_Str=?"; //所有locks
      			 Cursor Log_cursor=Infos.singleton().W_db_Open("Run",LogQuery, new String[]{GlobalVar.FID_Get_Str}, MyApp.mContext, true, null,"");
      			 Log_cursor.moveToFirst();
      			 
      			 // Only tables that hold rows for the current FID_Str are updated; the others are
      			 // skipped.
      			 if(Log_cursor.getCount()>0) //有此表，更新欄位
      			 {
      				 if(!NickNM.equals(""))
      				 {
      					 data_log.put("UserNM", UserNM);
      			         Infos.singleton().W_db_Open("Update","FID_Str= ?", new String[]{GlobalVar.FID_Get_Str}, MyApp.mContext,false,data_log,TableNM);
      				 }
      				 else
      				 {
      					 data_log.put("UserNM", name.getText().toString().trim());
      					 Infos.singleton().W_db_Open("Update","FID_Str=?", new String[]{GlobalVar.FID_Get_Str}, MyApp.mContext,false,data_log,TableNM);
      				 }
      			 } //end of 有此表，更新欄位
      			 
      			 Log_cursor.close();
      			 table_cursor.moveToNext();
      		} //end of while
      	} //end of moveToFirst
      	
      	// Any exception thrown inside the loop is caught below and ignored, so tables after the
      	// failing one keep their old UserNM.
      	table_cursor.close();
      	}
      	catch(Exception error)
      	{
      	}
      }
	 }

	/**
	 * Each name change broadcasts "PersonalSet" unless the Change_Password page is current. It
	 * also caps the name at 16 bytes in the default charset by deleting the last character. That
	 * deletion calls afterTextChanged again, so trimming repeats until the text fits. For example,
	 * 17 ASCII letters drop to 16, and six 3-byte UTF-8 characters (18 bytes) drop to five (15
	 * bytes).
	 */
	TextWatcher watcher = new TextWatcher()
	{

	    @Override
	    public void afterTextChanged(Editable arg0)
	    {
	    	if(!QuaretorMain_1.StatusPage.equals("Change_Password"))
	    		QuaretorMain_1.UpdateBroadcast("PersonalSet",fa);
	    	if (arg0.toString().getBytes().length > 16)
	        {
	          arg0.delete(arg0.length() -1, arg0.length());
	        }	    
	    }

	    @Override
	    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
	            int arg3)
	    {

	    }

	    @Override
	    public void onTextChanged(CharSequence arg0, int arg1, int arg2,
	            int arg3)
	    {

	    }
	};
	//Logout按下
	View.OnClickListener onLogout = new View.OnClickListener() {
	// Asks for confirmation first. Yes sets LoginStatus to "Logout" and both logout flags. With
	// backup on, the logout goes through onBackupNow so that a backup runs first; otherwise
	// RunLogout starts at once.
	@Override
	public void onClick(View v) {
	  	//Unregister the Username from server and reset the local PIL 
		a_CustomDialog dlg = new a_CustomDialog(fa);
    	dlg.show();
    	dlg.setTitleText(getString(R.string.logout_alarm_title));
        dlg.setMessageText(getString(R.string.logout_alarm_cont));
        dlg.setPositiveButton(R.string.yes, new a_CustomDialog.onPositiveClickListener() {

            @Override
            public void onClick(boolean NoParam) {
            	GlobalVar.LoginStatus = "Logout";
            	Test_upload_Update.IsLogout=true;
            	IsLogout=true;
            	
            	
            	if(Infos.singleton(MyApp.mContext).getIsBackup())
            	{
            		onBackupNow.onClick(null);
            	}
            	else
            	{
            		
                	RunLogout(fa);
            	}

            }
 
        },true,R.string.cancel);
}};

	//修改密碼
	View.OnClickListener onPassword = new View.OnClickListener() {
// Opens Change_Password through Fragment_Initial with an empty bundle and the tag
// "Change_PasswordFragment".
public void onClick(View v) {
		Bundle bundle = new Bundle();
		Change_Password Change_PasswordFragment = new Change_Password();
		Fragment_Initial.Initial_FragParam(fa, Change_PasswordFragment, bundle,true,"Change_PasswordFragment");

	}};	
	
	//onBackupCheck
		View.OnClickListener onBackupCheck = new View.OnClickListener() {
	// Backup can change only when a password is enabled. Turning backup off asks for confirmation;
	// turning it on calls RunChangeBackup directly; with no password, a message asks for one
	// first.
	public void onClick(View v) {
	   if(Infos.singleton(mContext).getIsPassword()) //有帳號才可備份
	   {
    	if(Infos.singleton(mContext).getIsBackup()) //若要關閉備份
    	{
    		CustomDialog dlg = new CustomDialog(fa);
        	dlg.show();
        	dlg.setMessageText(R.string.noBackup_cont);
        	dlg.setTitleText(R.string.noBackup_title);
        	dlg.setPositiveButton(R.string.yes, new CustomDialog.onPositiveClickListener() {
     		@Override
     		public void onClick(boolean NoParam) {
     			RunChangeBackup(mContext);
     		}},true,0);    		
    	}
    	else//若要開啟備份
    	{
    		RunChangeBackup(mContext);
    	}
		   
	   }
	   else
	   {
			MyHandler.ShowMsg(fa.getString(R.string.PasswordFirst_title),fa.getString(R.string.PasswordFirst_cont),fa.getString(R.string.close),false,fa);
	   }
	   // These resets run on every click, before the RunChangeBackup thread later sets
	   // UnderBackup_Manual to true and then back to false.
	   MyApp.UnderBackup_Manual = false; //重置手動備份狀態
	   MyApp.UnderBackup = false; //重置備份進度
	 
	}};	
	
	//BackupManual
	View.OnClickListener onBackupNow = new View.OnClickListener() {
	public void onClick(View v) {
		
	   file_stream.writeText_continue("Info", "UpTime.txt","Press Backup: " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n", true);
	   // Manual backup needs Wi-Fi. Without it, an error is shown and LoginStatus and the logout
	   // flags are cleared, so a logout started through this path is dropped.
	   if(Check_Wifi.isWifiConnected(mContext))
	   {
		    // Builds a MyHandler for fa and stores getInstance in QuaretorMain_1.mMsg, where the
		    // worker threads in this class send their messages.
		    new MyHandler(fa,null,"","");
			QuaretorMain_1.mMsg=MyHandler.getInstance();
	    	MyHandler.ShowMsg(fa.getString(R.string.please_wait),fa.getString(R.string.SyncOnly_cont),fa.getString(R.string.cancel),true,fa);
	    	MyApp.Backup_ManualShow = true;
	    	
	    	// With no backup running, it marks the backup as manual and starts BackupFunction with
	    	// the pending logout flag. With a backup already running and a logout pending, it sets
	    	// Backup_RunAgain and calls Log_Service.CallLogoutBackup. In any other case, no new
	    	// work starts.
	    	if(!MyApp.UnderBackup)
	    	{
		    	MyApp.UnderBackup_Manual = true; //進行手動備份
		    	MyApp.Backup_RunAgain = false;
		    	BackupFunction(IsLogout);
	    	}
	    	else if(IsLogout)
	    	{
	    		MyApp.Backup_RunAgain = true; //執行完後須重新執行進行中的備份
	    		Log_Service.CallLogoutBackup();
	    	}
	    	IsLogout = false;
	    	
	
			// The backup time is stored and shown at click time, before the sync finishes;
			// BackupFunction writes BackupTime again once Start returns.
			ContentValues data = new ContentValues();
			long nowTime = System.currentTimeMillis();
			data.put("BackupTime", nowTime);
	        Infos.singleton().W_db_Open("Update","", null, MyApp.mContext,false, data,"tbParam");
			String getTime = MyApp.mSDF.format(new Date(nowTime));		
			tv_BackupTime.setText(fa.getString(R.string.BackupTime)+getTime);
			
	   }
	   else
	   {
		    	new MyHandler(fa,null,"","");
				QuaretorMain_1.mMsg=MyHandler.getInstance();
		    	MyHandler.ShowMsg(fa.getString(R.string.connection_failed),fa.getString(R.string.check_network_availability),fa.getString(R.string.cancel),true,fa);
		    	GlobalVar.LoginStatus = "";
		    	IsLogout = false;
		    	Test_upload_Update.IsLogout = false;
	   }

	}}; 
	
	
	/**
	 * The logout call runs on a new thread. On SUCCESS, tbParam gets IsLogin and XmlVersion "0",
	 * StatusPage becomes "Logout", the registered name and e-mail and LoginStatus are cleared,
	 * LockMac is replaced, the back stack is popped, and MSG_Code(25) is sent. On any other
	 * result, only LoginStatus is cleared.
	 */
	public void RunLogout(final Context mContext){
        // run the task on a separate thread
        new Thread(new Runnable() {
		
        	@Override
            public void run()
            {     
        		
        		String username = Infos.singleton(mContext).getUserName();
        		String Email = Infos.singleton(mContext).getParamEmail();
        		boolean IsPassword=Infos.singleton(mContext).getIsPassword();
        		boolean IsBackup=Infos.singleton(mContext).getIsBackup();

      			login_backup getLogin = new login_backup(username, Email, IsPassword, IsBackup,mContext);
      			Result getValidate = getLogin.logout(); //登出結果
      			 
                  if(getValidate == Result.SUCCESS)  {

                      //記錄登入狀態，代表已登出
                      ContentValues data = new ContentValues();
                      data.put("IsLogin", "0");
                      data.put("XmlVersion", "0");
        			  Infos.singleton().W_db_Open("Update","", null, MyApp.mContext,false, data,"tbParam");
        			  QuaretorMain_1.StatusPage = "Logout";

        			  MyApp.register_nm="";
        			  MyApp.register_email="";
        			  
                      GlobalVar.LoginStatus = "";  //取消提醒訊息
                      MyApp.LockMac=new UserInfoWrapper.nowLock();
                      FragmentManager fm = fa.getSupportFragmentManager();
                      fm.popBackStack();

                    
                     getLogin.MSG_Code(25);

                  }
                  else{
                	  GlobalVar.LoginStatus=""; //取消提醒訊息
                  }

            }                
        }).start();
	}

	/**
	 * The stored backup flag is inverted into the requested state before calling ChangeBackup, and
	 * PleaseWait posts message 23 first. On SUCCESS, the stored flag is flipped too: stored on
	 * leads to a request for false and a write of "0". Turning backup on then flags tables with
	 * "I", deletes the trigger tables and copies tbLog into tbTriggerLog, while turning it off
	 * clears the flag. ABORT_ACTION sends 33; any other result sends 18.
	 */
	public void RunChangeBackup(final Context mContext){
        // run the task on a separate thread
        new Thread(new Runnable() {
		
        	@Override
            public void run()
            {     
        		
        		String username = Infos.singleton(mContext).getUserName();
        		String Email = Infos.singleton(mContext).getParamEmail();
        		boolean IsPassword=Infos.singleton(mContext).getIsPassword();
        		boolean IsBackup=Infos.singleton(mContext).getIsBackup();
        		if(IsBackup)
        			IsBackup=false;
        		else
        			IsBackup=true;

                PleaseWait();
      			login_backup getLogin = new login_backup(username, Email, IsPassword, IsBackup,mContext);
      			Result getValidate = getLogin.ChangeBackup(); //變更備份結果
      			 
                  if(getValidate == Result.SUCCESS)  {
                	  String vaule;
                      ContentValues data = new ContentValues();

                      MyApp.UnderBackup_Manual = true;
                	  
                	  if(Infos.singleton(MyApp.mContext).getIsBackup())
                	  {
                		  vaule="0";
                	  }
                	  else
                	  {
                		  vaule="1";
                	  }

                      data.put("IsBackup", vaule);
        			  Infos.singleton().W_db_Open("Update","", null, MyApp.mContext,false, data,"tbParam");
                      if(IsBackup)
                      {
                    	  TransferDB DeleteTable=new TransferDB(fa);	
              			  DeleteTable.UpdateTables_withFlag("I");
              			  DeleteTable.DeleteTriggerTables(false);
              			  DeleteTable.CopyLogTo_TriggerLog(); //copy tbLog to tbTriggerLog
                      }
                      else
                      {
                    	  TransferDB  UpdateTable=new TransferDB(fa);
                    	  UpdateTable.UpdateTables_withFlag("");
                      }
                     getLogin.MSG_Code(29);
                     MyHandler.CloseMsg(); //移除等待的Dialog
                     MyApp.UnderBackup_Manual = false; //手動部分已結束，可關閉備份畫面
                  }
                  else if(getValidate == Result.ABORT_ACTION){
                	  getLogin.MSG_Code(33); //關閉等待頁面 
                  }
                  else{
                	  getLogin.MSG_Code(18); //關閉等待頁面
                  }

            }                
        }).start();
	}
	
	//手動登出
	public static void LogoutOK()
	{
		// Static and reached through fa, so it needs a view to have been created. It clears
		// StatusPage, broadcasts "CallRegister" and pops the fragment back stack.
		QuaretorMain_1.StatusPage = "";
		QuaretorMain_1.UpdateBroadcast("CallRegister",fa);
		FragmentManager fm = fa.getSupportFragmentManager();
		fm.popBackStack();
	}
	
	/**
	 * Runs the sync on a new thread and writes timestamps to UpTime.txt. getDeleteList runs before
	 * Start("") does, and BackupTime is written after it. On any exception, message 18 is sent
	 * when the backup is manual, the three backup state flags are reset, and a line is appended to
	 * true_false.txt.
	 */
	public static void BackupFunction(final boolean goLogout)
	{
		new Thread(new Runnable() {
	    	     
	    		@Override
	    		public void run() {
	    			 try
	    			    {
	    				   
	    				 file_stream.writeText_continue("Info", "UpTime.txt","Before now_Test: " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n", true);
	    	    				Test_upload_Update now_Test= new Test_upload_Update(MyApp.mContext);
	    	    	 		 //確認刪除清單
	    	    	 		 now_Test.getDeleteList();
	    	    	 		 file_stream.writeText_continue("Info", "UpTime.txt","After getDeleteList(): " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n", true);
	      	    	 		 // goLogout is fixed when BackupFunction is called, so the reset of
	      	    	 		 // IsLogout in onBackupNow right after the call does not change it.
	      	    	 		 Test_upload_Update.IsLogout=goLogout;
	      	    	 		 IsLogout = false;
	    		        	 now_Test.Start("");//同步資料庫
	    		        	 file_stream.writeText_continue("Info", "UpTime.txt","After now_Test.Start: " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n", true);

	    		        	//記錄備份時間
	    				    ContentValues data = new ContentValues();
	    					long nowTime = System.currentTimeMillis();
	    					data.put("BackupTime", nowTime);
	    			        Infos.singleton().W_db_Open("Update","", null, MyApp.mContext,false, data,"tbParam");
	    					String getTime = MyApp.mSDF.format(new Date(nowTime));		

	    			    }
	    			 	
	    			    catch( Exception error)
	    			    {
	    			    	if(MyApp.UnderBackup_Manual)
	    			    	{
		        				Message m = new Message();
		        				m.what=18;
		        				QuaretorMain_1.mMsg=MyHandler.getInstance();
		        				QuaretorMain_1.mMsg.sendMessage(m);
	    			    	}
	    			    	MyApp.UnderBackup = false; //回復備份未進行動作
	    			    	MyApp.UnderBackup_Manual = false; //回復備份未進行動作
	    			    	MyApp.Backup_ManualShow = false; //若有手動備份，需先關閉離開提醒
	    			    	file_stream.writeText_continue("Info", "true_false.txt","personal_excpet: \n", true);
	    			    }

	    		}
	    	}).start();	
	}
	
	/**
	 * Posts message 23 to the shared MyHandler instance. Handler.sendMessage may be called from
	 * the worker thread that RunChangeBackup uses.
	 */
	private void PleaseWait()
	{
		Message m = new Message();
		m.what=23;
		QuaretorMain_1.mMsg=MyHandler.getInstance();
		QuaretorMain_1.mMsg.sendMessage(m);	
	}

private class Info_Reciver extends BroadcastReceiver
   { 	
		@Override 		
		public void onReceive(Context context, Intent intent)
		{ 	 			
			// Any exception from SaveClick is caught and ignored, so a failed save leaves no
			// message or log.
			try
			{
				SaveClick();

			}
			catch(Exception e){				
			}	
		}	 	 				 
   }
}

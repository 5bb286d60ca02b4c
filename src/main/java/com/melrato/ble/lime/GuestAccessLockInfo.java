/*
 * Shows one lock's details to a guest and lets them rename it. DID and FID_Str come from the
 * fragment arguments and key every query against tbDeviceList, tbClientList and the access-right
 * tables. ReRun opens the database, wires the buttons and then calls FillData and Setting. The
 * activity is then closed if the lock row has gone. W_db is static and is reopened in onResume and
 * ReRun, then closed in onStop. Refresh and MyApp.State_ReStart make the next onResume run ReRun
 * again after the page was stopped or a name was saved.
 */
package com.melrato.ble.lime;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import quaretor.server.xml.ParamConvert;

import code.free.quaretor.Code_FreeMode;

import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.quaretor.tabpage.Fragment_Initial;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.Date;

import nfc.api.API_AllActivity;
import nfc.api.API_DBHelper;
import nfc.api.AccessRight;
import nfc.api.AccessRight_4byte;
import nfc.api.GlobalVar;
import nfc.api.general_fun.DuplicateName;
import nfc.api.general_fun.file_stream;

public class GuestAccessLockInfo extends Fragment{
	private FragmentActivity fa;
	private LinearLayout ll;
	private API_DBHelper helper;
	/**
	 * Static, so every instance shares one handle; onStop closes it and onResume or ReRun reopens
	 * it before any query runs.
	 */
	private static SQLiteDatabase W_db;
	private int mode;
	/**
	 * Set by onStop so that the next onResume rebuilds the page with ReRun.
	 */
	private boolean Refresh = false;
	private MyTextView Access_desc;
	private LinearLayout ll_Access_right;
	private View saveSep;
	private ImageButton saveBtn;
	private EditText edt_LockNM;
	private BroadcastReceiver list_receive;	
	private CustomDialog dlg;
	/**
	 * Holds the lock's name from column 1 of tbDeviceList, filled by FillData; saving an empty
	 * nickname falls back to it for Lock_TwoNM.
	 */
	private String TitleLockNM = "";
	private String get_DID_Str = "", get_FID_Str = "";	
	private ImageView cbImg_auto_unlock;
	private AccessRight_4byte.temp_AR_4byte getAR = null;
		
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		fa=super.getActivity();	
		ll = (LinearLayout) inflater.inflate(R.layout.guess_access_lock_info, container, false);
	    /**
	     * Catch uncaught exceptions
	     */
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				String msg = ex.toString();
				if (GlobalVar.WriteDebug != null) {
					if (GlobalVar.WriteDebug.equals("true")) {
						file_stream.writeText_continue("Info", "log_monitor1.txt", "Uncatched Except- GuestAccessLockInfo,"+MyApp.mSDF.format(new Date(System.currentTimeMillis()))+"\n"+msg,true);
					}
				}
				fa.finish();
				System.exit(1);
			}
		});
		
		Intent i = fa.getIntent();
		Bundle args = getArguments();
		String LockNM="";
		if (i != null){
			// Both ids come from the fragment arguments, not from the intent that was just
			// checked.
			get_DID_Str =args.getString("DID");
			get_FID_Str=args.getString("FID_Str");
			LockNM=Infos.singleton(fa).getLockNameByDID(get_DID_Str);
		}
		QuaretorMain_1.UpdateBroadcast_withTitle("LockInfo",LockNM,fa);		
		Access_desc=(MyTextView)ll.findViewById(R.id.Access_desc);
		// ReRun needs ll and Access_desc already set, since it finds its views in ll and fills
		// Access_desc.
		ReRun();
		return ll;
	}	
	/**
	 * 設定<b>確認訊息</b>內容。
	 */
	private void ShowDuplicate(){
		// Dismisses any earlier dialog so repeated saves never stack warnings.
		if (dlg!=null) {
			dlg.dismiss();
		}
		dlg = new CustomDialog(fa);
		dlg.show();
		dlg.setProgressBar(false);
		dlg.setTitleText(R.string.Tran_DuplicateNM_title);
		dlg.setMessageText(R.string.Tran_DuplicateNM_noChange);
		dlg.setMessageICon(R.drawable.message_warning);
	}
	 @Override
	   public void onPause(){
		   super.onPause();
	    }	
	    @Override
	    public void onResume(){	
	        super.onResume();
			// Reopened here because onStop closes the shared W_db.
			helper = new API_DBHelper(fa); 
			W_db = helper.getWritableDatabase();			
			if (Refresh)
				ReRun();
			Refresh=false;
			// onSaveClick sets this flag to "true"; it is cleared after one use so a later resume
			// does not rebuild again.
			if (MyApp.State_ReStart!=null){
				if (MyApp.State_ReStart.equals("true"))
					ReRun();
				MyApp.State_ReStart="";
			}
			
			if(W_db!=null && get_DID_Str!=null){
				 Cursor Device_cursor = W_db.rawQuery("select * from tbDeviceList where DID_Str=?",new String[]{get_DID_Str});
				 // If the device row no longer exists, the page closes.
				 if(Device_cursor.getCount()==0)
					 fa.finish();
				 Device_cursor.close();		
			}
			new API_AllActivity(fa); 
	    }
	    @Override
	    public void onStop(){	        
	     super.onStop();
	     // Also sets Refresh and records this page in MyApp.NowPage; onDestroy clears it again.
	     if (W_db!=null) W_db.close();	
	     Refresh=true;
	     MyApp.NowPage="GuestAccessLockInfo";
	    }
	    @Override 
	    public void onDestroy()
	    {		       
	     super.onDestroy();	
	     MyApp.NowPage="";//清空nowpage
	    }	
	    View.OnClickListener onBackClick = new View.OnClickListener() {
			public void onClick(View v) {
	    	   fa.finish();
	    	   return;
			}
		};	
	    /**
	     * 切換至 Code_FreeMode 秀出 Access Right
	     */
	    View.OnClickListener onAccessClick = new View.OnClickListener() {	
			public void onClick(View v) {
				
				Bundle bundle2  =new Bundle(); 
			 	bundle2.putString("DID",get_DID_Str);
			 	bundle2.putString("FID_Str",get_FID_Str);
			 	// Tells Code_FreeMode to show the client's access rights; the fragment is swapped
			 	// in through Fragment_Initial and the main page is told by broadcast.
			 	bundle2.putString("Command_OTA_IPA ","ClientShow_AR");
			    Code_FreeMode Code_FreeModeFragment = new Code_FreeMode();   
				/*fragment 切換*/ 
				Fragment_Initial.Initial_FragParam(fa,Code_FreeModeFragment,bundle2,true,"Code_FreeModeFragmentFragment");
				QuaretorMain_1.UpdateBroadcast("Code_FreeMode",fa);	
				
			}
		};	    
	    /**
	     * 回到門鎖列表
	     */
	    View.OnClickListener onHomeClick = new View.OnClickListener() {	
			public void onClick(View v) {
				Intent result = new Intent();
	        	// The caller gets RESULT_OK with return_home set to true before this activity
	        	// finishes.
	        	result.putExtra("return_home", true);
	        	fa.setResult(Activity.RESULT_OK, result);
				fa.finish();
			}
		};	   
		/**
		 * 名稱長度限制在16個位元以內（中文占3個位元）。
		 */
		TextWatcher watcher=new TextWatcher() {			
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
			}		
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {
			
			}		
			// Any edit shows the save button. The limit counts bytes from String.getBytes, which
			// is UTF-8 on Android, so a Chinese character counts 3. Deleting inside
			// afterTextChanged fires it again, so characters keep being removed until the text
			// fits. Example: pasting 18 ASCII characters removes one, then a second, leaving 16.
			public void afterTextChanged(Editable arg0) {
				saveBtn=(ImageButton)ll.findViewById(R.id.rightMenuBtn);
				saveBtn.setVisibility(View.VISIBLE);
				if (arg0.toString().getBytes().length > 16) {
					arg0.delete(arg0.length()-1, arg0.length());					
				}
			}
		};		
		View.OnClickListener onSaveClick = new View.OnClickListener() {
			public void onClick(View v) {
				helper = API_DBHelper.getInstance(fa);
				W_db = helper.getWritableDatabase();
				/*儲存門鎖名稱*/
				edt_LockNM.setText(edt_LockNM.getText().toString().trim());
				ContentValues data_device = new ContentValues(); 
				data_device.put("Lock_NickNM",edt_LockNM.getText().toString().trim());
				/*若門鎖有暱稱就顯示*/
				if(!(edt_LockNM.getText().toString().trim().equals(""))){				
					// Lock_TwoNM stores a lowercase name: the nickname if one was given, otherwise
					// the lock's own name.
					data_device.put("Lock_TwoNM",edt_LockNM.getText().toString().trim().toLowerCase());
				}else{
				/*若門鎖無暱稱就顯示原始名稱*/
					data_device.put("Lock_TwoNM",TitleLockNM.trim().toLowerCase());
				}
				// The row is updated before the duplicate check, so a duplicate name stays saved
				// and only triggers the warning dialog.
				W_db.update("tbDeviceList",data_device,"DID_Str=?",new String[]{get_DID_Str});
				/*檢查門鎖暱稱是否與其他門鎖重複*/
				boolean DuplicateNM=DuplicateName.NoGroupCheckName("DeviceNM","Lock_NickNM","tbDeviceList",edt_LockNM.getText().toString().trim(),1,W_db);								
				if(DuplicateNM){
					ShowDuplicate();
				}  				    												   
				// Makes the next onResume rerun ReRun so the screen shows the stored values.
				MyApp.State_ReStart="true";
				saveBtn.setVisibility(View.INVISIBLE);
				saveSep.setVisibility(View.INVISIBLE);
			}    
		};	
		/**
		 * 啟動自動開鎖功能。
		 */
	    View.OnClickListener onAutoCheck = new View.OnClickListener() {	
			public void onClick(View v) {
				
				// Flips the global flag and the check image together, then stores "1" or "0" in
				// AutoUnlock for this DID.
				if(!GlobalVar.AutoCheck){
					cbImg_auto_unlock.setImageResource(R.drawable.check_button_c);
					GlobalVar.AutoCheck=true;
				}	
				else{
					cbImg_auto_unlock.setImageResource(R.drawable.check_button_n);
					GlobalVar.AutoCheck=false;
				}
				API_DBHelper helper = API_DBHelper.getInstance(fa);
				SQLiteDatabase W_db = helper.getWritableDatabase();				
				final ContentValues data_device = new ContentValues();  
				if(GlobalVar.AutoCheck)
					data_device.put("AutoUnlock", "1");
				else
					data_device.put("AutoUnlock", "0"); 
				W_db.update("tbDeviceList", data_device, "DID_Str= ?", new String[]{get_DID_Str});
			}
		};	
		/**
		 * 填入門鎖與客戶資訊。
		 */
	    private void FillData(){
			String selectQuery="SELECT * FROM tbDeviceList where DID_Str=?";
			Cursor Device_cursor = W_db.rawQuery(selectQuery, new String[]{get_DID_Str});
			Device_cursor.moveToFirst();
			/*啟動自動開鎖*/
			cbImg_auto_unlock = (ImageView)ll.findViewById(R.id.cbImg_auto_unlock);
			cbImg_auto_unlock.setOnClickListener(onAutoCheck);
			GlobalVar.FID_Get_Str=get_FID_Str;
			selectQuery="SELECT * FROM tbClientList where FID_Str=? and DID_Str=?";
			Cursor Client_cursor = W_db.rawQuery(selectQuery, new String[]{GlobalVar.FID_Get_Str,get_DID_Str});
			Client_cursor.moveToFirst();			
     		// The labels and access text are filled only when both the device row and this
     		// client's row exist; otherwise they keep their layout values.
     		if(Client_cursor.getCount()>0 && Device_cursor.getCount()>0){
     			/*門鎖暱稱*/
     			MyTextView tv_LocklNM = (MyTextView) ll.findViewById(R.id.tv_LocklNM);
    			TitleLockNM=Device_cursor.getString(1);
     			tv_LocklNM.setText(Device_cursor.getString(1));     			     			     			     			     			
    			// setText fires the watcher and shows the save button, which is why the button is
    			// hidden again after this block.
    			edt_LockNM.setText(Device_cursor.getString(31));    			  			
     			/*鎖主*/
     			String owner_str=Device_cursor.getString(3);    			
     			MyTextView tv_Admin= (MyTextView) ll.findViewById(R.id.tv_Admin);
    			tv_Admin.setText(Device_cursor.getString(3));     			     			     
     			/*配對時間*/     			
     			MyTextView tv_Pair_Time = (MyTextView) ll.findViewById(R.id.tv_Pair_Time);
     			tv_Pair_Time.setText(MyApp.mSDF.format(Long.valueOf(Client_cursor.getLong(7))));    			   
     			
	        	TextView subtitle = (TextView) ll.findViewById(R.id.subtitleText);
	        	subtitle.setText(Device_cursor.getString(1));										
    			
                ParamConvert Xml_Obj = new ParamConvert(fa);
	         	boolean IsCodeLock=Xml_Obj.IsCodeLock(get_DID_Str);	         	
	         	// Code locks read the 4-byte access table through CodeLockAccess; all other locks
	         	// use NormalAccess.
	         	if(IsCodeLock){
	         		CodeLockAccess();
	         	}else{
	         		NormalAccess();
	         	}

     		}
			saveBtn.setVisibility(View.INVISIBLE);
			saveSep.setVisibility(View.INVISIBLE);
			Device_cursor.close();
			Client_cursor.close();
				/*顯示是否勾選自動開鎖*/
			Cursor getCheck_Cursor = W_db.rawQuery("SELECT AutoUnlock FROM tbDeviceList where DID_Str= ?", new String[]{get_DID_Str});
				if (getCheck_Cursor.getCount()>0) {
					getCheck_Cursor.moveToFirst();					
					if (getCheck_Cursor.getString(0)!=null && getCheck_Cursor.getString(0).equals("1")) {
						cbImg_auto_unlock.setImageResource(R.drawable.check_button_c);
						GlobalVar.AutoCheck=true;						
					}
					else {
						cbImg_auto_unlock.setImageResource( R.drawable.check_button_n);
						GlobalVar.AutoCheck=false;						
					}					
				}
				getCheck_Cursor.close();
	    }
		private void NormalAccess(){
    			// The access row stays disabled for normal locks, so onAccessClick is not reached
    			// from here.
    			ll_Access_right.setEnabled(false);  					
				String access_expire="";
    			String selectQuery="SELECT AccessStatus FROM tbAccessRight where DID_Str= ? and FID_Str= ?";
    			Cursor access_cursor = W_db.rawQuery(selectQuery, new String[]{get_DID_Str,get_FID_Str});
			    if (access_cursor.getCount()>0){
			        access_cursor.moveToFirst();
			        // An AccessStatus of "1" appends the expired note after the access
			        // description.
			        if (access_cursor.getString(0)!=null && access_cursor.getString(0).equals("1"))
			        	access_expire=getString(R.string.Tran_AccessExpired);
			    }
			    access_cursor.close();        
				new AccessRight(fa); 
			    String AccessInfo=AccessRight.AccessRightInfo(get_DID_Str,get_FID_Str);						
			    //若高於一行時there will be "...",it is impossible to read the hole title
			    Access_desc.setText(AccessInfo+access_expire);
				// Line count grows with text length so long text is not cut off. Example: 45
				// characters falls past the 60 test, passes the 40 test and gets 3 lines; 20 or
				// fewer keeps the layout's own count.
				int getLen = Access_desc.length(); 
				if(getLen>60)
					Access_desc.setLines(4);
				else if(getLen>40)
					Access_desc.setLines(3);
				else if(getLen>20)
					Access_desc.setLines(2);				
							
		}
		private void CodeLockAccess(){
	     		AccessRight_4byte AR_4byte_Obj = new AccessRight_4byte();        
				String selectQuery="SELECT * FROM tbAccessRight_4byte where DID_Str= ? and FID_Str= ?";
	     		Cursor access_cursor = W_db.rawQuery(selectQuery, new String[]{get_DID_Str,get_FID_Str});
	     		// getAR holds the converted rows of tbAccessRight_4byte for this lock and client;
	     		// it may be null, and then the description is left as it was.
	     		getAR=AR_4byte_Obj.TransferDB_ToAR(access_cursor);	     		
	     		String AR_Type=Infos.singleton().getAR_Type(get_DID_Str, get_FID_Str);
	     		String SuspendFlag=Infos.singleton().getClientSuspend(get_DID_Str, get_FID_Str);
	     		ll_Access_right.setEnabled(false); 
	     		// Checked in order: a suspended client shows the suspended text, then AR_Type "1"
	     		// shows one-time, and only otherwise are the rules counted.
	     		if(SuspendFlag!=null && SuspendFlag.equals("1")){
	     			Access_desc.setText(R.string.Client_Suspend);	
	     		}else if(AR_Type!=null && AR_Type.equals("1")){
					Access_desc.setText(R.string.one_time);	     		
	     		}else{
	     			if(getAR!=null){
		     			int ActiveateQty=0;
		     			if(getAR!=null){
		     				// Counts the rules whose SuspendFlag is not "1". Example: flags
		     				// "0","1","0" give 2, so the text reads "2" plus the activate-quantity
		     				// string.
		     				for(int i=0;i<getAR.SuspendFlag.size();i++){
		     					if(!getAR.SuspendFlag.get(i).equals("1"))
		     						ActiveateQty++;
		     				}
		     			}
		     			String accessRight="";
			     			if(ActiveateQty>0){
			     	        	// Only when at least one rule is active does the row become
			     	        	// clickable and open Code_FreeMode; with none, the text is
			     	        	// all-time and the row stays disabled.
			     	        	ll_Access_right.setEnabled(true);
			     				String Str_ActivateQty=Integer.toString(ActiveateQty);
			     				accessRight=Str_ActivateQty+" "+fa.getString(R.string.Access_ActivateQty);
			     			}else{
			     				accessRight=getString(R.string.all_time);
			     				
			     			}
		     			Access_desc.setText(accessRight);	         		
	     			
	     			}		         		
	     		}		
		}
	    private void ReRun(){
			// Opens a new helper and database handle every time it runs, so each rebuild has an
			// open W_db whatever onStop closed.
			helper = new API_DBHelper(fa); 
			W_db = helper.getWritableDatabase();			
			ImageButton backBtn=(ImageButton)ll.findViewById(R.id.leftMenuBtn);
			backBtn.setVisibility(View.INVISIBLE);
			ll.findViewById(R.id.leftMenuSep).setVisibility(View.INVISIBLE);
			saveBtn=(ImageButton)ll.findViewById(R.id.rightMenuBtn);	    			   
			saveSep=ll.findViewById(R.id.rightMenuSep);	    			    			
			saveBtn.setImageResource(R.drawable.icon_save);
			saveBtn.setOnClickListener(onSaveClick);
			saveBtn.setVisibility(View.INVISIBLE);
			ll_Access_right= (LinearLayout) ll.findViewById(R.id.ll_Access_right);
	     	ll_Access_right.setOnClickListener(onAccessClick);						
	     	edt_LockNM=(MyEditText)ll.findViewById(R.id.edt_LockNM);
			edt_LockNM.addTextChangedListener(watcher); 
				Intent i = fa.getIntent(); 
				if (i != null)
				{
					// input_mode 1 turns the page into nickname editing with a back button; any
					// other value, including a missing extra, gives the home button that returns
					// to the lock list.
					mode = i.getIntExtra("input_mode", 0);
				}
				/*變更門鎖名字 by keyin*/
				if (mode ==1){ //1代表昵稱
					TextView titleText=(TextView)ll.findViewById(R.id.titleText);
					titleText.setText(R.string.edit_lock);	    				
					ll.findViewById(R.id.successInfo).setVisibility(View.GONE);
					ll.findViewById(R.id.LockName).setVisibility(View.GONE);
					ImageButton backBtn1=(ImageButton)ll.findViewById(R.id.leftMenuBtn); 
					backBtn1.setImageResource(R.drawable.icon_back);
					backBtn1.setOnClickListener(onBackClick);
				}
				else{
					TextView titleText=(TextView)ll.findViewById(R.id.titleText);
					titleText.setText(R.string.title_ipa);
					ll.findViewById(R.id.leftMenuBtn).setOnClickListener(onHomeClick);
				}		
	    		// Save is hidden before FillData, and FillData hides it again after setting the
	    		// name field.
	    		ll.findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
	    		ll.findViewById(R.id.rightMenuSep).setVisibility(View.INVISIBLE);
	    		// FillData runs before Setting, so the unread reset is the last write of each
	    		// rebuild.
	    		FillData();
	    		Setting();
	    }
	    /**
	     * 將此門鎖<b>未讀訊息</b>數字設定為<b>0</b>。
	     */
	    private void Setting(){
	    	ContentValues data_client = new ContentValues(); 
			data_client.put("Unread","0" );
			// Resets Unread on every tbClientList row for this DID, not only the row for this FID.
			W_db.update("tbClientList",data_client, "DID_Str= ?", new String[]{get_DID_Str});    	
	    } 
	    /**
	     * 重新執行此Activity。
	     */
	    private class List_Recive extends BroadcastReceiver {
		    @Override
		    public void onReceive(Context context, Intent intent) {			    	
		    	// Recreates the whole host activity, which builds this fragment again from its
		    	// saved state.
		    	fa.recreate();
		    }
	    }		
}

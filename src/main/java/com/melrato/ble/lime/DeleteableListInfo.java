/*
 * Shows one lock with its clients (input_mode 1) or one client with its locks (any other mode),
 * read from a shared SQLite database. The user can mark rows for deletion and edit the lock name
 * or the client's nickname and phone. ReRun builds the whole screen: it opens the database, reads
 * the mode and IDs from the launching intent, fills the parallel row lists and the static
 * WrapeDelete wrapper through GetClientList or GetLocByClient and then FillData, and hands the
 * sections to the adapter. Row clicks in delete mode set per-row NO flags, the delete button
 * persists them through WriteDB, and the save button calls SaveLockNM or SaveNM. A broadcast on
 * "com.android.list_filter" reruns the build while the screen is resumed.
 */
package com.melrato.ble.lime;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrato.quaretor.data_handle.a_API_SetProperty;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_DeleteClient;
import com.melrato.keybutler.ota.storage.Infos;
import com.readystatesoftware.viewbadger.BadgeView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import nfc.api.API_AllActivity;
import nfc.api.API_DBHelper;
import nfc.api.GlobalVar;
import nfc.api.TransferDB;
import nfc.api.general_fun.Check_Background;
import nfc.api.general_fun.DuplicateName;
import nfc.api.general_fun.file_stream;
import nfc.ota.OTA_Data_Process;

public class DeleteableListInfo extends Activity {
	
	/**
	 * One writable handle shared by every instance because it is static. ReRun, WriteDB, SaveNM,
	 * SaveLockNM and CheckClose reopen it through helper when it has been closed.
	 */
	private static SQLiteDatabase W_db;
	/**
	 * Registered in onResume and unregistered in onPause, so broadcasts rebuild the list only
	 * while this screen is in the foreground.
	 */
	private BroadcastReceiver list_receive;

	private API_DBHelper helper;
	private Infos mInfos;

	
	/**
	 * Taken from the "input_mode" extra, defaulting to 0. When it is 1 the screen is keyed by
	 * get_DID_Str; otherwise it is keyed by get_FID_Str.
	 */
	private int mode;

	private MyEditText LockNM;
	private EditText Nick_name, eMail, tel;
	private ImageButton saveBtn;
	private ImageButton delBtn;
	private View delSep;
	
	/**
	 * Both are set in onResume from the current lock's tbDeviceList row. In lock mode, WriteDB
	 * queues an OTA delete request only when both are true.
	 */
	private boolean IsOTA_Lock, IsClaim;
		
	/**
	 * These four lists run parallel to the WrapeDelete lists: index i in each refers to the same
	 * list row, so they must be filled in the same order and length.
	 */
	private ArrayList<String> ClientList = new ArrayList<String>();
	private ArrayList<String> FID_StrList = new ArrayList<String>();
	private ArrayList<String> DID_StrList = new ArrayList<String>();
	private ArrayList<String> LockNM_List = new ArrayList<String>();

	/**
	 * Static per-row state (Delete_List, NO, ClientType, ModalType, NowDeleted, AccessSync,
	 * unRead) that outlives the activity. It is cleared and refilled by GetClientList or
	 * GetLocByClient, then patched by FillData and by row clicks.
	 */
	private static UserInfoWrapper.ClientDeleteList WrapeDelete = new UserInfoWrapper.ClientDeleteList();

	private SectionedListAdapter mAdapter;
	private String Web_Link;
	
	/**
	 * Set true in onStop when the app has left the foreground, and cleared on back press and in
	 * the restart branch of onResume.
	 */
	private boolean Refresh = false;
    /**
     * Keys of the lock and client being shown. ReRun resets them from the intent, and row clicks
     * overwrite them with the chosen row's IDs.
     */
    private String get_DID_Str= "", get_FID_Str= "";
    private ImageView Icon_sync;
	
    ListView lv;
	
    /**
     * Only installs the uncaught-exception handler; the layout is built in onResume through ReRun,
     * so it is rebuilt each time the screen returns.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handler is the process-wide default, so it catches crashes on any thread, not only
		// this activity's. It writes a log line when GlobalVar.WriteDebug is "true", then finishes
		// and exits with status 1.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
	        @Override
	        public void uncaughtException(Thread thread, Throwable ex) {
	            String msg = ex.toString();
	            if (GlobalVar.WriteDebug != null && GlobalVar.WriteDebug.equals("true"))
	     			nfc.api.general_fun.file_stream.writeText_continue("Info", "log_monitor1.txt", "Uncatched Except- DeleteableListInfo," + MyApp.mSDF.format(new Date(System.currentTimeMillis())) + "\n" + msg, true);
	            DeleteableListInfo.this.finish();
	            System.exit(1);           
	        }
	    });
		
	}

	@Override
	public void onResume(){
		super.onResume();
		// ReRun must run first, because the queries below depend on the opened W_db and on
		// get_DID_Str read from the intent.
		ReRun();

		mInfos = Infos.singleton(this);
		// SaveNM and SaveLockNM set State_ReStart to "true". This branch then closes the screen if
		// its lock or client is gone, and refreshes the sync badge.
		if (MyApp.State_ReStart!= null && mAdapter!= null) {
			CheckClose();
			if (W_db!= null){
				// Shows an "S" badge when any tbModalParam row for this lock has ParamSync '1',
				// and hides the badge otherwise.
				BadgeView tv_sync_1= new BadgeView(this, (TextView) findViewById(R.id.tv_sync_1));
				if (tv_sync_1!= null){
					String selectQuery = "Select ParamSync from tbModalParam where ParamSync= '1' and DID_Str= ?";
					Cursor cursor= W_db.rawQuery(selectQuery, new String[]{get_DID_Str});
					cursor.moveToFirst();
					if (cursor.getCount()> 0){
						tv_sync_1.setText("S");
						tv_sync_1.show();
					} else
						tv_sync_1.setVisibility(View.GONE);
					cursor.close();
				}
			}
			
			if (MyApp.State_ReStart.equals("true")){
			}
    		// Clearing the flag makes the branch above run once per save rather than on every
    		// resume.
    		MyApp.State_ReStart= "";
    		Refresh = false;
		}

		IsClaim= false;
		// Selects the lock only when the two characters at position 24 of Mimetype, read as an
		// integer, have the 2 bit set. For example, "06" gives 6/2=3 and 3%2=1, so it matches;
		// "04" gives 2%2=0, so it does not.
		String selectQuery = "SELECT DID_Str, Mimetype, Otp1 FROM tbDeviceList where (CAST(substr(Mimetype, 24, 2) as integer)/2)%2= 1 and  DID_Str= ?";
    	Cursor Device_cursor = W_db.rawQuery(selectQuery, new String[]{get_DID_Str});
    	Device_cursor.moveToFirst();
    	if(Device_cursor.getCount()>0){
    		IsOTA_Lock= true;
			// IsClaim is true only when Otp1 is exactly "1"; when no row matches, IsClaim stays
			// false from the reset above.
			if (Device_cursor.getString(2).equals("1"))
				IsClaim= true;
			else
				IsClaim= false;
    	}
    	else
    		IsOTA_Lock= false;
		Device_cursor.close();
		
        new API_AllActivity(this);
        MyApp.NowPage= "DeleteableListInfo";
		// The receiver is created fresh on each resume, matching the unregister in onPause.
		IntentFilter filter= new IntentFilter("com.android.list_filter");
		list_receive= new List_Recive();
		registerReceiver(list_receive, filter);
		
		// Runs after ReRun, so get_DID_Str already holds the intent value.
		Setting();
	}
	
	@Override
	public void onPause() {
	  super.onPause();
	  // Any exception from unregistering, such as a receiver that was never registered, is
	  // ignored.
	  try{
		 if (list_receive!= null) 
		   unregisterReceiver(list_receive);
	  } catch (Exception e){
		  
	  }
	}
	
	@Override
	public void onStop() {
 		super.onStop();
 		MyApp.NowPage= "DeleteableListInfo";
 		 		 		
 		// Marks that the whole app went to the background, not just this screen.
 		if (!Check_Background.isApplicationInFront(this))
 			Refresh = true;


 	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		MyApp.NowPage= "";
		// ClosePage is set to "close" for other screens to read; NowPage is emptied because this
		// page is gone.
		MyApp.ClosePage = "close";
	}
	
	@Override
	public void onBackPressed() {
		// The first back press in delete mode only leaves delete mode. A back press in normal mode
		// closes the screen with the left_out animation.
		boolean isDeleteMode = mAdapter.getDeleteMode();
		Refresh = false;

		if (isDeleteMode) {
			configureDeleteMode(false);
		} else {
			super.onBackPressed();
			finish();
			overridePendingTransition(0,R.anim.left_out);
		}
	}
	
	/**
	 * Action mode 2 is delete mode and 1 is normal mode. The delete button and the save button are
	 * the same rightMenuBtn view, so this rebinds its icon and listener to delete each time.
	 * INVISIBLE hides the button but keeps its layout space.
	 */
	private void configureDeleteMode(boolean isDelete) {
		mAdapter.setActionMode(isDelete ? 2 : 1);
		int visibility = isDelete ? View.VISIBLE : View.INVISIBLE;
					
		delSep = findViewById(R.id.rightMenuSep);
		delBtn = (ImageButton) findViewById(R.id.rightMenuBtn);			
		
		delBtn.setImageResource(R.drawable.icon_delete);
		delBtn.setOnClickListener(onDeleteClick);
		
		
		delBtn.setVisibility(visibility);
		delSep.setVisibility(visibility);
		
		try{
			// Redraws the rows so they pick up the new action mode; any adapter exception is
			// swallowed.
			mAdapter.notifyDataSetChanged();
		}catch(Exception e){
			
		}
	}
	
	View.OnClickListener onBackClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			DeleteableListInfo.this.finish();				
		}		
	};
	
	/**
	 * Holds only the duplicate-name dialog from ShowDuplicate; onDeleteClick uses its own local
	 * dialog that shadows this field.
	 */
	private static CustomDialog dlg;
	/**
	 * Shows a warning dialog and leaves delete mode. It then persists the marked rows through
	 * WriteDB(true) and rebuilds the screen. A background thread closes the dialog after 5
	 * seconds.
	 */
	View.OnClickListener onDeleteClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			final CustomDialog dlg = new CustomDialog(DeleteableListInfo.this);
			dlg.show();
			dlg.setProgressBar(false);
			dlg.setMessageText(R.string.note_action_apply_after_touch_lock);
			dlg.setMessageICon(R.drawable.message_warning);
			
        	String image_str;
			// The icon name is "icon_admin_lock_" plus the first four characters of the lock ID;
			// for example, an ID starting "0400" gives "icon_admin_lock_0400". With no current
			// lock, it uses GlobalVar.DID_Other, which the last delete-mode row click set.
			if (get_DID_Str.equals("")== true)
        	  image_str = "icon_admin_lock_" + GlobalVar.DID_Other.substring(0,4);
			else
			  image_str = "icon_admin_lock_" + get_DID_Str.substring(0,4);
        	 // The drawable is looked up by name under a fixed package; getIdentifier returns 0
        	 // when no such drawable exists.
        	 int resID = getResources().getIdentifier(image_str, "drawable", "com.melrato.keybutler");
        	dlg.setICon(resID);
			
        	dlg.setNegativeButton(R.string.close, true);
        	
			configureDeleteMode(false);
			try {
				WriteDB(true);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (mode == 0)
				FillData(lv, "EditClient");
			else
				if (mode == 1)
					FillData(lv, "EditLock");
			// ReRun replaces the layout and reloads every list from the database, so the rows
			// reflect the DeleteCheck values just written.
			ReRun();

			new Thread(new Runnable() {

	       	@Override
	       	public void run() {
	          	 try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	           dlg.dismiss();	
	       }
	            }).start();
			
		}
	};
	
	/**
	 * In normal mode, a row click opens EditUserLockInfo for the (DID, FID) link chosen. In lock
	 * mode both IDs come from the row; in client mode only the DID does, and the FID stays the
	 * screen's client.
	 */
	SectionedListAdapter.onItemClickListener onItemClick = new SectionedListAdapter.onItemClickListener() {
		
		@Override
		public void onItemClick(SectionedListAdapter.SelectedSectionData data) {	
			Intent intent;
    		get_DID_Str= DID_StrList.get(data.dataIndex);
    		if (mode== 1)
    			get_FID_Str= FID_StrList.get(data.dataIndex);
			
  			Cursor cursor = W_db.rawQuery("SELECT ClientStatus FROM tbClientList where DID_Str=? and FID_Str= ?",new String[]{get_DID_Str, get_FID_Str});
  	        cursor.moveToFirst();
  	  
  	        if(cursor.getCount()> 0)
  	        {
  	        	// A null ClientStatus or "1" allows editing. "D", "E"/"G" and "F" each show their
  	        	// own toast, and any other value, or no matching row, does nothing.
  	        	if (cursor.getString(0)== null || cursor.getString(0).equals("1"))
		   		{
  	        		intent = new Intent(DeleteableListInfo.this, EditUserLockInfo.class);
					intent.putExtra("input_mode", (mode== 1) ? 1 : 0);
					intent.putExtra("DID", get_DID_Str);
					intent.putExtra("FID_Str", get_FID_Str);
					DeleteableListInfo.this.startActivity(intent);
  	        	}
  	        	else if(cursor.getString(0).equals("D"))
  					Toast.makeText(DeleteableListInfo.this, getResources().getString(R.string.UI_OTA_CantBeUncheck), Toast.LENGTH_LONG).show();
  	        	else if(cursor.getString(0).equals("E") || cursor.getString(0).equals("G"))
  					Toast.makeText(DeleteableListInfo.this, getResources().getString(R.string.UI_OTA_DeleteByOTA), Toast.LENGTH_LONG).show();
  	        	else if(cursor.getString(0).equals("F"))
  					Toast.makeText(DeleteableListInfo.this, getResources().getString(R.string.UI_OTA_CantBeSelect), Toast.LENGTH_LONG).show();
  	        }
  	        
  	        cursor.close();
		}
		
		@Override
		public void onItemClick(SectionedListAdapter.SelectedSectionData data, int IndexImage) {
		}
		
		// In delete mode, IsDelete true means the row was checked. Marks live only in WrapeDelete
		// until onDeleteClick calls WriteDB.
		@Override
		public void onItemClick(SectionedListAdapter.SelectedSectionData data, boolean IsDelete) {
			GlobalVar.DID_Other= DID_StrList.get(data.dataIndex);
			String get_DID_Str_temp= get_DID_Str;
			if (IsDelete == true) {
				// Lock mode checks the client's ClientStatus first. A null status is written as
				// "1" and the row is marked. A status of "1" or "F" is marked. "D", "E" or "G"
				// only shows a toast and leaves the row unmarked.
				if (mode!= 0)
	 			{
						get_FID_Str= FID_StrList.get(data.dataIndex);
						
						Cursor cursor = W_db.rawQuery("SELECT ClientStatus FROM tbClientList where DID_Str=? and FID_Str= ?",new String[]{GlobalVar.DID_Other, get_FID_Str});
				        cursor.moveToFirst();
				        if(cursor.getCount()> 0) {
				        	if (cursor.getString(0) == null ) {
				        		ContentValues data_client = new ContentValues();
				        		data_client.put("ClientStatus", "1");
				        		W_db.update("tbClientList", data_client, "FID_Str=? and DID_Str= ?", new String[] {get_FID_Str, GlobalVar.DID_Other});
							WrapeDelete.Delete_List.set(data.dataIndex, get_FID_Str);
							WrapeDelete.NO.set(data.dataIndex,"1");
				        	}
					else if(!cursor.getString(0).equals("1") && !cursor.getString(0).equals("F"))
					{
						if(cursor.getString(0).equals("D"))
							Toast.makeText(DeleteableListInfo.this, getResources().getString(R.string.UI_OTA_CantBeUncheck), Toast.LENGTH_LONG).show();						
						else if(cursor.getString(0).equals("E") || cursor.getString(0).equals("G")){
							Toast.makeText(DeleteableListInfo.this, getResources().getString(R.string.UI_OTA_DeleteByOTA), Toast.LENGTH_LONG).show();						
						}
						else if(cursor.getString(0).equals("F")){
							Toast.makeText(DeleteableListInfo.this, getResources().getString(R.string.UI_OTA_CantBeSelect), Toast.LENGTH_LONG).show();
						}
					} else{
						WrapeDelete.Delete_List.set(data.dataIndex, get_FID_Str);
						WrapeDelete.NO.set(data.dataIndex,"1");
					}
				        }
					cursor.close();
	 		}	
	         	else {
						// Client mode marks the lock without a status check; Delete_List then
						// holds the lock ID.
						WrapeDelete.Delete_List.set(data.dataIndex, GlobalVar.DID_Other);
						WrapeDelete.NO.set(data.dataIndex,"1");
	         	}
	 	}
			else{
				// Unchecking only resets NO to "0"; the Delete_List entry stays, and WriteDB reads
				// NO alone to decide.
				if (mode!= 0)
				{
					get_FID_Str= FID_StrList.get(data.dataIndex);
					WrapeDelete.NO.set(data.dataIndex,"0");
				}
		        	else
		        		WrapeDelete.NO.set(data.dataIndex,"0");
			}
		}
	};
	
	/**
	 * Called by the adapter when it enters delete mode; it turns rightMenuBtn into the visible
	 * delete button.
	 */
	SectionedListAdapter.onDeleteModeListener onDelMode = new SectionedListAdapter.onDeleteModeListener() {
				
		@Override
		public void enterDeleteMode() {
			delSep = findViewById(R.id.rightMenuSep);
			delBtn = (ImageButton) findViewById(R.id.rightMenuBtn);			
			
			delBtn.setImageResource(R.drawable.icon_delete);
			delBtn.setOnClickListener(onDeleteClick);

			configureDeleteMode(true);
		}
	};

	TextWatcher watcher= new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {		
		}
		
		// Any edit reveals rightMenuBtn, which ReRun bound to onSaveClick.
		@Override
		public void afterTextChanged(Editable s) {
			saveBtn = (ImageButton) findViewById(R.id.rightMenuBtn);
			saveBtn.setVisibility(View.VISIBLE);
			// Limits text to 16 bytes by removing the last character. Editing the Editable here
			// fires this callback again, so the trimming repeats until the text fits. For example,
			// 15 ASCII letters plus a 3-byte character is 18 bytes; removing the last character
			// leaves 15 bytes.
			if (s.toString().getBytes().length > 16){
				s.delete(s.length()-1, s.length());
			}
		}


	};

	/**
	 * Overlays database state onto rows already created by GetClientList or GetLocByClient.
	 * Delete_List, NO and ClientType are updated with set(i, ...), so they must already have at
	 * least as many entries as the cursor has rows. Any exception is swallowed, which leaves the
	 * lists partly filled.
	 */
	void FillData(ListView lv, String Type) {

			WrapeDelete.NowDeleted.clear();
			WrapeDelete.AccessSync.clear();
		
		String selectQuery;
		try {
			Cursor cursor;
			// The client query ("EditClient") lists this FID's links on non-hidden locks, with the
			// DID in column 1. The lock query lists this DID's non-admin clients on a non-hidden
			// lock, with the FID in column 1. Delete_List therefore holds the other side's key in
			// each mode.
			if (Type.equals("EditClient")){
				selectQuery = "Select DeleteCheck, DID_Str, AccessSync, AccessSync, ClientStatus, IsCard, UnRead from tbClientList "+
						 " where DID_Str in (Select DID_Str FROM tbDeviceList where HideLock<> '0') and FID_Str=? order by Nick_UserNM";
				cursor = W_db.rawQuery(selectQuery, new String[]{get_FID_Str});
			}else{
				selectQuery = "Select tbClientList.DeleteCheck, tbClientList.FID_Str, tbClientList.DID_Str, tbClientList.AccessSync, tbClientList.ClientStatus, tbClientList.IsCard, tbClientList.UnRead from tbClientList "+
						 " left join tbDeviceList on (tbClientList.DID_Str= tbDeviceList.DID_Str) "+
						 " where tbClientList.DID_Str=? and (tbClientList.SN_Str<>'00' and tbClientList.SN_Str<>'0000') and tbDeviceList.HideLock<>'0' order by tbClientList.Nick_UserNM";
				cursor = W_db.rawQuery(selectQuery, new String[]{get_DID_Str});
			}
		    cursor.moveToFirst();
		    int Count = cursor.getCount();
		    for(int i = 0; i < cursor.getCount(); i++) {
		    	
		    	// A stored DeleteCheck of "1" makes the row start checked (NO "1"); anything else
		    	// starts it unchecked.
		    	if(cursor.getString(0).equals("1"))
		    	{
		    		WrapeDelete.Delete_List.set(i, cursor.getString(1));
					WrapeDelete.NO.set(i, "1");
		    	}
		    	else
		    	{
		    		WrapeDelete.Delete_List.set(i, cursor.getString(1));
					WrapeDelete.NO.set(i, "0");
		    	}
				WrapeDelete.ClientType.set(i, cursor.getString(5));
				// A null ClientStatus is recorded as "1", the same value a click stores for a null
				// status.
				if (cursor.getString(4)== null){
					WrapeDelete.NowDeleted.add(i,"1");}
				else
					WrapeDelete.NowDeleted.add(i,cursor.getString(4));

				WrapeDelete.AccessSync.add(i, cursor.getString(3));
				WrapeDelete.unRead.add(i, cursor.getString(6));
				cursor.moveToNext();
		        }
		    if (cursor!=null)
		    	cursor.close();  
		} catch (Exception e) {
			
		}
	    
     }
	/**
	 * Persists the marks: each row's NO flag becomes DeleteCheck on its tbClientList link, and
	 * tbDeviceList.NeedDel_Sync is set per lock. The IsDelete argument is not read.
	 */
	private void WriteDB(boolean IsDelete) throws IOException
	{

		ContentValues data_device = new ContentValues();
		ContentValues data_client = new ContentValues();
		String TempFID, TempDID, selectQuery;
		Cursor cursor;
		boolean AnyDelete;
		
		if(!W_db.isOpen())
		 W_db = helper.getWritableDatabase();
		
		// Lock mode: Delete_List[i] is a client FID, and every row updates the link (FID,
		// get_DID_Str). A ContentValues reused with the same key simply replaces the previous
		// value.
		if (mode== 1){
			selectQuery = "Select * FROM tbClientList where DID_Str=?";
			cursor = W_db.rawQuery(selectQuery, new String[] {get_DID_Str});
			AnyDelete = false;
			cursor.moveToFirst();
	        for(int i=0; i < WrapeDelete.Delete_List.size(); i++) {
	        	TempFID = WrapeDelete.Delete_List.get(i);
				if(WrapeDelete.NO.get(i).equals("1")) {
			        	data_client.put("DeleteCheck", "1");
			        	AnyDelete = true;
			        	
						final Infos mInfos = Infos.singleton(this);
						// An OTA delete is sent only for an OTA, claimed lock, with a registered
						// Infos and a client of type "O". The client must also have an Email and a
						// status other than E, G or D. Column 1 (FID) is passed as a blob to the
						// queued Request_DeleteClient and to DeleteClientFromFID. Both use the
						// next comm serial number from getAddCommSN and the admin rolling number.
						if (IsOTA_Lock && mInfos.isRegistered() && IsClaim && WrapeDelete.ClientType.get(i).equals("O")){
        				Cursor cursor_OTA = W_db.rawQuery("select Email, FID from tbClientList where DID_Str= ? and FID_Str= ? and Email<>''  and ClientStatus <> 'E' and ClientStatus <> 'G' and ClientStatus <> 'D'",new String[]{get_DID_Str, TempFID});
							if (cursor_OTA.getCount() > 0){
							cursor_OTA.moveToFirst();	
							int OTA_CommSN = mInfos.getAddCommSN(get_DID_Str, 1);
	
			        		int RollingNO= mInfos.getAdminRollingNO(get_DID_Str);
	
							Request_DeleteClient request = new Request_DeleteClient(this, get_DID_Str, cursor_OTA.getBlob(1), OTA_CommSN, RollingNO);
							PendingRequestMaker.singleton(this).put(request);

			        		OTA_Data_Process.DeleteClientFromFID(get_DID_Str, cursor_OTA.getBlob(1), this, RollingNO, OTA_CommSN, false);
						}
						cursor_OTA.close();	
	        		}			
	        	}	
				else {
			        	data_client.put("DeleteCheck", "0");
				}
				W_db.update("tbClientList", data_client, "FID_Str=? and DID_Str= ?", new String[] {TempFID, get_DID_Str});
			}
			
	        // NeedDel_Sync on the lock is "1" when at least one client row was marked in this
	        // pass.
	        if (AnyDelete)
	        	data_device.put("NeedDel_Sync", "1");
	        else
	        	data_device.put("NeedDel_Sync", "0");
			W_db.update("tbDeviceList", data_device, "DID_Str= ? ", new String[] {get_DID_Str});
		}
		else{
			// Client mode: Delete_List[i] is a lock DID, and each lock gets its own link update
			// and NeedDel_Sync update.
			selectQuery = "Select * FROM tbClientList where FID_Str=?";
			cursor = W_db.rawQuery(selectQuery, new String[] {get_FID_Str});
			
			cursor.moveToFirst();
		    
		    for(int i=0; i < WrapeDelete.Delete_List.size(); i++)
		    {
		    		TempDID = WrapeDelete.Delete_List.get(i);
		    		AnyDelete = false;
					
					
					data_device.put("NeedDel_Sync", "0");
  	   		if(WrapeDelete.NO.get(i).equals("1"))
   	   	{
   	   	        data_client.put("DeleteCheck", "1");
   	   	        AnyDelete = true;
   	   	        // ClientType here comes from the IsCard column set by FillData. The OTA delete
   	   	        // needs the lock's Otp1 to be "1" and a matching client with an Email and a status
   	   	        // other than E, D or G. It uses the mInfos field, which onResume assigned.
   	   	        if(WrapeDelete.ClientType.get(i).equals("O"))
   	           {
   	           	Cursor cursor_OTA = W_db.rawQuery("select Email, FID from tbClientList where DID_Str= ? and Email<>'' and FID_Str= ? and ClientStatus <>'E' and ClientStatus <> 'D' and ClientStatus <> 'G'",new String[]{WrapeDelete.Delete_List.get(i), get_FID_Str});
							boolean ClaimLock= false;
   	        		selectQuery= "SELECT DID_Str, Mimetype, Otp1 FROM tbDeviceList where DID_Str= ?";
   	        		
   	        		Cursor Device_cursor= W_db.rawQuery(selectQuery, new String[]{(String)WrapeDelete.Delete_List.get(i)});
   	      	   	Device_cursor.moveToFirst();
							int count = Device_cursor.getCount();
							String string = Device_cursor.getString(2);
							if (Device_cursor.getCount()> 0 && Device_cursor.getString(2).equals("1"))
								ClaimLock= true;
							Device_cursor.close();
							
   	           	int count1 = cursor_OTA.getCount();
   	           	if (cursor_OTA.getCount() > 0 && ClaimLock== true )
   					{
   	           	cursor_OTA.moveToFirst();
							int OTA_CommSN = mInfos.getAddCommSN(WrapeDelete.Delete_List.get(i), 1);	
   	           	int RollingNO = mInfos.getAdminRollingNO(WrapeDelete.Delete_List.get(i));
   	           	Request_DeleteClient request = new Request_DeleteClient(this, WrapeDelete.Delete_List.get(i), cursor_OTA.getBlob(1), OTA_CommSN, RollingNO);
							PendingRequestMaker.singleton(this).put(request);
   	           	OTA_Data_Process.DeleteClientFromFID(WrapeDelete.Delete_List.get(i), cursor_OTA.getBlob(1), this, RollingNO, OTA_CommSN, false);
   			
   	
   					}
   	           	cursor_OTA.close();
						}
   	   	}
   	   	else
   	   	{
   	        	data_client.put("DeleteCheck", "0");
   	   	}
   		
   			W_db.update("tbClientList", data_client, "FID_Str=? and DID_Str=?", new String[] {get_FID_Str, TempDID});
						if (AnyDelete)
							data_device.put("NeedDel_Sync", "1");
						else 
							data_device.put("NeedDel_Sync", "0");
						W_db.update("tbDeviceList", data_device, "DID_Str= ? ", new String[] {TempDID});						

		        {
	   	        	// Recomputes NeedDel_Sync from every client of this lock, overriding the
	   	        	// per-row value just written. For example, unchecking this client while
	   	        	// another client of the same lock is still marked leaves the flag at "1".
	   	        	selectQuery = "Select FID_Str FROM tbClientList where DID_Str=? and DeleteCheck='1'";
	   	  			cursor = W_db.rawQuery(selectQuery, new String[] {TempDID});
	   	  			if (cursor.getCount()> 0){
						data_device.put("NeedDel_Sync", "1");
	   	  				cursor.moveToFirst();
	   	  			} else 
						data_device.put("NeedDel_Sync", "0");
					W_db.update("tbDeviceList", data_device, "DID_Str= ? ", new String[] {TempDID});
		         
		        }
		       
		    }
		
        
	     }
		
		if(cursor != null)
			cursor.close();
	
	}

	/**
	 * Saves the client view's nickname and phone for get_FID_Str, then spreads the new name into
	 * related tables. The entered nickname is stored trimmed, with a lowercase Nick_UserNM, which
	 * the list queries sort by. A duplicate nickname only shows a warning; the name stays saved.
	 */
	private void SaveNM() throws IOException
	{
        ContentValues data_client = new ContentValues();
        String selectQuery;
        
        if(!W_db.isOpen())
         W_db = helper.getWritableDatabase();


        selectQuery = "SELECT * FROM tbDeviceList where DID_Str=?";
        Cursor Device_cursor = W_db.rawQuery(selectQuery, new String[] {get_DID_Str});
        Device_cursor.moveToFirst();
        if(Device_cursor.getCount()>0)
  		{
        	// Column 1 of the tbDeviceList row is stored in GlobalVar.SelectDeviceNM.
        	GlobalVar.SelectDeviceNM = Device_cursor.getString(1);
  		}
		
		
		selectQuery = "SELECT * FROM tbClientList where FID_Str=?";
        Cursor Client_cursor = W_db.rawQuery(selectQuery, new String[] {get_FID_Str});
        Client_cursor.moveToFirst();
        
        if(Client_cursor.getCount()>0)
		{
        	String NickNM,UserNM;
        	// Columns are read by position from SELECT *, so 16 (FID_Str), 8 (NickNM) and 4
        	// (UserName) depend on the table's column order.
        	String FID_Str = Client_cursor.getString(16);

        	if(Client_cursor.getString(8).equals(""))
        		NickNM = Client_cursor.getString(4);
        	else
        		NickNM = Client_cursor.getString(8);
        	
        	if(Nick_name!=null)
          {
					String tempNickNM = Nick_name.getText().toString().trim();
					data_client.put("NickNM", tempNickNM);
					data_client.put("Nick_UserNM", tempNickNM.toLowerCase());
					

					W_db.update("tbClientList", data_client, "FID_Str=? ",new String[]{get_FID_Str});
					boolean DuplicateNM = DuplicateName.CheckName("NickNM", "UserName", "tbClientList", tempNickNM, "FID_Str",1, W_db);
					if (DuplicateNM)
				    	ShowDuplicate();
          }
        	// The phone joins the same ContentValues, so the next update writes the nickname and
        	// the phone together.
        	if(tel!=null)
          {
        	  data_client.put("PhoneNM", tel.getText().toString());
          }
          
      		if (data_client.size() > 0)
         		W_db.update("tbClientList", data_client, "FID_Str=? ",new String[]{get_FID_Str});
        	
        	UserNM = Client_cursor.getString(4).trim();
        	UserNM = Client_cursor.getString(4).trim();
        	
        if(Nick_name!=null)
           {	
        	data_client.clear();
								// A non-blank nickname is also written, as typed, to NickNM, to
								// tbDeleteList.UserName and to tbDeviceList rows with this FID,
								// which get Otp2 set to "1".
								if (!Nick_name.getText().toString().trim().equals("")){
        	Editable UserName = Nick_name.getText();
        	String UserNM_NoTraingSpace = UserName.toString();
        	data_client.put("NickNM", UserNM_NoTraingSpace);
					W_db.update("tbClientList", data_client, "FID_Str=?",new String[]{FID_Str});

        	data_client.clear();
        	data_client.put("UserName", UserNM_NoTraingSpace);
					W_db.update("tbDeleteList", data_client, "FID_Str=?",new String[]{FID_Str});

	   	   	data_client.clear();
        	data_client.put("Otp2", "1");
					W_db.update("tbDeviceList", data_client, "FID_Str= ?", new String[]{FID_Str});
								}
        	
        	String[] selectionArgs={"tbLog%"}; 
        	// Lists every table whose name starts with "tbLog" and sets UserNM to the trimmed
        	// nickname on this client's rows in each one.
        	Cursor table_cursor = W_db.rawQuery("SELECT name FROM sqlite_master WHERE name like '"+ selectionArgs[0]+"' and type='table' ",null);
        	ContentValues data_log = new ContentValues();
        	
        	if(table_cursor.moveToFirst())
        	{
            	do{
            		String TableNM;
            		TableNM = table_cursor.getString(0);
            		data_log.put("UserNM", Nick_name.getText().toString().trim());
        				W_db.update(TableNM, data_log, "FID_Str=? ", new String[]{FID_Str});    
            	}
            	while(table_cursor.moveToNext() && !table_cursor.isAfterLast());
        	}

        	table_cursor.close();
           }

	}
	Device_cursor.close();
	Client_cursor.close();
		// Makes the next onResume run its restart branch.
		MyApp.State_ReStart="true";
    }
	/**
	 * Saves the lock view's name for get_DID_Str. A blank entry becomes "NLock". The lock's
	 * DeviceNM, lowercase Lock_TwoNM and LockNM_Sync "1" are written, and each step appends a
	 * debug line to LockNM.txt.
	 */
	private void SaveLockNM() throws IOException
	{
        ContentValues data_device = new ContentValues();
        
        if(!W_db.isOpen())
         W_db = helper.getWritableDatabase();


	    // The name read here, column 1 of the device row with SN '00' or '0000', is the old name
	    // used below to find the log file to rename.
	    String selectQuery = "SELECT * FROM tbDeviceList where DID_Str=? and (SN_Str='00' or SN_Str='0000')";
	    Cursor Device_cursor = W_db.rawQuery(selectQuery, new String[] {get_DID_Str});
	    Device_cursor.moveToFirst();
	    String OriginalLockNM = "";
	    if(Device_cursor.getCount()>0)
		{
	       OriginalLockNM = Device_cursor.getString(1);
		}

	    if(LockNM!=null)
	    {
	    	if(LockNM.getText().toString().trim().equals("")){
	    		LockNM.setText("NLock");
	    	}

			data_device.put("DeviceNM", LockNM.getText().toString().trim());
			data_device.put("Lock_TwoNM", LockNM.getText().toString().trim().toLowerCase());
			data_device.put("LockNM_Sync", "1");
			W_db.update("tbDeviceList", data_device, "DID_Str=?",new String[]{get_DID_Str});
			
			file_stream.writeText_continue("Info1", "LockNM.txt", "SaveLockNM()_old: " + LockNM.getText().toString().trim() + "\n", true);
				boolean DuplicateNM = DuplicateName.CheckName("DeviceNM", "tbDeviceList", LockNM.getText().toString().trim(), "FID_Str",1, W_db);
				if (DuplicateNM)
			    	ShowDuplicate();

	    }
    
	 	Cursor Name_cursor = W_db.rawQuery("SELECT DeviceNM FROM tbDeviceList where DeviceNM = ?",new String[] {LockNM.getText().toString().trim()});
	    Name_cursor.moveToFirst();

	    String tempLockNM;
	    // Both branches take the trimmed entered name, so tempLockNM is the new name whatever the
	    // duplicate count is.
	    if(Name_cursor.getCount()> 1)
		{
    		tempLockNM = LockNM.getText().toString().trim();
		}
    	else
    	{
    		tempLockNM = LockNM.getText().toString().trim();
    	}
	    if(LockNM!=null)
        {    
	    	data_device.put("DeviceNM", tempLockNM);
			data_device.put("LockNM_Sync", "1");
		}
      W_db.update("tbDeviceList", data_device, "DID_Str=?",new String[]{get_DID_Str});
      file_stream.writeText_continue("Info1", "LockNM.txt", "SaveLockNM()_old: " + tempLockNM + "\n", true);
	    
	    selectQuery = "select JoinTime from tbClientList where DID_Str=? and (SN_Str='00' or SN_Str='0000') ";
	    Cursor Client_cursor = W_db.rawQuery(selectQuery, new String[] {get_DID_Str});
	    String JoinTime;
	 	Client_cursor.moveToFirst();

    	if(Client_cursor.getCount()>0)
		{
    		// JoinTime comes from the admin link (SN '00' or '0000') and is formatted with
    		// MyApp.mSDF. The log file name is the lock name without spaces, "_", and the time
    		// with spaces turned into underscores. For example, "Front Door" with a time "A B"
    		// gives "FrontDoor_A_B.txt".
    		JoinTime = Client_cursor.getLong(0)+"";
  			JoinTime = MyApp.mSDF.format(new Date(Client_cursor.getLong(0)));
    		String File_from = OriginalLockNM.replace(" ", "") + "_"+JoinTime.replace(" ", "_")+".txt";
    		String File_to = tempLockNM.replace(" ", "")+ "_"+JoinTime.replace(" ", "_")+".txt";
    		
    		//change log file name
            String LogPath = GlobalVar.imagePhth+"Logs/";
            file_stream.ChangeFileNM(LogPath, File_from, File_to);
		       
            // Passes the new name, the formatted join time and the new name again to
            // TransferLog_LockNM.
            TransferDB getTransferDB= new TransferDB(this);
			getTransferDB.TransferLog_LockNM(tempLockNM, JoinTime, tempLockNM);
    	}
	    saveBtn.setVisibility(View.INVISIBLE);
	    
        MyApp.State_ReStart="true";
        Device_cursor.close();
        Name_cursor.close();
	    Client_cursor.close();
	    }

	/**
	 * Opens ParamActivity_1 for the lock currently shown.
	 */
	public void ParamOnClick(View cv) {
		Intent i = new Intent(this, ParamActivity_1.class);
		i.putExtra("DID", get_DID_Str);
		startActivity(i);
	}

	/**
	 * Any "com.android.list_filter" broadcast rebuilds the whole screen through ReRun.
	 */
	private class List_Recive extends BroadcastReceiver{
			@Override
			public void onReceive(Context context, Intent intent) {
				DeleteableListInfo.this.ReRun();
			}
		}

	/**
	 * Web_Link is set only in lock mode, from ModalTypeTable with "web".
	 */
	public void OnWebView(View v)
	{
  		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Web_Link ));
  		startActivity(browserIntent);	

    }
	
	public void onClick(View arg0) {
		
	}

	/**
	 * Rebuilds the screen from scratch. setContentView replaces the layout, so every view
	 * reference, header and adapter is fetched or created again. The IDs are reset from the
	 * intent, which discards IDs set by earlier row clicks.
	 */
	private void ReRun(){

		if (helper== null)
			helper = new API_DBHelper(this);
				
		// Opens the database lazily, so every later query in this call can assume W_db is open.
		if (W_db== null || !W_db.isOpen())
			W_db = helper.getWritableDatabase();
		                

		setContentView(R.layout.only_list_page);
		
		Intent i = getIntent();
		if (i != null) {
			mode = i.getIntExtra("input_mode", 0);
		}
		String GetTitle;
		if (mode == 1) {
			get_DID_Str = (i.getStringExtra("DID"));
			GetTitle = getString(R.string.edit_lock);
	       	((TextView) findViewById(R.id.titleText)).setText(GetTitle+"");
		} else {
			get_FID_Str = i.getStringExtra("FID_Str");
			GetTitle = getString(R.string.edit_user);
      		((TextView) findViewById(R.id.titleText)).setText(GetTitle+"");
		}
		
		
		delSep = findViewById(R.id.rightMenuSep);
		delBtn = (ImageButton) findViewById(R.id.rightMenuBtn);			
		
		delBtn.setImageResource(R.drawable.icon_delete);
		delBtn.setOnClickListener(onDeleteClick);

		delBtn.setVisibility(View.INVISIBLE);
		delSep.setVisibility(View.INVISIBLE);
		
		// The left menu button is bound to onBackClick but kept invisible.
		findViewById(R.id.leftMenuBtn).setVisibility(View.INVISIBLE);
		findViewById(R.id.leftMenuSep).setVisibility(View.INVISIBLE);
		ImageButton backBtn = (ImageButton) findViewById(R.id.leftMenuBtn);		
		backBtn.setImageResource(R.drawable.icon_back);
		backBtn.setOnClickListener(onBackClick);
		
		findViewById(R.id.dummyPadding).setVisibility(View.VISIBLE);
		
		ArrayList<SectionedListAdapter.SectionData> testData = new ArrayList<SectionedListAdapter.SectionData>();
		lv = (ListView) findViewById(R.id.dataList);
					
		// Lock mode: adds the lock details header and the manufacturer link. GetClientList and
		// then FillData("EditLock") fill the rows, and both sort by Nick_UserNM so their indices
		// line up.
		if (mode == 1) {
		    View lockInfo = getLayoutInflater().inflate(R.layout.lock_detail_info,null);
			lv.addHeaderView(lockInfo);

			MyTextView mfg_link = (MyTextView) findViewById(R.id.mfg_link);
			Web_Link= a_API_SetProperty.ModalTypeTable(get_DID_Str, "web");
			mfg_link.setText(Web_Link);
			
			SectionedListAdapter.SectionData guest = new SectionedListAdapter.SectionData();
			guest.sectionHeader = getResources().getString(R.string.pure_guest);
			guest.dataList = new ArrayList<SectionedListAdapter.BaseItemData>();
			
			ClientList.clear();	
			GetClientList();
			FillData(lv, "EditLock");

			int Qty= ClientList.size();
			
			String ClientStatus, Access_S, unRead, ClientStatus_1;
			for (int j= 0; j< Qty; j++){
				ClientStatus= WrapeDelete.NowDeleted.get(j);
				Access_S= WrapeDelete.AccessSync.get(j);
				unRead= WrapeDelete.unRead.get(j);
				ClientStatus_1= WrapeDelete.ClientStatus.get(j);
				// The client type letter chooses the adapter item code, with one set of codes for
				// unchecked rows and another for checked rows. A type not listed here, such as the
				// "1" that GetClientList stores for a null IsCard, adds no item.
				if (!WrapeDelete.NO.get(j).equals("1")){
					if (WrapeDelete.ClientType.get(j).equals("C"))
						guest.dataList.add(new SectionedListAdapter.BaseItemData(ClientList.get(j), 5, false, "",
										"", "", ClientStatus, Access_S, unRead, ClientStatus_1, "", "", ""));
					else if(WrapeDelete.ClientType.get(j).equals("M"))
						guest.dataList.add(new SectionedListAdapter.BaseItemData(ClientList.get(j), 6, false, "",
										"", "", ClientStatus, Access_S, unRead, ClientStatus_1, "", "", ""));
					else if(WrapeDelete.ClientType.get(j).equals("P"))
						guest.dataList.add(new SectionedListAdapter.BaseItemData(ClientList.get(j), 7, false, "",
										"", "", ClientStatus, Access_S, unRead, ClientStatus_1, "", "", ""));
					else if(WrapeDelete.ClientType.get(j).equals("F"))
						guest.dataList.add(new SectionedListAdapter.BaseItemData(ClientList.get(j), 8, false, "",
										"", "", ClientStatus, Access_S, unRead, ClientStatus_1, "", "", ""));
					else if(WrapeDelete.ClientType.get(j).equals("2"))
						guest.dataList.add(new SectionedListAdapter.BaseItemData(ClientList.get(j), 9, false, "",
										"", "", ClientStatus, Access_S, unRead, ClientStatus_1, "", "", ""));
					else if(WrapeDelete.ClientType.get(j).equals("Q"))
						guest.dataList.add(new SectionedListAdapter.BaseItemData(ClientList.get(j), 24, false, "",
										"", "", ClientStatus, Access_S, unRead, ClientStatus_1, "", "", ""));
					else if(WrapeDelete.ClientType.get(j).equals("O"))
						guest.dataList.add(new SectionedListAdapter.BaseItemData(ClientList.get(j), 22, false, "",
							"", "", ClientStatus, Access_S, unRead, ClientStatus_1, "", "", ""));
					
				}
				else{
					if (WrapeDelete.ClientType.get(j).equals("C"))
						guest.dataList.add(new SectionedListAdapter.BaseItemData(ClientList.get(j), 10, true, "",
																						"", "", ClientStatus, Access_S, unRead, ClientStatus_1, "", "", ""));
					else if(WrapeDelete.ClientType.get(j).equals("M"))
						guest.dataList.add(new SectionedListAdapter.BaseItemData(ClientList.get(j), 11, true, "",
																						"", "", ClientStatus, Access_S, unRead, ClientStatus_1, "", "", ""));
					else if(WrapeDelete.ClientType.get(j).equals("P"))
						guest.dataList.add(new SectionedListAdapter.BaseItemData(ClientList.get(j), 12, true, "",
																						"", "", ClientStatus, Access_S, unRead, ClientStatus_1, "", "", ""));
					else if(WrapeDelete.ClientType.get(j).equals("F"))
						guest.dataList.add(new SectionedListAdapter.BaseItemData(ClientList.get(j), 13, true, "",
																						"", "", ClientStatus, Access_S, unRead, ClientStatus_1, "", "", ""));
					else if(WrapeDelete.ClientType.get(j).equals("2"))
						guest.dataList.add(new SectionedListAdapter.BaseItemData(ClientList.get(j), 14, true, "",
																						"", "", ClientStatus, Access_S, unRead, ClientStatus_1, "", "", ""));
					else if(WrapeDelete.ClientType.get(j).equals("Q"))
						guest.dataList.add(new SectionedListAdapter.BaseItemData(ClientList.get(j), 25, true, "",
																						"", "", ClientStatus, Access_S, unRead, ClientStatus_1, "", "", ""));
					else if(WrapeDelete.ClientType.get(j).equals("O"))
						guest.dataList.add(new SectionedListAdapter.BaseItemData(ClientList.get(j), 23, true, "",
							"", "", ClientStatus, Access_S, unRead, ClientStatus_1, "", "", ""));

				}
			}

			// The guest section is added only when the lock has at least one non-admin client.
			if (Qty> 0)
				testData.add(guest);

		} else {
		    // Client mode: the lock rows come from GetLocByClient and then FillData("EditClient").
		    // The first four characters of each lock ID (ModalType) choose the item code, and only
		    // the checked flag differs between the two branches.
		    View userInfoView = getLayoutInflater().inflate(R.layout.user_info, null);
			lv.addHeaderView(userInfoView);

			SectionedListAdapter.SectionData lock = new SectionedListAdapter.SectionData();
			lock.sectionHeader = getResources().getString(R.string.lock_name);
			lock.dataList = new ArrayList<SectionedListAdapter.BaseItemData>();
			GetLocByClient();
			FillData(lv, "EditClient");

			int Qty= LockNM_List.size();				
			
			String ClientStatus, Access_S, unRead, ClientStatus_1;
			for (int j= 0; j< Qty; j++){
				ClientStatus= WrapeDelete.NowDeleted.get(j);
				Access_S= WrapeDelete.AccessSync.get(j);
				unRead= WrapeDelete.unRead.get(j);
				ClientStatus_1= WrapeDelete.ClientStatus.get(j);
				if (!WrapeDelete.NO.get(j).equals("1")) {
					if (WrapeDelete.ModalType.get(j).equals("0000"))
						lock.dataList.add(new SectionedListAdapter.BaseItemData(LockNM_List.get(j), 15, false, "",
										"", "", ClientStatus, Access_S, unRead, ClientStatus_1, "", "", ""));
					else if(WrapeDelete.ModalType.get(j).equals("0100"))
						lock.dataList.add(new SectionedListAdapter.BaseItemData(LockNM_List.get(j), 16, false, "",
										"", "", ClientStatus, Access_S, unRead, ClientStatus_1, "", "", ""));
					else if(WrapeDelete.ModalType.get(j).equals("0200") || WrapeDelete.ModalType.get(j).equals("0201"))
						lock.dataList.add(new SectionedListAdapter.BaseItemData(LockNM_List.get(j), 17, false, "",
										"", "", ClientStatus, Access_S, unRead, ClientStatus_1, "", "", ""));
					else if(WrapeDelete.ModalType.get(j).equals("0300"))
						lock.dataList.add(new SectionedListAdapter.BaseItemData(LockNM_List.get(j), 18, false, "",
										"", "", ClientStatus, Access_S, unRead, ClientStatus_1, "", "", ""));
					else if(WrapeDelete.ModalType.get(j).equals("0400") || WrapeDelete.ModalType.get(j).equals("0401") || WrapeDelete.ModalType.get(j).equals("0402") || WrapeDelete.ModalType.get(j).equals("0403"))
						lock.dataList.add(new SectionedListAdapter.BaseItemData(LockNM_List.get(j), 19, false, "",
																						"", "", ClientStatus, Access_S, unRead, ClientStatus_1, "", "", ""));
					else if(WrapeDelete.ModalType.get(j).equals("0500") || WrapeDelete.ModalType.get(j).equals("0501") || WrapeDelete.ModalType.get(j).equals("0502") || WrapeDelete.ModalType.get(j).equals("0503"))
						lock.dataList.add(new SectionedListAdapter.BaseItemData(LockNM_List.get(j), 20, false, "",
																						"", "", ClientStatus, Access_S, unRead, ClientStatus_1, "", "", ""));
					else if(WrapeDelete.ModalType.get(j).equals("0410"))
						lock.dataList.add(new SectionedListAdapter.BaseItemData(LockNM_List.get(j), 21, false, "",
																						"", "", ClientStatus, Access_S, unRead, ClientStatus_1, "", "", ""));
					
				}	
				else{	
					if (WrapeDelete.ModalType.get(j).equals("0000"))
						lock.dataList.add(new SectionedListAdapter.BaseItemData(LockNM_List.get(j), 15, true, "",
																						"", "", ClientStatus, Access_S, unRead, ClientStatus_1, "", "", ""));
					else if(WrapeDelete.ModalType.get(j).equals("0100"))
						lock.dataList.add(new SectionedListAdapter.BaseItemData(LockNM_List.get(j), 16, true, "",
																						"", "", ClientStatus, Access_S, unRead, ClientStatus_1, "", "", ""));
					else if(WrapeDelete.ModalType.get(j).equals("0200") || WrapeDelete.ModalType.get(j).equals("0201"))
						lock.dataList.add(new SectionedListAdapter.BaseItemData(LockNM_List.get(j), 17, true, "",
																						"", "", ClientStatus, Access_S, unRead, ClientStatus_1, "", "", ""));
					else if(WrapeDelete.ModalType.get(j).equals("0300"))
						lock.dataList.add(new SectionedListAdapter.BaseItemData(LockNM_List.get(j), 18, true, "",
																						"", "", ClientStatus, Access_S, unRead, ClientStatus_1, "", "", ""));
					else if(WrapeDelete.ModalType.get(j).equals("0400") || WrapeDelete.ModalType.get(j).equals("0401") || WrapeDelete.ModalType.get(j).equals("0402") || WrapeDelete.ModalType.get(j).equals("0403"))
						lock.dataList.add(new SectionedListAdapter.BaseItemData(LockNM_List.get(j), 19, true, "",
																						"", "", ClientStatus, Access_S, unRead, ClientStatus_1, "", "", ""));
					if (WrapeDelete.ModalType.get(j).equals("0500") || WrapeDelete.ModalType.get(j).equals("0501") || WrapeDelete.ModalType.get(j).equals("0502") || WrapeDelete.ModalType.get(j).equals("0503"))
						lock.dataList.add(new SectionedListAdapter.BaseItemData(LockNM_List.get(j), 20, true, "",
																						"", "", ClientStatus, Access_S, unRead, ClientStatus_1, "", "", ""));
					else if(WrapeDelete.ModalType.get(j).equals("0410"))
						lock.dataList.add(new SectionedListAdapter.BaseItemData(LockNM_List.get(j), 21, true, "",
																						"", "", ClientStatus, Access_S, unRead, ClientStatus_1, "", "", ""));

				}
			}

				testData.add(lock);
				// Closes the screen when the client no longer has any tbClientList row.
				CheckClose();

		}

		// Also fills the header's detail fields; only lock mode shows the returned device name as
		// the subtitle.
		String subTitle = GetLockData();

		if (mode == 1) {
			TextView subtitle = (TextView) findViewById(R.id.subtitleText);
			subtitle.setText(subTitle);
		}

		// rightMenuBtn becomes a hidden save button; configureDeleteMode later rebinds the same
		// view as the delete button.
		saveBtn = (ImageButton) findViewById(R.id.rightMenuBtn);			
		saveBtn.setImageResource(R.drawable.icon_save);
		saveBtn.setOnClickListener(onSaveClick);
		saveBtn.setVisibility(View.INVISIBLE);
	    
	    Nick_name= (EditText)findViewById(R.id.nickName);
	    eMail= (EditText)findViewById(R.id.eMail);
	    tel= (EditText)findViewById(R.id.tel);
	    
	    // Each field is null-checked because it may not be found in the current layout.
	    if (Nick_name!= null)
	    	Nick_name.addTextChangedListener(watcher);
	    if (eMail!= null)
	    	eMail.addTextChangedListener(watcher);
	    if (tel!= null)
	    	tel.addTextChangedListener(watcher);
	    
	    LockNM= (MyEditText)findViewById(R.id.lock_name);
		if (LockNM != null) {
			// The stored name is loaded before the watcher is attached, so this initial setText
			// does not reveal the save button.
			Cursor cursor = W_db.rawQuery("select DeviceNM, DID_Str from tbDeviceList where DID_Str=?", new String[]{get_DID_Str});
			cursor.moveToFirst();
			if (cursor.getCount() > 0)
				LockNM.setText(cursor.getString(0));
			LockNM.addTextChangedListener(watcher);
			cursor.close();
		}

		mAdapter = new SectionedListAdapter(this, "");
		mAdapter.setOnItemClickListener(onItemClick);
		mAdapter.setOnDeleteModeListener(onDelMode);
		// Action mode 1 starts the list in normal mode rather than delete mode.
		mAdapter.setActionMode(1);
		mAdapter.setSectionList(testData);

		lv.setAdapter(mAdapter);	   	   
	}
	
	  /**
	   * Resets Unread to "0" on every tbClientList row of this lock, including admin rows, when
	   * the non-admin rows' Unread sum is 0. SUM returns exactly one row, so the count check
	   * always passes.
	   */
	  private void Setting()
	  {
        	Cursor cursor = W_db.rawQuery("select SUM(Unread) from tbClientList where DID_Str=? and (SN_Str<>'00' and SN_Str<>'0000') ",new String[] {get_DID_Str});
        	if(cursor.getCount()> 0)
    		{
        		cursor.moveToFirst();
        		if (cursor.getInt(0)== 0 ){
        			ContentValues data_client = new ContentValues();
		        	data_client.put("Unread", "0");										
		        	W_db.update("tbClientList", data_client, "DID_Str= ?", new String[] {get_DID_Str});
        		}
    		}
        	cursor.close();
	  }

	  /**
	   * Fills the header's detail fields from SELECT * rows and returns the device name for the
	   * subtitle. Columns are taken by position: 1 is the name, 27 the firmware, 7 the pairing
	   * time, 4 the user name and 8 the nickname.
	   */
	  private String GetLockData() 
	  {
		  String selectQuery = "SELECT * FROM tbDeviceList where DID_Str=?";
	      Cursor Device_cursor = W_db.rawQuery(selectQuery, new String[] {get_DID_Str});
	      Device_cursor.moveToFirst();
	      String subTitle = "";

	      if (mode == 1) {
	    	 selectQuery = "SELECT * FROM tbClientList where DID_Str=?";
	         Cursor Client_cursor = W_db.rawQuery(selectQuery, new String[] {get_DID_Str});
	         Client_cursor.moveToFirst();
	       
	         MyTextView edt_modalNM = (MyTextView) findViewById(R.id.edt_modalNM);
	         // The return value is not used here. The call fills GlobalVar.ModalID_Str, which the
	         // next line displays.
	         a_API_SetProperty.ModalTypeTable(get_DID_Str, "file");
	         edt_modalNM.setText(GlobalVar.ModalID_Str);
	         
	         if(Device_cursor.getCount() > 0) {
	        	 MyTextView edt_FW_version = (MyTextView) findViewById(R.id.edt_FW_version);
	        	 edt_FW_version.setText(Device_cursor.getString(27));
	        	 subTitle = Device_cursor.getString(1);
	         }
	         
	         if(Client_cursor.getCount() > 0) {
	        	 MyTextView edt_Pair_Time = (MyTextView) findViewById(R.id.edt_Pair_Time);
	        	 // Shows the formatted time from column 7 of the first client row found for this
	        	 // lock.
	        	 edt_Pair_Time.setText(MyApp.mSDF.format(Client_cursor.getLong(7)));
	         }
	         Device_cursor.close();
	      } else {
	    	  selectQuery = "SELECT * FROM tbClientList where FID_Str=?";
		      Cursor Client_cursor = W_db.rawQuery(selectQuery, new String[] {get_FID_Str});
		      Client_cursor.moveToFirst();
		      
		      if(Client_cursor.getCount() > 0) {
		    	  MyTextView tv_user_nm = (MyTextView) findViewById(R.id.tv_user_nm);
		    	  tv_user_nm.setText(Client_cursor.getString(4));
		    	  MyEditText nickName = (MyEditText) findViewById(R.id.nickName);
		    	  nickName.setText(Client_cursor.getString(8));
		      }
		      Client_cursor.close();
		      
	      }
	      
	      return subTitle;
	  }
	  
	  /**
	   * Rebuilds the lock view's rows from this lock's non-admin clients, sorted by Nick_UserNM.
	   * Each row gets placeholder entries (Delete_List "" and NO "0") that FillData then
	   * overwrites by index.
	   */
	  private void GetClientList()
	  {
		ClientList.clear();
		FID_StrList.clear();
		DID_StrList.clear();
		WrapeDelete.Delete_List.clear();
		WrapeDelete.NO.clear();
		WrapeDelete.ClientType.clear();
		WrapeDelete.NowDeleted.clear();
		WrapeDelete.AccessSync.clear();
		
		String selectQuery = "SELECT UserName, FID_Str, DID_Str, NickNM, IsCard, ClientStatus, UnRead FROM tbClientList where DID_Str=? and (SN_Str<>'00' and SN_Str<>'0000') order by Nick_UserNM";
		Cursor cursor = W_db.rawQuery(selectQuery, new String[] {get_DID_Str});
		cursor.moveToFirst();
		if(cursor.getCount()> 0)
		{
			for(int i= 0;i< cursor.getCount() ;i++)
			{
				// A null IsCard writes ClientStatus "1" to the link and records type "1", which
				// the item switch in ReRun does not draw.
				if (cursor.getString(4)== null){
				ContentValues data_client = new ContentValues();
				data_client.put("ClientStatus", "1");//The IsCard is empty.
				W_db.update("tbClientList", data_client, "FID_Str=? and DID_Str= ?", new String[] {cursor.getString(1), get_DID_Str});
				WrapeDelete.ClientType.add("1");//The IsCard is empty.
				} else
				WrapeDelete.ClientType.add(cursor.getString(4));
				
			// The displayed name is NickNM when non-empty, otherwise UserName.
			if (!cursor.getString(3).equals(""))
				ClientList.add(cursor.getString(3));
			else
				ClientList.add(cursor.getString(0));
				FID_StrList.add(cursor.getString(1));
				DID_StrList.add(cursor.getString(2));
				WrapeDelete.Delete_List.add("");
				WrapeDelete.NO.add("0");
				
				
				WrapeDelete.ModalType.add(cursor.getString(2).substring(0,4));
				WrapeDelete.NowDeleted.add(cursor.getString(5));
				// A null UnRead is stored as "0", an empty one as "1", and any other value
				// unchanged.
				if (cursor.getString(6)!= null ){
					if (cursor.getString(6).equals(""))
						WrapeDelete.unRead.add("1");
					else
						WrapeDelete.unRead.add(cursor.getString(6));
				}
				else
					WrapeDelete.unRead.add("0");
				cursor.moveToNext();
				}
		}
		cursor.close();
	  }

	  /**
	   * Rebuilds the client view's rows: each non-hidden lock linked to get_FID_Str, sorted by
	   * lock ID. Only ReRun's client-mode path calls it, so the second query is the one that runs.
	   * Type "A" and NO "" are placeholders that FillData replaces.
	   */
	  private void GetLocByClient()
	  {
		DID_StrList.clear();
		LockNM_List.clear();
		WrapeDelete.Delete_List.clear();
		WrapeDelete.NO.clear();
		WrapeDelete.ClientType.clear();
		WrapeDelete.ModalType.clear();
		WrapeDelete.AccessSync.clear();

		String selectQuery;
		if (mode == 1) {
			selectQuery = "Select tbDeviceList.DID_Str, tbDeviceList.DeviceNM, tbClientList.AccessSync, tbClientList.ClientStatus from tbDeviceList " +
					" left join tbClientList on (tbDeviceList.DID_Str = tbClientList.DID_Str) " +
					" where tbDeviceList.DID_Str in (Select DID_Str FROM tbClientList where FID_Str=?) " +
					"and (SN_Str<>'00' and SN_Str<>'0000') and HideLock<>'0'";
		} else
			selectQuery = "Select DID_Str, DeviceNM from tbDeviceList where DID_Str in (Select DID_Str FROM tbClientList where FID_Str=?) and HideLock<>'0' order by DID_Str";

		Cursor cursor_device= W_db.rawQuery(selectQuery, new String[]{get_FID_Str});
		cursor_device.moveToFirst();
		if (cursor_device.getCount()> 0){
			for(int j=0;j< cursor_device.getCount() ;j++)
			{	
				DID_StrList.add(cursor_device.getString(0));
				LockNM_List.add(cursor_device.getString(1));
				WrapeDelete.Delete_List.add("");
				WrapeDelete.NO.add("");
				// ModalType is the first four characters of the lock ID; ReRun uses it to choose
				// each lock's item code.
				WrapeDelete.ModalType.add(cursor_device.getString(0).substring(0,4));
				WrapeDelete.ClientType.add("A");
				WrapeDelete.AccessSync.add("");
				WrapeDelete.NowDeleted.add("");
				cursor_device.moveToNext();	
			}
		}
		cursor_device.close();
	  }
	  
	  View.OnClickListener onSaveClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button hides before saving. Save errors that are IOExceptions are only
				// printed, and the typed text stays in the fields.
				saveBtn.setVisibility(View.INVISIBLE);
				if (mode== 1){
					try {
						SaveLockNM();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				} else {
					try {
						SaveNM();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} 
		};

	  
	  /**
	   * Closes any earlier duplicate warning first, so only one is shown at a time.
	   */
	  private void ShowDuplicate() {
	   	if (dlg!= null)
	   		dlg.dismiss();
	   	dlg=  new CustomDialog(this);
	   	dlg.show();            	
	   	dlg.setProgressBar(false);
	   	dlg.setTitleText(R.string.Tran_DuplicateNM_title);
	    dlg.setMessageText(R.string.Tran_DuplicateNM_noChange);
	    dlg.setMessageICon(R.drawable.message_warning);
	   }
	  
	  /**
	   * Finishes the activity when its subject is gone. In client mode, that means no tbClientList
	   * row has this FID. In lock mode, it means no visible tbDeviceList row has this DID.
	   */
	  private void CheckClose(){
		  String selectQuery;
		  
			if (W_db!= null && mode== 0 && get_FID_Str!= null){
				if(!W_db.isOpen())
			         W_db = helper.getWritableDatabase();
			     		    
				selectQuery= "Select * from tbClientList where FID_Str= ?";
				Cursor Client_cursor= W_db.rawQuery(selectQuery, new String[]{get_FID_Str});
				Client_cursor.moveToFirst();
				if (Client_cursor.getCount()== 0)
					 this.finish();
				Client_cursor.close();
			}
			if (W_db!= null && mode== 1 && get_DID_Str!= null){
				Cursor Device_cursor= W_db.rawQuery("select * from tbDeviceList where DID_Str=? and HideLock<>'0'",new String[]{get_DID_Str});
				if (Device_cursor.getCount()== 0)
					 this.finish();
				Device_cursor.close();
			}
	  }
}

/*
 * A fragment screen that shows which access-right mode applies (all time, one time or by period)
 * and sends the user to an access-right editor fragment and back. onCreateView copies the launch
 * arguments into static fields, and onAccessRight opens the editor with those values. GetResult or
 * BackFromAccess then save the returned access data to the database, update the mode label and
 * build a text summary. Most state lives in static fields, so the static SetAccess can update the
 * label without an instance, but only after onCreateView has bound tv_all_time.
 */
package com.melrato.ble.lime;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import quaretor.wifi.comm.IPA_Pass_Activity;

import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.quaretor.tabpage.Fragment_Initial;
import com.melrato.keybutler.accessright.AccessRightActivity;
import com.melrato.keybutler.accessright.SummaryMaker;
import com.melrato.keybutler.accessright.converter.AccessDataDecoder;
import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.accessright.model.Mode;
import com.melrato.keybutler.ota.controller.MessageController;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import nfc.api.API_DBHelper;
import nfc.api.AccessRight;
import nfc.api.GlobalVar;
import nfc.api.general_fun.file_stream;

@SuppressLint("NewApi")
public class OTA_Access_Activity extends Fragment{
	private LinearLayout ll;
	private String mode_act;
    private String UserNM="";  
	public static final String ACCESS_DATA_TOKEN = "ACCESS_DATA_TOKEN";
	/**
	 * Holds the last summary text from SummaryMaker; GetResult and BackFromAccess set it.
	 */
	private static String Access_ReturnStr="";
	public static String get_DID_Str="";
	private static String get_FID_Str="";
	private static Infos mInfos;
	/**
	 * Holds a string resource id for the mode label, or 0 when there is none; setText(int) turns
	 * this id into text.
	 */
	private static int mAccessMode=0;
	/**
	 * Holds the operation mode from the "Command_OTA_IPA " argument; the values "Add_Client" and
	 * "Command_IPA_Pass" select different branches below.
	 */
	private static String IPA_Mode="";
	static public byte[] byte_PubKey=null;
	static public String ClientNM="";
	private static String Account="";
	/**
	 * Raw access-right bytes, taken from the arguments or set through SetAccess; outside
	 * Add_Client mode, onAccessRight acts only when this is non-null.
	 */
	private static byte[] Access_byte;
	private API_DBHelper helper;
	private static AccessData GetAccess;
	/**
	 * Static reference to the host activity, used by the crash handler, the database helper and
	 * fragment navigation.
	 */
	private static FragmentActivity fa;
	private static SQLiteDatabase W_db;
	private static TextView tv_all_time;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		fa = super.getActivity();
		ll = (LinearLayout) inflater.inflate(R.layout.ota_access_activity, container, false);

		// Replaces the process-wide default handler. For threads without their own handler, an
		// uncaught exception is appended to log_monitor1.txt when GlobalVar.WriteDebug is "true",
		// and then the host activity finishes and the process exits with status 1.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable e) {

				String msg=e.toString();
				if(GlobalVar.WriteDebug!=null && GlobalVar.WriteDebug.equals("true")){
					file_stream.writeText_continue("Info", "log_monitor1.txt", "Uncatched Except- P2P_Activity,"+
							MyApp.mSDF.format(new Date(System.currentTimeMillis()))+"\n"+msg, true);
				}

				fa.finish();
				System.exit(1);
			}
		});
		// Must run after ll is inflated, because it looks up views in ll and binds tv_all_time,
		// which the label updates below use.
		Initial_set();
		Intent i = fa.getIntent();
		Bundle args = getArguments(); // at onCreate
		if (i != null) {
	        get_DID_Str=args.getString("DID");
			get_FID_Str=args.getString("FID_Str");
			GetAccess = (AccessData) args.getSerializable("ACCESS_DATA");
			// The key ends with a trailing space and must match exactly the key that onAccessRight
			// writes.
			IPA_Mode = args.getString("Command_OTA_IPA ");
			mAccessMode = args.getInt("access_mode");
			Access_byte = (byte[]) args.getSerializable("AccessRight");
			// Outside Add_Client mode, a positive access_mode is treated as a string resource id
			// and shown as the label.
			if(!IPA_Mode.equals("Add_Client")){
              if (mAccessMode > 0){
            	tv_all_time.setText(mAccessMode);
              }	
			}
			if(IPA_Mode.equals("Add_Client")){
				Account = args.getString("email_mode");
				UserNM = args.getString("ClientNM");
			}
		}
		// Moves the shared page marker on, but only when arriving from the ClientInfo page.
		if(QuaretorMain_1.StatusPage.equals("ClientInfo")){
			QuaretorMain_1.StatusPage = "OTA_Access_Activity"; 
		}
		helper =new API_DBHelper(fa);
		mInfos = Infos.singleton(fa);
		// Tapping the access row opens the access-right editor.
		ll.findViewById(R.id.llayout_access).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				onAccessRight();
			}
		});
		mode_act="";
		return ll;
	}

	@SuppressLint("NewApi")
	@Override
    public void onResume(){
		super.onResume();
	}
	@Override
	public void onStop(){
		super.onStop();
	  
	}
	@Override
	 public void onDestroy(){
	    super.onDestroy(); 
	  
	}
	/**
	 * Sets up the title bar: the back button is hidden and the next button is shown and wired to
	 * onNextClick. It also caches the label view in the static tv_all_time.
	 */
	private void Initial_set(){
		tv_all_time= ((TextView) ll.findViewById(R.id.tv_all_time));  
		((TextView) ll.findViewById(R.id.titleText)).setText(R.string.UI_OTA_access_2); 
		ll.findViewById(R.id.rightMenuBtn).setVisibility(View.VISIBLE);
		ll.findViewById(R.id.rightMenuSep).setVisibility(View.VISIBLE);
		ImageButton backBtn = (ImageButton)ll.findViewById(R.id.leftMenuBtn);
		backBtn.setImageResource(R.drawable.icon_back); 
		backBtn.setVisibility(View.INVISIBLE);
		ll.findViewById(R.id.leftMenuSep).setVisibility(View.INVISIBLE);
		ImageButton NextBtn = (ImageButton)ll.findViewById(R.id.rightMenuBtn);
		NextBtn.setImageResource(R.drawable.icon_next); 
		NextBtn.setOnClickListener(onNextClick); 
	}
	 
	View.OnClickListener onNextClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			  // Neither mode currently takes any action
			  if(IPA_Mode != null && IPA_Mode.equals("Command_IPA_Pass")){
			  }else if(IPA_Mode != null && IPA_Mode.equals("Command_IPA")){
			  }		
		}
	};
	/**
	 * Stores the edited access data and saves it through AccessRight.SaveAccessRight with empty
	 * extra fields. It then sets the label by comparing the shared AccessRight.temp_AccessData:
	 * equal to Std_AccessData gives all time, equal to once_access gives one time, and anything
	 * else gives by period.
	 */
	public void GetResult(AccessData InputGetAccess){ 
		GetAccess= InputGetAccess;
		// A fixed 16-byte pattern that marks one-time mode in the comparison below.
		byte[] once_access=new byte[16];
		once_access[0]=0x00;
		once_access[1]=0x01;
		once_access[2]=0x00;
		once_access[3]=0x00;
		once_access[4]=0x00;
		once_access[5]=0x01;
		once_access[6]=0x00;
		once_access[7]=0x00;
		once_access[8]=0x00;
		once_access[9]=0x00;
		once_access[10]=0x00;
		once_access[11]=0x00;
		once_access[12]=(byte) 0x90;
		once_access[13]=0x19;
		once_access[14]=0x00;
		once_access[15]=0x00;
		try {
			   helper =API_DBHelper.getInstance(fa);
			   // Reuses the open connection and opens a new writable one only when none exists or
			   // an earlier save has closed it.
			   if(W_db == null || W_db.isOpen() != true){
			   W_db=helper.getWritableDatabase();
			   }  
			   AccessRight.SaveAccessRight(GetAccess,"","","",W_db);
			   W_db.close();
			   if(Arrays.equals(AccessRight.temp_AccessData,AccessRight.Std_AccessData)==true){ 
				   tv_all_time.setText(R.string.all_time);
			   }else{            
				   if(Arrays.equals(AccessRight.temp_AccessData,once_access)==true){
					   tv_all_time.setText(R.string.one_time);
				   }else{
					   tv_all_time.setText(R.string.by_period);
				   }
			   }
		 } catch (Exception e) {
			// Failures are only printed, and the summary below is still built from
			// temp_AccessData.
			e.printStackTrace();
		 }	
		AccessData tempAccess = new AccessData();
		// The summary is built from temp_AccessData, not from the object that was passed in.
		tempAccess = AccessRight.ToAccessData(AccessRight.temp_AccessData);  
		SummaryMaker GetAccessStr = new SummaryMaker(fa, tempAccess);
		Access_ReturnStr = GetAccessStr.make(); 	  
	}	
	
	 /**
	  * Handles the return from the editor. It re-reads the arguments, updates the account details
	  * only when email_mode is present, and reopens the editor when the back marker equals
	  * MessageController.TAG. When access data is present, it decodes the mode, saves the data,
	  * sets the label and a matching resource id. In Command_IPA_Pass mode it then forwards the
	  * DID, the access bytes and that id to IPA_Pass_Activity.
	  */
	 public void BackFromAccess() {    
	  Bundle args = getArguments();
	  
	  GetAccess = (AccessData) args.getSerializable("ACCESS_DATA");  
	  mode_act=args.getString("BACK_PRESSED");
	  String temp_Account=args.getString("email_mode");
      if(temp_Account != null){
       	    Account=args.getString("email_mode");
          	byte_PubKey=args.getByteArray("PublicKey");
          	ClientNM=args.getString("ClientNM");
          	get_DID_Str=args.getString("DID");
      }
	   // Errors here are swallowed, so the save below still runs.
	   try{ 
	    if(mode_act!=null && !mode_act.equals(AccessRightActivity.TAG)){
	     if(mode_act.equals(MessageController.TAG)==true){
	      onAccessRight();
	     }
	    } 
	   }catch(Exception e){
	    
	   } 
	   byte[] once_access=new byte[16];
	   once_access[0]=0x00;
	   once_access[1]=0x01;
	   once_access[2]=0x00;
	   once_access[3]=0x00;
	   once_access[4]=0x00;
	   once_access[5]=0x01;
	   once_access[6]=0x00;
	   once_access[7]=0x00;
	   once_access[8]=0x00;
	   once_access[9]=0x00;
	   once_access[10]=0x00;
	   once_access[11]=0x00;
	   once_access[12]=(byte) 0x90;
	   once_access[13]=0x19;
	   once_access[14]=0x00;
	   once_access[15]=0x00;
	   if(GetAccess != null){
	    // Stays 0 if the save throws, and that 0 is then sent as Access_Mode.
	    int AccessMode=0;
	    try {
	        helper =API_DBHelper.getInstance(fa);
	        if(W_db == null || W_db.isOpen() != true){
	        W_db=helper.getWritableDatabase();
	        }  
	 	    AccessDataDecoder decoder = new AccessDataDecoder();
	  		 Map values = decoder.decode(GetAccess);
	  		 // Get Mode setting
	  		 Mode mode = (Mode) values.get("MODE");
	  		 // The text of the decoded mode is stored together with the access data.
	  		 AccessRight.SaveAccessRight(GetAccess,"","",mode.toString(),W_db);
	  		 W_db.close();
	  		 if(Arrays.equals(AccessRight.temp_AccessData,AccessRight.Std_AccessData)==true){ 
	  			 tv_all_time.setText(R.string.all_time);
	  			 AccessMode = R.string.all_time ;
	  		 }else{            
	  			 if(Arrays.equals(AccessRight.temp_AccessData,once_access)==true){
	  				 tv_all_time.setText(R.string.one_time);
	  			     AccessMode = R.string.one_time;
	  			 }else{
	  				 tv_all_time.setText(R.string.by_period);
	  			     AccessMode = R.string.by_period;
	  			 }
	  		 }
	  	} catch (Exception e) {
	  		e.printStackTrace();
	  	}	
	  	AccessData tempAccess = new AccessData();
	  	tempAccess = AccessRight.ToAccessData(AccessRight.temp_AccessData);  
	  	SummaryMaker GetAccessStr = new SummaryMaker(fa, tempAccess);
	  	Access_ReturnStr = GetAccessStr.make();
	  	if(IPA_Mode != null && IPA_Mode.equals("Command_IPA_Pass")){
	      // A local array, separate from the static Access_byte field, holding the access data
	      // converted back to bytes.
	      byte[] Access_byte = AccessRight.TransferDB_Access(GetAccess);
	      Bundle mBundle = new Bundle();
	      mBundle.putString("DID",get_DID_Str);  
	      mBundle.putSerializable("AccessRight", Access_byte);
	      mBundle.putInt("Access_Mode", AccessMode);
	      //強迫轉到IPA
	      IPA_Pass_Activity IPA_Pass_ActivityFragment = new IPA_Pass_Activity();  
	      Fragment_Initial.Initial_FragParam(fa,IPA_Pass_ActivityFragment,mBundle,false,"IPA_Pass_ActivityFragment"); 
	     }
	   }
	} 
	 
	/**
	 * Opens AccessRightActivity. In Add_Client mode it passes no access data, together with the
	 * client account and name. Otherwise it requires Access_byte, decodes it and also sets it as
	 * the shared AccessRight.temp_AccessData. If neither condition holds, nothing happens.
	 */
	public void onAccessRight(){
		AccessData ToGetAccess = null;   
		if(IPA_Mode.equals("Add_Client"))
		{
		   Bundle mBundle = new Bundle(); 
		   mBundle.putSerializable("ACCESS_DATA", ToGetAccess);
    	   mBundle.putSerializable("access_mode", 4);        
	       // The second put with the same key replaces the first, so the bundle carries
	       // mAccessMode.
	       mBundle.putSerializable("access_mode", mAccessMode);
       	   mBundle.putString("DID",get_DID_Str);
    	   mBundle.putString("FID_Str",get_FID_Str);      
		   mBundle.putString("email_mode",Account);
		   mBundle.putString("ClientNM",UserNM); 
		   mBundle.putString("Command_OTA_IPA ", IPA_Mode); 				
		   AccessRightActivity AccessRightActivityFragment = new AccessRightActivity();  				          
		   Fragment_Initial.Initial_FragParam(fa,AccessRightActivityFragment,mBundle,true,"AccessRightActivityFragment");
  	    }else if(Access_byte != null)  
    	    {
    		   ToGetAccess = AccessRight.ToAccessData(Access_byte);	
    		   AccessRight.temp_AccessData = Access_byte;
			   Bundle mBundle = new Bundle();
			   mBundle.putSerializable("ACCESS_DATA",ToGetAccess);  		
			   mBundle.putSerializable("access_mode",mAccessMode);		
		       mBundle.putString("DID",get_DID_Str);
			   mBundle.putString("FID_Str",get_FID_Str); 
			   if(IPA_Mode != null){
			   mBundle.putString("Command_OTA_IPA ", IPA_Mode);
			   } 
			   AccessRightActivity AccessRightActivityFragment = new AccessRightActivity();  				          
			   Fragment_Initial.Initial_FragParam(fa,AccessRightActivityFragment,mBundle,true,"AccessRightActivityFragment");
			}
	}
	
	/**
	 * Static entry point that replaces the access bytes and the shared temp_AccessData, and
	 * recomputes the mode id. It needs tv_all_time to have been bound by an earlier onCreateView.
	 */
	public static void SetAccess(byte[] AccessUpdate) {
	     Access_byte = AccessUpdate;
	     AccessRight.temp_AccessData = AccessUpdate;
	     mAccessMode = getAccessMode(AccessUpdate);
	     if (mAccessMode > 0){                                 
	      tv_all_time.setText(mAccessMode); 
	     } 
	}
	
	/**
	 * Maps access bytes to a label resource id: equal to Std_AccessData gives all_time, equal to
	 * AccessRight.once_access gives one_time, and any other content gives by_period.
	 */
	public static int getAccessMode(byte[] input_access){
		   //判斷目前AccessRight Mode是 All time、by period、one time其中哪一個 
		   int AccessMode=0;
		                                    
		      if(Arrays.equals(input_access,AccessRight.Std_AccessData)==true){ 
			   
			    AccessMode = R.string.all_time;
			  }else{     
			   if(Arrays.equals(input_access,AccessRight.once_access)==true){
			     AccessMode = R.string.one_time;
			      
			    }else{
			     AccessMode = R.string.by_period; 
			  }
		    }
	      return AccessMode;
	}
	
}

/*
 * Shows an NFC peer-to-peer screen that pushes an NDEF MIME record built from
 * AppSetupActivity.MAC_addr plus a fresh UUID, and on each resume assembles
 * GlobalVar.PreparePRC_TID from the device, TID and security tables for the DID passed in the
 * launching intent. onResume opens the static W_db, calls Pass_PRC_TID_toClient, then registers
 * the NFC push callbacks and foreground dispatch; onStop closes W_db again. When a push completes,
 * onNdefPushComplete hands MyHandler to ServerSocket.ServerSetting once per InP2P cycle, and the
 * handler later shows status dialogs or finishes. Choosing an access right goes through
 * AccessRightActivity with request code 0, whose result stores the right and rebuilds the buffer;
 * first_time and AccessRight.temp_AccessData decide which access right the rebuild uses.
 */
package com.melrato.ble.lime;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.nfc.tech.NfcF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import quaretor.server.xml.ParamConvert;

import norviRix.ServerSocket;

import com.melrato.keybutler.accessright.AccessRightActivity;
import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.ota.storage.Infos;

import general.ssl.nfc.AESencrypt;
import general.ssl.nfc.Call_SSL;

import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import nfc.api.API_DBHelper;
import nfc.api.API_MimeTypeParse;
import nfc.api.API_ShowMsg;
import nfc.api.AccessRight;
import nfc.api.GlobalVar;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.ndk.fun.NDKactivity;

import ralroRio.nfc.AppSetupActivity;

@SuppressLint("NewApi")
public class P2P_Activity extends Activity implements NfcAdapter.CreateNdefMessageCallback, NfcAdapter.OnNdefPushCompleteCallback {
	private NfcAdapter mAdapter;
	private API_DBHelper helper;
	private ImageView p2p_Image;
	private Button step1;
	private NdefMessage Push_msg;
	/**
	 * Static and shared by every instance: onStop closes it, and onResume and onActivityResult
	 * reopen it, so any use must come after one of those reopenings.
	 */
	private static SQLiteDatabase W_db;
	private Handler mMsg;
	private static Infos mInfos;
	private TextView tv_all_time; 
	/**
	 * DID from the launching intent; an empty value makes Pass_PRC_TID_toClient skip the build,
	 * and MyHandler case 2 can replace it.
	 */
	private String get_DID_Str="";
	
	/**
	 * True from onCreate until onAccessRight runs; while true, each buffer build clears
	 * AccessRight.temp_AccessData after copying it, so the default access right is not kept.
	 */
	private static boolean first_time;
	private static AccessData GetAccess;
	public final static String ACCESS_DATA_TOKEN="ACCESS_DATA_TOKEN";
	private CustomDialog dlg;
	
	
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Logs to log_monitor1.txt only when GlobalVar.WriteDebug is "true", then finishes and
		// kills the process for an uncaught exception on any thread.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
  		  	@Override
  		  	public void uncaughtException(Thread thread, Throwable ex) {
  		  		String msg =ex.toString();
  		  	
  		  		if(GlobalVar.WriteDebug!=null && GlobalVar.WriteDebug.equals("true"))
  		  		{
  		  			file_stream.writeText_continue("Info","log_monitor1.txt","Uncatched Except- P2P_Activity,"+MyApp.mSDF.format(new Date(System.currentTimeMillis()))+"\n"+msg,true);
  		  		}
  		  		finish();
  		        System.exit(1);
  		  	}
  		});
		Intent i = getIntent();
		if(null!=i)
		{
			get_DID_Str = i.getStringExtra("DID");
			
		}
		
		// Copied into GlobalVar so code outside this activity can read the same DID.
		GlobalVar.DID_Get_Str=get_DID_Str;
		
		mMsg = new MyHandler(P2P_Activity.this);
	 	
		
		setContentView(R.layout.p2p_activity);
		((TextView) findViewById(R.id.titleText)).setText(R.string.UI_title_P2P);
		findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
		findViewById(R.id.rightMenuSep).setVisibility(View.INVISIBLE);
		ImageButton backBtn = (ImageButton) findViewById(R.id.leftMenuBtn);
		backBtn.setImageResource(R.drawable.icon_back);
		backBtn.setOnClickListener(onBackClick);
		backBtn.setVisibility(View.INVISIBLE);
		findViewById(R.id.leftMenuSep).setVisibility(View.INVISIBLE);
		
		p2p_Image=(ImageView) findViewById(R.id.img_p2p);
		step1 = (Button) findViewById(R.id.p2p_step1);
		step1.setTextColor(getResources().getColor(R.color.table_content_text_color));
		
		
		helper=new API_DBHelper(this);
		mInfos = Infos.singleton(this);
		
		// Any failure while constructing ServerSocket is swallowed, so the screen still opens.
		try {
			new ServerSocket(this);
		}
		catch (Exception e) {
		}	
		
		((LinearLayout) findViewById(R.id.llayout_access)).setVisibility(LinearLayout.VISIBLE);
		findViewById(R.id.llayout_access).setOnClickListener(new LinearLayout.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAccessRight();
			}	
		});
		// Read before temp_AccessData is reset, so an access right passed in by the caller is kept
		// in GetAccess but not used for the first buffer build.
		GetAccess =(AccessData) getIntent().getSerializableExtra(ACCESS_DATA_TOKEN);
		new AccessRight(this);
		AccessRight.temp_AccessData=null;	
		first_time=true;
		
	}
	
	@Override
	public void onPause() {
		try
		{
			super.onPause();
			mAdapter.disableForegroundDispatch(this);
		}
		catch(Exception e)
		{
			
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		super.onResume();		
		
		// recreate() restarts the activity; the flag is cleared right after so the next resume
		// does not loop.
		if(MyApp.State_ReStart!=null && MyApp.State_ReStart.equals("true"))
		{
			recreate();
			MyApp.State_ReStart="";
		}
		
		MyApp.NowState="PRC_Push";
		GlobalVar.ErrorStatus="";
		onStep1(null);
		
		MyApp.NowPage="P2P_Activity";

		// ErrorStatus was set to "" just above, so the inner check always passes here and a
		// disabled adapter always opens AppSetupActivity.
		if(MyApp.mAdapter!=null && MyApp.mAdapter.isEnabled()==false)
		{
			if(!GlobalVar.ErrorStatus.equals("NFC_Disabled"))
			{
				GlobalVar.ErrorStatus="NFC_Disabled";
				Intent i = new  Intent(this, AppSetupActivity.class);
				startActivity(i);
			}			
		}
		if(helper==null)
		{
			helper= new API_DBHelper(this);
		}
		// onStop closes W_db, so it is reopened on every resume before Pass_PRC_TID_toClient uses
		// the database.
		if(W_db==null || !W_db.isOpen())
		{
			W_db=helper.getWritableDatabase();
		}
		try 
		{
			// False means no tbPRC_TID row exists for the DID; an exception finishes and returns
			// early, which skips the NFC registration below.
			if(!Pass_PRC_TID_toClient())
			{
				GlobalVar.ErrorStatus="NO_TID";
				MyApp.NowState="NO_TID";
				this.finish();
			}   
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			this.finish();
			return;
		}
		if(AppSetupActivity.MAC_addr!=null)
		{
			NfcAdapter mAdapter = NfcAdapter.getDefaultAdapter(this);
			mAdapter = NfcAdapter.getDefaultAdapter(this);
			
			// Ties createNdefMessage and onNdefPushComplete to this activity, so each push builds
			// a new UUID payload.
			mAdapter.setNdefPushMessageCallback(this, this);
			mAdapter.setOnNdefPushCompleteCallback(this, this);
			
			
			NdefMessage message=new NdefMessage( 
					new NdefRecord[]{ AppSetupActivity.newTextRecord(AppSetupActivity.MAC_addr)});
			mAdapter.enableForegroundNdefPush(this, message);
			IntentFilter ndef = new IntentFilter(
					NfcAdapter.ACTION_NDEF_DISCOVERED);

			try {
				ndef.addDataType("*/*");
			} catch (Exception e) {
				throw new RuntimeException("fail", e);
			}
			IntentFilter[] filters = new IntentFilter[] { ndef, };
			
			String[][] techLists = new String[][] { new String[] { NfcF.class
					.getName() }, };
			// Dispatches NDEF_DISCOVERED of any MIME type and NfcF tags to
			// AppSetupActivity.mPendingIntent while this screen is in front.
			mAdapter.enableForegroundDispatch(this,
					AppSetupActivity.mPendingIntent, filters, techLists);

		}
		
	}


	@Override
	public void onBackPressed() {
		this.finish();
	}


	@Override
	public void onStop()
	{
		super.onStop();
		if(W_db!=null)
		{
			W_db.close();
		}
	}

	@Override
	public void onDestroy()
	{
		if(dlg!=null &&dlg.isShowing())
		{
			dlg.dismiss();
			dlg=null;
		}
		super.onDestroy();
		// Clearing InP2P lets the next completed push call ServerSocket.ServerSetting again.
		MyApp.InP2P=false;
	}

	View.OnClickListener onBackClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	class MyHandler extends Handler {

		private Context mContext;

		public MyHandler(Context context) {
			mContext = context;
		}

		@Override
		public void handleMessage(Message msg) {

			// One dialog is created lazily and reused for every message; onDestroy dismisses it.
			if(dlg==null)
			{
				dlg= new CustomDialog(mContext);
			}
			
			switch (msg.what) {
			// Cases 1 and 3 differ only in the boolean passed to ShowInfo; both show
			// GlobalVar.ErrorStatus using W_db.
			case 1:		
				API_ShowMsg.ShowInfo(GlobalVar.ErrorStatus,P2P_Activity.this,W_db,false,null,dlg);
				break;
			// A null obj replaces get_DID_Str before finishing; any other obj value is not read.
			case 2:
				String message=(String) msg.obj;
				if(message==null)
				{
					get_DID_Str="00000000000000000000000000000000";
				}
				
				MyApp.NowState="ShowP2P_Msg";
				P2P_Activity.this.finish();
				break;
			case 3:
				API_ShowMsg.ShowInfo(GlobalVar.ErrorStatus,P2P_Activity.this,W_db,true,null,dlg);
				break;
			default:
				break;

			}

			super.handleMessage(msg);
		}
	};
	
	@SuppressLint("NewApi")
	@Override
	public void onNdefPushComplete(NfcEvent arg0) {
		MyApp.NowState="";
		
		try {  
			// InP2P is set only after ServerSetting returns, so a thrown exception leaves it false
			// and the next completed push retries.
			if(MyApp.InP2P==false)
			{
			ServerSocket.ServerSetting(mMsg);
			MyApp.InP2P=true;
			}		
			}
			catch(Exception e)
			{
				e.printStackTrace();
			} 


	}

	@SuppressLint({ "NewApi", "NewApi" })
	@Override
	public NdefMessage createNdefMessage(NfcEvent arg0) {

			String mimeType = "melrato/odin";		
			GlobalVar.MimeType=mimeType;
			// A new UUID on every call, so repeated pushes carry different payloads; it is also
			// left in GlobalVar.uuid_str.
			GlobalVar.uuid_str=UUID.randomUUID().toString();
			// MIME media record with an empty ID and an ASCII payload of the MAC text followed by
			// the 36-character UUID text.
			NdefRecord record = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, GlobalVar.MimeType.getBytes(Charset.forName("US-ASCII")),
					new byte[0],(AppSetupActivity.MAC_addr+ GlobalVar.uuid_str).getBytes(Charset.forName("US-ASCII")));
			Push_msg =new NdefMessage(new NdefRecord[] {record});

	
		return Push_msg;
	}
	
	public void onStep1(View v)
    {
 		// Called from onResume with a null view to restart the frame animation each time the
 		// screen returns.
 		p2p_Image.setBackgroundResource(R.anim.anim_p2p);		
 		AnimationDrawable frameAnimation = (AnimationDrawable) p2p_Image.getBackground();
		frameAnimation.start();	
	}
		
	@Override
	protected void onActivityResult(int action,int Result,Intent data) {
		
		tv_all_time=(TextView)findViewById(R.id.tv_all_time);
    	super.onActivityResult(action, Result, data);
    
    	// Returns before the switch, so even a RESULT_OK for request 110 has no effect when no
    	// Intent came back.
    	if(data==null)
           return;

        switch(action){
        // Request 0 comes from onAccessRight; the stored right is saved, then the label is picked
        // by comparing temp_AccessData with Std_AccessData, then with once_access, and by_period
        // covers every other value.
        case 0:
        	GetAccess=(AccessData) data.getExtras().getSerializable(ACCESS_DATA_TOKEN);
        	byte[] once_access = new byte[16];
        	once_access[1]=0x01;
        	once_access[5]=0x01;
        	once_access[12]=(byte)0x90;
        	once_access[13]=0x19;
        	
        	try 
        	{
				helper= API_DBHelper.getInstance(P2P_Activity.this);
				W_db=helper.getWritableDatabase();

				AccessRight.SaveAccessRight(GetAccess,"","","", W_db);
				    
		        // Null means the default right is in use, so it is substituted before the
		        // comparisons, which makes the all_time label show.
		        if(AccessRight.temp_AccessData==null)
		        {
		        	AccessRight.temp_AccessData=AccessRight.Std_AccessData;
	    		}
		        
		        if(Arrays.equals(AccessRight.temp_AccessData, AccessRight.Std_AccessData))
		        {
		        	tv_all_time.setText(R.string.all_time);
		        }
		        else if(Arrays.equals(AccessRight.temp_AccessData, once_access))
		        {
		        	tv_all_time.setText(R.string.one_time);
		        }
		        else
		        {
		        	tv_all_time.setText(R.string.by_period);
		        }
        	}
        	catch (Exception e) {
				e.printStackTrace();
			}
        	
        	
        	try 
        	{
        		//更新Access Right後，再重算一次TID and  Security Package
				Pass_PRC_TID_toClient();
			} 
        	catch (Exception e) 
			{
				e.printStackTrace();
			}
        	break;
        // Passes return_home=true back to the caller and closes this screen, but only when the
        // child activity reported RESULT_OK.
        case 110:
        	if(Result==RESULT_OK)
        	{
	        	Intent result = new Intent();
	    		result.putExtra("return_home",true);
	        	this.setResult(Activity.RESULT_OK,result);
	        	this.finish();
        	}
        	break;
        }
    }
	
	/**
	 * Returns true without building anything when no DID was given, false when tbPRC_TID has no
	 * row for it, and otherwise fills GlobalVar.PreparePRC_TID and advances the stored CommSeq_SN
	 * by one.
	 */
	private boolean Pass_PRC_TID_toClient() throws Exception
	{
		byte[] EndByte =new byte[1];   
		EndByte[0]=(byte)0xFF;
		
		
		byte[] EndCode =new byte[16];
		EndCode[0]=0x01;
		EndCode[1]=(byte)0xFF;
		EndCode[2]=0x02;
		EndCode[3]=(byte)0xFF;
		EndCode[4]=0x01;
		EndCode[5]=(byte)0xFF;
		EndCode[6]=0x02;
		EndCode[7]=(byte)0xFF;
		EndCode[8]=0x01;
		EndCode[9]=(byte)0xFF;
		EndCode[10]=0x02;
		EndCode[11]=(byte)0xFF;
		EndCode[12]=0x01;
		EndCode[13]=(byte)0xFF;
		EndCode[14]=0x02;
		EndCode[15]=(byte)0xFF;
		
		// Both stay 0 when the device row is missing, so the name fields in the buffer are then
		// empty.
		int DN_len=0,DIN_len=0;
		GlobalVar.MimeType="";
		
		if(get_DID_Str==null || "".equals(get_DID_Str))
		{
			return true;
		}
		// Columns are read by index: 1 and 2 are the two length-prefixed names, 3 the admin name,
		// 7 and 8 the key material, 37 the rolling code.
		Cursor Device_cursor=Infos.singleton().W_db_Open("Run","SELECT * " +
				"FROM tbDeviceList  where DID_Str=? ",new String[]{get_DID_Str},this,true,null,"");
		Device_cursor.moveToFirst();
		
		int AdminNM_len=16;
		String AdminNM=Device_cursor.getString(3);
		
		if(Device_cursor.getCount()>0)
		{
			byte[] DN_byte=Device_cursor.getString(1).getBytes();
			DN_len=DN_byte.length;
			
			byte[] DIN_byte=Device_cursor.getString(2).getBytes();
			DIN_len=DIN_byte.length;
			AdminNM=String_Byte.GetString(AdminNM, 16);
			
		}
		
		
		
		
		Cursor PRC_cursor=Infos.singleton().W_db_Open("Run","SELECT * FROM tbPRC_TID " +
				" where DID_Str=? ",new String[]{get_DID_Str},this,true,null,"");
		PRC_cursor.moveToFirst();

		Cursor Security_cursor=Infos.singleton().W_db_Open("Run","SELECT * FROM tbSecurity",
				null,this,true,null,"");
		Security_cursor.moveToFirst();
		byte[] FID=new byte[0];
		if(Security_cursor.getCount()!=0)
		{
			 FID=Security_cursor.getBlob(1);
		}
		if(PRC_cursor.getCount()>0)
		{
			
			int len=PRC_cursor.getBlob(1).length+PRC_cursor.getBlob(2).length+PRC_cursor.getBlob(3).length+
					PRC_cursor.getBlob(4).length+Security_cursor.getBlob(1).length+16+16;
			
			// Example: with 16-byte blobs 1 to 3 and FID, a 2-byte blob 4, DN_len 4 and DIN_len 6,
			// len is 98 and the array holds 216 bytes, while the last written index is 214, the
			// end of the 48-byte credential.
			GlobalVar.PreparePRC_TID=new byte[len+4+DN_len+DIN_len+AdminNM_len+4+16+4+16+48];
			
			for(int i1=0;i1<16;i1++)
			{
				GlobalVar.PreparePRC_TID[i1]=PRC_cursor.getBlob(1)[i1];	
			}
			for(int i1=0;i1<16;i1++)
			{
				GlobalVar.PreparePRC_TID[i1+16]=PRC_cursor.getBlob(2)[i1];	
			}
			for(int i1=0;i1<16;i1++)
			{
				GlobalVar.PreparePRC_TID[i1+32]=PRC_cursor.getBlob(3)[i1];	
			}
			
			// The TID's number is the low byte of blob 4 (stored as 0, SN). Offset 49 holds the 0xFF
			// end byte that closes the fixed 50-byte head.
			GlobalVar.PreparePRC_TID[48]=PRC_cursor.getBlob(4)[1];
			GlobalVar.PreparePRC_TID[49]=EndByte[0];
			
			
			// Each name is stored as a one-byte length followed by its bytes, so every later
			// offset shifts by DN_len+DIN_len.
			GlobalVar.PreparePRC_TID[50]=(byte)DN_len;
			for(int i3=0;i3<DN_len;i3++)
			{
				GlobalVar.PreparePRC_TID[i3+51]=Device_cursor.getString(1).getBytes()[i3];	
			}
			
			
			GlobalVar.PreparePRC_TID[DN_len+51]=(byte)DIN_len;
			for(int i3=0;i3<DIN_len;i3++)
			{
				GlobalVar.PreparePRC_TID[i3+52+DN_len]=Device_cursor.getString(2).getBytes()[i3];	
			}
			
			
			for(int a=0;a<16;a++)
			{
				GlobalVar.PreparePRC_TID[a+52+DN_len+DIN_len]=FID[a];	
			}
			
			GlobalVar.PreparePRC_TID[DN_len+68+DIN_len]=(byte)AdminNM_len;
			// The loop reads 16 bytes, so it depends on String_Byte.GetString returning at least
			// 16 bytes for AdminNM.
			for(int i3=0;i3<AdminNM_len;i3++)
			{
				GlobalVar.PreparePRC_TID[i3+69+DN_len+DIN_len]=AdminNM.getBytes()[i3];	
			}
			
			//Security rolling code
			byte[] rolling_byte=String_Byte.IntToBytes(Device_cursor.getInt(37));
			for(int i3=0;i3<4;i3++)
			{
				// 85-16+AdminNM_len is 85 with AdminNM_len fixed at 16, so the 4 rolling-code
				// bytes follow the admin name directly.
				GlobalVar.PreparePRC_TID[i3+85-16+DN_len+DIN_len+AdminNM_len]=rolling_byte[i3];	
			}
			
			//回覆Master自己的Access Right
			byte[] RandomKey=Device_cursor.getBlob(7);
			
			
			// AdminKey comes from AES_Decrypt of column 8 together with the first 16 bytes of
			// Call_SSL.GetSID over the SIM number and column 7; it then encrypts the access right
			// and, for protocol 5 and up, decrypts the TID key.
			byte[] Pair_RandomSimNO= java.util.Arrays.copyOf(Call_SSL.GetSID(GlobalVar.simNum,RandomKey), 16);
			byte[] AdminKey=AESencrypt.AES_Decrypt(Pair_RandomSimNO, Device_cursor.getBlob(8));                                  

			byte[] AccessRight_Pad=new byte[16];
			if(AccessRight.temp_AccessData==null)
			{
				AccessRight.temp_AccessData=AccessRight.Std_AccessData;
			}
			// The right is copied before first_time can clear temp_AccessData, so this build still
			// uses it.
			for(int i=0;i<16;i++)
			{
				AccessRight_Pad[i]=AccessRight.temp_AccessData[i];
			}
			
	    	if(first_time)
	    	{
	    		AccessRight.temp_AccessData=null;
	    	}
			
			byte[] AccessCode=java.util.Arrays.copyOf(AESencrypt.AES_encrypt(AccessRight_Pad, AdminKey), 16);
			for(int a=0;a<16;a++)
			{
				GlobalVar.PreparePRC_TID[a+3+70+DN_len+DIN_len+AdminNM_len]=AccessCode[a];	
			}

			for(int a=0;a<16;a++)
			{
				GlobalVar.PreparePRC_TID[a+3+70+DN_len+DIN_len+AdminNM_len+16]=AccessRight_Pad[a];	
			}	
			String AccessCode_Str=String_Byte.bytArrayToHex_Split(AccessCode);
			file_stream.writeText_continue("Info","TID.txt","EnAccessRight: "+AccessCode_Str+"\n",true);
			
			//CommSN (4 bytes)
			int CommSN=mInfos.getCommSN(get_DID_Str);
			// Example: a stored value of 7 puts 8 in the buffer, and the update below writes 8
			// back, so the next build sends 9.
			CommSN=CommSN+1;
			byte[] CommSN_byte=String_Byte.IntToBytes(CommSN);
			for(int i3=0;i3<4;i3++)
			{
				GlobalVar.PreparePRC_TID[i3+3+70+DN_len+DIN_len+AdminNM_len+32]=CommSN_byte[i3];	
			}
			
			int Now_CommSN=mInfos.getCommSN(get_DID_Str)+1;
			ContentValues data_client = new ContentValues();
			data_client.put("CommSeq_SN",Now_CommSN);
			Infos.singleton().W_db_Open("Update","DID_Str= ?",new String[]{get_DID_Str},
					this,false,data_client,"tbDeviceList");
			
			for(int a=0;a<16;a++)
			{
				GlobalVar.PreparePRC_TID[a+3+70+DN_len+DIN_len+AdminNM_len+32+4]=FID[a];	
			}
			
			for(int a=0;a<16;a++)
			{
				GlobalVar.PreparePRC_TID[a+3+70+DN_len+DIN_len+AdminNM_len+32+4+16]=EndCode[a];	
			}
		

			String_Byte.bytArrayToHex_Split(PRC_cursor.getBlob(4));
			String_Byte.bytArrayToHex_Split(PRC_cursor.getBlob(2));
			String_Byte.bytArrayToHex_Split(PRC_cursor.getBlob(3));
			
			//將Master的 Mime Type 放入Global Variable
			Cursor cursor_device = Infos.singleton().W_db_Open("Run","SELECT MimeType FROM tbDeviceList where DID_Str=?",
					new String[]{get_DID_Str},this,true,null,"");
			cursor_device.moveToFirst();	
			if(cursor_device.getCount()>0)
			{
				String DID_MiType=cursor_device.getString(0);
				API_MimeTypeParse.ParseMimeType(DID_MiType, get_DID_Str, this);
			}
			cursor_device.close();	

			
			// The check follows ParseMimeType on the device's stored MimeType column.
			if(GlobalVar.DeviceProtocol>=5)
			{
				byte[] S_TID_Key=PRC_cursor.getBlob(2);	
				byte[] TID_Key=NDKactivity.CallAesDecrypt(AdminKey, S_TID_Key);
				
				byte[] Credential=CredentialData(AccessRight_Pad,TID_Key,null,get_DID_Str,mInfos);
				byte[] En_CredentialDate=java.util.Arrays.copyOf(AESencrypt.AES_encrypt(Credential, AdminKey),48);
				
				for(int a=0;a<48;a++)
				{
					// DN_len+DIN_len+AdminNM_len+141 is the byte right after the 16-byte end code,
					// so the 48-byte encrypted credential closes the buffer.
					GlobalVar.PreparePRC_TID[DN_len+DIN_len+AdminNM_len+141+a]=En_CredentialDate[a];
				}
				
				SecureRandom sr = new SecureRandom();
				byte[] PRC_Random=new byte[16];
				sr.nextBytes(PRC_Random);
				byte[] TID_S2=AESencrypt.AES_encrypt(TID_Key, PRC_Random);

				// Overwrites bytes 16 to 47, which first held blobs 2 and 3, with TID_S2 and then
				// the plain random value that produced it.
				for(int a=0;a<16;a++)
				{
					GlobalVar.PreparePRC_TID[a+16]=TID_S2[a];	
					
				}
				for(int a=0;a<16;a++)
				{
					GlobalVar.PreparePRC_TID[a+32]=PRC_Random[a];	
				}
			}			
			
			
			
		}
		else
		{
			return false;
		}
			
		// These closes run only on the true path; returning false at the else skips them.
		Device_cursor.close();		
		PRC_cursor.close();
		Security_cursor.close();
			
		
		return true;
	}
	
    public void onAccessRight()
    {
    	AccessData data=null;
    	// From now on each buffer build keeps the chosen access right in temp_AccessData instead
    	// of clearing it.
    	first_time=false;
    	 
    	if(AccessRight.temp_AccessData!=null)
    	{
    		data= AccessRight.ToAccessData(AccessRight.temp_AccessData);
    	}
    	
    	Intent i = new Intent(P2P_Activity.this,AccessRightActivity.class);
		if(AccessRight.temp_AccessData!=null)
		{
			i.putExtra("ACCESS_DATA", data);
		}
		
		i.putExtra("access_mode", 3);
		// Request code 0 matches the case in onActivityResult that saves the right and rebuilds
		// the buffer.
		startActivityForResult(i, 0);
		
    }
    
	/**
	 * Lays out CommSN(4), the 16-byte key and the access right, ordered by protocol, then a 2-byte
	 * CRC, and zero-pads to a multiple of 16 bytes; FID is used only when TID_Key is null.
	 */
	public static byte[] CredentialData(byte[] AccessInput,byte[] TID_Key,byte[] FID,String DID_Str,Infos mInfos)
	{
		//先轉Credential Data
		int DataLen=AccessInput.length+4+16+2;
		int PaddingLen=0;
		// Example: a 16-byte access right gives 16+4+16+2 = 38, rounded up to 48 with 10 padding
		// bytes; a 10-byte right gives exactly 32 and no padding.
		if(DataLen%16>0)
		{
			int tempLen=DataLen;
			DataLen=( (int)(DataLen/16)+1)*16;
			PaddingLen=DataLen-tempLen;
		}
		
		byte[] CredentialData=new byte[DataLen];
		// Reads the count again, so a call after Pass_PRC_TID_toClient's update gets the advanced
		// value.
		int CommSN=mInfos.getCommSN(DID_Str);
		byte[] CommSN_byte=String_Byte.IntToBytes(CommSN);
		for(int j=0;j<4;j++)
		{
			CredentialData[j]=CommSN_byte[j];
		}
		
		try {
			mInfos.getDID_FID_Key(DID_Str);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		ParamConvert Param_Obj= new ParamConvert(MyApp.mContext);
		// Protocol 07 puts the key at offset 4 and the access right at 20; otherwise the access
		// right starts at 4 and the key follows it, which gives the same offsets only for a
		// 16-byte right.
		if(Param_Obj.IsProtocol_07(DID_Str))
		{
			if(TID_Key!=null)
	    	{
				for(int a=0;a<16;a++)    
				{
					CredentialData[ a+4]=TID_Key[a];	
				}
	    	}
			else
			{
				for(int a=0;a<16;a++)    
				{
					CredentialData[ a+4]=FID[a];	
				}
			}
			

			//access right
			for(int a=0;a<AccessInput.length;a++)
			{
				CredentialData[ a+4+16]=AccessInput[a];	
			}

	    	
 		}
		else
 		{
 			for(int a=0;a<AccessInput.length;a++)
			{
				CredentialData[ a+4]=AccessInput[a];	
			}
 			
 			if(TID_Key!=null)
 			{
	 			for(int a=0;a<16;a++)     //TID-Key
				{
		    		CredentialData[ a+4+AccessInput.length]=TID_Key[a];	
				}
 			}
 			else
 			{
 				for(int a=0;a<16;a++)
				{
		    		CredentialData[ a+4+AccessInput.length]=FID[a];	
				}
 			}
 		}
		
	 	// The CRC covers CommSN, key and access right, everything before the CRC slot, and is
	 	// written at 20+AccessInput.length.
	 	byte[] CombineCode=new byte[AccessInput.length+20];
		for(int a=0;a<CombineCode.length;a++)
		{
			CombineCode[a]=CredentialData[a];
		}
		
		byte[] CRC_Code=NDKactivity.CallCRC(CombineCode);
		
		// A new byte array holds 0, so each padding byte is zero.
		byte[] Padding=new byte[1];
		for(int j=0;j<2;j++)
		{
			CredentialData[ j+4+AccessInput.length+16]=CRC_Code[j];
		}
		
		for(int j=0;j<PaddingLen;j++)
		{
			CredentialData[ j+2+4+AccessInput.length+16]=Padding[0];
		}
		return CredentialData;
	}

	/**
	 * Takes the 16-byte key from bytes 4 to 19 of the decrypted temp_Credential in tbClientList
	 * for the DID and FID pair, then builds a credential with it.
	 */
	public static byte[] TID_Credential(byte[] AccessCode,String DID_Str,String FID_Str,Infos mInfos)
	{
		byte[] DID_FID_key=null;
		try {
			DID_FID_key=mInfos.getDID_FID_Key(DID_Str);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		byte[] TID_transfer_Key=new byte[16];
		Cursor cursor=Infos.singleton().W_db_Open("Run","SELECT temp_Credential FROM tbClientList where DID_Str=? and FID_Str=?",new String[]{DID_Str,FID_Str},MyApp.mContext,true,null,"");
		// When no row matches or the blob is null, TID_transfer_Key stays as allocated and is
		// still passed to CredentialData.
		if(cursor.getCount()>0)
		{
			cursor.moveToFirst();
    		if(cursor.getBlob(0)!=null)
    		{
    			byte[] Temp_data=NDKactivity.CallAesDecrypt(DID_FID_key, cursor.getBlob(0));
    			for(int i9=0;i9<16;i9++)
    			{
    				TID_transfer_Key[i9]=Temp_data[i9+4];//[0000].[FIDPair_TID]
    			}
    		}		    			
		}				
		cursor.close();
		byte[] CredentialData=CredentialData(AccessCode,TID_transfer_Key,null,DID_Str,mInfos);
		return CredentialData;
	}
}

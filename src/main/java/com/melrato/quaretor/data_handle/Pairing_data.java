/*
 * Builds the records a phone exchanges with a lock while pairing over BLE, and stores the result
 * in the local database. Pairing_BLE stamps the current time and returns the Pairing_In record
 * from PairingIn, which draws a random code. blePairingRespose parses the lock's reply, keeps its
 * keys, DID and sequence data in static fields, and writes device, client and log rows.
 * Pair_Finish builds the closing record, and blePairFinishParse reads the lock's final status and
 * updates the stored rows and the UI. The steps share static fields: Pairing_BLE must run first,
 * and only one pairing can be in progress at a time.
 */
package com.melrato.quaretor.data_handle;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.nfc.tech.IsoDep;
import android.os.Message;

import quaretor.server.time_zone.time_zone_handle;
import quaretor.server.xml.ParamConvert;
import quaretor.wifi.comm.getAgen;

import com.melrato.quaretor.ParseAdvertise;
import com.melrato.quaretor.PureControl;
import com.melrato.quaretor.adjustProtocol.adjust_protocol;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.lime.MyApp;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_UpdateAccount;
import com.melrato.keybutler.ota.storage.Infos;

import general.ssl.nfc.Call_SSL;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import nfc.api.API_General_Fun;
import nfc.api.API_SHA204;
import nfc.api.AccessRight_4byte;
import nfc.api.GlobalVar;
import nfc.api.IdoDep_Access;
import nfc.api.MimeTypeWrape;
import nfc.api.TransferDB;
import nfc.api.general_fun.String_Byte;
import nfc.ndk.fun.NDKactivity;
import nfc.ota.ClaimLock;

public class Pairing_data {
	/**
	 * Pair_DID, Pair_DID_FID_SN, Pair_RandomKey and Pair_RandomSimNO are filled by
	 * blePairingRespose and then written to the device and client lists.
	 */
	private static byte[] Pair_DID = new byte[16];
	private static byte[] Pair_DID_FID_Key = new byte[16] ;
	private static byte[] Pair_DID_FID_SN = new byte[1];
	private static byte[] Pair_RandomSimNO = new byte[16];
	private static byte[] Pair_RandomKey = new byte[16];
	public static byte[] SDID_FID_Key = new byte[16];
	public static byte[] Auth_Challenge2 = new byte[16];
	public static byte[] FW_Version = new byte[16];
	public static int intRolling = 0;
	public static byte[] Pair_response_time = new byte[4]; // system
	public static byte[] auth_time = new byte[4];// lock time
	public static long LogTime[] = new long[1];
	public static byte[] DeviceNM = new byte[16];
	public static byte[] PowerValue = new byte[1];
	public static byte[] AccessCode = new byte[16];
	public static int LogState;

	/**
	 * SeqHashKey and Seq_NO are copied out of the lock's reply. OriginalCode is the random code
	 * drawn by PairingIn and passed to the native response parser. NewLongTime and newTime hold
	 * the pairing instant in milliseconds and as 4 bytes of seconds.
	 */
	private static byte[] SeqHashKey = new byte[16];
	private  static byte[] OriginalCode = new byte[16];
	private static byte[] Seq_NO=new byte[4];
	private static long NewLongTime ;
	private static byte[] newTime;

	public static byte[] Pairing_BLE(String Input_DIN,String InputDN,IsoDep myCard,Context mContext)throws Exception {
		// Apostrophes in the device name become spaces before the name is padded and sent.
		InputDN=InputDN.replace("'", " ");
		String timesql = "SELECT UseNM FROM tbParam";
		Cursor SafeCursor = Infos.singleton().W_db_Open("Run", timesql, null,mContext,true,null,"");
		// Assumes tbParam has at least one row; on an empty table getString on the cursor throws.
		SafeCursor.moveToFirst();
		String DIN=String_Byte.GetByte(Input_DIN, 16);
		String DN = String_Byte.GetByte(InputDN, 16);
		String UserNM = String_Byte.GetByte(SafeCursor.getString(0), 16);
		GlobalVar.ErrorStatus="";	
		byte[] DIN_byte,DN_byte,UserNM_byte;

		// An empty DIN is replaced by a fixed 16-character default, so the 16-byte copy in
		// PairingIn always has data.
		if (DIN.trim().equals(""))
		{DIN = "odinodinodinodin";}
		DIN_byte = DIN.getBytes();DN_byte = DN.getBytes();UserNM_byte = UserNM.getBytes();
		// An empty name falls back to "NLock1" padded to 16 bytes, and DN_byte is refreshed only
		// in that branch.
		if (!DN.trim().equals(""))
		{DN=String_Byte.GetByte(DN.trim(), 16);}
		else
		{ DN=String_Byte.GetByte("NLock1", 16);DN_byte=DN.getBytes();}
		// This one instant feeds both the 4-byte seconds field of Pairing_In and NewLongTime,
		// which Pair_Finish uses for its DST check and blePairingRespose uses as the join and log
		// time. For example, 5,000 ms becomes 5 seconds.
		NewLongTime = System.currentTimeMillis();
		int ntime = (int) (NewLongTime / 1000);
		newTime = String_Byte.IntToBytes(ntime);
		String DataHex = String_Byte.bytArrayToHex(newTime);
		// ***************NDK 組序列
		byte[] NDK_OUT= NDKactivity.CallPairingIn(DIN_byte,DN_byte,UserNM_byte);	

		byte[] SeqCode = PairingIn(DIN_byte,DN_byte,UserNM_byte);
		return SeqCode;
	
	}

	/**
	 * Packs a 100-byte payload: DIN at 0-15, DN at 16-31, FID at 32-47, seconds at 48-51, user
	 * name at 52-67, App_Key_Seed at 68-83 and the random code at 84-99. Each input needs at least
	 * 16 bytes, and newTime must already be set by Pairing_BLE.
	 */
	public static byte[] PairingIn(byte[] DIN_byte,byte[] DN_byte,byte[] UserNM_byte)throws Exception{
		int data_Len = 100;
		byte[] DataByte;
		DataByte = new byte[data_Len];
		SecureRandom sr = new SecureRandom();
		// A fresh random code is drawn for each pairing and kept statically, because
		// blePairingRespose hands it to the native parser.
		sr.nextBytes(OriginalCode); // generate 16byte random
		String FID_Str = Infos.singleton().getFid();
		byte[] FID = String_Byte.HextoByteArray(FID_Str);

		int j = 0;
		for (int i = 0; i < 16; i++) {
			DataByte[j] = DIN_byte[i];
			j++;
		}
		for (int i = 0; i < 16; i++) {
			DataByte[j] = DN_byte[i];
			j++;
		}

		for (int i = 0; i < 16; i++) {
			DataByte[j] = FID[i];
			j++;
		}
		for (int i = 0; i < 4; i++) {
			DataByte[j] = newTime[i];
			j++;
		}
		for (int i = 0; i < 16; i++) {
			DataByte[j] = UserNM_byte[i];
			j++;
		}
		for (int i = 0; i < 16; i++) {
			DataByte[j] = API_SHA204.App_Key_Seed[i];
			j++;
		}
		for (int i = 0; i < OriginalCode.length; i++) {
			DataByte[j] = OriginalCode[i];
			j++;
		}

		data_Len=100;
		// For 100 the array is the single byte 0x64. A length of 128 or more would gain a leading
		// zero byte, so element 0 would no longer be the length.
		byte[] data_lenCode =BigInteger.valueOf(data_Len).toByteArray();
		// The header is 0x80, the protocol version byte, the pair 1,1 marking Pairing_In
		// (Pair_Finish uses 1,2), and the payload length.
		byte[] PreCode = {(byte) 0x80, GlobalVar.Protocol_Version[1],
				1, 1, data_lenCode[0]};
		byte[] top_record = IdoDep_Access.NDEF_data(PreCode,
				DataByte); // "Pairing_In"
		return top_record;
	}
	/**
	 * Wraps a 2-byte command code into a record with no payload. It uses the Java MIME prefix or
	 * the native combiner, depending on GlobalVar.UseNDK.
	 */
	public static byte[] NoData_Combine( byte[] ComCode)
	{
		byte[] top_record2;
		if (!GlobalVar.UseNDK) {
			int data_Len = 2;
			byte[] NDEF_precode2 = MimeTypeWrape.MimeTypePrecode(
					GlobalVar.MimeType, data_Len);
			top_record2 = IdoDep_Access.NDEF_data(NDEF_precode2,
					ComCode);

		} else {
			top_record2 = NDKactivity.NoDataCombine(ComCode,GlobalVar.MimeType.getBytes());
		
		}
		return top_record2;
	}
	/**
	 * Builds a 17-byte payload: the flag byte, the time-zone value, 4 bytes of DST start, 4 bytes
	 * of DST end, the DST hour, and the first 6 bytes of the lock's original MAC.
	 */
	public static byte[] Pair_Finish(boolean DST_flag, boolean Netcode_flag,String DID_Str ) {
		byte[] Extra_flag = new byte[1]; // dst and encode
		byte DST_flag_value=0x00;
		byte NetCode_flag_value=0x00;
		if (DST_flag) {
			DST_flag_value= 0x01;
		}
		if (Netcode_flag) {
			NetCode_flag_value = 0x02;
		}
		// For example, both flags true give 0x03, and only Netcode_flag gives 0x02.
		Extra_flag[0] =  (byte) (DST_flag_value | NetCode_flag_value) ;

		time_zone_handle getTimeZone = new time_zone_handle();

		// As read here, bytes 0-3 of DST_Period are the start, 4-7 the end, 8 the switch hour and
		// 9 the DST shift in hours.
		byte[] DST_Period = getTimeZone.getDST_Period("");
		byte DST_hour = DST_Period[8];
		int DST_Effect_Hr = DST_Period[9];
		Calendar calendar_DST = Calendar.getInstance();
		long Newtime = NewLongTime;
		calendar_DST.setTimeInMillis(Newtime);
		boolean IsDST;
		IsDST = getTimeZone.IsInDST(calendar_DST.getTime());
		// The DST shift is added to the zone value only when the pairing instant falls inside DST;
		// otherwise 0 is passed.
		if (IsDST == false) {
			DST_Effect_Hr = 0;
		}
		byte DST_value = getTimeZone.getTimeZone(DST_Effect_Hr);
		int data_Len=17;
		byte[] DataByte = new byte[data_Len];
		byte[] data_lenCode =BigInteger.valueOf(data_Len).toByteArray();
		DataByte[0] = Extra_flag[0];
		DataByte[1] = DST_value;


		byte[] start_DST = new byte[4];
		for (int i = 0; i < 4; i++)
			start_DST[i] = DST_Period[i];
		byte[] end_DST = new byte[4];
		for (int i = 0; i < 4; i++)
			end_DST[i] = DST_Period[i + 4];

		// Needs a stored original MAC, as hex of at least 6 bytes, for DID_Str.
		String OriginalMACID=Infos.singleton().getOriginalMACID(DID_Str);
		byte[] MACID=String_Byte.HextoByteArray(OriginalMACID);
		int j = 2;
		for (int i = 0; i < start_DST.length; i++) {
			DataByte[j] = start_DST[i];
			j++;
		}
		for (int i = 0; i < end_DST.length; i++) {
			DataByte[j] = end_DST[i];
			j++;
		}
		DataByte[j]=DST_hour;
		j++;
		for (int i = 0; i < 6; i++) {
			DataByte[j] = MACID[i];
			j++;
		}

		byte[] PreCode = {(byte) 0x80, GlobalVar.Protocol_Version[1],
				1, 2, data_lenCode[0]};
		byte[] top_record = IdoDep_Access.NDEF_data(PreCode,
				DataByte); // "Pair_Finish"
		return top_record ;

	}	
	/**
	 * Parses the lock's pairing reply and returns the DID as hex. It returns null if the native
	 * parser returns null, if protocol 08 has no login hash, or if the status is 0x07 (ErrorStatus
	 * "WrongDIN") or 0x06 ("NoPairing").
	 */
	public static String blePairingRespose (byte[] GetData, String DN,String DIN,String UserNM,String MACID,String OriginalAddr,Context mContext, ParseAdvertise.Advertise_Str getScanData) {
		byte[] padding= new byte[31];
		String FW_Ver="";

		// new byte from blt
		byte[] new_data= new byte[(GetData.length-5)+padding.length];
		// Drops GetData's 5-byte header and prepends 31 zero bytes, so new_data[k] equals
		// GetData[k-26]. All offsets below refer to new_data.
		byte[] temp_data=new byte [GetData.length-5];
		for (int i=0; i<temp_data.length;i++)
		{temp_data[i] =GetData[i+5];}

		for (int i=0; i<padding.length;i++)
		{new_data[i] =padding[i];}
		for (int i=padding.length,j=0; i<new_data.length;i++,j++)
		{new_data[i] =temp_data[j];}

		//get random_sim
		SecureRandom sr = new SecureRandom();
		// The SIM number comes from Call_SSL.GetSID and is copied to exactly 16 bytes, zero-padded
		// if shorter. If GetSID throws, only the trace is printed and Pair_RandomSimNO keeps its
		// earlier value.
		sr.nextBytes(Pair_RandomKey);
		try {
			Pair_RandomSimNO = Arrays.copyOf(Call_SSL.GetSID(GlobalVar.simNum,Pair_RandomKey),16);
		} catch (Exception e) {
			e.printStackTrace();
		}	
		byte[] All_NDK_Code;
		byte[] RollingNO;
		byte[] Pair_Random_Key;
		ParamConvert mParam= new ParamConvert(mContext);
		boolean Is08 =mParam.IsProtocol_08();
		// There are two reply layouts. Without protocol 08, the hash key is at 129 and the
		// sequence number at 145, with a 1-byte SN. Protocol 08 shifts these by two (131 and 147),
		// adds a firmware version at 95-110, and uses a 2-byte SN.
		if(!Is08) {
			All_NDK_Code = NDKactivity.CallPairingResponse(new_data, Pair_RandomSimNO, API_SHA204.App_Key, OriginalCode, GlobalVar.MimeType.getBytes(),newTime, new byte[] {(byte) 0x01});
			if (All_NDK_Code == null)
				return null;
			for (int i = 0; i < 16; i++) {
				SeqHashKey[i] = new_data[i + 129];
			}
			for (int i = 0; i < 4; i++) {
				Seq_NO[i] = new_data[i + 145];
			}
			Pair_DID_FID_SN[0] = All_NDK_Code[48];
		}else{
			// check hashkey
			if(Infos.singleton().getLogin_Hash("LoginSimpleHash").equals(""))
			{	Request_UpdateAccount r=new Request_UpdateAccount(mContext);
				// Under protocol 08, pairing stops when no login hash is stored: an account update
				// is queued, message 51 goes to the main page, and null is returned.
				PendingRequestMaker maker=PendingRequestMaker.singleton(mContext);
				maker.put(r);

				Message m=new Message();
				m.what=51 ;
				QuaretorMain_1.mMsg.sendMessage(m);
				return null ;
			}
			//get data from jni
			All_NDK_Code = NDKactivity.CallPairingResponse08(new_data, Pair_RandomSimNO, API_SHA204.App_Key, OriginalCode, GlobalVar.MimeType.getBytes(),newTime, new byte[] {(byte) 0x01});
			if (All_NDK_Code == null)
				return null;
			// Insert FW
			byte[] FW_byte= new byte[16];
			for (int i=0;i<16;i++)
			{
				FW_byte[i]=new_data[i+95];
			}
			FW_Ver=new String(FW_byte).trim();

			// get SN
			for (int i = 0; i < 16; i++) {
				SeqHashKey[i] = new_data[i + 131];
			}
			for (int i = 0; i < 4; i++) {
				Seq_NO[i] = new_data[i + 147];
			}

			// The second SN byte is always zero.
			Pair_DID_FID_SN= new byte [2];
			Pair_DID_FID_SN[0]=All_NDK_Code[48];
			Pair_DID_FID_SN[1] = (new byte [1])[0];

		}
		Pair_Random_Key = new byte[16];
		// The native output is laid out as 0-15 SDID_FID_Key, 16-31 DID, 32-47 random key, 48 SN
		// and 49-52 rolling number.
		for (int i = 0; i < 16; i++) {
			SDID_FID_Key[i] = All_NDK_Code[i];
		}
		for (int i = 0; i < 16; i++) {
			Pair_DID[i] = All_NDK_Code[i + 16];
		}
		for (int i = 0; i < 16; i++) {
			Pair_Random_Key[i] = All_NDK_Code[i + 32];
		}
		RollingNO= new byte[4];
		for (int i = 0; i < 4; i++) {
			RollingNO[i] = All_NDK_Code[i + 49];
		}
		intRolling = (int) String_Byte.BytesToInt(RollingNO);

		// The status byte sits three bytes past the MIME type's length. It is checked only after
		// the static fields above are overwritten, so a rejected reply still leaves its values in
		// them.
		if (new_data[GlobalVar.MimeType.length()+3]== (new byte[]{(byte)0x07})[0])
		{                                          
			GlobalVar.ErrorStatus = "WrongDIN";
			return null;
		}
		if (new_data[GlobalVar.MimeType.length()+3]== (new byte[]{(byte)0x06})[0])
		{                                          
			GlobalVar.ErrorStatus = "NoPairing";
			return null;
		}

		// pair success
		String DID_Str=String_Byte.bytArrayToHex(Pair_DID); 
		// Any existing client-lock records for this DID are removed before the new rows are
		// inserted.
		API_General_Fun.DeleteClientLock(Pair_DID,  true,-1,mContext,false); //delete

		// get Feature
		byte[] Cap = getScanData.Capability.get(0);
		String OTA_Lock;
		// Capability bit 0x02 marks OTA and 0x04 marks Wi-Fi. For example, Cap[0]=0x06 sets both
		// to "1", while 0x02 sets only OTA. The first capability entry must exist.
		if ((Cap[0] & 0x02) == 0x02) 
			OTA_Lock="1";
		else
			OTA_Lock="0";
		String Wifi_Lock;
		if ((Cap[0] & 0x04) == 0x04) 
			Wifi_Lock="1";
		else
			Wifi_Lock="0";
		// insert

		int seq_no= (int) String_Byte.BytesToInt(new byte[] {Seq_NO[0],
				Seq_NO[1],Seq_NO[2],Seq_NO[3]});
		// The first 11 characters of MACID are stored as the lock's MAC in the device list and in
		// LockMac.
		String s2=MACID.substring(0, 11);
		String s1=OriginalAddr;
		String FID_Str = Infos.singleton(mContext).getFid();
		byte[] FID_byte=String_Byte.HextoByteArray(FID_Str);
		// The arguments are positional, so their order must match Infos.appendDeviceList exactly.
		// The same holds for appendClientList below.
		Infos.singleton().appendDeviceList(DN.trim(), DIN, UserNM.trim(), GlobalVar.simNum, Pair_DID, Pair_DID_FID_SN, 
				Pair_RandomKey, SDID_FID_Key, "","","","","",""

				,"0", "", "", "", "", "", "", "", "", ""
				,FW_Ver,0,FID_Str,"","","0","","",""
				,"",intRolling,GlobalVar.MimeType,"1",seq_no,"",SeqHashKey,"","1",OTA_Lock,s2,s1
				,"",Wifi_Lock,0,"1","tbDeviceList");

		Infos.singleton().appendClientList(Pair_DID, DN.trim(),
				Pair_DID_FID_SN, UserNM.trim(), "Y", "",NewLongTime, "", "","", "", "",
				FID_byte,FID_Str,	"M",null,null, null, 0L,0L	,"", "" ,"","1"
			    	,0 ,"1", "1", "0" ,"tbClientList"
		);              
		getAgen.getAgent_time(DID_Str,mContext);//call AgentTime

		//Data table
		String sql="DROP TABLE IF EXISTS " + "tbLog_" + DID_Str;                          
		// The DID's log table is dropped and recreated empty, so a re-paired lock starts with no
		// old log rows.
		Infos.singleton().W_db_Open("Delete",sql,null,mContext,false,null,"");                                       
		sql = TransferDB.CreateLog_sql;
		StringBuilder localStringBuilder = new StringBuilder();
		localStringBuilder.append("Create table IF not EXISTS tbLog_" + DID_Str +sql);                            

		Infos.singleton().W_db_Open("Create",localStringBuilder.toString(),null,mContext,false,null,"");

		// The pairing event is logged with state 11 at the pairing instant.
		LogState = 11;
		LogTime[0] = NewLongTime;
		Infos.singleton().appendLog(LogTime[0], UserNM.trim(),LogState,Pair_DID, FID_Str,-2, "", "","0" ,"tbLog");


		// LockMac's three lists are parallel and must grow together. blePairFinishParse later
		// finds this DID and sets its type to "0".
		MyApp.LockMac.DID_Str.add(DID_Str);           
		MyApp.LockMac.MAC_Addr.add(s2);                             
		MyApp.LockMac.TYPE.add("");    
		s1 = String_Byte.bytArrayToHex(Pair_DID);
		return s1 ;
	}
	public static void blePairFinishParse (byte[] GetData, String DID_Str,Context mContext)
	{
		// A status of 0x08 or 0x00 means success, and 0x08 also marks the phone as a client. Any
		// other value sets "Pair_Fail".
		byte[] GetData_un = adjust_protocol.NFCtoBLE(GetData);
		if ((GetData_un[GlobalVar.MimeType.length()+3] == (new byte[] { (byte) 0x08 })[0])||
			(GetData_un[GlobalVar.MimeType.length()+3] == (new byte[1])[0])) {
			ContentValues DeviceCon = new ContentValues();
			DeviceCon.put("HideLock", "1");
			if (GetData_un[GlobalVar.MimeType.length()+3] == (new byte[] { (byte) 0x08 })[0])
			{DeviceCon.put("PhoneClient", "1");}
			
			Infos.singleton().W_db_Open("Update","DID_Str=?", new String[] {DID_Str},mContext,false,DeviceCon,"tbDeviceList");
			DeviceCon.clear();


			// Log rows still marked LogSN -2 are changed to -1.
			DeviceCon.put("LogSN", "-1");
			Infos.singleton().W_db_Open("Update","LogSN='-2'", null,mContext,false,DeviceCon,"tbLog_"+DID_Str);

			GlobalVar.ErrorStatus = "Pairing_OK";
			String LogSQL="select JoinTime from tbClientList where DID_Str=? and (SN_Str='00' or SN_Str='0000')";
			// Assumes a client row with SN '00' or '0000' exists for this DID; otherwise reading
			// the cursor throws.
			Cursor Client_cursor = Infos.singleton().W_db_Open("Run",LogSQL,new String[] {DID_Str},mContext,true,null,"");
			Client_cursor.moveToFirst();
			String pairDate = MyApp.mSDF.format(new Date(Client_cursor.getLong(0)));
			LogSQL="select * from tbLog_"+ DID_Str +" order by SN Desc limit 1 ";
			Cursor Log_cursor = Infos.singleton().W_db_Open("Run",LogSQL,null,mContext,true,null,"");

			Client_cursor.close();
			Log_cursor.close();

		} else {
			GlobalVar.ErrorStatus = "Pair_Fail";
		}

		// The steps from here run after success and failure alike. On a registered account they
		// claim the lock and queue an account update.
		MyApp.ClosePage="pair_done";

		a_API_SetProperty.CheckWifi_Param(DID_Str,mContext);
		Infos mInfos=Infos.singleton(mContext);
		if(mInfos.isRegistered()) {	
			ClaimLock.Prepare_ClaimLock(mContext,true);
			// Update Server login hash
			Request_UpdateAccount r=new Request_UpdateAccount(mContext);
			PendingRequestMaker maker=PendingRequestMaker.singleton(mContext);
			maker.put(r);
		}
		// start pair success
		GlobalVar.Pairing_DID = DID_Str;
		// Relies on blePairingRespose having added this DID to LockMac; if it is absent, indexOf
		// returns -1 and set throws.
		int LockIndex = MyApp.LockMac.DID_Str.indexOf(DID_Str);
		MyApp.LockMac.TYPE.set(LockIndex, "0");
		Message m=new Message();  	 
		m.what = 1 ;
		QuaretorMain_1.mMsg.sendMessage(m);

		PureControl nowPureScan= PureControl.getInstance(MyApp.mContext);
		nowPureScan.AllClear("blePairFinishParse");
	}
	private static void InsertAdmin_AR_4byte (String DID_Str)
	{
		// Appends each access-right entry that AssignedAR returns for 0x0A to this DID, with the
		// current FID and a one-byte zero SN.
		AccessRight_4byte newAR_obj = new AccessRight_4byte();
		AccessRight_4byte.temp_AR_4byte Assign_AR = new AccessRight_4byte.temp_AR_4byte();

		Assign_AR = newAR_obj.AssignedAR((byte) 0x0A);
		String FID_Str=Infos.singleton().getFid();
		for (int r=0;r<Assign_AR.AR_4byte.size();r++)
		{newAR_obj.AppendARfromDevice_OnebyOne(Assign_AR, DID_Str, FID_Str, new byte[1], r);}

	}
	
}

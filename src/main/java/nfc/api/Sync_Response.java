/*
 * Parses a lock's sync reply frame, held in a byte array, and copies it into the app's SQLite
 * tables. It handles the client records the lock reports first, then its event log, then the
 * battery and OTA flags on the device row. Sync_Response1 handles the current layout and passes
 * the frame to Sync_Response08 when ParamConvert reports protocol 08; Sync_Response_Old handles an
 * older layout with three-byte client headers and writes through a raw writable database. Both
 * parsers read the static Context set by the constructor or singleton, so one of those must run
 * first. They also share the static new_FID, ClientUserNM and NowTime buffers and GlobalVar fields
 * such as OffSet, DeviceProtocol and MimeType.
 */
package nfc.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import quaretor.server.xml.ParamConvert;
import quaretor.wifi.comm.getAgen;

import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.ota.storage.Infos;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.ota.OTA_Sync;

/**
 * Every method is static, and the instance exists only to capture a Context, so calling through
 * the instance or through the class behaves the same.
 */
public class Sync_Response{
	
	/**
	 * Every static method uses this Context for database and resource access; each constructor
	 * call overwrites it, while singleton sets it only on its first call.
	 */
	private static Context mContext;
	/**
	 * Holds the instance created by the first singleton call; later calls return it unchanged.
	 */
	private static Sync_Response mInstance=null;
	/**
	 * Scratch buffer for the 16-byte FID of the client being parsed; both parsers reallocate it at
	 * the start of a call, so one frame's FID bytes don't carry into the next.
	 */
	private static byte [] new_FID = new byte[16];
	/**
	 * Scratch buffer for a client's name bytes; only the first length-byte count of entries is
	 * copied out, so trailing bytes from a longer earlier name in the same frame never enter a
	 * name string.
	 */
	private static byte [] ClientUserNM = new byte[16];
	/**
	 * One-element array so other code can read the time, in milliseconds, of the last log record
	 * either parser processed.
	 */
	public static long NowTime[] = new long[1];
	
	/**
	 * The Context is stored statically, not per instance, so every static parser can reach it.
	 */
	public Sync_Response(Context context){
		mContext=context;
	}
	//===========================================
	public static Sync_Response singleton(Context context)
	{
		// Lazy creation: once mInstance is set, a Context passed on a later call is ignored.
		if(mInstance==null)
		{
			mInstance=new Sync_Response(context);
		}
		return mInstance;
	}
	//===========================================	
	public static int Get_SN_Addr(byte Code[]){
		int LastLogSN=0;
		// Only the last of the four bytes is filled, so the index comes from a single frame byte.
		byte StartSN_IndexAddr[]=new byte[4];
		StartSN_IndexAddr[3]=Code[GlobalVar.OffSet+20];
		int SN_AddrInt = (int)String_Byte.BytesToInt(StartSN_IndexAddr);
		if(SN_AddrInt>0){
			byte StartLogSN[] = new byte[] {Code[SN_AddrInt+18+GlobalVar.OffSet], Code[SN_AddrInt+19+GlobalVar.OffSet], Code[SN_AddrInt+20+GlobalVar.OffSet], Code[SN_AddrInt+21+GlobalVar.OffSet]};
			// The log count is the single byte at OffSet+19, the same byte both parsers read as
			// LogQty.
			byte [] LogQtyBB = new byte[]{0, 0};
			LogQtyBB[1] = Code[GlobalVar.OffSet+19];
			int LogQty = String_Byte.convertByteToInt(LogQtyBB);
			int test = (int)String_Byte.BytesToInt(StartLogSN);
			file_stream.writeText_continue("Info", "Input.txt", "LogSN : "+Integer.toString(test)+"\n", true);
			// The start serial plus LogQty minus one is the newest entry's serial; for example,
			// start 100 with 5 logs gives 104.
			LastLogSN = (int)String_Byte.BytesToInt(StartLogSN) + LogQty -1;
		}
		return LastLogSN;
	}
	
	//===========================================	
	public static boolean Sync_Response1(byte Code[], byte NowDID [], String JoinTime, boolean Return_Log, int CodeOffSet) throws Exception{

		// ParamConvert is built from mContext, so a Sync_Response must have been constructed
		// before this call.
		boolean Is08 = (new ParamConvert(mContext)).IsProtocol_08();
		if(Is08){
			// The 08 parser's result is discarded, and none of the code below runs for protocol
			// 08.
			Sync_Response08.Sync_Response1(Code, NowDID, JoinTime, Return_Log, CodeOffSet);
		}
		else{
			// this protocol always uses a fixed frame offset
			CodeOffSet = 14;
			// GlobalVar.OffSet is set as well because the header reads below and Get_SN_Addr index
			// through it, while the client and log reads index through CodeOffSet, so both must
			// hold 14.
			GlobalVar.OffSet = 14;	
			SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss hh");

	    	StringBuilder EventCode = new StringBuilder();
	        // DID_Str and NowDID_Str, set below, hold the same hex string, and both serve as the
	        // device key in every table.
	        String DID_Str = String_Byte.bytArrayToHex(NowDID);
	        
	        file_stream.writeText_continue("Info", "LogSN.txt", "CodeOffSet : "+Integer.toString(CodeOffSet)+"\n", true);
	    	Cursor W_cursor;
	        long long_cardTime = 0;
	        //====================New Device working===============================================

			String NowDID_Str = String_Byte.bytArrayToHex(NowDID);
			Cursor Log_cursor = Infos.singleton().W_db_Open("Run", "SELECT DeviceNM FROM tbDeviceList where DID_Str= ?", new String[]{NowDID_Str}, mContext, true, null, "");
			Log_cursor.moveToFirst();
			Log_cursor.close();

			// The newest tbLog row for this device by EventTime supplies long_cardTime, the
			// fallback timestamp for log records that arrive with a zero time.
			Log_cursor = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbLog where DID_Str= ? order by EventTime Desc ", new String[]{NowDID_Str}, mContext, true, null, "");
			Log_cursor.moveToFirst();  
			
			// A time stored as the text "0" is skipped, so the fallback is not taken from it; with
			// no rows, long_cardTime stays 0.
			if(Log_cursor.getCount()>0 && (!Log_cursor.getString(1).equals("0") && !Log_cursor.getString(1).substring(0,3).equals("1970"))){
	        	long_cardTime = Long.valueOf(Log_cursor.getString(1));
	    	}
			Log_cursor.close();

	        //====================New Device working===============================================
	        int ClientQty = (int)(Code[GlobalVar.OffSet+18]);
	        byte LogQtyBB []= new byte[]{0, 0};
			LogQtyBB[1] = Code[GlobalVar.OffSet+19];
	        int LogQty = String_Byte.convertByteToInt(LogQtyBB);
	        byte[] DID_FID_SN_Changed= new byte[1];
	        byte[] Entry_ctrl_byte= new byte[1];
	        byte[] Entry_ctrl_byte1= new byte[1];
	        byte[] Mask= new byte[1];
	        byte[] Mask1= new byte[1];
	        // One 16-byte row per log record, enough even if every record is a blacklist event
	        // carrying an FID.
	        byte Black_FID[][] =new byte[LogQty][16];
	        byte [] ClientUserNM_len = new byte[1];
	        // bit7 holds 2^6 = 64; a client record carries a body only when both Mask and
	        // Entry_ctrl have this bit.
	        int bit7 = (int)Math.pow(2,6);
	        // Indexed by client position i, so it holds FIDs for up to 16 clients.
	        String [] new_FID_Str =  new String[16];
	        // Running count of client body bytes already consumed; it is added to every client
	        // offset, so each header is found past the bodies of the clients before it, and
	        // afterwards it becomes the start of the log area.
	        int total_len=0;
	        
	        String NickNM = "";
			Cursor Client_cursor = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbClientList where DID_Str=? and (SN_Str=? or SN_Str=?)", 
					                            new String[]{NowDID_Str, "00", "0000"}, mContext, true, null, "");
	    	Client_cursor.moveToFirst();
	    	Client_cursor.close();  
	        // Fresh buffers for each call; see the field comments for why.
	        new_FID = new byte[16];
	        ClientUserNM = new byte[16];
	        // Holds the current client's 16-byte access right for the pre-v7 layout and the v7
	        // layout whose AR_Ver is not 1.
	        byte AccessCode[] = new byte[16];

			// From protocol 7, each client body carries a 4-byte command serial right after the
			// FID, so CommandSN shifts every later field of that body by 4.
			int CommandSN = 0;
			byte[] ClientComSN_byte = new byte[4];
			if(GlobalVar.DeviceProtocol>=0x07)	//protocol_v7
				CommandSN = 4;
	        // Clients are parsed, and the OTA checks after the loop run, only when the frame
	        // reports at least one client and the device protocol is 4 or later.
	        if(ClientQty != 0){
	        	// AR_Ver stays 0 before protocol 7, which sends the suspend update below to
	        	// tbAccessRight.
	        	String AR_Type = "0";
	        	byte AR_Ver = 0;
	        	if(GlobalVar.DeviceProtocol>=0x04){	//protocol_v4
		        	for(int i=0; i<ClientQty; i++){
	            		// Each client has a five-byte header: i*5 skips the earlier headers and
	            		// total_len skips their bodies. For i=0 with total_len 0 and offset 14,
	            		// the header fills Code[35] to Code[39] and the FID starts at Code[40].
	            		DID_FID_SN_Changed[0]=Code[i*5+21+total_len+CodeOffSet];	//	ID NO
	            		Mask[0]=Code[i*5+22+total_len+CodeOffSet];					//  Mask Byte
	    	        	Entry_ctrl_byte[0]	= Code[i*5+23+total_len+CodeOffSet];	//	Entry_ctrl
	    	        	Mask1[0]		= Code[i*5+24+total_len+CodeOffSet];		//	Mask1
	    	        	Entry_ctrl_byte1[0]	= Code[i*5+25+total_len+CodeOffSet];	//Entry_ctrl_byte1
	    	        	// Entry_ctrl bit 2 marks "once" and Entry_ctrl1 bit 4 marks "technician";
	    	        	// once takes precedence, giving AR_Type "1", "2" or "0", which
	    	        	// appendClientList stores.
	    	        	int once = (Entry_ctrl_byte[0]&2);			
	    	        	int	technician = (Entry_ctrl_byte1[0]&4);
	    	        	if(once == 2){ AR_Type = "1"; }  //once
	    	        	else if(technician == 4){ AR_Type= "2"; }  // technician
	    	        	else{ AR_Type = "0"; }
	    	        	// Set when this client's access data counts as current: always for a newly
	    	        	// added client, and for an existing one only when the frame's Seq_NO is at
	    	        	// least the stored client sequence.
	    	        	boolean Accee_Flag = false;
	            		// Without bit 64 in both bytes, nothing past the five-byte header is read
	            		// for this client and total_len does not advance.
	            		if(((Mask[0]&bit7)==bit7) &&   ((Entry_ctrl_byte[0]&bit7)==bit7)){ 	    	//Modify//New
	            			// Bit 1 set in both Mask1 and Entry_ctrl1 makes PhoneType "P".
	            			int bitP = Mask1[0]&1;
	            			int bitP_entry = Entry_ctrl_byte1[0]&1;
	            			String PhoneType = "";
	            			if(bitP==1 && bitP_entry==1){
	            				PhoneType = "P";
	            			}
	    	        		// As named here: bit4 is 1, bit5 is 32 and bit3 is 8.
	    	        		int bit4 = 1;
	    	        		int bit5 = 32;
	    	        		int bit3 = 8;
	    	        		String ClientType = "M";
	    	        		// Entry_ctrl bit 32 gives type "C", otherwise bit 8 gives "P",
	    	        		// otherwise the type is "M"; the result goes to the IsCard column.
	    	        		if((Entry_ctrl_byte[0]&bit5)==bit5){
	    	        			ClientType = "C";
	    	        		}
	    	        		else if((Entry_ctrl_byte[0]&bit3)==bit3){
	    	        			ClientType = "P";
	    	        		}
	    	        		else if (PhoneType.equals("Q")){
	    	        			ClientType = "Q";
	    	        		}
	    	        		else{
	    	        			ClientType = "M";
	    	        		}
	    	        				
	    	        		// The FID is the 16 bytes right after the header, starting at
	    	        		// Code[i*5+26+total_len+CodeOffSet].
	    	        		for(int j=0; j<16; j++){
	    		        		new_FID[j]=Code[i*5+26+j+total_len+CodeOffSet];	    //FID
	    		        	}

							// From protocol 7 the command serial follows the FID, moving the name
							// length byte from +42 to +46.
							if(CommandSN>0){
								for(int k=0; k<4; k++){
									ClientComSN_byte[k] = Code[i*5+42+k+total_len+CodeOffSet];	
								}
							}
	    	        		// A length byte and then that many name bytes; the length also enters
	    	        		// every later offset in this record.
	    	        		ClientUserNM_len[0] = Code[i*5+42+CommandSN+total_len+CodeOffSet]; // ClientName len
	    	        		for(int k=0; k<ClientUserNM_len[0]; k++){
	    	        			ClientUserNM[k]=Code[i*5+43+CommandSN+k+total_len+CodeOffSet];			//ClientName
	    	        		}        		
	    	        		// The hex FID is the client key in every query and update below.
	    	        		new_FID_Str[i] = String_Byte.bytArrayToHex(new_FID);	    //FID_Str setting
	    	        		
	                       	// Id_NO is the one-byte slot number in hex, matched against SN_Str in
	                       	// tbClientList and tbDeleteList.
	                       	String Id_NO = String_Byte.bytArrayToHex(DID_FID_SN_Changed);
	                       	
	                       	AccessRight_4byte newAR_obj = new AccessRight_4byte();
	            			AccessRight_4byte.temp_AR_4byte Feedback_AR = new AccessRight_4byte.temp_AR_4byte();
	            			int AccessLength = 0;
	            			boolean Is40Byte = false;
		        	        int Seq_NO=0;
	            	        // Protocol 7 layout after the name: the AR_Ver byte, the access data,
	            	        // a 4-byte timestamp, then a 4-byte Seq_NO.
	            	        if(GlobalVar.DeviceProtocol>=0x07){	//protocol_v7
	            	        	// nowLen is the index just past the name, where AR_Ver sits.
	            	        	int nowLen = i*5+43+CommandSN+ClientUserNM_len[0]+total_len+CodeOffSet;
	            	        	AR_Ver = Code[nowLen];
	            	        	byte rec1 = Code[nowLen+1];
	            	        	byte rec2 = Code[nowLen+2];
	            	        	byte rec3 = Code[nowLen+3];
	            	        	
			    	        	// AR_Ver 1 carries ten 4-byte access rights, so AccessLength is
			    	        	// 44, counting 4 leading bytes and 40 of rights. They are stored
			    	        	// in tbAccessRight_4byte after the client's old rows there are
			    	        	// deleted.
			    	        	if(AR_Ver == 0x01){
			    	        		Is40Byte = true;
			    	        		AccessLength = 44;
			    	        		//====================Check Table 4byte===============================================
			        	        	Infos.singleton().W_db_Open("Delete", "Delete from tbAccessRight_4byte where DID_Str='"+NowDID_Str+"' and FID_Str='"+new_FID_Str[i]+"'" , null, mContext, false, null, "");
			    	        		
			    	        		// Right j starts at nowLen+4+j*4; for example, j=2 starts at
			    	        		// nowLen+12. Each right is decoded and appended with its index
			    	        		// j.
			    	        		for(int j=0; j<10; j++){
			    	        			byte temp_AR[] = new byte[4]; 
			    	        			for(int k=0; k<4; k++){
				            	        	temp_AR[k] = Code[j*4+k+nowLen+4];
					    	        	}
			    	        			Feedback_AR = newAR_obj.TransferByteToAR(temp_AR);
			    	        			newAR_obj.AppendARfromDevice_OnebyOne_1(Feedback_AR, DID_Str, new_FID_Str[i], DID_FID_SN_Changed, j);
		            	        	}            	        	
	    	        		
			    	        	}
	            	        	else{
			    	        		// Any other AR_Ver carries one 16-byte access right starting
			    	        		// two bytes after nowLen, so AccessLength 18 counts those two
			    	        		// bytes and the 16.
			    	        		AccessLength = 18;
					        		for(int j=0; j<16; j++){
					        			AccessCode[j] =Code[i*5+j+45+CommandSN+ClientUserNM_len[0]+total_len+CodeOffSet];		//AccessRight	    	        		
			    	        		}
			    	        		// the lock's right replaces the client's earlier one, as the 4-byte table's does
			    	        		Infos.singleton().W_db_Open("Delete", "Delete from tbAccessRight where DID_Str=? and FID_Str=?", new String[]{NowDID_Str, new_FID_Str[i]}, mContext, false, null, "");
			    	        		AccessRight.ByteToDBAccess(AccessCode, null, DID_Str, new_FID_Str[i], DID_FID_SN_Changed, "");
			    	        	}			    	        	
		    	        		// The timestamp starts at nowLen+AccessLength, which is nowLen+44
		    	        		// or nowLen+18, right after the access data.
		    	        		byte[] AR_TimeStamp = new byte[4];
		    	        		for(int r=0;r<4;r++)
		    	        		{
		    	        			AR_TimeStamp[r] = Code[i*5+r+43+AccessLength+CommandSN+ClientUserNM_len[0]+total_len+CodeOffSet];	// AR_TimeStamp
		    	        		}
		    	        		int AR_TimeStamp_int = (int)String_Byte.BytesToInt(AR_TimeStamp);
		    	        		// Adding 4 moves AccessLength past the timestamp, so the same
		    	        		// formula finds Seq_NO at nowLen+48 or nowLen+22.
		    	        		AccessLength += 4;
		    	        		
		    	        		byte Seq_NO_byte[]= new byte[4];
		    	        		for(int r=0;r<4;r++)
		    	        		{
		    	        			Seq_NO_byte[r] = Code[i*5+r+43+AccessLength+CommandSN+ClientUserNM_len[0]+total_len+CodeOffSet];	// Seq_NO;  Client SN
		    	        		}
		    	        		// Seq_NO is the lock's sequence number for this client, compared
		    	        		// below with the stored device CommSN and client sequence.
		    	        		Seq_NO = (int)String_Byte.BytesToInt(Seq_NO_byte);

			    	        	// total_len advances by this body's size, 16+1+name+44+4+8 or
			    	        	// 16+1+name+18+4+8; a 5-byte name with AR_Ver 1 adds 16+1+5+44+4+8
			    	        	// = 78.
			    	        	if(Is40Byte==true){				    	        		
		    	        			total_len = total_len +16+1+ClientUserNM_len[0]+ 44 + 4 + 8;
			    	        	}
			    	        	else{
			    	        		total_len = total_len +16+1+ClientUserNM_len[0]+ 16+2 + 4 + 8;
			    	        	}
	    	        		}
	    	        		else{
	    	        			// Before protocol 7 the 16-byte access right follows the name
	    	        			// directly and the 4-byte Seq_NO follows it; CommandSN is 0 here,
	    	        			// so (CommandSN+5)*i equals i*5.
	    	        			for(int j=0; j<16; j++){
					        		AccessCode[j] =Code[(CommandSN+5)*i+j+43+CommandSN+ClientUserNM_len[0]+total_len+CodeOffSet];				//AccessRight
			    	        	}
			    	        	byte Seq_NO_byte[]= new byte[4];
	    	        			for(int r=0;r<4;r++)
			    	        	{
			    	        		Seq_NO_byte[r] = Code[(CommandSN+5)*i+r+43+16+CommandSN+ClientUserNM_len[0]+total_len+CodeOffSet];	// Seq_NO
			    	        	}
			    	        	Seq_NO = (int)String_Byte.BytesToInt(Seq_NO_byte);
			    	        	if(ClientType.equals("P") && GlobalVar.DeviceProtocol >= 0x07)
			    	        	{
				    	        	byte []PWD_len = new byte[1];
			    	        		PWD_len[0]=Code[(CommandSN+5)*i+16+43+CommandSN+ClientUserNM_len[0]+total_len+CodeOffSet];
			    	        		byte []PWD = new byte[PWD_len[0]];
			    	        		for(int r=0;r<4;r++)
				    	        	{
				    	        		PWD[r]	= Code[(CommandSN+5)*i+r+43+16+1+CommandSN+ClientUserNM_len[0]+total_len+CodeOffSet];
				    	        	}
				    	        	byte []PWD_len_byte = new byte[4];
				    	        	PWD_len_byte[3] = PWD_len[0];
				    	        	int PWD_len_int = (int)String_Byte.BytesToInt(PWD_len_byte);
				    	        	total_len = total_len +16+1+ClientUserNM_len[0]+ 16 + 1 + PWD_len_int;
			    	        	}
			    	        	else
			    	        	{				    	        		
			    	        		// Body size here is FID 16, length byte 1, the name, a 16-byte
			    	        		// access right and a 4-byte Seq_NO; a 5-byte name gives
			    	        		// 16+1+5+16+4 = 42.
			    	        		total_len = total_len +16+1+ClientUserNM_len[0]+ 16+4;
			    	        	}	    	        		
	    	        		}
		    	       
		    	        	// The client is looked up by device and FID, and whether a row exists
		    	        	// chooses between the add and update branches below.
		    	        	Client_cursor = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbClientList where DID_Str=? and FID_Str=?", 
		    	        			                                    new String[]{NowDID_Str, new_FID_Str[i]}, mContext, true, null, "");
		                	Client_cursor.moveToFirst();

		                	// Only the reported length is copied, so leftover bytes in the shared
		                	// ClientUserNM buffer stay out of the name; trim then drops
		                	// surrounding whitespace.
		                	byte []GetNameByte = new byte[ClientUserNM_len[0]];
	    	        		for(int k=0; k<ClientUserNM_len[0]; k++){
	    	        			GetNameByte[k] = ClientUserNM[k];
	    	        		}
	    	        		String getName = new String(GetNameByte).trim();
	    	        		NickNM = "";
	    	        		// The nickname is looked up by FID alone, across all devices, so a
	    	        		// nickname set for the same FID on another lock is reused here.
	    	        		Cursor Name_cursor = Infos.singleton().W_db_Open("Run", "SELECT NickNM, FID_Str FROM tbClientList where FID_Str ='"+new_FID_Str[i]+"'" , null, mContext, true, null, "");
		                	if(Name_cursor.getCount()>0){
		                		Name_cursor.moveToFirst();
		                		NickNM = Name_cursor.getString(0);    
		                	}
				        	Name_cursor.close();
				        	
				        	// Mask bit 1 set with Entry_ctrl bit 1 clear removes this slot. The
				        	// slot's client row is deleted, the name goes into tbDeleteList so
				        	// later log records for the slot can still find a name, and
				        	// DeletePureClient runs for the FID.
				        	if((Mask[0]&bit4)==1 && (Entry_ctrl_byte[0]&bit4)==0){
				            	String selectQuery;
				        		selectQuery = "Delete from tbClientList where DID_Str='"+DID_Str+"' and SN_Str='"+Id_NO+"'";
				        		Infos.singleton().W_db_Open("Delete", selectQuery , null, mContext, false, null, "");
								Infos.singleton().appendDeleteList(getName, DID_Str, Id_NO, new_FID_Str[i], "", "tbDeleteList");

								API_General_Fun.DeletePureClient(DID_Str, new_FID_Str[i], mContext);
				        	}
			                else if (Client_cursor.getCount()==0){
			                	
		                		// No row exists for this FID, so the client is new; any row
		                		// already holding the same slot number is deleted first so that
		                		// one slot maps to one client.
		                		GlobalVar.ErrorStatus = "AddNewClient";
				            	Infos.singleton().W_db_Open("Delete", "Delete from tbClientList where DID_Str='"+NowDID_Str+"' and SN_Str='"+Id_NO+"'" , null, mContext, false, null, "");				            				            	
				            	Infos mInfos=Infos.singleton(mContext);
	                			// CommSN becomes the larger of the stored device serial and this
	                			// Seq_NO (stored 7 and Seq_NO 9 give 9) and is written back to
	                			// tbDeviceList below.
	                			int CommSN = mInfos.getCommSN(DID_Str);
	                			mInfos.getClientSeqNObyFID(DID_Str, new_FID_Str[i]);
	                			if(Seq_NO>=CommSN)
	                				CommSN = Seq_NO;
	                			Accee_Flag = true;
				            	Infos.singleton().appendClientList(NowDID, "", DID_FID_SN_Changed, getName, "Y", "", System.currentTimeMillis(),
										"", "", "", "", "", new_FID, new_FID_Str[i], ClientType, null, null, null, 0, 0,
										"", "", "", "1", CommSN, "1", "1", AR_Type, "tbClientList");

				            	// trigger notification dot on channel button
				            	ContentValues data_client = new ContentValues();
				        		data_client.put("Unread", "1");
				        		Infos.singleton().W_db_Open("Update", "DID_Str= ? and (SN_Str='00' or SN_Str='0000')", 
				        				                    new String[]{DID_Str}, mContext, false, data_client, "tbClientList");
				            	
				        		ContentValues data_client1 = new ContentValues();
			        			data_client1.put("CommSeq_SN",  Integer.valueOf(CommSN));
			        			Infos.singleton().W_db_Open("Update", "DID_Str= ?", new String[]{DID_Str}, mContext, false, data_client1, "tbDeviceList");
			    	        	
					        	// Before protocol 7 the client's tbAccessRight rows are replaced
					        	// with the AccessCode parsed above; protocol 7 rights were stored
					        	// during parsing.
					        	if(GlobalVar.DeviceProtocol<0x07){
					        		String SQLStr = "SELECT * from tbAccessRight where DID_Str='' and FID_Str=''";
									Cursor access_cursor = Infos.singleton().W_db_Open("Run", SQLStr , null, mContext, true, null, "");
									Infos.singleton().W_db_Open("Delete", "Delete from tbAccessRight where DID_Str='"+NowDID_Str+"' and FID_Str='"+new_FID_Str[i]+"'" , null, mContext, false, null, "");
					                AccessRight.ByteToDBAccess(AccessCode,new byte[]{}, DID_Str, new_FID_Str[i], DID_FID_SN_Changed, "");
					        		access_cursor.close();
		   	                	}
			                }
			                else{	                			  
                				// Existing client: name, type and device CommSN are refreshed.
                				// Accee_Flag is set only when Seq_NO is at least the stored client
                				// sequence, so a stored 5 and a Seq_NO of 4 leave it false.
                				Infos mInfos = Infos.singleton(mContext);
			                	int CommSN = mInfos.getCommSN(DID_Str);
			                	int ClientSN = mInfos.getClientSeqNObyFID(DID_Str, new_FID_Str[i]);
			                	if(Seq_NO>=CommSN)
			                		CommSN = Seq_NO;
			                	if(Seq_NO>=ClientSN)
			                		Accee_Flag = true;
				            	ContentValues data_client = new ContentValues();
			        			data_client.put("UserName",	getName);
			        			// Nick_UserNM is filled from the lock's name, lowercased, only
			        			// when this FID has no nickname.
			        			if(NickNM.equals(""))
			        				data_client.put("Nick_UserNM", getName.toLowerCase());
				            	data_client.put("IsCard", ClientType);
				            	// A stored type of "Q" in column 17 is written as "M", replacing
				            	// the type from the frame.
				            	if(Client_cursor.getString(17).equals("Q")){
	    	        				data_client.put("IsCard", "M");
	    	        			}
				            	Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str=?", 
				            			                new String[]{DID_Str, new_FID_Str[i]}, mContext, false, data_client, "tbClientList");

				            	data_client.clear();
			        			data_client.put("CommSeq_SN",  Integer.valueOf(CommSN));
			        			Infos.singleton().W_db_Open("Update", "DID_Str= ?", new String[]{DID_Str}, mContext, false, data_client, "tbDeviceList");
			        			
						        {
					        		if(GlobalVar.DeviceProtocol<0x07){
					        			Infos.singleton().W_db_Open("Delete", "Delete from tbAccessRight where DID_Str='"+NowDID_Str+"' and FID_Str='"+new_FID_Str[i]+"'" , null, mContext, false, null, "");
										AccessRight.ByteToDBAccess(AccessCode,new byte[]{}, DID_Str, new_FID_Str[i], DID_FID_SN_Changed, "");
									}
									// Column 13 is the stored slot number. If the lock now reports
									// this FID in another slot, both the FID's row and any row
									// holding the new slot are deleted, and the client is re-added
									// with the new slot and a CommSN recomputed as in the add
									// branch.
									String ExistSN_Str = Client_cursor.getString(13);
	    	        				if(!ExistSN_Str.equals(Id_NO)){
	    	        					Infos.singleton().W_db_Open("Delete", "Delete from tbClientList where DID_Str='"+NowDID_Str+"' and FID_Str='"+new_FID_Str[i]+"'" , null, mContext, false, null, "");
	    	        					Infos.singleton().W_db_Open("Delete", "Delete from tbClientList where DID_Str='"+NowDID_Str+"' and SN_Str='"+Id_NO+"'" , null, mContext, false, null, "");

					            		CommSN = mInfos.getCommSN(DID_Str);
					                	mInfos.getClientSeqNObyFID(DID_Str, new_FID_Str[i]);
					                	if(Seq_NO>=CommSN)
					                		CommSN = Seq_NO;
					                	
						            	Infos.singleton().appendClientList(NowDID, "", DID_FID_SN_Changed, getName, "Y", "", System.currentTimeMillis(),
													"", "", "", "", "", new_FID, new_FID_Str[i], ClientType, null, null, null, 0, 0,
													"", "", "", "1", CommSN, "1", "1", AR_Type, "tbClientList");

						            	// trigger notification dot on channel button
						            	ContentValues data_client1 = new ContentValues();
					        			data_client1.put("Unread", "1");
					        			Infos.singleton().W_db_Open("Update", "DID_Str= ? and (SN_Str='00' or SN_Str='0000')", 
					        					                    new String[]{DID_Str}, mContext, false, data_client1, "tbClientList");
					        			
					        			ContentValues data_client2 = new ContentValues();
			        			        data_client2.put("CommSeq_SN",  Integer.valueOf(CommSN));
			        			        Infos.singleton().W_db_Open("Update", "DID_Str= ?", new String[]{DID_Str}, mContext, false, data_client2, "tbDeviceList");
			    		        	
							        	if(GlobalVar.DeviceProtocol<0x07){
							        		String SQLStr = "SELECT * from tbAccessRight where DID_Str='' and FID_Str=''";
											Cursor access_cursor = Infos.singleton().W_db_Open("Run", SQLStr , null, mContext, true, null, "");
							        		Infos.singleton().W_db_Open("Delete", "Delete from tbAccessRight where DID_Str='"+NowDID_Str+"' and FID_Str='"+new_FID_Str[i]+"'" , null, mContext, false, null, "");					        			
											AccessRight.ByteToDBAccess(AccessCode,new byte[]{}, DID_Str, new_FID_Str[i], DID_FID_SN_Changed, "");											

							        		access_cursor.close();
				   	                	}
	    	        				}
						        }
			                }

	                    	// Mask bit 4 decides whether the frame changes suspension, and
	                    	// Entry_ctrl bit 4 gives the new state, written as AccessStatus on the
	                    	// access-right table and SuspendFlag on the client row. AR_Ver 1
	                    	// updates tbAccessRight_4byte and any other version updates
	                    	// tbAccessRight; with Mask bit 4 clear, neither changes.
	                    	if(AR_Ver==1){
	    					    if((Mask[0]&4)==4 && (Entry_ctrl_byte[0]&4)==4){
	    					    	ContentValues data_device = new ContentValues();
					        		data_device.put("AccessStatus", "1");
					        		Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", 
					        				                    new String[]{DID_Str, new_FID_Str[i]}, mContext, false, data_device, "tbAccessRight_4byte");
					        		data_device.clear();
					        		data_device.put("SuspendFlag", "1");
					        		Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", 
					        				                    new String[]{DID_Str, new_FID_Str[i]}, mContext, false, data_device, "tbClientList");
					            }
					            else if((Mask[0]&4)==4 && (Entry_ctrl_byte[0]&4)==0){
					            	ContentValues data_device = new ContentValues();
					        		data_device.put("AccessStatus", "0");
					        		Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", 
					        				                    new String[]{DID_Str, new_FID_Str[i]}, mContext, false, data_device, "tbAccessRight_4byte");
					        		data_device.clear();
					        		data_device.put("SuspendFlag", "0");
					        		Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", 
					        				                    new String[]{DID_Str, new_FID_Str[i]}, mContext, false, data_device, "tbClientList");
		                    	}
	        		    	}
	                    	else{
	                			if((Mask[0]&4)==4 && (Entry_ctrl_byte[0]&4)==4){
	        	    				ContentValues data_device = new ContentValues();
									data_device.put("AccessStatus", "1");
									Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", 
											                    new String[]{DID_Str, new_FID_Str[i]}, mContext, false, data_device, "tbAccessRight");
									data_device.clear();
					        		data_device.put("SuspendFlag", "1");
					        		Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", 
					        				                    new String[]{DID_Str, new_FID_Str[i]}, mContext, false, data_device, "tbClientList");
	                			}
	        					else if((Mask[0]&4)==4 && (Entry_ctrl_byte[0]&4)==0){
	        						ContentValues data_device = new ContentValues();
									data_device.put("AccessStatus", "0");
									Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", 
											                    new String[]{DID_Str, new_FID_Str[i]}, mContext, false, data_device, "tbAccessRight");
									data_device.clear();
					        		data_device.put("SuspendFlag", "0");
					        		Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", 
					        				                    new String[]{DID_Str, new_FID_Str[i]}, mContext, false, data_device, "tbClientList");
	        					}
							}

						    // With Entry_ctrl bit 1 set, past entries for this FID in the device's
						    // own tbLog_<DID> table are renamed to the nickname, or to the lock's
						    // name when there is none.
						    if((Entry_ctrl_byte[0]&bit4)!=0){
			                	ContentValues data_log = new ContentValues();
					    		if(NickNM.equals("")){
						        	data_log.put("UserNM", getName);
					    		}
					    		else{
					    			data_log.put("UserNM", NickNM);
					    		}
						    	Infos.singleton().W_db_Open("Update", "FID_Str=?", new String[]{new_FID_Str[i]}, mContext, false, data_log, "tbLog_"+DID_Str);
			                }

		                    // Pre-v7 only: InsertAccessDB runs once, with the last client's FID,
		                    // and AccessStatus is forced to 1 when Accee_Flag holds and bit 2 is
		                    // set in both Mask1 and Entry_ctrl1.
		                    if(GlobalVar.DeviceProtocol<0x07){
				        	    if (i==ClientQty-1) {
				        	    	AccessRight.InsertAccessDB(DID_Str, new_FID_Str[i], DID_FID_SN_Changed, mContext);
								}

						    	if(Accee_Flag==true && (Mask1[0]&2)==2 && (Entry_ctrl_byte1[0]&2)==2){
				        			ContentValues data_device = new ContentValues();
						        	data_device.put("AccessStatus", "1");
						        	Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", 
						        			                    new String[]{DID_Str, new_FID_Str[i]}, mContext, false, data_device, "tbAccessRight");
				            	}
						    }	                    
			        	}
		        	}
				        	
			        //check to see if iot device lost admin
			        int RollingNO = Infos.singleton(mContext).getAdminRollingNO(DID_Str);
			        // Both OTA calls run once per frame, after every client record has been
			        // stored, and the admin rolling number read just before is passed to
			        // OTA_Sync_Client.
			        OTA_Sync.OTA_Sync_Client(mContext, DID_Str, RollingNO);
			        //check this device need to be inherited.
			        OTA_Sync.OTA_Check_Inherit(mContext, DID_Str);
	        	}
	        }
			// Width of each client header when locating the log area: 5 when
			// GlobalVar.Protocol_Version is {0x80, 0x04}, otherwise 3.
			int AR_Length = (Arrays.equals(GlobalVar.Protocol_Version, new byte[]{(byte) 0x80, 0x04})) ? 5:3;
	        	
        	// Log area start is 21 header bytes plus client bodies, ClientQty headers and the
        	// 4-byte start serial. Two clients with 138 body bytes and AR_Length 5 give
        	// 21+138+10+4 = 173, so the serial sits at Code[183] to Code[186] and the first log
        	// record at Code[187]. With no clients the start is 25 and the first record is at
        	// Code[39].
        	total_len = 21+total_len+ClientQty*AR_Length+4;	            
        	ContentValues data_cur = new ContentValues();
        	data_cur.put("HideLock", "1");
        	// The device row gets HideLock "1", and this device's tbLog rows with LogSN "-2" are
        	// moved to "-1".
        	Infos.singleton().W_db_Open("Update", "DID_Str=?", new String[]{DID_Str}, mContext, false, data_cur, "tbDeviceList");
        	
    		data_cur.clear();
    		data_cur.put("LogSN", "-1");
    		Infos.singleton().W_db_Open("Update", "DID_Str=? and LogSN='-2'", new String[]{DID_Str}, mContext, false, data_cur, "tbLog");

			file_stream.writeText_continue("Info", "LogSN.txt", "total_len : "+Integer.toString(total_len)+"\n", true);
			file_stream.writeText_continue("Info", "LogSN.txt", "ClientQty : "+Integer.toString(ClientQty)+"\n", true);
			file_stream.writeText_continue("Info", "LogSN.txt", "LogQty : "+Integer.toString(LogQty)+"\n", true);
    		
	    	int RecordLogSN = 0;
	    	int nowStartLogSN = 0;
	    	// The start serial is read only when logs exist and, if clients are present, when the
	    	// frame length reaches the serial's last index; otherwise both serials stay 0.
	    	if(LogQty!=0 && (ClientQty==0 || Code.length>=total_len-1+CodeOffSet)){
		    	byte StartLogSN[] = new byte[4];
	    		StartLogSN[0]=Code[total_len-4+CodeOffSet];
		    	StartLogSN[1]=Code[total_len-3+CodeOffSet];
		    	StartLogSN[2]=Code[total_len-2+CodeOffSet];
		    	StartLogSN[3]=Code[total_len-1+CodeOffSet];
		    	nowStartLogSN = (int)String_Byte.BytesToInt(StartLogSN);
			    // RecordLogSN is the newest serial, and record i is stored as
			    // RecordLogSN-LogQty+i+1, which equals start+i: start 100 with 3 logs gives
			    // RecordLogSN 102 and serials 100, 101, 102.
			    RecordLogSN = (int)String_Byte.BytesToInt(StartLogSN) + LogQty -1;
			}
			file_stream.writeText_continue("Info", "LogSN.txt", "nowStartLogSN : "+Integer.toString(nowStartLogSN)+"\n", true);
			file_stream.writeText_continue("Info", "LogSN.txt", "RecordLogSN : "+Integer.toString(RecordLogSN)+"\n", true);
            byte [] DID_FID_SN_Log = new byte[1];
            long[] LogTime= new long[1];
            byte[] temp_time= new byte[4];
            // The three blacklist event codes, by their names, are GIN_fail, GIN_nonExist and
            // Unkown_Card; Zero holds 0 for the empty-slot test.
            byte[] GIN_fail= new byte[1];
            GIN_fail[0]=0x18;
            byte[] GIN_nonExist= new byte[1];
            GIN_nonExist[0]=0x19;
            byte[] Unkown_Card= new byte[1];
            Unkown_Card[0]=0x1A;
            byte []Zero = new byte[1];
            int LogState, BlackQty = 0;
            // KeepTime carries the previous record's time forward for records that arrive without
            // one.
            long KeepTime = 0;
            boolean ShowADC = false;
            
			file_stream.writeText_continue("Info", "LogSN.txt", "Inside LogQty : "+Integer.toString(LogQty)+"\n", true);
			// The whole frame is appended as hex to TempSync.txt on every call.
			String temp_Str = String_Byte.bytArrayToHex_Split(Code);
			file_stream.writeText_continue("Info", "TempSync.txt", "SyncData: "+temp_Str+"\n", true);
            if(LogQty!=0){
            	// Each log record is 6 bytes at total_len+i*6 past the offset: a slot byte, an
            	// event byte and a 4-byte time in seconds, multiplied below by 1000 into
            	// milliseconds.
            	for(int i=0; i<LogQty; i++){
                	String UserNM = "";
                        	
                	DID_FID_SN_Log[0] = Code[i*6+total_len+CodeOffSet];
                	byte []LogEvent = new byte[4];
                	LogEvent[3] = Code[total_len+1+i*6+CodeOffSet];
                	// event 0x0c is stored as event 0x01
                	if(LogEvent[3]==0x0c)
					{
						LogEvent = new byte[4];
						LogEvent[3] = 0x01;
					}
                	// LogState is the event code as an int, taken after the 0x0c-to-0x01 remap.
                	LogState =(int)( String_Byte.BytesToInt(LogEvent));
                	for(int k=0; k<4; k++){
                		temp_time[k] = Code[total_len+2+i*6+k+CodeOffSet];
	                }
                	LogTime[0] = String_Byte.BytesToInt(temp_time);
                	LogTime[0] = LogTime[0]*1000;

	                byte[] TagTime= new byte[1];
		        	// TagTime[0] is 0, so this tests for a record without a time, which then takes
		        	// the later of long_cardTime and the previous record's time: a card time of
		        	// 500000 and a previous time of 900000 give 900000.
		        	if(LogTime[0]==TagTime[0]){
		        		if(long_cardTime>KeepTime){
		        			LogTime[0] = long_cardTime;
		        		}
		        		else{
		        			LogTime[0] = KeepTime;				        		
		        		}
		        	}
		        	else{
		        		EventCode.append(df.format(new Date(LogTime[0]))+" ");
		        	}
		        	KeepTime =LogTime[0];
		        	        	 
		        	String SN_Str = String_Byte.bytArrayToHex(DID_FID_SN_Log);
		        	//====================New Device working===============================================     	    	   
		        	String selectQuery = "select * from tbClientList where DID_Str=? and SN_Str=?";			
		        	// Resolves the record's slot to a name and FID: a current client row gives
		        	// name column 8, or column 4 when that is empty, and FID column 16.
		        	Client_cursor = Infos.singleton().W_db_Open("Run", selectQuery, new String[]{NowDID_Str, SN_Str}, mContext, true, null, "");
		        	String  Now_FID_Str = "";
		            file_stream.writeText_continue("Info", "LogSN.txt", "SN_Str : "+SN_Str+"\n", true);
		            file_stream.writeText_continue("Info", "LogSN.txt", "total_len: "+Integer.toString(total_len)+", i: "+Integer.toString(i)+", CodeOffSet: "+Integer.toString(CodeOffSet)+"\n" , true);
		            
		        	Client_cursor.moveToFirst();    
			        if(Client_cursor.getCount()>0){
			        	file_stream.writeText_continue("Info", "LogSN.txt", "client_cursor : "+Integer.toString(Client_cursor.getCount())+"\n", true);
			        	// For events 0x0e, 0x16, 0x42 and 0x43 with a nonzero slot, tbDeleteList
			        	// is checked first (name column 1, FID column 4), with tbClientList
			        	// columns 4 and 16 as the fallback.
			        	if(LogEvent[3]!=0x0e && LogEvent[3]!=0x16 && LogEvent[3]!=0x42 && LogEvent[3]!=0x43){
			        			UserNM = Client_cursor.getString(8);
			        			Now_FID_Str = Client_cursor.getString(16);
		                		if(UserNM.equals("")){
		                			UserNM = Client_cursor.getString(4);
		                		}
			        	}
			        	else if(DID_FID_SN_Log[0]!=Zero[0]){
			        		String selectQuery1 = "select * from tbDeleteList where DID_Str=? and SN_Str=?";
			        		Cursor Delete_cursor = Infos.singleton().W_db_Open("Run", selectQuery1, new String[]{NowDID_Str, SN_Str},mContext, true, null, "");
			        		if(Delete_cursor.getCount()>0){
			        			file_stream.writeText_continue("Info", "LogSN.txt", "1st delete_cursor : "+Integer.toString(Delete_cursor.getCount())+"\n", true);
					        	Delete_cursor.moveToFirst();
					        	UserNM = Delete_cursor.getString(1);
					        	Now_FID_Str = Delete_cursor.getString(4);
					        	Delete_cursor.close();
			        		}
			        		else{
			        			String selectQuery2 = "select * from tbClientList where DID_Str=? and SN_Str=?";
			        			Cursor Delete_cursor1 = Infos.singleton().W_db_Open("Run", selectQuery2, new String[]{NowDID_Str, SN_Str},mContext, true, null, "");
			        			Delete_cursor1.moveToFirst();
			        			if(Delete_cursor1.getCount()>0){
			        				file_stream.writeText_continue("Info", "LogSN.txt", "2nd delete_cursor : "+Integer.toString(Delete_cursor1.getCount())+"\n", true);
			        				UserNM = Delete_cursor1.getString(4);
						        	Now_FID_Str = Delete_cursor1.getString(16);
			        			}
			        			Delete_cursor1.close();
			        		}
			        	}				        							        	
			        }
			        else if(DID_FID_SN_Log[0]!=Zero[0]){
			        	String selectQuery1 = "select * from tbDeleteList where DID_Str=? and SN_Str=?";
		        		Cursor Delete_cursor = Infos.singleton().W_db_Open("Run", selectQuery1, new String[]{NowDID_Str, SN_Str},mContext, true, null, "");
		        		if(Delete_cursor.getCount()>0){
		        			Delete_cursor.moveToLast();
		        			file_stream.writeText_continue("Info", "LogSN.txt", "3rd delete_cursor : "+Integer.toString(Delete_cursor.getCount())+"\n", true);
	        				if(LogEvent[3]!=0x16){
	        					UserNM = Delete_cursor.getString(1);
	        				}
		        			Now_FID_Str = Delete_cursor.getString(4);
		        			Delete_cursor.close();
			        	}
			        }
			        Client_cursor.close();

		        	// A blacklist record carries a 16-byte FID right after its 6 bytes; total_len
		        	// grows by 16, so the next record's i*6 offset lands after it.
		        	if(LogEvent[3]==GIN_fail[0] || LogEvent[3]==GIN_nonExist[0] || LogEvent[3]==Unkown_Card[0]){
			        	for(int j=0; j<16; j++){
			        		Black_FID[BlackQty][j]=Code[total_len+6+i*6+j+CodeOffSet];
			        	}	
			        	BlackQty++;                        	
			        	total_len +=16;
			        }
		        	// When no FID was found, the slot hex is stored as the log's FID key.
		        	if(Now_FID_Str.equals(""))
			        	Now_FID_Str = SN_Str;
		        	// Events (byte)129 and 0x0d are not stored.
		        	if(LogEvent[3]!=(byte)129 && LogEvent[3]!=0x0d)
					{
						file_stream.writeText_continue("Info", "LogSN.txt", "LogSN: "+Integer.toString(RecordLogSN-LogQty+i+1)+"\n", true);
						String LogSN_Str = Integer.toString(RecordLogSN-LogQty+i+1);
						// Duplicate check by serial against the device's tbLog_<DID> table, so a
						// record the lock sends again is stored once.
						String SQL_str = "select LogSN from tbLog_"+DID_Str+" where LogSN='"+LogSN_Str+"'";
						Log_cursor = Infos.singleton().W_db_Open("Run", SQL_str, null, mContext, true, null, "");
						
		        		if(Log_cursor.getCount()==0){
		        			Log_cursor.close();
				        	// These event codes are stored without a user name, and 0x20 gets the
				        	// all-clients label from the string resources.
				        	if(LogEvent[3]==0x52 || LogEvent[3]==0x53 ||LogEvent[3]==0x54){
				        		UserNM = "";
				        	}
				        	else if(LogEvent[3]==0x44){
			        			UserNM = "";
			        		}
			        		else if(LogEvent[3]==0x45){
			        			UserNM = "";
			        		}
			        		else if(LogEvent[3]==0x46){
			        			UserNM = "";
			        		}
			        		else if(LogEvent[3]==0x48){
			        			UserNM = "";
			        		}
			        		else if(LogEvent[3]==0x49){
			        			UserNM = "";
			        		}
			        		else if(LogEvent[3]==0x20){
			        			UserNM = mContext.getString(R.string.Tran_log_all_client);
			        		}
		        			if(LogEvent[3]==0x0c){
		        				LogEvent[3] = 0x01;
		        			}
							// The record goes to tbLog with its serial and the current NickNM,
							// which holds the last value set in the client loop above, or is
							// empty.
							Infos.singleton().appendLog(LogTime[0], UserNM, LogState, NowDID, Now_FID_Str, RecordLogSN-LogQty+i+1, NickNM, "", "0", "tbLog");
		        			// Event 0x0e removes the slot's tbDeleteList entries.
		        			if(LogEvent[3]==0x0e){
				        		selectQuery = "Delete from tbDeleteList where DID_Str='"+NowDID_Str+"' and SN_Str='"+SN_Str+"'";					            	
				            	Infos.singleton().W_db_Open("Delete", selectQuery, null, mContext, false, null, "");						                        			
		        			}
		        			ShowADC = true;
			        	}
		        	}
               }
               // NowTime keeps the last record's time, including a fallback time given to a record
               // that had none.
               NowTime[0] = LogTime[0];
            }
               
	        ContentValues data_device = new ContentValues();
	        // Battery level is the top two bits of the byte at MimeType length + 3, a position not
	        // shifted by CodeOffSet: 0 maps to 4, 64 to 3, 128 to 2 and 192 to 1. The mask yields
	        // only these four values, so nowBattery is always 1 to 4 and LowBattery is always
	        // written.
	        int nowBattery = Code[GlobalVar.MimeType.length()+3]&192;
    		if(nowBattery==0)
    			nowBattery = 4;
    		else if(nowBattery==64)
    			nowBattery = 3;
		    else if(nowBattery==128)
			   nowBattery = 2;
		    else if(nowBattery==192)
			   nowBattery = 1;
		    GlobalVar.MK_lowBattery = nowBattery;
		   	        		
		    if(ShowADC==true){
		    	String BatteryInfo = Integer.toString(nowBattery)+", "+Integer.toString(GlobalVar.ADC_Value);
			}

		    // MimeType, LowBattery and OTA_Lock, which mirrors GlobalVar.OTA_Enable as "1" or "0",
		    // go to tbDeviceList in one update.
		    data_device.put("MimeType", GlobalVar.MimeType);

	        if(nowBattery<5){
		    	data_device.put("LowBattery", Integer.toString(nowBattery));
	        }

		    //========================================================================
			if(GlobalVar.OTA_Enable==true){
				data_device.put("OTA_Lock", "1");
			}
			else{
				data_device.put("OTA_Lock", "0");
			}             
			Infos.singleton().W_db_Open("Update", "DID_Str=?", new String[]{DID_Str}, mContext, false, data_device, "tbDeviceList");

			// If the device has no M, O or P client outside the admin slot, PhoneClient is set to
			// "0"; this method never sets it to "1".
			String SQL_str = "select DID_Str from tbClientList where  (IsCard='M' or IsCard='O' or IsCard='P') and (SN_Str<>'00' and SN_Str<>'0000') and DID_Str='"+DID_Str+"'";
			W_cursor =  Infos.singleton().W_db_Open("Run", SQL_str, null, mContext, true, null, "");
			if(W_cursor.getCount()==0){
				ContentValues data_device1 = new ContentValues();
				data_device1.put("PhoneClient", "0");
				Infos.singleton().W_db_Open("Update", "DID_Str=?", new String[]{DID_Str}, mContext, false, data_device1, "tbDeviceList");
			}	               
			// Adds this frame's full log count to the running GetLogQty total, including records
			// skipped as duplicates or as excluded events.
			API_Device_Oriented.GetLogQty += LogQty;
			getAgen.getAgent_time(DID_Str, mContext);
		}
		return false;
	}
				
	/**
	 * Parses the older frame layout through API_DBHelper's writable database: three-byte client
	 * headers with bodies of FID and name only, then log records that are also sent to TransferDB.
	 * It sets GlobalVar.Device_Response_LogSN and Device_DB_LogSN and trims tbLog to the newest
	 * MaxLine rows per device. It returns the bytes, from String.getBytes with the platform
	 * charset, of the last user name resolved, which are empty when the frame has no logs.
	 */
	public static byte[] Sync_Response_Old(byte Code[], byte NowDID []) throws Exception{
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss hh");

    	StringBuilder EventCode = new StringBuilder();
        String DID_Str = String_Byte.bytArrayToHex(NowDID);
        byte[] GetLog= {0x05};
        byte[] NoLog= {0x03};
        Cursor Log_cursor,Join_cursor;
        // Upper bound on stored tbLog rows per device, applied at the end of the log pass.
        long MaxLine = 10000;
        long long_cardTime = 0;
        SQLiteDatabase W_db = API_DBHelper.getInstance(mContext).getWritableDatabase();
        //====================Old Device working===============================================
    	Log_cursor = W_db.rawQuery("SELECT * FROM tbLog order by EventTime Desc", null);
    	Log_cursor.moveToFirst();
    	for(int i=0; i<Log_cursor.getCount(); i++){
    		if(!Log_cursor.getString(1).equals("0") && !Log_cursor.getString(1).substring(0,3).equals("1970")){
    			long long_temp = Long.valueOf(Log_cursor.getString(1));
    			long_cardTime = long_temp;
    			i = Log_cursor.getCount();
    		}
        	Log_cursor.moveToNext();
    	}
    	
        //====================Old Device working===============================================
        
        int ClientQty = (int)(Code[GlobalVar.OffSet+18]);
        
        // Same header bytes as the current layout: OffSet+18 holds the client count and OffSet+19
        // the log count.
        byte LogQtyBB []= new byte[]{0, 0};
		LogQtyBB[1] = Code[GlobalVar.OffSet+19];
        int LogQty = String_Byte.convertByteToInt(LogQtyBB);
        byte[] DID_FID_SN_Changed= new byte[1];
        byte[] Entry_ctrl_byte= new byte[1];
        byte[] Mask= new byte[1];
        byte Black_FID[][] =new byte[LogQty][16];
        byte [] ClientUserNM_len = new byte[1];
        int bit7 = (int)Math.pow(2,6);
        String [] new_FID_Str =  new String[16];
        int total_len=0;
        
        String NickNM = "";
        String NowDID_Str = String_Byte.bytArrayToHex(NowDID);
		Cursor Client_cursor = W_db.rawQuery("SELECT * FROM tbClientList where DID_Str=? and (SN_Str=? or SN_Str=?)", new String[]{NowDID_Str, "00", "0000"});
    	Client_cursor.moveToFirst();        
        new_FID = new byte[16];
        ClientUserNM = new byte[16];
        
        if(ClientQty != 0){
	        	for(int i=0; i<ClientQty; i++){
	            		NickNM = "";
	            		// Old header is three bytes (slot, Mask, Entry_ctrl); for i=0 with
	            		// total_len 0 they sit at OffSet+21 to OffSet+23 and the FID at OffSet+24.
	            		DID_FID_SN_Changed[0]=(byte) (Code[i*3+21+total_len+GlobalVar.OffSet]);	//	ID NO
	            		Mask[0]=(byte) (Code[i*3+22+total_len+GlobalVar.OffSet]);	// Mask
	    	        	Entry_ctrl_byte[0]=(byte) (Code[i*3+23+total_len+GlobalVar.OffSet]);	//	Entry_ctrl
	            		// The two bit-64 tests are ANDed, so the result equals 64 only when both
	            		// bytes carry the bit.
	            		if((byte)((Mask[0]&bit7)&(Entry_ctrl_byte[0]&bit7))==bit7){ 	    	//Modify//New
	    	        		for(int j=0; j<16; j++){
	    		        		new_FID[j]=Code[i*3+24+j+total_len+GlobalVar.OffSet];	    //FID
	    		        	}
	    	        		// The name length byte follows the FID at i*3+40, and the name follows
	    	        		// it.
	    	        		ClientUserNM_len[0] = Code[i*3+40+total_len+GlobalVar.OffSet]; // ClientName len
	    	        		for(int k=0; k<ClientUserNM_len[0]; k++){
	    	        			ClientUserNM[k]=Code[i*3+41+k+total_len+GlobalVar.OffSet];			//ClientName
	    	        		}
	    	        		// The body here is FID 16, length byte 1 and the name, with no access
	    	        		// data or Seq_NO.
	    	        		total_len += 16+1+ClientUserNM_len[0];
	    	        		
	    	        		new_FID_Str[i] = String_Byte.bytArrayToHex(new_FID);
	                       	String Id_NO = String_Byte.bytArrayToHex(DID_FID_SN_Changed);
	                       	Client_cursor = W_db.rawQuery("SELECT * FROM tbClientList where DID_Str=? and SN_Str=?", new String[]{NowDID_Str, Id_NO});
		                	Client_cursor.moveToFirst();	                	
		                	
		                	byte []GetNameByte = new byte[ClientUserNM_len[0]];
	    	        		for(int k=0; k<ClientUserNM_len[0]; k++){
	    	        			GetNameByte[k] = ClientUserNM[k];
	    	        		}
	    	        		String getName = new String(GetNameByte).trim();
	    	        		int bit4 = 1;
	    	        		int bit5 = 32;
	    	        		int bit3 = 8;
	    	        		String ClientType = "M";
	    	        		if((Entry_ctrl_byte[0]&bit5)==bit5){
	    	        			ClientType = "C";
	    	        		}
	    	        		else if((Entry_ctrl_byte[0]&bit3)==bit3){
	    	        			ClientType = "P";
	    	        		}
	    	        		
	    	        		// Nickname looked up by FID across all devices, as in the current
	    	        		// parser.
	    	        		Cursor Name_cursor = W_db.rawQuery("SELECT NickNM, FID_Str FROM tbClientList where FID_Str ='"+new_FID_Str[i]+"'" , null);
		                	if(Name_cursor.getCount()>0){
		                		Name_cursor.moveToFirst();
		                		NickNM = Name_cursor.getString(0);    
		                	}
				        	
				        	// Here Entry_ctrl bit 1 clear deletes the slot without checking Mask.
				        	// The slot's rows leave tbDeviceList and tbClientList, and
				        	// tbDeleteList records the nickname, or the lock's name when there is
				        	// none.
				        	if((Entry_ctrl_byte[0]&bit4)==0){
				            	String selectQuery;
				        		selectQuery = "Delete from tbDeviceList where DID_Str='"+DID_Str+"' and SN_Str='"+Id_NO+"'";
				            	W_db.execSQL(selectQuery);
				        		
				    			if(NickNM.equals("")){
				    				NickNM = getName;
				    			}
			    				Infos.singleton().appendDeleteList(NickNM, DID_Str, Id_NO, new_FID_Str[i], "", "tbDeleteList");
			    				
				        		selectQuery = "Delete from tbClientList where DID_Str='"+DID_Str+"' and SN_Str='"+Id_NO+"'";
				            	W_db.execSQL(selectQuery);
				        	}
				        	
			                else if (Client_cursor.getCount()==0){
			                	// New slot: old rows for the slot are cleared first. A name
			                	// already used on this device gets a suffix; if "Door" and
			                	// "Door(2)" match the LIKE query, the count is 2 and the name
			                	// becomes "Door(3)" before being passed through
			                	// String_Byte.GetByte with 16.
			                	String selectQuery;
				        		selectQuery = "Delete from tbDeviceList where DID_Str='"+DID_Str+"' and SN_Str='"+Id_NO+"'";
				            	W_db.execSQL(selectQuery);
				            	
				            	selectQuery = "Delete from tbClientList where DID_Str='"+DID_Str+"' and SN_Str='"+Id_NO+"'";
				            	W_db.execSQL(selectQuery);
				            	
					    		String SQLStr = "SELECT UserName, NickNM FROM tbClientList where (UserName =? or NickNM=?) and DID_Str=?";
					    		Name_cursor = W_db.rawQuery(SQLStr, new String[]{getName.trim(), getName.trim(), DID_Str});
					    		Name_cursor.moveToFirst();  	           	   	
			                	if(Name_cursor.getCount()>0){
						    		SQLStr = "SELECT UserName, NickNM FROM tbClientList where (UserName like ? or NickNM like ?) and DID_Str=? order by UserName DESC";
						    		Name_cursor = W_db.rawQuery(SQLStr, new String[]{getName.trim()+"%", getName.trim()+"%", DID_Str});
						    		Name_cursor.moveToFirst();		    		
						    		String newName = getName.trim();
						    		if(Name_cursor.getCount()>0){
						    			int NM_Count = (int)Integer.valueOf(Name_cursor.getCount());
						    			newName = newName+"("+Integer.toString(NM_Count+1)+")";
						    			getName = String_Byte.GetByte(newName, 16);
						    		}
		                		}
			                	
		                		GlobalVar.ErrorStatus = "AddNewClient";
				            	Infos mInfos=Infos.singleton(mContext);
			                	int CommSN = mInfos.getCommSN(DID_Str);
				            	// Added with AR_Type "0" and the device's stored CommSN, since
				            	// this layout has no Seq_NO to compare.
				            	Infos.singleton().appendClientList(NowDID, "", DID_FID_SN_Changed,
										getName, "Y", "", System.currentTimeMillis(), "", "", "", "", "",
										new_FID, new_FID_Str[i], ClientType, null, null,
										null, 0,0, "", "", "", "1",
										CommSN, "1", "1", "0", "tbClientList");
				            	
				            	// trigger notification dot on channel button
				            	ContentValues data_client = new ContentValues();
				        		data_client.put("Unread", "1");
				        		W_db.update("tbClientList", data_client, "DID_Str= ? and (SN_Str='00' or SN_Str='0000')", new String[]{DID_Str});
			                }
			                else{	                			
				            	// Existing slot: name and type are updated by slot number, not by
				            	// FID.
				            	ContentValues data_client = new ContentValues();
			        			data_client.put("UserName",	getName);
				            	data_client.put("IsCard", ClientType);
			                	W_db.update("tbClientList", data_client, "DID_Str=? and SN_Str=?", new String[]{DID_Str, Id_NO});			        	
			                }
	                    	
		                	// Every parsed client also renames its entries in the shared tbLog, to
		                	// the nickname or else to the lock's name.
		                	ContentValues data_log = new ContentValues();
			        		if(NickNM.equals("")){
			        			data_log.put("UserNM", getName);
			        		}
			        		else{
			        			data_log.put("UserNM", NickNM);
			        		}
				        	W_db.update("tbLog", data_log, "FID_Str=?", new String[]{new_FID_Str[i]});
				        	Name_cursor.close();
	            		}
		        }	        
	        }
	 
        	// Log area start: with no client bodies it is 25, the 21 header bytes plus the 4-byte
        	// start serial. Otherwise it is the three-byte headers, the bodies, 21 and 4; two
        	// clients with 22 body bytes give 6+22+21+4 = 53.
        	if(total_len==0)
	        	total_len = 25 ;
	        else   
	        	total_len = ClientQty*3+total_len+21+4;
	        
			ContentValues data_cur = new ContentValues();
	        data_cur.put("HideLock", "1");
	        W_db.update("tbDeviceList", data_cur, "DID_Str=?", new String[]{DID_Str});
	        data_cur.clear();

			data_cur.put("LogSN", "-1");
	        W_db.update("tbLog", data_cur, "DID_Str=? and LogSN='-2'", new String[]{DID_Str});	        

	    	String UserNM = "";
	    	// The start serial is read under a frame-length guard like the current parser's;
	    	// Device_Response_LogSN becomes start+LogQty-1 and keeps its previous value when the
	    	// guard fails.
	    	if(ClientQty==0 || Code.length>=total_len-1+GlobalVar.OffSet){
	    		byte StartLogSN[] = new byte[4];
		    	StartLogSN[0]=Code[total_len-4+GlobalVar.OffSet];
		    	StartLogSN[1]=Code[total_len-3+GlobalVar.OffSet];
		    	StartLogSN[2]=Code[total_len-2+GlobalVar.OffSet];
		    	StartLogSN[3]=Code[total_len-1+GlobalVar.OffSet];
		    	
			    GlobalVar.Device_Response_LogSN = (int)String_Byte.BytesToInt(StartLogSN) + LogQty -1;
			}
	    	
	        //====================Old Device working===============================================
	               
                byte [] DID_FID_SN_Log = new byte[1];
                byte[] LogEvent= new byte[4];
                long[] LogTime= new long[1];
                byte[] temp_time= new byte[4];
                byte[] GIN_fail= new byte[1];
                GIN_fail[0]=0x18;
                byte[] GIN_nonExist= new byte[1];
                GIN_nonExist[0]=0x19;
                byte[] Unkown_Card= new byte[1];
                Unkown_Card[0]=0x1A;
                byte []Zero = new byte[1];
                String selectQuery;
                int LogState, BlackQty = 0;
                long KeepTime = 0;
                
                if(LogQty!=0){
        			Client_cursor = W_db.rawQuery("SELECT * FROM tbClientList", null);
                	for(int i=0; i<LogQty; i++){
	                	UserNM = "";
	                        	
	                	DID_FID_SN_Log[0] = Code[i*6+total_len+GlobalVar.OffSet];

	                	// LogEvent is reused across records, with only its last byte rewritten
	                	// each time, and this layout does no 0x0c remap.
	                	LogEvent[3] = Code[total_len+1+i*6+GlobalVar.OffSet];
	                	LogState =(int)( String_Byte.BytesToInt(LogEvent));
	                	for(int k=0; k<4; k++){
	                		temp_time[k] = Code[total_len+2+i*6+k+GlobalVar.OffSet];
		                }
	                	LogTime[0] = String_Byte.BytesToInt(temp_time);
	                	LogTime[0] = LogTime[0]*1000;
	                	
		                byte[] TagTime= new byte[1];
	        		// A zero time falls back to the later of long_cardTime and the previous
	        		// record's time, as in the current parser.
	        		if(LogTime[0]==TagTime[0]){
	        			if(long_cardTime>KeepTime){
	        				LogTime[0] = long_cardTime;
	        			}
	        			else{
	        				LogTime[0] = KeepTime;
	        			}
	        		}
	        		else{
	        			EventCode.append(df.format(new Date(LogTime[0]))+" ");
	        		}
	        		KeepTime =LogTime[0];
		        	
		        	String SN_Str = String_Byte.bytArrayToHex(DID_FID_SN_Log);
		        	
		        	//====================Old Device working===============================================     	    	   
		        	selectQuery = "select * from tbClientList where DID_Str=? and SN_Str=?";			
		        	Client_cursor = W_db.rawQuery(selectQuery, new String[]{NowDID_Str, SN_Str});
		        	String  Now_FID_Str = "";
		        	Client_cursor.moveToFirst();    
			        if(Client_cursor.getCount()>0){
			        	// Name resolution follows the current parser, except that the tbDeleteList
			        	// fallback does not check tbClientList again.
			        	if(LogEvent[3]!=0x0e && LogEvent[3]!=0x16 && LogEvent[3]!=0x42 && LogEvent[3]!=0x43){
			        			UserNM = Client_cursor.getString(8);
			        			Now_FID_Str = Client_cursor.getString(16);
		                		if(UserNM.equals("")){
		                			UserNM = Client_cursor.getString(4);
		                		}
			        	}
			        	else if(DID_FID_SN_Log[0]!=Zero[0]){
			        		selectQuery = "select * from tbDeleteList where DID_Str=? and SN_Str=?";
			        		Cursor Delete_cursor = W_db.rawQuery(selectQuery, new String[]{NowDID_Str, SN_Str});
			        		Delete_cursor.moveToFirst();
			        		if(Delete_cursor.getCount()>0){
					        	UserNM = Delete_cursor.getString(1);
					        	Now_FID_Str = Delete_cursor.getString(4);
			        		}
			        	}
			        }
			        else if(DID_FID_SN_Log[0]!=Zero[0]){
			        	selectQuery = "select * from tbDeleteList where DID_Str=? and SN_Str=?";
		        		Cursor Delete_cursor = W_db.rawQuery(selectQuery, new String[]{NowDID_Str, SN_Str});
			        	int deleteQty = 0;
				        deleteQty = deleteQty+ Delete_cursor.getCount();
			        	if(Delete_cursor.getCount()>0){
			        		Delete_cursor.moveToLast();
		        				if(LogEvent[3]!=0x16){
		        				UserNM = Delete_cursor.getString(1);
		        				}
				        		Now_FID_Str = Delete_cursor.getString(4);
				        	W_db.execSQL(selectQuery);

			        	}
			        }

		        	// Blacklist records carry a 16-byte FID after their 6 bytes, and total_len
		        	// grows by 16 to step past it.
		        	if(LogEvent[3]==GIN_fail[0] || LogEvent[3]==GIN_nonExist[0] || LogEvent[3]==Unkown_Card[0]){
			        	for(int j=0; j<16; j++){
			        		Black_FID[BlackQty][j]=Code[total_len+6+i*6+j+GlobalVar.OffSet];
			        	}	
			        	BlackQty++;                        	
			        	total_len +=16;
			        }
		        	if(Now_FID_Str.equals(""))
			        	Now_FID_Str = SN_Str;
		        	// Only (byte)129 is excluded here, and it goes to OtherLog.txt as a reboot
		        	// line instead of the log tables.
		        	if(LogEvent[3]!=(byte)129)
				    {
		        		// The highest stored LogSN for the device decides whether a record is new:
		        		// it is appended only when Device_Response_LogSN-LogQty+i exceeds that
		        		// value.
		        		selectQuery = "select LogSN from tbLog where DID_Str='"+DID_Str+"' order by LogSN DESC limit 1";
		        		Log_cursor = W_db.rawQuery(selectQuery, null);
		        		Log_cursor.moveToFirst();
		        		if(Log_cursor.getCount()>0){
		        			if(GlobalVar.Device_Response_LogSN-LogQty+i >Log_cursor.getInt(0)  ){
				        		
		        				// Events 0x52 to 0x54 are stored without a name.
		        				if(LogEvent[3]==0x52 || LogEvent[3]==0x53 ||LogEvent[3]==0x54){
		        					UserNM = "";
		        				}
		        				
		        				Infos.singleton().appendLog(LogTime[0], UserNM, LogState, NowDID, Now_FID_Str,
				                		GlobalVar.Device_Response_LogSN-LogQty+i, NickNM, "", "0", "tbLog");
		        				// Event 0x0e clears tbDeleteList by FID here, not by slot number.
		        				if(LogEvent[3]==0x0e){
				            		selectQuery = "Delete from tbDeleteList where DID_Str='"+NowDID_Str+"' and FID_Str='"+Now_FID_Str+"'";
				            		W_db.execSQL(selectQuery);					                        			
		        				}
				            		            	 
						//=====================Transfer to phone book===================================
					    		String JoinTime;
					    		// Phone book transfer: the admin row's JoinTime formatted with
					    		// MyApp.mSDF, a line of event time and NewShowUI.PrintEvent text,
					    		// and the slot's client columns 4 and 8 when the lookup found a
					    		// row, or the resolved name otherwise, all go to TransferDB.
					    		selectQuery = "select JoinTime from tbClientList where DID_Str=? and (SN_Str='00' or SN_Str='0000')";
						        Join_cursor = W_db.rawQuery(selectQuery, new String[]{NowDID_Str});
						        Join_cursor.moveToFirst();
						        // getLong reads the cursor's first row, so the device needs an
						        // admin row with SN_Str "00" or "0000"; on an empty cursor the
						        // call throws.
						        long JoinTime_Long = Join_cursor.getLong(0);
						        JoinTime = MyApp.mSDF.format(new Date(JoinTime_Long));
						        Join_cursor.close();
						        selectQuery = "select * from tbLog where DID_Str=? order by SN Desc limit 1 ";
						        Log_cursor = W_db.rawQuery(selectQuery, new String[]{NowDID_Str});
						        
						        String Data = MyApp.mSDF.format(LogTime[0])+",";
						        Data = Data+NewShowUI.PrintEvent(LogState, mContext)+",";
								TransferDB getTransferDB = new TransferDB(mContext);
								getTransferDB.TransferLog_DB(Data, GlobalVar.SelectDeviceNM, JoinTime, Client_cursor.getCount()>0 ? Client_cursor.getString(4) : UserNM,  Client_cursor.getCount()>0 ? Client_cursor.getString(8) : "" ,LogTime[0], false);
					        
			                	file_stream.writeText_continue("Info", "Input.txt", "Log:"+UserNM+"SN_Str:"+SN_Str+", \n", true);
			        		}
			        	}
			        	else{
			        		// The device has no stored logs yet, so the record goes in with LogSN
			        		// -1 and is still transferred to the phone book.
			        		Infos.singleton().appendLog(LogTime[0], UserNM, LogState, NowDID, Now_FID_Str,
			                		-1, NickNM, "", "0", "tbLog");
				    		selectQuery = "select JoinTime from tbClientList where DID_Str=? and (SN_Str='00' or SN_Str='0000') ";
					        Join_cursor = W_db.rawQuery(selectQuery, new String[]{NowDID_Str});
					        Join_cursor.moveToFirst();
					        long JoinTime_Long = Join_cursor.getLong(0);
					        String JoinTime = MyApp.mSDF.format(new Date(JoinTime_Long));
					        Join_cursor.close();
					        selectQuery = "select * from tbLog where DID_Str=? order by SN Desc limit 1 ";
					        Log_cursor = W_db.rawQuery(selectQuery, new String[]{NowDID_Str});
					        
					        String Data = MyApp.mSDF.format(LogTime[0])+",";
					        Data = Data+NewShowUI.PrintEvent(LogState, mContext)+",";
							TransferDB getTransferDB = new TransferDB(mContext);
							getTransferDB.TransferLog_DB(Data, GlobalVar.SelectDeviceNM, JoinTime, Client_cursor.getCount()>0 ? Client_cursor.getString(4) : UserNM,  Client_cursor.getCount()>0 ? Client_cursor.getString(8) : "" ,LogTime[0], false);
		        		}
		        	}
		        	else{
		        		String JoinTime = MyApp.mSDF.format(new Date(LogTime[0]));
		        		file_stream.writeText_continue("Info", "OtherLog.txt", JoinTime+", "+GlobalVar.SelectDeviceNM+", "+"Reboot: "+"\n", true);
		        	}
		        	// NowTime keeps the time of the last record processed, reboot lines included.
		        	NowTime[0] = LogTime[0];
	        	}
	        
			        ContentValues data_device = new ContentValues();
			        // Battery level is mapped from the top two bits of the same byte as in the
			        // current parser, so the value is always 1 to 4.
			        int nowBattery = Code[GlobalVar.MimeType.length()+3]&192;
	        		if(nowBattery==0)
	        			nowBattery = 4;
	        		else if(nowBattery==64)
	        			nowBattery = 3;
				    else if(nowBattery==128)
					   nowBattery = 2;
				    else if(nowBattery==192)
					   nowBattery = 1;
				    GlobalVar.MK_lowBattery = nowBattery;
				    if(nowBattery<5){
				    	data_device.put("LowBattery", Integer.toString(nowBattery));
				    }
			        
			        // The device row's LogSN and GlobalVar.Device_DB_LogSN both take
			        // Device_Response_LogSN.
			        data_device.put("LogSN", Integer.toString(GlobalVar.Device_Response_LogSN));
				    GlobalVar.Device_DB_LogSN = GlobalVar.Device_Response_LogSN;

				    W_db.update("tbDeviceList", data_device, "DID_Str=?", new String[]{DID_Str});
				    // Runs only when the frame had logs: this device's tbLog rows outside the
				    // newest MaxLine (10000) by LogSN are deleted.
				    selectQuery = "Delete from tbLog where DID_Str='"+NowDID_Str+"' and LogSN not in (select LogSN from tbLog where DID_Str='"+NowDID_Str+"'order by LogSN Desc limit "+Long.toString(MaxLine)+") ";
	            	W_db.execSQL(selectQuery);		                	
	        }
	        Log_cursor.close();
	        Client_cursor.close();
	          
	        return UserNM.getBytes();
    }
}

/*
 * Pairs this client with an NFC lock over IsoDep in two rounds, records the lock in the local
 * SQLite tables and reports the outcome as a status string. Client_IPAPro writes a request built
 * by IdoDep_Interface, reads the lock's reply and checks its status byte. It then splits the
 * processed response into a payload to send back, a 16-byte block and optional sequence, rolling
 * and MAC fields, and stores device, client, sequence-number and access-right rows before writing
 * the payload back and reading the lock's final status. The status is kept in the shared
 * GlobalVar.ErrorStatus and also returned. InsertDeviceLock scans tbDeviceList for a row whose
 * blob column 5 equals IdoDep_Interface.IPA_DID.
 */
package nfc.api;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melrato.keybutler.ota.storage.Infos;

import java.io.IOException;
import java.util.Arrays;

import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

/**
 * Client IPA process with a lock over NFC.
 * Input:
 *   byte[] DID_byte: DID of the lock
 *   Context mContext: context for database access
 * Output:
 *  tbDeviceList
 *  tbClientList
 *  tbNewSeqNO
 *  tbAccessRight
 *  GlobalVar.SelectDeviceNM
 *
 * Returns "OK" or the error status: "IPA_TooMany", "IPA_Collision", "IPA_Fail"
 */

public class IPAProcess {
	@SuppressLint("NewApi")
	public static String Client_IPAPro(byte[] DID_byte,  Context mContext) throws IOException{
		// ResultOK becomes {0x90, 0x00}, because the second byte keeps Java's default zero; the
		// reply to the final write must equal it exactly.
		byte[] ResultOK =  new byte [2];
		ResultOK[0] = (byte) 0x90;
		
		API_DBHelper helper = API_DBHelper.getInstance(mContext);
		SQLiteDatabase W_db = helper.getWritableDatabase();
		String DID_Str = String_Byte.bytArrayToHex(DID_byte);
		Infos mInfos = Infos.singleton(mContext);
		// ClientSeqNO starts from the value stored for this DID and is only ever raised, never
		// lowered, by a sequence number the lock reports.
		int ClientSeqNO = mInfos.getDeleteSN(DID_Str);
		
		String selectQuery = "SELECT UseNM FROM tbParam";
		// The user name comes from the first tbParam row; it feeds the response computation and is
		// stored in the client list.
		Cursor cursor = W_db.rawQuery(selectQuery,null);
		cursor.moveToFirst();    	   			
		String UserNM = String_Byte.GetByte(cursor.getString(0),16);
	
		try {
			byte[] command = IdoDep_Interface.IsoDep_Client_IPA_SHA_204 (mContext);
    		
	   		// Step3: Write data to NFC tag: Touch to write (2 steps Touch_Write Method)
    		// <1> Write NDEF data to NFC tag
            byte[] combine=IdoDep_Access.Wrap_NDEF(command);            			
            IdoDep_Access.TransceiveTag(GlobalVar.myCard, combine, "IPAP_Write", "write");

           	// <1-2> Write NDEF_2nd for close signal
           	combine=IdoDep_Access.Wrap_NDEF_2nd(command);
            IdoDep_Access.TransceiveTag(GlobalVar.myCard, combine, "IPAP_Write", "");
        		
           	// <2> Read NDEF Length
           	byte[] NDEFLen = IdoDep_Access.TransceiveTag(GlobalVar.myCard, IdoDep_Access.Read_NDEF_Len(), "IPAP_Read", "");
         	
           	// <3> Read Data Content
           	byte[] II = new byte [1];
           	II[0]=NDEFLen[1];	// This is the real NDEF length
           	byte[] STAT_PAIR = IdoDep_Access.TransceiveTag(GlobalVar.myCard, IdoDep_Access.Read_NDEF_Data(II), "IPAP_Read", "");
        	
        	if (STAT_PAIR!=null)
        	{
        		// The status byte sits right after the MIME type text plus three header bytes, so
        		// a 20-character MimeType puts it at index 23. A value of 1 or 9 ends the run
        		// before any database change, and a null reply skips this check.
        		if (STAT_PAIR[GlobalVar.MimeType.length()+3]==1)
        		{
        			GlobalVar.ErrorStatus="IPA_TooMany";
        			return GlobalVar.ErrorStatus;
        		}
        		else if (STAT_PAIR[GlobalVar.MimeType.length()+3]==9)
        		{
        			GlobalVar.ErrorStatus="IPA_Collision";
        			return GlobalVar.ErrorStatus;
        		}
        	}
        	byte[] getCode = IdoDep_Interface.IPARespose_SHA204(STAT_PAIR,UserNM );
        	
        	byte[] BNRes = new byte [16];
        	byte[] RollingNO_Byte = new byte [4];
        	byte[] SeqNO_Byte = new byte [4];	
        	int RollingNO = 0;
        	byte[] MacID_Byte = new byte [6];
        	byte[] MacID = new byte [6];
        	String IPA_MAC_Str = "";
        	String IPA_MAC_MaskStr ="";
        	byte[] tmpCode;
        	// Past the payload, a response that is not 54 bytes carries a 30-byte tail: 16-byte
        	// block, 4-byte SeqNO, 4-byte RollingNO and 6-byte MAC. For a 70-byte response the
        	// payload is 0..39, the block 40..55, SeqNO 56..59, RollingNO 60..63 and the MAC
        	// 64..69.
        	if (getCode.length != 54) // response also carries SeqNO, RollingNO and MAC ID
        	{
        		// A response shorter than 30 bytes gives a negative array size here, which the
        		// catch below turns into IPA_Fail.
        		tmpCode = new byte[getCode.length-16-8-6];
	    		for (int i =0; i<tmpCode.length;i++)
	    			tmpCode[i] = getCode[i];
	    		for (int i =tmpCode.length; i<tmpCode.length+16 ;i++)
	    			BNRes[i-tmpCode.length] = getCode[i];
	    		for (int i =tmpCode.length+16; i<tmpCode.length+16+4 ;i++)
	    			SeqNO_Byte[i-(tmpCode.length+16)] = getCode[i];
	    		for (int i =tmpCode.length+16+4; i<tmpCode.length+16+8 ;i++)
	    			RollingNO_Byte[i-(tmpCode.length+16+4)] = getCode[i];
	    		for (int i =tmpCode.length+16+8; i<tmpCode.length+16+14; i++)
	    			MacID_Byte[i-(tmpCode.length+16+8)] = getCode[i];
	    		// MAC ID is stored in reverse byte order
	    		for (int i = 0; i<6; i++ )
	    			MacID[i] = MacID_Byte[5-i];
	    		IPA_MAC_Str = String_Byte.bytArrayToHex_Spliter(MacID,":",true).toUpperCase();
	    		// Clears the top two bits of the third MAC byte for the masked form only; the full
	    		// MAC text was built before this change.
	    		MacID[2] = (byte) (MacID[2]&0x3F);
    			IPA_MAC_MaskStr = String_Byte.bytArrayToHex_Spliter(MacID,":",true).toUpperCase();
    			// For text shaped like AA:BB:CC:DD:EE:FF, characters 6 to 16 keep the last four
    			// octets, CC:DD:EE:FF.
    			IPA_MAC_MaskStr = IPA_MAC_MaskStr.substring(6, 17);	    			
	    		// Appends the full MAC text to a log file.
	    		file_stream.writeText_continue("Info","MAC_Str.txt","MAC_Str : "+IPA_MAC_Str+"\n",true);		    		
	    		RollingNO = (int)String_Byte.BytesToInt(new byte []{RollingNO_Byte[0],RollingNO_Byte[1],RollingNO_Byte[2],RollingNO_Byte[3]});
            	int SeqNO = (int)String_Byte.BytesToInt(new byte []{SeqNO_Byte[0],SeqNO_Byte[1],SeqNO_Byte[2],SeqNO_Byte[3]});
            	// A lock sequence number that is not larger than the stored one is ignored.
            	if (SeqNO > ClientSeqNO )
            		ClientSeqNO = SeqNO;
        	}
        	else
        	{
        		// A 54-byte response has no MAC. With OTA the payload is 0..29, the block 30..45,
        		// SeqNO 46..49 and RollingNO 50..53. Without OTA the payload is 0..37, the block
        		// 38..53, and SeqNO and RollingNO stay zero.
        		if (GlobalVar.OTA_Enable) // with OTA
        		{
        	   		tmpCode = new byte[getCode.length-16-8];
        	   		for (int i =0; i<tmpCode.length;i++)
        	   			tmpCode[i] = getCode[i];
        	   		for (int i =tmpCode.length; i<tmpCode.length+16 ;i++)
    	   				BNRes[i-tmpCode.length] = getCode[i];
        		}
	    		else
	    		{
	    			tmpCode = new byte[getCode.length-16];
	    			for (int i =0; i<getCode.length;i++)
	    			{
	    				if (i<getCode.length-16)
	    					tmpCode[i] = getCode[i];
	    				else
	    					BNRes[i-(getCode.length-16)] = getCode[i];
	    			}
	    		}
	    			
    			if (GlobalVar.OTA_Enable) // With OTA
    			{   				
    				for (int i =tmpCode.length+16; i<tmpCode.length+16+4 ;i++)
    					SeqNO_Byte[i-(tmpCode.length+16)] = getCode[i];
    				for (int i =tmpCode.length+16+4; i<tmpCode.length+16+8 ;i++)
    					RollingNO_Byte[i-(tmpCode.length+16+4)] = getCode[i];
    				RollingNO = (int)String_Byte.BytesToInt(new byte []{RollingNO_Byte[0],RollingNO_Byte[1],RollingNO_Byte[2],RollingNO_Byte[3]});
                	int SeqNO = (int)String_Byte.BytesToInt(new byte []{SeqNO_Byte[0],SeqNO_Byte[1],SeqNO_Byte[2],SeqNO_Byte[3]});
                	if (SeqNO > ClientSeqNO )
                		ClientSeqNO = SeqNO;
            	}
        	}
        	
        	String SelectDeviceNM=""; 
        	// Step 5. Delete and InsertDevce & AccessRight & Update ToTag
        	
        	// Step 5-0: New Device => Delete DeviceLock
        	API_General_Fun.DeleteClientLock(DID_byte, false, 1, mContext,false);
			
        	// Step 5-1: DeviceList Insert IPA Lock		
    		
    		// Check whether a device with the same name is already in DeviceList
    		cursor = W_db.rawQuery("SELECT DeviceNM FROM tbDeviceList where DeviceNM = ?", new String[] { new String(IdoDep_Interface.IPA_DN).trim() }); 
    		cursor.moveToFirst();
    		int NM_Count;
    		String DN_NM ="";
    		// When the plain name is taken, all names starting with it are counted and one is
    		// added. With "Lock" and "Lock(2)" present the count is 2, giving "Lock(3)". The LIKE
    		// pattern also counts any other name that merely begins with the same text.
    		if (cursor.getCount()>0) // same name exists: append a counter to the name
    		{
    			String AlikeDeviceNM[] = new String[1];
    			AlikeDeviceNM[0]= new String(IdoDep_Interface.IPA_DN).trim()+"%"; 
    			cursor = W_db.rawQuery("SELECT DeviceNM FROM tbDeviceList where DeviceNM like ? order by DeviceNM DESC", AlikeDeviceNM);
    			cursor.moveToFirst();
    			if (cursor.getCount()>0)
    			{
    				NM_Count = Integer.valueOf(cursor.getCount());
		        	DN_NM = new String(IdoDep_Interface.IPA_DN).trim()+"("+Integer.toString(NM_Count+1)+")";
		        	
		        	DN_NM = String_Byte.GetByte(DN_NM, 16);
    			}
    		}
    		else // new name
    		{
    			DN_NM = String_Byte.GetByte(new String(IdoDep_Interface.IPA_DN).trim(), 16);
	        	
    		}  
    		SelectDeviceNM = DN_NM;
    		// The chosen name is published through GlobalVar for code that runs after pairing.
    		GlobalVar.SelectDeviceNM = SelectDeviceNM;
    		
    		//DeviceList MAC_ID Unlock
    		String UnlockSetting ="1";
    		// Unlock by MAC is enabled only when the response carried a MAC, which happens only on
    		// the non-54-byte path.
    		if (IPA_MAC_Str.equals(""))
    			UnlockSetting = "0";
    		
    		// Stores the lock's DID, key material, rolling number, MIME type, masked and full MAC,
    		// and unlock setting as a new device row.
    		Infos.singleton().appendDeviceList(DN_NM.trim(), "", "",GlobalVar.simNum, IdoDep_Interface.IPA_DID, IdoDep_Interface.IPA_DID_FID_SN,IdoDep_Interface.IPA_RandomKey,
    				IdoDep_Interface.SDID_FID_Key, "", "","","","","","0","","","","","","","","","","",0, GlobalVar.FID_Get_Str,
    				"","","","","","","", RollingNO, GlobalVar.MimeType, "1", 0, "" ,null, "", "",
    				"1",IPA_MAC_MaskStr,IPA_MAC_Str,UnlockSetting,"",0,"1","tbDeviceList");
    	
    		// Step 5-2: UserList Insert IPA Lock
    		Infos.singleton().appendClientList(DID_byte,DN_NM,IdoDep_Interface.IPA_DID_FID_SN,
    				UserNM,"N","",System.currentTimeMillis(),"",
    				"","","","",GlobalVar.FID_Get,GlobalVar.FID_Get_Str, "M",null,null,null,0L,0L,"","",
    				"","1", ClientSeqNO,"1","1","0","tbClientList");
    		
    		//InsertNewSeqNO
    		Cursor NewSeq_cursor = W_db.rawQuery("SELECT * FROM tbNewSeqNO where DID_Str= ? ",new String[] { DID_Str});
    		// An existing row for this DID gets only its SeqNO updated, and its rolling number
    		// stays as it was; a new row stores both.
    		if (NewSeq_cursor.getCount()>0) // have same DID_Str->Update
    		{	
    			ContentValues data_client = new ContentValues();
    			data_client.put("SeqNO",ClientSeqNO);
    			W_db.update("tbNewSeqNO", data_client, "DID_Str= ?", new String[] { DID_Str });
    		}
    		else
    		{
	    		Infos.singleton().appendNewSeqNO(DID_Str,ClientSeqNO,RollingNO,"tbNewSeqNO");
    		}
    		NewSeq_cursor.close();
    		
    		//Step 5-3: AccessRight
	        byte[] Tmp_Std_AccessData;
	        // A MimeType of at most 19 characters uses the standard access data, and a longer one
	        // uses the 16-byte block returned by the lock.
	        if (GlobalVar.MimeType.length()<=19)
	        	Tmp_Std_AccessData = AccessRight.Std_AccessData;
	        else
	        	Tmp_Std_AccessData = BNRes;
	    		
	      	// Old access rights for the DID are deleted so that ByteToDBAccess writes a fresh set
	      	// instead of adding to the old one.
	      	selectQuery="Delete from tbAccessRight where DID_Str='"+DID_Str+"'";
			W_db.execSQL(selectQuery);
			
			AccessRight.ByteToDBAccess(Tmp_Std_AccessData, new byte[]{}  , DID_Str, GlobalVar.FID_Get_Str, IdoDep_Interface.IPA_DID_FID_SN,"");
	         
    		// Write [ To Tag ]
	        if (!GlobalVar.ErrorStatus.equals("ErrorDevice"))
	        {
	        	//Step 6-1: Write remaining response data to Tag
	            combine=IdoDep_Access.Wrap_NDEF(tmpCode);            			
	            IdoDep_Access.TransceiveTag(GlobalVar.myCard, combine, "IPAP_Write", "write");

	           	// <1-2> Write NDEF_2nd for close signal
	           	combine=IdoDep_Access.Wrap_NDEF_2nd(tmpCode);
	            STAT_PAIR = IdoDep_Access.TransceiveTag(GlobalVar.myCard, combine, "IPAP_Write", "");
	            
	             
	            // Any reply other than exactly 90 00 to the closing write ends the run with
	            // IPA_Fail.
	            if (!Arrays.equals(ResultOK, STAT_PAIR))
	            {
	        		GlobalVar.ErrorStatus="IPA_Fail";    
	            	return GlobalVar.ErrorStatus;
	            }	
	            
	            //Step 6-2: UPDATE HideLock = 1
	    		ContentValues Asdata_CC1 = new ContentValues();			
	    		Asdata_CC1.put("HideLock","1");    
	    		// HideLock is set only after the lock has acknowledged the payload.
	    		W_db.update("tbDeviceList", Asdata_CC1, "DID_Str=?", new String[] { DID_Str });
	        }
	        
           	// <2> Read NDEF Length
           	byte[] NDEFLen2 = IdoDep_Access.TransceiveTag(GlobalVar.myCard, IdoDep_Access.Read_NDEF_Len(), "IPAP_Read", "");
         	
           	// <3> Read Data Content
           	byte[] II2 = new byte [1];
           	II2[0]=NDEFLen2[1];	// This is the real NDEF length
        	command = IdoDep_Access.Read_NDEF_Data(II2);
        	GlobalVar.myCard.transceive(command);        
           	byte[] STAT_PAIR2 = IdoDep_Access.TransceiveTag(GlobalVar.myCard, IdoDep_Access.Read_NDEF_Data(II2), "IPAP_Read", "");
           	
        	
        	API_General_Fun.GetAdminLockNM(STAT_PAIR2, DID_Str, mContext, false,true,"");
        	
	        // The final reply uses the same status offset. A value of 0 returns OK even when no
	        // MAC was received; 1 sets IPA_Fail; any other value leaves ErrorStatus as it was
	        // unless the MAC is empty.
	        if (STAT_PAIR2[GlobalVar.MimeType.length()+3]==0)
	        {
	        	return "OK";
	        }
	        else if (STAT_PAIR2[GlobalVar.MimeType.length()+3]==1)
				GlobalVar.ErrorStatus="IPA_Fail";
	        if (IPA_MAC_Str.equals(""))
	        		GlobalVar.ErrorStatus="IPA_Fail";
	        cursor.close();
		} catch (Exception e) {
			// Any exception inside the exchange, such as a tag I/O error or an index past the end
			// of a short reply, is reported as IPA_Fail rather than thrown.
			GlobalVar.ErrorStatus="IPA_Fail";
			return GlobalVar.ErrorStatus;
		}
		return GlobalVar.ErrorStatus;
	}
	
	// Check whether the IPA DID is already in DeviceList
	public static void InsertDeviceLock(Context mContext){
		API_DBHelper helper = API_DBHelper.getInstance(mContext);
		SQLiteDatabase W_db = helper.getWritableDatabase();
		String selectQuery = "SELECT * FROM tbDeviceList";
		Cursor cursor = W_db.rawQuery(selectQuery,null);
		cursor.moveToFirst();
		String GetNewDID = "Y";
		int DeviceQty =cursor.getCount();
		// On the first row whose column 5 blob equals IPA_DID, the flag becomes N and the loop
		// stops because i is set to the row count.
		for (int i=0; i< DeviceQty; i++ ){
			if ((Arrays.equals(cursor.getBlob(5), IdoDep_Interface.IPA_DID)))
			{
				GetNewDID = "N";
				i = DeviceQty;
			}
			cursor.moveToNext();
		}
		
		GetNewDID.equals("Y");
		cursor.close();
		
	}
	
}

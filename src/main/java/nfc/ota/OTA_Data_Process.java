/*
 * Applies lock data received from a server to the local SQLite tables reached through
 * Infos.singleton().W_db_Open, whose mode argument is "Run" for a query that returns a Cursor,
 * "Update" for a ContentValues update or "Delete". The data covers pairing a lock, refreshing
 * access rights, saving a client credential, accepting or deleting clients, storing log events,
 * claiming a lock and renaming a lock or a user. Almost every write is gated on two counters kept
 * per DID: an incoming rolling number must be higher than the stored one, or equal to it with a
 * sequence number that is not older. Rows in tbDeviceList, tbClientList, tbPRC_TID, tbNewSeqNO and
 * the access-right tables are matched by DID_Str and, for one client, by FID_Str.
 */
package nfc.ota;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Base64;

import quaretor.server.backup.ConvertMap;
import quaretor.server.xml.ParamConvert;

import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.P2P_Activity;
import com.melrato.keybutler.accessright.NDK_Convert2AccessData;
import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.ota.api.AccountApi;
import com.melrato.keybutler.ota.model.Credential;
import com.melrato.keybutler.ota.model.LockInfo;
import com.melrato.keybutler.ota.model.Log;
import com.melrato.keybutler.ota.model.PublicAccount;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.storage.Infos;

import general.ssl.nfc.AESencrypt;
import general.ssl.nfc.RSA_Encrypt;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.NoSuchPaddingException;

import nfc.api.API_DBHelper;
import nfc.api.API_General_Fun;
import nfc.api.AccessRight;
import nfc.api.AccessRight_4byte;
import nfc.api.DB_Operation;
import nfc.api.GlobalVar;
import nfc.api.Log_Service;
import nfc.api.general_fun.ClearAll_Data;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.ndk.fun.NDKactivity;

/**
 * Holds only static methods and no fields, so every piece of state it reads or changes lives in
 * the database behind Infos or in the Context passed in.
 */
public class OTA_Data_Process {
    /**
     * Returns the callee's result, which is null on success and "01" when the rolling and sequence
     * check rejects the data. "1" means Add_Update was neither "Add" nor "Update", or an exception
     * was caught, for example a null Add_Update or a non-numeric counter.
     */
    public static String OTA_Data_Transfer(Credential credentialString,String Email,String adminFID, String adminName, LockInfo lockInfo, Context mContext, String Add_Update) throws IOException {
        String Result="1";
                try
                {
                    if( Add_Update.equals("Add"))
                    {
                        Result=OTA_TID_Transfer(credentialString, Email, adminFID,adminName, lockInfo, mContext);
                    }
                    else if( Add_Update.equals("Update"))
                    {
                        Result=OTA_AccessUpdate(credentialString, Email, mContext);
                    }
                    
                } catch (Exception e) {
                        e.printStackTrace();
                }
        return Result;
    }
    
    /**
     * Returns null when the hex string cannot be decoded or the conversion throws, so callers must
     * check for null rather than rely on the declared IOException.
     */
    public static AccessData OTA_GetAccessData(Credential credential, Context mContext) throws IOException {
        AccessData aData;
        try
        {
            // The plaintext access right arrives as a hex string, for example "0A1B" decodes to
            // the two bytes 0x0A 0x1B before NDK_Convert2AccessData parses them.
            String DeAccess_Str=credential.dec_access_right;
            byte[] byte_DeAccess=String_Byte.HextoByteArray(DeAccess_Str);

            NDK_Convert2AccessData NDK_Obj=new NDK_Convert2AccessData();
            aData=NDK_Obj.Byte2AccessData(byte_DeAccess);
        } catch (Exception e) {
               aData=null;
            e.printStackTrace();

        }
        return aData;
    }

    /**
     * Pairs this phone with a lock: decides from the stored counters whether the server data is
     * newer, wipes the lock's old rows and inserts fresh device, PRC, client, sequence and
     * access-right rows. It returns "01" when the data is not newer and null after a successful
     * insert. Every credential string must be valid hex and rolling_number and seq_number must be
     * decimal text, or the method throws.
     */
    public static String OTA_TID_Transfer(Credential PRC_ReturnCode,String Email,String adminFID, String adminName, LockInfo lockInfo, Context mContext) 
    {
        String DID_Str=lockInfo.DID;
        String LockNM=lockInfo.name;
        String OriginalMACID=lockInfo.mac_address;
        String S2_DID_TID_Key=PRC_ReturnCode.S2_DID_TID_Key;
        String DID_TID_SN=PRC_ReturnCode.DID_TID_SN;
        String rolling_number=PRC_ReturnCode.rolling_number;
        String seq_number=PRC_ReturnCode.seq_number;
        String enc_access_right=PRC_ReturnCode.enc_access_right; 
        String dec_access_right=PRC_ReturnCode.dec_access_right;
        String message=PRC_ReturnCode.message;
        String version=PRC_ReturnCode.version;
        String DID_LoginHash=PRC_ReturnCode.login_hash;
        // client_type is stored as text, for example 2 becomes "2", and is written to tbClientList
        // as AR_Type.
        String AR_Type=Integer.toString(PRC_ReturnCode.client_type);
        
        // The pairing key is wrapped with a fresh 16-byte random key, and only the first 16 bytes
        // of the AES output are kept. If encryption throws, S2 stays the unwrapped decoded key,
        // yet RandomKey is still stored beside it.
        byte[] S2= String_Byte.HextoByteArray(S2_DID_TID_Key);
        byte[] RandomKey=new byte[16];
        SecureRandom sr = new SecureRandom();
        sr.nextBytes(RandomKey);
        try {
            S2=Arrays.copyOf(AESencrypt.AES_encrypt(S2, RandomKey), 16);
        } catch (Exception e1) {
                e1.printStackTrace();
        }
        // The TID serial number is widened to two bytes with a zero high byte, for example "05"
        // becomes {0x00, 0x05}. Only the first decoded byte is used, and an empty string throws.
        byte[] TID_SN=String_Byte.HextoByteArray(DID_TID_SN);
        byte[] TID_SN1=new byte[2];
        TID_SN1[1]=TID_SN[0];
        
        byte[] DN=LockNM.getBytes();
        String_Byte.HextoByteArray(adminFID);
        byte[] Admin_Name=adminName.getBytes();

        // Integer.valueOf throws NumberFormatException on non-numeric text; OTA_Data_Transfer
        // catches it and returns "1".
        int RollingNO=Integer.valueOf(rolling_number);
        byte[] CredentialAccess=String_Byte.HextoByteArray(enc_access_right);
        byte[] DeAccessCode=String_Byte.HextoByteArray(dec_access_right);
        
        // MAC address is stored in reverse byte order
        byte[] byte_OriginalMACID=String_Byte.HextoByteArray(OriginalMACID);
        byte[] byte_MacID=new byte[6];
        // Byte i takes byte 5-i, so "112233445566" becomes 66:55:44:33:22:11, which is kept in its
        // full form as Original_MAC_Str.
        for(int i=0;i<6;i++)
        {
            byte_MacID[i]=byte_OriginalMACID[5-i];
        }
        String Original_MAC_Str=String_Byte.bytArrayToHex_Spliter(byte_MacID,":",true);
        Original_MAC_Str=Original_MAC_Str.toUpperCase();
        // Masking with 0x3F clears the top two bits of the third reversed byte, so in the example
        // 0x44 becomes 0x04 and MAC_Str reads 66:55:04:33:22:11.
        byte_MacID[2]=(byte) (byte_MacID[2] & (0xff >>> 2));
        String MAC_Str=String_Byte.bytArrayToHex_Spliter(byte_MacID,":",true);
        MAC_Str=MAC_Str.toUpperCase();

    
        // With two hex digits per byte and colons between them, the string is 17 characters long,
        // and characters 6 to 16 hold the last four bytes, "04:33:22:11" in the example.
        String LinkMAC_Str=MAC_Str.substring(6,17);
        byte[] DID=String_Byte.HextoByteArray(DID_Str);
        int OTA_CommSN= Integer.valueOf(seq_number); 
        byte[] DIN="acmelockdin".getBytes();
        
        String Admin_FID_Str=adminFID;
        boolean IsCodeLock=false;
        Infos mInfos = Infos.singleton(mContext);                   
        boolean DeleteDB=false, AppendDB = false;
        
        String FID_Str=Infos.singleton(mContext).getFid();//In DB

        // DeleteSN and DeleteRolling are the counters Infos keeps for this DID, and they are
        // compared with the incoming seq_number and rolling_number below.
        int DeleteSN = mInfos.getDeleteSN(DID_Str);
        int DeleteRolling=mInfos.getDeleteRollingNO(DID_Str);
        Infos.singleton().getAdminRollingNO(DID_Str);

        // Only the first row of each cursor is read; the PRC and device rolling numbers come from
        // column 0.
        Cursor PRC_cursor = Infos.singleton().W_db_Open("Run", "SELECT RollingNO FROM tbPRC_TID where DID_Str=? ", new String[] {  DID_Str },mContext,
                true,null,"");
        PRC_cursor.moveToFirst();
       
        Cursor Client_cursor = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbClientList where DID_Str=? ", new String[] { DID_Str },mContext,
                true,null,"");
        Cursor Device_cursor = Infos.singleton().W_db_Open("Run", "SELECT RollingNO FROM tbDeviceList where DID_Str=? ", new String[] { DID_Str },mContext,
                true,null,"");
        Device_cursor.moveToFirst();
        int CurrenetRolling_fromAdmin = 0,	CurrenetRolling_fromClient=0;
        // With no client row for this DID, the data is accepted only when no PRC row exists either
        // and the incoming counters beat the stored ones. For example, stored rolling 3 and seq 7
        // accept rolling 4, or rolling 3 with seq 8, but reject rolling 3 with seq 7. When a PRC
        // row exists without a client row, both flags stay false and the method returns "01".
        if(Client_cursor.getCount()==0)
        {
            if(PRC_cursor.getCount()==0)
            {
                if(RollingNO> DeleteRolling)
                {
                    DeleteDB=true;AppendDB=true;
                }
                else if(DeleteRolling==RollingNO && OTA_CommSN>DeleteSN)
                {
                    DeleteDB=true;AppendDB=true;
                }
            }
        }
        else
        {
            // Client rows are expected to have a matching tbDeviceList row here, because the
            // device cursor's first row is read without checking its count.
            CurrenetRolling_fromAdmin=  Device_cursor.getInt(0);
            if(PRC_cursor.getCount()>0)
            {
                CurrenetRolling_fromClient = PRC_cursor.getInt(0);
            }
            // A positive device rolling number means an administrator rolling is on record, and
            // only a strictly higher incoming rolling passes. For example, stored 5 accepts 6 and
            // rejects 5, whatever the sequence number.
            if(CurrenetRolling_fromAdmin>0)
            {
                if(RollingNO>CurrenetRolling_fromAdmin)
                {
                    DeleteDB=true;AppendDB=true;//Can update TID, Don't care administrator or client . Only compare rolling.
                }
            }
            else
            {
                // Without an administrator rolling, the PRC rolling is compared, which is 0 when
                // no PRC row exists. An equal rolling still passes when the sequence number is
                // above DeleteSN.
                if(RollingNO>CurrenetRolling_fromClient)
                {
                    DeleteDB=true;AppendDB=true;//Can update TID, Don't care administrator or client . Only compare rolling.
                }
                else if(RollingNO==CurrenetRolling_fromClient && OTA_CommSN>DeleteSN)
                {
                    DeleteDB=true;AppendDB=true;
                }
                else
                    return "01";
            }
                    
        }
        Client_cursor.close();
        Device_cursor.close();
        PRC_cursor.close();
        if(DeleteDB)
        {
            // Removes this lock's existing data before the inserts below, so that the append calls
            // do not leave a second set of rows for the same DID.
            API_General_Fun.DeleteClientLock(DID ,false,OTA_CommSN,mContext,false);
        }
        
        if(AppendDB)
        {
            // The device row gets the lock name, the administrator's name, the serial number and
            // both key byte arrays, together with the rolling and sequence numbers and the two MAC
            // strings. The local FID is stored in the FID slot and adminFID in the administrator
            // FID slot.
            Infos.singleton().appendDeviceList(new String(DN), new String(DIN),new String(Admin_Name), GlobalVar.simNum, DID, TID_SN1, 
            		RandomKey,S2, "","P","", "", "", "", "1", "", "", "", "", "", "", "", "", "", "", 0, FID_Str,
                        "", "", "1", "", "", "", "", RollingNO, GlobalVar.MimeType, "1",OTA_CommSN,Admin_FID_Str,null, "","","1",
                        LinkMAC_Str,Original_MAC_Str,"","",0,"1","tbDeviceList");
           
            byte[] FID_Byte=String_Byte.HextoByteArray(FID_Str);
           
            // The PRC row is tagged "C", the same tag OTA_AccessUpdate looks for in column 7 to
            // choose enc_access_right over the v2 credential.
            Infos.singleton().appendPRC_TID(DID,       S2,    RandomKey,     TID_SN1, "C",FID_Byte,RollingNO,"","tbPRC_TID");
        
          
            String selectQuery = "SELECT UseNM FROM tbParam";
            Cursor param_cursor = Infos.singleton().W_db_Open("Run", selectQuery, null, mContext, true, null, "");
            param_cursor.moveToFirst();
            // The user name comes from the first tbParam row, and a missing row makes getString
            // throw.
            String UserNM=param_cursor.getString(0);
            
            Infos.singleton().appendClientList(DID, new String(DN), TID_SN1,UserNM,"N","", System.currentTimeMillis(),"","","","","P",FID_Byte,FID_Str,
                                                        "M",null,null, null, 0L, 0L,"","",Email,"1",OTA_CommSN,"1","1",AR_Type,"tbClientList");

            param_cursor.close();
            
            Cursor NewSeq_cursor = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbNewSeqNO where DID_Str= ? ", new String[] { DID_Str },mContext,
                    true,null,"");
           // tbNewSeqNO keeps one row per DID: a new row is inserted when none exists, otherwise
           // SeqNO and RollingNO are overwritten.
           if(NewSeq_cursor.getCount()==0)
            {
                Infos.singleton().appendNewSeqNO(DID_Str, OTA_CommSN, RollingNO,"tbNewSeqNO");
            }
            else
            {
                ContentValues data_client=new ContentValues();
                data_client.put("SeqNO", OTA_CommSN);		
                data_client.put("RollingNO", RollingNO);	
                Infos.singleton().W_db_Open("Update","DID_Str= ?",new String[] { DID_Str },mContext,false,data_client,"tbNewSeqNO");
            }
            NewSeq_cursor.close();
            
            ContentValues data=new ContentValues();
            // These updates run after the appends because they fill columns of the rows inserted
            // just above; before the appends, no row would match DID_Str.
            data.put("Credential", CredentialAccess);	
            Infos.singleton().W_db_Open("Update","DID_Str= ?",new String[] { DID_Str },mContext,false,data,"tbPRC_TID");

            ContentValues data1=new ContentValues();
            data1.put("DID_LoginHash", DID_LoginHash);	
            Infos.singleton().W_db_Open("Update","DID_Str= ?",new String[] { DID_Str },mContext,false,data1,"tbDeviceList");

            ParamConvert Xml_Obj = new ParamConvert(mContext);
            IsCodeLock = Xml_Obj.IsCodeLock(DID_Str);
            // Version "0" or "1", or a lock that is not a code lock, takes the plain access-right
            // layout. Only a code lock with a newer version splits the data into ten 4-byte codes
            // below.
            if(version.equals("0")|| version.equals("1")  || !IsCodeLock )
            {
                    AccessRight.ByteToDBAccess(DeAccessCode, null, DID_Str, FID_Str, TID_SN1,"");
            }
            else {
                AccessRight_4byte AR_Obj = new AccessRight_4byte();
                AccessRight_4byte.temp_AR_4byte AR_Data = new AccessRight_4byte.temp_AR_4byte();

                // 10 access codes of 4 bytes each
                for (int r = 0; r < 10; r++) {

                    // Code r takes bytes r*4 to r*4+3; for example, r=3 copies bytes 12 to 15. The
                    // decrypted access right must therefore hold at least 40 bytes.
                    byte[] temp_AR = new byte[4];
                    for (int k = 0; k < 4; k++) {
                        temp_AR[k] = DeAccessCode[r * 4 + k];
                    }

                    AR_Data = AR_Obj.TransferByteToAR(temp_AR);
                    // r is passed as the slot index, so each code is stored in its own position 0
                    // to 9.
                    AR_Obj.AppendARfromDevice_OnebyOne_1(AR_Data, DID_Str, FID_Str, TID_SN1, r);
                }

                ContentValues data2 = new ContentValues();
                data2.put("AR_Type", AR_Type);
                Infos.singleton().W_db_Open("Update", "DID_Str= ?", new String[]{DID_Str}, mContext, false, data2, "tbClientList");
            }
            
      
            byte[] TID_K = null;
            try {
                TID_K = Infos.singleton().GetTemp_Key(DID_Str);
            } catch (Exception e) {
                e.printStackTrace();
            }

            String_Byte.bytArrayToHex(TID_K);
            String_Byte.bytArrayToHex(CredentialAccess);
        }
        else
        {
            return "01";
        }
        return null;
    }

/**
 * Saves a credential for the client account identified by Email and FID_Str on the lock whose DID
 * heads UnCredential. The write happens only when OTA_CommSN is not below the client's stored
 * sequence number; otherwise the method just returns "OK". It rebuilds the client row, re-encrypts
 * the credential under the administrator key and rewrites the client's access rights.
 */
public  static String SavePRC_DB(byte[] UnCredential,String Email, String UserNM, Context mContext,int OTA_CommSN, String FID_Str,String AR_Type) throws IOException {
        // Bytes 0 to 15 of UnCredential are the DID, so the array must be at least 16 bytes long;
        // byte 16 is the serial number.
        byte[] DID_Byte = new byte[16];
        
        for (int i = 0; i <16; i++)
            DID_Byte[i] = UnCredential[i];
        String DID_Str = String_Byte.bytArrayToHex(DID_Byte);

        int Add08_len=0;
        boolean Is08=false;
                    // A stored serial string of four hex characters marks a two-byte serial, which
                    // is built with a zero high byte; otherwise a single byte is used. For
                    // example, stored "0005" with byte 16 = 0x05 gives {0x00, 0x05}.
                    if(Infos.singleton().getSN_Str(DID_Str).length()==4 )
                    {
                        Is08=true;
                    }
        
            byte[] TID_SN = null;
            if (Is08) {
                TID_SN = new byte[2];
                TID_SN[1] = UnCredential[16];
            } else {
                TID_SN = new byte[1];
                TID_SN[0] = UnCredential[16];
            }

        ParamConvert Xml_Obj = new ParamConvert(mContext);
        byte[] DeAccessRight = null;
        boolean IsCodeLock = Xml_Obj.IsCodeLock(DID_Str);
        // A code lock reads 40 access-right bytes starting at offset 25, so the array needs at
        // least 65 bytes. Other locks read 16 bytes from offset 23, which needs at least 39 bytes.
        if (IsCodeLock) {
            DeAccessRight = new byte[40];
            for (int i = 0; i < 40; i++)
                DeAccessRight[i] = UnCredential[i + 25 + Add08_len];
        } else {
            DeAccessRight = new byte[16];
            for (int i = 0; i < 16; i++)
                DeAccessRight[i] = UnCredential[i + 23 + Add08_len];
        }

        Infos mInfos = Infos.singleton(mContext);
        final int ClientSeqNO = mInfos.getClientSeqNObyFID(DID_Str, FID_Str);
        final int CommSN = mInfos.getCommSN(DID_Str);
        
        // Equal sequence numbers pass, so a repeated delivery of the same sequence rewrites the
        // rows. The device cursor opened inside this block is closed only at its end.
        if(OTA_CommSN>=ClientSeqNO)
        {
        Cursor Device_cursor = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbDeviceList where DID_Str=? ", new String[] {  DID_Str },mContext,
                    true,null,"");
        Device_cursor.moveToFirst();

            String SN_Str = String_Byte.bytArrayToHex(TID_SN);
            byte[] FID = String_Byte.HextoByteArray(FID_Str);

            String selectQuery = "Delete FROM tbClientList where DID_Str=? and Email=? ";
            // The client row for this DID and Email is deleted before the new one is appended, so
            // each account has only one row per lock.
            Infos.singleton().W_db_Open("Delete", selectQuery, new String[]{DID_Str, Email}, mContext, false, null, "");


            // Column 5 of the device row supplies the DID bytes and column 2 the lock name, in the
            // same argument slots where OTA_TID_Transfer passes DID and the lock name.
            Infos.singleton().appendClientList(Device_cursor.getBlob(5), Device_cursor.getString(2), TID_SN,
                    new String(UserNM), "N", "", System.currentTimeMillis(), "", "", "", "", "F",
                    FID, FID_Str, "O", null, null, null, 0L, 0L, "", "", Email, "F", OTA_CommSN, "1", "1", AR_Type,
                    "tbClientList");


            ContentValues data_client = new ContentValues();
            data_client.put("Unread", "1");
            // Marks as unread only the rows whose serial string is "00" or "0000" for this lock.
            Infos.singleton().W_db_Open("Update", "DID_Str= ? and (SN_Str='00' or SN_Str='0000')", new String[]{DID_Str}, mContext, false, data_client, "tbClientList");

        ContentValues data_device = new ContentValues();
        Cursor cursor2 = Infos.singleton().W_db_Open("Run", "SELECT SUM(DeleteCheck) FROM tbClientList where DID_Str=?", new String[] { DID_Str },mContext,
                true,null,"");
        cursor2.moveToFirst();
        // NeedDel_Sync is reset only when the DeleteCheck values of all client rows for this lock
        // add up to 0, meaning no row is flagged for deletion.
        if(cursor2.getCount()>0  && cursor2.getInt(0)==0)
        {
        	data_device.clear();
        	data_device.put("NeedDel_Sync", "0");	
            Infos.singleton().W_db_Open("Update","DID_Str=? ",new String[] { DID_Str },mContext,false,data_device,"tbDeviceList");
        }
        cursor2.close();
            
           
            Cursor PRC_cursor = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbPRC_TID where DID_Str=? ", new String[] { DID_Str },mContext,
                    true,null,"");

            PRC_cursor.moveToFirst();
            // Column 2 of the PRC row holds the TID key encrypted under the administrator key.
            byte[] S_TID_Key = PRC_cursor.getBlob(2);

            byte[] TID_K = null;
            byte[] AdminKey = null;
            try {
                // If getDID_FID_Key throws, AdminKey stays null and is passed to the decryption
                // and encryption below regardless.
                AdminKey = mInfos.getDID_FID_Key(DID_Str);
            } catch (Exception e) {
            }

            // S_TID_Key holds the TID key encrypted with the admin key
            TID_K = NDKactivity.CallAesDecrypt(AdminKey, S_TID_Key);
            String_Byte.bytArrayToHex(TID_K);

            byte[] Credential = P2P_Activity.CredentialData(DeAccessRight, TID_K, null, DID_Str, mInfos);

            try {
                // The credential is re-encrypted with the administrator key and cut to 48 bytes.
                // If encryption throws, the unencrypted credential from CredentialData is stored
                // instead.
                Credential = Arrays.copyOf(AESencrypt.AES_encrypt(Credential, AdminKey), 48);
            } catch (Exception e) {
            }
            data_device.clear();
            data_device.put("temp_Credential", Credential);
            // The credential goes only into the row of this DID and FID, in the temp_Credential
            // column.
            Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str, FID_Str}, mContext, false, data_device, "tbClientList");
            PRC_cursor.close();
            Cursor test_cursor = Infos.singleton().W_db_Open("Run", "SELECT temp_Credential FROM tbClientList where DID_Str=? and FID_Str= ?", new String[] { DID_Str, FID_Str },mContext,
                    true,null,"");

            test_cursor.moveToFirst();
            test_cursor.getBlob(0);


            //Delete data in DB
            selectQuery = "Delete FROM tbPRC_TID where DID_Str= '" + String_Byte.bytArrayToHex(Device_cursor.getBlob(5)) + "' and SN_Str like '%" + SN_Str
                    + "'";

            Infos.singleton().W_db_Open("Delete", selectQuery, null, mContext, false, null, "");
            String Access_Str = "";

            // The row with empty DID_Str and SN_Str holds a SettingStr; the last such row is read,
            // and an empty string is used when there is none. It is passed to ByteToDBAccess
            // below.
            Cursor cursor_access = Infos.singleton().W_db_Open("Run",
                    "SELECT SettingStr FROM tbAccessRight where DID_Str='' and SN_Str=''", null, mContext,
                    true, null, "");
            cursor_access.moveToLast();
            if (cursor_access.getCount() > 0)
                Access_Str = cursor_access.getString(0);
            cursor_access.close();

            if (IsCodeLock) {
                // Both the template rows with an empty DID_Str and this client's old rows are
                // deleted before the new access rights are written, so only one set of rows
                // remains.
                selectQuery = "Delete FROM tbAccessRight_4Byte where DID_Str='' or (DID_Str= ? and FID_Str=?) ";
                Infos.singleton().W_db_Open("Delete", selectQuery, new String[]{DID_Str, FID_Str}, mContext, false, null, "");

                new AccessRight_4byte().Byte40ToDB(DeAccessRight, DID_Str, FID_Str, TID_SN);
            } else {
                selectQuery = "Delete FROM tbAccessRight where DID_Str='' or (DID_Str= ? and FID_Str=?) ";
                Infos.singleton().W_db_Open("Delete", selectQuery, new String[]{DID_Str, FID_Str}, mContext, false, null, "");
                AccessRight.ByteToDBAccess(DeAccessRight, new byte[0], DID_Str, FID_Str, TID_SN, Access_Str);
            }


                
        ContentValues data_client1=new ContentValues();
        // The client's sequence number is always written. The lock-wide number in tbDeviceList is
        // raised only when the incoming one is not older, for example stored 9 with incoming 8
        // leaves it at 9.
        data_client1.put("CommSeq_SN", OTA_CommSN);	
        Infos.singleton().W_db_Open("Update","DID_Str= ? and FID_Str= ?",new String[] { DID_Str,FID_Str },mContext,false,data_client1,"tbClientList");
        
        if(OTA_CommSN>= CommSN)//Check Seq is newest
        {
            data_client=new ContentValues();
            data_client.put("CommSeq_SN", OTA_CommSN);	
            Infos.singleton().W_db_Open("Update","DID_Str= ?",new String[] { DID_Str },mContext,false,data_client,"tbDeviceList");        	
        }
        Device_cursor.close();
        }
        return "OK";
    }

    /**
     * Applies the server's decision on a pending client: accept re-keys the client's rows to its
     * FID, reject deletes them. It returns false without writing when the local administrator
     * rolling is higher than server_rolling, or equal to it while OTA_CommSN is below the client's
     * stored sequence number. For example, local 5 and server 4 gives false, and local 5, server
     * 5, sequence 2, stored 3 gives false too. Otherwise it returns true even when a write throws,
     * because exceptions are swallowed.
     */
    public static boolean ValideOTA_DB(String DID_Str, byte[] FID, String Email, boolean accept, int OTA_CommSN, int server_rolling, Context mContext) {

        Infos mInfos = Infos.singleton(mContext);

        String FID_Str = String_Byte.bytArrayToHex(FID);

        int now_rolling = mInfos.getAdminRollingNO(DID_Str);
        final int ClientSeqNO = mInfos.getClientSeqNObyFID(DID_Str, FID_Str);
        final int CommSN = mInfos.getCommSN(DID_Str);


        if(now_rolling>= server_rolling && ( now_rolling!=server_rolling  || OTA_CommSN <ClientSeqNO))
        {
            return false;
        }

            byte[] DID_byte = String_Byte.HextoByteArray(DID_Str);

            // Each lock has its own log table named "tbLog_" plus the DID hex; column 7 of the
            // newest row by SN is the current log serial, or 0 when the table is empty.
            Cursor Log_cursor = Infos.singleton().W_db_Open("Run", "SELECT * FROM " + "tbLog_" + DID_Str + " order by SN DESC limit 1", null, mContext,
                    true, null, "");
            Log_cursor.moveToFirst();

            int nowLogSN = 0;
            if (Log_cursor.getCount() > 0)
                nowLogSN = Log_cursor.getInt(7);
            Log_cursor.close();


            Cursor Client_cursor = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbClientList where DID_Str=? and FID_Str=?", new String[] { DID_Str, FID_Str },mContext,
                    true,null,"");
            Client_cursor.moveToFirst();
            String UserNM = "";

            if (Client_cursor.getCount() > 0)
                UserNM = Client_cursor.getString(4);
            Client_cursor.close();

        try {//update DB
            if (accept) { //add new 
                ContentValues data_device = new ContentValues();
                data_device.put("ClientStatus", "1");
                data_device.put("IsCard", "O");
                data_device.put("FID", FID);
                data_device.put("FID_Str", FID_Str);

                // Accepted rows are matched by Email rather than FID, because the FID is being
                // written into them here.
                Infos.singleton().W_db_Open("Update", "DID_Str=? and Email= ?", new String[]{DID_Str, Email}, mContext, false, data_device, "tbClientList");

                data_device.clear();

                ParamConvert Xml_Obj = new ParamConvert(mContext);
                boolean IsCodeLock = Xml_Obj.IsCodeLock(DID_Str);
                if (IsCodeLock) {
                    // Access-right rows whose FID_Str still holds the email address are switched
                    // to the real FID.
                    data_device.put("FID_Str", FID_Str);
                    Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str, Email}, mContext, false, data_device, "tbAccessRight_4Byte");
                } else {
                    data_device.put("FID_Str", FID_Str);
                    Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str, Email}, mContext, false, data_device, "tbAccessRight");
                }

                // Event code 36 is written with the log serial read above, to record the
                // acceptance.
                Infos.singleton().appendLog(System.currentTimeMillis(), UserNM, 36,
                        DID_byte, FID_Str, nowLogSN, "", "1", "1", "tbLog");


            } else {//delete
                String selectQuery = "Delete FROM tbClientList where DID_Str= ? and Email= ?";
                Infos.singleton().W_db_Open("Delete", selectQuery, new String[]{DID_Str, Email}, mContext, false, null, "");

                ContentValues data_device = new ContentValues();
                Cursor cursor1 = Infos.singleton().W_db_Open("Run", "SELECT SUM(DeleteCheck) FROM tbClientList where DID_Str=?", new String[] { DID_Str },mContext,
                        true,null,"");
                cursor1.moveToFirst();
                // As in SavePRC_DB, NeedDel_Sync is cleared once no remaining client row of this
                // lock has DeleteCheck set.
                if(cursor1.getCount()>0  && cursor1.getInt(0)==0)
                {
                	data_device.clear();
                	data_device.put("NeedDel_Sync", "0");	
                    Infos.singleton().W_db_Open("Update","DID_Str=? ",new String[] { DID_Str },mContext,false,data_device,"tbDeviceList");
                }
                cursor1.close();
            }

            ContentValues data_client = new ContentValues();
            // After a rejection, the client row with this FID has usually been deleted by Email
            // already, so this update may match nothing; the device row is still raised when the
            // sequence number is not older.
            data_client.put("CommSeq_SN", OTA_CommSN);
            Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ?", new String[]{DID_Str, FID_Str}, mContext, false, data_client, "tbClientList");

            if(OTA_CommSN>= CommSN)//Check Seq is newest
            {
                ContentValues data_client1=new ContentValues();
                data_client1.put("CommSeq_SN", OTA_CommSN);
                Infos.singleton().W_db_Open("Update","DID_Str= ?",new String[] { DID_Str },mContext,false,data_client1,"tbDeviceList");
            }
        } catch (Exception e) {
        }


        return true;
    }

    /**
     * Refreshes the access rights of the local account on an already paired lock. Data passes when
     * the server rolling beats the stored one, or equals it with a sequence number of at least
     * DeleteSN. For example, stored rolling 3 and DeleteSN 7 accept rolling 3 with sequence 7,
     * unlike the strict comparison in OTA_TID_Transfer. It always returns null, whether or not
     * anything was written.
     */
    public static String OTA_AccessUpdate(Credential credential, String Email, Context mContext) throws IOException {
        int OTA_CommSN=Integer.valueOf(credential.seq_number); 
        int ServerRollingNO=Integer.valueOf(credential.rolling_number);
        byte[] DID_byte=String_Byte.HextoByteArray(credential.DID);
        String DID_Str=String_Byte.bytArrayToHex(DID_byte);
        byte[] DeAccessRight=String_Byte.HextoByteArray(credential.dec_access_right);
        byte[] Credential_1=String_Byte.HextoByteArray(credential.enc_access_right_v2);
        byte[] Credential_2=String_Byte.HextoByteArray(credential.enc_access_right);
        byte[] EnAccessRight = null;
        String FID_Str=Infos.singleton().getFid();
        Infos mInfos = Infos.singleton(mContext);        
        boolean updateDB=false;
      
        int DeleteSN = mInfos.getDeleteSN(DID_Str);
        int NowRolling=mInfos.getDeleteRollingNO(DID_Str);
        if(ServerRollingNO>NowRolling)
        {
            updateDB=true;		                         
        }		
        else if(ServerRollingNO==NowRolling && OTA_CommSN>=DeleteSN)
        {
            updateDB=true;
        }	 

        if(updateDB)
        {
            ContentValues data_Device=new ContentValues();
            data_Device.clear();

            // The PRC count is taken before any insert, so a placeholder row appended just below
            // does not change the checks made later on this cursor.
            Cursor PRC_cursor = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbPRC_TID where DID_Str=? ", new String[] { DID_Str},mContext,
                    true,null,"");
            int PRC_Qty=PRC_cursor.getCount();
            if(PRC_Qty==0)
            {
                // Without a PRC row, a placeholder is appended with -1 bytes for the serial and
                // the FID and with UpdateFlag "T", so the Credential update below has a row to
                // land in.
                Infos.singleton().appendPRC_TID(DID_byte,null,null, new byte[]{-1}, "C",new byte[]{-1}, ServerRollingNO,"T","tbPRC_TID");		
            }
            else
            {
                data_Device.put("UpdateFlag", "T");
                Infos.singleton().W_db_Open("Update","DID_Str=?",new String[] { DID_Str },mContext,false,data_Device,"tbPRC_TID");		
            }		

            ContentValues data=new ContentValues();
            // enc_access_right_v2 is the default credential. Only a PRC row tagged "C" in column
            // 7, as written by OTA_TID_Transfer, switches to enc_access_right and clears
            // UpdateFlag again.
            data.put("Credential", Credential_1);	
            if(PRC_cursor.getCount()>0)
            {
                PRC_cursor.moveToFirst();
                if(PRC_cursor.getString(7).equals("C"))
                {
                    data.put("Credential", Credential_2);	
                    data_Device.clear();
                    data_Device.put("UpdateFlag", "");                 		    
                    Infos.singleton().W_db_Open("Update","DID_Str=?",new String[] { DID_Str },mContext,false,data_Device,"tbPRC_TID");		
                }
            }
            Infos.singleton().W_db_Open("Update","DID_Str= ?",new String[] { DID_Str },mContext,false,data,"tbPRC_TID");
            PRC_cursor.close();

            byte[] TID_SN=null;
            ParamConvert Xml_Obj = new ParamConvert(mContext);
            // Access rights are rewritten only when this FID already has a row for the lock; the
            // serial number is taken from column 3 of that row. All rows of the lock are then
            // deleted, not just this FID's, before the new ones are written.
            if(!Xml_Obj.IsCodeLock(DID_Str))
            {

                Cursor access_cursor=Infos.singleton().W_db_Open("Run","SELECT * FROM tbAccessRight where DID_Str=? and FID_Str=?",new String[] { DID_Str ,FID_Str},mContext,
                        true,null,"");
                if(access_cursor.getCount()>0){
                    access_cursor.moveToFirst();
                    TID_SN=access_cursor.getBlob(3);

                    String selectQuery = "Delete from tbAccessRight where DID_Str='"+ DID_Str +"'";
                    Infos.singleton().W_db_Open("Delete",selectQuery,null,mContext,false,null,"");
                    AccessRight.ByteToDBAccess(DeAccessRight, EnAccessRight, DID_Str, FID_Str, TID_SN,"");
                }
                access_cursor.close();
            }
            else{

                Cursor access_cursor=Infos.singleton().W_db_Open("Run","SELECT * FROM tbAccessRight_4byte where DID_Str=? and FID_Str=?",new String[] { DID_Str ,FID_Str},mContext,
                        true,null,"");
                if(access_cursor.getCount()>0){
                    access_cursor.moveToFirst();
                    TID_SN=access_cursor.getBlob(3);

                    String selectQuery = "Delete from tbAccessRight_4byte where DID_Str='"+ DID_Str +"'";
                    Infos.singleton().W_db_Open("Delete",selectQuery,null,mContext,false,null,"");
                    AccessRight_4byte AR_4byte_Obj=new AccessRight_4byte();

                    // A code lock stores the access right as 40 bytes through Byte40ToDB, so
                    // dec_access_right must decode to that length.
                    AR_4byte_Obj.Byte40ToDB(DeAccessRight, DID_Str,FID_Str,TID_SN);

                    ContentValues data1=new ContentValues();
                    // EnAccessRight is null at this point, so TempAccessCode is written as null
                    // for every row of the lock.
                    data1.put("TempAccessCode", EnAccessRight);	
                    Infos.singleton().W_db_Open("Update","DID_Str= ? ",new String[] { DID_Str },MyApp.mContext,false,data1,"tbAccessRight_4byte");
                        
                }
                access_cursor.close();

            }

            ContentValues data_client=new ContentValues();
            data_client.put("CommSeq_SN", OTA_CommSN);	
            Infos.singleton().W_db_Open("Update","DID_Str= ? and FID_Str= ?",new String[] { DID_Str,FID_Str},mContext,false,data_client,"tbDeviceList");

            // data_client still contains CommSeq_SN, so the client row receives both the sequence
            // number and the "U" trigger flag in one update.
            data_client.put("DB_Trigger", "U");
            Infos.singleton().W_db_Open("Update","DID_Str= ? and FID_Str= ?",new String[] { DID_Str,FID_Str},mContext,false,data_client,"tbClientList");

            // The same tbNewSeqNO upsert as in OTA_TID_Transfer, recording the server rolling and
            // sequence numbers for this DID.
            Cursor NewSeq_cursor = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbNewSeqNO where DID_Str= ? ", new String[] { DID_Str },mContext,
                    true,null,"");
            if(NewSeq_cursor.getCount()>0)
            {
                data_client.clear();
                data_client.put("RollingNO", ServerRollingNO);	
                data_client.put("SeqNO", OTA_CommSN);	
                Infos.singleton().W_db_Open("Update","DID_Str= ?",new String[] { DID_Str },mContext,false,data_client,"tbNewSeqNO");
            }
            else
            {
                Infos.singleton().appendNewSeqNO(DID_Str, OTA_CommSN, ServerRollingNO,"tbNewSeqNO");
            }
            NewSeq_cursor.close();
        }

        return null;
    }

    /**
     * Removes a lock from this phone when the server's counters are newer. A higher rolling number
     * always passes; an equal rolling passes only for a non-administrator and only with a sequence
     * number above DeleteSN. For example, a client with rolling 4 and DeleteSN 10 is removed by
     * rolling 4 with sequence 11, an administrator is not. It returns "01" when rejected and null
     * after the delete.
     */
    public static String DeleteClient(String DID_Str, int OTA_RollingNO, int OTA_CommSN, Context mContext) {
        String Result = null;
        boolean updateDB = false;
        Infos mInfos = Infos.singleton(mContext);
        int DeleteSN = mInfos.getDeleteSN(DID_Str);
        int client_rolling = mInfos.getDeleteRollingNO(DID_Str);
        boolean IsAdmin = Infos.singleton(mContext).IsAdmin(DID_Str);

        if (OTA_RollingNO > client_rolling) {
            updateDB = true;
        } else if (!IsAdmin && OTA_RollingNO == client_rolling && OTA_CommSN > DeleteSN) {
            updateDB = true;
        } else
            return "01";

        if (updateDB) {
            byte[] DID = String_Byte.HextoByteArray(DID_Str);
            API_General_Fun.DeleteClientLock(DID, false, OTA_CommSN, mContext, false);
        }
        return Result;
    }

    /**
     * Marks one client of a lock as deleted and removes its access rights when the rolling number
     * is higher than the administrator rolling, or equal with a sequence number not below the
     * client's. For example, rolling 2 with sequence 5 passes against a stored 2 and 5. All
     * exceptions are swallowed, so callers get no failure signal.
     */
    public static void DeleteClientFromFID(String DID_Str, byte[] FID, Context mContext, int OTA_Rolling, int OTA_CommSN, boolean ClientDelete) {


        String FID_Str = String_Byte.bytArrayToHex(FID);
        Infos mInfos = Infos.singleton(mContext);
        int ClientSeqNO = mInfos.getClientSeqNObyFID(DID_Str, FID_Str);
        int now_rolling = Infos.singleton(mContext).getAdminRollingNO(DID_Str);


        try {


            if (OTA_Rolling > now_rolling || (OTA_Rolling == now_rolling && OTA_CommSN >= ClientSeqNO)) {
                Cursor Client_cursor = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbClientList where DID_Str=? and FID_Str=?", new String[] {DID_Str,FID_Str},mContext,
                        true,null,"");
                Client_cursor.moveToFirst();

               
                if(Client_cursor.getCount()>0) {
                	String UserNM =Client_cursor.getString(4);
                	// Column 16 holds the stored FID string and replaces the one built from the
                	// bytes, so the updates and deletes below match exactly what the row holds.
                	FID_Str = Client_cursor.getString(16);
                	final byte[] DID_byte = Client_cursor.getBlob(1);
                // Only a client whose column 17 is "O" gets a ClientStatus change; other clients
                // are only flagged through DeleteCheck.
                boolean ClientType=Client_cursor.getString(17).equals("O")?true:false;

                Cursor Log_cursor = Infos.singleton().W_db_Open("Run", "SELECT * FROM " + "tbLog_"+DID_Str+" order by SN DESC limit 1", null, mContext,
                        true, null, "");
                Log_cursor.moveToFirst();

                int nowLogSN = 0;
                if (Log_cursor.getCount() > 0)
                    nowLogSN = Log_cursor.getInt(7);
                Log_cursor.close();
                
                ContentValues data_device = new ContentValues();
                if(ClientType)
                {
                	// A deletion by the administrator sets status "E" and writes log event 255.
                	// Otherwise the status becomes "D", except when column 26 already holds "E",
                	// so a deletion by the administrator is not overwritten.
                	if(ClientDelete)//Administrator delete one client
                	{
                		data_device.put("ClientStatus", "E");
                		Infos.singleton().appendLog(System.currentTimeMillis(), UserNM, 255,
                				DID_byte, FID_Str, nowLogSN, "","1","1", "tbLog");
                	}                	    
                	else
                	{
                		if(!Client_cursor.getString(26).equals("E"))
                		{
                			data_device.put("ClientStatus", "D");
                		}
                	}
                }
                data_device.put("DeleteCheck", "1");	
                data_device.put("UnRead", "0");
                Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str=?", new String[]{DID_Str, FID_Str}, mContext, false, data_device, "tbClientList");

            
       
                data_device.clear();
                Infos.singleton().W_db_Open("Update", "DID_Str=?", new String[]{DID_Str}, mContext, false, data_device, "tbDeviceList");

                //Update tbAccessRIght
                String delete_Str = "delete from tbAccessRight where DID_Str= ? and FID_Str= ?";
                Infos.singleton().W_db_Open("Delete", delete_Str, new String[]{DID_Str, FID_Str}, mContext, false, null, "");


                delete_Str = "delete from tbAccessRight_4byte where DID_Str= ? and FID_Str= ?";
                Infos.singleton().W_db_Open("Delete", delete_Str, new String[]{DID_Str, FID_Str}, mContext, false, null, "");
	
                }
                Client_cursor.close();
                
                // The row flagged above still exists, so it receives the incoming sequence number;
                // the update is skipped when no row matches.
                Cursor NewSeq_cursor = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbClientList where DID_Str= ? and FID_Str=?", new String[] { DID_Str,FID_Str },mContext,
                        true,null,"");
               if(NewSeq_cursor.getCount()>0) {
                   ContentValues data_client = new ContentValues();
                   data_client.put("CommSeq_SN", OTA_CommSN);
                   Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ?", new String[]{DID_Str, FID_Str}, mContext, false, data_client, "tbClientList");
               }
               
			}


        } catch (Exception e) {
        }


    }

    /**
     * Flags every client row carrying this FID, on all locks, with DeleteCheck "1" and
     * ClientStatus DelType. The loop that follows neither writes nor returns anything.
     */
    public static void DeleteClientbyFID(byte[] FID, String DelType) {
        String FID_Str = String_Byte.bytArrayToHex(FID); 
        ContentValues data_client=new ContentValues();
        data_client.put("DeleteCheck", "1");
        data_client.put("ClientStatus", DelType);
        Infos.singleton().W_db_Open("Update","FID_Str= ?",new String[] { FID_Str },MyApp.mContext,false,data_client,"tbClientList");

        String SQL=null;
        SQL="select * from tbClientList where FID_Str ='"+FID_Str + "'";
        Cursor cursor1=Infos.singleton().W_db_Open("Run",SQL,null,MyApp.mContext,true,null,"");
        cursor1.moveToFirst();

        for (int i = 0; i < cursor1.getCount(); i++) {
            String DID_Str=cursor1.getString(12);SQL="select LogSN from tbLog+"+DID_Str;
            cursor1.moveToLast();

        }
        cursor1.close();
    }

    /**
     * Converts one server log event into a Log object and stores it in the lock's table, and also
     * stores the battery level when one is given. It returns null when the FID is not a client of
     * the lock, or when Admin_FID is non-empty and differs from the local FID. It also returns
     * null when the event's serial is already stored or the event is older than the first entry.
     * When the table has no entry yet for this FID, nothing is appended but the Log is still
     * returned.
     */
    public static Log OTA_AppendLog(String DID, byte[] FID,String logId,String eventCode, String timestamp, String serialNumber, String version, String batteryStatus , String Admin_FID, int OTA_Rolling, Context mContext) throws IOException 
    {
        Log log =null;
        int LogSN;

        Infos mInfos = Infos.singleton(mContext);
        String FID_Str=String_Byte.bytArrayToHex(FID);
        String Get_Admin_FID=null;

        String SQL_str="select FID_Str from tbClientList where DID_Str= ? and FID_Str=? ";
        Cursor Client_cursor=Infos.singleton().W_db_Open("Run",SQL_str,new String[] { DID,FID_Str },mContext,
                true,null,"");

        if(Client_cursor.getCount()==0)
        {
            Client_cursor.close();
            return log;
        }	

        Client_cursor.close();
        Get_Admin_FID=mInfos.getFid();
        Infos.singleton(mContext).getAdminRollingNO(DID);

        if(  !Get_Admin_FID.equals(Admin_FID) && !Admin_FID.equals(""))
        {
            return log;
        }
        
        
        log=new Log();
        LogSN=Integer.valueOf(serialNumber);	    			

        // Event code "12" is stored as "1", so the Log object and the state written below both
        // carry 1.
        if(eventCode.equals("12"))
        {
            eventCode="1";
        }

        log._ID=logId;
        log.DID=DID;
        log.EVENT_CODE=eventCode;
        log.LOG_SERIAL_NUMBER=serialNumber;

        log.version=version;
        log.TIME_STAMP=timestamp;

        // The DID is round-tripped through bytes so the table name uses the same hex spelling as
        // bytArrayToHex gives elsewhere, for example "tbLog_" followed by the DID hex.
        String LogTable="tbLog_"+String_Byte.bytArrayToHex(String_Byte.HextoByteArray(DID));
        SQL_str="select FID_Str from "+LogTable + " where FID_Str= ?";
        Cursor Log_cursor1=Infos.singleton().W_db_Open("Run",SQL_str,new String[] { FID_Str },mContext,
                true,null,"");
        if(Log_cursor1.getCount()>0)
        {
            SQL_str="select LogSN from "+LogTable + " where LogSN= ?";
            Log_cursor1=Infos.singleton().W_db_Open("Run",SQL_str,new String[] { serialNumber },mContext,
                    true,null,"");
            if(Log_cursor1.getCount()!=0)
                return null;

            int LogState=Integer.valueOf(eventCode);
            byte[] DID_byte=String_Byte.HextoByteArray(DID);
            long LogTime=Long.parseLong(timestamp);
            
            
           // The entries are sorted newest first, so the first row gives the latest event time and
           // the last row the oldest, which is used as the pairing time.
           Cursor Log_cursor = Infos.singleton().W_db_Open("Run", "SELECT * FROM "+LogTable+" order by EventTime Desc", null, mContext,
                    true, null, "");
            Log_cursor.moveToFirst();
            // Without a timestamp, take the time of the newest log entry
            if(LogTime==0) {
                Log_cursor.moveToFirst();
                if (!Log_cursor.getString(1).equals("0") && !Log_cursor.getString(1).substring(0, 3).equals("1970")) {
                    LogTime = Long.valueOf(Log_cursor.getString(1));
                    log.TIME_STAMP=Log_cursor.getString(1);
                }
            }
            long PairingTime=0;
            Log_cursor.moveToLast();
            if(!Log_cursor.getString(1).equals("0")&&!Log_cursor.getString(1).substring(0, 3).equals("1970"))
                PairingTime=	Long.valueOf(Log_cursor.getString(1));


             Cursor LogSN_cursor=Infos.singleton().W_db_Open("Run","SELECT * FROM " + LogTable +" where LogSN= ?", new String[] { Integer.toString(LogSN) },mContext,
                     true,null,"");
             boolean SameLogSN=false;
             if(LogSN_cursor.getCount()>0)
                 SameLogSN=true;
             LogSN_cursor.close();

             // Events stamped before the oldest stored entry are dropped, as are duplicate
             // serials; for example, pairing time 1000 rejects timestamp 900.
             if(PairingTime>Long.parseLong(log.TIME_STAMP) || SameLogSN)
                 return null;

                 // A non-empty nickname takes precedence over the user name for the log entry.
                 String selectQuery="SELECT UserName, NickNM FROM tbClientList where DID_Str= ? and FID_str=? ";
                 Cursor cursor=Infos.singleton().W_db_Open("Run",selectQuery,new String[] { DID,FID_Str },mContext,
                         true,null,"");
                 String UserNM="";
                 if(cursor.getCount()>0){
                     cursor.moveToFirst();
                     UserNM=cursor.getString(0);
                     if(cursor.getString(1)!=null && !cursor.getString(1).equals(""))
                         UserNM = cursor.getString(1);
                 }
                 cursor.close();

                 AppendLogTask.AppendLog(LogTime, UserNM, LogState, DID_byte, FID_Str, LogSN, mContext);

                 String OTA_SN = mInfos.getClientSN(DID, FID_Str);
                 // A one-time access right is disabled after an event of state 9 or 12, but only
                 // when logId is at least the client serial stored for this FID. The client must
                 // have a tbAccessRight row here, since its first row is read without a count
                 // check.
                 if (Integer.valueOf(logId) >= Integer.valueOf(OTA_SN)) {
                     if (LogState == 9 ||
                             LogState == 12) {
                         selectQuery = "SELECT SettingStr FROM tbAccessRight where DID_Str= ? and FID_str=? ";
                         Cursor cursor_1 = Infos.singleton().W_db_Open("Run", selectQuery, new String[]{DID, FID_Str}, mContext,
                                 true, null, "");
                         cursor_1.moveToFirst();
                         String access_mode = cursor_1.getString(0);
                         cursor_1.close();
                         if (access_mode.contains("ONE_TIME")) {
                             ContentValues data_device = new ContentValues();
                             data_device.put("AccessStatus", "1"); //Disable Client One-time
                             Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID, FID_Str}, mContext, false, data_device, "tbAccessRight");
                         }
                     }
                 }
            
            Log_cursor.close();
        }
        Log_cursor1.close();

            // Battery status "5" is handled as "1" before the value is converted by
            // ConvertMap.LowBattery_down and stored on the device row; null or "" leaves it
            // untouched.
            if(!(batteryStatus==null || batteryStatus.equals("")))
            {
                if(batteryStatus.equals("5"))
                    batteryStatus="1";

                batteryStatus= ConvertMap.LowBattery_down(Integer.parseInt(batteryStatus));

                ContentValues data_device = new ContentValues();
                data_device.put("LowBattery", batteryStatus);	
                Infos.singleton().W_db_Open("Update","DID_Str=?",new String[] { DID },mContext,false,data_device,"tbDeviceList");
            }

        return log;
    }	

    /**
     * Runs on a new thread and returns at once: the public account for Email supplies the user
     * name and FID that SavePRC_DB needs. When the lookup fails or anything throws, nothing is
     * saved and the caller is not told.
     */
    public static void sub_SavePRC_DB(final byte[] UnCredential, final String Email, final Context mContext,final int OTA_CommSN, final String AR_Type)
    {
        new Thread(new Runnable(){
            public void run()
            {
                try
                {
                    ResultWithData<PublicAccount> rd = AccountApi.getPublicInfo(Email);
                    if( rd.result == Result.SUCCESS)
                    {
                        String username = rd.data.username;
                        String FID_Str = rd.data.FID;
                        SavePRC_DB(UnCredential, Email, username, mContext, OTA_CommSN,FID_Str,AR_Type);
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Records a claim on the lock when the stored administrator rolling is not above rollNumber,
     * for example stored 3 accepts 3 or 4. Only a lock whose tbDeviceList row has the serial "00"
     * or "0000" is updated.
     */
    public static void ClaimLockDB(Context mContext, String DID_Str, int rollNumber, int latestSeqNumber, String DID_LoginHash)
    {
        int nowRollNO=Infos.singleton().getAdminRollingNO(DID_Str);
        if( nowRollNO<=rollNumber)
        {
            Cursor Device_cursor = Infos.singleton().W_db_Open("Run", "SELECT CommSeq_SN FROM tbDeviceList where DID_Str=? and (SN_Str= '00' or SN_Str='0000')", new String[] {  DID_Str },mContext,
                    true,null,"");
            if(Device_cursor.getCount()>0)
            {
                Device_cursor.moveToFirst();
                Device_cursor.getInt(0);
                if(Device_cursor.getInt(0)>latestSeqNumber)
                {
                    Device_cursor.getInt(0);
                }

                ContentValues data_device = new ContentValues();
                // Otp1 is set to "1"; the login hash is replaced only when a non-empty hash is
                // given, so "" keeps the stored one.
                data_device.put("Otp1", "1");	
                if(!DID_LoginHash.equals(""))
                    data_device.put("DID_LoginHash",DID_LoginHash);
                Infos.singleton().W_db_Open("Update","DID_Str=? ",new String[] { DID_Str },mContext,false,data_device,"tbDeviceList");
            }
        }

    }

    /**
     * Returns true whenever the lock has a device row with serial "00" or "0000", whether or not
     * it was deleted. It returns false when there is no such row or an exception is thrown, for
     * example a non-numeric RollingNO.
     */
    public static boolean Remove_ClaimLock(Context mContext, String DID_Str, String RollingNO)
    {
        DB_Operation db=new DB_Operation(mContext);
        byte [] byte_PriKey=db.GetPrivateKey();
        OTA_RSA_Handle.Get_PrivateKey(byte_PriKey);
        String GetRoll=RollingNO;
        try {		
            Cursor Device_cursor = Infos.singleton().W_db_Open("Run", "SELECT RollingNO FROM tbDeviceList where DID_Str=? and (SN_Str= '00' or SN_Str='0000')", new String[] {  DID_Str },mContext,
                    true,null,"");
            if(Device_cursor.getCount()>0)
            {
                Device_cursor.moveToFirst();
                int nowRoll  =Device_cursor.getInt(0);  	
                // The lock is deleted only when the given rolling number is strictly higher than
                // the stored one, for example stored 4 with "5".
                if(nowRoll<Integer.valueOf(GetRoll))
                {
                    byte[] DID=String_Byte.HextoByteArray(DID_Str);
                    API_General_Fun.DeleteClientLock(DID ,true,0,mContext,true);
                }
                return true;
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }  
        return false;
    }

    /**
     * Renames a lock and records its administrator's name and FID when OTA_RollingNO is not below
     * the stored rolling number. Each call also appends two text lines to LockNM.txt through
     * file_stream.
     */
    public static void UpdateLockNM(String LockNM, String DID_Str, PublicAccount account, int OTA_RollingNO, Context mContext)
    {
        int client_rolling = Infos.singleton(mContext).getDeleteRollingNO(DID_Str);
        
        if(OTA_RollingNO>=client_rolling)
        {
            ContentValues data_device = new ContentValues();
            data_device.put("DeviceNM", LockNM);	
            data_device.put("Administrator", account.username);	
            data_device.put("FID_Str", account.FID);	

        
             file_stream.writeText_continue("Info1","LockNM.txt",("UpdateLockNM: " + LockNM + MyApp.mSDF.format(new Date(System.currentTimeMillis())) + "\n"),true);
                    
            Cursor nickNM_cursor=Infos.singleton().W_db_Open("Run","SELECT DeviceNM, Lock_NickNM FROM tbDeviceList where DID_Str=? ",new String[] { DID_Str },mContext,
                    true,null,"");
            nickNM_cursor.moveToFirst();
            // The lowercase copy in Lock_TwoNM is written only when the lock has a non-empty
            // nickname in column 1.
            if(nickNM_cursor.getCount()>0 && !(nickNM_cursor.getString(1).equals(""))  )
            {
                data_device.put("Lock_TwoNM", LockNM.toLowerCase());	
            }

            data_device.put("DeviceNM", LockNM);	
             file_stream.writeText_continue("Info1","LockNM.txt",("UpdateLockNM_2: " + LockNM + MyApp.mSDF.format(new Date(System.currentTimeMillis())) + "\n"),true);
           
            nickNM_cursor.close();
            Infos.singleton().W_db_Open("Update","DID_Str= ?",new String[] { DID_Str },mContext,false,data_device,"tbDeviceList");


            ContentValues data_device1 = new ContentValues();
            // The sequence counter in tbNewSeqNO restarts at 0 under the new rolling number.
            data_device1.put("SeqNO", 0);
            data_device1.put("RollingNO", OTA_RollingNO);
            Infos.singleton().W_db_Open("Update","DID_Str= ?",new String[] { DID_Str },mContext,false,data_device1,"tbNewSeqNO");

        }

    }

    /**
     * Renames a user wherever the FID appears: the client rows always and device rows where it is
     * the administrator's FID. Only when no nickname is set is the name also replaced in the
     * delete list and in every log table, and Otp2 is set on the device rows.
     */
    public static void UpdateUserNM(String UserNM, String FID_Str)
    {
        ContentValues data=new ContentValues();
        Cursor nickNM_cursor=Infos.singleton().W_db_Open("Run","SELECT NickNM FROM tbClientList where FID_Str=? ",new String[] { FID_Str },MyApp.mContext,
                true,null,"");
        if(nickNM_cursor.getCount()>0)
        {
            nickNM_cursor.moveToFirst();
            // No nickname set: the user name is shown, so rename it in the logs too
            if(nickNM_cursor.getString(0)==null || nickNM_cursor.getString(0).equals("")   )
            {
                data.put("UserName", UserNM);
                Infos.singleton().W_db_Open("Update","FID_Str= ?",new String[] { FID_Str },MyApp.mContext,false,data,"tbDeleteList");
                data.clear();
                data.put("UserNM", UserNM);
                String[] selectionArgs = new String[1];
                selectionArgs[0] = "tbLog%";
                // The pattern 'tbLog%' matches the shared tbLog table and every per-lock tbLog_
                // table, so each table found is updated in turn.
                Cursor table_cursor = Infos.singleton().W_db_Open("Run", "SELECT name FROM sqlite_master WHERE name like '" + selectionArgs[0] + "' and type='table' ", null, MyApp.mContext,
                        true, null, "");

                if (table_cursor.moveToFirst()) {
                    while (!table_cursor.isAfterLast()) {
                        String TableNM = table_cursor.getString(0);	
                        Infos.singleton().W_db_Open("Update","FID_Str= ?",new String[] { FID_Str },MyApp.mContext,false,data,TableNM);
                        table_cursor.moveToNext();
                    }
                }
                table_cursor.close();
                ContentValues data_log=new ContentValues();
                data_log.clear();
                data_log.put("Otp2", "1");
                Infos.singleton().W_db_Open("Update","FID_Str= ?",new String[] { FID_Str },MyApp.mContext,false,data_log,"tbDeviceList");
            }

        }
        nickNM_cursor.close();

        data.clear();
        data.put("UserName", UserNM);
        Infos.singleton().W_db_Open("Update","FID_Str= ?",new String[] { FID_Str },MyApp.mContext,false,data,"tbClientList");

        data.clear();
        data.put("Administrator", UserNM);
        Infos.singleton().W_db_Open("Update","Admin_FID_Str= ?",new String[] { FID_Str },MyApp.mContext,false,data,"tbDeviceList");
    }
    
    /**
     * publicKey holds Base64 text of an X.509 RSA public key. The rolling number is encrypted as
     * its decimal text, for example 42 as the bytes of "42". The result is null if encryption
     * throws; if the key cannot be parsed, a null key is passed on to RSA_Encrypt.encrypt.
     */
    public static byte [] GetEn_RollingNO(int RollingNO, byte [] publicKey)
    {
        PublicKey PubKey = null;
         try
        {
            
            PubKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey,Base64.DEFAULT)));

            
            
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } 
        String rolling_Str=Integer.toString(RollingNO);
         byte[] en_Rolling=null;
        try {
            en_Rolling=RSA_Encrypt.encrypt(rolling_Str.getBytes(), PubKey);
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }  

        return en_Rolling;
    }
    
    /**
     * Resets the app to an empty state: the log service is stopped before application data and the
     * default SharedPreferences are cleared. commit writes the cleared preferences synchronously.
     * After a 500 ms pause the tables are recreated, and exceptions during that step are
     * swallowed. The auto-backup future is cancelled, and the UI is told through the "Ghost_Clear"
     * broadcast.
     */
    public static void Re_StartPrepare(Context mContext)
    {
    	Intent intent = new Intent(mContext,Log_Service.class);
		mContext.stopService(intent);
    	
		ClearAll_Data.clearApplicationData(mContext);

		SharedPreferences prefs =
		        PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
		try {
			Thread.sleep(500);
		    API_DBHelper.tableCreate(mContext);
		} catch (Exception e1) {
		}
		Log_Service.AutoBackupTaskFuture.cancel(true);
		
		QuaretorMain_1.StatusPage="";
		QuaretorMain_1.UpdateBroadcast("Ghost_Clear",mContext);
    }

	/**
	 * Stores FID_Str as the lock's administrator FID when the rolling number is not below the
	 * stored one and the sequence number is not below DeleteSN. It returns false only when a
	 * different non-empty administrator FID is already stored, and then nothing is written. It
	 * returns true without writing when the counters are older.
	 */
	public static boolean UpdateAdminFID_inClient(String DID_Str, String FID_Str,int OTA_RollingNO, int seqNumber,Context mContext)
	{
		boolean Result=true;
		   
        int DeleteSN = Infos.singleton(mContext).getDeleteSN(DID_Str);
        int client_rolling = Infos.singleton(mContext).getDeleteRollingNO(DID_Str);
        if(OTA_RollingNO>=client_rolling && seqNumber >= DeleteSN)
        {
            ContentValues data_device = new ContentValues();
            String query_str="SELECT Admin_FID_Str FROM tbDeviceList where DID_Str=? ";
            Cursor Device_cursor = Infos.singleton().W_db_Open("Run",query_str,new String[] { DID_Str }, mContext,
                    true, null, "");

            if(Device_cursor.getCount()>0)
            {
                Device_cursor.moveToFirst();
            	// An empty or null stored FID accepts the new one; an identical FID is written
            	// again, which changes nothing.
            	if(Device_cursor.getString(0)==null || Device_cursor.getString(0).equals("") )//No admin FID stored yet
            	{   
            	}
            	else if (!FID_Str.equals(Device_cursor.getString(0))) 
            	{
            		Result=false;
            	}
            }    
            data_device.clear();
		    data_device.put("Admin_FID_Str", FID_Str);	
		    // The update also runs when no device row exists for the DID, in which case it matches
		    // nothing and true is returned.
		    if(Result)
		        Infos.singleton().W_db_Open("Update","DID_Str= ?", new String[]{DID_Str},mContext,false,data_device,"tbDeviceList");
            Device_cursor.close();

        }
		return Result;
	}
	
}

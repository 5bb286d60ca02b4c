/*
 * Builds sync records from the local SQLite tables for one device, writes them to the NFC tag held
 * in GlobalVar.myCard through IdoDep_Access, and then reads the tag's reply back. A record is a
 * 26-byte header followed by fixed-size entries for clients flagged in tbClientList, for pending
 * tbAccessRight rows and for an optional default access entry. The tables are changed only after
 * the tag answers 90 00. Rows marked DeleteNow while the record is built are then removed from the
 * related tables and logged to a delete list. GlobalVar.ErrorStatus is shared across these calls,
 * and a few earlier values are kept rather than overwritten.
 */
package nfc.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melrato.ble.lime.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import java.math.BigInteger;
import java.util.Arrays;

import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

public class API_SyncData {


    /**
     * Writes a sync record for NowDID and returns the bytes read back from the tag afterwards. It
     * returns null if any step inside the try block fails. Exceptions thrown while querying or
     * building the record, before that block, go to the caller. Header layout: bytes 0-15 are
     * copied from Response1, byte 16 is ActionCode[0], bytes 17-20 hold DB_LogSN+1, byte 21 is
     * MaxLogQty[0] and bytes 22-25 hold DB_LogSN. PIN_data, IsIPA and AdjustProtocol are not read
     * here.
     */
    public static byte[] Sync_Device(byte[] Response1, byte[] ComCode, byte[] NowDID, String SyncType, String PIN_data, byte[] ActionCode, byte[] MaxLogQty,int DB_LogSN, Context mContext,Boolean IsIPA, boolean AdjustProtocol)throws Exception {
        byte[] GetData = new byte[0];
        API_DBHelper helper = new API_DBHelper(mContext);
        SQLiteDatabase W_db = helper.getWritableDatabase();
        byte[] entry_ctrl_byte = new byte[1];
        entry_ctrl_byte[0] = (byte)0xFF;

        ContentValues data_client = new ContentValues();

        String DID_Str = String_Byte.bytArrayToHex(NowDID);
        String selectQuery = "SELECT * FROM tbClientList where DID_Str=? ";
        Cursor cursor = W_db.rawQuery(selectQuery, new String[] {DID_Str});

        int cycle_count = cursor.getCount();
        cursor.moveToFirst();
        int DeleteQty = 0;
        // Count the clients flagged in column 11 or 14 (at most 7)
        for (int i = 0; i < cycle_count; i++) {
            // A row counts when column 11 or column 14 is "1". The write loop below applies the
            // same test, so the counted slots and the written slots match.
            if ((cursor.getString(11) != null && cursor.getString(11).equals("1")) || (cursor.getString(14) != null && cursor.getString(14).equals("1"))) {
                if (DeleteQty > 6){
                    break;
                }
                DeleteQty += 1;
            }
            cursor.moveToNext();
        }

        int AccessQty = 0;
        byte[] IPA_Act = {0x05,0x04};
        // A ComCode of exactly {0x05,0x04} reserves one extra slot at the end for the default
        // access entry.
        if (Arrays.equals(ComCode,IPA_Act)) {
            AccessQty += 1;
        }
        // Only access rows still marked Access_Sync='1' are sent. After the write, the flag is
        // cleared so that the same rows are not sent again.
        selectQuery = "SELECT * FROM tbAccessRight where DID_Str=? and Access_Sync='1'";
        Cursor cursor_access = W_db.rawQuery(selectQuery, new String[] {DID_Str});

        int AssignQty = cursor_access.getCount();
        byte[] top_record = new byte[0];
        byte[] Mask = {0x01};
        String mask_type = "";

        // For any other SyncType, top_record stays empty and an empty record is wrapped and
        // written below.
        if (SyncType.equals("Normal") || SyncType.equals("Normal_IPA")) {
            // 19 bytes per entry: SN, mask, entry control, 16 bytes of access data
            int data_Len = 26 + 19 * (DeleteQty + AssignQty + AccessQty) + 3;
        // Four extra bytes carry the CommSN after the last entry. Example: one flagged client with
        // OTA on gives 26+19+3+4 = 52.
        if (GlobalVar.OTA_Enable) {
            data_Len = data_Len + 4;
        }
            // The length given here includes the 3 combineCode bytes that are prepended later.
            // DataByte is therefore 3 bytes shorter.
            byte[] NDEF_precode = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, data_Len);

        // Java zero-fills the array, so the 16 data bytes of a delete or PIN slot that are never
        // written are sent as zeros.
        byte[] DataByte = new byte[data_Len - 3];
        for (int j = 0; j < 16; j++) {
            DataByte[j] = Response1[j];
        }
        //*****Get Sync*****//
        DataByte[16] = ActionCode[0];

        // Asks for logs from the next serial on. With DB_LogSN = -1 this gives 0, and bytes 22-25
        // are also written as 0 by the branch below.
        byte[] GetIntByte = String_Byte.IntToBytes(DB_LogSN + 1);
        for (int j = 0; j < 4; j++) {
            DataByte[j + 17] = GetIntByte[j];
        }
        //*****log Qty*****//
        DataByte[21] = MaxLogQty[0];
        if (DB_LogSN == -1){
            GetIntByte = String_Byte.IntToBytes(0);
        }
        else {
            GetIntByte = String_Byte.IntToBytes(DB_LogSN);
        }
        // Appends the last known log serial to SN.txt for each sync.
        file_stream.writeText_continue("Info", "SN.txt", "Last SN: "+Integer.toString(DB_LogSN)+"\n", true);
        for (int j = 0; j < 4; j++) {
            DataByte[j + 22] = GetIntByte[j];
        }

        cursor.moveToFirst();

        // Delete start
        int j = 0;
        boolean update= false;
        // Fills one slot for each flagged row, in cursor order. Column 11 takes precedence and
        // gives mask 0x01 with entry control 0x00, because the freshly allocated byte is never
        // set. Column 14 with column 10 "1" gives 0x05/0x05. Column 14 with column 10 "0" gives
        // 0x01/0x01. mask_type keeps only the last row's type, and that type picks the status
        // later.
        for (int i = 0; i < cycle_count; i++) {
            String SN_Str = "";
            if (cursor.getString(11) != null && cursor.getString(11).equals("1")) {
                entry_ctrl_byte = new byte[1];
                Mask = new byte[1];
                Mask[0] = 0x01;
                mask_type = "Delete";
                update = true;
            } else {
                if (cursor.getString(14) != null && cursor.getString(14).equals("1")) {
                    if (cursor.getString(10) != null && cursor.getString(10).equals("1")) {
                        entry_ctrl_byte = new byte[1];
                        entry_ctrl_byte[0] = 0x05;
                        Mask = new byte[1];
                        Mask[0] = 0x05;
                        mask_type = "FPIN";
                        update = true;
                    } else if (cursor.getString(10) != null && cursor.getString(10).equals("0")) {
                        entry_ctrl_byte = new byte[1];
                        entry_ctrl_byte[0] = 0x01;
                        Mask = new byte[1];
                        Mask[0] = 0x01;
                        mask_type = "RemoveFPIN";
                        update = true;
                    }
                }
            }

            if (update){
                SN_Str = String_Byte.bytArrayToHex(cursor.getBlob(3));
                file_stream.writeText_continue("Info", "log.txt", "IPA Delete SN: " + SN_Str + "\n", true);

                // Only the first byte of the SN blob in column 3 identifies the client in the
                // slot.
                DataByte[j * 19 + 26] = cursor.getBlob(3)[0];
                DataByte[j * 19 + 27] = Mask[0];
                DataByte[j * 19 + 28] = entry_ctrl_byte[0];

                // A row flagged for deletion is marked DeleteNow here. Its removal from the tables waits until the
                // tag confirms the write with 90 00.
                data_client.put("DeleteNow", "1");
                // The match also requires DeleteCheck='1'. A flagged row without it is written to
                // the tag but does not get DeleteNow, so it is not removed after a successful
                // write.
                W_db.update("tbClientList", data_client, "DID_Str= ? and SN_Str= ? and DeleteCheck='1'", new String[] {DID_Str,  cursor.getString(13)});

                // Stops once DeleteQty slots are filled. This respects the cap of 7 set by the
                // counting loop even when more rows are flagged.
                if (j == (DeleteQty - 1)) {
                    break;
                }
                j +=1;
                update = false;
            }
            cursor.moveToNext();
        }
        // Delete End

        byte[] GetAccess;
        // Access slots start right after the delete slots. Example: with DeleteQty 2, the first
        // access slot starts at byte 2*19+26 = 64. Each slot carries mask 0x80, entry control 0x80
        // and 16 bytes from AccessRight.TransferDB_Access for the current row.
        if (AssignQty > 0) {
            entry_ctrl_byte = new byte[1];
            entry_ctrl_byte[0] = (byte)0x80;
            Mask = new byte[1];
            Mask[0] = (byte)0x80;
            cursor_access.moveToFirst();
            for (int i = 0; i < AssignQty; i++) {
                DataByte[(i + DeleteQty) * 19 + 26] = cursor_access.getBlob(3)[0];
                DataByte[(i + DeleteQty) * 19 + 27] = Mask[0];
                DataByte[(i + DeleteQty) * 19 + 28] = entry_ctrl_byte[0];
                GetAccess = AccessRight.TransferDB_Access(cursor_access);
                for (int k = 0; k < 16; k++) {
                    DataByte[(i + DeleteQty) * 19 + 29 + k] = GetAccess[k];
                }

                cursor_access.moveToNext();
            }
        }

        if (AccessQty > 0) {
            entry_ctrl_byte = new byte[1];
            entry_ctrl_byte[0] = (byte)0x80;
            Mask = new byte[1];
            Mask[0] = (byte)0x80;

            // The default entry uses 0xFF as its SN byte and takes the last slot, after all delete
            // and access slots.
            DataByte[(DeleteQty + AssignQty) * 19 + 26] = (byte)0xff;
            DataByte[(DeleteQty + AssignQty) * 19 + 27] = Mask[0];
            DataByte[(DeleteQty + AssignQty) * 19 + 28] = entry_ctrl_byte[0];

            // An AccessRight is constructed before its static fields are read. temp_AccessData
            // falls back to Std_AccessData when it is null, so 16 bytes are always available to
            // copy.
            new AccessRight(null);
            if (AccessRight.temp_AccessData == null){
                AccessRight.temp_AccessData = AccessRight.Std_AccessData;
            }
            GetAccess = AccessRight.temp_AccessData;

            for (int k = 0; k < 16; k++) {
                DataByte[(DeleteQty + AssignQty) * 19 + 29 + k] = GetAccess[k];
            }
        }

        //****Check CommSN****//
        Infos mInfos = Infos.singleton(mContext);
        byte[] CommSN_byte = String_Byte.IntToBytes(mInfos.getAddCommSN(DID_Str,1));

        if (GlobalVar.OTA_Enable) {
            for (int k = 0; k < 4; k++) {
                // The index (n-1)*19+45 equals 26+19n, the byte right after the last slot. With no
                // entries at all it is 26, directly after the header.
                DataByte[(DeleteQty + AssignQty + AccessQty - 1) * 19 + 29 + 16 + k] = CommSN_byte[k];
            }

            // Recomputed without the 3 combineCode bytes, so the value now equals DataByte.length.
            data_Len = 26 + 19 * (DeleteQty + AssignQty + AccessQty) + 4;
        } else {
            data_Len = 26 + 19 * (DeleteQty + AssignQty + AccessQty);
        }

            // Only the last (lowest) byte of the big-endian encoding is used. Example: 26 + 19*2 = 64 is
            // sent as 0x40.
            byte[] data_lenCode = BigInteger.valueOf(data_Len).toByteArray();
            byte[] combineCode = new byte[3];
            combineCode[0] = 0x05;
            combineCode[1] = 0x03;
            combineCode[2] = data_lenCode[data_lenCode.length - 1];
            // The combineCode bytes go in front of the payload, and the mime precode goes in front
            // of both.
            byte[] ndef_data = IdoDep_Access.NDEF_data(combineCode, DataByte);
            top_record = IdoDep_Access.NDEF_data(NDEF_precode, ndef_data);
            cursor_access.close();
        }

        try {
            byte[] CorrectResult = {(byte)0x90, 0x00};
            // The record is sent twice, first by Wrap_NDEF and then by Wrap_NDEF_2nd. Only the
            // second response is kept in GetData and checked.
            byte[] combine = IdoDep_Access.Wrap_NDEF(top_record);

            //*****Sync-Write*****//
            GetData = IdoDep_Access.TransceiveTag(GlobalVar.myCard, combine, "Sync_Write", "write");
            //*****Write twice*****//
            combine = IdoDep_Access.Wrap_NDEF_2nd(top_record);
            GetData = IdoDep_Access.TransceiveTag(GlobalVar.myCard, combine, "Sync_Write", "");

            // A status already set by an earlier step is kept. Otherwise the status is reset and
            // derived from this reply. If entries were sent but mask_type is "RemoveFPIN" or empty
            // (access entries only), it stays "".
            if (GlobalVar.ErrorStatus.equals("DeleteOK") || GlobalVar.ErrorStatus.equals("AddNewClient")
                    || GlobalVar.ErrorStatus.equals("Bypass")|| GlobalVar.ErrorStatus.equals("Keep_Sync")) {
                // keep the current status
            }
            else {
                GlobalVar.ErrorStatus = "";
                String GetData_Str = String_Byte.bytArrayToHex(GetData);
            if (Arrays.equals(GetData, CorrectResult)) {
                if (AssignQty > 0 || DeleteQty > 0 || AccessQty > 0) {
                    if (mask_type.equals("Delete")) {
                        GlobalVar.ErrorStatus = "DeleteOK";
                    } else if (mask_type.equals("FPIN")) {
                        GlobalVar.ErrorStatus = "FPIN_OK";
                    }
                }
                else {
                    GlobalVar.ErrorStatus = "Unlock_OK";
                }
            } else {
                GlobalVar.ErrorStatus = "ComError";
                file_stream.writeText_continue("Info", "log.txt", "Sync: Unlock_Fail, GetData:" + GetData_Str+"\n", true);
            }
            }
            // The cursor is reassigned below, and the finally block closes whichever cursor is
            // current at that point.
            cursor.close();

            // Related rows are removed only after a 90 00 reply. Otherwise DeleteNow stays set on
            // the marked rows.
            if (Arrays.equals(GetData, CorrectResult)) {
                selectQuery = "SELECT * FROM tbClientList where DID_Str=? and DeleteNow=?";
                cursor = W_db.rawQuery(selectQuery, new String[] {DID_Str, "1"});
                // The related-table deletes use the SN of each DeleteNow row.
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    //*****Write Delete Log*****//
                    for (int i = 0; i < cursor.getCount(); i++) {
                        try {
                            //***delete record in other table  ***//
                            selectQuery = "Delete from tbDeviceList where DID_Str=? and SN_Str=?";
                            // Column 13 holds the SN string that keys the client in tbDeviceList,
                            // tbAccessRight and tbPRC_TID.
                            W_db.execSQL(selectQuery, new Object[] {DID_Str, cursor.getString(13)});
                            selectQuery = "Delete from tbAccessRight where DID_Str=? and SN_Str=?";
                            W_db.execSQL(selectQuery, new Object[] {DID_Str, cursor.getString(13)});
                            selectQuery = "Delete from tbPRC_TID where DID_Str=? and SN_Str=?";
                            W_db.execSQL(selectQuery, new Object[] {DID_Str, cursor.getString(13)});

                            String InputNM = "";
                            // The name logged is column 8, or column 4 when column 8 is empty.
                            if (!cursor.getString(8).equals("")) {
                                InputNM = cursor.getString(8);
                            } else {
                                InputNM = cursor.getString(4);
                            }
                            String ClientStatus = cursor.getString(26);
                            // The placeholder client that DeleteOneClient inserts under this name
                            // is never added to the delete list.
                            if (!InputNM.equals("TestUser***")){
                                // A client whose column 26 is "D" is logged with status "D". All
                                // other clients are logged with an empty status.
                                if (ClientStatus.equals("D")){
                                    Infos.singleton().appendDeleteList(InputNM, DID_Str, cursor.getString(13), cursor.getString(16),"D", "tbDeleteList");
                                }
                                else {
                                    Infos.singleton().appendDeleteList(InputNM, DID_Str, cursor.getString(13), cursor.getString(16),"", "tbDeleteList");
                                }
                            }
                            cursor.moveToNext();
                        } catch (Exception e) {
                            cursor.moveToNext();
                        }
                    }
                    selectQuery = "Delete FROM tbClientList where DID_Str=? and DeleteNow='1'";
                    W_db.execSQL(selectQuery, new Object[] {DID_Str});
                }
            }

            // Clears Access_Sync on every access row of this device. This step does not depend on
            // the reply check above.
            if(AssignQty > 0) {
                ContentValues values = new ContentValues();
                values.put("Access_Sync", "");
                W_db.update("tbAccessRight", values, "DID_Str=? ",  new String[] {DID_Str});
            }

            // Reads the tag's NDEF length first and then asks for that many bytes. Only the second
            // byte of the length reply, GetLen[1], is used.
            byte[] combine32 = IdoDep_Access.Read_NDEF_Len();
            byte[] GetLen = IdoDep_Access.TransceiveTag(GlobalVar.myCard, combine32, "Sync_Read", "");
            //******InputData_Len
            byte[] input_Len = new byte[1];
            input_Len[0] = GetLen[1];

            byte[] combine35 = IdoDep_Access.Read_NDEF_Data(input_Len);
            GetData = IdoDep_Access.TransceiveTag(GlobalVar.myCard, combine35, "Sync_Read", "");

            W_db.close();
        }
        catch (Exception e) {
            // Any exception during the write, the table updates or the read-back is turned into a
            // null return.
            return null;
        }
        finally {
            cursor.close();
            W_db.close();
        }
        return GetData;
    }

    /**
     * Older variant of Sync_Device. It uses 3-byte slots for flagged clients only, with no access
     * entries and no CommSN. The log serial comes from GlobalVar.Device_DB_LogSN and is copied to
     * Device_Response_LogSN. It returns the read-back bytes, or null if the try block fails.
     */
    public static byte[] Sync_Device_Old(byte[] Response1, byte[] ComCode, byte[] NowDID, String SyncType, String PIN_data, byte[] ActionCode,  byte[] MaxLogQty, Context mContext)throws Exception {
        byte[] GetData = new byte[0];
        API_DBHelper helper = API_DBHelper.getInstance(mContext);
        SQLiteDatabase W_db = helper.getWritableDatabase();
        ContentValues data_client = new ContentValues();
        byte[] entry_ctrl_byte = new byte[1];
        entry_ctrl_byte[0] = (byte)0xFF;

        String DID_Str = String_Byte.bytArrayToHex(NowDID);
        String selectQuery = "SELECT * FROM tbClientList where DID_Str=?";
        Cursor cursor = W_db.rawQuery(selectQuery, new String[] {DID_Str});
        int cycle_count = cursor.getCount();

        cursor.moveToFirst();
        int DeleteQty = 0;
        // Count the clients flagged in column 11 or 14 (at most 7)
        for (int i = 0; i < cycle_count; i++) {
            // Flagged rows are counted up to 7, as in Sync_Device. Here the columns are read
            // without null checks.
            if (cursor.getString(11).equals("1") || cursor.getString(14).equals("1")) {
                if (DeleteQty > 6){
                    break;
                }
                DeleteQty += 1;
            }
            cursor.moveToNext();
        }

        byte[] top_record = new byte[0];
        byte[] Mask = {0x01};
        String mask_type = "";

        if (SyncType.equals("Normal")) {
            // 3 bytes per entry: SN, mask, entry control
            int data_Len = 26 + 3 * (DeleteQty ) + 3;
            // Example: two flagged clients give 26+6+3 = 35, so DataByte is 32 bytes long.
            byte[] NDEF_precode = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, data_Len);

            byte[] DataByte = new byte[data_Len - 3];
            for (int j = 0; j < 16; j++) {
                DataByte[j] = Response1[j];
            }
            //*****Get Sync*****//
            DataByte[16] = ActionCode[0];

            // Bytes 17-20 carry the stored serial plus one. Bytes 22-25 carry the serial itself,
            // or 0 when it is -1.
            GlobalVar.Device_Response_LogSN = GlobalVar.Device_DB_LogSN;
            byte[] GetIntByte = String_Byte.IntToBytes(GlobalVar.Device_Response_LogSN + 1);
            for (int j = 0; j < 4; j++) {
                DataByte[j + 17] = GetIntByte[j];
            }
            //*****log Qty*****//
            DataByte[21] = MaxLogQty[0];
            if (GlobalVar.Device_Response_LogSN == -1){
                GetIntByte = String_Byte.IntToBytes(0);
            }
            else {
                GetIntByte = String_Byte.IntToBytes(GlobalVar.Device_Response_LogSN);
            }
            for (int j = 0; j < 4; j++) {
                DataByte[j + 22] = GetIntByte[j];
            }

            cursor.moveToFirst();

            // Delete start
            int j = 0;
            boolean update= false;
            for (int i = 0; i < cycle_count; i++) {
                // Uses the same mask choices as Sync_Device. A delete slot has entry control 0x00
                // from the unset new byte.
                if (cursor.getString(11).equals("1")) {
                    entry_ctrl_byte = new byte[1];
                    Mask = new byte[1];
                    Mask[0] = 0x01;
                    mask_type = "Delete";
                    update = true;
                } else {
                    if (cursor.getString(14).equals("1")) {
                        if (cursor.getString(10).equals("1")) {
                            entry_ctrl_byte = new byte[1];
                            entry_ctrl_byte[0] = 0x05;
                            Mask = new byte[1];
                            Mask[0] = 0x05;
                            mask_type = "FPIN";
                            update = true;
                        } else if (cursor.getString(10).equals("0")) {
                            entry_ctrl_byte = new byte[1];
                            entry_ctrl_byte[0] = 0x01;
                            Mask = new byte[1];
                            Mask[0] = 0x01;
                            mask_type = "RemoveFPIN";
                            update = true;
                        }
                    }
                }

                    if (update){
                        DataByte[j * 3 + 26] = cursor.getBlob(3)[0];
                        DataByte[j * 3 + 27] = Mask[0];
                        DataByte[j * 3 + 28] = entry_ctrl_byte[0];
                        data_client.put("DeleteNow", "1");
                        // As in Sync_Device, DeleteNow is set only on rows that also have
                        // DeleteCheck='1'.
                        W_db.update("tbClientList", data_client, "DID_Str= ? and SN_Str= ? and DeleteCheck='1'", new String[] {DID_Str,  cursor.getString(13)});
                        if (j == (DeleteQty - 1)) {
                            break;
                        }
                        j +=1;
                        update = false;
                    }
                cursor.moveToNext();
            }
            // Delete End

            int data_Len32 = 26 + 3 * (DeleteQty);
            // The largest length is 26+3*7 = 47, so toByteArray yields one byte and index 0 is
            // that byte.
            byte[] data_lenCode = BigInteger.valueOf(data_Len32).toByteArray();
            byte[] combineCode = new byte[3];
            combineCode[0] = 0x05;
            combineCode[1] = 0x03;
            combineCode[2] = data_lenCode[0];
            byte[] ndef_data = IdoDep_Access.NDEF_data(combineCode, DataByte);
            top_record = IdoDep_Access.NDEF_data(NDEF_precode, ndef_data);
        }

        try {
            byte[] CorrectResult = {(byte)0x90, 0x00};
            byte[] combine = IdoDep_Access.Wrap_NDEF(top_record);

            //*****Sync-Write*****//
            GetData = IdoDep_Access.TransceiveTag(GlobalVar.myCard, combine, "Sync_Write", "write");
            //*****Write twice*****//
            combine = IdoDep_Access.Wrap_NDEF_2nd(top_record);
            GetData = IdoDep_Access.TransceiveTag(GlobalVar.myCard, combine, "Sync_Write", "");

            if (GlobalVar.ErrorStatus.equals("DeleteOK") || GlobalVar.ErrorStatus.equals("AddNewClient")
                    || GlobalVar.ErrorStatus.equals("Bypass")|| GlobalVar.ErrorStatus.equals("Keep_Sync")) {
                // keep the current status
            }
            else {
                GlobalVar.ErrorStatus = "";
                if (Arrays.equals(GetData, CorrectResult)) {
                    if (DeleteQty > 0) {
                        if (mask_type.equals("Delete")) {
                            GlobalVar.ErrorStatus = "DeleteOK";
                        } else if (mask_type.equals("FPIN")) {
                            GlobalVar.ErrorStatus = "FPIN_OK";
                        }
                    }
                    else {
                        GlobalVar.ErrorStatus = "Unlock_OK";
                    }

                } else {
                    // On a reply other than 90 00 this variant reports "Unlock_Fail", where
                    // Sync_Device reports "ComError".
                    GlobalVar.ErrorStatus = "Unlock_Fail";
                }
            }
            cursor.close();

            if (Arrays.equals(GetData, CorrectResult)) {
                selectQuery = "SELECT * FROM tbClientList where DID_Str=? and DeleteNow=?";
                cursor = W_db.rawQuery(selectQuery, new String[] {DID_Str, "1"});
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    //*****Write Delete Log*****//
                    for (int i = 0; i < cursor.getCount(); i++) {
                        try {
                            //***delete record in other table  ***//
                            selectQuery = "Delete from tbDeviceList where DID_Str=? and SN_Str=?";
                            W_db.execSQL(selectQuery, new Object[] {DID_Str, cursor.getString(13)});
                            selectQuery = "Delete from tbAccessRight where DID_Str=? and SN_Str=?";
                            W_db.execSQL(selectQuery, new Object[] {DID_Str, cursor.getString(13)});
                            selectQuery = "Delete from tbPRC_TID where DID_Str=? and SN_Str=?";
                            W_db.execSQL(selectQuery, new Object[] {DID_Str, cursor.getString(13)});

                            String InputNM = "";
                            if (!cursor.getString(8).equals("")) {
                                InputNM = cursor.getString(8);
                            } else {
                                InputNM = cursor.getString(4);
                            }
                            if (!InputNM.equals("TestUser***")){
                                // Unlike Sync_Device, every logged client gets an empty status.
                                Infos.singleton().appendDeleteList(InputNM, DID_Str, cursor.getString(13), cursor.getString(16),"", "tbDeleteList");
                            }
                            cursor.moveToNext();
                        } catch (Exception e) {
                            cursor.moveToNext();
                        }
                    }
                    selectQuery = "Delete FROM tbClientList where DID_Str=? and DeleteNow='1'";
                    W_db.execSQL(selectQuery, new Object[] {DID_Str});
                }
            }

            byte[] combine32 = IdoDep_Access.Read_NDEF_Len();
            byte[] GetLen = IdoDep_Access.TransceiveTag(GlobalVar.myCard, combine32, "Sync_Read", "");
            //******InputData_Len
            byte[] input_Len = new byte[1];
            input_Len[0] = GetLen[1];

            byte[] combine35 = IdoDep_Access.Read_NDEF_Data(input_Len);
            GetData = IdoDep_Access.TransceiveTag(GlobalVar.myCard, combine35, "Sync_Read", "");
            cursor.close();
        }
        catch (Exception e) {
            // Failures in the write, the cleanup or the read-back give a null return.
            GetData = null;
        }
        return GetData;
    }

    /**
     * Sends a 21-byte acknowledgement: Response1[0..15], ActionCode[0] and LAST_SYNC as 4 bytes.
     * It returns true when every step finished without an exception and false otherwise.
     * Exceptions are caught here and not passed on.
     */
    public static boolean Sync_Ack(byte[] Response1, byte[] ActionCode, int LAST_SYNC) throws Exception{
        boolean ReturnValue = false;
        try {
            int data_Len = 8 + 16;
            byte[] NDEF_precode2 = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, data_Len);
            byte[] DataByte2 = new byte[data_Len - 3];

            for (int j = 0; j < 16; j++) {
                DataByte2[j] = Response1[j];
            }
            //*****Get Sync*****//
            DataByte2[16] = ActionCode[0];
            //*****SyncLog SN*****//
            byte[] GetIntByte =String_Byte.IntToBytes(LAST_SYNC);
            for (int j = 0; j < 4; j++) {
                DataByte2[j + 17] = GetIntByte[j];
            }

            // The length code is 24-3 = 21, which fits in the single byte taken from index 0.
            int data_Len32 = data_Len - 3;
            byte[] data_lenCode3 = BigInteger.valueOf(data_Len32).toByteArray();
            byte[] combineCode2 = new byte[3];
            combineCode2[0] = 0x05;
            // The second control byte differs from the sync record: 0x0A here, 0x03 in
            // Sync_Device.
            combineCode2[1] = 0x0A;
            combineCode2[2] = data_lenCode3[0];
            byte[] ndef_data2 = IdoDep_Access.NDEF_data(combineCode2, DataByte2);
            byte[] top_record2 = IdoDep_Access.NDEF_data(NDEF_precode2, ndef_data2);

            byte[] combine2 = IdoDep_Access.Wrap_NDEF(top_record2);
            byte[] CorrectResult = {(byte)0x90, 0x00};

            //*****Sync-Write*****//
            byte[] GetData = IdoDep_Access.TransceiveTag(GlobalVar.myCard, combine2, "Sync_Ack_Write", "write");
            //*****Write twice*****//
            combine2 = IdoDep_Access.Wrap_NDEF_2nd(top_record2);
            GetData = IdoDep_Access.TransceiveTag(GlobalVar.myCard, combine2, "Sync_Ack_Write", "");

            byte[] IPA_code = {0x01};
            // A new byte array is zero-filled, so action code 0x00 maps to "Unlock_OK".
            byte[] Unlock_code = new byte[1];
            byte[] RemoveGIN = {0x03};
            byte[] ChangeNM = {0x05};

            // Unlike Sync_Device, "Keep_Sync" is not in this list, so it is replaced by the status
            // from this reply.
            if (GlobalVar.ErrorStatus.equals("DeleteOK") || GlobalVar.ErrorStatus.equals("AddNewClient")
                    || GlobalVar.ErrorStatus.equals("Bypass")) {
                // keep the current status
            }
            else {
                if (Arrays.equals(GetData, CorrectResult)) {
                    if (ActionCode[0] == IPA_code[0]) {
                        GlobalVar.ErrorStatus = "StatIPA_OK";

                    } else if (ActionCode[0] == Unlock_code[0]) {
                        GlobalVar.ErrorStatus = "Unlock_OK";
                    } else if (ActionCode[0] == RemoveGIN[0]) {
                        GlobalVar.ErrorStatus = "RemoveGIN_OK";
                    } else if (ActionCode[0] == ChangeNM[0]) {
                        GlobalVar.ErrorStatus = "ChangeNM_OK";
                    }
                }
                // The tag connection is closed only when the status was not kept above.
                GlobalVar.myCard.close();
            }
            ReturnValue = true;
        } catch (Exception e) {
        }
        return ReturnValue;
    }

    /**
     * Finds the first device row whose column 5 blob equals DID_byte, sets HideLock to "1" on it
     * and sets MyApp.State_ReStart to "true".
     */
    private static void ShowLock(byte[] DID_byte, Context mContext) {
        API_DBHelper helper = API_DBHelper.getInstance(mContext);
        SQLiteDatabase W_db = helper.getWritableDatabase();

        String DeviceQuery = "SELECT * FROM tbDeviceList";
        Cursor Device_cursor = W_db.rawQuery(DeviceQuery, null);
        Device_cursor.moveToFirst();
        int DeviceQty = Device_cursor.getCount();

        for(int i=0; i<DeviceQty; i++){
            // The cursor advances only on a miss. A match sets i to DeviceQty, which ends the loop
            // after that update.
            if (Arrays.equals(DID_byte, Device_cursor.getBlob(5))) {
                String Id_NO = Integer.toString(Device_cursor.getInt(0));
                String[] Device_Id_NO_arr={Id_NO};
                i = DeviceQty;

                ContentValues data_device = new ContentValues();
                data_device.put("HideLock", "1");
                // Column 0 of the matched row is passed as the value for the SN column in the
                // update.
                W_db.update("tbDeviceList", data_device, "SN=?", Device_Id_NO_arr);

                MyApp.State_ReStart = "true";
            }
            else{
                Device_cursor.moveToNext();
            }
        }
        Device_cursor.close();
    }

    /**
     * When tbPRC_TID still has a row for DID_Str, it inserts a placeholder client built from that
     * first row and marks it with DeleteCheck='1'. Sync_Device requires that flag before it sets
     * DeleteNow on a row. It returns true only when the placeholder was inserted.
     */
    public static boolean DeleteOneClient(String DID_Str,Context mContext) {
        boolean AddSigma = false;

        API_DBHelper helper = API_DBHelper.getInstance(mContext);
        SQLiteDatabase W_db = helper.getWritableDatabase();

        String DeviceQuery = "SELECT DID, TID_SN FROM tbPRC_TID where DID_Str= ?";
        Cursor PRC_cursor = W_db.rawQuery(DeviceQuery, new String[] {DID_Str});
        PRC_cursor.moveToFirst();
        int Qty = PRC_cursor.getCount();
        file_stream.writeText_continue("Info", "log.txt", "Left TID Qty: "+Integer.toString(Qty)+"\n", true);
        if (Qty > 0) {
            // Only the first TID row is used, even when Qty is greater than 1.
            byte[] TID_SN = PRC_cursor.getBlob(1);
            byte[] DID = PRC_cursor.getBlob(0);

            String SN_Str = String_Byte.bytArrayToHex(TID_SN);
            // This delete is not limited to DID_Str. It removes IsCard='D' rows for every device,
            // so at most one such placeholder remains.
            String selectQuery = "delete FROM tbClientList where IsCard='D'";
            W_db.execSQL(selectQuery);
            //Insert new one

            Infos mInfos = Infos.singleton(mContext);
            int CommSN = mInfos.getCommSN(DID_Str);

            Infos.singleton().appendClientList(DID,"TestLock", TID_SN, "TestUser***", "Y","", System.currentTimeMillis(), "","","","","",new byte[0],"", "D",null,null,null,(long)0,(long)0,"","","","1",CommSN,"0","0","0","tbClientList");

            ContentValues data = new ContentValues();
            data.put("DeleteCheck", "1");
            // The row is matched by the hex form of TID_SN, the SN string stored for the
            // placeholder.
            W_db.update("tbClientList", data, "DID_Str= ? and SN_Str= ?", new String[] {DID_Str,  SN_Str});
            file_stream.writeText_continue("Info", "log.txt", "Delete SN: " + SN_Str+"\n", true);
            AddSigma = true;
        }
        return AddSigma;
    }

}

/*
 * Builds a sync frame for one device DID from pending client and access-right rows, sends it
 * through the tag and then clears the rows it covered. Sync_DataIN reads tbClientList and
 * tbAccessRight, counts the pending changes, and writes a 26-byte header plus one 19-byte slot per
 * change. It marks each written client row DeleteNow='1', wraps the data as an NDEF record and
 * returns the tag's reply. Its counts and last entry type stay in static fields, so Sync_2nd must
 * run after it for the same DID to delete the marked rows, log them to tbDeleteList and reset
 * Access_Sync flags.
 */
package com.melrato.quaretor.adjustProtocol;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.melrato.keybutler.ota.storage.Infos;

import java.math.BigInteger;
import java.util.Arrays;

import nfc.api.AccessRight;
import nfc.api.GlobalVar;
import nfc.api.IdoDep_Access;
import nfc.api.MimeTypeWrape;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

public class SyncData {
	/**
	 * Total slots in the last frame: the client rows counted, the access-sync rows and one more
	 * for the IPA code; Sync_2nd reads it.
	 */
	public static int ChangeQty = 0;
	/**
	 * Kind of the last client slot written ("Delete", "FPIN" or "RemoveFPIN"), or "" when none;
	 * reset on each Sync_DataIN call.
	 */
	public static String mask_type = "";
	/**
	 * Number of tbAccessRight rows for the DID flagged Access_Sync='1'; Sync_2nd clears those
	 * flags only when it is above zero.
	 */
	public static int AssignQty = 0;

	/**
	 * Returns the tag's reply to the frame when SyncType is "Normal" or "Normal_IPA". For any
	 * other type it returns an empty array, though the static counts are still updated. Response1
	 * must hold at least 16 bytes, and ActionCode and MaxLogQty must each hold at least one.
	 */
	public static byte[] Sync_DataIN(byte[] Response1,byte[] ComCode, byte[] NowDID,
                                     String SyncType, String PIN_data, byte[] ActionCode, byte[] MaxLogQty,
                                     int DB_LogSN, Context mContext, Boolean IsIPA) throws Exception {

        // Stays empty unless the Normal branch replaces it with the tag's reply.
        byte[] top_record = new byte[0];
        mask_type = "";

        /***********************************************************************************************
         *  Response1 = KeyACC + KeySN
         *  ComCode = Share key service code
         *  NowDID =DID
         *  DB_LogSN = LogSN
         *  ***********************************************************************************************/

        // set Entry Control byte is full access right
        byte[] entry_ctrl_byte = new byte[1];
        entry_ctrl_byte[0] = (byte) 0xFF;

        // ContentValues for database update
        ContentValues data_client = new ContentValues();

        // get now client data
        String DID_Str = String_Byte.bytArrayToHex(NowDID);
        String selectQuery = "SELECT * FROM tbClientList where DID_Str=? ";
        // Rows are matched by the hex string of NowDID, which is the same form later used for
        // every update and delete.
        Cursor cursor = Infos.singleton().W_db_Open("Run", selectQuery, new String[]{DID_Str}, mContext, true, null, "");
        int cycle_count = cursor.getCount();

        // The cursor must be positioned on the first row before the column reads in the counting
        // loop.
        cursor.moveToFirst();

        int DeleteQty = 0;
        // Counts rows flagged for deletion (column 11) or for a control change (column 14).
        // Because the check comes before the increment, the count stops at 7.
        for (int i = 0;i < cycle_count; i++)
        {
            if ((cursor.getString(11) != null && cursor.getString(11).equals("1"))
                    || (cursor.getString(14) != null && cursor.getString(14).equals("1")))
            {
                if (DeleteQty > 6) {
                    break;
                }
                DeleteQty++;
            }
            cursor.moveToNext();
        }
        //Force Accress right due to IPA
        int AccessQty = 0;
        // Only the exact two-byte code 05 04 adds the extra IPA slot, which always takes the last
        // position in the frame.
        byte[] IPA_Act = new byte[]{(byte)0x05, (byte)0x04};
        if (Arrays.equals(ComCode, IPA_Act)){
            AccessQty +=  1;
        }

        //go to get change access right client
        Cursor cursor_access = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbAccessRight where DID_Str=? and Access_Sync='1'", new String[]{DID_Str}, mContext, true, null, "");
        AssignQty = cursor_access.getCount();

        for (int i = 0;i < AssignQty; i++)
        {
        }

        byte[] Mask = new byte[1];
        Mask[0] = (byte)0x01;
        // For example, 2 flagged clients, 3 access rows and the IPA code give 6 slots.
        ChangeQty = AssignQty + DeleteQty + AccessQty;

        if (SyncType.equals("Normal") || SyncType.equals("Normal_IPA"))
        {
            byte[] NDEF_precode;
            // The length passed is the frame data length plus the 3 service bytes. With OTA and
            // ChangeQty 2 that is 26+38+4+3 = 71.
            if (GlobalVar.OTA_Enable)
                NDEF_precode = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType,26+ChangeQty*19+3+4);   //+SN[4] //+ DidLen
            else
                NDEF_precode = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType,26+ChangeQty*19+3);

            byte[] DataByte;
            // Layout: bytes 0-15 key data, 16 action, 17-20 next LogSN, 21 max log, 22-25 last SN,
            // then 19-byte slots from byte 26, then a 4-byte CommSN when OTA is on.
            if (GlobalVar.OTA_Enable)
                DataByte = new byte[3 + 23 + ChangeQty * 19 + 4];    //+ SN[4] // + DidLen
            else
                DataByte = new byte[3 + 23 + ChangeQty * 19];

            for (int j = 0; j < 16; j++)  //KeyACC+keySN
            {
                DataByte[j] = Response1[j];
            }

            DataByte[16] = ActionCode[0]; //Action code
            byte[] GetIntByte = String_Byte.IntToBytes(DB_LogSN + 1); //LogSN

            for (int j = 0; j < 4; j++)
            {
                DataByte[j + 17] = GetIntByte[j];
            }

            DataByte[21] = MaxLogQty[0];  //Max Log

            //SN
            if (DB_LogSN == -1)
            {
                // A DB_LogSN of -1 means no earlier log, so the SN field becomes zero instead of
                // -1.
                GetIntByte = String_Byte.IntToBytes(0);
            }
            else
            {
                GetIntByte = String_Byte.IntToBytes(DB_LogSN);
            }

            file_stream.writeText_continue("Info","SN.txt","Last SN: "+Integer.toString(DB_LogSN)+"\n",true);
            for (int j = 0; j < 4; j++)
            {
                DataByte[j + 22] = GetIntByte[j];
            }

            //Client Data
            cursor.moveToFirst();
            boolean update = false;
            int j = 0;
            for (int i = 0;i < cycle_count; i++)
            {
                // The delete flag is checked first, so a row with both flags set becomes a Delete
                // slot with mask 01 and control 00.
                if (cursor.getString(11) != null && cursor.getString(11).equals("1"))
                {
                    entry_ctrl_byte = new byte[1];
                    Mask = new byte[1];
                    Mask[0] = (byte)0x01;
                    mask_type = "Delete";
                    update = true;
                }
                else if (cursor.getString(14) != null && cursor.getString(14).equals("1"))
                {
                    // Column 10 may be null in this branch.
                    if (cursor.getString(10) != null && cursor.getString(10).equals("1"))
                    {
                        entry_ctrl_byte = new byte[1];
                        entry_ctrl_byte[0] = (byte) 0x05;
                        Mask = new byte[1];
                        Mask[0] = (byte) 0x05;
                        mask_type = "FPIN";
                        update = true;
                    }
                    else if (cursor.getString(10) != null && cursor.getString(10).equals("0"))
                    {
                        entry_ctrl_byte = new byte[1];
                        entry_ctrl_byte[0] = (byte) 0x01;
                        Mask = new byte[1];
                        Mask[0] = (byte) 0x01;
                        mask_type = "RemoveFPIN";

                        update = true;
                    }
                }

                // A row with column 14 set but column 10 neither "1" nor "0" leaves update false,
                // so it gets no slot and j is not advanced.
                if (update)
                {
                    String SN_Str = String_Byte.bytArrayToHex(cursor.getBlob(3));		    	  //SN String
                    file_stream.writeText_continue("Info","log.txt","IPA Delete SN: "+SN_Str+"\n",true);

                    // Only the first byte of the SN blob identifies the client. The remaining 16
                    // bytes of a client slot are left at zero.
                    DataByte[j * 19 + 26]= cursor.getBlob(3)[0];
                    DataByte[(j*19+27)] = Mask[0];
                    DataByte[j*19+28] = entry_ctrl_byte[0];   //Action code
                    // DeleteNow='1' is what Sync_2nd later selects on. Only rows with
                    // DeleteCheck='1' are marked, including for FPIN changes.
                    data_client.put("DeleteNow", "1");
                    Infos.singleton().W_db_Open("Update", "DID_Str= ? and SN_Str= ? and DeleteCheck='1'",  new String[]{DID_Str, cursor.getString(13)}, mContext, false, data_client, "tbClientList");
                    update = false;
                    // Stops once DeleteQty slots are written. With DeleteQty 3, slots j=0,1,2 are
                    // filled and the loop breaks at j=2.
                    if (j == DeleteQty - 1)
                    {
                        break;
                    }
                    j += 1;
                }
                cursor.moveToNext();
            }

            //Client Access Data
            if (AssignQty > 0)
            {
                entry_ctrl_byte = new byte[1];
                entry_ctrl_byte[0] = (byte) 0x80; //AccssSync(bit7)
                Mask = new byte[1];
                Mask[0] = (byte)0x80;            //AccssSync(bit7)

                //Add Access data
                cursor_access.moveToFirst();
                for (int i = 0; i < AssignQty; i++)
                {
                    // Access slots follow the client slots. For example, with DeleteQty 2, the
                    // first access slot starts at byte (0+2)*19+26 = 64.
                    DataByte[(i + DeleteQty) * 19 + 26] = cursor_access.getBlob(3)[0];
                    DataByte[(i + DeleteQty) * 19 + 27] = Mask[0];
                    DataByte[(i + DeleteQty) * 19 + 28] = entry_ctrl_byte[0];

                    // Reads the cursor's current row, so moveToNext must come after this call;
                    // only the first 16 bytes are copied.
                    byte[] GetAccess = AccessRight.TransferDB_Access(cursor_access);

                    for (int k = 0; k < 16; k++)
                    {
                        DataByte[(i + DeleteQty) * 19 + 29 + k] = GetAccess[k];
                    }
                    cursor_access.moveToNext();
                }
            }

            //Change IPA Control byte and Mask
            if (AccessQty > 0)
            {
                entry_ctrl_byte = new byte[1];
                entry_ctrl_byte[0] = (byte) 0x80; //AccssSync(bit7)
                Mask = new byte[1];
                Mask[0] = (byte) 0x80;            //AccssSync(bit7)

                //Add Access data
                byte[] GetSN_Byte =  new byte[]{(byte) 0xFF};

                // The SN byte FF marks the IPA slot, which is written at index ChangeQty-1 after
                // all client and access slots.
                DataByte[(ChangeQty - 1) * 19 + 26] = GetSN_Byte[0];
                DataByte[(ChangeQty - 1) * 19 + 27] = Mask[0];
                DataByte[(ChangeQty - 1) * 19 + 28] = entry_ctrl_byte[0];

                new AccessRight(null);

                // Falls back to the standard access data when no temporary data has been set.
                if (AccessRight.temp_AccessData == null)
                {
                    AccessRight.temp_AccessData = AccessRight.Std_AccessData;
                }

                byte[] GetAccess = AccessRight.temp_AccessData;

                for (int k = 0; k < 16; k++)
                {
                    DataByte[(ChangeQty - 1) * 19 + 29 + k] = GetAccess[k];
                }
            }

            // communication SN
            Infos mInfos = Infos.singleton(mContext);
            int CommSN = mInfos.getAddCommSN(DID_Str, 1);
            byte[] CommSN_byte = String_Byte.IntToBytes(CommSN);

            int DataLen;
            if (GlobalVar.OTA_Enable){

                int j2;
                for (j2 = 0; j2 < 4; j2++)
                {
                    // The tail starts at (ChangeQty-1)*19+45, which equals 26+ChangeQty*19. With
                    // ChangeQty 2 that is bytes 64-67 of a 68-byte array.
                    DataByte[(ChangeQty -1) * 19 + 29+16 + j2] = CommSN_byte[j2];
                }

                DataLen = 26+ ChangeQty*19 +4;
            }else{
                DataLen = 26+ ChangeQty*19;
            }

            // For example, DataLen 68 sends 0x44, while DataLen 300 would send 0x2C.
            byte[] data_lenCode = BigInteger.valueOf(DataLen).toByteArray();
            // Only the lowest byte of the BigInteger encoding is sent as the length.
            byte[] data =  new byte[] {(byte)0x05, (byte)0x03, data_lenCode[data_lenCode.length - 1]};

            // Per the block comments, service code and data come first, then the precode header is
            // added, then the whole is wrapped for the tag.
            byte[] Content = IdoDep_Access.NDEF_data(data,DataByte);

            /***********************************************************************************************
            NDEF_precode = Header and TNF
            DataByte = Data
            data_lenCode = data length[256]
            *  ***********************************************************************************************/
            top_record = IdoDep_Access.NDEF_data(NDEF_precode,Content);

            /***********************************************************************************************
            Content = Service code+Data
            NDEF_precode = Header +TNF
             *  ***********************************************************************************************/
            cursor_access.close();

            /***********************************************************************************************
            top_record = Service code+Data+Header +TNF
             *  ***********************************************************************************************/
            byte[] Combine = IdoDep_Access.Wrap_NDEF(top_record);

            // The reply replaces the built record, so callers get the tag's answer, not the frame
            // that was sent.
            top_record = IdoDep_Access.TransceiveTag(Combine);


        }
        
        return top_record;
	}

	/**
	 * Relies on ChangeQty, mask_type and AssignQty from the latest Sync_DataIN call. It deletes
	 * the rows that call marked DeleteNow and records each removed client in tbDeleteList.
	 */
	public static void Sync_2nd(String DID_Str, Context mContext){

        // The four listed statuses are kept as they are. Any other status is cleared, and it
        // becomes "DeleteOK" only when the last slot written was a Delete.
        if (!GlobalVar.ErrorStatus.equals("DeleteOK") && !GlobalVar.ErrorStatus.equals("AddNewClient") && !GlobalVar.ErrorStatus.equals("Bypass") && !GlobalVar.ErrorStatus.equals("Keep_Sync"))
        {
            GlobalVar.ErrorStatus = "";
            if (ChangeQty > 0)
            {
                if (mask_type.equals("Delete"))
                {
                    GlobalVar.ErrorStatus = "DeleteOK";
                }
            }
        }
        Cursor cursor = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbClientList where DID_Str=? and DeleteNow=?", new String[]{DID_Str, "1"}, mContext, true, null, "");
        cursor.moveToFirst();
        String selectQuery;
        if (cursor.getCount() > 0)
        {
            // Related rows are removed for each DeleteNow row's SN (column 13).
            // A row whose handling throws is skipped and the loop moves on to the next row.
            for (int i = 0; i < cursor.getCount(); i++)
            {
                selectQuery = "Delete from tbDeviceList where DID_Str=" + sqlLiteral(DID_Str) + " and SN_Str=" + sqlLiteral(cursor.getString(13));
                Infos.singleton().W_db_Open("Delete", selectQuery, null, mContext, false, null, "");

                selectQuery = "Delete from tbAccessRight where DID_Str=" + sqlLiteral(DID_Str) + " and SN_Str=" + sqlLiteral(cursor.getString(13));
                Infos.singleton().W_db_Open("Delete", selectQuery, null, mContext, false, null, "");

                selectQuery = "Delete from tbPRC_TID where DID_Str=" + sqlLiteral(DID_Str) + " and SN_Str=" + sqlLiteral(cursor.getString(13));
                Infos.singleton().W_db_Open("Delete", selectQuery, null, mContext, false, null, "");

                try
                {
                    String InputNM = "";
                    // The name comes from column 8, or column 4 when column 8 is empty.
                    if (!cursor.getString(8).equals(""))
                    {
                        InputNM = cursor.getString(8);
                    }
                    else
                    {
                        InputNM = cursor.getString(4);
                    }
                    String ClientStatus = cursor.getString(26);

                    // Clients named "TestUser***" are removed without a delete-list entry.
                    if (!InputNM.equals("TestUser***"))
                    {
                        // Column 26 equal to "D" is passed on as the entry status; anything else
                        // is passed as "".
                        if (ClientStatus.equals("D"))
                        {
                            Infos.singleton().appendDeleteList(InputNM, DID_Str, cursor.getString(13), cursor.getString(16), "D", "tbDeleteList");
                        }
                        else
                        {
                            Infos.singleton().appendDeleteList(InputNM, DID_Str, cursor.getString(13), cursor.getString(16), "", "tbDeleteList");
                        }

                    }
                }
                catch (Exception localException)
                {
                }
                cursor.moveToNext();
            }
            // Client rows are removed only after their device, access and TID rows have been
            // deleted in the loop.
            selectQuery = "Delete FROM tbClientList where DID_Str=" + sqlLiteral(DID_Str) + " and DeleteNow='1'";

            Infos.singleton().W_db_Open("Delete", selectQuery, null, mContext, false, null, "");
        }

        if (AssignQty > 0)
        {
            ContentValues values = new ContentValues();
            values.put("Access_Sync", "");
            // Clears Access_Sync on every tbAccessRight row of the DID, not only on the rows that
            // were sent.
            Infos.singleton().W_db_Open("Update", "DID_Str=? ", new String[]{DID_Str}, mContext, false, values, "tbAccessRight");
        }
    }

	/**
	 * Quotes the value and doubles any embedded quotes, so O'Brien becomes 'O''Brien'. A null
	 * becomes the quoted text 'null' through String.valueOf.
	 */
	private static String sqlLiteral(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	public static byte[] Sync_Parse(byte[] GetData, String DID_Str) {
		return null;
	}

	public static byte[] BLE_Read() {
		return null;
	}

}

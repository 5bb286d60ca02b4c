/*
 * Builds one sync frame for a device and then settles the database once that frame has been used.
 * Sync_DataIN reads pending client deletions, access-right assignments and suspend changes for the
 * device. It fits as many as it can into a 173-byte payload after a 27-byte header, wraps the
 * result in NDEF, and when BLE_Path is set it sends the frame and returns the reply. While
 * building the frame it marks each included row (DeleteNow='1', Access_Sync='2', SuspendSync='2').
 * Sync_2nd must run afterwards: it deletes the DeleteNow clients, clears the '2' markers and sets
 * GlobalVar.ErrorStatus. It relies on the static ChangeQty and mask_type left by the last
 * Sync_DataIN call.
 */
package com.melrato.quaretor.adjustProtocol;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import quaretor.server.xml.ParamConvert;

import com.melrato.keybutler.ota.storage.Infos;

import java.math.BigInteger;
import java.util.Arrays;

import nfc.api.AccessRight;
import nfc.api.AccessRight_4byte;
import nfc.api.GlobalVar;
import nfc.api.IdoDep_Access;
import nfc.api.MimeTypeWrape;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

public class SyncData_007 {
    /**
     * Total number of entries written into the last frame (deletes + IPA access + assigns +
     * suspends); it is stored in header byte 26 and read by Sync_2nd.
     */
    public static int ChangeQty = 0;
    /**
     * Set to "Delete" when at least one client row of the device has DeleteCheck='1', otherwise
     * empty; Sync_2nd uses it to decide on "DeleteOK".
     */
    public static String mask_type = "";
    /**
     * Number of access-right assign entries; it starts as the pending row count and is then capped
     * by the space left in the frame.
     */
    public static int AssignQty = 0;

    /**
     * Returns the NDEF record for a "Normal" or "Normal_IPA" SyncType, or the tag's reply to it
     * when BLE_Path is true, and an empty array for any other SyncType. Even then the static
     * counters are still recomputed.
     */
    public static byte[] Sync_DataIN(byte[] Response1, byte[] ComCode, byte[] NowDID, String SyncType, String PIN_data,
            byte[] ActionCode, byte[] MaxLogQty, int DB_LogSN, Context mContext, Boolean IsIPA,
            boolean BLE_Path) throws Exception {
        byte[] top_record = {};
        int data_Len = 0;
        int i = 0, j = 0, k = 0;
        Cursor cursor_access;
        AccessRight_4byte AR_Obj = new AccessRight_4byte();
        ContentValues data_client = new ContentValues();
        byte[] entry_ctrl_byte = {(byte) 0xFF};
        byte[] entry_ctrl_2 = {0x00};
        byte[] Mask = {0x01};
        byte[] Mask_2 = {0x00};
        String InputNM;
        // Size of an access-right entry: 9 entry bytes plus 22 access bytes, or 9 + 48 = 57 for a
        // code-lock device.
        int AR_Portion_len = 31;
        //check if which AR using
        String DID_Str = String_Byte.bytArrayToHex(NowDID);

        String selectQuery = "SELECT * FROM tbClientList where DID_Str=? and DeleteCheck='1'";
        // The device kind picks the entry size and which access-right table holds the pending
        // assignments.
        boolean IsCodeLock = new ParamConvert(mContext).IsCodeLock(DID_Str);

        if (IsCodeLock) {
            AR_Portion_len = 57;
            selectQuery = "SELECT * FROM tbAccessRight_4byte where DID_Str=? and Access_Sync='1'";
            cursor_access = Infos.singleton().W_db_Open("Run", selectQuery, new String[]{DID_Str}, mContext, true, null,
                    "");

            // For the 4-byte table, the row count is divided by 10 to get the entry count, so for
            // example 25 pending rows give 2 entries.
            AssignQty = (int) (cursor_access.getCount() / 10);
        } else {
            selectQuery = "SELECT * FROM tbAccessRight where DID_Str=? and Access_Sync='1'";
            cursor_access = Infos.singleton().W_db_Open("Run", selectQuery, new String[]{DID_Str}, mContext, true, null,
                    "");

            AssignQty = cursor_access.getCount();
        }

        ////////////////////////////////////////////////////////////////////////////////////
        //get the sync number
        int CommSN = Infos.singleton().getAddCommSN(DID_Str, 1);

        byte[] CommSN_byte = String_Byte.IntToBytes(CommSN);


        //clients waiting for deletion
        selectQuery = "SELECT * FROM tbClientList where DID_Str=? and DeleteCheck='1'";
        InputNM = "";
        Cursor cursor_client = Infos.singleton().W_db_Open("Run", selectQuery, new String[]{DID_Str},
                mContext, true, null, InputNM);

        int DeleteQty = cursor_client.getCount();

        if (DeleteQty > 0) {
            mask_type = "Delete";
        } else {
            mask_type = "";
        }
        // At most 12 delete entries (108 bytes) go into one frame; the remaining clients stay
        // pending for a later frame.
        if (DeleteQty > 12) {
            DeleteQty = 12;
        }

        int AccessQty = 0;
        byte[] IPA_Act = {(byte) 0x05, (byte) 0x04};

        // Only the IPA command code 05 04 adds the single IPA access entry.
        if (Arrays.equals(ComCode, IPA_Act)) {
            AccessQty = 1;
        }

        int SuspendQty = 0;
        selectQuery = "SELECT * FROM tbClientList where DID_Str=? and SuspendSync='1'";

        Cursor cursor_suspend = Infos.singleton().W_db_Open("Run", selectQuery, new String[]{DID_Str},
                mContext, true, null, InputNM);

        SuspendQty = cursor_suspend.getCount();

        ////////////////////////////////////////////////////////////////////////////////////////
        //         delete     restAR    assign      suspend    where:173 is the maximum data size
        int LimitQty = (int) (((173 - DeleteQty * 9) / AR_Portion_len));
        if (LimitQty == 0) {
            AccessQty = 0;
        }
        LimitQty = (int) (((173 - DeleteQty * 9 - AR_Portion_len * AccessQty) / AR_Portion_len));
        if (AssignQty > LimitQty) {
            AssignQty = LimitQty;
        }

        //Rest available data qty
        LimitQty = (int) (((173 - DeleteQty * 9 - AR_Portion_len * AccessQty - AssignQty * AR_Portion_len) / 9));
        if (SuspendQty > LimitQty) {
            SuspendQty = LimitQty;
        }

        //////////////////////////////////////////////////////////////////////////////////////
        byte[] DataByte;
        // Computed after all caps, so it matches the number of entry slots reserved in DataByte.
        ChangeQty = DeleteQty + AccessQty + AssignQty + SuspendQty;

        if (SyncType.equals("Normal") || SyncType.equals("Normal_IPA")) {
            ////////////////////////////////////////////////////////////////////////
            data_Len = 27 + DeleteQty * 9 + AssignQty * AR_Portion_len + AccessQty * AR_Portion_len + SuspendQty * 9 + 3;

            byte[] NDEF_precode = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, data_Len);

            //////////////////////////////////////////////////////////////////////////////////////
            DataByte = new byte[data_Len - 3];
            // Bytes 0-15 of the header are copied unchanged from the first 16 bytes of Response1.
            for (i = 0; i < 16; i++) {
                DataByte[i] = Response1[i];
            }

            //16: log action type, 17-20: log number, 21: server log max
            DataByte[16] = ActionCode[0];

            byte[] _byte = new byte[4];
            // Bytes 17-20 get DB_LogSN + 1 and bytes 22-25 get DB_LogSN itself, except that -1 is
            // written as 0. For example, DB_LogSN 5 gives 6 and 5, and DB_LogSN -1 gives 0 in both
            // fields.
            byte[] GetIntByte = String_Byte.IntToBytes(DB_LogSN + 1);
            for (j = 0; j < 4; j++) {
                _byte[j] = GetIntByte[j];
            }

            DataByte[17] = _byte[0];
            DataByte[18] = _byte[1];
            DataByte[19] = _byte[2];
            DataByte[20] = _byte[3];
            DataByte[21] = MaxLogQty[0];

            //4 log idx
            if (DB_LogSN == -1) {
                GetIntByte = String_Byte.IntToBytes(0);
            } else {
                GetIntByte = String_Byte.IntToBytes(DB_LogSN);
            }

            _byte = new byte[4];
            for (j = 0; j < 4; j++) {
                _byte[j] = GetIntByte[j];
            }
            DataByte[22] = _byte[0];
            DataByte[23] = _byte[1];
            DataByte[24] = _byte[2];
            DataByte[25] = _byte[3];
            ////////////////////////////////////////////////////////////////////////
            //////////////********For Delete Data********//////////////
            DataByte[26] = (byte) ChangeQty;

            j = 0;
            boolean update = false;
            cursor_client.moveToFirst();

            // Each delete entry is 9 bytes: client number, mask, control, second mask, second
            // control, and then the 4-byte CommSN. Only rows whose column 11 is "1" are written. j
            // counts the written entries, so they are packed from offset 27 while the cursor
            // advances on every row.
            for (i = 0; i < DeleteQty; i++) {
                if (cursor_client.getString(11) != null) {
                    if (cursor_client.getString(11).equals("1")) {
                        entry_ctrl_byte = new byte[]{(byte) 0xFF};
                        Mask = new byte[]{(byte) 0x01};
                        update = true;
                    }
                }
                if (update) {
                    String SN_Str = String_Byte.bytArrayToHex(cursor_client.getBlob(3));
                    file_stream.writeText_continue("Info", "log.txt", "IPA Delete SN: " + SN_Str + "\n", true);

                    //client number
                    DataByte[27 + j * 9] = cursor_client.getBlob(3)[0];
                    //validation mask
                    DataByte[28 + j * 9] = Mask[0];
                    //entry control byte
                    DataByte[29 + j * 9] = entry_ctrl_byte[0];
                    DataByte[30 + j * 9] = Mask_2[0];
                    DataByte[31 + j * 9] = entry_ctrl_2[0];

                    for (k = 0; k < 4; k++) {
                        //CommSN
                        DataByte[32 + j * 9 + k] = CommSN_byte[k];
                    }
                    //Where SN_Str=?,update db
                    data_client.put("DeleteNow", "1");
                    // The written client is flagged DeleteNow='1' by its SN (column 13), which
                    // lets Sync_2nd remove it later.
                    Infos.singleton().W_db_Open("Update", "DID_Str= ? and SN_Str= ? and DeleteCheck='1'",
                            new String[]{DID_Str, cursor_client.getString(13)}, mContext, false, data_client,
                            "tbClientList");

                    j = j + 1;
                    update = false;
                }
                cursor_client.moveToNext();
            }
            cursor_client.close();

            /////////////////////////////////////////////////////////////////////////////////////
            //////////assignAR; placed after the delete entries
            entry_ctrl_byte = new byte[]{(byte) 0x80};
            Mask = new byte[]{(byte) 0x80};
            if (AssignQty > 0) {

                cursor_access.moveToFirst();
                // The cursor still holds every pending row, but only the first AssignQty rows are
                // sent; the rest keep Access_Sync='1' for a later frame.
                for (i = 0; i < AssignQty; i++) {
                    //client number
                    DataByte[27 + DeleteQty * 9 + i * AR_Portion_len] = cursor_access.getBlob(3)[0];
                    //validation mask
                    DataByte[28 + DeleteQty * 9 + i * AR_Portion_len] = Mask[0];
                    //entry control byte
                    DataByte[29 + DeleteQty * 9 + i * AR_Portion_len] = entry_ctrl_byte[0];
                    DataByte[30 + DeleteQty * 9 + i * AR_Portion_len] = Mask_2[0];
                    DataByte[31 + DeleteQty * 9 + i * AR_Portion_len] = entry_ctrl_2[0];

                    //CommSN
                    for (k = 0; k < 4; k++) {
                        DataByte[32 + DeleteQty * 9 + i * AR_Portion_len + k] = CommSN_byte[k];
                    }

                    String FID_Str = cursor_access.getString(2);
                    // A code-lock device takes 48 access bytes from AccessRight_4byte. Any other
                    // device rebuilds 22 bytes from its tbAccessRight row (FID from column 2),
                    // which fills the entry to AR_Portion_len.
                    if (IsCodeLock) {
                        byte[] GetAccess = AR_Obj.AR_Portion(DID_Str, FID_Str, null);
                        //Access
                        for (k = 0; k < 48; k++) {
                            DataByte[36 + DeleteQty * 9 + i * AR_Portion_len + k] = GetAccess[k];
                        }
                    } else {
                        selectQuery = "SELECT * FROM tbAccessRight where DID_Str=? and FID_Str= ?";
                        Cursor getAR_cursor = Infos.singleton().W_db_Open("Run", selectQuery, new String[]{DID_Str, FID_Str},
                                mContext, true, null, "");
                        byte[] GetAccess = AccessRight.TransferDB_Access(getAR_cursor);
                        GetAccess = new AccessRight(mContext).AR_Portion(GetAccess);
                        getAR_cursor.close();
                        //Access: 22 bytes
                        for (k = 0; k < 22; k++) {
                            DataByte[36 + DeleteQty * 9 + i * AR_Portion_len + k] = GetAccess[k];
                        }
                    }

                    //Set Access asign portion
                    data_client.clear();
                    // Access_Sync='2' marks the row as sent; Sync_2nd clears this marker to an
                    // empty string.
                    data_client.put("Access_Sync", "2");
                    if (IsCodeLock) {
                        //update tbAccessRight_4byte
                        Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ?", new String[]{DID_Str, FID_Str},
                                mContext, false, data_client, "tbAccessRight_4byte");

                    } else {
                        Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ?", new String[]{DID_Str, FID_Str},
                                mContext, false, data_client, "tbAccessRight");
                    }
                    cursor_access.moveToNext();
                }
            }
            /////////////////////////////////////////////////////////////////////////////////////
            //////IPA access right entry
            if (AccessQty > 0) {
                // The IPA entry uses client number 0xFF, mask and control 0x80, and adds 0x02 to
                // both when the stored AR_Type is "1" (giving 0x82). Its data comes from the
                // static temporary access data, not from a table row.
                entry_ctrl_byte = new byte[]{(byte) 0x80};
                Mask = new byte[]{(byte) 0x80};
                byte[] Access;
                if (IsCodeLock) {
                    if (AccessRight_4byte.temp_AccessData.AR_Type != null) {
                        if (AccessRight_4byte.temp_AccessData.AR_Type.equals("1")) {
                            entry_ctrl_byte[0] = (byte) (entry_ctrl_byte[0] + (byte) 0x02); //set bit 1
                            Mask[0] = (byte) (Mask[0] + (byte) 0x02);
                        }
                    }
                } else {
                    if (AccessRight.AR_Type != null) {
                        if (AccessRight.AR_Type.equals("1")) {
                            entry_ctrl_byte[0] = (byte) (entry_ctrl_byte[0] + (byte) 0x02); //set bit 1
                            Mask[0] = (byte) (Mask[0] + (byte) 0x02);
                        }
                    }
                }
                // The IPA entry sits right after the assign entries, which is why suspend offsets
                // add AccessQty * AR_Portion_len.
                DataByte[27 + DeleteQty * 9 + AssignQty * AR_Portion_len] = new byte[]{(byte) 0xFF}[0];
                DataByte[28 + DeleteQty * 9 + AssignQty * AR_Portion_len] = Mask[0];
                DataByte[29 + DeleteQty * 9 + AssignQty * AR_Portion_len] = entry_ctrl_byte[0];
                DataByte[30 + DeleteQty * 9 + AssignQty * AR_Portion_len] = Mask_2[0];
                DataByte[31 + DeleteQty * 9 + AssignQty * AR_Portion_len] = entry_ctrl_2[0];

                //CommSN
                for (k = 0; k < 4; k++) {
                    DataByte[32 + DeleteQty * 9 + AssignQty * AR_Portion_len + k] = CommSN_byte[k];
                }

                if (IsCodeLock) {
                    byte[] GetAccess = AR_Obj.AR_Portion_Assign(DID_Str);
                    for (k = 0; k < 48; k++) {
                        DataByte[36 + DeleteQty * 9 + AssignQty * AR_Portion_len + k] = GetAccess[k];
                    }
                } else {
                    Access = AccessRight.temp_AccessData;
                    //Access: 22 bytes
                    for (k = 0; k < 22; k++) {
                        DataByte[36 + DeleteQty * 9 + AssignQty * AR_Portion_len + k] = Access[k];
                    }
                }
            }
            ///////////////////////////////////////////////////////////////////////////////////
            //////*************SuspendClient**************/////////////////
            cursor_suspend.moveToFirst();
            String FID_Str;
            // Suspend entries are 9 bytes with mask 0x04. The control byte is 0x04 when
            // getClientSuspend returns "1" for the client's FID (column 16), and 0x00 otherwise,
            // so the same entry type can set the flag or clear it.
            if (SuspendQty > 0) {
                //no AR follows a suspend entry, 9 bytes each
                entry_ctrl_byte = new byte[]{(byte) 0x04};
                Mask = new byte[]{(byte) 0x04};

                for (i = 0; i < SuspendQty; i++) {
                    FID_Str = cursor_suspend.getString(16);

                    //client number
                    DataByte[27 + DeleteQty * 9 + AssignQty * AR_Portion_len + i * 9 + AccessQty * AR_Portion_len]
                            = cursor_suspend.getBlob(3)[0];

                    //validation mask
                    DataByte[28 + DeleteQty * 9 + AssignQty * AR_Portion_len + i * 9 + AccessQty * AR_Portion_len]
                            = Mask[0];

                    //entry control byte
                    if (Infos.singleton().getClientSuspend(DID_Str, FID_Str).equals("1")) {
                        entry_ctrl_byte[0] = 0x04;
                    } else {
                        entry_ctrl_byte[0] = 0x00;
                    }

                    DataByte[29 + DeleteQty * 9 + AssignQty * AR_Portion_len + i * 9 + AccessQty * AR_Portion_len]
                            = entry_ctrl_byte[0];
                    DataByte[30 + DeleteQty * 9 + AssignQty * AR_Portion_len + i * 9 + AccessQty * AR_Portion_len]
                            = Mask_2[0];
                    DataByte[31 + DeleteQty * 9 + AssignQty * AR_Portion_len + i * 9 + AccessQty * AR_Portion_len]
                            = entry_ctrl_2[0];
                    //CommSN
                    for (k = 0; k < 4; k++) {
                        DataByte[32 + DeleteQty * 9 + AssignQty * AR_Portion_len + i * 9 +
                                AccessQty * AR_Portion_len + k] = CommSN_byte[k];
                    }

                    //Where DID_Str=? and FID_Str=?, update db
                    data_client.clear();
                    // SuspendSync='2' marks the row as sent; Sync_2nd resets it to an empty
                    // string.
                    data_client.put("SuspendSync", "2");
                    Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ?", new String[]{DID_Str, FID_Str},
                            mContext, false, data_client, "tbClientList");
                    cursor_suspend.moveToNext();
                }
            }
            ////////////////////////////////////////////////////////////////////////////////////
            //*************************************************
            data_Len = 27 + DeleteQty * 9 + AssignQty * AR_Portion_len + AccessQty * AR_Portion_len + SuspendQty * 9;
            // toByteArray can add a leading sign byte, so only the last byte is kept. For example,
            // the maximum of 27 + 173 = 200 gives [0x00, 0xC8], and 0xC8 is used.
            byte[] data_lenCode = BigInteger.valueOf(data_Len).toByteArray();

            byte[] combineCode = new byte[3];
            combineCode[0] = (byte) 0x05;
            combineCode[1] = (byte) 0x03;
            combineCode[2] = data_lenCode[data_lenCode.length - 1];

            // The 05 03 length prefix is joined to the payload first, and the NDEF precode is then
            // put in front of that.
            byte[] ndef_data = IdoDep_Access.NDEF_data(combineCode, DataByte);
            top_record = IdoDep_Access.NDEF_data(NDEF_precode, ndef_data);
            ///////////////////////////////////////////////////////////////////////////////////////////
            //******************Access NFC*************/////////////////////////////////////////////////
            cursor_access.close();
            cursor_suspend.close();
            // With BLE_Path the frame is wrapped and sent, and the returned array becomes the
            // device's reply instead of the built record.
            if (BLE_Path) {
                // 傳送
                byte[] combine = IdoDep_Access.Wrap_NDEF(top_record);
                top_record = IdoDep_Access.TransceiveTag(combine);
            }
        }

        return top_record;
    }

    public static byte[] Sync_Parse(byte[] GetData, String DID_Str) {
        return null;
    }

    /**
     * Settles the rows that Sync_DataIN marked for this device: deletes clients flagged DeleteNow
     * along with their related rows, records them in the delete list, and resets the Access_Sync
     * and SuspendSync '2' markers.
     */
    public static void Sync_2nd(String DID_Str, Context mContext) {

        // A status already set by this flow is kept; any other status is reset and replaced by
        // "DeleteOK" only if the last frame had changes and included deletes. mask_type is set by
        // Sync_DataIN for the last frame.
        if (!(GlobalVar.ErrorStatus.equals("DeleteOK") || GlobalVar.ErrorStatus.equals("AddNewClient") ||
                GlobalVar.ErrorStatus.equals("Bypass") || GlobalVar.ErrorStatus.equals("Keep_Sync"))) {
            GlobalVar.ErrorStatus = "";
            if (ChangeQty > 0) {
                if (mask_type.equals("Delete")) {
                    GlobalVar.ErrorStatus = "DeleteOK";
                }
            }
        }

        Cursor cursor = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbClientList where " +
                "DID_Str=? and DeleteNow=?", new String[]{DID_Str, "1"}, mContext, true, null, "");
        cursor.moveToFirst();

        // The device, AR and PRC rows are removed for the SN of each DeleteNow row, and the loop
        // below records every DeleteNow row in the delete list.
        if (cursor.getCount() > 0) {
            //delete the data
            String String_DID = DatabaseUtils.sqlEscapeString(DID_Str);
            String selectQuery = "";
            for (int n = 0; n < cursor.getCount(); n++) {
                cursor.moveToPosition(n);
                String String_SN = DatabaseUtils.sqlEscapeString(String.valueOf(cursor.getString(13)));
                selectQuery = "Delete from tbDeviceList where DID_Str=" + String_DID + " and SN_Str=" + String_SN;
                Infos.singleton().W_db_Open("Delete", selectQuery, null, mContext, false, null, "");
                //delete assign AR,new data
                selectQuery = "Delete from tbAccessRight where DID_Str=" + String_DID + " and SN_Str=" +
                        String_SN;
                Infos.singleton().W_db_Open("Delete", selectQuery, null, mContext, false, null, "");
                selectQuery = "Delete from tbAccessRight_4byte where DID_Str=" + String_DID + " and SN_Str=" +
                        String_SN;
                Infos.singleton().W_db_Open("Delete", selectQuery, null, mContext, false, null, "");
                //AR need to delete
                selectQuery = "Delete from tbPRC_TID where DID_Str=" + String_DID + " and SN_Str=" +
                        String_SN;
                Infos.singleton().W_db_Open("Delete", selectQuery, null, mContext, false, null, "");
            }
            cursor.moveToFirst();

            String InputNM;
            for (int i = 0; i < cursor.getCount(); i++) {
                try {
                    // Column 8 is used as the name when it is non-empty; otherwise column 4 is
                    // used. A null in either column throws, and the catch skips that row and
                    // moves the cursor on to the next row.
                    if (!cursor.getString(8).equals("")) {
                        InputNM = cursor.getString(8);
                    } else {
                        InputNM = cursor.getString(4);
                    }

                    String ClientStatus = cursor.getString(26);
                    if (!InputNM.equals("TestUser***")) {
                        if (ClientStatus.equals("D")) {
                            Infos.singleton().appendDeleteList(InputNM, DID_Str, cursor.getString(13),
                                    cursor.getString(16), "D", "tbDeleteList"); //FID_Str
                        } else {
                            Infos.singleton().appendDeleteList(InputNM, DID_Str, cursor.getString(13),
                                    cursor.getString(16), "", "tbDeleteList"); //FID_Str
                        }
                    }
                    cursor.moveToNext();
                } catch (Exception ex) {
                    cursor.moveToNext();
                }
            }
            // The client rows are removed only after their name, SN and FID have been copied into
            // the delete list above.
            selectQuery = "Delete FROM tbClientList where DID_Str=" + String_DID + " and DeleteNow='1'";
            Infos.singleton().W_db_Open("Delete", selectQuery, null, mContext, false, null, "");
        }

        //New Access right Empty
        ContentValues values = new ContentValues();
        // The same ContentValues is reused for the 4-byte table. The second put overwrites the
        // same key, so both tables get an empty Access_Sync.
        values.put("Access_Sync", "");
        Infos.singleton().W_db_Open("Update", "DID_Str=? and Access_Sync='2'", new String[]{DID_Str},
                mContext, false, values, "tbAccessRight");
        values.put("Access_Sync", "");
        Infos.singleton().W_db_Open("Update", "DID_Str=? and Access_Sync='2'", new String[]{DID_Str},
                mContext, false, values, "tbAccessRight_4byte");

        //New Suspend Empty
        values.clear();
        values.put("SuspendSync", "");
        Infos.singleton().W_db_Open("Update", "DID_Str= ? and SuspendSync= '2'", new String[]{DID_Str},
                mContext, false, values, "tbClientList");
    }

    public static byte[] BLE_Read() {
        return null;
    }
}

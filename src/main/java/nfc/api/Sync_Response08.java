/*
 * Decodes one sync response frame from a device and mirrors it into the local database. Client
 * records update tbClientList and the access-right tables, then log records are appended, and
 * finally battery, MIME type and OTA-lock state are written to tbDeviceList. Everything happens in
 * the static Sync_Response1, which reads the frame at a fixed offset of 14 plus a running cursor
 * total_len that grows as variable-length client and log records are consumed. The static mContext
 * must be set through the constructor or singleton before Sync_Response1 runs, because every
 * database call passes it. Results flow back through NowTime, GlobalVar.MK_lowBattery and
 * API_Device_Oriented.GetLogQty.
 */
package nfc.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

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
 * Holds the shared context and scratch buffers used by the static decoder; an instance carries no
 * state of its own, since every field is static.
 */
public class Sync_Response08 {

    /**
     * Created once by singleton; later singleton calls return it unchanged and ignore their
     * Context argument.
     */
    private static Sync_Response08 mInstance = null;
    /**
     * Used by every database call in Sync_Response1; it is overwritten whenever the constructor
     * runs, including through a direct new rather than singleton.
     */
    private static Context mContext = null;
    /**
     * Scratch buffer for the 16-byte FID of the client record being parsed; replaced by a fresh
     * zeroed array at the start of each Sync_Response1 call and refilled per record.
     */
    private static byte[] new_FID = new byte[16];
    /**
     * Scratch buffer for the current client's user name; it holds at most 16 bytes, which is why a
     * longer declared name length throws.
     */
    private static byte[] ClientUserNM = new byte[16];
    /**
     * Receives the time in milliseconds of the last log record processed, so other code can read
     * it after a sync; a one-element array shared by reference.
     */
    public static long[] NowTime = new long[1];

    /**
     * Sets the static context, so constructing any instance changes the context that all static
     * calls use.
     */
    public Sync_Response08(Context CallingClass) {
        mContext = CallingClass;
    }

    /**
     * Lazily creates the single instance; only the first caller's Context becomes mContext through
     * this path.
     */
    public static Sync_Response08 singleton(Context CallingClass) {
        if (mInstance == null)
            mInstance = new Sync_Response08(CallingClass);
        return mInstance;
    }

    /**
     * Parses the frame in Code for device NowDID and applies it to the database, and always
     * returns false. Header fields sit at fixed indices: client count at 32, log count at 33,
     * battery bits 3 bytes after the MIME type length. The body is read at offset 14 whatever
     * CodeOffSet holds. Client records come first, then a block whose size depends on
     * Protocol_Version and that ends in the starting log serial, then 7-byte log records. Throws
     * on a user name longer than 16 bytes; indexing throws if the frame is shorter than its counts
     * claim.
     */
    public static boolean Sync_Response1(byte[] Code, byte[] NowDID,
                                         String JoinTime, boolean Return_Log, int CodeOffSet)
            throws Exception {
        // Fixed body offset added to every index into Code below; the same value is published in
        // GlobalVar.OffSet.
        int offSet = 14;
        GlobalVar.OffSet = 14;

        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss hh");
        // EventCode collects a formatted time for each log record that carries one.
        StringBuilder EventCode = new StringBuilder();
        String DID_Str = String_Byte.bytArrayToHex(NowDID);

        // Diagnostic trail in LogSN.txt; this line records offSet, not the CodeOffSet argument.
        file_stream.writeText_continue("Info", "LogSN.txt", "CodeOffSet : " + Integer.toString(offSet) + "\n", true);

        String SQLStr;
        long IC_cardTime = 0;
        String NowDID_Str = String_Byte.bytArrayToHex(NowDID);

        Cursor Log_cursor;
        Cursor Client_cursor;

        // Connect Device Name
        SQLStr = "SELECT DeviceNM FROM tbDeviceList "
                + "where DID_Str= ?";

        String[] mStringArray = {NowDID_Str};

        Log_cursor = Infos.singleton().W_db_Open("Run", SQLStr, mStringArray, mContext, true, null, "");

        Log_cursor.moveToFirst();
        Log_cursor.close();

        // Latest IC card time
        SQLStr = "SELECT * FROM tbLog "
                + "where DID_Str= ? order by EventTime Desc ";

        String[] mStringArray1 = {NowDID_Str};

        // Rows come newest first by EventTime, so the first row holds this device's most recent
        // recorded log.
        Log_cursor = Infos.singleton().W_db_Open("Run", SQLStr, mStringArray1, mContext, true, null, "");

        Log_cursor.moveToFirst();

        // Column 1 of the newest row becomes IC_cardTime, the fallback for log records that arrive
        // without a time. An empty table or a value of "0" leaves it at 0.
        if ((Log_cursor.getCount() > 0) && (!Log_cursor.getString(1).equals("0")) && (!Log_cursor.getString(1).substring(0, 3).equals("1970")))
            IC_cardTime = Long.valueOf(Log_cursor.getString(1));

        Log_cursor.close();

        // A signed byte, so counts above 127 read as negative; that sizes new_FID_Str to zero
        // through Math.max and skips the client loop.
        int ClientQty = Code[32];

        // Only the second byte is filled from Code[33] and the first stays zero, so LogQty comes
        // from a single frame byte.
        byte[] LogQty_byte = new byte[2];
        LogQty_byte[1] = Code[33];
        int LogQty = String_Byte.convertByteToInt(LogQty_byte);

        byte[] DID_FID_SN_Changed = new byte[2];
        byte[] Entry_ctrl_byte = new byte[1];
        byte[] Entry_ctrl_byte1 = new byte[1];
        byte[] Mask = new byte[1];
        byte[] Mask1 = new byte[1];
        // One 16-byte slot per log record, filled only for failed-entry events; BlackQty counts
        // the slots used.
        byte[][] Black_FID = new byte[LogQty][16];
        byte[] ClientUserNM_len = new byte[1];

        // This bit must be set in both Mask and the first entry-control byte for a client record
        // to be processed.
        int bit7 = 0x40;
        // Running count of variable-length bytes consumed so far. Client parsing adds each
        // record's tail length, the fixed block after the clients is added next, and each
        // failed-entry log adds 16, so every later index depends on this value.
        int total_len = 0;
        String new_FID_Str[] = new String[Math.max(ClientQty, 0)];
        String NickNM = "";

        Client_cursor = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbClientList where DID_Str=? and (SN_Str=? or SN_Str=?)", new String[]{NowDID_Str, "00", "0000"}, mContext, true, null, "");
        Client_cursor.moveToFirst();
        Client_cursor.close();

        // Reset per call. Within a call the buffers are overwritten record by record, and only the
        // first ClientUserNM_len bytes of the name buffer are ever read.
        new_FID = new byte[16];
        ClientUserNM = new byte[16];
        // Holds a 16-byte legacy access code. It is filled only when protocol 7 or later sends a
        // format other than 0x01; otherwise it keeps zeros or the previous record's bytes.
        byte[] AccessCode = new byte[16];

        // From protocol 7 each client record carries a 4-byte command serial before the name
        // length, so CommandSN shifts every later field by 4.
        int CommandSN = 0;
        byte[] ClientComSN_byte = new byte[4];

        if (GlobalVar.DeviceProtocol >= 7)
            CommandSN = 4;

        if (ClientQty != 0) {
            // Declared outside the loop. AR_Ver is assigned only for protocol 7 or later, so for
            // older protocols it stays 0 and the tbAccessRight branches are taken.
            String AR_Type = "0";
            byte AR_Ver = 0x00;

            if (GlobalVar.DeviceProtocol >= 4) {

                for (int i = 0; i < ClientQty; i++) {

                    // Client record i starts at 21 + i*6 + total_len + offSet. With i = 0 and
                    // total_len = 0, the serial is Code[35..36], the FID Code[37..52], Mask
                    // Code[53], entry control Code[54], Mask1 Code[55] and the second entry
                    // control Code[56].
                    DID_FID_SN_Changed[0] = Code[21 + i * 6 + total_len + offSet];
                    DID_FID_SN_Changed[1] = Code[22 + i * 6 + total_len + offSet];

                    for (int j = 0; j < 16; j++) {
                        new_FID[j] = Code[23 + i * 6 + j + total_len + offSet];
                    }
                    Mask[0] = Code[39 + i * 6 + total_len + offSet];
                    Entry_ctrl_byte[0] = Code[40 + i * 6 + total_len + offSet];

                    Mask1[0] = Code[41 + i * 6 + total_len + offSet];
                    Entry_ctrl_byte1[0] = Code[42 + i * 6 + total_len + offSet];

                    int Seq_NO = 0;

                    // Bit 0x02 of the first entry-control byte gives AR_Type "1" and takes
                    // precedence over bit 0x04 of the second, which gives "2"; with neither set it
                    // is "0". For example, Entry_ctrl 0x42 yields "1" whatever Entry_ctrl1 holds.
                    int once = Entry_ctrl_byte[0] & (0x02);
                    int technician = Entry_ctrl_byte1[0] & (0x04);
                    if (once == 2)
                        AR_Type = "1";
                    else if (technician == 4)
                        AR_Type = "2";
                    else
                        AR_Type = "0";

                    boolean Accee_Flag = false;

                    // Records without bit 0x40 in both Mask and Entry_ctrl are skipped entirely,
                    // including all of their database updates.
                    if (((Mask[0] & bit7) == bit7) && ((Entry_ctrl_byte[0] & bit7) == bit7)) {
                        String PhoneType = "";
                        if (((Mask1[0] & 0x01) == 0x01) && ((Entry_ctrl_byte1[0] & 0x01) == 0x01))
                            PhoneType = "P";
                        int bitDelete = 0x01;
                        int bitCard = 0x20;
                        int bitPassword = 0x08;

                        String ClientType;
                        // Client type is chosen in priority order: card bit 0x20, then password
                        // bit 0x08, then "Q", else "M". Entry_ctrl 0x68 gives "C" because the card
                        // bit is tested first.
                        if ((Entry_ctrl_byte[0] & bitCard) == bitCard) {
                            ClientType = "C";
                        } else if ((Entry_ctrl_byte[0] & bitPassword) == bitPassword) {
                            ClientType = "P";
                        } else if (PhoneType.equals("Q")) {
                            ClientType = "Q";
                        } else {
                            ClientType = "M";
                        }

                        // The command serial sits right after the second entry-control byte, at
                        // i*6 + 43..46 + total_len + offSet.
                        if (CommandSN > 0) {
                            for (int ii = 0; ii < 4; ii++)
                                ClientComSN_byte[ii] = Code[i * 6 + 43 + ii + total_len + offSet];
                        }

                        // The name length follows the optional command serial. With CommandSN = 4,
                        // i = 0 and total_len = 0 it is Code[61], and the name starts at Code[62].
                        ClientUserNM_len[0] = Code[i * 6 + 43 + CommandSN + total_len + offSet];
                        // Lengths outside 0..16 are rejected so the copy cannot run past
                        // ClientUserNM. The exception ends the sync, but records already handled
                        // keep their database changes.
                        if (ClientUserNM_len[0] < 0 || ClientUserNM_len[0] > ClientUserNM.length)
                            throw new Exception("Invalid user name length: " + ClientUserNM_len[0]);

                        for (int Name_i = 0; Name_i < ClientUserNM_len[0]; Name_i++)
                            ClientUserNM[Name_i] = Code[i * 6 + 44 + CommandSN + Name_i + total_len + offSet];

                        // This hex form of the FID is the key for every per-client table row
                        // below.
                        new_FID_Str[i] = String_Byte.bytArrayToHex(new_FID);
                        // Hex of the 2-byte serial, matched against SN_Str columns.
                        String Id_NO = String_Byte.bytArrayToHex(DID_FID_SN_Changed);
                        AccessRight_4byte newAR_obj = new AccessRight_4byte();

                        AccessRight_4byte.temp_AR_4byte Feedback_AR = new AccessRight_4byte.temp_AR_4byte();

                        boolean Is40Byte = false;
                        if (GlobalVar.DeviceProtocol >= 7) {
                            // AR_Ver is the first byte after the name and is followed by three
                            // reserved bytes. In the example above with a 5-byte name, it is
                            // Code[67].
                            AR_Ver = Code[i * 6 + 44 + CommandSN + ClientUserNM_len[0] + total_len + offSet];

                            // Reserved bytes
                            byte reserved1 = Code[i * 6 + 44 + CommandSN + ClientUserNM_len[0] + total_len + offSet + 1];
                            byte reserved2 = Code[i * 6 + 44 + CommandSN + ClientUserNM_len[0] + total_len + offSet + 2];
                            byte reserved3 = Code[i * 6 + 44 + CommandSN + ClientUserNM_len[0] + total_len + offSet + 3];
                            int AccessLength;

                            // Format 0x01 carries ten 4-byte access rights. AccessLength 44 covers
                            // the version byte, the three reserved bytes and 40 bytes of rights;
                            // the 4 added below put LML at AR_Ver + 48.
                            if (AR_Ver == 0x01) {
                                Is40Byte = true;
                                AccessLength = 4 * 11;
                                // Clear the 4-byte access rights of this FID
                                Infos.singleton().W_db_Open("Delete", "Delete from tbAccessRight_4byte " + "where DID_Str='" + NowDID_Str + "' and " + "FID_Str='" + new_FID_Str[i] + "'", null, mContext, false, null, "");

                                for (int iii = 0; iii < 10; iii++) {
                                    byte[] temp_bytes = new byte[4];
                                    for (int ii = 0; ii < 4; ii++) {
                                        // Entry iii starts 4 + 4*iii bytes after AR_Ver. With
                                        // AR_Ver at Code[67], entry 0 spans Code[71..74] and entry
                                        // 9 ends at Code[110].
                                        temp_bytes[ii] = Code[i * 6 + 44 + CommandSN + ClientUserNM_len[0] + total_len + offSet + iii * 4 + 4 + ii];
                                    }
                                    Feedback_AR = newAR_obj.TransferByteToAR(temp_bytes);
                                    newAR_obj.AppendARfromDevice_OnebyOne_1(Feedback_AR, DID_Str, new_FID_Str[i], DID_FID_SN_Changed, iii);
                                }
                            } else {
                                // Other formats carry a 16-byte access code that starts at the
                                // AR_Ver byte itself and is stored through the older access-right
                                // path. AccessLength 18 plus the 4 added below puts LML at AR_Ver
                                // + 22.
                                for (int ii = 0; ii < 16; ii++)
                                    AccessCode[ii] = Code[i * 6 + ii + 44 + CommandSN + ClientUserNM_len[0] + total_len + offSet];
                                // Write access rights in the old format
                                AccessRight.ByteToDBAccess(AccessCode, null, DID_Str, new_FID_Str[i], DID_FID_SN_Changed, "");
                                AccessLength = 18;
                            }

                            AccessLength = AccessLength + 4;
                            // With AR_Ver at Code[67], LML is read from Code[115..118] for format
                            // 0x01 and from Code[89..92] otherwise.
                            byte[] LML_byte = new byte[4];
                            for (int ii = 0; ii < 4; ii++)
                                LML_byte[ii] = Code[i * 6 + 44 + ii + AccessLength + CommandSN + ClientUserNM_len[0] + total_len + offSet];
                            int temp_LML = (int) String_Byte.BytesToInt(LML_byte);

                            // Advances past this record's variable part. Together with the fixed
                            // i*6 step, the next record begins 79 + name length bytes later for
                            // format 0x01, or 53 + name length otherwise. For example, a 5-byte
                            // name in format 0x01 moves the start from Code[35] to Code[119].
                            if (Is40Byte)
                                total_len = total_len + 16 + 1 + ClientUserNM_len[0] + 44 + 4 + 8;
                            else
                                total_len = total_len + 16 + 1 + ClientUserNM_len[0] + 16 + 2 + 4 + 8;
                        }

                        // Looks up the FID for this device. Its row count decides between insert
                        // and update below, and columns 13 and 17 of the found row are read in the
                        // update branch.
                        Client_cursor = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbClientList where DID_Str=? and FID_Str=?", new String[]{NowDID_Str, new_FID_Str[i]}, mContext, true, null, "");

                        Client_cursor.moveToFirst();

                        // Only the declared name bytes are copied. trim then strips zero bytes and
                        // spaces at either end.
                        int UserNM_len = (int) ClientUserNM_len[0];
                        byte[] GetNameByte = new byte[UserNM_len];

                        for (int k = 0; k < UserNM_len; k++) {
                            GetNameByte[k] = ClientUserNM[k];
                        }

                        String getName = new String(GetNameByte).trim();
                        NickNM = "";
                        // The nickname is looked up by FID alone, across all devices. An empty
                        // result keeps NickNM as "", and later code then uses the device-supplied
                        // name.
                        Cursor Name_cursor = Infos.singleton().W_db_Open("Run", "SELECT NickNM, FID_Str FROM tbClientList where FID_Str ='" + new_FID_Str[i] + "'", null, mContext, true, null, "");
                        if (Name_cursor.getCount() > 0) {
                            Name_cursor.moveToFirst();
                            NickNM = Name_cursor.getString(0);
                        }
                        Name_cursor.close();

                        // Mask bit 0x01 set with entry bit 0x01 clear means delete. The row is
                        // removed by serial and recorded in tbDeleteList with its name, which the
                        // log pass below reads to name that serial's events.
                        if (((Mask[0] & bitDelete) == 0x1) && ((Entry_ctrl_byte[0] & bitDelete) == 0x0)) {
                            // Delete
                            String sSql = "Delete from tbClientList where DID_Str='" + DID_Str + "' and SN_Str='" + Id_NO + "'";

                            Infos.singleton().W_db_Open("Delete", sSql, null, mContext, false, null, "");
                            Infos.singleton().appendDeleteList(getName, DID_Str, Id_NO, new_FID_Str[i], "", "tbDeleteList");

                            // Host User Del Phone
                            API_General_Fun.DeletePureClient(DID_Str, new_FID_Str[i], mContext);

                        } else if (Client_cursor.getCount() == 0) {

                            // Leaves a marker in GlobalVar.ErrorStatus that this record took the
                            // new-client path.
                            GlobalVar.ErrorStatus = "AddNewClient";

                            // add to DB
                            String sSql = "Delete from tbClientList " + "where DID_Str='"
                                    + NowDID_Str + "' and SN_Str='"
                                    + Id_NO + "'";

                            // Any row already holding this serial is removed first, so a serial
                            // reassigned to a new FID does not leave two clients with the same SN.
                            Infos.singleton().W_db_Open("Delete", sSql, null, mContext, false, null, "");

                            Infos mInfos = Infos.singleton(mContext);

                            int CommSN = mInfos.getCommSN(DID_Str);

                            mInfos.getClientSeqNObyFID(DID_Str, new_FID_Str[i]);
                            if (Seq_NO >= CommSN) CommSN = Seq_NO;

                            // A new client always counts as access-changed, which lets the legacy
                            // Mask1 suspend step below apply to it.
                            Accee_Flag = true;
                            // Inserted with the frame's serial, name, FID, type and AR_Type. The
                            // owner row (serial "00" or "0000") is then marked unread, and the
                            // device's CommSeq_SN is stored.
                            Infos.singleton().appendClientList(NowDID, "", DID_FID_SN_Changed, getName, "Y", "", System.currentTimeMillis(), "", "", "", "",
                                    "", new_FID, new_FID_Str[i], ClientType, null, null, null, 0L, 0L, "",
                                    "", "", "1", CommSN, "1", "1", AR_Type, "tbClientList");

                            ContentValues data_client = new ContentValues();
                            data_client.put("Unread", "1");
                            Infos.singleton().W_db_Open("Update", "DID_Str= ? and (SN_Str='00' or SN_Str='0000')", new String[]{DID_Str}, mContext, false, data_client, "tbClientList");

                            data_client = new ContentValues();
                            data_client.put("CommSeq_SN", CommSN);
                            Infos.singleton().W_db_Open("Update", "DID_Str= ?", new String[]{DID_Str}, mContext, false, data_client, "tbDeviceList");
                            // Before protocol 7, access rights are rebuilt from AccessCode after
                            // this FID's rows are deleted; from protocol 7 on they were already
                            // written during parsing.
                            if (GlobalVar.DeviceProtocol < 7) {
                                SQLStr = "SELECT * from tbAccessRight " + "where DID_Str='" + "" + "' and " + "FID_Str='" + "" + "'";
                                Cursor access_cursor = Infos.singleton().W_db_Open("Run", SQLStr, null, mContext, true, null, "");

                                Infos.singleton().W_db_Open("Delete", "Delete from tbAccessRight " + "where DID_Str='" + NowDID_Str + "' and " + "FID_Str='" + new_FID_Str[i] + "'", null, mContext, false, null, "");

                                AccessRight.ByteToDBAccess(AccessCode, new byte[0], DID_Str, new_FID_Str[i], DID_FID_SN_Changed, "");

                                access_cursor.close();
                            }
                        } else // It's exist
                        {

                            // For an existing client, name, type and AR_Type are refreshed in
                            // place. The access flag is set only when Seq_NO is not below the
                            // stored client sequence number.
                            Infos mInfos = Infos.singleton(mContext);
                            int CommSN = mInfos.getCommSN(DID_Str);
                            int ClientSN = mInfos.getClientSeqNObyFID(DID_Str, new_FID_Str[i]);

                            if (Seq_NO >= CommSN)
                                CommSN = Seq_NO;
                            if (Seq_NO >= ClientSN)
                                Accee_Flag = true;

                            // Update Name
                            ContentValues data_client = new ContentValues();

                            data_client.put("AR_Type", AR_Type);

                            data_client.put("UserName", getName);

                            // A lowercase copy of the name becomes the nickname only when none is
                            // stored.
                            if (NickNM.equals("")) {
                                data_client.put("Nick_UserNM", getName.toLowerCase());
                            }

                            data_client.put("IsCard", ClientType);
                            // A stored type of "Q" is replaced with "M" whatever the frame says.
                            if (Client_cursor.getString(17).equals("Q"))
                                data_client.put("IsCard", "M");

                            Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str=?", new String[]{DID_Str, new_FID_Str[i]}, mContext, false, data_client, "tbClientList");

                            data_client.clear();

                            // Update seq.NO --------------------------
                            data_client.put("CommSeq_SN", CommSN);
                            Infos.singleton().W_db_Open("Update", "DID_Str= ?", new String[]{DID_Str}, mContext, false, data_client, "tbDeviceList");

                            // update AR by Client unique ID (NewAR)
                            if (GlobalVar.DeviceProtocol < 7) {
                                Infos.singleton().W_db_Open("Delete", "Delete from tbAccessRight " + "where DID_Str='" + NowDID_Str + "' and " + "FID_Str='" + new_FID_Str[i] + "'", null, mContext, false, null, "");

                                AccessRight.ByteToDBAccess(AccessCode, new byte[0], DID_Str, new_FID_Str[i], DID_FID_SN_Changed, "");
                            }

                            // update AR by Client unique ID (FIX , delete+override)
                            String ExistSN_Str = Client_cursor.getString(13);
                            // When the stored serial (column 13) differs from the frame's, the row
                            // is replaced. Rows matching the FID and rows matching the new serial
                            // are both deleted before reinserting, so neither the old serial nor
                            // another client holding the new serial remains.
                            if (!ExistSN_Str.equals(Id_NO)) {
                                Infos.singleton().W_db_Open("Delete", "Delete from tbClientList " + "where DID_Str='" + NowDID_Str + "' and " + "FID_Str='" + new_FID_Str[i] + "'", null, mContext, false, null, "");

                                Infos.singleton().W_db_Open("Delete", "Delete from tbClientList " + "where DID_Str='" + NowDID_Str + "' and " + "SN_Str='" + Id_NO + "'", null, mContext, false, null, "");

                                // Insert New Client
                                CommSN = mInfos.getCommSN(DID_Str);
                                mInfos.getClientSeqNObyFID(DID_Str, new_FID_Str[i]);

                                if (Seq_NO >= CommSN) CommSN = Seq_NO;

                                Infos.singleton().appendClientList(NowDID, "", DID_FID_SN_Changed, getName, "Y", "", System.currentTimeMillis(), "", "", "", "",
                                        "", new_FID, new_FID_Str[i], ClientType, null, null, null, 0L, 0L, "",
                                        "", "", "1", CommSN, "1", "1", AR_Type, "tbClientList");

                                data_client = new ContentValues();
                                data_client.put("Unread", "1");
                                Infos.singleton().W_db_Open("Update", "DID_Str= ? and (SN_Str='00' or SN_Str='0000')", new String[]{DID_Str}, mContext, false, data_client, "tbClientList");

                                data_client = new ContentValues();

                                data_client.put("CommSeq_SN", CommSN);

                                Infos.singleton().W_db_Open("Update", "DID_Str= ?", new String[]{DID_Str}, mContext, false, data_client, "tbDeviceList");

                                // Remove AR
                                if (GlobalVar.DeviceProtocol < 7) {
                                    SQLStr = "SELECT * from tbAccessRight " + "where DID_Str='" + "" + "' and " + "FID_Str='" + "" + "'";
                                    Cursor access_cursor = Infos.singleton().W_db_Open("Run", SQLStr, null, mContext, true, null, "");

                                    Infos.singleton().W_db_Open("Delete", "Delete from tbAccessRight " + "where DID_Str='" + NowDID_Str + "' and " + "FID_Str='" + new_FID_Str[i] + "'", null, mContext, false, null, "");

                                    AccessRight.ByteToDBAccess(AccessCode, new byte[0], DID_Str, new_FID_Str[i], DID_FID_SN_Changed, "");

                                    access_cursor.close();
                                }
                            }
                        }
                        // 4-byte access right version
                        if (AR_Ver == 0x01) {
                            // Mask bit 0x04 controls suspension. Entry bit 0x04 set suspends
                            // (AccessStatus and SuspendFlag "1"), clear releases (both "0"), and
                            // an unset mask bit leaves them as they are. Format 0x01 writes
                            // tbAccessRight_4byte; tbClientList gets SuspendFlag either way.
                            if (((Mask[0] & 0x04) == 0x04) && ((Entry_ctrl_byte[0] & 0x04) == 0x04)) {
                                // Suspend
                                ContentValues data_device = new ContentValues();
                                data_device.put("AccessStatus", "1");
                                Infos.singleton().W_db_Open(
                                        "Update", "DID_Str=? and FID_Str= ?",
                                        new String[]{DID_Str, new_FID_Str[i]},
                                        mContext, false, data_device,
                                        "tbAccessRight_4byte");

                                data_device.clear();

                                data_device.put("SuspendFlag", "1");
                                Infos.singleton().W_db_Open("Update",
                                        "DID_Str=? and FID_Str= ?",
                                        new String[]{DID_Str, new_FID_Str[i]},
                                        mContext, false, data_device, "tbClientList");

                            } else if (((Mask[0] & 0x04) == 0x04) && ((Entry_ctrl_byte[0] & 0x04) == 0x00)) {
                                // Release Authority

                                ContentValues data_device = new ContentValues();
                                data_device.put("AccessStatus", "0");
                                Infos.singleton().W_db_Open("Update",
                                        "DID_Str=? and FID_Str= ?",
                                        new String[]{DID_Str, new_FID_Str[i]},
                                        mContext, false, data_device,
                                        "tbAccessRight_4byte");

                                data_device.clear();
                                data_device.put("SuspendFlag", "0");
                                Infos.singleton().W_db_Open("Update",
                                        "DID_Str=? and FID_Str= ?",
                                        new String[]{DID_Str, new_FID_Str[i]},
                                        mContext, false, data_device, "tbClientList");
                            }
                        } else {
                            // Same suspend and release rule for the older formats, applied to
                            // tbAccessRight instead.
                            if (((Mask[0] & 0x04) == 0x04) && ((Entry_ctrl_byte[0] & 0x04) == 0x04)) {
                                // Suspend
                                ContentValues data_device = new ContentValues();
                                data_device.put("AccessStatus", "1");
                                Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str, new_FID_Str[i]}, mContext, false, data_device, "tbAccessRight");

                                data_device.clear();

                                data_device.put("SuspendFlag", "1");
                                Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str, new_FID_Str[i]}, mContext, false, data_device, "tbClientList");
                            } else if (((Mask[0] & 0x04) == 0x04) && ((Entry_ctrl_byte[0] & 0x04) == 0x00)) {
                                // Release Authority

                                ContentValues data_device = new ContentValues();
                                data_device.put("AccessStatus", "0");
                                Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str, new_FID_Str[i]}, mContext, false, data_device, "tbAccessRight");

                                data_device.clear();
                                data_device.put("SuspendFlag", "0");
                                Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str, new_FID_Str[i]}, mContext, false, data_device, "tbClientList");
                            }
                        }

                        // Refresh the user name shown in this client's logs
                        if ((Entry_ctrl_byte[0] & bitDelete) != 0) {
                            // Runs for every record that is not a delete (entry bit 0x01 set). It
                            // rewrites the name on all of this client's rows in the per-device log
                            // table, preferring the nickname over the device-supplied name.
                            ContentValues data_log = new ContentValues();

                            if (NickNM.equals(""))
                                data_log.put("UserNM", getName);
                            else
                                data_log.put("UserNM", NickNM);

                            Infos.singleton().W_db_Open("Update", "FID_Str=?", new String[]{new_FID_Str[i]}, mContext, false, data_log, "tbLog_" + DID_Str);
                        }

                        // Update AR
                        if (GlobalVar.DeviceProtocol < 7) {
                            // For legacy protocols InsertAccessDB runs once, for the last record
                            // only. The extra suspend through Mask1 bit 0x02 needs Accee_Flag,
                            // which a new client always sets.
                            if (i == ClientQty - 1)
                                AccessRight.InsertAccessDB(DID_Str, new_FID_Str[i], DID_FID_SN_Changed, mContext);

                            if (Accee_Flag)
                                if (((Mask1[0] & 0x2) == 0x2) && ((Entry_ctrl_byte1[0] & 0x2) == 0x2)) {
                                    // Suspend
                                    ContentValues data_device = new ContentValues();
                                    data_device.put("AccessStatus", "1");

                                    Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str, new_FID_Str[i]}, mContext, false, data_device, "tbAccessRight");
                                }
                        }
                    }
                }

                // OTA Function

                int CurrentRollingNO = Infos.singleton(mContext).getAdminRollingNO(DID_Str);
                // OTA sync runs once after all client records, using the admin rolling number
                // stored for this device, and only when there were clients and the protocol is 4
                // or later.
                OTA_Sync.OTA_Sync_Client(mContext, DID_Str, CurrentRollingNO);
                OTA_Sync.OTA_Check_Inherit(mContext, DID_Str);
            }

        }

        // Fixed block after the clients: ClientQty*5 + 25 bytes for Protocol_Version {0x80, 0x04},
        // else ClientQty*3 + 25; its last 4 bytes hold the starting log serial. With no clients,
        // total_len becomes 25, so the serial is Code[35..38] and the first log record starts at
        // Code[39].
        if (Arrays.equals(GlobalVar.Protocol_Version, new byte[]{(byte) 128, (byte) 4}))
            total_len += ClientQty * 5 + 21 + 4;
        else
            total_len += ClientQty * 3 + 21 + 4;

        ContentValues data_cur = new ContentValues();
        data_cur.put("HideLock", "1");
        // The device row gets HideLock "1" on every sync.
        Infos.singleton().W_db_Open("Update", "DID_Str=?", new String[]{DID_Str}, mContext, false, data_cur, "tbDeviceList");
        data_cur.clear();

        // Log
        data_cur.put("LogSN", "-1");
        // Log rows of this device still marked LogSN '-2' are moved to '-1' before new logs are
        // added.
        Infos.singleton().W_db_Open("Update", "DID_Str=? and LogSN='-2'", new String[]{DID_Str}, mContext, false, data_cur, "tbLog");

        file_stream.writeText_continue("Info", "LogSN.txt", "total_len : " + Integer.toString(total_len) + "\n", true);
        file_stream.writeText_continue("Info", "LogSN.txt", "ClientQty : " + Integer.toString(ClientQty) + "\n", true);
        file_stream.writeText_continue("Info", "LogSN.txt", "LogQty : " + Integer.toString(LogQty) + "\n", true);

        int nowStartLogSN = 0;
        int RecordLogSN = 0;
        if (LogQty != 0) {
            // The starting serial is read only when there are no clients or the frame is long
            // enough. Otherwise both serials stay 0 and records are numbered from -LogQty + 1
            // upward; 3 logs get -2, -1 and 0.
            if (ClientQty == 0 || (Code.length >= total_len - 1 + offSet)) {

                // Save Log SN
                byte[] StartLogSN = new byte[4];
                StartLogSN[0] = Code[total_len - 4 + offSet];
                StartLogSN[1] = Code[total_len - 3 + offSet];
                StartLogSN[2] = Code[total_len - 2 + offSet];
                StartLogSN[3] = Code[total_len - 1 + offSet];

                nowStartLogSN = (int) String_Byte.BytesToInt(StartLogSN);
                // RecordLogSN is the serial of the frame's last record, so record i gets
                // RecordLogSN - LogQty + i + 1, which is start + i. A start of 100 with 3 logs
                // gives 100, 101 and 102.
                RecordLogSN = (int) String_Byte.BytesToInt(StartLogSN) + LogQty - 1;
            }
        }

        file_stream.writeText_continue("Info", "LogSN.txt", "nowStartLogSN : " + Integer.toString(nowStartLogSN) + "\n", true);
        file_stream.writeText_continue("Info", "LogSN.txt", "RecordLogSN : " + Integer.toString(RecordLogSN) + "\n", true);

        byte[] DID_FID_SN_Log = new byte[2];
        long[] LogTime = new long[1];
        byte[] temp_time = new byte[4];
        byte[] GIN_fail = new byte[1];
        byte[] GIN_nonExist = new byte[1];
        byte[] Unkown_Card = new byte[1];

        // Events 24, 25 and 26 are followed by a 16-byte raw user id that is captured into
        // Black_FID.
        GIN_fail[0] = 24;
        GIN_nonExist[0] = 25;
        Unkown_Card[0] = 26;

        int BlackQty = 0;
        long KeepTime = 0;
        boolean ShowADC = false;

        file_stream.writeText_continue("Info", "LogSN.txt", "Inside LogQty : " + Integer.toString(LogQty) + "\n", true);

        String temp_Str = String_Byte.bytArrayToHex_Split(Code);
        // The full frame is dumped to TempSync.txt as hex for diagnostics.
        file_stream.writeText_continue("Info", "TempSync.txt", "SyncData: " + temp_Str + "\n", true);

        if (LogQty != 0) {
            for (int i = 0; i < LogQty; i++) {
                String UserNM = "";

                // Each log record is 7 bytes: a 2-byte serial, a 1-byte event and a 4-byte time.
                // With total_len 25 and offSet 14, record 0 occupies Code[39..45] and record 1
                // Code[46..52].
                DID_FID_SN_Log[0] = Code[total_len + 0 + i * 7 + offSet];
                DID_FID_SN_Log[1] = Code[total_len + 1 + i * 7 + offSet];

                byte[] LogEvent = new byte[4];
                LogEvent[3] = Code[total_len + 2 + i * 7 + offSet];

                // Event 12 is treated as event 1 from here on, both for LogState and for the event
                // checks.
                if (LogEvent[3] == (byte) 12) {
                    LogEvent = new byte[4];
                    LogEvent[3] = (byte) 1;
                }

                // LogState is the integer of a 4-byte array whose only nonzero byte is the event,
                // and it is the value appendLog stores.
                int LogState = (int) String_Byte.BytesToInt(LogEvent);
                for (int j = 0; j < 4; j++)
                    temp_time[j] = Code[total_len + 3 + j + i * 7 + offSet];
                LogTime[0] = (long) String_Byte.BytesToInt(temp_time);
                // The frame time is in seconds and is scaled to milliseconds, as Date expects.
                LogTime[0] = LogTime[0] * (long) 1000;
                byte[] TagTime = new byte[1];
                // TagTime[0] is always 0, so this tests for a missing time, and the newer of
                // IC_cardTime and the previous record's time is used instead. For example, records
                // with times 1700, 0 and 0 seconds all get 1700000 ms when IC_cardTime is older.
                if (LogTime[0] == TagTime[0]) {
                    // No time in the record: reuse the latest known time
                    if (IC_cardTime > KeepTime)
                        LogTime[0] = IC_cardTime;
                    else
                        LogTime[0] = KeepTime;
                } else {

                    EventCode.append(df.format(new Date(LogTime[0])) + " ");
                }
                // KeepTime carries the time forward, so a run of timeless records inherits the
                // last known one.
                KeepTime = LogTime[0];

                String SN_Str = String_Byte.bytArrayToHex(DID_FID_SN_Log);
                String selectQuery = "select * from tbClientList where DID_Str=? and SN_Str=?";
                // Resolves who the log belongs to by the record's serial within this device.
                Client_cursor = Infos.singleton().W_db_Open("Run", selectQuery, new String[]{NowDID_Str, SN_Str}, mContext, true, null, "");

                file_stream.writeText_continue("Info", "LogSN.txt", "SN_Str : " + SN_Str + "\n", true);
                file_stream.writeText_continue("Info", "LogSN.txt", "total_len: " + Integer.toString(total_len) + ", i: " + Integer.toString(i) + ", CodeOffSet: " + Integer.toString(offSet) + "\n", true);

                String Now_FID_Str = "";
                Client_cursor.moveToFirst();
                if (Client_cursor.getCount() > 0) {

                    file_stream.writeText_continue("Info", "LogSN.txt", "client_cursor : " + Integer.toString(Client_cursor.getCount()) + "\n", true);

                    // For events 0xE, 0x16, 0x42 and 0x43 with a nonzero serial, tbDeleteList is
                    // checked first (name in column 1, FID in column 4). tbClientList is the
                    // fallback (columns 4 and 16).
                    if ((LogEvent[3] == (byte) 0xE) || (LogEvent[3] == (byte) 0x16) || (LogEvent[3] == (byte) 0x42) || (LogEvent[3] == (byte) 0x43)) {
                        if (!Arrays.equals(DID_FID_SN_Log, new byte[2])) {
                            selectQuery = "select * from tbDeleteList where DID_Str=? and SN_Str=?";
                            Cursor Delete_cursor = Infos.singleton().W_db_Open("Run", selectQuery, new String[]{NowDID_Str, SN_Str}, mContext, true, null, "");
                            if (Delete_cursor.getCount() > 0) {

                                file_stream.writeText_continue("Info", "LogSN.txt", "1st delete_cursor : " + Integer.toString(Delete_cursor.getCount()) + "\n", true);
                                Delete_cursor.moveToFirst();
                                UserNM = Delete_cursor.getString(1);
                                Now_FID_Str = Delete_cursor.getString(4);

                                Delete_cursor.close();
                            } else {
                                String selectQuery1 = "select * from tbClientList where DID_Str=? and SN_Str=?";
                                Cursor Delete_cursor1 = Infos.singleton().W_db_Open("Run", selectQuery1, new String[]{NowDID_Str, SN_Str}, mContext, true, null, "");

                                Delete_cursor1.moveToFirst();
                                if (Delete_cursor1.getCount() > 0) {

                                    file_stream.writeText_continue("Info", "LogSN.txt", "2nd delete_cursor : " + Integer.toString(Delete_cursor1.getCount()) + "\n", true);
                                    UserNM = Delete_cursor1.getString(4);
                                    Now_FID_Str = Delete_cursor1.getString(16);
                                }
                                Delete_cursor1.close();
                            }
                        }
                    } else {
                        // Other events take the name from column 8 of the client row, falling back
                        // to column 4 when it is empty; the FID is column 16.
                        UserNM = Client_cursor.getString(8);
                        Now_FID_Str = Client_cursor.getString(16);
                        if (UserNM.equals(""))
                            UserNM = Client_cursor.getString(4);
                    }
                } else {

                    // For an unknown serial, the newest matching tbDeleteList row is used through
                    // moveToLast, but event 0x16 takes only its FID and leaves the name empty.
                    if (!Arrays.equals(DID_FID_SN_Log, new byte[2])) {
                        String selectQuery1 = "select * from tbDeleteList where DID_Str=? and SN_Str=?";
                        Cursor Delete_cursor = Infos.singleton().W_db_Open("Run", selectQuery1, new String[]{NowDID_Str, SN_Str}, mContext, true, null, "");
                        if (Delete_cursor.getCount() > 0) {
                            Delete_cursor.moveToLast();
                            file_stream.writeText_continue("Info", "LogSN.txt", "3rd delete_cursor : " + Integer.toString(Delete_cursor.getCount()) + "\n", true);
                            if (LogEvent[3] != (byte) 0x16)
                                UserNM = Delete_cursor.getString(1);
                            Now_FID_Str = Delete_cursor.getString(4);
                            Delete_cursor.close();
                        }
                    }
                }
                Client_cursor.close();

                // For failed entries the 16-byte id is copied and total_len grows by 16, so every
                // following record in this frame is read 16 bytes further on.
                if (LogEvent[3] == GIN_fail[0] || LogEvent[3] == GIN_nonExist[0] || LogEvent[3] == Unkown_Card[0]) {

                    // Failed entries carry the raw user id
                    for (int k = 0; k < 16; k++)
                        Black_FID[BlackQty][k] = Code[total_len + 6 + k + i * 6 + offSet];

                    BlackQty++;
                    total_len = total_len + 16;
                }

                // When no FID was resolved, the serial hex is written as the FID of the log row.
                if (Now_FID_Str.equals(""))
                    Now_FID_Str = SN_Str;

                // Events 0x81 and 13 are never logged.
                if ((LogEvent[3] != (byte) 0x81) && (LogEvent[3] != 13)) {

                    file_stream.writeText_continue("Info", "LogSN.txt", "LogSN: " + Integer.toString(RecordLogSN - LogQty + i + 1) + "\n", true);
                    // Records whose computed LogSN already exists in the per-device log table are
                    // skipped, so a resent frame does not duplicate rows.
                    String SQL_str = "select LogSN from tbLog_" + DID_Str + " where LogSN='" + Integer.toString(RecordLogSN - LogQty + i + 1) + "'";
                    Log_cursor = Infos.singleton().W_db_Open("Run", SQL_str, null, mContext, true, null, "");
                    if (Log_cursor.getCount() == 0) {
                        Log_cursor.close();

                        // These events are logged without a user name; event 0x20 uses the
                        // localized all-clients string instead.
                        if ((LogEvent[3] == (byte) 0x52) || (LogEvent[3] == (byte) 0x53) || (LogEvent[3] == (byte) 0x54)) {
                            UserNM = "";
                        } else if (LogEvent[3] == (byte) 0x44) {
                            UserNM = "";
                        } else if (LogEvent[3] == (byte) 0x45) {
                            UserNM = "";
                        } else if (LogEvent[3] == (byte) 0x46) {
                            UserNM = "";
                        } else if (LogEvent[3] == (byte) 0x48) {
                            UserNM = "";
                        } else if (LogEvent[3] == (byte) 0x49) {
                            UserNM = "";
                        } else if (LogEvent[3] == (byte) 0x20) {
                            UserNM = mContext.getString(R.string.Tran_log_all_client);
                        }

                        if (LogEvent[3] == (byte) 0xC) LogEvent[3] = 0x1;

                        // LogState 0x3A (58) and 0x3B (59) are stored with the serial hex as the
                        // user name and the fixed FID "5859"; all other states get the resolved
                        // name and FID.
                        if ((LogState != 0x3A) && (LogState != 0x3B)) {
                            // append to Device Log
                            Infos.singleton().appendLog(LogTime[0], UserNM,
                                    LogState, NowDID, Now_FID_Str,
                                    RecordLogSN - LogQty + i + 1, NickNM, "", "0",
                                    "tbLog");
                        } else
                        {
                            Infos.singleton().appendLog(LogTime[0], SN_Str,
                                    LogState, NowDID, "5859",
                                    RecordLogSN - LogQty + i + 1, NickNM, "", "0",
                                    "tbLog");

                            // On 0x3B, the serial held in the latest "5859" row is copied onto the
                            // client whose FID equals the concatenated FID_Str of the two newest
                            // event 58/59 rows. The loop reads the last row, which is the older
                            // one, and then the first, so a newer A and an older B give B followed
                            // by A.
                            if (LogState == 0x3B) {
                                Cursor cursor_log = Infos.singleton().W_db_Open("Run", "SELECT Event, LogSN, FID_Str, UserNM FROM tbLog_" + DID_Str + " where FID_Str='5859'", null, MyApp.mContext, true, null, "");
                                cursor_log.moveToLast();
                                String get_SN_Str = cursor_log.getString(3);
                                Cursor cursor_log_1 = Infos.singleton().W_db_Open("Run", "SELECT FID_Str FROM tbLog_" + DID_Str + " where Event=58 or Event= 59 order by SN DESC limit 2", null, MyApp.mContext, true, null, "");
                                cursor_log_1.moveToLast();
                                String newFID_Str = "";
                                for (int p = 0; p < cursor_log_1.getCount(); p++) {
                                    newFID_Str += cursor_log_1.getString(0);
                                    cursor_log_1.moveToFirst();
                                }
                                cursor_log_1.close();

                                ContentValues data_client = new ContentValues();

                                // The serial is stored both as hex text and as its bytes.
                                byte[] SN_byte = String_Byte.HextoByteArray(get_SN_Str);
                                data_client.put("SN_Str", get_SN_Str);
                                data_client.put("UserID", SN_byte);
                                Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ?", new String[]{DID_Str, newFID_Str}, MyApp.mContext, false, data_client, "tbClientList");
                            }

                            // Both counters grow by one for each such record. The loop then runs
                            // once more, later records are read one byte further on, and because
                            // LogQty is part of the LogSN formula, the following serials come out
                            // one lower.
                            total_len++;
                            LogQty++;
                        }

                        // Event 14 removes the serial from tbDeleteList once its log is stored.
                        if (LogEvent[3] == 14) {
                            // Delete Delete List
                            String sSql = "Delete from tbDeleteList " + "where DID_Str='" + NowDID_Str + "' and SN_Str='" + SN_Str + "'";
                            Infos.singleton().W_db_Open("Delete", sSql, null, mContext, false, null, "");

                        }

                        // Set when at least one new log row was written.
                        ShowADC = true;
                    }
                }
            }

            // Record last Log Time
            NowTime[0] = LogTime[0];
        }

        ContentValues data_device = new ContentValues();

        // Battery level comes from the top two bits of the byte 3 places after the MIME type
        // length: 0x00 gives 4, 0x40 gives 3, 0x80 gives 2 and 0xC0 gives 1, so the level is
        // always 1 to 4. For example, a byte of 0x9F masks to 0x80, which is level 2.
        int nowBattery = Code[GlobalVar.MimeType.length() + 3] & 0xC0;

        // Map the two battery bits to a level
        if (nowBattery == 0)
            nowBattery = 4;
        else if (nowBattery == 0x40)
            nowBattery = 3;
        else if (nowBattery == 0x80)
            nowBattery = 2;
        else if (nowBattery == 0xC0)
            nowBattery = 1;
        // Published for other code through GlobalVar.MK_lowBattery.
        GlobalVar.MK_lowBattery = nowBattery;

        if (ShowADC) {
            StringBuilder ADCStr = new StringBuilder();
            ADCStr.append(Integer
                    .toString(nowBattery)
                    + ", "
                    + Integer.toString(GlobalVar.ADC_Value));

        }

        // Update Mime
        data_device.put("MimeType", GlobalVar.MimeType);

        // Save Battery Value
        if (nowBattery < 5)
            data_device.put("LowBattery",
                    Integer.toString(nowBattery));

        // OTA-Lock
        if (GlobalVar.OTA_Enable)
            data_device.put("OTA_Lock", "1");
        else
            data_device.put("OTA_Lock", "0");

        // One update writes the MIME type, the battery level and the OTA-lock flag ("1" when
        // GlobalVar.OTA_Enable is set) to the device row.
        Infos.singleton().W_db_Open("Update", "DID_Str=?", new String[]{DID_Str}, mContext, false, data_device, "tbDeviceList");

        // Update Phone user
        String sSql = "select DID_Str from tbClientList where  (IsCard='M' or IsCard='O' or IsCard='P') and (SN_Str<>'00' and SN_Str<>'0000') and DID_Str='"
                + DID_Str + "'";
        // When no non-owner client of type M, O or P remains for this device, PhoneClient is
        // cleared; otherwise it is left as it is.
        if (Infos.singleton().W_db_Open("Run", sSql, null, mContext, true, null, "").getCount() == 0) {
            ContentValues data_device1 = new ContentValues();
            data_device1.put("PhoneClient", "0");
            Infos.singleton().W_db_Open("Update", "DID_Str=?", new String[]{DID_Str}, mContext, false, data_device1, "tbDeviceList");
        }

        // Accumulates this frame's log count, including the records added by the 0x3A/0x3B
        // handling.
        API_Device_Oriented.GetLogQty = API_Device_Oriented.GetLogQty + LogQty;
        getAgen.getAgent_time(DID_Str, mContext);

        // Always false, so callers cannot tell success from the result; failures surface only as
        // exceptions.
        return false;
    }
}

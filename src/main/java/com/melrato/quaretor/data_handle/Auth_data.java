/*
 * Builds and reads the NFC authentication exchange with a lock. Auth_Out picks a command code and
 * hands the tbDeviceList rows for a MAC prefix to SendAuth_Request, which assembles and frames the
 * challenge payload. AuthRespose turns a reply into a 16-byte response through native code,
 * AuthFinishCode frames the finishing action, AuthFinish_Parsing reads the status byte and updates
 * tables and state, and AuthAbort sends an abort record. The last challenge and timestamp live in
 * static fields. GlobalVar carries shared state: ErrorStatus both steers parsing and holds its
 * outcome, and myCard is the tag AuthAbort writes to and closes.
 */
package com.melrato.quaretor.data_handle;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.nfc.tech.IsoDep;

import quaretor.server.backup.ConvertMap;

import com.melrato.quaretor.adjustProtocol.adjust_protocol;
import com.melrato.ble.lime.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import general.ssl.nfc.Call_SSL;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

import nfc.api.API_DB_Check_Write;
import nfc.api.API_General_Fun;
import nfc.api.GlobalVar;
import nfc.api.IdoDep_Access;
import nfc.api.IdoDep_Interface;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.api.notification.NotificationMM;
import nfc.ndk.fun.NDKactivity;

public class Auth_data {
    /**
     * Static so the random challenge from the most recent SendAuth_Request stays readable after
     * that call returns; each call refills all 16 bytes in place rather than replacing the array.
     */
    public static byte[] Auth_Challenge2 = new byte[16];
    /**
     * Holds the 4-byte form of the timestamp sent with the latest request; unlike the challenge,
     * each call replaces this array with the one returned by IntToBytes.
     */
    public static byte[] auth_time = new byte[4];
    public static boolean FirstTime = false;
    /**
     * Looks up the device rows whose MACID equals the first 11 characters of the given MACID and
     * hands them to SendAuth_Request with a command code chosen from the flags: a firmware update
     * gives 0x09 or 0x08, otherwise 0x07 or 0x01, the first of each pair when more than 10 rows
     * match. Returns the framed request; exceptions from the lookup or the build propagate to the
     * caller.
     */
    public static byte[] Auth_Out(final IsoDep myCard, boolean IsFW_update, byte[] DID_byte, String MACID, Context mContext) throws Exception {
        byte[] Out_Auth = null;
        FirstTime = true;
        String Device_SQL_String;
        // Throws StringIndexOutOfBoundsException when MACID has fewer than 11 characters, before
        // any query runs.
        MACID = MACID.substring(0, 11);
        Device_SQL_String = "SELECT * FROM tbDeviceList where MACID= ?";
        Cursor Device_Cursor = Infos.singleton().W_db_Open("Run", Device_SQL_String, new String[]{MACID}, mContext, true, null, "");
        // ============================= F/W Update/Auth =============================
        if (IsFW_update) {
            if (FirstTime) {
                // With more than 10 matches the request is built in TenDID mode, which keeps only
                // the first 10 rows; e.g. 14 rows send command 0x09 or 0x07 with 10 device
                // records.
                if (Device_Cursor.getCount() > 10) {
                    Out_Auth = SendAuth_Request(Device_Cursor, true, new byte[]{(byte) 0x09}, mContext);
                } else {
                    Out_Auth = SendAuth_Request(Device_Cursor, false, new byte[]{(byte) 0x08}, mContext);
                }
            } else {
                Out_Auth = IdoDep_Interface.SendAuth_Request_ManyDID(DID_byte, mContext);
            }
        }
        // ====================================== ComCode Auth ======================================
        else {
            if (FirstTime) {
                if (Device_Cursor.getCount() > 10) {
                    Out_Auth = SendAuth_Request(Device_Cursor, true, new byte[]{(byte) 0x07}, mContext);
                } else {
                    Out_Auth = SendAuth_Request(Device_Cursor, false, new byte[]{(byte) 0x01}, mContext);
                }
            } else {
                Out_Auth = IdoDep_Interface.SendAuth_Request_ManyDID(DID_byte, mContext);
            }
        }
        Device_Cursor.close();
        return Out_Auth;
    }
    //============================== Auth code part ==============================
    public static byte[] SendAuth_Request(final Cursor Device_Cursor, boolean TenDID, byte[] InComCode, final Context mContext) throws Exception {
        byte[] DID = new byte[16];
        byte[] DID_FID_SN;
        DID[0] = (byte) 0xff;
        DID[1] = (byte) 0xff;
        byte[] GIN = new byte[1];
        GIN[0] = (byte) 0xff;
        int Data_Len;
        byte[] combineCode, data_lenCode;
        byte[] DataByte2 = null;
        int Device_count = Device_Cursor.getCount();
        boolean go8008 = false;
        if (TenDID) {
            // TenDID uses only the first 10 rows even if the cursor holds more.
            Device_count = 10;
        }
        String SimpleLoginHash = Infos.singleton().getLogin_Hash("LoginSimpleHash");
        // LoginNO and LoginTime must be stored as decimal integers. Otherwise parseInt throws
        // NumberFormatException and no request is built, even on the legacy path, which never uses
        // them.
        int LoginNO = Integer.parseInt(Infos.singleton().getLogin_Hash("LoginNO"));
        int LoginTime = Integer.parseInt(Infos.singleton().getLogin_Hash("LoginTime"));
        //=====================================================================
        if (GlobalVar.DeviceProtocol >= 8 && !SimpleLoginHash.equals("")) {
            // FID + challenge, time, login number and time, login hash, device count, then 18 bytes per device
            Data_Len = 32 + 4 + 8 + 32 + 1 + (Device_count) * 18;
            // Example: 3 devices give 32 + 4 + 8 + 32 + 1 + 3 * 18 = 131 bytes; the device count
            // sits at offset 76 and device records start at 77.
            DataByte2 = new byte[Data_Len];
            go8008 = true;
        } else {
            // FID + challenge, time, then 17 bytes per device
            Data_Len = Device_count * 17 + 32 + 4;
            // Example: 3 devices give 3 * 17 + 32 + 4 = 87 bytes, with device records starting at
            // offset 36.
            DataByte2 = new byte[Data_Len];

        }
        //============================ 2) 16 bytes ============================
        SecureRandom sr = new SecureRandom();
        // Fresh random bytes for every request; the plain challenge stays in the static field even
        // when the payload carries its encrypted form.
        sr.nextBytes(Auth_Challenge2);
        //============================ 3) 4 byts ============================
        int IntTime = (int) (System.currentTimeMillis() / 1000);
        auth_time = String_Byte.IntToBytes(IntTime);
        //============================ 4) 17 byts * Device ============================
        Cursor Client_Cursor;

        if (!go8008) {
            Infos mInfos = Infos.singleton(mContext);
            String FID_Str = mInfos.getFid();
            // The FID hex string must decode to at least 16 bytes, or the copy below throws
            // ArrayIndexOutOfBoundsException.
            byte[] byte_FID = String_Byte.HextoByteArray(FID_Str);
            for (int j = 0; j < 16; j++)
                DataByte2[j] = byte_FID[j];

            for (int j = 0; j < 16; j++)
                DataByte2[j + 16] = Auth_Challenge2[j];
            for (int j = 0; j < 4; j++)
                DataByte2[j + 32] = auth_time[j];
            // The cursor must hold at least Device_count rows. Each row supplies a DID blob of at
            // least 16 bytes from column 5 and a non-empty FID/serial blob from column 6; an empty
            // column 6 blob throws.
            Device_Cursor.moveToFirst();
            for (int i = 0; i < Device_count; i++) {
                DID = Device_Cursor.getBlob(5);
                DID_FID_SN = Device_Cursor.getBlob(6);
                for (int j = 0; j < 16; j++) {
                    DataByte2[i * 17 + 36 + j] = DID[j];
                }
                // A two-byte FID/serial blob puts its second byte here and a shorter one puts its
                // first byte, giving the last byte of each 17-byte record.
                if (DID_FID_SN.length == 2)
                    DataByte2[i * 17 + 36 + 16] = DID_FID_SN[1];
                else
                    DataByte2[i * 17 + 36 + 16] = DID_FID_SN[0];
                Device_Cursor.moveToNext();
            }
            //================= Login Act =========================
            String SQL_String = "SELECT * FROM tbClientList";
            Client_Cursor = Infos.singleton().W_db_Open("Run", SQL_String, null, mContext, true, null, "");

            Client_Cursor.getCount();
            byte[] DID_byte;
            Client_Cursor.moveToFirst();
            for (int i = 0; i < Client_Cursor.getCount(); i++) {
                DID_byte = Client_Cursor.getBlob(1);
                if (Arrays.equals(DID, DID_byte)) {
                    i = Client_Cursor.getCount();
                }
                Client_Cursor.moveToNext();
            }
            // Same value as the allocation above; e.g. 10 devices give 206, which takes the
            // two-byte branch below.
            Data_Len = Device_count * 17 + 32 + 4;
            //============================== Two bytes  ==============================
            if (Data_Len > 127) {
                // For 128 to 255, toByteArray returns a zero sign byte followed by the length, so
                // index 1 holds it; e.g. 206 gives {0x00, 0xCE}.
                data_lenCode = BigInteger.valueOf(Data_Len).toByteArray();
                combineCode = new byte[]{(byte) 0x80, (byte) GlobalVar.Protocol_Version[1], (byte) 0x02, InComCode[0], data_lenCode[1]};
            }
            //============================== One byte ==============================
            else {
                data_lenCode = BigInteger.valueOf(Data_Len).toByteArray();
                // Up to 127, toByteArray returns exactly one byte, which is the length itself.
                combineCode = new byte[]{(byte) 0x80, (byte) GlobalVar.Protocol_Version[1], (byte) 0x02, InComCode[0], data_lenCode[0]};
            }
            byte[] AuthCode = IdoDep_Access.NDEF_data(combineCode, DataByte2);
            // Closes the caller's cursor here, so the caller must not read it after this method
            // returns.
            Device_Cursor.close();
            Client_Cursor.close();
            return AuthCode;
        } else {
            Infos mInfos = Infos.singleton(mContext);
            // LoginNO and LoginTime go at offsets 36 and 40, four bytes each, in the byte order
            // String_Byte.IntToBytes produces.
            byte[] LoginNO_byte = String_Byte.IntToBytes(LoginNO);
            byte[] LoginTime_byte = String_Byte.IntToBytes(LoginTime);
            String FID_Str = mInfos.getFid();
            byte[] byte_FID = String_Byte.HextoByteArray(FID_Str);
            for (int j = 0; j < 16; j++)
                DataByte2[j] = byte_FID[j];

            for (int j = 0; j < 16; j++)
                DataByte2[j + 16] = Auth_Challenge2[j];

            for (int j = 0; j < 4; j++)
                DataByte2[j + 32] = auth_time[j];

            for (int j = 0; j < 4; j++)
                DataByte2[j + 36] = LoginNO_byte[j];

            for (int j = 0; j < 4; j++)
                DataByte2[j + 40] = LoginTime_byte[j];

            // Device count as a single byte at offset 76; the cast keeps only the low 8 bits.
            DataByte2[76] = (byte) Device_count;
            //============================= Begin Login Hash ==================================
            Device_Cursor.moveToFirst();
            for (int i = 0; i < Device_count; i++) {
                DID = Device_Cursor.getBlob(5);
                DID_FID_SN = Device_Cursor.getBlob(6);
                String DID_Str = String_Byte.bytArrayToHex(DID);
                String DID_LoginHash = Infos.singleton().getDID_LoginHash(DID_Str);
                byte[] LoginHash;
                boolean IsClaim = Infos.singleton().IsCliam(DID_Str);
                // A claimed DID with a stored, non-empty login hash uses its own hash. Any other
                // DID falls back to the simple login hash, which the layout check above already
                // requires to be non-empty. Either must decode to at least 32 bytes.
                if (IsClaim && (DID_LoginHash != null && !DID_LoginHash.equals("")))
                    LoginHash = String_Byte.HextoByteArray(DID_LoginHash);
                else
                    LoginHash = String_Byte.HextoByteArray(SimpleLoginHash);
                // The 32-byte hash region at offsets 44 to 75 is shared by all devices, so each
                // pass overwrites it and the payload carries the hash chosen for the last row.
                for (int j = 0; j < 32; j++)
                    DataByte2[j + 32 + 12] = LoginHash[j];
                //============================ 3) 18 byts * Device ============================

                for (int j = 0; j < 16; j++)
                    DataByte2[i * 18 + 76 + 1 + j] = DID[j];

                // Both FID/serial bytes are copied, so this layout needs a column 6 blob of at
                // least 2 bytes; record i spans offsets 77 + 18 * i to 94 + 18 * i.
                DataByte2[i * 18 + 76 + 1 + 16] = DID_FID_SN[0];
                DataByte2[i * 18 + 76 + 1 + 16 + 1] = DID_FID_SN[1];

                byte[] DID_FID_Key = Infos.singleton().getDID_FID_Key(DID_Str);
                // On every pass, the challenge encrypted with this DID's key replaces offsets 16
                // to 31, so the last row's key decides what is sent; with no rows, the plain
                // challenge copied earlier stays.
                byte[] Aes_Auth_Challenge2 = NDKactivity.CallAesEncrypt(Auth_Challenge2, DID_FID_Key);
                for (int j = 0; j < 16; j++)
                    DataByte2[j + 16] = Aes_Auth_Challenge2[j];
                String Aes_Auth_Challenge2_S = String_Byte.bytArrayToHex(Aes_Auth_Challenge2);
                String Auth_Challenge2_S = String_Byte.bytArrayToHex(Auth_Challenge2);
                file_stream.writeText_continue("Info", "Auth.txt", "Aes_Auth_Challenge2_S: " + Aes_Auth_Challenge2_S + "\n", true);
                file_stream.writeText_continue("Info", "Auth.txt", "Auth_Challenge2_S: " + Auth_Challenge2_S + "\n", true);
                Device_Cursor.moveToNext();
            }

            String SQL_String = "SELECT * FROM tbClientList";
            Client_Cursor = Infos.singleton().W_db_Open("Run", SQL_String, null, mContext, true, null, "");

            Client_Cursor.getCount();
            byte[] DID_byte;
            Client_Cursor.moveToFirst();
            for (int i = 0; i < Client_Cursor.getCount(); i++) {
                DID_byte = Client_Cursor.getBlob(1);
                if (Arrays.equals(DID, DID_byte)) {
                    i = Client_Cursor.getCount();
                }
                Client_Cursor.moveToNext();
            }

            // Matches the allocation above; e.g. 5 devices give 5 * 18 + 77 = 167, which takes the
            // two-byte branch.
            Data_Len = (Device_count) * 18 + 32 + 4 + 8 + 32 + 1;
            // ============================== Two bytes  ==============================
            if (Data_Len > 127) {

                // As in the legacy branch, index 1 skips the zero sign byte that toByteArray adds
                // for lengths 128 to 255.
                data_lenCode = BigInteger.valueOf(Data_Len).toByteArray();
                combineCode = new byte[]{(byte) 0x80, (byte) GlobalVar.Protocol_Version[1], (byte) 0x02, InComCode[0], data_lenCode[1]};
                //============================== One byte ==============================
            } else {
                data_lenCode = BigInteger.valueOf(Data_Len).toByteArray();
                combineCode = new byte[]{(byte) 0x80, (byte) GlobalVar.Protocol_Version[1], (byte) 0x02, InComCode[0], data_lenCode[0]};
            }

            byte[] AuthCode = IdoDep_Access.NDEF_data(combineCode, DataByte2);
            // Closes the caller's cursor, as the legacy branch does.
            Device_Cursor.close();
            Client_Cursor.close();
            return AuthCode;
        }
    }

    //============================== Auth response code part ==============================
    public static byte[] AuthRespose(byte[] Code, String ResponseOrDID, boolean Register, Context mContext) throws Exception {
        // Derives the 16-byte response to an authentication reply Code. The DID at offset 6
        // selects a tbDeviceList row. Its column 7 value, run through Call_SSL.GetSID with
        // GlobalVar.simNum and sized to 16 bytes, and its column 8 key go with Code and the MIME
        // type bytes to native bleCallAuthResponse. Returns that response, or the DID when
        // ResponseOrDID is anything other than "Response"; a null ResponseOrDID throws
        // NullPointerException.
        byte[] Auth_Challenge1 = new byte[16];
        byte[] Auth_DID = new byte[16];
        byte[] DeviceNM = new byte[16];
        byte[] PowerValue = new byte[1];
        byte[] FW_Version = new byte[16];

        byte[] Pair_RandomSimNO = new byte[16];
        byte[] SDID_FID_Key = new byte[16];
        byte[] Auth_Response2 = new byte[16];
        byte[] Auth_Response1 = new byte[16];
        try {
            // Fixed reply layout: DID at 6, response at 22, challenge at 38, name at 54 and
            // firmware version at 70, each 16 bytes, then one power byte at 86. A shorter Code
            // stops the copying at the first missing byte and leaves the rest zero.
            for (int i = 0; i < 16; i++)
                Auth_DID[i] = Code[i + 6];

            for (int i = 0; i < 16; i++)
                Auth_Response2[i] = Code[i + 22];
            for (int i = 0; i < 16; i++)
                Auth_Challenge1[i] = Code[i + 38];
            for (int i = 0; i < 16; i++) {
                DeviceNM[i] = Code[i + 54];
            }
            for (int i = 0; i < 16; i++) {
                FW_Version[i] = Code[i + 70];
            }
            PowerValue[0] = Code[86];
        } catch (Exception e) {
        }
        try {
            // Copied again so that a Code too short for the DID skips the lookup
            for (int i = 0; i < 16; i++)
                Auth_DID[i] = Code[i + 6];
            String Auth_DID_Str = String_Byte.bytArrayToHex(Auth_DID);
            String SQL_Str = "SELECT * FROM tbDeviceList where DID_Str=?";
            Cursor Device_Cursor = Infos.singleton().W_db_Open("Run", SQL_Str, new String[]{Auth_DID_Str}, mContext, true, null, "");
            Device_Cursor.moveToFirst();
            // With no matching row and Register false, the zero-filled 16-byte defaults reach the
            // native call.
            if (Device_Cursor.getCount() > 0) {

                Pair_RandomSimNO = Device_Cursor.getBlob(7);
                Pair_RandomSimNO = Call_SSL.GetSID(GlobalVar.simNum, Pair_RandomSimNO);
                // copyOf pads a shorter result with zeros or cuts a longer one, so exactly 16
                // bytes go to the native call.
                Pair_RandomSimNO = Arrays.copyOf(Pair_RandomSimNO, 16);
                SDID_FID_Key = Device_Cursor.getBlob(8);
            }
            // Register uses the stored column 7 value without GetSID. With no matching row these
            // getBlob calls throw, the catch below swallows the exception, and the result stays 16
            // zero bytes.
            if (Register) {
                Pair_RandomSimNO = Device_Cursor.getBlob(7);
                SDID_FID_Key = Device_Cursor.getBlob(8);
            }
            // Only the first 16 bytes of the native result are kept; a shorter result throws
            // partway and leaves the uncopied bytes zero.
            byte[] AuthNDK = NDKactivity.bleCallAuthResponse(Code, Pair_RandomSimNO, SDID_FID_Key, GlobalVar.MimeType.getBytes());
            for (int i = 0; i < 16; i++)
                Auth_Response1[i] = AuthNDK[i];
            Device_Cursor.close();
            file_stream.writeText_continue("Info", "Input.txt", ", Response: W_db close\n", true);
        } catch (Exception e) {
        }
        // Any value other than "Response" returns the parsed DID, which is zero wherever Code was
        // too short to hold it.
        if (!ResponseOrDID.equals("Response"))
            Auth_Response1 = Auth_DID;
        return Auth_Response1;
    }

    //============================== Auth_Finish code part ==============================
    public static byte[] AuthFinishCode(byte[] ActionCode, byte[] Response1, String ChangeNM_Str, byte[] DID_byte, int DeleteSN, Context mContext) throws Exception {
        byte[] DataByte2 = null;
        byte[] combineCode2;
        byte[] Auth_Finish = null;
        try {
            byte[] data_lenCode3 = null;
            // The length counts encoded bytes, not characters; e.g. "Door" gives 18 + 4 = 22, and
            // an empty name gives 18.
            int data_Len = (18 + ChangeNM_Str.getBytes().length);
            DataByte2 = new byte[data_Len];
            for (int j = 0; j < 16; j++)
                DataByte2[j] = Response1[j];
            DataByte2[16] = ActionCode[0];

            // With an empty name, offset 17 keeps its zero default, so the payload carries a zero
            // length and no name bytes.
            if (!ChangeNM_Str.equals("")) {
                DataByte2[17] = BigInteger.valueOf(ChangeNM_Str.getBytes().length).toByteArray()[0];
                for (int i = 0; i < ChangeNM_Str.getBytes().length; i++)
                    DataByte2[i + 18] = ChangeNM_Str.getBytes()[i];
            }
            //============================== Data Length ==============================
            data_lenCode3 = BigInteger.valueOf(data_Len).toByteArray();
            // For payloads up to 127 bytes, toByteArray yields one byte equal to the length.
            combineCode2 = new byte[]{(byte) 0x80, (byte) GlobalVar.Protocol_Version[1], (byte) 0x02, (byte) 0x02, data_lenCode3[0]};
            //============================== Combine Auth_Finish ==============================
            Auth_Finish = IdoDep_Access.NDEF_data(combineCode2, DataByte2);
        } catch (Exception erro) {
            Auth_Finish = null;

        }
        return Auth_Finish;
    }

    //============================================ Auth_Abort code part ============================================
    public static String AuthAbort(boolean DeleteDB, byte[] DID_byte, int DeleteSN, Context mContext) throws Exception {
        try {
            byte[] combine2;
            if (DeleteDB) {
                API_General_Fun.DeleteClientLock(DID_byte, false, DeleteSN, mContext, false);
            }
            // The success reply to compare against is 0x90 followed by 0x00, the second byte left
            // at its default.
            byte[] ResultOK = new byte[2];
            byte[] top_record2 = IdoDep_Interface.NoData_Combine(new byte[]{(byte) 0x02, (byte) 0x05});
            byte[] result_1st = null;
            combine2 = IdoDep_Access.Wrap_NDEF(top_record2);
            result_1st = IdoDep_Access.TransceiveTag(GlobalVar.myCard, combine2, "AuthAbort_Write", "write");
            ResultOK[0] = (byte) 0x90;
            // The result of the Wrap_NDEF send is replaced here, so only the reply to the
            // Wrap_NDEF_2nd frame decides whether NowState is cleared.
            combine2 = IdoDep_Access.Wrap_NDEF_2nd(top_record2);
            result_1st = IdoDep_Access.TransceiveTag(GlobalVar.myCard, combine2, "AuthAbort_Write", "");
            if (Arrays.equals(result_1st, ResultOK)) {
                MyApp.NowState = "";
            }

            // Closed after both sends, whatever the reply was.
            GlobalVar.myCard.close();
        } catch (Exception e) {
        }
        return GlobalVar.ErrorStatus;
    }

    //================================Auth_Finish NFC Parsing  code part================================
    public static String AuthFinish_Parsing(byte[] GetData, byte[] ActionCode, String DID_Str, Context mContext) {
        byte[] IPA_code = new byte[1];
        IPA_code[0] = (byte) 0x01;
        // Left at its zero default, so action code 0x00 maps to Unlock_OK.
        byte[] Unlock_code = new byte[1];
        byte[] RemoveGIN = new byte[1];
        RemoveGIN[0] = (byte) 0x03;
        byte[] MakeAdmin = new byte[1];
        MakeAdmin[0] = (byte) 0x04;
        byte[] ChangeNM = new byte[1];
        ChangeNM[0] = (byte) 0x05;
        byte Status = GetData[2];
        // The low six bits carry the result code and the top two bits the battery level; e.g. 0x81
        // gives result 0x01 and battery bits 0x80.
        byte RealStatus = (byte) (Status & 0x3f);
        byte BatteryStatus = (byte) (Status & 0xc0);
        //BLE reference
        byte[] bs = adjust_protocol.NFCtoBLE(GetData);
        if (!GlobalVar.ErrorStatus.equals("Delete_Client")) {
            // Success sets HideLock to 1 in tbDeviceList and clears Admin_Client in tbPRC_TID for
            // this DID before the action code is examined.
            if (RealStatus == (byte) 0x00) {
                ContentValues data_cur = new ContentValues();
                data_cur.put("HideLock", "1");
                Infos.singleton().W_db_Open("Update", "DID_Str=?", new String[]{DID_Str}, mContext, false, data_cur, "tbDeviceList");

                ContentValues data_Device = new ContentValues();
                data_Device.put("Admin_Client", "");
                Infos.singleton().W_db_Open("Update", "DID_Str=?", new String[]{DID_Str}, mContext, false, data_Device, "tbPRC_TID");
                //============================== Action code: Check return value ==============================
                if (!GlobalVar.ErrorStatus.equals("Bypass") && !GlobalVar.ErrorStatus.equals("DND_Mode") && !GlobalVar.ErrorStatus.equals("Channel_Mode")) {
                    // Reached only when ErrorStatus is none of Bypass, DND_Mode or Channel_Mode;
                    // action codes other than 0x01, 0x00, 0x03 and 0x05 leave ErrorStatus as it
                    // was.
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
                // Tests ErrorStatus rather than the action code, so it also runs when ErrorStatus
                // already held ChangeNM_OK on entry, including under the mode values above.
                if (GlobalVar.ErrorStatus.equals("ChangeNM_OK")) {
                    API_DB_Check_Write.SetDB_Mark("tbDeviceList", "UR_NM_Sync", "0", DID_Str, mContext);
                    MyApp.NowState = "";
                }
            }
            //============================== Receive error code ==============================
            else {
                // Returns at once after calling GetAdminLockNM with an empty status string, so the
                // battery mapping below is skipped.
                if (RealStatus == (byte) 0x06) { // No Permission
                    GlobalVar.ErrorStatus = "NoPermission";
                    API_General_Fun.GetAdminLockNM(bs, DID_Str, mContext, true, true, "");
                    return GlobalVar.ErrorStatus;
                }
                else if (RealStatus == (byte) 0x08) {
                    // Result 0x08 is reported as a successful unlock and also returns before the
                    // battery mapping.
                    GlobalVar.ErrorStatus = "Unlock_OK";
                    return GlobalVar.ErrorStatus;
                }

                // Make sure the command is a Delete Client command
                if ((bs[4 + GlobalVar.MimeType.length()] == (byte) 0x02) && (bs[5 + GlobalVar.MimeType.length()] == (byte) 0x02) && (RealStatus == (byte) 0x01)) {
                    // Requires the two bytes after the first 4 + MIME type length bytes of bs to
                    // be 0x02, 0x02 and the result to be 0x01; any other error result falls
                    // through to the battery report.
                    GlobalVar.ErrorStatus = "Delete_Client";
                    String LockNM = Infos.singleton(mContext).getLockNameByDID(DID_Str);
                    NotificationMM.NotificationShow("Denounce", DID_Str, LockNM, "", mContext);

                    // sqlEscapeString wraps the DID in single quotes and doubles any quote inside
                    // it, so it can be placed directly into the DELETE statements.
                    String DID_Literal = DatabaseUtils.sqlEscapeString(DID_Str);
                    String SQL_String = "Delete from tbClientList where DID_Str=" + DID_Literal;
                    // Rows for this DID are removed from all four tables before the abort is sent.
                    Infos.singleton().W_db_Open("Delete", SQL_String, null, mContext, false, null, "");
                    SQL_String = "Delete from tbDeviceList where DID_Str=" + DID_Literal;
                    Infos.singleton().W_db_Open("Delete", SQL_String, null, mContext, false, null, "");
                    SQL_String = "Delete from tbPRC_TID where DID_Str=" + DID_Literal;
                    Infos.singleton().W_db_Open("Delete", SQL_String, null, mContext, false, null, "");
                    SQL_String = "Delete from tbAccessRight where DID_Str=" + DID_Literal;
                    Infos.singleton().W_db_Open("Delete", SQL_String, null, mContext, false, null, "");
                    //Auth
                    byte[] DID_byte = String_Byte.HextoByteArray(DID_Str);
                    try {
                        // With DeleteDB true, AuthAbort also calls DeleteClientLock before sending
                        // the abort record and closing the tag; DeleteSN -1 is passed through
                        // unchanged.
                        AuthAbort(true, DID_byte, -1, mContext);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        String StatusStr = "";
        // Maps the two battery bits to a level from "4" for bits 00 down to "1" for bits 11; e.g.
        // 0x81 gives bits 0x80 and level "2".
        if (BatteryStatus == (byte) 0x00) {
            StatusStr = "4";
        } else if (BatteryStatus == (byte) 0x40) {
            StatusStr = "3";
        } else if (BatteryStatus == (byte) 0x80) {
            StatusStr = "2";
        } else if (BatteryStatus == (byte) 0xC0) {
            StatusStr = "1";
        } else {
            StatusStr = "0";
        }
        // The level is parsed back to an int for ConvertMap.LowBattery_up, and its string result
        // is passed to GetAdminLockNM as the status.
        StatusStr = ConvertMap.LowBattery_up(Integer.parseInt(StatusStr));
        API_General_Fun.GetAdminLockNM(bs, DID_Str, mContext, false, true, StatusStr);
        return GlobalVar.ErrorStatus;
    }
}

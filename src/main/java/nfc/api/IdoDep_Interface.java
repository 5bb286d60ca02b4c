/*
 * Builds the NDEF payloads an Android app sends to an external device over an IsoDep NFC link
 * during pairing, authentication and TID distribution, and parses the device's replies. Most
 * builders lay fields into a data array, put a three-byte header of two command bytes plus a
 * length byte in front of it, and wrap the result behind a MIME-type precode with
 * IdoDep_Access.NDEF_data; parsers read fixed offsets, shifted by GlobalVar.OffSet, out of the
 * reply. Steps pass state to each other through public static fields. For example, OriginalCode
 * comes from PairingIn and is used by PairingRespose, Auth_Challenge2 comes from the auth request
 * builders, and Auth_DID_Str is set by AuthRespose and AuthRespose2 and then used by
 * PRC_Client_Response. Keys and records are read from and written to SQLite tables such as
 * tbDeviceList and tbPRC_TID through the API_DBHelper singleton, while the cryptography is handed
 * to NDKactivity and AESencrypt.
 */
package nfc.api;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.nfc.tech.IsoDep;

import quaretor.server.xml.ParamConvert;

import com.melrato.quaretor.adjustProtocol.adjust_protocol;
import com.melrato.keybutler.ota.storage.Infos;

import general.ssl.nfc.AESencrypt;
import general.ssl.nfc.Call_SSL;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.ndk.fun.NDKactivity;

public class IdoDep_Interface{
    /**
     * Sixteen random bytes that PairingIn generates and sends at data offset 84; PairingRespose
     * later passes the same array to the native pairing call, so a second PairingIn before the
     * response replaces the value the device will check.
     */
    public static byte[] OriginalCode=new byte[16];
    /**
     * Random bytes that IsoDep_Client_IPA_SHA_204 generates and sends at data offset 48;
     * IPARespose_SHA204 hands them to CallIPAResponse.
     */
    public static byte[] OriginalCode_IPA=new byte[16];
    /**
     * Hex form of the DID from the most recent AuthRespose or AuthRespose2. PRC_Client_Response
     * keys all its updates and deletes on it, so one of those auth steps must run first.
     */
    private static String Auth_DID_Str="";
    /**
     * Challenge sent by the device. AuthRespose copies it from reply offset 50 and AuthRespose2
     * from offset 34, both plus OffSet; AuthRespose2 HMACs it to build its answer.
     */
    private static byte[] Auth_Challenge1=new byte[16];
    /**
     * The IPA fields below are filled by IPARespose and IPARespose_SHA204 from a device reply, or
     * are freshly generated there in the case of IPA_RandomKey.
     */
    public static byte[] IPA_DID=new byte[16];
    public static byte[] IPA_DID_FID_Key=new byte[16];
    public static byte[] IPA_DN=new byte[16];
    public static byte[] IPA_DID_FID_SN=new byte[1];
    public static byte[] IPA_RandomSimNO=new byte[16];
    public static byte[] IPA_RandomKey=new byte[16];
    /**
     * The Pair fields are written by PairingRespose; AuthRespose and AuthRespose2 later overwrite
     * Pair_RandomSimNO from the stored device row.
     */
    public static byte[] Pair_DID=new byte[16];
    public static byte[] Pair_DID_FID_Key=new byte[16];
    public static byte[] Pair_DID_FID_SN=new byte[1];
    public static byte[] Pair_RandomSimNO=new byte[16];
    public static byte[] Pair_RandomKey=new byte[16];
    public static byte[] PRC_TID_SN=new byte[16];
    public static byte[] PRC_RandomSimNO=new byte[16];
    public static byte[] PRC_RandomKey=new byte[16];
    /**
     * Shared working key that several steps overwrite: PairingRespose, PRC_Client_Response, both
     * IPA responses, AuthRespose and AuthRespose2. It holds the value from whichever of them ran
     * last.
     */
    public static byte[] SDID_FID_Key=new byte[16];
    /**
     * Fresh 16-byte challenge chosen by SendAuth_Request or SendAuth_Request_ManyDID and placed in
     * the outgoing request.
     */
    public static byte[] Auth_Challenge2=new byte[16];
    /**
     * PairingRespose writes only up to the first zero byte and leaves the rest of the array as it
     * was; AuthRespose overwrites all 16 bytes.
     */
    public static byte[] FW_Version=new byte[16];
    /**
     * Rolling number decoded from bytes 49 to 52 of the native pairing result.
     */
    public static int intRolling=0;
    public static byte[] Pair_response_time = new byte[4];
    /**
     * Request time in seconds since the epoch in 4-byte form. It is also passed to
     * CallIPAResponse, so it must come from the auth request that preceded the IPA reply.
     */
    public static byte[] auth_time = new byte[4];
    /**
     * A one-element array holding the device's pairing-reply time converted to milliseconds.
     */
    public static long[] LogTime  = new long[1];
    public static byte[] DeviceNM = new byte[16];
    public static byte[] PowerValue = new byte[1];
    public static byte[] AccessCode = new byte[16];
    public static byte[] SeqHashKey = new byte[16];
    public static byte[] Seq_NO = new byte[4];
    public static int LogState;
    /**
     * Selects, in Auth_Out, between the full device-list request and the single-DID request. It is
     * cleared when the reply's status byte equals 1.
     */
    public static boolean FirstTime = false;
    public static boolean MoreDID = false;
    public IdoDep_Interface()
    {
    }
    /**
     * Builds the multi-device auth request. Data layout: FID at 0–15, Auth_Challenge2 at 16–31,
     * auth_time at 32–35, then 17 bytes per device (a 16-byte DID and one SN byte) from offset 36.
     * The cursor is closed before the method returns, so callers must not reuse it.
     */
    public static byte[] SendAuth_Request(Cursor Device_cursor, boolean TenDID, byte[] InComCode, Context mContext) throws Exception
    {
        byte[] DID=new byte[16];
        DID[0]=-1; DID[1]=-1;
        byte[] DID_FID_SN=new byte[1]; //O:Initial Pairing; FF: not Initial Pairing
        DID_FID_SN[0]=-1;

        int Device_count=Device_cursor.getCount();
        // The second command byte comes from the caller. Auth_Out passes 1, 7, 8 or 9, depending
        // on whether a firmware update is running and whether more than ten devices are stored.
        final byte[] ComCode = new byte[]{2,InComCode[0]};
        int data_Len=0;
        if(TenDID==true)
        {
            // TenDID caps the list at ten entries, so only the first ten cursor rows are sent.
            // Auth_Out sets it only when the table has more than ten rows, which guarantees that
            // the loop finds ten rows.
            Device_count=10;
        }
        // Example: three devices give 16+16+4+51+3 = 90. The precode is built for 90 bytes and
        // DataByte holds 87.
        data_Len=16+16+4+17*Device_count+3; //FID+Challenge+time+(DID+SN) per device+3 header bytes
        final byte[] NDEF_precode = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, data_Len);
        // Wall-clock seconds truncated to int; the device receives these four bytes and
        // IPARespose_SHA204 reuses them.
        int IntTime = (int) (System.currentTimeMillis()/1000);
        auth_time = String_Byte.IntToBytes(IntTime);
        int i=0;
        // DataByte excludes the three header bytes, which NDEF_data adds later as combineCode.
        byte[] DataByte=new byte[data_Len-3];
//Combine Random1 and Random2 and DID and DID_FID_SN
        SecureRandom sr = new SecureRandom();
        sr.nextBytes(Auth_Challenge2);
        sr.nextBytes(Auth_Challenge2);

        String FID_Str=  Infos.singleton().getFid();

        byte[] FID = String_Byte.HextoByteArray(FID_Str);
        for(int j=0;j<16;j++)
        {
            DataByte[j]=FID[j];
        }
        for (int j=0;j<16;j++)
        {
            DataByte[j+16]=Auth_Challenge2[j];
        }
        for (int j=0;j<4;j++)
        {
            DataByte[j+32]=auth_time[j];
        }
        Device_cursor.moveToFirst();
        for (i=0;i<Device_count;i++)
        {
           // Column 5 supplies the DID and column 6 the SN. Each blob must be at least 16 and 1
           // bytes long, or the copies below throw.
           DID  =Device_cursor.getBlob(5); //tbDeviceList DID column.

           DID_FID_SN  =Device_cursor.getBlob(6);
            for (int j=0;j<16;j++)
            {
                DataByte[i*17+36+j]=DID[j];
            }
            DataByte[i*17+36+16]=DID_FID_SN[0];
            Device_cursor.moveToNext();
        }
        // The length byte counts only the data array, without the three header bytes.
        data_Len=16+16+4+17*Device_count;     //refer to auth req protocol
        // BigInteger.toByteArray is two's-complement. Values up to 127 come back as one byte,
        // while 128 to 255 come back as two bytes with a leading zero, so index 1 holds the
        // unsigned length. Example: ten devices give 16+16+4+170 = 206, which becomes {0x00,
        // 0xCE}, and 0xCE is sent.
        byte[] data_lenCode = BigInteger.valueOf(data_Len).toByteArray();
        byte[] combineCode;
        if (data_Len > 127) {
            combineCode=new byte[]{ComCode[0],ComCode[1], data_lenCode[1]};
        }else {
            combineCode=new byte[]{ComCode[0],ComCode[1], data_lenCode[0]};
        }
        // Two-level wrap: the inner record is the header plus the data, and the outer record is
        // the MIME precode plus that inner record.
        byte[] ndef_data = IdoDep_Access.NDEF_data(combineCode, DataByte);
        byte[] top_record = IdoDep_Access.NDEF_data(NDEF_precode, ndef_data);
        Device_cursor.close();
        return top_record;
    }

    /**
     * Builds a single-device auth request with command 2,6 for the given DID, which is looked up
     * in tbDeviceList by its hex string. Layout: Auth_Challenge2 at 0–15, DID at 16–31, SN at 32,
     * for 33 data bytes. If no row matches, the DID keeps 0xFF in its first two bytes and zeros
     * elsewhere, and the SN stays 0xFF.
     */
    public static byte[] SendAuth_Request_ManyDID(byte[] DID_byte, Context mContext) throws Exception
    {
        API_DBHelper helper = API_DBHelper.getInstance(mContext); //single tone
        SQLiteDatabase W_db = helper.getWritableDatabase();
        byte[] DID=new byte[16];
        DID[0]=-1; DID[1]=-1;
        byte[] DID_FID_SN=new byte[1]; //O:Initial Pairing; FF: not Initial Pairing
        DID_FID_SN[0]=-1;
        int i=0;
        String selectQuery = "SELECT * FROM tbDeviceList where DID_Str='"+String_Byte.bytArrayToHex(DID_byte)+"'";
        Cursor Device_cursor = W_db.rawQuery(selectQuery, null);
        int Device_count=Device_cursor.getCount();
        final byte[] ComCode = new byte[]{2,6};
        byte[] data_lenCode;
        int data_Len=0;
        final byte[] NDEF_precode;
        // 36 including the header, so the length byte becomes 33.
        data_Len=16+16+1+3; //Auth_Challenge2+DID+DID_FID_SN+3 header bytes
        data_lenCode = BigInteger.valueOf(data_Len).toByteArray();
        NDEF_precode = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, data_Len);
        byte[] DataByte=new byte[data_Len-3];
//Combine Random1 and Random2 and DID and DID_FID_SN
        SecureRandom sr = new SecureRandom();
        sr.nextBytes(Auth_Challenge2);
        sr.nextBytes(Auth_Challenge2);
        Device_cursor.moveToFirst();
        // The loop never advances the cursor, so the first matching row supplies the DID and SN
        // whatever the row count.
        for (i=0;i<Device_count;i++)
        {
            DID  =Device_cursor.getBlob(5); //tbDeviceList DID column.
            DID_FID_SN  =Device_cursor.getBlob(6);
        }

        for (int j=0;j<16;j++)
        {
            DataByte[j]=Auth_Challenge2[j];
        }
        for (int j=0;j<16;j++)
        {
            DataByte[j+16]=DID[j];
        }
        DataByte[32]=DID_FID_SN[0];

        data_Len=16+16+1;
        data_lenCode = BigInteger.valueOf(data_Len).toByteArray();
        byte[] combineCode=new byte[]{ComCode[0],ComCode[1], data_lenCode[0]};

        byte[] ndef_data = IdoDep_Access.NDEF_data(combineCode, DataByte);
        byte[] top_record = IdoDep_Access.NDEF_data(NDEF_precode, ndef_data);
        Device_cursor.close();
        return top_record;
    }


    /**
     * Picks and sends an auth request, then reads the device's reply. With FirstTime set, the full
     * device list goes out using command 9 or 8 during a firmware update and 7 or 1 otherwise; the
     * higher code is used when more than ten devices are stored. Without FirstTime, the single-DID
     * request for DID_byte is sent. Exceptions during the exchange are caught, and the method
     * returns whatever GetData holds at that point, which may be an empty array.
     */
    @SuppressLint("NewApi")
    public static byte[] Auth_Out(IsoDep myCard, boolean IsFW_update, byte[] DID_byte,Context mContext) throws Exception
    {
        byte[] GetData = new byte[]{};
        byte[] MisMatchedDID=new byte[]{1};
        byte[] top_record = new byte[]{};
        API_DBHelper helper = API_DBHelper.getInstance(mContext); //single tone
        SQLiteDatabase W_db = helper.getWritableDatabase();
        String selectQuery = "SELECT * FROM tbDeviceList";
        Cursor Device_cursor = W_db.rawQuery(selectQuery, null);
        if(IsFW_update) //FW update
        {
            if(FirstTime)
            {
                // The firmware-update path connects unconditionally, while the other path below
                // checks isConnected first.
                myCard.connect();
                if (Device_cursor.getCount()>10)
                {
                    top_record = SendAuth_Request(Device_cursor, true, new byte[]{9},mContext);
                }
                else
                {
                    top_record = SendAuth_Request(Device_cursor, false, new byte[]{8},mContext);
                }
            }
            else
            {
                top_record=SendAuth_Request_ManyDID(DID_byte,mContext);
            }


        }
        else
        {
            if(FirstTime)
            {
                if(!myCard.isConnected())
                {
                    myCard.connect();
                }
                if (Device_cursor.getCount()>10)
                {
                    top_record = SendAuth_Request(Device_cursor, true, new byte[]{7},mContext);
                }
                else{
                    top_record = SendAuth_Request(Device_cursor, false, new byte[]{1},mContext);
                }
            }
            else
            {
                top_record=SendAuth_Request_ManyDID(DID_byte,mContext);
            }




        }
        // The request is written in two stages, first the byteWrapNDEF form and then the
        // byteWrapNDEF2nd form, before anything is read back.
        byte[] combine = NDKactivity.byteWrapNDEF(top_record);
        try
        {


            IdoDep_Access.TransceiveTag(myCard, combine, "Auth_Write", "write");

            combine= NDKactivity.byteWrapNDEF2nd(top_record);
            IdoDep_Access.TransceiveTag(myCard, combine, "Auth_Write", "");

            // The tag is reconnected if needed before reading, since the writes may leave it
            // disconnected.
            if(!myCard.isConnected())
            {
                myCard.connect();
            }
            // The length-read reply carries the NDEF length in byte 1; that single byte sizes the
            // data read that follows.
            byte[] GetLen=IdoDep_Access.TransceiveTag(myCard, IdoDep_Access.Read_NDEF_Len(), "Auth_Read", "");
            byte[] input_Len = new byte[]{GetLen[1]};
            GetData=myCard.transceive(IdoDep_Access.Read_NDEF_Data(input_Len));
            // The data is read twice, and only the second result is kept.
            GetData=IdoDep_Access.TransceiveTag(myCard, IdoDep_Access.Read_NDEF_Data(input_Len), "Auth_Read", "");

            // The status byte sits just past the MIME type and three header bytes. A value of 1
            // clears FirstTime, so the next Auth_Out call sends the single-DID request.
            if(GetData[GlobalVar.MimeType.length()+3]==MisMatchedDID[0])
            {
                FirstTime=false;
            }
            Device_cursor.close();
        }
        catch (Exception e) {
        }
        return GetData;
    }

    //step 1
    public static byte[] PairingIn(byte[] DIN_byte, byte[] DN_byte, byte[] UserNM_byte) throws Exception
    {
        // Builds the step-1 pairing request, command 1,1, with 100 data bytes: DIN at 0–15, DN at
        // 16–31, FID at 32–47, time at 48–51, user name at 52–67, App_Key_Seed at 68–83 and a
        // fresh OriginalCode at 84–99. The DIN, DN and name arrays must each hold at least 16
        // bytes.
        int IntTime = (int) (System.currentTimeMillis()/1000);
        byte[] newTime = String_Byte.IntToBytes(IntTime);
        int data_Len = 0;
        byte[] NDEF_precode;
        // Six 16-byte fields plus 4 time bytes plus the 3 header bytes give 103.
        data_Len = 16+16+16+4+16+16+16+3; // includes 3 header bytes
        NDEF_precode = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, data_Len);

        SecureRandom sr = new SecureRandom();
        sr.nextBytes(OriginalCode);

        String FID_Str=  Infos.singleton().getFid();

        byte[] FID = String_Byte.HextoByteArray(FID_Str);
        byte[] DataByte=new byte[data_Len-3];
        for(int j=0;j<16;j++)
        {
            DataByte[j] = DIN_byte[j];
        }
        for (int j=0;j<16;j++)
        {
            DataByte[j+16] = DN_byte[j];
        }
        for (int j=0;j<16;j++)
        {
            DataByte[j+32] = FID[j];
        }
        for (int j=0;j<4;j++)
        {
            DataByte[j+48]=newTime[j];
        }
        for (int j=0;j<16;j++)
        {
            DataByte[j+52] = UserNM_byte[j];
        }
        for (int j=0;j<16;j++)
        {
            DataByte[j+68] = API_SHA204.App_Key_Seed[j];
        }
        for (int j=0;j<16;j++)
        {
            DataByte[j+84] = OriginalCode[j];
        }
        // 103 minus the 3 header bytes gives 100, which fits in one length byte.
        data_Len = 100;
        byte[] data_lenCode = BigInteger.valueOf(data_Len).toByteArray();
        byte[] combineCode=new byte[]{1,1, data_lenCode[0]};
        byte[] ndef_data = IdoDep_Access.NDEF_data(combineCode, DataByte);
        byte[] top_record = IdoDep_Access.NDEF_data(NDEF_precode, ndef_data);
        return top_record;
    }

    //tap no data
    public static byte[] NoData_Combine(byte[] ComCode)
    {
        // Builds a record that carries only command bytes. Without NDK, the precode is sized for
        // two bytes and ComCode is the whole payload, so ComCode should be two bytes long; with
        // NDK, native code assembles the record from ComCode and the MIME bytes.
        byte[] top_record;
        if (!GlobalVar.UseNDK)
        {
            int data_Len=2;
            byte[] NDEF_precode = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, data_Len);
            top_record = IdoDep_Access.NDEF_data(NDEF_precode, ComCode);
        }
        else
        {
            top_record=NDKactivity.NoDataCombine(ComCode, GlobalVar.MimeType.getBytes());
        }
        return top_record;
    }
    //step2
    public static byte[] PairingRespose(byte[] Code, String DeviceNM, String DIN, String UserNM) throws Exception
    {
        // Parses the device's pairing reply and finishes pairing in native code. The reply
        // supplies a log byte at 74, the time at 75–78 and the firmware version from 79 (all plus
        // OffSet). The native result supplies SDID_FID_Key at 0–15, the DID at 16–31, a random key
        // at 32–47, the SN at 48 and the rolling number at 49–52. Returns the shared Pair_DID
        // array, or null when the native call returns null.
        byte[] All_NDK_Code = null;
        byte[] Pair_Random_Key=new byte[16];
        // The log serial number is reset at the start of each pairing response.
        GlobalVar.Device_Response_LogSN=0;

        byte[] LogEvent;
        // Only the last of the four bytes is set, so the device's single log byte is converted
        // with three leading zeros.
        LogEvent=new byte[4];
        LogEvent[3]=Code[74+GlobalVar.OffSet];
        LogState= (int) String_Byte.BytesToInt(LogEvent);
        for (int l=0;l<4;l++)
        {
            Pair_response_time[l] = Code[l+75+GlobalVar.OffSet];
        }
        LogTime[0]  = String_Byte.BytesToInt(Pair_response_time);
        // The device sends seconds; multiplying the long by 1000 gives milliseconds.
        LogTime[0]  = LogTime[0] *1000;
        for (int i=0;i<16;i++)
        {
            // Copying stops at the first zero byte, which ends the version string.
            if(Code[i+79+GlobalVar.OffSet]!=0x00)
            {
                FW_Version[i] = Code[i+79+GlobalVar.OffSet];
            }
            else
            {
                break;
            }
        }

        SecureRandom sr = new SecureRandom();
        sr.nextBytes(Pair_RandomKey);
        // The SID derived from the SIM number and the fresh random key is truncated, or
        // zero-padded by Arrays.copyOf, to exactly 16 bytes.
        Pair_RandomSimNO= Arrays.copyOf(Call_SSL.GetSID(GlobalVar.simNum, Pair_RandomKey),16);

        // The native flag byte is 0 for the first listed MIME type and 1 for any other.
        if(GlobalVar.MimeType.equals("melrato/odin/0000/00"))
        {
            All_NDK_Code= NDKactivity.CallPairingResponse(Code, Pair_RandomSimNO, API_SHA204.App_Key,OriginalCode,GlobalVar.MimeType.getBytes(),API_Pairing.newTime, new byte[]{0}); //APP_Key
        }
        else
        {
            All_NDK_Code= NDKactivity.CallPairingResponse(Code, Pair_RandomSimNO, API_SHA204.App_Key,OriginalCode,GlobalVar.MimeType.getBytes(),API_Pairing.newTime, new byte[]{1}); //APP_Key
        }


        if(All_NDK_Code!=null)
        {
            for (int i=0;i<16;i++)
            {
                SDID_FID_Key[i]=All_NDK_Code[i]; //FID Key
            }
            for (int i=0;i<16;i++)
            {
                Pair_DID[i]=All_NDK_Code[i+16]; //DID
            }
            for (int i=0;i<16;i++)
            {
                Pair_Random_Key[i]=All_NDK_Code[i+32]; //Random Key
            }
            Pair_DID_FID_SN[0]=All_NDK_Code[48]; //SN:
            byte[] RollingNO=new byte[4];
            for (int i=0;i<4;i++)
            {
                RollingNO[i]=All_NDK_Code[i+49]; //rolling NO:
            }
            intRolling = (int) String_Byte.BytesToInt(RollingNO);

            int Code_Len = Code.length;

            // By default the 16-byte sequence hash key occupies the reply's length-18 to length-3.
            // Example: a 140-byte reply gives bytes 122–137.
            for (int i=0;i<16;i++)
            {
                SeqHashKey[i]=Code[Code_Len-18+i]; // Seq_Num_HashKey:
            }
            // Replies longer than 147 bytes also carry Seq_NO, which moves the key earlier.
            // Example: at length 150 the key is bytes 128–143 and Seq_NO is bytes 144–147.
            if (Code_Len>147)
            {
                for (int i=0;i<16;i++)
                {
                    SeqHashKey[i]=Code[Code_Len-22+i]; // Seq_Num_HashKey:
                }
                for (int i=0;i<4;i++)
                {
                    Seq_NO[i]=Code[Code_Len-6+i]; // Seq_NO:
                }
            }

            // The returned array is the shared static field, so a later PairingRespose overwrites
            // what the caller holds.
            return Pair_DID;
        }
        else
        {
            return null;
        }
    }

    //step3
    public static byte[] IsoDep_Client_IPA(Context mContext)
    {
        // Builds the step-3 request, command 3,1, with FID at 0–15 followed by the user name read
        // from the first tbParam row.
        API_DBHelper helper = API_DBHelper.getInstance(mContext); //single tone
        SQLiteDatabase W_db = helper.getWritableDatabase();
        String selectQuery = "SELECT UseNM FROM tbParam";
        Cursor cursor = W_db.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        String UserNM = String_Byte.GetByte(cursor.getString(0), 16);
        byte[] UserNM_byte = UserNM.getBytes();

        String FID_Str=  Infos.singleton().getFid();

        byte[] FID = String_Byte.HextoByteArray(FID_Str);
        // The array is sized from the encoded name length, but only its first 16 bytes are copied.
        // The name must therefore encode to at least 16 bytes, and any extra positions stay zero.
        int data_Len = UserNM_byte.length+16;
        byte[] NDEF_precode;
        NDEF_precode = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, data_Len+3);
        byte[] DataByte=new byte[data_Len];
        for(int j=0;j<16;j++)
        {
            DataByte[j]=FID[j];
        }
        for (int j=0;j<16;j++)
        {
            DataByte[j+16]=UserNM_byte[j];
        }
        byte[] data_lenCode = BigInteger.valueOf(UserNM_byte.length+16).toByteArray();
        byte[] combineCode=new byte[]{3,1, data_lenCode[0]};
        byte[] ndef_data = IdoDep_Access.NDEF_data(combineCode, DataByte);
        byte[] top_record = IdoDep_Access.NDEF_data(NDEF_precode, ndef_data);
        cursor.close();
        return top_record;
    }

    //step3
    public static byte[] IsoDep_Client_IPA_SHA_204(Context mContext)
    {
        // Builds the step-3 request variant with 64 data bytes: FID at 0–15, the first 16 bytes of
        // the user name at 16–31, App_Key_Seed at 32–47, and a fresh OriginalCode_IPA at 48–63.
        // The precode covers 67 bytes and the length byte is 64.
        API_DBHelper helper = API_DBHelper.getInstance(mContext); //single tone
        SQLiteDatabase W_db = helper.getWritableDatabase();
        String selectQuery = "SELECT UseNM FROM tbParam";
        Cursor cursor = W_db.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        String UserNM = String_Byte.GetByte(cursor.getString(0), 16);
        byte[] UserNM_byte = new byte[16];
        for(int i=0;i<16;i++)
        {
            // The name is encoded again on each pass, and it must yield at least 16 bytes.
            UserNM_byte[i]=UserNM.getBytes()[i];
        }
        int data_Len = 16+16+32;
        byte[] NDEF_precode;
        NDEF_precode = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, data_Len+3);
        SecureRandom sr = new SecureRandom();
        sr.nextBytes(OriginalCode_IPA);

        String FID_Str=  Infos.singleton().getFid();

        byte[] FID = String_Byte.HextoByteArray(FID_Str);
        byte[] DataByte=new byte[data_Len];

        for(int j=0;j<16;j++)
        {
            DataByte[j] = FID[j];
        }
        for (int j=0;j<16;j++)
        {
            DataByte[j+16] = UserNM_byte[j];
        }
        for (int j=0;j<16;j++)
        {
            DataByte[j+32] = API_SHA204.App_Key_Seed[j];
        }
        for (int j=0;j<16;j++)
        {
            DataByte[j+48] = OriginalCode_IPA[j];
        }
        byte[] data_lenCode = BigInteger.valueOf(UserNM_byte.length+16+32).toByteArray();
        byte[] combineCode=new byte[]{3,1, data_lenCode[0]};
        byte[] ndef_data = IdoDep_Access.NDEF_data(combineCode, DataByte);
        byte[] top_record = IdoDep_Access.NDEF_data(NDEF_precode, ndef_data);
        cursor.close();
        return top_record;
    }

    //step4
    public static byte[] IsoDep_PRC_TID(byte[] Responseble)
    {
        // Builds the step-4 request, command 4,1: the 16-byte Responseble followed by the quantity
        // byte 5. It asks for five TID sets, the most PRC_Response will read.
        byte[] TID_Qty=new byte[]{5};
        // The data is 17 bytes and the precode covers 20, which includes the header.
        int data_Len = 16+1; //TID + Qty
        byte[] NDEF_precode;
        NDEF_precode = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, data_Len+3);
        byte[] DataByte=new byte[data_Len];

        for(int j=0;j<16;j++)
        {
            DataByte[j] = Responseble[j];
        }
        DataByte[16] = TID_Qty[0];
        byte[] data_lenCode = BigInteger.valueOf(17).toByteArray();
        byte[] combineCode=new byte[]{4,1, data_lenCode[0]};
        byte[] ndef_data = IdoDep_Access.NDEF_data(combineCode, DataByte);
        byte[] top_record = IdoDep_Access.NDEF_data(NDEF_precode, ndef_data);
        return top_record;
    }

    /**
     * Parses a TID reply. A random key sits at 18, followed by up to five 18-byte sets from 34
     * (all plus OffSet), each made of a 16-byte S2 and SN bytes. For each complete set whose
     * device exists in tbDeviceList, a tbPRC_TID row is appended with that device's rolling
     * number, the SN is logged to GetTID.txt, and the table count is logged to log.txt. validate
     * selects the status string "0" over "" and also logs S2.
     */
    public static void PRC_Response(byte[] Code, boolean validate, byte[] byte_DID, Context mContext) throws Exception
    {
        byte[] Temp_Random_Key =new byte[16];
        byte[] S2 =new byte[16];
        byte[] DID_TID_SN = new byte[2]; //TID:SN

        API_DBHelper helper = API_DBHelper.getInstance(mContext); //single tone
        SQLiteDatabase W_db = helper.getWritableDatabase();

        for (int i=0;i<16;i++)
        {
            Temp_Random_Key[i]=Code[i+18+GlobalVar.OffSet]; //Random key
        }

        for(int j=0;j<5;j++) //5 set
        {
            // nowLength is the end of this set's S2. Example: with OffSet 0 and j=2 it is
            // 2*18+34+16 = 86, so the reply needs at least 86 bytes; the loop stops at the first
            // shorter set.
            int nowLength=j*18+34+GlobalVar.OffSet+16;
            if(Code.length>=nowLength)
            {
                for (int i=0;i<16;i++)
                {
                    S2[i]=Code[i+34+j*18+GlobalVar.OffSet];         //Qty:5 sets 90
                }
                // Protocol 8 and later send a two-byte SN at set offsets 16–17. Older protocols
                // send one byte, which becomes the low byte with a zero high byte.
                if(GlobalVar.DeviceProtocol>=8){
                    DID_TID_SN[0] =Code[j*18+50+GlobalVar.OffSet];
                    DID_TID_SN[1] =Code[j*18+51+GlobalVar.OffSet];
                }else{
                    DID_TID_SN[0] =0;
                    DID_TID_SN[1] =Code[j*18+50+GlobalVar.OffSet];
                }

                String DID_Str = String_Byte.bytArrayToHex(byte_DID);
                // The device row is looked up again for each set; if it is missing, the set is
                // skipped without being stored.
                Cursor Device_cursor = W_db.rawQuery("SELECT * FROM tbDeviceList where DID_Str=? ", new String[]{DID_Str});
                Device_cursor.moveToFirst();
                if (Device_cursor.getCount() > 0)
                {

                    // Column 10 holds the device's rolling number, which is copied into every
                    // appended TID row.
                    int RollingNO = Device_cursor.getInt(10);

                    if(validate)
                    {
                        String SN_Str = String_Byte.bytArrayToHex(DID_TID_SN);
                        file_stream.writeText_continue("Info","GetTID.txt",""+SN_Str+"\n",true);
                        file_stream.writeText_continue("Info","GetTID.txt",""+String_Byte.bytArrayToHex(S2)+"\n",true);
                        Infos.singleton().appendPRC_TID(byte_DID, S2, Temp_Random_Key, DID_TID_SN, "0", new byte[]{}, RollingNO,"","tbPRC_TID");
                    }
                    else
                    {
                        String SN_Str = String_Byte.bytArrayToHex(DID_TID_SN);
                        file_stream.writeText_continue("Info","GetTID.txt",""+SN_Str+"\n",true);
                        Infos.singleton().appendPRC_TID(byte_DID, S2, Temp_Random_Key, DID_TID_SN, "", new byte[]{}, RollingNO,"","tbPRC_TID");
                    }
                    Cursor c2 = W_db.rawQuery("SELECT count(*) FROM tbPRC_TID where DID_Str=?", new String[]{DID_Str});
                    c2.moveToFirst();
                    String getCount=Integer.toString(c2.getInt(0));
                    file_stream.writeText_continue("Info","log.txt",""+"total qty: "+getCount+"\n",true);
                    c2.close();

                }
                Device_cursor.close();
            }
            else
            {
                break;
            }
        }

    }

    //step5
    public static byte[] IsoDep_PRC_ClientTap(byte[] Responseble, String UserNM, String DID_Str,Context mContext,boolean AdjustProtocol)
    {

        // Builds the step-5 request, command 4,4, from the last tbPRC_TID credential blob (column
        // 12) stored for DID_Str. Protocol-07 devices get Responseble, then the credential, a
        // name-length byte and the name. Other devices get Responseble, the name and then the
        // credential. Example: a 48-byte credential and a 5-character name give 69 data bytes, or
        // 70 in the protocol-07 layout.
        String BLE_UserNM;
        API_DBHelper helper = API_DBHelper.getInstance(mContext); //single tone
        SQLiteDatabase W_db = helper.getWritableDatabase();
        BLE_UserNM=String_Byte.GetString(UserNM, 16);  //Device user name

        Cursor PRC_cursor = W_db.rawQuery("SELECT * FROM tbPRC_TID where DID_Str=?", new String[]{DID_Str});
        // The credential comes from the last row the query returns.
        PRC_cursor.moveToLast();
        byte[] CredentialData=PRC_cursor.getBlob(12);

        String CredentialStr = String_Byte.bytArrayToHex_Split(CredentialData);

        ParamConvert Param_Obj = new ParamConvert(mContext);
        boolean Is07;

        Is07=Param_Obj.IsProtocol_07(DID_Str);
        if(!Is07)
        {
            int data_Len = 16+CredentialData.length+BLE_UserNM.length();
            byte[] NDEF_precode;
            NDEF_precode = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, data_Len+3);
            byte[] DataByte=new byte[data_Len];
            for(int j=0;j<16;j++)
            {
                DataByte[j] = Responseble[j];
            }
            // The loop counts characters while indexing the encoded bytes, so each character must
            // encode to one byte.
            for(int j=0;j<BLE_UserNM.length();j++)
            {
                DataByte[j+16] = BLE_UserNM.getBytes()[j];
            }
            for (int j=0;j<CredentialData.length;j++)
            {
                DataByte[j+16+BLE_UserNM.length()] = CredentialData[j];
            }
            byte[] data_lenCode = BigInteger.valueOf(CredentialData.length+16+BLE_UserNM.length()).toByteArray();
            byte[] combineCode=new byte[]{4,4, data_lenCode[0]};
            byte[] ndef_data = IdoDep_Access.NDEF_data(combineCode, DataByte);
            byte[] top_record = IdoDep_Access.NDEF_data(NDEF_precode, ndef_data);
            PRC_cursor.close();
            return top_record;
        }
        else
        {
            int data_Len = 16+CredentialData.length+BLE_UserNM.length()+1;
            byte[] NDEF_precode;
            NDEF_precode = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, data_Len+3);
            byte[] DataByte=new byte[data_Len];
            for(int j=0;j<16;j++)
            {
                DataByte[j] = Responseble[j];
            }
            for (int j=0;j<CredentialData.length;j++)
            {
                DataByte[j+16] = CredentialData[j];
            }

            // The length prefix tells the device where the name starts and ends after a credential
            // of variable size.
            DataByte[CredentialData.length+16]=(byte)BLE_UserNM.length();
            for(int j=0;j<BLE_UserNM.length();j++)
            {
                DataByte[j+16+CredentialData.length+1] = BLE_UserNM.getBytes()[j];
            }
            byte[] data_lenCode = BigInteger.valueOf(DataByte.length).toByteArray();
            byte[] combineCode=new byte[]{4,4, data_lenCode[0]};
            byte[] ndef_data = IdoDep_Access.NDEF_data(combineCode, DataByte);
            byte[] top_record = IdoDep_Access.NDEF_data(NDEF_precode, ndef_data);
            PRC_cursor.close();
            return top_record;
        }


    }

    //step5
    public static byte[] CredentialData(byte[] AccessCode,byte[] TID_Key,String DID_Str,Context mContext)
    {
        // Builds a 48-byte credential. Bytes 0–3 hold CommSN, 4–19 the access code decrypted with
        // the device's DID_FID_Key, 20–35 TID_Key, 36–37 the first two bytes of a CRC, and 38–47
        // zeros. The CRC covers CommSN, the plaintext access code and this app's FID taken from
        // GlobalVar.FID_Get_Str, so the device can check all three.
        byte[] CredentialData = new byte[48];
        Infos mInfos = Infos.singleton(mContext);
        int CommSN=mInfos.getCommSN(DID_Str);
        byte[] CommSN_byte = String_Byte.IntToBytes(CommSN);
        for(int j=0;j<4;j++)
        {
            CredentialData[j] = CommSN_byte[j];
        }
        byte[] DID_FID_Key= null;
        try {
            DID_FID_Key = mInfos.getDID_FID_Key(DID_Str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] PlainAccessCode= null;
        try {
            PlainAccessCode = AESencrypt.AES_Decrypt(DID_FID_Key,AccessCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        for(int j=0;j<16;j++)
        {
            CredentialData[j+4] = PlainAccessCode[j];
        }
        for(int j=0;j<16;j++)
        {
            CredentialData[j+20] = TID_Key[j];
        }
        // 4 + 16 + 16 = 36 bytes of CRC input.
        byte[] CombineCode=new byte[16+16+4]; //CommSN + plain access code + FID
        byte[] MyFID=String_Byte.HextoByteArray(GlobalVar.FID_Get_Str);
        for(int j=0;j<4;j++)                //4 byte
        {
            CombineCode[j] = CommSN_byte[j];
        }
        for(int j=0;j<16;j++)               //+16byte
        {
            CombineCode[j+4] = PlainAccessCode[j];
        }
        for(int j=0;j<16;j++)              //+16byte FID
        {
            CombineCode[j+4+16]=MyFID[j];
        }
        byte[] CRC_Code=NDKactivity.CallCRC(CombineCode);
        // A new byte array starts at zero, so the padding bytes 38–47 are zeros.
        byte[] Padding=new byte[1];
        for(int j=0;j<2;j++)
        {
            CredentialData[j+36]=CRC_Code[j];
        }
        for(int j=0;j<10;j++)
        {
            CredentialData[j+38]=Padding[0];
        }
        return CredentialData;
    }
    //step6(delay enable)
    public static byte[] IsoDep_PRC_UpdateTap(byte[] Responseble, String DID_Str,Context mContext)
    {
        // Builds the step-6 request, command 4,6, in one of three data layouts. Protocol 5 and
        // later send Responseble plus the 48-byte stored credential (64 bytes). Otherwise
        // Responseble is followed by the access code from tbAccessRight column 19, giving 32
        // bytes, plus CommSN when OTA_Enable is set, giving 36.
        byte[] AccessCode_P2P=new byte[16];
        byte[] GetAccessCode=null;

        API_DBHelper helper = API_DBHelper.getInstance(mContext); //single tone
        SQLiteDatabase W_db = helper.getWritableDatabase();

        Cursor Access_cursor = W_db.rawQuery("SELECT * FROM tbAccessRight where DID_Str=? ", new String[]{DID_Str});
        Access_cursor.getCount();
        Access_cursor.moveToLast();
        if (Access_cursor.getCount() > 0)
        {
            GetAccessCode=Access_cursor.getBlob(19);
            // The access code is used only when the stored blob is exactly 16 bytes; otherwise 16
            // zero bytes are sent in its place.
            if(GetAccessCode!=null && GetAccessCode.length==16)
            {
                for (int i=0;i<16;i++)
                {
                    AccessCode_P2P[i]=GetAccessCode[i];
                }

            }

        }
        Access_cursor.close();

        int data_Len = 0;
        byte[] NDEF_precode = null;
        byte[] data_lenCode = null;
        byte[] DataByte =null;

        int CommSN;
        byte[] CommSN_byte=null;

        //lengths below include the 3 header bytes
        if (GlobalVar.OTA_Enable)
        {
            data_Len = 16+16+4+3;
        }
        else
        {
            data_Len = 16+16+3;
        }

        // This size check runs after the OTA one, so protocol 5 and later replace that size
        // regardless of OTA_Enable.
        if(GlobalVar.DeviceProtocol>=5)//ELEC
        {
            data_Len = 16+48+3; //TID + CredentialData

        }

        NDEF_precode = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, data_Len);
        DataByte=new byte[data_Len-3];
        for(int j=0;j<16;j++)
        {
            DataByte[j] = Responseble[j];
        }


        if(GlobalVar.DeviceProtocol>=5)  //ELEC , CredentialData
        {
            Cursor PRC_cursor = W_db.rawQuery("SELECT * FROM tbPRC_TID where DID_Str=?", new String[]{DID_Str});
            PRC_cursor.moveToLast();
            // Without a stored blob, 48 zero bytes are sent. A stored blob must be at least 48
            // bytes, because exactly 48 are copied.
            byte[] CredentialData=new byte[48];
            if(PRC_cursor.getBlob(12)!=null)
            {
                CredentialData=PRC_cursor.getBlob(12);
            }

            PRC_cursor.close();
            for(int i=0;i<48;i++)
            {
                DataByte[i+16] = CredentialData[i];         //48bytes
            }

            String CredentialStr = String_Byte.bytArrayToHex_Split(CredentialData);
            byte[] backData = NDKactivity.CallAesDecrypt(new byte[]{},CredentialData);
            String backStr = String_Byte.bytArrayToHex_Split(backData);
            // The length byte excludes the header, so these values drop the 3 bytes added to
            // data_Len above.
            data_Len = 16+48;
        }
        else
        {
            for(int j=0;j<16;j++)
            {
                DataByte[j+16] = AccessCode_P2P[j];              //32 byte
            }
            if (GlobalVar.OTA_Enable)     // 4byte
            {
                Infos mInfos = Infos.singleton(mContext);
                CommSN=mInfos.getCommSN(DID_Str);
                CommSN_byte = String_Byte.IntToBytes(CommSN);
                for(int k=0;k<4;k++)                    //DataByte[36]
                {
                    DataByte[k+32] = CommSN_byte[k];
                }
                data_Len = 16+16+4;
            }
            else
            {
                data_Len = 16+16;
            }
        }
        // The possible lengths 64, 36 and 32 are all below 128, so toByteArray yields a single
        // byte.
        data_lenCode = BigInteger.valueOf(data_Len).toByteArray();
        byte[] combineCode=new byte[]{4,6, data_lenCode[0]};
        byte[] ndef_data = IdoDep_Access.NDEF_data(combineCode, DataByte);
        byte[] top_record = IdoDep_Access.NDEF_data(NDEF_precode, ndef_data);
        return top_record;
    }

    //step6
    public static void PRC_Client_Response(byte[] Code, boolean unCertain, Context mContext) throws Exception
    {
        // Parses the step-6 reply. S2 sits at 18, a random key at 34 and the SN at 50 (all plus
        // OffSet). S2 is decrypted with the random key to give the TID FID key, which is then
        // re-encrypted under a SID derived from a fresh PRC_RandomKey. A certain result updates
        // the tbDeviceList row for Auth_DID_Str and drops its temp row. An uncertain one replaces
        // the temp row instead. In both cases FPIN_Sync is cleared in tbClientList.
        byte[] Temp_Random_Key =new byte[16];
        byte[] S2 =new byte[16];
        byte[] DID_TID_SN = new byte[2];
        //SQL
        API_DBHelper helper = API_DBHelper.getInstance(mContext); //single tone
        SQLiteDatabase W_db = helper.getWritableDatabase();
        String selectQuery;

        for (int i=0;i<16;i++)
        {
            S2[i]=Code[i+18+GlobalVar.OffSet];
        }

        for (int i=0;i<16;i++)
        {
            Temp_Random_Key[i]=Code[i+34+GlobalVar.OffSet]; //Random key
        }

        byte[] Get_PPC_TID_FID_Key;

        Get_PPC_TID_FID_Key = NDKactivity.CallAesDecrypt(Temp_Random_Key,S2);

        DID_TID_SN[0] =0;
        DID_TID_SN[1] =Code[50+GlobalVar.OffSet];

        //generate new random, encrypt SID
        PRC_RandomKey=new byte[16];
        SecureRandom sr = new SecureRandom();
        // A new random value is drawn on each call and saved with the encrypted key; the SID
        // derived from it is the key that encrypts SDID_FID_Key.
        sr.nextBytes(PRC_RandomKey);

        // This local variable shadows the static PRC_RandomSimNO, so the static field keeps its
        // earlier value.
        byte[] PRC_RandomSimNO= Arrays.copyOf(Call_SSL.GetSID(GlobalVar.simNum, PRC_RandomKey),16);

        SDID_FID_Key=Arrays.copyOf(AESencrypt.AES_encrypt(Get_PPC_TID_FID_Key, PRC_RandomSimNO),16);
        Get_PPC_TID_FID_Key=NDKactivity.CallAesDecrypt(PRC_RandomSimNO, SDID_FID_Key);

        ContentValues data_Device = new ContentValues();

        // Removing the temp row in the certain case keeps tbtemp_DeviceList from holding a stale
        // copy of a key already written to tbDeviceList.
        if (!unCertain)
        {
            data_Device.put("SDID_FID_Key",SDID_FID_Key);
            data_Device.put("",DID_TID_SN);
            data_Device.put("DID_Key_RandomSimNO",PRC_RandomKey);
            data_Device.put("EnablePIN","");
            W_db.update("tbDeviceList", data_Device, "DID_Str=?", new String[]{Auth_DID_Str});

            selectQuery="Delete FROM tbtemp_DeviceList where DID_Str= '"+Auth_DID_Str+"'";
            W_db.execSQL(selectQuery);
        }
        else
        {
            // In the uncertain case the old temp row is deleted before the new one is appended, so
            // one temp entry remains per DID.
            selectQuery="Delete FROM tbtemp_DeviceList where DID_Str= '"+Auth_DID_Str+"'";
            W_db.execSQL(selectQuery);
            Infos.singleton().append_temp_DeviceList(Auth_DID_Str, SDID_FID_Key, DID_TID_SN, PRC_RandomKey,"tbtemp_DeviceList");
        }
        // The same ContentValues is reused, so it must be cleared first or the device-list columns
        // would be written to tbClientList too.
        data_Device.clear();
        data_Device.put("FPIN_Sync","");
        W_db.update("tbClientList", data_Device, "DID_Str=?", new String[]{Auth_DID_Str});

        if (!unCertain)
        {
            data_Device.clear();
            data_Device.put("Admin_Client","");
            W_db.update("", data_Device, "DID_Str=?", new String[]{Auth_DID_Str});
            W_db.delete("", "DID_Str=? and Admin_Client=?", new String[]{Auth_DID_Str,""});
        }


    }

    //step 7
    public static byte[] AuthRespose(byte[] Code,String ResponseOrDID,boolean Register,Context mContext, boolean AdjustProtocol,boolean NFC) throws Exception
    {
        // Parses the step-7 auth reply, optionally converting it first with NFCtoBLE, and returns
        // either the device's 16-byte response or its DID. The reply carries the DID at 18, a
        // second response at 34, Challenge1 at 50, the device name at 66, firmware at 82, power at
        // 98 and TxPower at 99–100 (all plus OffSet). A reply too short to parse throws inside the
        // first try, and fields copied before that point are kept.
        if(AdjustProtocol)
        {
            Code=adjust_protocol.NFCtoBLE(Code);
        }
        byte[] Auth_DID=new byte[16];
        byte[] Auth_Response1 =new byte[16];
        byte[] Auth_Response2=new byte[16];

        API_DBHelper helper = API_DBHelper.getInstance(mContext); //single tone
        SQLiteDatabase W_db = helper.getWritableDatabase();
        try
        {
            for (int i = 0 ; i < 16; i++) {
                Auth_DID[i]=Code[i+18+GlobalVar.OffSet];
            }
            for (int i=0;i<16;i++)
            {
                Auth_Response2[i]=Code[i+34+GlobalVar.OffSet];
            }
            for (int i=0;i<16;i++)
            {
                Auth_Challenge1[i]=Code[i+50+GlobalVar.OffSet];
            }
            for(int i=0;i<16;i++)       //DeviceNM 16 bytes
            {
                DeviceNM[i]=Code[i+66+GlobalVar.OffSet];
            }

            for (int i=0;i<16;i++)      //FW 16 bytes
            {
                FW_Version[i]=Code[i+82+GlobalVar.OffSet];
            }
            PowerValue[0]=Code[98+GlobalVar.OffSet];
            byte[] TxPower=new byte[2];

            TxPower[0]=Code[99+GlobalVar.OffSet];
            TxPower[1]=Code[100+GlobalVar.OffSet];
            ParamConvert Param_Obj = new ParamConvert(mContext);
            Param_Obj.IsProtocol_08();
        }
        catch(Exception e)
        {

        }

        try {
            for (int i = 0 ; i < 16; i++) {
                Auth_DID[i]=Code[i+18+GlobalVar.OffSet];
            }

            Auth_DID_Str = String_Byte.bytArrayToHex(Auth_DID);

            String selectQuery = "SELECT * FROM tbDeviceList where DID_Str=?";
            Cursor cursor = W_db.rawQuery(selectQuery, new String[]{Auth_DID_Str});
            cursor.moveToFirst();
            // Column 7 holds a random value that is turned back into a SID for Pair_RandomSimNO,
            // falling back to column 8 when it is null. Column 8 is the stored encrypted key.
            if (cursor.getCount() > 0)
            {
                Pair_RandomSimNO=cursor.getBlob(7);

                if(Pair_RandomSimNO!=null)
                {
                    Pair_RandomSimNO= Arrays.copyOf(Call_SSL.GetSID(GlobalVar.simNum, Pair_RandomSimNO),16);
                }
                else
                {
                    Pair_RandomSimNO=cursor.getBlob(8);
                }
                SDID_FID_Key=cursor.getBlob(8);

            }

            // Register mode keys decryption with the raw column-7 value rather than the SID
            // derived above, and stores the decrypted key in SDID_FID_Key.
            if (Register)
            {
                SDID_FID_Key=cursor.getBlob(8);
                Pair_RandomSimNO=cursor.getBlob(7);
                if(GlobalVar.DeviceProtocol>=5)//ELEC
                {
                    if(Pair_RandomSimNO!=null)
                    {
                        Pair_RandomSimNO=cursor.getBlob(7);
                    }
                    else
                    {
                        Pair_RandomSimNO=cursor.getBlob(7);
                    }
                }
                SDID_FID_Key = NDKactivity.CallAesDecrypt(Pair_RandomSimNO,SDID_FID_Key);
            }

            // When NFC is false, no native call is made and Auth_Response1 stays 16 zero bytes.
            if(NFC==true)
            {
                if(Register)
                {
                    byte[] AuthNDK= NDKactivity.CallAuthResponseRegister(Code,Pair_RandomSimNO,SDID_FID_Key,GlobalVar.MimeType.getBytes());
                    for (int i=0;i<16;i++)
                    {
                        Auth_Response1[i]=AuthNDK[i];
                    }
                }
                else
                {
                    byte[] AuthNDK= NDKactivity.CallAuthResponse(Code,Pair_RandomSimNO,SDID_FID_Key,GlobalVar.MimeType.getBytes());
                    for (int i=0;i<16;i++)
                    {
                        Auth_Response1[i]=AuthNDK[i];
                    }
                }
            }


            cursor.close();
        }
        catch(Exception e)
        {

        }
        // For check Response

        if(ResponseOrDID.equals("Response"))
        {
            // Only the exact string "Response" selects the computed response. Any other value
            // returns the DID copied from the reply, which is all zeros if the reply was too short
            // to hold it.
            return Auth_Response1;
        }
        else
        {
            return Auth_DID;
        }
    }

    //step8-pair
    public static byte[] IPARespose(byte[] Code,String UserNM) throws Exception
    {
        // Parses the step-8 pairing reply. The DN sits at 18, the DID at 34, an encrypted key at
        // 50 and a random key at 66 (all plus OffSet). The key is decrypted with the random key,
        // then re-encrypted into SDID_FID_Key under a SID derived from a fresh IPA_RandomKey. The
        // method returns a record that carries only the MIME precode and no data.
        byte[] IPA_Random_Key =new byte[16];

        for (int i=0;i<16;i++)
        {
            IPA_DN[i]=Code[i+18+GlobalVar.OffSet];
        }

        for (int i=0;i<16;i++)
        {
            IPA_DID[i]=Code[i+34+GlobalVar.OffSet];
        }

        for (int i=0;i<16;i++)
        {
            IPA_DID_FID_Key[i]=Code[i+50+GlobalVar.OffSet];
        }

        for (int i=0;i<16;i++)
        {
            IPA_Random_Key[i]=Code[i+66+GlobalVar.OffSet]; //Random key
        }

        // The SN is read at index 82 without GlobalVar.OffSet, unlike the other fields.
        IPA_DID_FID_SN[0]=Code[82];

        IPA_DID_FID_Key=NDKactivity.CallAesDecrypt(IPA_Random_Key,IPA_DID_FID_Key);

        SecureRandom sr = new SecureRandom();
        sr.nextBytes(IPA_RandomKey);
        IPA_RandomSimNO= Arrays.copyOf(Call_SSL.GetSID(GlobalVar.simNum, IPA_RandomKey),16);
        SDID_FID_Key=Arrays.copyOf(NDKactivity.CallAesEncrypt(IPA_DID_FID_Key, IPA_RandomSimNO),16);

        int data_Len = 0;
        byte[] NDEF_precode;
        data_Len = 2;
        NDEF_precode = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, data_Len);
        byte[] top_record = IdoDep_Access.NDEF_data(NDEF_precode, new byte[]{});
        return top_record;

    }

    //step8-p2p
    public static byte[] IPARespose_SHA204(byte[] Code,String UserNM) throws Exception
    {
        // Parses the step-8 p2p reply, which adds the SN at 82 and AccessCode at 83–98 (plus
        // OffSet), and derives the device key natively. The method returns an empty record
        // followed by AccessCode, then, depending on the settings, 8 rolling and sequence bytes
        // and 6 MAC bytes.
        byte[] IPA_Random_Key =new byte[16];
        SecureRandom sr = new SecureRandom();
        sr.nextBytes(IPA_RandomKey);

        for (int i=0;i<16;i++)
        {
            IPA_DN[i]=Code[i+18+GlobalVar.OffSet];
        }

        for (int i=0;i<16;i++)
        {
            IPA_DID[i]=Code[i+34+GlobalVar.OffSet];
        }

        for (int i=0;i<16;i++)
        {
            IPA_DID_FID_Key[i]=Code[i+50+GlobalVar.OffSet];
        }

        for (int i=0;i<16;i++)
        {
            IPA_Random_Key[i]=Code[i+66+GlobalVar.OffSet]; //Random key
        }

        IPA_DID_FID_SN[0]=Code[82+GlobalVar.OffSet];

        for (int i=0;i<16;i++)
        {
            AccessCode[i]=Code[i+83+GlobalVar.OffSet];
        }

        byte[] IPA_Response_NDK=null;

        // The native flag byte is 0 or 1 for the first two listed MIME types and 2 for any other.
        if(GlobalVar.MimeType.equals("melrato/odin/0000/00"))//with Auth_time
        {

            IPA_Response_NDK = NDKactivity.CallIPAResponse(Code,GlobalVar.MimeType.getBytes(),auth_time,OriginalCode_IPA,API_SHA204.App_Key, new byte[]{0});

        }
        else if(GlobalVar.MimeType.equals("melrato/odin/0000/01"))//with rolling
        {
            IPA_Response_NDK = NDKactivity.CallIPAResponse(Code,GlobalVar.MimeType.getBytes(),auth_time,OriginalCode_IPA,API_SHA204.App_Key,new byte[]{1});
        }
        else if(GlobalVar.MimeType.equals("melrato/odin/0000/02")) //ELEC
        {
            IPA_Response_NDK = NDKactivity.CallIPAResponse(Code,GlobalVar.MimeType.getBytes(),auth_time,OriginalCode_IPA,API_SHA204.App_Key,new byte[]{2});
        }
        else //ELEC
        {
            IPA_Response_NDK = NDKactivity.CallIPAResponse(Code,GlobalVar.MimeType.getBytes(),auth_time,OriginalCode_IPA,API_SHA204.App_Key,new byte[]{2});
        }

        if (IPA_Response_NDK==null)
        {
            // A null native result is recorded in ErrorStatus for callers to check; the method
            // itself carries on.
            GlobalVar.ErrorStatus="ErrorDevice";
        }

        IPA_DID_FID_Key=IPA_Response_NDK;
        IPA_RandomSimNO= Arrays.copyOf(Call_SSL.GetSID(GlobalVar.simNum, IPA_RandomKey),16);
        SDID_FID_Key=Arrays.copyOf(NDKactivity.CallAesEncrypt(IPA_DID_FID_Key, IPA_RandomSimNO),16);
        byte[] RollingAndSeq_byte=null;
        if (GlobalVar.OTA_Enable)  //rolling and seq NO
        {
            RollingAndSeq_byte  = new byte[8];
            for(int i=0; i<8;i++)
            {
                // The 8 rolling and sequence bytes are read at length-16 to length-9. Example: a
                // 120-byte reply gives bytes 104–111.
                RollingAndSeq_byte[i]=Code[Code.length-10-6+i];
            }
        }
        //MAC bytes, protocol 07 and later
        byte[] MAC_byte = new byte[6];
        if(GlobalVar.Protocol_Version[1]>=0x07)
        {
            for(int i=0; i<6; i++)
            {
                // The MAC occupies length-8 to length-3, so a 120-byte reply gives bytes 112–117;
                // the last two bytes are not copied.
                MAC_byte[i]=Code[Code.length-8+i];
            }
        }

        int data_Len = 2;
        byte[] NDEF_precode;
        NDEF_precode = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, data_Len);
        byte[] top_record = IdoDep_Access.NDEF_data(NDEF_precode, new byte[]{});
        byte[] returnCode;
        if (GlobalVar.OTA_Enable)
        {
            // For a top record of T bytes the result is T+24 with OTA enabled and T+16 without.
            // Protocol 07 and later then make it T+30 in either case.
            returnCode= new byte[top_record.length + AccessCode.length + 8];
        }
        else
        {
            returnCode= new byte[top_record.length + AccessCode.length];
        }

        if(GlobalVar.Protocol_Version[1]>=0x07)
        {
            returnCode= new byte[top_record.length + AccessCode.length + 8 + 6];
        }

        if(GlobalVar.Protocol_Version[1]>=0x07)
        {
            // This branch reads RollingAndSeq_byte.length, which is allocated only when OTA_Enable
            // is set, so it needs OTA enabled.
            for(int i=0;i<returnCode.length;i++)
            {
                if(i<top_record.length)
                {
                    returnCode[i]=top_record[i];
                }
                else if (i<top_record.length+AccessCode.length)
                {
                    returnCode[i]=AccessCode[i-top_record.length];
                }
                else if (i<top_record.length+AccessCode.length+RollingAndSeq_byte.length)
                {
                    returnCode[i]=RollingAndSeq_byte[i-top_record.length-AccessCode.length];
                }
                else
                {
                    returnCode[i]=MAC_byte[i-top_record.length-AccessCode.length-RollingAndSeq_byte.length];
                }
            }
        }
        else
        {
            // The third branch is reached only when OTA_Enable has made the array 8 bytes longer
            // than the record plus AccessCode.
            for(int i=0;i<returnCode.length;i++)
            {
                if(i<top_record.length)
                {
                    returnCode[i]=top_record[i];
                }
                else if (i<top_record.length+AccessCode.length)
                {
                    returnCode[i]=AccessCode[i-top_record.length];
                }
                else if (i<top_record.length+AccessCode.length+RollingAndSeq_byte.length)
                {
                    returnCode[i]=RollingAndSeq_byte[i-top_record.length-AccessCode.length];
                }
            }
        }
        return returnCode;
    }

    //step10
    public static byte[] AuthRespose2(byte[] Code, byte[] Auth_DID, boolean Register,Context mContext) throws Exception
    {

        // Handles the step-10 reply. Response2 is read at 18 and Challenge1 at 34 (plus OffSet).
        // The stored key for Auth_DID is decrypted using the SID derived from column 7, or the raw
        // column-7 value in Register mode. The method returns the native HMAC of Auth_Challenge1
        // under that key.
        byte[] Auth_Response2 =new byte[16];
        byte[] Auth_DID_FID_Key = new byte[16];
        API_DBHelper helper = API_DBHelper.getInstance(mContext); //single tone
        SQLiteDatabase W_db = helper.getWritableDatabase();
        try {
            for (int i=0;i<16;i++)
            {
                Auth_Response2[i]=Code[i+18+GlobalVar.OffSet];
            }

            for (int i=0;i<16;i++)
            {
                Auth_Challenge1[i]=Code[i+34+GlobalVar.OffSet];
            }
        }
        catch(Exception e)
        {

        }

        Auth_DID_Str = String_Byte.bytArrayToHex(Auth_DID);
        String selectQuery = "SELECT * FROM tbDeviceList where DID_Str=?";
        Cursor cursor = W_db.rawQuery(selectQuery, new String[]{Auth_DID_Str});
        cursor.moveToFirst();
        // With no matching row and Register false, the key stays 16 zero bytes and the HMAC is
        // computed with it.
        if (cursor.getCount() > 0)
        {
            Pair_RandomSimNO=cursor.getBlob(7);
            Pair_RandomSimNO= Arrays.copyOf(Call_SSL.GetSID(GlobalVar.simNum, Pair_RandomSimNO),16);
            SDID_FID_Key=cursor.getBlob(8);
            Auth_DID_FID_Key=Arrays.copyOf(NDKactivity.CallAesDecrypt(Pair_RandomSimNO,SDID_FID_Key),16);
        }

        if (Register)
        {
            SDID_FID_Key=cursor.getBlob(8);
            Pair_RandomSimNO=cursor.getBlob(7);
            if(GlobalVar.DeviceProtocol>=5)//ELEC
            {
                Pair_RandomSimNO=cursor.getBlob(7);
            }
            Auth_DID_FID_Key=Arrays.copyOf(NDKactivity.CallAesDecrypt(Pair_RandomSimNO,SDID_FID_Key),16);
        }
        byte[] Auth_Response1 = NDKactivity.CallHashHMacFix(Auth_Challenge1,Auth_DID_FID_Key);       //WITH SHA204
        byte[] Auth_Challenge1_Hash = Arrays.copyOf(NDKactivity.CallHashHMacFix(Auth_Challenge2,Auth_DID_FID_Key),16);
        cursor.close();
        return Auth_Response1;


    }

    /**
     * Builds a request with command 4,8. The data holds Responseble at 0–15, a flag byte set to 0
     * at 16, and the 32-byte Cre_Suspend at 17–48, which is 49 bytes; the precode covers 52.
     * Cre_Suspend must hold at least 32 bytes.
     */
    public static byte[] Suspend_Client(byte[] Responseble, String DID_Str, byte[] Cre_Suspend)
    {

        int data_Len = 16+1+32+3;
        byte[] NDEF_precode;
        NDEF_precode = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, data_Len);
        byte[] DataByte=new byte[data_Len-3];
        for(int j=0;j<16;j++)
        {
            DataByte[j] = Responseble[j];
        }

        DataByte[16]=0x00; //WithAccrssCreden 0:A1 1: A2
        for (int j=0;j<32;j++)
        {
            DataByte[17+j] = Cre_Suspend[j];
        }

        byte[] data_lenCode = BigInteger.valueOf(data_Len-3).toByteArray();
        byte[] combineCode=new byte[]{4,8, data_lenCode[0]};
        byte[] ndef_data = IdoDep_Access.NDEF_data(combineCode, DataByte);
        byte[] top_record = IdoDep_Access.NDEF_data(NDEF_precode, ndef_data);
        return top_record;
    }

//For code lock update tap

    public static byte[] IsoDep_PRC_UpdateTap_CodeLock(byte[] Responseble, String DID_Str,Context mContext)
    {
        // Builds the same 4,6 command as the protocol-5 branch of IsoDep_PRC_UpdateTap, but sized
        // from the stored credential blob rather than a fixed 48. Example: a 48-byte blob gives 64
        // data bytes, a precode for 67 and a length byte of 64. Without a blob, 48 zero bytes are
        // sent.
        API_DBHelper helper = API_DBHelper.getInstance(mContext); //single tone
        SQLiteDatabase W_db = helper.getWritableDatabase();

        int data_Len = 0;
        byte[] NDEF_precode = null;
        byte[] data_lenCode = null;
        byte[] DataByte =null;

        byte[] CredentialData=new byte[48];
        Cursor PRC_cursor = W_db.rawQuery("SELECT * FROM tbPRC_TID where DID_Str=?", new String[]{DID_Str});
        PRC_cursor.moveToLast();
        if(PRC_cursor.getBlob(12)!=null)
        {
            CredentialData=PRC_cursor.getBlob(12);
        }

        PRC_cursor.close();

        data_Len = 16+CredentialData.length+3; //TID + CredentialData + 3 header bytes
        NDEF_precode = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, data_Len);
        DataByte=new byte[data_Len-3];
        for(int j=0;j<16;j++)
        {
            DataByte[j] = Responseble[j];
        }

        for(int i=0;i<CredentialData.length;i++)
        {
            DataByte[i+16] = CredentialData[i];
        }

        // Subtracting the header keeps the length byte equal to the data size alone.
        data_lenCode = BigInteger.valueOf(data_Len-3).toByteArray();
        byte[] combineCode=new byte[]{4,6, data_lenCode[0]};
        byte[] ndef_data = IdoDep_Access.NDEF_data(combineCode, DataByte);
        byte[] top_record = IdoDep_Access.NDEF_data(NDEF_precode, ndef_data);
        return top_record;
    }

}

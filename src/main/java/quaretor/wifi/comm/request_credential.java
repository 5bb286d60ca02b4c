/*
 * Builds the encrypted payloads for commands sent to a lock. Each static method packs
 * caller-supplied rolling bytes, sequence bytes and a one-byte command code, then command-specific
 * fields and zero padding, into a fixed-layout plaintext. A two-byte checksum from
 * NDKactivity.CallCRC is appended. Every method sizes its plaintext so that plaintext plus
 * checksum is a whole multiple of 16 bytes before NDKactivity.CallAesEncrypt encrypts it with a
 * per-device key from Infos. Data_Combine_SyncParam also reads and updates pending rows of the
 * tbModalParam table and writes the resulting length into the static comm_request.Data_length.
 */
package quaretor.wifi.comm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melrato.ble.lime.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.ArrayList;

import nfc.api.general_fun.String_Byte;
import nfc.ndk.fun.NDKactivity;

/**
 * Holds no state of its own. Every source array must be at least as long as the slice copied from
 * it, or Java throws ArrayIndexOutOfBoundsException while the message is being packed.
 */
public class request_credential {
    /**
     * Packs a 30-byte plaintext: rolling bytes 0-3, sequence 4-7, command code 8, start time 9-12,
     * end time 13-16 and zeros 17-29. With the 2-byte CRC the returned array is 32 bytes, two AES
     * blocks.
     */
    public static byte[] Data_Combine_UnLock(String DID_Str,byte[] Cre_Data, byte[] Padding,byte[] Rolling_byte,byte[] SEQ_LOCK_byte,byte[] CommCode_byte,byte[] StartTime_byte,byte[] EndTime_byte,byte[] final_data, Context mContext) {
        int i;

        byte[] msg = new byte[30];
        byte[] pad = new byte[13];

        for (i = 0; i < 4; i++) {
            msg[i] = Rolling_byte[i];
        }

        for (i = 0; i < 4; i++) {
            msg[i + 4] = SEQ_LOCK_byte[i];
        }

        for (i = 0; i < 1; i++) {
            msg[i + 8] = CommCode_byte[i];
        }

        for (i = 0; i < 4; i++) {
            msg[i + 9] = StartTime_byte[i];
        }

        for (i = 0; i < 4; i++) {
            msg[i + 13] = EndTime_byte[i];
        }

        // The pad array is freshly allocated, and Java zero-fills new arrays, so this copy and the
        // untouched last byte leave 17 to 29 all zero.
        for (i = 0; i < 12; i++) {
            msg[i + 17] = pad[i];
        }

        // The checksum is taken over the whole plaintext, padding included, before encryption;
        // only the first two returned bytes are appended.
        byte[] CRC_Code = NDKactivity.CallCRC(msg);


        // Room for the plaintext plus the two CRC bytes; this array is later overwritten in place
        // with the ciphertext and returned.
        byte[] final_msg = new byte[msg.length+2];

        for (i = 0; i < msg.length; i++) {
            final_msg[i] = msg[i];
        }

        for (i = 0; i < 2; i++) {
            final_msg[i + msg.length] = CRC_Code[i];
        }

        // If the key lookup throws, the stack trace is printed and the still-null key is passed on
        // to CallAesEncrypt.
        byte[] DID_FID_Key = null;
        try {
            DID_FID_Key = Infos.singleton(mContext).getDID_FID_Key(DID_Str);

        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] msg_en = NDKactivity.CallAesEncrypt(final_msg,DID_FID_Key);

        // Only final_msg.length bytes of cipher output are copied back, so the result keeps the
        // plaintext-plus-CRC length and msg_en must be at least that long.
        for (i = 0; i < final_msg.length; i++) {
            final_msg[i]=msg_en[i];
        }


        return final_msg;

    }

    /**
     * Shortest layout: rolling 0-3, sequence 4-7, command code 8 and zeros 9-13, 14 bytes in
     * total, so with the CRC the result is exactly one 16-byte block.
     */
    public static byte[] Data_Combine_GetLog(String DID_Str,byte[] Cre_Data, byte[] Padding,byte[] Rolling_byte,byte[] SEQ_LOCK_byte,byte[] CommCode_byte,byte[] final_data, Context mContext) {
        int i;

        byte[] msg = new byte[14];
        byte[] pad = new byte[5];

        for (i = 0; i < 4; i++) {
            msg[i] = Rolling_byte[i];
        }

        for (i = 0; i < 4; i++) {
            msg[i + 4] = SEQ_LOCK_byte[i];
        }

        for (i = 0; i < 1; i++) {
            msg[i + 8] = CommCode_byte[i];
        }

        for (i = 0; i < pad.length; i++) {
            msg[i + 9] = pad[i];
        }

        byte[] CRC_Code = NDKactivity.CallCRC(msg);


        byte[] final_msg = new byte[msg.length+2];

        for (i = 0; i < msg.length; i++) {
            final_msg[i] = msg[i];
        }

        for (i = 0; i < 2; i++) {
            final_msg[i + msg.length] = CRC_Code[i];
        }

        byte[] DID_FID_Key = null;
        try {
            DID_FID_Key = Infos.singleton(mContext).getDID_FID_Key(DID_Str);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Same DID_FID key lookup and in-place overwrite as the other DID-keyed builders.
        byte[] msg_en = NDKactivity.CallAesEncrypt(final_msg,DID_FID_Key);

        for (i = 0; i < final_msg.length; i++) {
            final_msg[i]=msg_en[i];
        }


        return final_msg;

    }

    /**
     * Variable-length layout: header 0-8, FID 9-24, Access 25-40, password length at 41, password
     * from 42, display-name length at 42+PWD_Len, 16 name bytes from 43+PWD_Len, then zeros from
     * 59+PWD_Len.
     */
    public static byte[] Data_Combine_AddPassWord(String DID_Str,byte[] Cre_Data, byte[] Padding,byte[] Rolling_byte, byte[] SEQ_LOCK_byte,byte[] CommCode_byte,String FID_Str,byte[] Access,int PWD_Len, byte[] PWD_byte,int DisplayName_Len,byte[]DisplayName_byte,byte[] final_data, Context mContext) {
        int i;
        // Pads so that plaintext plus CRC is a multiple of 16. When that sum is already a
        // multiple, a full 16-byte pad is added. Example: PWD_Len 6 gives 67 % 16 = 3, pad 13, msg
        // 78 and a result of 80 bytes.
        int padding_len = 16 - (59 + PWD_Len + 2) % 16;
        byte[] pad = new byte[padding_len];
        byte[] msg = new byte[59 + PWD_Len + padding_len];

        for (i = 0; i < 4; i++) {
            msg[i] = Rolling_byte[i];
        }

        for (i = 0; i < 4; i++) {
            msg[i + 4] = SEQ_LOCK_byte[i];
        }

        for (i = 0; i < 1; i++) {
            msg[i + 8] = CommCode_byte[i];
        }

        // FID_Str is hex-decoded and must yield at least 16 bytes; only the first 16 are used.
        byte[] FID_byte = String_Byte.HextoByteArray(FID_Str);
        for (i = 0; i < 16; i++) {
            msg[i + 9] = FID_byte[i];
        }

        for (i = 0; i < 16; i++) {
            msg[i + 9 + 16] = Access[i];
        }

        for (i = 0; i < 1; i++) {
            // The length survives the byte cast only within 0..255. The loop below still copies
            // PWD_Len bytes, and PWD_byte must hold that many.
            msg[i + 9 + 16 + 16] = (byte) PWD_Len;
        }

        for (i = 0; i < PWD_Len; i++) {
            msg[i + 9 + 16 + 16 + 1] = PWD_byte[i];
        }

        for (i = 0; i < 1; i++) {
            msg[i + 9 + 16 + 16 + 1 + PWD_Len] = (byte) DisplayName_Len;
        }

        // Exactly 16 name bytes are always copied, whatever DisplayName_Len says; that value is
        // only recorded in the preceding byte.
        for (i = 0; i < 16; i++) {
            msg[i + 9 + 16 + 16 + 1 + PWD_Len+1] = DisplayName_byte[i];
        }

        for (i = 0; i < pad.length; i++) {
            msg[i + 9 + 16 + 16 + 1 + PWD_Len+1+16] = pad[i];
        }

        byte[] CRC_Code = NDKactivity.CallCRC(msg);

        byte[] final_msg = new byte[msg.length+2];

        for (i = 0; i < msg.length; i++) {
            final_msg[i] = msg[i];
        }

        for (i = 0; i < 2; i++) {
            final_msg[i + msg.length] = CRC_Code[i];
        }

        byte[] DID_FID_Key = null;
        try {
            DID_FID_Key = Infos.singleton(mContext).getDID_FID_Key(DID_Str);

        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] msg_en = NDKactivity.CallAesEncrypt(final_msg,DID_FID_Key);

        for (i = 0; i < final_msg.length; i++) {
            final_msg[i]=msg_en[i];
        }


        return final_msg;
    }

    /**
     * 46-byte plaintext: header 0-8, FID 9-24, AccessRight 25-40 and zeros 41-45, giving 48 bytes
     * with the CRC.
     */
    public static byte[] Data_Combine_UpdateAccess(String DID_Str,String FID_Str,byte[] AccessRight, byte[] Cre_Data,byte[] Padding,byte[] Rolling_byte,byte[] SEQ_LOCK_byte,byte[] CommCode_byte,byte[] final_data, Context mContext) {
        int i;

        byte[] msg = new byte[46];
        byte[] pad = new byte[5];

        for (i = 0; i < 4; i++) {
            msg[i] = Rolling_byte[i];
        }

        for (i = 0; i < 4; i++) {
            msg[i + 4] = SEQ_LOCK_byte[i];
        }

        for (i = 0; i < 1; i++) {
            msg[i + 8] = CommCode_byte[i];
        }

        byte[] FID_byte = String_Byte.HextoByteArray(FID_Str);
        for (i = 0; i < 16; i++) {
            msg[i + 9] = FID_byte[i];
        }

        for (i = 0; i < 16; i++) {
            msg[i + 9 + 16] = AccessRight[i];
        }

        for (i = 0; i < pad.length; i++) {
            msg[i + 9 + 16 + 16] = pad[i];
        }

        byte[] CRC_Code = NDKactivity.CallCRC(msg);


        byte[] final_msg = new byte[msg.length+2];

        for (i = 0; i < msg.length; i++) {
            final_msg[i] = msg[i];
        }

        for (i = 0; i < 2; i++) {
            final_msg[i + msg.length] = CRC_Code[i];
        }

        byte[] DID_FID_Key = null;
        try {
            DID_FID_Key = Infos.singleton(mContext).getDID_FID_Key(DID_Str);

        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] msg_en = NDKactivity.CallAesEncrypt(final_msg,DID_FID_Key);

        for (i = 0; i < final_msg.length; i++) {
            final_msg[i]=msg_en[i];
        }


        return final_msg;
    }

    /**
     * 30-byte plaintext: header 0-8, FID 9-24 and zeros 25-29, giving 32 bytes with the CRC.
     */
    public static byte[] Data_Combine_DeleteClient(String DID_Str,String FID_Str,byte[] Cre_Data,byte[] Padding,byte[] Rolling_byte,byte[] SEQ_LOCK_byte,byte[] CommCode_byte,byte[] final_data, Context mContext) {
        int i;

        byte[] msg = new byte[30];
        byte[] pad = new byte[5];

        for (i = 0; i < 4; i++) {
            msg[i] = Rolling_byte[i];
        }

        for (i = 0; i < 4; i++) {
            msg[i + 4] = SEQ_LOCK_byte[i];
        }

        for (i = 0; i < 1; i++) {
            msg[i + 8] = CommCode_byte[i];
        }

        byte[] FID_byte = String_Byte.HextoByteArray(FID_Str);
        for (i = 0; i < 16; i++) {
            msg[i + 9] = FID_byte[i];
        }


        for (i = 0; i < pad.length; i++) {
            msg[i + 9 + 16] = pad[i];
        }

        byte[] CRC_Code = NDKactivity.CallCRC(msg);


        byte[] final_msg = new byte[msg.length+2];

        for (i = 0; i < msg.length; i++) {
            final_msg[i] = msg[i];
        }

        for (i = 0; i < 2; i++) {
            final_msg[i + msg.length] = CRC_Code[i];
        }

        byte[] DID_FID_Key = null;
        try {
            DID_FID_Key = Infos.singleton(mContext).getDID_FID_Key(DID_Str);

        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] msg_en = NDKactivity.CallAesEncrypt(final_msg,DID_FID_Key);

        for (i = 0; i < final_msg.length; i++) {
            final_msg[i]=msg_en[i];
        }


        return final_msg;
    }

    /**
     * 14-byte plaintext: header 0-8, four ExpireTime bytes at 9-12 and one zero byte at 13, so the
     * CRC completes a single 16-byte block.
     */
    public static byte[] Data_Combine_CancelUnlock(String DID_Str,byte[] ExpireTime, byte[] Cre_Data,byte[] Padding,byte[] Rolling_byte,byte[] SEQ_LOCK_byte,byte[] CommCode_byte,byte[] final_data, Context mContext) {
        int i;

        byte[] msg = new byte[14];
        byte[] pad = new byte[1];

        for (i = 0; i < 4; i++) {
            msg[i] = Rolling_byte[i];
        }

        for (i = 0; i < 4; i++) {
            msg[i + 4] = SEQ_LOCK_byte[i];
        }

        for (i = 0; i < 1; i++) {
            msg[i + 8] = CommCode_byte[i];
        }

        for (i = 0; i < 4; i++) {
            msg[i + 9] = ExpireTime[i];
        }


        for (i = 0; i < pad.length; i++) {
            msg[i + 9 + 4] = pad[i];
        }

        byte[] CRC_Code = NDKactivity.CallCRC(msg);


        byte[] final_msg = new byte[msg.length+2];

        for (i = 0; i < msg.length; i++) {
            final_msg[i] = msg[i];
        }

        for (i = 0; i < 2; i++) {
            final_msg[i + msg.length] = CRC_Code[i];
        }

        byte[] DID_FID_Key = null;
        try {
            DID_FID_Key = Infos.singleton(mContext).getDID_FID_Key(DID_Str);

        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] msg_en = NDKactivity.CallAesEncrypt(final_msg,DID_FID_Key);

        for (i = 0; i < final_msg.length; i++) {
            final_msg[i]=msg_en[i];
        }


        return final_msg;
    }

    /**
     * Same 30-byte shape as the client delete, but the 16 bytes at 9-24 come from AccessRight and
     * no FID is sent.
     */
    public static byte[] Data_Combine_SchedulChannel(String DID_Str,byte[] AccessRight, byte[] Cre_Data,byte[] Padding,byte[] Rolling_byte,byte[] SEQ_LOCK_byte,byte[] CommCode_byte,byte[] final_data, Context mContext) {
        int i;

        byte[] msg = new byte[30];
        byte[] pad = new byte[5];

        for (i = 0; i < 4; i++) {
            msg[i] = Rolling_byte[i];
        }

        for (i = 0; i < 4; i++) {
            msg[i + 4] = SEQ_LOCK_byte[i];
        }

        for (i = 0; i < 1; i++) {
            msg[i + 8] = CommCode_byte[i];
        }


        for (i = 0; i < 16; i++) {
            msg[i + 9] = AccessRight[i];
        }

        for (i = 0; i < pad.length; i++) {
            msg[i + 9 + 16] = pad[i];
        }

        byte[] CRC_Code = NDKactivity.CallCRC(msg);


        byte[] final_msg = new byte[msg.length+2];

        for (i = 0; i < msg.length; i++) {
            final_msg[i] = msg[i];
        }

        for (i = 0; i < 2; i++) {
            final_msg[i + msg.length] = CRC_Code[i];
        }

        byte[] DID_FID_Key = null;
        try {
            DID_FID_Key = Infos.singleton(mContext).getDID_FID_Key(DID_Str);

        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] msg_en = NDKactivity.CallAesEncrypt(final_msg,DID_FID_Key);

        for (i = 0; i < final_msg.length; i++) {
            final_msg[i]=msg_en[i];
        }


        return final_msg;
    }

    /**
     * 46-byte plaintext: header 0-8, current time 9-12, FID 13-28, suspend flag 29, the same time
     * again 30-33 and zeros 34-45, giving 48 bytes with the CRC.
     */
    public static byte[] Data_Combine_SuspendClient(String DID_Str,String FID_Str,byte[] Cre_Data,byte[] Padding,byte[] Rolling_byte,byte[] SEQ_LOCK_byte,byte[] CommCode_byte,byte[] final_data, Context mContext) {
        int i;

        byte[] msg = new byte[46];
        byte[] pad = new byte[12];

        for (i = 0; i < 4; i++) {
            msg[i] = Rolling_byte[i];
        }

        for (i = 0; i < 4; i++) {
            msg[i + 4] = SEQ_LOCK_byte[i];
        }

        for (i = 0; i < 1; i++) {
            msg[i + 8] = CommCode_byte[i];
        }

        // Current Unix time in seconds, narrowed to int; only the first four bytes from IntToBytes
        // are used, and they are written twice.
        int IntTime = (int) (System.currentTimeMillis()/1000);
        byte[] newTime = String_Byte.IntToBytes(IntTime);
        for (i = 0; i < 4; i++) {
            msg[i + 9] = newTime[i];
        }
        byte[] FID_byte = String_Byte.HextoByteArray(FID_Str);
        for (i = 0; i < 16; i++) {
            msg[i + 9 + 4] = FID_byte[i];
        }

        // The flag is 1 only when the stored suspend state for this device and FID equals the
        // string "1"; any other stored value gives 0. This lookup calls Infos.singleton() without
        // the context.
        byte[] Suspend_FID = new byte[1];
        //getSuspend 取得狀態
        if(Infos.singleton().getClientSuspend(DID_Str,FID_Str).equals("1")){
            byte[] tempT = new byte[]{(byte)1};
            Suspend_FID[0]= tempT[0];
        }else{
            byte[] tempT = new byte[]{(byte)0};
            Suspend_FID[0]= tempT[0];
        }

        // Offset 29 follows the time (9-12) and the FID (13-28).
        msg[9+4+16] = Suspend_FID[0];

        for (i = 0; i < 4; i++) {
            msg[i + 9 + 4 + 16+1] = newTime[i];
        }

        for (i = 0; i < pad.length; i++) {
            msg[i + 9 + 4 + 16+1+4] = pad[i];
        }

        byte[] CRC_Code = NDKactivity.CallCRC(msg);


        byte[] final_msg = new byte[msg.length+2];

        for (i = 0; i < msg.length; i++) {
            final_msg[i] = msg[i];
        }

        for (i = 0; i < 2; i++) {
            final_msg[i + msg.length] = CRC_Code[i];
        }

        byte[] DID_FID_Key = null;
        try {
            DID_FID_Key = Infos.singleton(mContext).getDID_FID_Key(DID_Str);

        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] msg_en = NDKactivity.CallAesEncrypt(final_msg,DID_FID_Key);

        for (i = 0; i < final_msg.length; i++) {
            final_msg[i]=msg_en[i];
        }


        return final_msg;
    }

    //屬性重設
    public static byte[] Data_Combine_Update2(String DID_Str,byte[] Head_AR, byte[] Cre_Data,byte[] Padding,byte[] Rolling_byte,byte[] SEQ_LOCK_byte,byte[] CommCode_byte,String FID_Str,byte[] Access,byte[] final_data, Context mContext) {
        // Builds a 94-byte plaintext (96 with the CRC): header 0-8, time 9-12, FID 13-28, Head_AR
        // from 29 and zeros 81-93. For these offsets Head_AR must be 52 bytes, ending at 80; its
        // last four bytes, 48-51, are the ones copied as the time field.
        int i;

        // 13 zero bytes: 94 minus the 81 bytes used by the header, time, FID and a 52-byte
        // Head_AR.
        int padding_len = 94 - 81;
        byte[] pad = new byte[padding_len];
        byte[] msg = new byte[94];

        for (i = 0; i < 4; i++) {
            msg[i] = Rolling_byte[i];
        }
        for (i = 0; i < 4; i++) {
            msg[i+4] = SEQ_LOCK_byte[i];
        }
        for (i = 0; i < 1; i++) {
            msg[i+8] = CommCode_byte[i];
        }
        //time
        for (i = 0; i < 4; i++) {
            // Reading index 48+3 requires Head_AR to have at least 52 bytes.
            msg[i+9] = Head_AR[i+48];
        }

        //FID
        byte [] FID_byte = String_Byte.HextoByteArray(FID_Str);
        for (i = 0; i < 16; i++) {
            msg[i+13] = FID_byte[i];
        }

        //AR
        for (i = 0; i < Head_AR.length; i++) {
            // Copies all of Head_AR, so anything longer than 65 bytes overruns msg; at 52 bytes it
            // stops right where the padding begins.
            msg[i+29] = Head_AR[i];
        }

        //pad
        for (i = 0; i < pad.length; i++) {
            msg[i+81] = pad[i];

        }



        byte[] CRC_Code = NDKactivity.CallCRC(msg);


        byte[] final_msg = new byte[msg.length+2];

        for (i = 0; i < msg.length; i++) {
            final_msg[i] = msg[i];
        }

        for (i = 0; i < 2; i++) {
            final_msg[i + msg.length] = CRC_Code[i];
        }

        byte[] DID_FID_Key = null;
        try {
            DID_FID_Key = Infos.singleton(mContext).getDID_FID_Key(DID_Str);

        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] msg_en = NDKactivity.CallAesEncrypt(final_msg,DID_FID_Key);

        for (i = 0; i < final_msg.length; i++) {
            final_msg[i]=msg_en[i];
        }


        return final_msg;




    }

    /**
     * Variant for a 26-byte Head_AR: a 62-byte plaintext (64 with the CRC), time from
     * Head_AR[22..25], Head_AR at 29-54 and zeros 55-61.
     */
    public static byte[] Data_Combine_Update2_16byte(String DID_Str,byte[] Head_AR, byte[] Cre_Data,byte[] Padding,byte[] Rolling_byte,byte[] SEQ_LOCK_byte,byte[] CommCode_byte,String FID_Str,byte[] Access,byte[] final_data, Context mContext) {
        int i;

        // Seven zeros: 62 minus the 55 bytes used when Head_AR is 26 bytes.
        int padding_len = 62 - 55;
        byte[] pad = new byte[padding_len];
        byte[] msg = new byte[62];

        for (i = 0; i < 4; i++) {
            msg[i] = Rolling_byte[i];
        }
        for (i = 0; i < 4; i++) {
            msg[i+4] = SEQ_LOCK_byte[i];
        }
        for (i = 0; i < 1; i++) {
            msg[i+8] = CommCode_byte[i];
        }
        //time
        for (i = 0; i < 4; i++) {
            msg[i+9] = Head_AR[i+22];
        }

        //FID
        byte [] FID_byte = String_Byte.HextoByteArray(FID_Str);
        for (i = 0; i < 16; i++) {
            msg[i+13] = FID_byte[i];
        }

        //AR
        for (i = 0; i < Head_AR.length; i++) {
            msg[i+29] = Head_AR[i];
        }

        //pad
        for (i = 0; i < pad.length; i++) {
            msg[i+55] = pad[i];

        }



        byte[] CRC_Code = NDKactivity.CallCRC(msg);


        byte[] final_msg = new byte[msg.length+2];

        for (i = 0; i < msg.length; i++) {
            final_msg[i] = msg[i];
        }

        for (i = 0; i < 2; i++) {
            final_msg[i + msg.length] = CRC_Code[i];
        }

        byte[] DID_FID_Key = null;
        try {
            DID_FID_Key = Infos.singleton(mContext).getDID_FID_Key(DID_Str);

        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] msg_en = NDKactivity.CallAesEncrypt(final_msg,DID_FID_Key);

        for (i = 0; i < final_msg.length; i++) {
            final_msg[i]=msg_en[i];
        }


        return final_msg;




    }

    /**
     * 46-byte plaintext: header 0-8, current time 9-12, FID 13-28, the same time again 29-32 and
     * zeros 33-45, giving 48 bytes with the CRC.
     */
    public static byte[] Data_Combine_DeleteClient2(String DID_Str,String FID_Str,byte[] Cre_Data,byte[] Padding,byte[] Rolling_byte,byte[] SEQ_LOCK_byte,byte[] CommCode_byte,byte[] final_data, Context mContext) {
        int i;

        byte[] msg = new byte[46];
        byte[] pad = new byte[13];

        for (i = 0; i < 4; i++) {
            msg[i] = Rolling_byte[i];
        }

        for (i = 0; i < 4; i++) {
            msg[i + 4] = SEQ_LOCK_byte[i];
        }

        for (i = 0; i < 1; i++) {
            msg[i + 8] = CommCode_byte[i];
        }

        int IntTime = (int)(System.currentTimeMillis()/1000);
        byte[] newTime = String_Byte.IntToBytes(IntTime);
        for (i = 0; i < 4; i++) {
            msg[i + 9] = newTime[i];
        }

        byte[] FID_byte = String_Byte.HextoByteArray(FID_Str);
        for (i = 0; i < 16; i++) {
            msg[i + 13] = FID_byte[i];
        }
        for (i = 0; i < 4; i++) {
            msg[i + 29] = newTime[i];
        }

        for (i = 0; i < pad.length; i++) {
            msg[i + 33] = pad[i];
        }

        byte[] CRC_Code = NDKactivity.CallCRC(msg);


        byte[] final_msg = new byte[msg.length+2];

        for (i = 0; i < msg.length; i++) {
            final_msg[i] = msg[i];
        }

        for (i = 0; i < 2; i++) {
            final_msg[i + msg.length] = CRC_Code[i];
        }

        byte[] DID_FID_Key = null;
        try {
            DID_FID_Key = Infos.singleton(mContext).getDID_FID_Key(DID_Str);

        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] msg_en = NDKactivity.CallAesEncrypt(final_msg,DID_FID_Key);

        for (i = 0; i < final_msg.length; i++) {
            final_msg[i]=msg_en[i];
        }


        return final_msg;
    }

    //可同步欄位同步給鎖端
    public static byte[] Data_Combine_SyncParam(String DID_Str,String FID_Str,byte[] Cre_Data,byte[] Padding,byte[] Rolling_byte,byte[] SEQ_LOCK_byte,byte[] CommCode_byte,byte[] final_data, Context mContext) {
        // Collects parameters marked ParamSync '1' for this device, packs each as ID byte, length
        // byte, value and 4 time bytes after a count byte, and marks the collected rows ParamSync
        // '2' as it goes. It then pads, appends the CRC, publishes the length and encrypts.
        int i;

        //每個參數: ParamID(1) + 長度(1) + 值 + 時間(4)

        int TotalPAram_len = 0;
        // The three lists are parallel: index i in each refers to the same database row.
        ArrayList<Integer> Param_length = new ArrayList<Integer>();
        ArrayList<byte[]> ParamID_byte = new ArrayList<byte[]>();
        ArrayList<byte[]> ParamValue_byte = new ArrayList<byte[]>();

        //取出 ParamSync=1 (待同步) 的參數 ID 與值
        Cursor cursor_property = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbModalParam where DID_Str= ? and ParamSync='1'", new String[]{DID_Str}, MyApp.mContext, true, null, "");
        // With zero pending rows the loop body never runs, ParamQty is 0 and the message carries
        // only the header, time, count and padding.
        cursor_property.moveToFirst();
        for (i = 0; i < cursor_property.getCount(); i++) {
            // Column 7 holds the value blob and column 4 the ID blob. Each entry costs 6 bytes
            // plus the value length, matching what is written per entry further down.
            int tempSub_Byte = (4+2) + (cursor_property.getBlob(7).length);
            Param_length.add(cursor_property.getBlob(7).length);
            ParamValue_byte.add(cursor_property.getBlob(7)); //Save Value
            ParamID_byte.add(cursor_property.getBlob(4)); //Save ParamID
            TotalPAram_len = TotalPAram_len + tempSub_Byte;

            // The check comes after the row is added to the lists. The row that brings the total
            // to 184 or more is still packed, but it is not marked '2', and the loop ends without
            // advancing the cursor.
            if(TotalPAram_len>=184){//超過184要截斷
                break;
            }else{
                //依序處理上傳後 ParamSync=2 表示已上傳
                String ParamID_Str = String_Byte.bytArrayToHex(cursor_property.getBlob(4));
                // Each row below the limit is marked '2' in tbModalParam immediately, before the
                // message is built or sent.
                ContentValues data = new ContentValues();
                data.put("ParamSync", "2");
                Infos.singleton().W_db_Open("Update", "DID_Str= ? and ParamID_Str= ?", new String[]{DID_Str,ParamID_Str}, MyApp.mContext, false, data, "tbModalParam");
                cursor_property.moveToNext();
            }

        }
        cursor_property.close();

        int ParamQty = ParamValue_byte.size();

        //補齊使 資料+CRC 為 16 的倍數
        int padding_len = 14 + TotalPAram_len+2;
        // Example: two values of 2 and 4 bytes give TotalPAram_len 8 + 10 = 18; 14 + 18 + 2 = 34,
        // 34 % 16 = 2, pad 14, msg 46 and a final 48. A sum already divisible by 16 gets a full
        // 16-byte pad.
        padding_len = 16 - (padding_len % 16);
        byte[]pad = new byte[padding_len];

        // 14 header bytes: rolling 4, sequence 4, command 1, time 4 and the parameter count 1.
        byte[] msg = new byte[14 + TotalPAram_len + padding_len];

        for (i = 0; i<4; i++) {
            msg[i] = Rolling_byte[i];
        }
        for (i = 0; i<4; i++) {
            msg[i+4] = SEQ_LOCK_byte[i];
        }
        for (i = 0; i<1; i++) {
            msg[i+8] = CommCode_byte[i];
        }

        //時間
        int IntTime = (int) (System.currentTimeMillis()/1000);
        byte[] newTime = String_Byte.IntToBytes(IntTime);
        for (i = 0; i< 4; i++) {
            msg[i+9] = newTime[i];
        }

        // The count goes in one byte at 13, so more than 255 entries would wrap; entries start at
        // 14.
        msg[9+4]=(byte)ParamQty;
        int temp_len = 0;
        for(i=0;i<ParamQty;i++){
            // Only the first byte of each ID blob is sent, although the whole blob is used in the
            // database update.
            msg[(9+4+1+0+temp_len)]=ParamID_byte.get(i)[0];
            byte[] tmpLenByte =new byte[]{(byte)Param_length.get(i).intValue()};
            msg[(9+4+1+1+temp_len)]= tmpLenByte[0];
            for (int l = 0;l<ParamValue_byte.get(i).length;l++){
                msg[(9+4+1+2+l+temp_len)] = ParamValue_byte.get(i)[l]; //value
            }
            for (int j = 0;j<4;j++){
                msg[(9+4+1+2+ParamValue_byte.get(i).length+j+temp_len)] = newTime[j];
            }
            // Advances by 2 + value length + 4 per entry, so after the loop temp_len equals
            // TotalPAram_len.
            temp_len = temp_len+ 2+ParamValue_byte.get(i).length+4;
        }

        for (i = 0; i<pad.length; i++){
            // Padding starts right after the last entry's time bytes, at 14 + temp_len.
            msg[i+ (9+4+1+temp_len)] = pad[i];
        }

        byte[] CRC_Code = NDKactivity.CallCRC(msg);

        byte[] final_msg = new byte[msg.length+2];

        for (i = 0; i < msg.length; i++) {
            final_msg[i] = msg[i];
        }

        for (i = 0; i < 2; i++) {
            final_msg[i + msg.length] = CRC_Code[i];
        }

        //資料長度設定給Length
        byte[] length_byte = String_Byte.IntToBytes(final_msg.length+4);
        // Stores bytes 2 and 3 of IntToBytes(final length + 4) in the shared static
        // comm_request.Data_length; a 48-byte result encodes 52. The value is overwritten by each
        // call and reflects only the most recent build.
        comm_request.Data_length = new byte[] {length_byte[2],length_byte[3]};

        byte[] DID_FID_Key = null;
        try {
            DID_FID_Key = Infos.singleton(mContext).getDID_FID_Key(DID_Str);

        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] msg_en = NDKactivity.CallAesEncrypt(final_msg,DID_FID_Key);

        for (i = 0; i < final_msg.length; i++) {
            final_msg[i]=msg_en[i];
        }


        return final_msg;
    }


    //增加密碼
    public static byte[] Data_Combine_AddPassWord2(String DID_Str,byte[] Head_AR,byte[] Cre_Data, byte[] Padding,byte[] Rolling_byte, byte[] SEQ_LOCK_byte,byte[] CommCode_byte,String FID_Str,byte[] Access,int PWD_Len, byte[] PWD_byte,int DisplayName_Len, byte[] DisplayName_byte,byte[] final_data, Context mContext) {
        // Builds a plaintext of 99 + PWD_Len + pad bytes: header 0-8, time from Head_AR[48..51] at
        // 9-12, FID 13-28, a 52-byte Head_AR at 29-80, password length 81, password from 82, name
        // length at 82+PWD_Len and 16 name bytes from 83+PWD_Len, then zeros.
        int i;

        // Example: PWD_Len 8 gives 109 % 16 = 13, pad 3, msg 110 and a final 112, seven AES
        // blocks.
        int padding_len = 16 - (99+PWD_Len+2) % 16;
        byte[] pad = new byte[padding_len];
        byte[] msg = new byte[99+PWD_Len+padding_len];

        for (i = 0; i<4; i++) {
            msg[i] = Rolling_byte[i];
        }
        for (i = 0; i<4; i++) {
            msg[i+4] = SEQ_LOCK_byte[i];
        }
        for (i = 0; i<1; i++) {
            msg[i+8] = CommCode_byte[i];
        }

        //時間取自Head_AR
        for (i = 0; i<4; i++) {
            msg[i+9] = Head_AR[i+48];
        }

        //FID
        byte [] FID_byte = String_Byte.HextoByteArray(FID_Str);
        for (i = 0; i < 16; i++) {
            msg[i+13] = FID_byte[i];
        }

        //AR
        for (i = 0; i < Head_AR.length; i++) {
            msg[i+29] = Head_AR[i];
        }


        // Offset 81 assumes Head_AR was exactly 52 bytes; a longer one would be partly overwritten
        // here.
        msg[81] = (byte)PWD_Len;

        for (i = 0; i<PWD_Len; i++) {
            msg[82+i] = PWD_byte[i];
        }

        msg[82+PWD_Len] = (byte)DisplayName_Len;

        for (i = 0; i<16; i++) {
            msg[i+83+PWD_Len] = DisplayName_byte[i];
        }


        //pad
        for (i = 0; i < pad.length; i++) {
            // Padding begins after the 16 name bytes, at 99+PWD_Len, and fills to the end of msg.
            msg[i+99+PWD_Len] = pad[i];
        }

        byte[] CRC_Code = NDKactivity.CallCRC(msg);

        byte[] final_msg = new byte[msg.length+2];
        for (i = 0; i<msg.length; i++) {
            final_msg[i]=msg[i];
        }

        for (i = 0; i<2; i++) {
            final_msg[i+msg.length]=CRC_Code[i];
        }

        byte[] DID_FID_Key = null;
        try {
            DID_FID_Key = Infos.singleton(mContext).getDID_FID_Key(DID_Str);

        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] msg_en = NDKactivity.CallAesEncrypt(final_msg,DID_FID_Key);

        for (i = 0; i < final_msg.length; i++) {
            final_msg[i]=msg_en[i];
        }


        return final_msg;
    }

    /**
     * Same field order as the 52-byte form, but for a 26-byte Head_AR. Time comes from
     * Head_AR[22..25], Head_AR sits at 29-54, the password length is at 55, the password starts at
     * 56, and the name length and 16 name bytes follow.
     */
    public static byte[] Data_Combine_AddPassWord2_16byte(String DID_Str,byte[] Head_AR,byte[] Cre_Data, byte[] Padding,byte[] Rolling_byte, byte[] SEQ_LOCK_byte,byte[] CommCode_byte,String FID_Str,byte[] Access,int PWD_Len, byte[] PWD_byte,int DisplayName_Len, byte[] DisplayName_byte,byte[] final_data, Context mContext) {
        int i;

        // Example: PWD_Len 6 gives 81 % 16 = 1, pad 15, msg 94 and a final 96.
        int padding_len = 16 - (73+PWD_Len+2) % 16;
        byte[] pad = new byte[padding_len];
        byte[] msg = new byte[73+PWD_Len+padding_len];

        for (i = 0; i<4; i++) {
            msg[i] = Rolling_byte[i];
        }
        for (i = 0; i<4; i++) {
            msg[i+4] = SEQ_LOCK_byte[i];
        }
        for (i = 0; i<1; i++) {
            msg[i+8] = CommCode_byte[i];
        }

        //時間取自Head_AR
        for (i = 0; i<4; i++) {
            msg[i+9] = Head_AR[i+22];
        }

        //FID
        byte [] FID_byte = String_Byte.HextoByteArray(FID_Str);
        for (i = 0; i < 16; i++) {
            msg[i+13] = FID_byte[i];
        }

        //AR
        for (i = 0; i < Head_AR.length; i++) {
            msg[i+29] = Head_AR[i];
        }


        // Offset 55 is 29 plus the 26-byte Head_AR.
        msg[55] = (byte)PWD_Len;

        for (i = 0; i<PWD_Len; i++) {
            msg[56+i] = PWD_byte[i];
        }

        msg[56+PWD_Len] = (byte)DisplayName_Len;

        for (i = 0; i<16; i++) {
            msg[i+57+PWD_Len] = DisplayName_byte[i];
        }


        //pad
        for (i = 0; i < pad.length; i++) {
            msg[i+73+PWD_Len] = pad[i];
        }

        byte[] CRC_Code = NDKactivity.CallCRC(msg);

        byte[] final_msg = new byte[msg.length+2];
        for (i = 0; i<msg.length; i++) {
            final_msg[i]=msg[i];
        }

        for (i = 0; i<2; i++) {
            final_msg[i+msg.length]=CRC_Code[i];
        }

        byte[] DID_FID_Key = null;
        try {
            DID_FID_Key = Infos.singleton(mContext).getDID_FID_Key(DID_Str);

        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] msg_en = NDKactivity.CallAesEncrypt(final_msg,DID_FID_Key);

        for (i = 0; i < final_msg.length; i++) {
            final_msg[i]=msg_en[i];
        }


        return final_msg;
    }


    /**
     * 62-byte plaintext: header 0-8, current time 9-12, Access from 13, then one zero byte, giving
     * 64 bytes with the CRC.
     */
    public static byte[] Data_Combine_Channel2(String DID_Str,byte[] Cre_Data,byte[] Padding,byte[] Rolling_byte,byte[] SEQ_LOCK_byte,byte[] CommCode_byte,String FID_Str,byte[] Access,byte[] final_data, Context mContext) {
        int i;

        // A single zero byte follows Access, so a 48-byte Access fills 13-60 with the zero at 61.
        int padding_len = 63 - 62;
        byte[] pad = new byte[padding_len];
        byte[] msg = new byte[62];

        for (i = 0; i<4; i++) {
            msg[i]=Rolling_byte[i];
        }

        for (i = 0; i<4; i++) {
            msg[i+4]=SEQ_LOCK_byte[i];
        }

        msg[8] = CommCode_byte[0];

        //時間
        int IntTime = (int) (System.currentTimeMillis()/1000);
        byte[] newTime = String_Byte.IntToBytes(IntTime);
        for (i = 0; i< 4; i++) {
            msg[i+9] = newTime[i];
        }

        // Access.length sets the pad position; with more than 48 bytes the pad write runs past the
        // 62-byte buffer.
        for (i = 0; i< Access.length; i++) {
            msg[13+i] = Access[i];
        }

        for (i = 0; i < pad.length; i++) {
            msg[13+Access.length+i] = pad[i];
        }
        byte[] CRC_Code = NDKactivity.CallCRC(msg);


        byte[] final_msg = new byte[msg.length + 2];

        for (i = 0; i < msg.length; i++) {
            final_msg[i] = msg[i];
        }

        for (i = 0; i < 2; i++) {
            final_msg[i + msg.length] = CRC_Code[i];
        }

        byte[] DID_FID_Key = null;
        try {
            DID_FID_Key = Infos.singleton(mContext).getDID_FID_Key(DID_Str);

        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] msg_en = NDKactivity.CallAesEncrypt(final_msg, DID_FID_Key);

        for (i = 0; i < final_msg.length; i++) {
            final_msg[i] = msg_en[i];
        }


        return final_msg;




    }

    //增加鎖上的識別閘道器
    public static byte[] Data_Combine_AddLock_Gateway(String DID_Str,byte[] Cre_Data,byte[] Padding,byte[] Rolling_byte,byte[] SEQ_LOCK_byte,byte[] CommCode_byte,byte[] final_data, Context mContext) {
        // Gateway registration uses a 30-byte plaintext with no rolling bytes: sequence 0-3,
        // command code 4, the device ID 5-20 and zeros 21-29, giving 32 bytes with the CRC.
        int i;

        int padding_len = 30 - 21;
        byte[] pad = new byte[padding_len];
        byte[] msg = new byte[30];

        // DID_Str is hex-decoded and must yield at least 16 bytes; it is sent in the plaintext as
        // well as used for the key lookup.
        byte[] DID_Byte = String_Byte.HextoByteArray(DID_Str);


        for (i = 0; i < 4; i++) {
            msg[i] = SEQ_LOCK_byte[i];
        }

        for (i = 0; i < 1; i++) {
            msg[i + 4] = CommCode_byte[i];
        }

        for (i = 0; i < 16; i++) {
            msg[i + 5] = DID_Byte[i];
        }

        for (i = 0; i < pad.length; i++) {
            msg[i + 21] = pad[i];
        }


        byte[] CRC_Code = NDKactivity.CallCRC(msg);


        byte[] final_msg = new byte[msg.length+2];

        for (i = 0; i < msg.length; i++) {
            final_msg[i] = msg[i];
        }

        for (i = 0; i < 2; i++) {
            final_msg[i + msg.length] = CRC_Code[i];
        }

        // Unlike the DID-keyed builders, this message is encrypted with the APP_MAC key for the
        // device.
        byte[] APP_MAC_Key = null;
        try {
            APP_MAC_Key = Infos.singleton(mContext).getAPP_MAC_Key(DID_Str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] msg_en = NDKactivity.CallAesEncrypt(final_msg,APP_MAC_Key);

        for (i = 0; i < final_msg.length; i++) {
            final_msg[i]=msg_en[i];
        }


        return final_msg;




    }

    /**
     * Builds exactly the same layout and uses the same APP_MAC key as the gateway add. Only the
     * CommCode_byte supplied by the caller tells the two messages apart.
     */
    public static byte[] Data_Combine_DeleteLock_Gateway(String DID_Str,byte[] Cre_Data,byte[] Padding,byte[] Rolling_byte,byte[] SEQ_LOCK_byte,byte[] CommCode_byte,byte[] final_data, Context mContext) {
        int i;

        int padding_len = 30 - 21;
        byte[] pad = new byte[padding_len];
        byte[] msg = new byte[30];

        byte[] DID_Byte = String_Byte.HextoByteArray(DID_Str);


        for (i = 0; i < 4; i++) {
            msg[i] = SEQ_LOCK_byte[i];
        }

        for (i = 0; i < 1; i++) {
            msg[i + 4] = CommCode_byte[i];
        }

        for (i = 0; i < 16; i++) {
            msg[i + 5] = DID_Byte[i];
        }

        for (i = 0; i < pad.length; i++) {
            msg[i + 21] = pad[i];
        }


        byte[] CRC_Code = NDKactivity.CallCRC(msg);


        byte[] final_msg = new byte[msg.length+2];

        for (i = 0; i < msg.length; i++) {
            final_msg[i] = msg[i];
        }

        for (i = 0; i < 2; i++) {
            final_msg[i + msg.length] = CRC_Code[i];
        }

        byte[] APP_MAC_Key = null;
        try {
            APP_MAC_Key = Infos.singleton(mContext).getAPP_MAC_Key(DID_Str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] msg_en = NDKactivity.CallAesEncrypt(final_msg,APP_MAC_Key);

        for (i = 0; i < final_msg.length; i++) {
            final_msg[i]=msg_en[i];
        }


        return final_msg;




    }
}

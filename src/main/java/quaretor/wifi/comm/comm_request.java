/*
 * Builds command frames for locks reached over Wi-Fi or through a gateway, stores them as rows of
 * tbWifi_Request, and updates those rows and related tables when replies arrive. Wifi_Comm and
 * Wifi_GetLog_comm take counters from Infos, have DataCredential assemble the payload and
 * CombineWifiComm wrap it with a prefix, type byte, serial, code, length and two CRC bytes, then
 * append the row. SendCommand later gathers rows whose Flag is '0', followed by pending responses
 * from comm_response, into one Downlink array. UpdateDB_WifiRequest and UpdateDB_WifiResponse read
 * replies at fixed hex offsets, change row flags, and hand decrypted payloads to parsers. The
 * public static Data_length is read as the length field of SyncParam frames.
 */
package quaretor.wifi.comm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import quaretor.server.xml.ParamConvert;

import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.lime.MyApp;
import com.melrato.keybutler.ota.model.Downlink;
import com.melrato.keybutler.ota.model.Uplink;
import com.melrato.keybutler.ota.service.PendingRequestService;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.Arrays;

import nfc.api.AccessRight_4byte;
import nfc.api.general_fun.String_Byte;
import nfc.ndk.fun.NDKactivity;

/**
 * Holds only static members, so every method is called on the class and no state belongs to an
 * instance.
 */
public class comm_request {
    /**
     * Two-byte length field used as the frame's DATA_LEN for SyncParam commands, whose payload
     * size is not fixed; being public and static, one array is shared by all callers, and whatever
     * it holds when Wifi_Comm reads it goes into the frame.
     */
    public static byte[] Data_length = new byte[2];

    /**
     * Prefix written at the start of every non-gateway frame; UpdateDB_WifiRequest uses its length
     * to find where the type byte begins.
     */
    private static String DOWN_CMD_PREFIX = "melrato/quaretor";
    /**
     * Prefix for frames whose Comm_mode contains "Gateway"; a stored frame starting with its hex
     * form is parsed with this prefix's length instead.
     */
    private static String DOWN_CMD_PREFIX_Gateway = "melrato/gateway";

    /**
     * One-byte command codes. Each is passed as the frame's DOWN_CMD_CODE and, compared with
     * Arrays.equals, picks the payload builder in DataCredential; its hex form is stored in the
     * CommCode column, which the queries here match as text such as '03'.
     */
    private static byte[] UnlockComm = {0x03};
    private static byte[] GetLogComm = {0x04};
    private static byte[] AddPassComm = {0x05};
    private static byte[] UpdateARComm = {0x06};
    private static byte[] DeleteComm = {0x07};
    private static byte[] CancelUnlockComm = {0x08};
    private static byte[] ScheduleChannelComm = {0x09};
    private static byte[] SyncParamComm = {0x0d};

    /**
     * The push-response branch of UpdateDB_WifiResponse dispatches on the hex forms of three of
     * these codes, 15, 16 and 17, and on 1a.
     */
    private static byte[] SuspendComm = {0x1a};
    private static byte[] Delete2Comm = {0x17};
    private static byte[] AddPass2Comm = {0x15};
    private static byte[] Update2Comm = {0x16};
    private static byte[] Channel2 = {0x19};

    /**
     * Gateway command codes. DeleteLock_Gateway has the same value as UnlockComm, so the code
     * alone cannot tell them apart and DataCredential also checks Comm_mode for "Gateway".
     */
    private static byte[] AddLock_Gateway= {0x02};
    private static byte[] DeleteLock_Gateway= {0x03};

    //search db and send request to server
    public static Downlink[] SendCommand(Context mContext) {

        //request
        Cursor SousrceCursor = Infos.singleton().W_db_Open("Run","select DID_Str, CredentialData, AssignDID from tbWifi_Request where Flag= '0'",null, mContext,true,null,"");
        // Sized to the number of rows whose Flag is '0'; each row becomes one Downlink of its DID,
        // its stored frame as hex, and whether AssignDID is set. Row i always lands in slot i, and
        // both branches below fill the slot, so no entry stays null.
        Downlink [] pending_comm_request = new Downlink[SousrceCursor.getCount()];


        if (SousrceCursor.getCount() > 0) {
            SousrceCursor.moveToFirst();
            for (int i = 0; i < SousrceCursor.getCount(); i++) {
                // Column 1 holds the whole frame stored by Wifi_Comm or Wifi_GetLog_comm, sent as
                // a hex string of two characters per byte.
                String data_str = String_Byte.bytArrayToHex(SousrceCursor.getBlob(1));
                //check if this data should assign new DID to lock
                String Assigned = SousrceCursor.getString(2);
                //check if this is new added command
                if (Assigned !=null && !Assigned.equals(""))
                    pending_comm_request[i] = new Downlink(SousrceCursor.getString(0), data_str, true);
                else
                    pending_comm_request[i] = new Downlink(SousrceCursor.getString(0), data_str, false);

                // Advancing once per pass makes the loop read exactly getCount rows in cursor
                // order.
                SousrceCursor.moveToNext();

            }
        }
        // Closed before the responses are fetched; the Downlinks hold only the strings read out of
        // it.
        SousrceCursor.close();

        //response
        Downlink [] pending_comm_response = comm_response.SendResponse1(mContext);

        int requestQty = pending_comm_request.length;
        int responseQty = pending_comm_response.length;
        // Requests come first, then responses: with 3 pending requests and 2 responses, slots 0 to
        // 2 hold requests and 3 to 4 responses.
        int TotalQty = requestQty + responseQty;

        Downlink [] total_request = new Downlink[TotalQty];

        //append request data
        for(int j =0; j<requestQty; j++)
        {
            total_request[j] = pending_comm_request[j];
        }
        //append response data
        for(int j =0; j<responseQty; j++)
        {
            total_request[j+requestQty] = pending_comm_response[j];
        }

        // An empty result is returned as null, not as a zero-length array, so callers must test
        // for null before reading the length.
        if (TotalQty == 0)
        {
            total_request = null;
        }
        return total_request;
    }

    //when get response from wifi or server
    public static void UpdateDB_WifiRequest(Downlink get_response,Context mContext, boolean IsAbort) {

        // Matches the reply to its tbWifi_Request row by DID and the CommSEQ read from the frame,
        // then changes that row's Flag. SendCommand picks up only Flag '0' rows, so any value
        // written here takes a row out of the send queue. IsAbort is tested before the type byte
        // and wins over it.
        try {
            String DID_Str = get_response.DID;
            // The frame's prefix (as CombineWifiComm wrote it) is skipped. Type is the next byte
            // and the request sequence the 4 after it, read as one int. Data too short throws,
            // and the catch below swallows it, so the database is left unchanged.
            int head = 2 * (get_response.data.startsWith(String_Byte.bytArrayToHex(DOWN_CMD_PREFIX_Gateway.getBytes())) ? DOWN_CMD_PREFIX_Gateway : DOWN_CMD_PREFIX).length();
            // Worked offsets: a 16-character prefix gives head 32, so Type is hex characters 32 to
            // 33 and the sequence characters 34 to 41; a 15-character prefix moves both two
            // characters left.
            String Type = get_response.data.substring(head, head + 2);
            getAgen.getAgent_time(DID_Str, mContext);
            String request_Seq = get_response.data.substring(head + 2, head + 10);
            byte[] request_Seq_byte = String_Byte.HextoByteArray(request_Seq);
            // The four sequence bytes become one int and are turned back into decimal text, the
            // form in which CommSEQ is compared below.
            int request_Seq_int = (int) String_Byte.BytesToInt(new byte[]{request_Seq_byte[0], request_Seq_byte[1], request_Seq_byte[2], request_Seq_byte[3]});

            // On abort the matching row is set to '3' first, then a second update with an empty
            // condition and no parameters is issued on the same table.
            if (IsAbort) {
                ContentValues data_client = new ContentValues();
                data_client.put("Flag", "3");
                String condition_str = "DID_Str= ? and CommSEQ= ?";
                String[] parameter_Str = new String[]{DID_Str, Integer.toString(request_Seq_int)};
                Infos.singleton().W_db_Open("Update", condition_str, parameter_Str, mContext, false, data_client, "tbWifi_Request");

                //abort all other requests
                ContentValues data_client1 = new ContentValues();
                data_client1.put("Flag", "3");
                String condition_str1 = "";
                String[] parameter_Str1 = null;
                Infos.singleton().W_db_Open("Update", condition_str1, parameter_Str1, mContext, false, data_client1, "tbWifi_Request");

            }
            else if (Type.equals("00")) {
                //general response
                ContentValues data_client = new ContentValues();
                data_client.put("Flag", "1");
                // Rows already at '2' or '3' keep their flag, so a general reply cannot overwrite
                // a push result or a cancellation.
                String condition_str = "Flag <> '3' and Flag<> '2' and DID_Str= ? and CommSEQ= ?";
                String[] parameter_Str = new String[]{DID_Str, Integer.toString(request_Seq_int)};
                Infos.singleton().W_db_Open("Update", condition_str, parameter_Str, mContext, false, data_client, "tbWifi_Request");

            } else if (Type.equals("01")) {
                //push response
                get_response.data.substring(36, 38);
                get_response.data.substring(38, 40);

            } else {
                //system message
                ContentValues data_client = new ContentValues();
                // Any type other than 00 and 01 leads to the same empty-condition '3' update as
                // the abort path, without first targeting the matched row.
                data_client.put("Flag", "3");
                String condition_str = "";
                String[] parameter_Str = null;
                Infos.singleton().W_db_Open("Update", condition_str, parameter_Str, mContext, false, data_client, "tbWifi_Request");
            }
        }catch(Exception e)
        {

        }

    }

    //write to local db
    public static void  Wifi_Comm(String DID_Str, String FID_Str, String Comm_mode, long Starttime, long EndTime,password_class Password_data, Context mContext)
    {
        // Records one command for DID_Str: picks the code and fixed length from Comm_mode, builds
        // payload and frame, and appends a row. The row is written even when neither link is
        // ready; SendFlag then carries '1' instead of '0'.
        boolean IsWGaway = false;
        boolean IsWifi = false; //check if single wifi mode
        String SendFlag = "0";
        if (Infos.singleton().IsGatewayPaired(DID_Str) && Infos.singleton().IsGatewaySetup(DID_Str)) IsWGaway = true;
        if (Infos.singleton().IsWifiPaired(DID_Str) && Infos.singleton().IsWifiSetup(DID_Str)) IsWifi = true;
        // Both checks of a link must pass, so a gateway that is paired but not set up counts as
        // absent.
        if (!IsWGaway && !IsWifi) SendFlag = "1";  //no need to send this command if wifi/gateway haven't set up

        // Three counters are taken per command: the frame serial that replies echo back, the admin
        // rolling number that heads the payload, and the lock sequence placed inside it and in the
        // LockSEQ column.
        int current_Seq = Infos.singleton(mContext).getWifiSeqAdd(DID_Str, 1);
        byte[] current_Seq_byte = String_Byte.IntToBytes(current_Seq);
        int current_RollingNO = Infos.singleton(mContext).getAdminRollingNO(DID_Str);
        int current_LockSeq = Infos.singleton(mContext).getAddCommSN(DID_Str,1);

        long current_time = Starttime;
        // A Starttime of 0 means now; EndTime is used as given, 0 included.
        if(current_time == 0)
        {
            current_time =System.currentTimeMillis();
        }

        long end_time = EndTime;
        // Each branch below sets the code and a two-byte length whose high byte stays 0; SyncParam
        // sets only the code here and gets its length after the payload is built.
        byte[]NowComm=null;
        byte []DataLen = null;

        if (Comm_mode.equals("Unlock"))
        {
            NowComm = UnlockComm;
            DataLen = new byte[2];
            DataLen[1]=0x24;//36;
        }
        else if (Comm_mode.equals("UpdateAccess"))
        {
            NowComm = UpdateARComm;
            DataLen = new byte[2];
            DataLen[1]=0x34;//52;
        }
        else if (Comm_mode.equals("DeleteClient"))
        {
            NowComm = DeleteComm;
            DataLen = new byte[2];
            DataLen[1]=0x24;//36;
        }
        else if (Comm_mode.equals("CancelUnlock"))
        {
            NowComm = CancelUnlockComm;
            DataLen = new byte[2];
            DataLen[1]=0x14;//20;
            //should use same command sequence
            //query db if any unlock request waiting in server wait list


            Cursor Seq_Cursor = Infos.singleton().W_db_Open("Run","select LockSEQ from tbWifi_Request where CommCode='03' and DID_Str= ?",new String[]{DID_Str},mContext,true,null,"");
            // The cancel reuses the LockSEQ of the last unlock row the query returns for this DID;
            // with no such row it keeps the sequence just taken above.
            if (Seq_Cursor.getCount() >0)
            {
                Seq_Cursor.moveToLast();
                current_LockSeq = Seq_Cursor.getInt(0);
            }
            //cancel all previous Unlock command
            ContentValues data_db = new ContentValues();
            data_db.put("Flag","3");
            // This update is filtered by DID, so it cancels unlock rows of DID_Str only.
            Infos.singleton().W_db_Open("Update","CommCode='03' and DID_Str= ?",new String[]{DID_Str},mContext,false,data_db,"tbWifi_Request");

            // Closed after the update; its value was already read into current_LockSeq.
            Seq_Cursor.close();

        }
        else if(Comm_mode.equals("ScheduleChannel"))
        {
            NowComm = ScheduleChannelComm;
            DataLen = new byte[2];
            DataLen[1]=0x24;//36;
        }
        else if(Comm_mode.equals("AddPassWord"))
        {
            NowComm = AddPassComm;
            DataLen = new byte[2];
            DataLen[1]=0x54;//84;
        }
        else if (Comm_mode.equals("ClientSuspend"))
        {
            NowComm = SuspendComm;
            DataLen = new byte[2];
            DataLen[1]=0x34;//52;
        }
        else if(Comm_mode.equals("UpdateClient2"))
        {
            NowComm = Update2Comm;
            ParamConvert Xml_Obj = new ParamConvert(mContext);
            // The length depends on IsCodeLock, the same test DataCredential uses to choose the
            // 52-byte or 26-byte access header.
            if (Xml_Obj.IsCodeLock(DID_Str))
            {
                DataLen = new byte[2];
                DataLen[1]=0x64;//100;
            }
            else
            {
                DataLen = new byte[2];
                DataLen[1]=0x44;//68;
            }
        }
        else if(Comm_mode.equals("Delete2"))
        {
            NowComm = Delete2Comm;
            DataLen = new byte[2];
            DataLen[1]=0x34;//52;
        }
        else if (Comm_mode.equals("SyncParam"))
        {
            NowComm = SyncParamComm;
            //dynamic
        }
        else if(Comm_mode.equals("AddPassword2"))
        {
            NowComm = AddPass2Comm;
            ParamConvert Xml_Obj = new ParamConvert(mContext);
            if (Xml_Obj.IsCodeLock(DID_Str))
            {
                DataLen = new byte[2];
                DataLen[1]=0x74;//116;
            }
            else
            {
                DataLen = new byte[2];
                DataLen[1]=0x54;//84;
            }

        }
        else if (Comm_mode.equals("Channel2"))
        {
            NowComm = Channel2;
            DataLen = new byte[2];
            DataLen[1]=0x44;//68;

        }
        else if (Comm_mode.equals("AddLock_Gateway"))
        {
            // Gateway modes contain "Gateway", which later selects the gateway prefix and, in
            // DataCredential, a payload without the rolling number in front.
            DataLen = new byte[2];
            DataLen[1]=32;
            NowComm = AddLock_Gateway;
        }
        else if (Comm_mode.equals("DeleteLock_Gateway"))
        {
            DataLen = new byte[2];
            DataLen[1]=32;
            NowComm = DeleteLock_Gateway;
        }

        //data payload
        String CommCode_str = String_Byte.bytArrayToHex(NowComm);
        //create data payload
        byte[] cre_data = DataCredential(current_RollingNO, current_LockSeq, NowComm, current_time, end_time, DID_Str, FID_Str, Password_data, Comm_mode, mContext);

        //SyncParam command length is not fixed;
        if (Comm_mode.equals("SyncParam"))
        {
            // Data_length is read only after DataCredential has run, so it reflects that shared
            // array at this moment; leaving DataLen null here would make CombineWifiComm fail on
            // DATA_LEN.length.
            DataLen = Data_length;
        }


        //entire command payload
        byte []store_data;
        // Uses contains, not equals, so any mode with "Gateway" in its name takes the gateway
        // prefix. Both frames get a single zero type byte and no status field.
        if (Comm_mode.contains("Gateway"))
        {
            //the command for gateway is different from others.
            store_data = CombineWifiComm(DOWN_CMD_PREFIX_Gateway, new byte[1], current_Seq_byte, null, NowComm, DataLen, cre_data);

        }
        else
        {
            //prefix="melrato/quaretor" for wifi
            store_data = CombineWifiComm(DOWN_CMD_PREFIX, new byte[1], current_Seq_byte, null, NowComm, DataLen, cre_data);
        }
        // With PWD set, the row stores the password as hex, the user name, the access data and
        // both times; the else branch stores empty strings and null access data.
        if(Password_data !=null && Password_data.PWD !=null) {
            String PassWD = String_Byte.bytArrayToHex(Password_data.PWD);
            Infos.singleton().append_tbWifi_Request(DID_Str, FID_Str, current_Seq, CommCode_str, current_RollingNO, current_LockSeq, current_time, store_data, SendFlag, PassWD, Password_data.UserNM,Password_data.Access_Data,current_time,end_time, "tbWifi_Request");
        }
        else {
            Infos.singleton().append_tbWifi_Request(DID_Str, FID_Str, current_Seq, CommCode_str, current_RollingNO, current_LockSeq, current_time, store_data, SendFlag, "", "",null,current_time,end_time, "tbWifi_Request");

                // Commands without a password, except AddLock_Gateway, are marked AssignDID '1' by
                // DID and LockSEQ; SendCommand turns that mark into the third Downlink argument.
                // This update uses MyApp.mContext rather than the context passed in.
                if (!Comm_mode.equals("AddLock_Gateway")) {
                    //mark the command to assign DID
                    ContentValues data = new ContentValues();
                    data.put("AssignDID", "1");
                    // Matching by LockSEQ also marks any other row of this DID with the same
                    // sequence, such as an earlier unlock whose LockSEQ a CancelUnlock reused.
                    String condition_str = "DID_Str= ? and LockSEQ= ?";
                    String[] parameter_Str = new String[]{DID_Str, Integer.toString(current_LockSeq)};
                    Infos.singleton().W_db_Open("Update", condition_str, parameter_Str, MyApp.mContext, false, data, "tbWifi_Request");
                }
        }
    }
    //write to local db
    public static void  Wifi_GetLog_comm(String DID_Str, Context mContext)
    {
        // Queues a request with an empty FID, zero start and end times and a fixed length. Unlike
        // Wifi_Comm it does not check whether a Wi-Fi or gateway link is set up: the row always
        // gets SendFlag '0' and the frame the non-gateway prefix.
        String FID_Str = "";
        int current_Seq = Infos.singleton(mContext).getWifiSeqAdd(DID_Str,1);
        byte[] current_Seq_byte = String_Byte.IntToBytes(current_Seq);
        String CommCode_str = String_Byte.bytArrayToHex(GetLogComm);
        int current_RollingNO = Infos.singleton(mContext).getAdminRollingNO(DID_Str);
        int current_LockSeq = Infos.singleton(mContext).getAddCommSN(DID_Str,1);
        // The row records now, while DataCredential is given 0 for both start and end time.
        long current_time = System.currentTimeMillis();
        byte[] cre_data = DataCredential(current_RollingNO,current_LockSeq,UnlockComm,0,0,DID_Str,FID_Str,null,"",mContext);
        // The frame gets a zero type byte and no status, like the Wi-Fi frames of Wifi_Comm.
        byte [] store_data = CombineWifiComm(DOWN_CMD_PREFIX,new byte[1], current_Seq_byte, null, UnlockComm,new byte[]{0,0x24}, cre_data);
        Infos.singleton().append_tbWifi_Request(DID_Str, FID_Str, current_Seq, CommCode_str, current_RollingNO, current_LockSeq, current_time, store_data, "0","","",null,0L,0L, "tbWifi_Request");
    }


    /**
     * Lays out prefix, type, serial, optional status, code, length and payload back to back, then
     * appends the first two bytes that NDKactivity.CallCRC returns for all of them. Example: a
     * 16-byte prefix, 1 type byte, a 4-byte serial, no status, 1 code byte, 2 length bytes and a
     * 40-byte payload make 64 bytes, and the CRC brings the frame to 66. DATA_LEN is copied as
     * given; nothing checks it against the payload's length.
     */
    public static byte[] CombineWifiComm(String DOWN_CMD_PREFIX,byte[] TYPE,  byte[]DOWN_CMD_SERIAL, byte[]STATUS, byte[]DOWN_CMD_CODE, byte[]DATA_LEN, byte[]DATA_PAYLOAD)
    {

        //prefix+type+serial+status+commcode+length+payload+CRC
        byte prefix_byte[] = DOWN_CMD_PREFIX.getBytes();
        // The prefix is encoded with the platform's default charset; for these ASCII prefixes its
        // byte count equals its character count, which UpdateDB_WifiRequest relies on when it
        // doubles the string length to skip the hex prefix.
        int StatusLength = 0;
        if (STATUS !=null)
            StatusLength = STATUS.length;

        // Every argument except STATUS must be non-null; a null STATUS adds zero bytes.
        byte []Combine_byte = new byte[prefix_byte.length + TYPE.length + DOWN_CMD_SERIAL.length +StatusLength +  DOWN_CMD_CODE.length + DATA_LEN.length + DATA_PAYLOAD.length];

        //prefix
        for(int i=0; i< prefix_byte.length; i++)
        {
            Combine_byte[i] = prefix_byte[i];
        }

        //type
        for(int i=0; i< TYPE.length; i++)
        {
            Combine_byte[i+prefix_byte.length] = TYPE[i];
        }

        //Command Serial Number
        for(int i=0; i< DOWN_CMD_SERIAL.length; i++)
        {
            Combine_byte[i+prefix_byte.length+TYPE.length] = DOWN_CMD_SERIAL[i];
        }

        // Each later offset adds StatusLength, so leaving STATUS out moves code, length and
        // payload left with no gap.
        if (STATUS != null)
        {
            for (int i = 0; i < StatusLength; i++) {
                Combine_byte[i + prefix_byte.length + TYPE.length + DOWN_CMD_SERIAL.length] = STATUS[i];
            }
        }

        //Command
        for(int i=0; i< DOWN_CMD_CODE.length; i++)
        {
            // With a 16-byte prefix, 1 type byte, a 4-byte serial and no status, the code byte
            // sits at index 21, the length bytes at 22 to 23 and the payload from 24.
            Combine_byte[i+prefix_byte.length+TYPE.length+ DOWN_CMD_SERIAL.length+StatusLength] = DOWN_CMD_CODE[i];
        }

        //data length
        for(int i=0; i< DATA_LEN.length; i++)
        {
            Combine_byte[i +prefix_byte.length+TYPE.length+ DOWN_CMD_SERIAL.length+DOWN_CMD_CODE.length+StatusLength] = DATA_LEN[i];
        }

        //data payload
        for(int i=0; i< DATA_PAYLOAD.length; i++)
        {
            Combine_byte[i+prefix_byte.length+TYPE.length+DOWN_CMD_SERIAL.length+DOWN_CMD_CODE.length+ DATA_LEN.length+StatusLength] = DATA_PAYLOAD[i];
        }

        //CRC code generate
        byte[] CRC_Code = NDKactivity.CallCRC(Combine_byte);


        //add CRC2 behind the command
        byte []final_combine_byte = new byte[Combine_byte.length+2];
        // The CRC was computed over the whole combined array, prefix included, and is placed in
        // the two extra bytes after it.
        for(int i=0; i< Combine_byte.length; i++)
        {
            final_combine_byte[i] = Combine_byte[i];
        }

        //add CRC code
        for(int i=0; i< 2; i++)
        {
            final_combine_byte[Combine_byte.length+i] = CRC_Code[i];
        }

        return final_combine_byte;
    }

    /**
     * Picks a payload builder by comparing CommCode with the code fields, passes counters and
     * times as byte arrays, and returns the result with, for non-gateway modes, the 4-byte rolling
     * number in front. Cre_Data, Padding and final_data are null when handed to the builders; each
     * builder's return value becomes final_data.
     */
    public static byte[] DataCredential(int RollingNO, int SEQ_LOCK,byte[]CommCode, long StartTime, long EndTime,String DID_Str,String in_FID_Str,password_class Password,String Comm_mode,Context mContext)
    {
        byte[]Cre_Data = null;
        byte[]Rolling_byte = String_Byte.IntToBytes(RollingNO);
        byte[]SEQ_LOCK_byte = String_Byte.IntToBytes(SEQ_LOCK);
        byte[]CommCode_byte = CommCode;
        // Times arrive in milliseconds and are sent as whole seconds in an int: 5,500 ms becomes
        // 5. Seconds above Integer.MAX_VALUE wrap on the cast.
        byte[]StartTime_byte = String_Byte.IntToBytes((int)(StartTime/1000));
        byte[]EndTime_byte = String_Byte.IntToBytes((int)(EndTime/1000));


        byte[]Padding = null;
        byte[]final_data =null;

        // The gateway's release command shares the unlock's code (03): it has its own builder below.
        if (Arrays.equals(CommCode, UnlockComm) && !Comm_mode.contains("Gateway"))
        {
            // Only the AddPass, UpdateAR, ScheduleChannel, Update2 and AddPass2 branches read
            // Password; the other codes accept a null Password.
            final_data = request_credential.Data_Combine_UnLock(DID_Str, Cre_Data, Padding, Rolling_byte, SEQ_LOCK_byte, CommCode_byte, StartTime_byte, EndTime_byte, final_data,mContext);
        }else if (Arrays.equals(CommCode, GetLogComm))
        {
            final_data = request_credential.Data_Combine_GetLog(DID_Str,Cre_Data ,Padding, Rolling_byte, SEQ_LOCK_byte, CommCode_byte, final_data,mContext);
        }
        else if (Arrays.equals(CommCode, AddPassComm))
        {
            byte[]PWD = Password.PWD;
            // PWD_Len is the array length of PWD as given; the name length passed on is always 16.
            int PWD_Len = PWD.length;
            // The user name goes into a fixed 16-byte field padded with zeros. A name that encodes
            // to more than 16 bytes is cut at 16.
            byte[]Name = new byte[16];
            byte[]Name_temp = Password.UserNM.getBytes();
            for(int i=0;i<Name_temp.length && i<Name.length;i++)
            {
                Name[i] = Name_temp[i];
            }
            String FID_Str = Password.FID_Str;
            byte[]access_data = Password.Access_Data;
            final_data = request_credential.Data_Combine_AddPassWord(DID_Str,Cre_Data,Padding,Rolling_byte,SEQ_LOCK_byte,CommCode_byte,FID_Str,access_data,PWD_Len,PWD,Name.length,Name,final_data,mContext);
        }
        else if (Arrays.equals(CommCode, UpdateARComm))
        {
            byte[]AccessData = Password.Access_Data;
            final_data = request_credential.Data_Combine_UpdateAccess(DID_Str, in_FID_Str, AccessData, Cre_Data, Padding, Rolling_byte, SEQ_LOCK_byte, CommCode_byte,  final_data, mContext);
        }
        else if (Arrays.equals(CommCode, DeleteComm))
        {
            final_data = request_credential.Data_Combine_DeleteClient(DID_Str, in_FID_Str, Cre_Data, Padding, Rolling_byte, SEQ_LOCK_byte, CommCode_byte, final_data, mContext);
        }
        else if (Arrays.equals(CommCode, CancelUnlockComm))
        {
            // The cancel payload carries an expiry of now plus 24 hours in seconds: 86,400,000 ms
            // are added before dividing by 1000.
            int current_time = (int) ((System.currentTimeMillis() + 3600*24*1000)/1000);
            byte[]expire_byte = String_Byte.IntToBytes(current_time);
            final_data = request_credential.Data_Combine_CancelUnlock(DID_Str, expire_byte, Cre_Data, Padding, Rolling_byte, SEQ_LOCK_byte, CommCode_byte,final_data, mContext);
        }
        else if (Arrays.equals(CommCode, ScheduleChannelComm))
        {
            byte[]AccessData = Password.Access_Data;
            final_data =  request_credential.Data_Combine_SchedulChannel(DID_Str, AccessData, Cre_Data, Padding, Rolling_byte, SEQ_LOCK_byte, CommCode_byte,final_data, mContext);
        }
        else if (Arrays.equals(CommCode, SuspendComm))
        {
            final_data = request_credential.Data_Combine_SuspendClient(DID_Str, in_FID_Str, Cre_Data, Padding, Rolling_byte, SEQ_LOCK_byte, CommCode_byte,final_data, mContext);
        }
        else if (Arrays.equals(CommCode, Delete2Comm))
        {
            final_data = request_credential.Data_Combine_DeleteClient2(DID_Str, in_FID_Str, Cre_Data, Padding, Rolling_byte, SEQ_LOCK_byte, CommCode_byte, final_data, mContext);
        }
        else if (Arrays.equals(CommCode, SyncParamComm))
        {
            final_data = request_credential.Data_Combine_SyncParam(DID_Str,in_FID_Str,Cre_Data,Padding,Rolling_byte,SEQ_LOCK_byte,CommCode_byte,final_data,mContext);
        }
        else if (Arrays.equals(CommCode, Update2Comm))
        {
            // Mask and control bytes start at 0xc8 with the second pair at 0. AR_Type "1" sets the
            // first pair to 0xca; AR_Type "2" sets the second pair to 0x04 and keeps the first at
            // 0xc8; any other value, null included, keeps the defaults.
            byte Controlbyte_0 = (byte) 0xc8;
            byte Controlbyte_1 = 0;
            byte Mask_0 = (byte)0xc8;
            byte Mask_1 = 0;

            if (Password.AR_Type != null && Password.AR_Type.equals("1")) {
                Controlbyte_0 = (byte) 0xca;
                Mask_0 = (byte) 0xca;
            } else if (Password.AR_Type != null && Password.AR_Type.equals("2")) {

                Controlbyte_1 = 0x04;
                Mask_1 = 0x04;
            }

            ParamConvert Xml_Obj = new ParamConvert(mContext);

            if (Xml_Obj.IsCodeLock(DID_Str))
            {
                byte[] AR_Portion = Password.Access_Data;
                // Code locks get a 52-byte header: Mask_0, Controlbyte_0, Mask_1, Controlbyte_1,
                // then the first 48 bytes of Access_Data, which must be at least that long.
                byte[] Head_AR = new byte[52];

                Head_AR[0] = Mask_0;
                Head_AR[1] = Controlbyte_0;
                Head_AR[2] = Mask_1;
                Head_AR[3] = Controlbyte_1;

                for (int i = 0; i < 48; i++) {
                    Head_AR[i + 4] = AR_Portion[i];
                }

                String FID_Str = Password.FID_Str;
                byte[] access_data = Password.Access_Data;
                AR_Portion = final_data;
                final_data = request_credential.Data_Combine_Update2(DID_Str, Head_AR, Cre_Data, Padding, Rolling_byte, SEQ_LOCK_byte, CommCode_byte, FID_Str, access_data, AR_Portion, mContext);
            }
            else
            {
                // Other locks get a 26-byte header: the same four bytes, then the first 22 bytes
                // of Access_Data.
                byte[] Head_AR = new byte[26];

                Head_AR[0] = Mask_0;
                Head_AR[1] = Controlbyte_0;
                Head_AR[2] = Mask_1;
                Head_AR[3] = Controlbyte_1;

                for (int i = 0; i < 22; i++) {
                    Head_AR[i + 4] = Password.Access_Data[i];
                }

                String FID_Str = Password.FID_Str;
                byte[] access_data = Password.Access_Data;
                final_data =  request_credential.Data_Combine_Update2_16byte(DID_Str, Head_AR, Cre_Data, Padding, Rolling_byte, SEQ_LOCK_byte, CommCode_byte, FID_Str, access_data, final_data, mContext);

            }

        }

        else if (Arrays.equals(CommCode, AddPass2Comm))
        {

            // AddPass2 builds the same mask and control header as Update2, once in each branch,
            // and adds PWD and a 16-byte zero-padded name cut at 16 bytes.
            ParamConvert Xml_Obj = new ParamConvert(mContext);

            if (Xml_Obj.IsCodeLock(DID_Str))
            {
                byte Controlbyte_0 = (byte) 0xc8;
                byte Controlbyte_1 = 0;
                byte Mask_0 = (byte)0xc8;
                byte Mask_1 = 0;

                byte[]PWD = Password.PWD;
                int PWD_Len = PWD.length;

                if (Password.AR_Type != null && Password.AR_Type.equals("1")) {
                    Controlbyte_0 = (byte) 0xca;
                    Mask_0 = (byte) 0xca;
                } else if (Password.AR_Type != null && Password.AR_Type.equals("2")) {

                    Controlbyte_1 = 0x04;
                    Mask_1 = 0x04;
                }

                byte[] AR_Portion = Password.Access_Data;
                byte[] Head_AR = new byte[52];

                Head_AR[0] = Mask_0;
                Head_AR[1] = Controlbyte_0;
                Head_AR[2] = Mask_1;
                Head_AR[3] = Controlbyte_1;

                for (int i = 0; i < 48; i++) {
                    Head_AR[i + 4] = AR_Portion[i];
                }
                byte[]Name = new byte[16];
                byte[]Name_temp = Password.UserNM.getBytes();
                for(int i=0;i<Name_temp.length && i<Name.length;i++)
                {
                    Name[i] = Name_temp[i];
                }
                String FID_Str = Password.FID_Str;
                byte[]access_data = Password.Access_Data;
                final_data = request_credential.Data_Combine_AddPassWord2(DID_Str,Head_AR,Cre_Data,Padding,Rolling_byte,SEQ_LOCK_byte,CommCode_byte,FID_Str,access_data,PWD_Len,PWD,Name.length,Name,final_data,mContext);
            }
            else
            {
                byte Controlbyte_0 = (byte) 0xc8;
                byte Controlbyte_1 = 0;
                byte Mask_0 = (byte)0xc8;
                byte Mask_1 = 0;

                byte[]PWD = Password.PWD;
                int PWD_Len = PWD.length;

                if (Password.AR_Type != null && Password.AR_Type.equals("1")) {
                    Controlbyte_0 = (byte) 0xca;
                    Mask_0 = (byte) 0xca;
                } else if (Password.AR_Type != null && Password.AR_Type.equals("2")) {

                    Controlbyte_1 = 0x04;
                    Mask_1 = 0x04;
                }
                byte[] Head_AR = new byte[26];

                Head_AR[0] = Mask_0;
                Head_AR[1] = Controlbyte_0;
                Head_AR[2] = Mask_1;
                Head_AR[3] = Controlbyte_1;

                for (int i = 0; i < 22; i++) {
                    Head_AR[i + 4] = Password.Access_Data[i];
                }
                byte[]Name = new byte[16];
                byte[]Name_temp = Password.UserNM.getBytes();
                for(int i=0;i<Name_temp.length && i<Name.length;i++)
                {
                    Name[i] = Name_temp[i];
                }
                String FID_Str = Password.FID_Str;
                byte[]access_data = Password.Access_Data;
                final_data =  request_credential.Data_Combine_AddPassWord2_16byte(DID_Str,Head_AR,Cre_Data,Padding,Rolling_byte,SEQ_LOCK_byte,CommCode_byte, FID_Str,access_data,PWD_Len,PWD,Name.length,Name,final_data,mContext);
            }
        }
        else if(Arrays.equals(CommCode, Channel2))
        {
            // Channel2 takes its access data from the lock's stored channel-mode record, not from
            // Password, and passes an empty FID.
            byte[] AR_Portion = Infos.singleton().getChannelModeAR(DID_Str);
            final_data =  request_credential.Data_Combine_Channel2(DID_Str,Cre_Data,Padding,Rolling_byte,SEQ_LOCK_byte,CommCode_byte,"",AR_Portion,final_data,mContext);
        }
        else if(Arrays.equals(CommCode, AddLock_Gateway))
        {
            //g-add a lock
            final_data =  request_credential.Data_Combine_AddLock_Gateway(DID_Str,Cre_Data,Padding,Rolling_byte,SEQ_LOCK_byte,CommCode_byte,final_data,mContext);
        }
        else if(Arrays.equals(CommCode, DeleteLock_Gateway))
        {
            //g-delete a lock
            final_data =  request_credential.Data_Combine_DeleteLock_Gateway(DID_Str,Cre_Data,Padding,Rolling_byte,SEQ_LOCK_byte,CommCode_byte,final_data,mContext);
        }


        // The shared static temp_AccessData is cleared after every build, whichever branch ran.
        AccessRight_4byte.temp_AccessData = null;
        byte[] withRolling;
        //g-do not add rolling prefix to gateway command
        if (Comm_mode.contains("Gateway")) {
            //add to command
            withRolling = new byte[final_data.length];
            // Gateway payloads are copied unchanged, with no rolling number in front.
            for (int i = 0; i < final_data.length; i ++) {
                withRolling[i] = final_data[i];
            }

        } else {
            //add the rolling number to get the payload
            withRolling = new byte[4 + final_data.length];
            //byte0~3:Rolling Number
            for (int i = 0; i < 4; i++) {
                // Rolling_byte must hold at least four bytes; UpdateDB_WifiResponse compares the
                // first four bytes of a reply with the same stored admin rolling number.
                withRolling[i] = Rolling_byte[i];
            }
            for (int i = 0; i < final_data.length; i ++) {
                withRolling[i + 4] = final_data[i];
            }
        }

        // Example: a 36-byte builder result becomes 40 bytes for Wi-Fi modes and stays 36 bytes
        // for gateway modes.
        return withRolling;
    }



    //on receive response from wifi, update local DB
    public static boolean UpdateDB_WifiResponse(Uplink get_response, Context mContext)
    {

        // Reads an uplink at fixed hex offsets: characters 26 to 27 give the type and 28 to 35 the
        // echoed request sequence. Every path, swallowed exceptions included, returns true, so the
        // result tells the caller nothing about success. A reply whose rolling number differs from
        // the stored admin value is dropped after its header is read.
        try {
            String DID_Str = get_response.DID;
            get_response.data.substring(0, 26);
            getAgen.getAgent_time(DID_Str, mContext);

            String Type = get_response.data.substring(26, 28);
            String request_Seq = get_response.data.substring(28, 36);
            byte[] request_Seq_byte = String_Byte.HextoByteArray(request_Seq);
            int request_Seq_int = (int) String_Byte.BytesToInt(new byte[]{request_Seq_byte[0], request_Seq_byte[1], request_Seq_byte[2], request_Seq_byte[3]});

            //get DID_FID_Key
            byte[] DID_FID_Key = null;
            try {
                // A failed key lookup is printed and leaves the key null; the decrypt calls below
                // then receive null.
                DID_FID_Key = Infos.singleton(mContext).getDID_FID_Key(DID_Str);
            } catch (Exception e) {
                e.printStackTrace();
            }

        if (Type.equals("01")) {
            //push response
            String status = get_response.data.substring(36, 38);
            String CommCode = get_response.data.substring(38, 40);
            // A push reply marks its request '2' only when this DID has no row at Flag '3'; one
            // cancelled row anywhere for the DID leaves the flag as it was.
            String selectQuery = "select CommSEQ from tbWifi_Request where Flag ='3' and DID_Str= ?";
            Cursor Seq_Cursor = Infos.singleton().W_db_Open("Run", selectQuery, new String[]{DID_Str}, mContext, true, null, "");
            ContentValues data_db = new ContentValues();
            if (Seq_Cursor.getCount() ==0) {
                //no cancelled request, set this request to flag 2
                data_db.put("Flag", "2");
                String condition_str1 = "DID_Str= ? and CommSEQ= ?";
                String[] parameter_Str1 = new String[]{DID_Str, Integer.toString(request_Seq_int)};
                Infos.singleton().W_db_Open("Update", condition_str1, parameter_Str1, mContext, false, data_db, "tbWifi_Request");
            }
            Seq_Cursor.close();

            // Characters 40 to 43 are skipped; the log data starts at hex character 44, byte 22 of
            // the frame.
            String LogData = get_response.data.substring(44, get_response.data.length());
            byte[] LogData_byte = String_Byte.HextoByteArray(LogData);
            byte[] Rolling_byte = new byte[4];
            for (int i = 0; i < 4; i++) {
                Rolling_byte[i] = LogData_byte[i];
            }

            int Rolling_int = (int) String_Byte.BytesToInt(new byte[]{Rolling_byte[0], Rolling_byte[1], Rolling_byte[2], Rolling_byte[3]});
            int current_RollingNO = Infos.singleton(mContext).getAdminRollingNO(DID_Str);

            // This flag change has already happened when a rolling mismatch ends processing here;
            // nothing is decrypted.
            if (current_RollingNO != Rolling_int) {
                return true;
            }

            // The encrypted part leaves out the 4 rolling bytes and the last 2 bytes: 70 bytes of
            // log data give 64 bytes to decrypt. Fewer than 6 bytes make the size negative, which
            // throws into the outer catch.
            byte[] Encrypt_Log = new byte[LogData_byte.length - 4 - 2];

            for (int i = 0; i < Encrypt_Log.length; i++) {
                Encrypt_Log[i] = LogData_byte[i + 4];
            }

            byte[] response_data = NDKactivity.CallAesDecrypt(DID_FID_Key, Encrypt_Log);

            // Decrypted AddPassWord reply layout: bytes 0 to 3 rolling number, 4 to 7 lock
            // sequence, 8 command code, 9 to 12 time, 13 SN, 14 to 29 FID.
            if (CommCode.equals("05")) {
                //AddPassWord
                byte[] seq_encrypt = new byte[4];
                byte[] CommandCode = new byte[1];
                byte[] now_time = new byte[4];
                byte[] SN = new byte[1];
                byte[] FID = new byte[16];

                for (int i = 0; i < 4; i++) {
                    Rolling_byte[i] = response_data[i];
                }

                for (int i = 0; i < 4; i++) {
                    seq_encrypt[i] = response_data[i + 4];
                }

                int seq_no_int = (int) String_Byte.BytesToInt(new byte[]{seq_encrypt[0], seq_encrypt[1], seq_encrypt[2], seq_encrypt[3]});
                CommandCode[0] = response_data[8];

                for (int i = 0; i < 4; i++) {
                    now_time[i] = response_data[i + 9];
                }

                SN[0] = response_data[13];

                String SN_Str = String_Byte.bytArrayToHex(SN);

                for (int i = 0; i < 16; i++) {
                    FID[i] = response_data[i + 14];
                }

                String FID_Str = String_Byte.bytArrayToHex(FID);

                if (status.equals("00")) {
                        //add success
                        ContentValues data_db1 = new ContentValues();
                        data_db1.put("UserID", SN);
                        // SN is stored raw as UserID; SN_Str is written only when it is not zero.
                        if (!SN_Str.equals("00") && !SN_Str.equals("0000")) {
                            data_db1.put("SN_Str", SN_Str);
                        }
                        data_db1.put("ClientStatus", "1");
                        // The client row is found by DID and the FID taken from the reply, not
                        // through the request row.
                        Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str, FID_Str}, mContext, false, data_db1, "tbClientList");
                        return true;

                } else {

                    // Status 09 finds the request by the lock sequence from the decrypted reply,
                    // deletes that client's list and access-right rows, and broadcasts
                    // DuplicateCode with the client name. With no matching request the deletes run
                    // with an empty FID; other non-zero statuses change nothing.
                    if (status.equals("09")) {
                        Cursor cursor_wifiRequest = Infos.singleton().W_db_Open("Run", "SELECT FID_Str, ClientNM FROM tbWifi_Request where LockSEQ=? and DID_Str=?", new String[]{Integer.toString(seq_no_int), DID_Str}, mContext, true, null, "");
                        String get_FIS_Str = "";
                        String ClientNM = "";
                        if (cursor_wifiRequest.getCount() > 0) {
                            cursor_wifiRequest.moveToLast();
                            get_FIS_Str = cursor_wifiRequest.getString(0);
                            ClientNM = cursor_wifiRequest.getString(1);
                        }
                        //delete fid in tbClientList

                        String selectQuery1 = "Delete FROM tbClientList where DID_Str= ? and FID_Str= ?";
                        Infos.singleton().W_db_Open("Delete", selectQuery1, new String[]{DID_Str, get_FIS_Str}, mContext, false, null, "");
                        //delete FID result in tbAccessRight
                        selectQuery1 = "Delete FROM tbAccessRight where DID_Str= ? and FID_Str= ?";
                        Infos.singleton().W_db_Open("Delete", selectQuery1, new String[]{DID_Str, get_FIS_Str}, mContext, false, null, "");


                        QuaretorMain_1.UpdateBroadcast("DuplicateCode", ClientNM, mContext);
                    }
                }
            } else if (CommCode.equals("09")) {
                ContentValues data_param = new ContentValues();
                data_param.put("ParamSync", "0");
                // Code 09 clears ParamSync for parameter '03' of this lock, using the application
                // context.
                Infos.singleton().W_db_Open("Update", "DID_Str=? and ParamID_Str= '03'", new String[]{DID_Str}, MyApp.mContext, false, data_param, "tbModalParam");
                return true;
            } else if (CommCode.equals("15")) {
                // Codes 15, 16, 17, 1a and 0d hand status, DID and the decrypted bytes to their
                // own parsers; any other code falls through to the final return.
                Response_Parse_Password2.Response_Pasrse(status, DID_Str, response_data, mContext);
                return true;
            } else if (CommCode.equals("16")) {
                Response_Parse_Update2.Response_Pasrse(status, DID_Str, response_data, mContext);
                return true;
            } else if (CommCode.equals("17")) {
                Response_Parse_Delete2.Response_Pasrse(status, DID_Str, response_data, mContext);
                return true;
            } else if (CommCode.equals("1a")) {
                Response_Parse_ClientSuspend.Response_Pasrse(status, DID_Str, response_data, mContext);
                return true;
            } else if (CommCode.equals("0d")) {
                Response_Parse_ParamSync.Response_Pasrse(status, DID_Str, response_data, mContext);
                return true;
            }

        } else if (Type.equals("00")) {
            //general response
            String CommCode = get_response.data.substring(36, 38);
            // Is08 is true when the lock's stored SN_Str has four characters; it selects 7-byte
            // instead of 6-byte log entries.
            String SN_Str = Infos.singleton().getSN_Str(DID_Str);
            boolean Is08 = false;
            if (SN_Str.length() == 4)
                Is08 = true;

            // The two length bytes go in the low half of a 4-byte array whose high bytes are zero
            // before BytesToInt reads it.
            String DataLength = get_response.data.substring(38, 42);
            byte[] DataLength_byte = String_Byte.HextoByteArray(DataLength);
            byte[] dataLengthBytes = new byte[4];
            dataLengthBytes[2] = DataLength_byte[0];
            dataLengthBytes[3] = DataLength_byte[1];
            int dataLengthInt = (int) String_Byte.BytesToInt(dataLengthBytes);

            // The payload begins at hex character 42: 4 rolling bytes, the encrypted data, then 2
            // trailing bytes that are not decrypted.
            String OriginalData = get_response.data.substring(42, get_response.data.length());
            byte[] OriginalData_byte = String_Byte.HextoByteArray(OriginalData);

            byte[] Rolling_byte = new byte[4];
            //read roll no

            for (int i = 0; i < 4; i++) {
                Rolling_byte[i] = OriginalData_byte[i];
            }

            int Rolling_int = (int) String_Byte.BytesToInt(new byte[]{Rolling_byte[0], Rolling_byte[1], Rolling_byte[2], Rolling_byte[3]});
            int current_RollingNO = Infos.singleton(mContext).getAdminRollingNO(DID_Str);

            if (current_RollingNO != Rolling_int) {
                return true;
            }

            byte[] Encrypt_Data = new byte[OriginalData_byte.length - 4 - 2];

            for (int i = 0; i < Encrypt_Data.length; i++) {
                Encrypt_Data[i] = OriginalData_byte[i + 4];
            }

            byte[] DeData = NDKactivity.CallAesDecrypt(DID_FID_Key, Encrypt_Data);

            // Decrypted log layout: bytes 0 to 3 rolling number, 4 to 7 lock sequence, 8 command,
            // 9 to 12 first log serial, 13 to 14 log length, then the entries from byte 15.
            if (CommCode.equals("01") || CommCode.equals("06")) {
                //log
                byte[] Rolling_Lock = new byte[4];
                byte[] LockSEQ = new byte[4];
                byte[] Command = new byte[1];
                byte[] StartLogSN = new byte[4];
                byte[] Log_length = new byte[2];

                for (int i = 0; i < 4; i++) {
                    Rolling_Lock[i] = DeData[i];
                }
                for (int i = 0; i < 4; i++) {
                    LockSEQ[i] = DeData[i + 4];
                }
                Command[0] = DeData[8];

                for (int i = 0; i < 4; i++) {
                    StartLogSN[i] = DeData[i + 9];
                }
                for (int i = 0; i < 2; i++) {
                    Log_length[i] = DeData[i + 13];
                }


                byte[] logLengthBytes = new byte[4];
                logLengthBytes[2] = Log_length[0];
                logLengthBytes[3] = Log_length[1];

                int Log_length_int = (int) String_Byte.BytesToInt(logLengthBytes);
                // Example: a log length of 42 gives 7 entries of 6 bytes, or 6 entries of 7 bytes
                // when Is08.
                int LogQty = Log_length_int / 6;

                if (Is08)
                    LogQty = Log_length_int / 7;

                // The length comes from the decrypted data itself; a value larger than what
                // follows byte 15 throws into the outer catch.
                byte[] InputLog = new byte[Log_length_int];
                for (int i = 0; i < InputLog.length; i++) {
                    InputLog[i] = DeData[i + 15];
                }

                Log_Response.ParsingLog(Is08, DID_Str, LogQty, StartLogSN, InputLog, get_response, mContext);

                Infos.singleton(mContext).getLockNameByDID(DID_Str);

                int lockSeqInt = (int) String_Byte.BytesToInt(new byte[]{LockSEQ[0], LockSEQ[1], LockSEQ[2], LockSEQ[3]});
                //cancel pending unlock commands
                String selectQuery = "select CommSEQ from tbWifi_Request where CommCode='03' and Flag <>'3' and DID_Str= ?";
                // If any unlock row of this DID is not yet cancelled, the update filters only by
                // DID and code '03', so every unlock row of the DID is set to '3', not just the
                // last one read.
                Cursor Seq_Cursor = Infos.singleton().W_db_Open("Run", selectQuery, new String[]{DID_Str}, mContext, true, null, "");

                if (Seq_Cursor.getCount() > 0) {
                    Seq_Cursor.moveToLast();
                    int CommSEQ_request = Seq_Cursor.getInt(0);
                    //cancellation command

                    ContentValues data_db = new ContentValues();
                    data_db.put("Flag", "3");
                    Infos.singleton().W_db_Open("Update", "DID_Str= ? and CommCode='03'", new String[]{DID_Str}, mContext, false, data_db, "tbWifi_Request");
                }
                Seq_Cursor.close();

                int get_time = get_response.create_date;

                // Once the log is stored and unlocks are cancelled, the reply is acknowledged
                // through comm_response with the echoed request sequence and the uplink's
                // create_date, then PendingRequestService is started.
                comm_response.Uplink_Response(DID_Str,request_Seq_int,get_time,mContext);

                PendingRequestService.start(mContext);
                return true;

            } else if (CommCode.equals("02")) {
                //Parameter Parse
                GetParam_Parse ParamParseObj = new GetParam_Parse(mContext);
                // Codes 02 and 07 go to GetParam_Parse for parameters or clients; other general
                // codes fall through to the final return.
                ParamParseObj.ParamParse(DeData, DID_Str);
                return true;
            } else if (CommCode.equals("07")) {
                //Client Parse
                GetParam_Parse ParamParseObj = new GetParam_Parse(mContext);
                ParamParseObj.ClientParse(DeData, DID_Str);
                return true;
            }

        }
    } catch(Exception e){

        }
        return true;
    }
}

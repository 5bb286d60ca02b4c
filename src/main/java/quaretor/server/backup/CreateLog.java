/*
 * Converts one entry of the collected log table into a BPSLog for backup, writing serial and time
 * as hex text. The FID is filled from the row, or for events 58 and 59 from the matching client
 * row in the database.
 */
package quaretor.server.backup;

import android.content.Context;
import android.database.Cursor;

import com.melrato.quaretor.backup.model.BPSLog;
import com.melrato.ble.lime.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.UUID;

import nfc.api.general_fun.String_Byte;

public class CreateLog {
    private static Context mContext;

    public CreateLog(Context _mContext) {
        mContext = _mContext;
    }

    public BPSLog makeLog(Convert_collect.CollectList getCollectList, int index, int BackupNO) {
        // log structure
        BPSLog Log = new BPSLog();
        // log.sub_SN
        if (getCollectList.tbLog.get(index).Adjust_Flag.equals("1")) {
            // Adjusted entries (flag "1") get a fresh random UUID as sub_SN, so repeated backups
            // of the same row differ; other entries get an empty sub_SN.
            UUID uuid = UUID.randomUUID();
            Log.sub_SN = uuid.toString();
        } else
            Log.sub_SN = "";
        // log.SN
        byte[] LogSN_byte;
        // Negative serials are stored as 0.
        if (getCollectList.tbLog.get(index).LogSN < 0) {
            LogSN_byte = String_Byte.IntToBytes(0);
        } else
            LogSN_byte = String_Byte.IntToBytes(getCollectList.tbLog.get(index).LogSN);
        Log.SN = String_Byte.bytArrayToHex(LogSN_byte);
        // log.adjust_flag
        Log.adjust_flag = getCollectList.tbLog.get(index).Adjust_Flag;
        // log.auto_DID
        Log.auto_DID = getCollectList.tbLog.get(index).DID_Str;
        // log.event
        Log.event = getCollectList.tbLog.get(index).Event;
        // log.FID
        if (getCollectList.tbLog.get(index).FID_Str.length() == 32)
            Log.FID = getCollectList.tbLog.get(index).FID_Str;
        else
            Log.FID = "";
        // For these two events UserNM holds the client serial. The first matching tbClientList row
        // supplies the FID, with event 58 taking its first 16 characters and 59 the last 16.
        // Without a match, the FID set above (the 32-character row value or empty) remains.
        if (Log.event == 58 || Log.event == 59) {
            Log.DID_FID_SN = getCollectList.tbLog.get(index).UserNM;
            Cursor cursor_client = Infos.singleton().W_db_Open("Run",
                    "SELECT FID_Str FROM tbClientList where DID_Str=? and SN_Str=?",
                    new String[]{Log.auto_DID, Log.DID_FID_SN}, MyApp.mContext, true, null, "");
            if (cursor_client.getCount() > 0) {
                cursor_client.moveToFirst();
                String getFID_Str = cursor_client.getString(0);
                if (Log.event == 58)
                    Log.FID = getFID_Str.substring(0, 16);
                else if (Log.event == 59)
                    Log.FID = getFID_Str.substring(16, 32);
            }
            cursor_client.close();
        }
        // EventTime must be a decimal int string, or parseInt throws.
        int get_eventTime = Integer.parseInt(getCollectList.tbLog.get(index).EventTime);
        byte[] time_byte = String_Byte.IntToBytes(get_eventTime);
        // log.time
        Log.time = String_Byte.bytArrayToHex(time_byte);
        return Log;
    }
}

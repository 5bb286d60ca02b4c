package quaretor.server.backup;

import android.content.Context;
import android.database.Cursor;

import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.AccessRight;
import nfc.api.general_fun.String_Byte;

/**
 * Row holder for the tbAccessRight table, filled by reflection during backup and restore.
 */

public class tbAccessRight {
  /**
   * Fields are matched to table columns by exact name and filled in declaration order, so renaming
   * or reordering them changes what db_backup and db_store copy.
   */
  public   String  DB_Trigger;//server ,Compared Last Data,U-> update D->Delete; IN client, Compared its Last Data LastUpdateNO->1, byte=0x31
  String   G_D; // Genie or Dynamic
  String   FID_Str;
  String   DID_Str;
  String   SN_Str;
  String   Week_Str;
  String   Month_Str;
  String   Access_Sync;
  String   SettingStr;

    byte[] WeekMark;
    byte[] MonthMark;
    byte[] SN_Access;
    byte[] TempAccessCode;
    int PatternNO;
    String  ValidTemp;
    String  AccessStatus;
    /**
     * StartTime and EndTime are int here, which is why db_backup sends this table's times through
     * getInt rather than getLong.
     */
    int   StartTime;
    int   StartDate;
    int   Duration;
    int   EndDate;
    int   EndTime;
    /**
     * This (Context) constructor is the one the reflective loaders look up.
     */
    public tbAccessRight(Context context) {
        mContext = context;
    }
    private Context mContext;

    /** Returns the stored access right of the given DID and FID as a hex string. */
    public String GetAccess(String DID_Str,String FID_Str) {
        Cursor cursor_access = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbAccessRight where DID_Str=? and FID_Str= ?", new String[]{DID_Str,FID_Str}, mContext,true, null,"");
        byte[] GetAccess=AccessRight.TransferDB_Access(cursor_access);
        String Access_Str=String_Byte.bytArrayToHex(GetAccess);
        return Access_Str;
    }

}

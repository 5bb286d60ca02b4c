/*
 * Turns one row of a collected device list into backup records for a lock the local user
 * administers. makeLockItemForAdmin fills the admin account from the stored user profile and the
 * admin entry from the device row. It then asks UpdateLockItemForAdmin for the lock record and
 * wraps all three in a LockItem with no client parts. UpdateLockItemForAdmin reads the device row,
 * the first client row with the same DID, and per-DID parameters read through GetParam. When the
 * shared Test_upload_Update.IsDelete flag is set, it stops after the identity and version fields.
 */
package quaretor.server.backup;

import android.content.Context;

import quaretor.param.GetParam;
import quaretor.server.backup.update.Test_upload_Update;
import quaretor.server.time_zone.time_zone_handle;

import com.melrato.quaretor.backup.LockItem;
import com.melrato.quaretor.backup.model.BPSAccount;
import com.melrato.quaretor.backup.model.BPSAdmin;
import com.melrato.quaretor.backup.model.BPSLock;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.Calendar;

import nfc.api.AccessRight_4byte;
import nfc.api.GlobalVar;
import nfc.api.general_fun.Number_Check;
import nfc.api.general_fun.String_Byte;

public class CreateLockAdmin {
    /**
     * Static, so every construction replaces the context used by all instances of this class; the
     * Infos calls that take a context read it from here.
     */
    private static Context mContext;

    public CreateLockAdmin(Context _mContext) {
        mContext = _mContext;
    }

    // return Lock item for admin
    public LockItem makeLockItemForAdmin(Convert_collect.CollectList getCollectList, int index, int BackupNO) {
        // account structure
        BPSAccount admin_account = new BPSAccount();
        // index must name a valid row in tbDeviceList, and BackupNO becomes the item number. The
        // admin account type is fixed at 0, with an empty nick name and code.
        admin_account.email = Infos.singleton().getParamEmail();
        String FID_Str = Infos.singleton(mContext).getFid();
        admin_account.FID = FID_Str;
        admin_account.name = Infos.singleton().getUserName();
        admin_account.nick_name = "";
        admin_account.type = 0;
        admin_account.code = "";
        // get DID
        String DID = getCollectList.tbDeviceList.get(index).DID_Str;
        // admin structure
        BPSAdmin admin = new BPSAdmin();
        admin.auto_DID = DID;
        admin.auto_FID = admin_account.FID;
        admin.DID_FID_Key = getCollectList.tbDeviceList.get(index).getDID_FID_Key(admin.auto_DID);
        // The serial comes from the stored profile keyed by DID, not from the collected lists.
        admin.DID_FID_SN = Infos.singleton().getSN_Str(DID);
        // lock structure
        BPSLock lock = new BPSLock();
        // The lock record is built by the update method below, so both paths share one field
        // mapping, including its IsDelete shortcut.
        lock = UpdateLockItemForAdmin(getCollectList, index, BackupNO);
        LockItem item = new LockItem();
        item.num = BackupNO;
        item.lock = lock;
        item.admin = admin;
        // Client and client account stay null because the local user is the admin of this lock.
        item.client = null;
        item.admin_account = admin_account;
        item.client_account = null;
        return item;
    }

    // update Lock item for admin
    public BPSLock UpdateLockItemForAdmin(Convert_collect.CollectList getCollectList, int index, int BackupNO) {
        // Read once at entry. When true, only DID, the names and the version range are filled, and
        // every later lock field keeps the BPSLock default.
        boolean IsDelete = Test_upload_Update.IsDelete;
        BPSLock lock = new BPSLock();
        // lock.DID
        String DID = getCollectList.tbDeviceList.get(index).DID_Str;
        lock.DID = DID;
        // lock.name
        lock.name = getCollectList.tbDeviceList.get(index).DeviceNM;
        // lock.nick_name
        lock.nick_name = getCollectList.tbDeviceList.get(index).Lock_NickNM;
        // lock.start_version
        lock.start_version = "06";
        // lock.end_version
        lock.end_version = Integer.toString(nfc.api.GlobalVar.nowProtocol);
        // Pads a one-digit protocol number to two characters, e.g. 7 becomes "07" while 12 stays
        // "12"; start_version is fixed at "06".
        if (lock.end_version.length() == 1)
            lock.end_version = '0' + lock.end_version;
        // lock.create_date
        if (!IsDelete) {
            int ClientIndex = -1;
            int i;
            // The first client row whose DID matches wins; later duplicates are ignored.
            for (i = 0; i < getCollectList.tbClientList.size(); i++) {
                if (getCollectList.tbClientList.get(i).DID_Str.equals(lock.DID)) {
                    ClientIndex = i;
                    break;
                }
            }
            if (ClientIndex > -1) {
                // JoinTime is a string of milliseconds, and dividing by 1000 gives seconds, e.g.
                // "5000" gives 5. A non-numeric value makes parseLong throw, and with no matching
                // client row create_date is 0.
                int getJoin_time = (int) (Long.parseLong(getCollectList.tbClientList.get(ClientIndex).JoinTime) / 1000);
                lock.create_date = getJoin_time;
            } else
                lock.create_date = 0;
            // lock.battery_status
            int raw_battery = 4;
            // An empty LowBattery keeps the default raw value 4. A value of "5" is rewritten to
            // "0" in the device row itself, so the caller's list changes too, and is then parsed.
            // Any non-numeric value makes parseInt throw.
            if (!getCollectList.tbDeviceList.get(index).LowBattery.equals("")) {
                if (getCollectList.tbDeviceList.get(index).LowBattery.equals("5"))
                    getCollectList.tbDeviceList.get(index).LowBattery = "0";
                raw_battery = Integer.parseInt(getCollectList.tbDeviceList.get(index).LowBattery);
            }
            lock.battery_status = ConvertMap.LowBattery(raw_battery);
            // lock.battery_updated
            int getBatteryTime = Infos.singleton(mContext).getLog_BatteryEventTime(DID);
            lock.battery_updated = getBatteryTime;
            // lock.firmware_version
            if (getCollectList.tbDeviceList.get(index).FW_Ver.trim().equals(""))
                lock.firmware_version = "0.0.0";
            else
                lock.firmware_version = getCollectList.tbDeviceList.get(index).FW_Ver;
            // lock.last_log_sn
            byte[] LastLogSN = String_Byte.IntToBytes(getCollectList.tbDeviceList.get(index).LogSN);
            // last_log_sn is the hex text of the byte form of the row's LogSN.
            lock.last_log_sn = String_Byte.bytArrayToHex(LastLogSN);
            // lock.mac_address
            String iOS_Mac = ConvertMap.OriginalMAC(getCollectList.tbDeviceList.get(index).OriginalMACID);
            lock.mac_address = iOS_Mac;
            // lock.roll
            lock.roll = getCollectList.tbDeviceList.get(index).RollingNO;
            // lock.country
            time_zone_handle getTimeZone = new time_zone_handle();
            // country is taken from time_zone_handle at backup time, not from the device row.
            lock.country = getTimeZone.getNowTimeZoneID();
            // lock.is_hidden
            if (getCollectList.tbDeviceList.get(index).HideLock != null && getCollectList.tbDeviceList.get(index).HideLock.equals("0"))
                lock.is_hidden = true;
            else
                lock.is_hidden = false;

            // Each GetParam lookup below takes the DID and a two-character code; an empty result
            // is handled as no stored value and replaced by a default or left unassigned.
            GetParam getParam_Obj = new GetParam();
            // lock.is_mute,// ************* 0x00 ************
            String Mute_Str = getParam_Obj.GetValue(DID, "00");
            // Empty values are read as "00", so is_mute is true only for exactly "01".
            if (Mute_Str.equals(""))
                Mute_Str = "00";
            lock.is_mute = Mute_Str.equals("01");
            // lock.is_mute_changed
            lock.is_mute_changed = getParam_Obj.IsSync(DID, "00");
            // lock.is_channel_mode,// ************* 0x03 ************
            String Channel_Str = getParam_Obj.GetValue(DID, "03");
            // Same rule as mute: only "01" turns channel mode on.
            if (Channel_Str.equals(""))
                Channel_Str = "00";
            lock.is_channel_mode = Channel_Str.equals("01");
            // lock.is_channel_mode_changed
            lock.is_channel_mode_changed = getParam_Obj.IsSync(DID, "03");

            // lock.auto_locking_delay,// ************* 0x0A ************
            String auto_locking_delay = getParam_Obj.GetValue(DID, "0a");
            // The value is parsed as decimal, so a stored "10" gives 10, not 16; with nothing
            // stored the delay defaults to 5.
            if (!auto_locking_delay.equals(""))
                lock.auto_locking_delay = Integer.parseInt(getParam_Obj.GetValue(DID, "0a"));
            else
                lock.auto_locking_delay = 5;

            // lock.keypad_illum,// ************* 0x28 ************ // AA BB CC
            String keypad_illum_all = getParam_Obj.GetValue(DID, "28");
            // The value packs three two-character fields, e.g. "010718" gives mode proximity,
            // start 7 and end 18. It needs at least six characters or substring throws, and with
            // nothing stored the three illum fields are not assigned.
            if (keypad_illum_all != null && !keypad_illum_all.equals("")) {
                String Illuminate_head = keypad_illum_all.substring(0 , 2);
                // "02" maps to press; any other head leaves an empty mode.
                if (Illuminate_head.equals("01"))
                    lock.keypad_illum = "proximity";
                else if (Illuminate_head.equals("02"))
                    lock.keypad_illum = "press";
                else
                    lock.keypad_illum = "";
                //lock.keypad_illum_start
                String Illuminate_Start = keypad_illum_all.substring(2,4);
                // A non-numeric start falls back to 0.
                if(!Number_Check.isNumeric(Illuminate_Start))
                    Illuminate_Start = "0";
                lock.keypad_illum_start = Integer.parseInt(Illuminate_Start);
                //lock.keypad_illum_end
                String Illuminate_End = keypad_illum_all.substring(4,6);
                // A non-numeric end falls back to 23.
                if(!Number_Check.isNumeric(Illuminate_End))
                    Illuminate_End = "23";
                // "000000" therefore yields start 0 and end 23. A start that was non-numeric is
                // now "0", not "00", so it does not trigger this rule.
                if (Illuminate_End.equals("00")&&Illuminate_Start.equals("00"))
                    Illuminate_End = "23";
                lock.keypad_illum_end = Integer.parseInt(Illuminate_End);
            }

            // lock.day_lock_out,// ************* 0x0F ************
            byte[] getByte = String_Byte.HextoByteArray(getParam_Obj.GetValue(DID, "0f"));
            // Only the first byte of the stored value is passed to AdminAR, and only the first
            // 4-byte entry of its result is stored; with nothing stored, day_lock_out is empty.
            if(getByte.length >0) {
                AccessRight_4byte AR_Obj = new AccessRight_4byte();

                AccessRight_4byte.temp_AR_4byte AR_Data = AR_Obj.AdminAR(DID, getByte[0]);

                lock.day_lock_out = String_Byte.bytArrayToHex(AR_Data.AR_4byte.get(0));
            } else
                lock.day_lock_out = "";
            // lock.code_free_mode
            String getAR = getParam_Obj.GetValue(DID, "25");
            // A 96-character value is 48 bytes, and bytes 4 through 43 are kept, giving 40 bytes
            // or 80 hex characters.
            if (!getAR.equals("") && getAR.length() == 96) {
                byte[] temp_byte = String_Byte.HextoByteArray(getAR);
                byte[] AR_byte = new byte[40];
                for (int h = 0; h < 40; h++)
                    AR_byte[h] = temp_byte[h + 4];
                getAR = String_Byte.bytArrayToHex(AR_byte);
            }
            // After trimming, only an empty or an 80-character value is kept; any other length,
            // e.g. 50 characters, gives an empty code_free_mode.
            if (getAR.length() != 0 && getAR.length() != 80)
                lock.code_free_mode = "";
            else
                lock.code_free_mode = getAR;

            // lock.is_netcode_mode_changed,// S ************* 0x06 ************
            lock.is_netcode_mode_changed = getParam_Obj.IsSync(DID, "06");// S ************* 0x06 ************
            // lock.netcode_mode
            String NetCodeMode = getParam_Obj.GetValue(DID, "06");
            // netcode_mode is parsed as decimal and left unassigned when nothing is stored.
            if (!NetCodeMode.equals("")) {
                lock.netcode_mode = Integer.parseInt(NetCodeMode);
            }

            // lock.is_code_enabled
            // lock.is_card_enabled
            // lock.is_netcode_enabled
            lock.is_code_enabled = false;
            lock.is_card_enabled = false;
            lock.is_netcode_enabled = false;
            // The first byte of the stored value is a bit mask: bit 0 enables codes, bit 1 cards
            // and bit 2 netcodes, e.g. 0x05 enables code and netcode. All three stay false when
            // nothing is stored.
            String UserMode = getParam_Obj.GetValue(DID, "0d");
            byte[] UserMode_byte = String_Byte.HextoByteArray(UserMode);
            if (UserMode_byte.length > 0) {
                if ((UserMode_byte[0]&1) == 1)
                    lock.is_code_enabled = true;
                if ((UserMode_byte[0]&2) == 2)
                    lock.is_card_enabled = true;
                if ((UserMode_byte[0]&4) == 4)
                    lock.is_netcode_enabled = true;
            }

            // These three flags are true only for exactly "01"; an empty value counts as off.
            lock.is_locking_status_led_enabled = getParam_Obj.GetValue(DID, "30").equals("01");
            lock.is_lock_down_enabled = getParam_Obj.GetValue(DID, "31").equals("01");
            lock.is_cancelling_emergency_open = getParam_Obj.GetValue(DID, "2c").equals("01");
            // Claimed only when Otp1 is exactly "1"; null counts as unclaimed.
            if (getCollectList.tbDeviceList.get(index).Otp1 != null && getCollectList.tbDeviceList.get(index).Otp1.equals("1"))
                lock.is_claimed = true;
            else
                lock.is_claimed = false;
            // Both flags are fixed for every admin backup rather than read from the device.
            lock.is_name_changed = false;
            lock.is_all_clients_inherited = true;
            // lock.dst_use_default
            // lock.dst_enable
            String DST_Enable = getCollectList.tbDeviceList.get(index).DST_Enable;
            // DST_Enable is read as two flags: "2" or "3" clears dst_use_default, and "1" or "3"
            // sets dst_enable. E.g. "3" gives custom rules with DST on, while null gives default
            // rules with DST off.
            if (DST_Enable != null) {
                if (DST_Enable.equals("2") || DST_Enable.equals("3"))
                    lock.dst_use_default = false;
                else
                    lock.dst_use_default = true;
                if (DST_Enable.equals("1") || DST_Enable.equals("3"))
                    lock.dst_enable = true;
                else
                    lock.dst_enable = false;
            } else {
                lock.dst_use_default = true;
                lock.dst_enable = false;
            }
            // DST data: start hour, start time and end time in seconds
            String DST_Data = new GetParam().GetValue(DID, "33");
            // Expects 18 hex characters, i.e. 9 bytes: byte 0 is the start hour, and bytes 1-4 and
            // 5-8 are the start and end times in seconds. A value containing twelve zero
            // characters in a row is skipped, and the DST dates stay unassigned.
            if (DST_Data.length() == 18 && DST_Data != null && !DST_Data.equals("") && !DST_Data.contains("000000000000")) {
                byte[] DST_byte = String_Byte.HextoByteArray(DST_Data);
                int Start_Hr = (int) DST_byte[0];
                // The int results are widened to long before multiplying by 1000, so the
                // millisecond values do not overflow int.
                int StartDate_int = (int) String_Byte.BytesToInt(new byte[]{DST_byte[1], DST_byte[2], DST_byte[3], DST_byte[4]});
                int EndDate_int = (int) String_Byte.BytesToInt(new byte[]{DST_byte[5], DST_byte[6], DST_byte[7], DST_byte[8]});
                long StartDate = (long) StartDate_int * 1000;
                long EndDate = (long) EndDate_int * 1000;
                // Calendar.getInstance uses the device default time zone, so month and day follow
                // local time. Calendar.MONTH is zero-based, with January being 0.
                Calendar calendar_DST = Calendar.getInstance();
                calendar_DST.setTimeInMillis(StartDate);
                lock.dst_start_hour = Start_Hr;
                lock.dst_start_month = calendar_DST.get(Calendar.MONTH);
                lock.dst_start_day = calendar_DST.get(Calendar.DAY_OF_MONTH);
                calendar_DST.setTimeInMillis(EndDate);
                lock.dst_end_month = calendar_DST.get(Calendar.MONTH);
                lock.dst_end_day = calendar_DST.get(Calendar.DAY_OF_MONTH);
            }
        }
        return lock;
    }
}

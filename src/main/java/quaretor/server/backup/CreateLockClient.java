/*
 * Builds backup records for a lock on which the local user is a client. makeLockItemForClient
 * fills the admin account from the device row and the client account from the stored user profile.
 * It then finds the first client, PRC_TID and access-right rows with the lock's DID to set the
 * client's creation date, serial, keys and access rights. Finally it adds a small lock record and
 * wraps everything in a LockItem. UpdateLockItemForClient rebuilds only that lock record, with the
 * same fixed firmware and log serial values.
 */
package quaretor.server.backup;

import android.content.Context;

import quaretor.server.time_zone.time_zone_handle;
import quaretor.server.xml.ParamConvert;

import com.melrato.quaretor.backup.LockItem;
import com.melrato.quaretor.backup.model.BPSAccount;
import com.melrato.quaretor.backup.model.BPSAdmin;
import com.melrato.quaretor.backup.model.BPSClient;
import com.melrato.quaretor.backup.model.BPSLock;
import com.melrato.keybutler.ota.storage.Infos;

import general.ssl.nfc.AESencrypt;

import java.util.Arrays;

import nfc.api.general_fun.String_Byte;

public class CreateLockClient {
    /**
     * Static, so each new instance replaces the context for all instances of this class.
     */
    private static Context mContext;

    public CreateLockClient(Context _mContext) {
        mContext = _mContext;
    }

    // return Lock item for client
    public LockItem makeLockItemForClient(Convert_collect.CollectList getCollectList, int index, int BackupNO) {
        String DID = getCollectList.tbDeviceList.get(index).DID_Str;
        // account structure
        BPSAccount admin_account = new BPSAccount();
        // The admin account takes its FID and name from the device row; its email stays empty and
        // its type is 0.
        admin_account.email = "";
        admin_account.FID = getCollectList.tbDeviceList.get(index).Admin_FID_Str;
        admin_account.name = getCollectList.tbDeviceList.get(index).Administrator;
        admin_account.nick_name = "";
        admin_account.type = 0;

        BPSAccount client_account = new BPSAccount();
        client_account.email = Infos.singleton().getEmail();
        client_account.FID = Infos.singleton(mContext).getFid();
        client_account.name = Infos.singleton().getUserName();
        client_account.nick_name = "";
        client_account.type = 0;
        // admin structure
        BPSAdmin admin = new BPSAdmin();
        admin.auto_DID = DID;
        admin.auto_FID = admin_account.FID;
        // The admin entry in a client backup carries an empty key; the keys are set on the client
        // record instead.
        admin.DID_FID_Key = "";
        // client structure
        BPSClient client = new BPSClient();
        // client.create_date
        int ClientIndex = -1;
        for (int i = 0; i < getCollectList.tbClientList.size(); i++) {
            if (getCollectList.tbClientList.get(i).DID_Str.equals(admin.auto_DID)) {
                ClientIndex = i;
                break;
            }
        }
        boolean IsTID_Key = false;
        // Only the first PRC_TID row with this DID is checked, and IsTID_Key is true only when its
        // Admin_Client is "C".
        for (int i = 0; i < getCollectList.tbPRC_TID.size(); i++) {
            if (getCollectList.tbPRC_TID.get(i).DID_Str.equals(admin.auto_DID)) {
                if (getCollectList.tbPRC_TID.get(i).Admin_Client != null && getCollectList.tbPRC_TID.get(i).Admin_Client.equals("C"))
                    IsTID_Key = true;
                break;
            }
        }

        if (ClientIndex > -1) {
            // JoinTime milliseconds become seconds, e.g. "5000" gives 5. With no client row only
            // create_date (0) is set, and auto_DID, auto_FID, the serial and the keys stay
            // unassigned.
            int getJoin_time = (int) (Long.parseLong(getCollectList.tbClientList.get(ClientIndex).JoinTime) / 1000);
            client.create_date = getJoin_time;
            // client.auto_DID
            client.auto_DID = DID;
            // client.auto_FID
            client.auto_FID = client_account.FID;
            // client.DID_FID_SN
            client.DID_FID_SN = getCollectList.tbClientList.get(ClientIndex).SN_Str;
            // A UserID of three 0xFF bytes clears the serial.
            if (Arrays.equals(getCollectList.tbClientList.get(ClientIndex).UserID, new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF}))
                client.DID_FID_SN = "";
            /*
              DID_TID_Key: with a client TID key it is decrypted from
              DID_Key_RandomSimNO and SDID_FID_Key, otherwise the
              admin DID_FID_Key is used for both keys.
             */
            if (IsTID_Key) {// Client got DID_FID_Key
                // Step1 : Get RandomKey & SKey
                byte[] RandomKey = getCollectList.tbDeviceList.get(index).DID_Key_RandomSimNO;
                byte[] SKey = getCollectList.tbDeviceList.get(index).SDID_FID_Key;

                try {
                    // Step2 : Get DID_FID_Key
                    byte[] DID_FID_Key_byte = AESencrypt.AES_Decrypt(RandomKey, SKey);
                    client.DID_TID_Key = String_Byte.bytArrayToHex(DID_FID_Key_byte);
                    client.DID_FID_Key = "";
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Without a client TID key, the admin DID_FID_Key from the device row fills both
                // key fields.
                client.DID_FID_Key = getCollectList.tbDeviceList.get(index).getDID_FID_Key(admin.auto_DID);
                client.DID_TID_Key = client.DID_FID_Key;
            }
        } else
            client.create_date = 0;
        // client.dec_access_right
        int AccessIndex = -1;
        ParamConvert Xml_Obj = new ParamConvert(mContext);
        // The lock type picks the table: non-code locks read tbAccessRight and code locks read
        // tbAccessRight_4byte. The first row with the DID is used, and with none dec_access_right
        // stays unassigned. GetAccess receives client.auto_FID, which is only set when a client
        // row was found.
        if (!Xml_Obj.IsCodeLock(DID)) {
            for (int i = 0; i < getCollectList.tbAccessRight.size(); i++) {
                if (getCollectList.tbAccessRight.get(i).DID_Str.equals(admin.auto_DID)) {
                    AccessIndex = i;
                    break;
                }
            }
            if (AccessIndex > -1)
                client.dec_access_right = getCollectList.tbAccessRight.get(AccessIndex).GetAccess(DID, client.auto_FID);
        } else {
            for (int i = 0; i < getCollectList.tbAccessRight_4byte.size(); i++) {
                if (getCollectList.tbAccessRight_4byte.get(i).DID_Str.equals(admin.auto_DID)) {
                    AccessIndex = i;
                    break;
                }
            }
            if (AccessIndex > -1)
                client.dec_access_right = getCollectList.tbAccessRight_4byte.get(AccessIndex).GetAccess(DID, client.auto_FID);
        }

        // client.enc_access_right
        int TID_Index = -1;
        for (int i = 0; i < getCollectList.tbPRC_TID.size(); i++) {
            if (getCollectList.tbPRC_TID.get(i).DID_Str.equals(admin.auto_DID)) {
                TID_Index = i;
                break;
            }
        }
        // With no PRC_TID row, enc_access_right stays unassigned. With a row, a null Credential or
        // empty hex falls back to 80 zero bytes, i.e. 160 '0' characters.
        if (TID_Index > -1) {
            if (getCollectList.tbPRC_TID.get(TID_Index).Credential != null)
                client.enc_access_right = String_Byte.bytArrayToHex(getCollectList.tbPRC_TID.get(TID_Index).Credential);
            if (client.enc_access_right == null || (client.enc_access_right != null && client.enc_access_right.equals(""))) {
                byte[] temp_cdoe = new byte[80];
                for (int i = 0; i < 80; i++)
                    temp_cdoe[i] = 0;
                client.enc_access_right = String_Byte.bytArrayToHex(temp_cdoe);
            }
        }
        // client.is_suspended
        String SuspendFlag = ClientIndex > -1 ? getCollectList.tbClientList.get(ClientIndex).SuspendFlag : null;
        // True only for exactly "1"; false when no client row exists.
        if (SuspendFlag != null && SuspendFlag.equals("1"))
            client.is_suspended = true;
        else
            client.is_suspended = false;
        // client.update_access_right
        String AccessSync = ClientIndex > -1 ? getCollectList.tbClientList.get(ClientIndex).AccessSync : null;
        // Same rule as suspension: only "1" marks the access right for update.
        if (AccessSync != null && AccessSync.equals("1"))
            client.update_access_right = true;
        else
            client.update_access_right = false;
        // lock structure
        BPSLock lock = new BPSLock();
        lock.DID = DID;
        // The client lock record uses fixed placeholders for firmware and log serial, takes the
        // name from the stored profile by DID and reuses the client's create date.
        lock.firmware_version = "0.0.0";
        lock.name = Infos.singleton(mContext).getLockNameByDID(DID);
        lock.create_date = client.create_date;
        lock.last_log_sn = "00000000";
        String iOS_Mac = ConvertMap.OriginalMAC(getCollectList.tbDeviceList.get(index).OriginalMACID);
        lock.mac_address = iOS_Mac;
        time_zone_handle getTimeZone = new time_zone_handle();
        lock.country = getTimeZone.getNowTimeZoneID();
        LockItem item = new LockItem();
        item.num = BackupNO;
        item.lock = lock;
        item.admin = admin;
        item.client = client;
        item.admin_account = admin_account;
        item.client_account = client_account;

        return item;
    }

    // update Lock item for client
    public BPSLock UpdateLockItemForClient(Convert_collect.CollectList getCollectList, int index, int BackupNO) {

        // Produces the same lock fields as makeLockItemForClient, looking up the first client row
        // by DID again for create_date, which is 0 when none matches.
        String DID = getCollectList.tbDeviceList.get(index).DID_Str;
        BPSLock lock = new BPSLock();
        // lock.DID
        lock.DID = DID;
        // lock.firmware_version
        lock.firmware_version = "0.0.0";
        // lock.name
        lock.name = Infos.singleton(mContext).getLockNameByDID(DID);
        // lock.create_date
        int ClientIndex = -1;
        for (int i = 0; i < getCollectList.tbClientList.size(); i++) {
            if (getCollectList.tbClientList.get(i).DID_Str.equals(DID)) {
                ClientIndex = i;
                break;
            }
        }
        if (ClientIndex > -1) {
            int getJoin_time = (int) (Long.parseLong(getCollectList.tbClientList.get(ClientIndex).JoinTime) / 1000);
            lock.create_date = getJoin_time;
        } else
            lock.create_date = 0;
        // lock.last_log_sn
        lock.last_log_sn = "00000000";
        // lock.mac_address
        String iOS_Mac = ConvertMap.OriginalMAC(getCollectList.tbDeviceList.get(index).OriginalMACID);
        lock.mac_address = iOS_Mac;
        // lock.country
        time_zone_handle getTimeZone = new time_zone_handle();
        lock.country = getTimeZone.getNowTimeZoneID();
        return lock;
    }
}

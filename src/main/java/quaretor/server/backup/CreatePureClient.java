/*
 * Turns one tbClientList row, with its matching access-right row, into a BPSClient for the backup
 * upload. Callers must handle null, which stands for the user's own row or a row without an FID.
 * Delete records stop after the IDs. Full records add the join time, serial, state flags,
 * temporary credential and an access right taken from the table that matches the lock kind.
 */
package quaretor.server.backup;

import android.content.Context;

import quaretor.server.xml.ParamConvert;

import com.melrato.quaretor.backup.model.BPSClient;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.general_fun.String_Byte;

/**
 * Builds the backup record of one client of a lock this user administers. The user's own client
 * row goes up with its lock (CreateLockClient), so it gives null here.
 */
public class CreatePureClient {
    /**
     * The field is static, so constructing another instance replaces the context every instance
     * uses.
     */
    private static Context mContext;

    public CreatePureClient(Context _mContext) {
        mContext = _mContext;
    }

    // return client item, or null for the user's own row; a delete needs only DID and FID
    public BPSClient makePureClient(Convert_collect.CollectList getCollectList, int index, boolean DeleteClient) {
        tbClientList row = getCollectList.tbClientList.get(index);
        // A row without an FID is skipped just like the user's own row.
        if (row.FID_Str == null || row.FID_Str.equals(Infos.singleton(mContext).getFid()))
            return null;
        String DID = row.DID_Str;
        BPSClient client = new BPSClient();
        client.auto_DID = DID;
        client.auto_FID = row.FID_Str;
        if (DeleteClient)
            return client;
        // client.create_date: JoinTime is in milliseconds
        client.create_date = (int) (Long.parseLong(row.JoinTime) / 1000);
        client.DID_FID_SN = row.SN_Str;
        // The admin holds no key of its clients.
        client.DID_TID_Key = "";
        client.DID_FID_Key = "";
        client.state = ConvertMap.client_status(row.ClientStatus);
        // A null flag counts as off, and only the exact value "1" counts as on.
        client.is_suspended = row.SuspendFlag != null && row.SuspendFlag.equals("1");
        client.update_access_right = row.AccessSync != null && row.AccessSync.equals("1");
        // A restore reads enc_access_right back as the temporary credential; "" when there is none.
        client.enc_access_right = row.temp_Credential != null ? String_Byte.bytArrayToHex(row.temp_Credential) : "";
        // client.dec_access_right and one_time_used, from the access-right table of the lock kind
        ParamConvert Xml_Obj = new ParamConvert(mContext);
        // Code locks keep their access rights in the 4-byte table, and other locks in the standard
        // one.
        if (!Xml_Obj.IsCodeLock(DID)) {
            for (int i = 0; i < getCollectList.tbAccessRight.size(); i++) {
                tbAccessRight ar = getCollectList.tbAccessRight.get(i);
                // The first row matching both DID and FID wins; with no match, dec_access_right
                // and one_time_used keep their defaults.
                if (DID.equals(ar.DID_Str) && client.auto_FID.equals(ar.FID_Str)) {
                    client.dec_access_right = ar.GetAccess(DID, client.auto_FID);
                    client.one_time_used = "1".equals(ar.AccessStatus);
                    break;
                }
            }
        } else {
            for (int i = 0; i < getCollectList.tbAccessRight_4byte.size(); i++) {
                tbAccessRight_4byte ar = getCollectList.tbAccessRight_4byte.get(i);
                if (DID.equals(ar.DID_Str) && client.auto_FID.equals(ar.FID_Str)) {
                    client.dec_access_right = ar.GetAccess(DID, client.auto_FID);
                    client.one_time_used = "1".equals(ar.AccessStatus);
                    break;
                }
            }
        }
        return client;
    }
}

/*
 * Returns a new BPSParameter for one device row. The method reads the row's AutoUnlock and DID but
 * assigns nothing to the object it returns, so the result keeps BPSParameter's defaults.
 */
package quaretor.server.backup;

import android.content.Context;

import com.melrato.quaretor.backup.model.BPSParameter;

public class CreateParameter {
    private static Context mContext;

    public CreateParameter(Context _mContext) {
        mContext = _mContext;
    }

    public BPSParameter makeParameter(Convert_collect.CollectList getCollectList, int index, int BackupNO) {
        // AutoUnlock
        if (getCollectList.tbDeviceList.get(index).AutoUnlock != null)
            getCollectList.tbDeviceList.get(index).AutoUnlock.equals("1");
        // DID
        String did = getCollectList.tbDeviceList.get(index).DID_Str;
        // Parameter
        BPSParameter Parameter = new BPSParameter();
        return Parameter;
    }
}

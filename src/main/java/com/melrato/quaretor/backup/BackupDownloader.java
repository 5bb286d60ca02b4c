/*
 * Downloads a backup one table at a time into sixteen public arrays, where a null array means that
 * table is still pending. Each execute call picks the first still-null field, asks BackupApi for
 * the table named by that array's element class, and parses the JSON reply into the field. A
 * failed download leaves the field null, so the next call retries the same table. getProgress
 * counts filled fields, so once it reports 100 every array has been set.
 */
package com.melrato.quaretor.backup;

import android.content.Context;

import com.melrato.quaretor.backup.model.BPSAccount;
import com.melrato.quaretor.backup.model.BPSAdmin;
import com.melrato.quaretor.backup.model.BPSAutoUnlock;
import com.melrato.quaretor.backup.model.BPSClient;
import com.melrato.quaretor.backup.model.BPSEvent;
import com.melrato.quaretor.backup.model.BPSLatestRollSeq;
import com.melrato.quaretor.backup.model.BPSLatestSnFid;
import com.melrato.quaretor.backup.model.BPSLock;
import com.melrato.quaretor.backup.model.BPSLog;
import com.melrato.quaretor.backup.model.BPSParameter;
import com.melrato.quaretor.backup.model.BPSPropertyInfo;
import com.melrato.quaretor.backup.model.BPSTempKey;
import com.melrato.quaretor.backup.model.OTAEvent;
import com.melrato.quaretor.backup.model.WIFIEvent;
import com.melrato.quaretor.backup.model.WIFIInfo;
import com.melrato.quaretor.backup.model.WIFIRequest;
import com.melrato.keybutler.ota.api.BackupApi;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.Json;

import java.lang.reflect.Field;

public class BackupDownloader {

    /**
     * Each array stays null until its download succeeds. Adding any other field to this class
     * would change both the next-field search and the progress total.
     */
    public BPSLatestRollSeq[] rollSeqs;
    public BPSAdmin[] admins;
    public BPSLatestSnFid[] snFIDs;
    public BPSAccount[] accounts;
    public BPSLock[] locks;
    public BPSLog[] logs;
    public BPSClient[] clients;
    public BPSPropertyInfo[] propertyInfos;
    public BPSTempKey[] tempKeys;
    public BPSAutoUnlock[] autoUnlocks;
    public BPSEvent[] bpsEvents;
    public OTAEvent[] otaEvents;
    public WIFIEvent[] wifiEvents;
    public WIFIInfo[] wifiInfos;
    public WIFIRequest[] wifiRequests;
    public BPSParameter[] params;

    public void execute(Context context) {
        Infos infos = Infos.singleton(context);
        Field field = getNextField();
        // The array's element type names the table, so for locks, of type BPSLock[], the request
        // asks for "BPSLock".
        String class_name = field.getType().getComponentType().getSimpleName();
        ResultWithData<String> result = BackupApi.download(infos.getToken(), class_name);
        // Only a successful reply sets the field; on any other result it stays null and is picked
        // again next call.
        if (result.result == Result.SUCCESS) {
            try {
                field.set(this, Json.toObject(result.data, field.getType()));
            } catch (Exception e) {
                throw new RuntimeException();
            }
        }
    }

    public int getProgress() {
        int n1 = getFinishedFields();
        int n2 = getTotalFields();
        // Integer percentage, truncated: with 16 fields and 5 of them filled, 500 / 16 gives 31.
        int p = (int) (n1 * 100) / n2;
        return p;
    }

    private Field getNextField() {
        try {
            // Returns the first null field in the order getDeclaredFields returns them; that order
            // is the download order.
            for (Field field : getClass().getDeclaredFields()) {
                if (field.get(this) == null) return field;
            }
            return null;
        } catch (Exception e) {
            throw new RuntimeException();
        }
    }

    private int getFinishedFields() {
        try {
            int n = 0;
            for (Field field : getClass().getDeclaredFields()) {
                if (field.get(this) != null) n += 1;
            }
            return n;
        } catch (Exception e) {
            throw new RuntimeException();
        }
    }

    private int getTotalFields() {
        return getClass().getDeclaredFields().length;
    }

}

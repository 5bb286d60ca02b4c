/*
 * Queues backup items in order and sends them all in one upload. create, update, createOrUpdate
 * and delete wrap a model object in a GeneralItem tagged with the operation and the object's
 * simple class name. The marker interface in each parameter limits which model types fit each
 * operation. createLock adds a ready-made LockItem. execute does not empty the queue; clearItems
 * does that.
 */
package com.melrato.quaretor.backup;

import android.content.Context;

import com.melrato.keybutler.ota.api.BackupApi;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.service.PendingRequestService;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackupUploader {

    private static final int VERSION = 1;

    private Context mContext;
    private boolean mStopIfError;
    private boolean mWithPendingRequest;

    /**
     * Kept in the order items were added and sent as the "items" list.
     */
    public List<Item> mItems;

    public BackupUploader(Context context, boolean stopIfError, boolean withPendingRequest) {
        this.mContext = context;
        this.mStopIfError = stopIfError;
        this.mWithPendingRequest = withPendingRequest;
        this.mItems = new ArrayList<>();
    }

    public void create(Creatable fields, int num) {
        GeneralItem item = toGeneralItem(fields, num, "create");
        mItems.add(item);
    }

    public void update(Updatable fields, int num) {
        GeneralItem item = toGeneralItem(fields, num, "update");
        mItems.add(item);
    }

    public void createOrUpdate(CreateOrUpdatable fields, int num) {
        GeneralItem item = toGeneralItem(fields, num, "createOrUpdate");
        mItems.add(item);
    }

    public void delete(Deletable fields, int num) {
        GeneralItem item = toGeneralItem(fields, num, "delete");
        mItems.add(item);
    }

    public void createLock(LockItem item) {
        mItems.add(item);
    }

    public ResultWithData<BackupResult[]> execute() {
        // The pending-request service is started only when the flag is set and at least one
        // request is queued; the upload below runs in either case.
        if (mWithPendingRequest && OTABackupManager.remainingPendingRequestCount() > 0) {
            PendingRequestService.start(mContext);
        }
        String token = Infos.singleton(mContext).getToken();
        return BackupApi.upload(token, toRequestData());
    }

    public void clearItems() {
        // Replaces the list instead of clearing it, so a list taken from mItems earlier keeps its
        // items.
        this.mItems = new ArrayList<>();
    }

    /**
     * Upload payload: the queued items, the format VERSION and whether the server should stop at
     * the first error.
     */
    private Map<String, Object> toRequestData() {
        Map<String, Object> data = new HashMap<>();
        data.put("items", mItems);
        data.put("version", VERSION);
        data.put("stop_if_error", mStopIfError);
        return data;
    }

    private GeneralItem toGeneralItem(Object fields, int num, String op) {
        GeneralItem item = new GeneralItem();
        item.op = op;
        item.num = num;
        // Uses the runtime class, so a BPSClient passed as CreateOrUpdatable is sent as
        // "BPSClient".
        item.class_name = fields.getClass().getSimpleName();
        item.fields = fields;
        return item;
    }

}

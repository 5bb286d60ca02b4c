/*
 * Turns rows from local tables into backup items and uploads them in batches. Start reads each
 * table through db_backup.getData. Then combine_Send queues lock, auto-unlock, account, client,
 * rolling-sequence, serial/FID, property, temp-key, Wi-Fi and log items into the static uploader
 * up, each with a number from Infos.getBackupNO_Add. getDeleteList instead reads the _Trigger
 * tables and queues deletions. Partition_Count sends one slice of up to SendMaxQty items per call,
 * tracked by send_index. When the queue is drained, Up_CheckRemianPending sends whatever
 * OTABackupManager still reports, or ends the run with UpDone; all state is static, so every
 * instance shares it.
 */
package quaretor.server.backup.update;

import android.content.Context;

import quaretor.server.backup.db_backup;
import quaretor.server.login_out.login_backup;

import com.melrato.quaretor.backup.BackupUploader;
import com.melrato.quaretor.backup.LockItem;
import com.melrato.quaretor.backup.OTABackupManager;
import com.melrato.quaretor.backup.model.BPSAccount;
import com.melrato.quaretor.backup.model.BPSAutoUnlock;
import com.melrato.quaretor.backup.model.BPSClient;
import com.melrato.quaretor.backup.model.BPSLatestRollSeq;
import com.melrato.quaretor.backup.model.BPSLatestSnFid;
import com.melrato.quaretor.backup.model.BPSLock;
import com.melrato.quaretor.backup.model.BPSLog;
import com.melrato.quaretor.backup.model.BPSPropertyInfo;
import com.melrato.quaretor.backup.model.BPSTempKey;
import com.melrato.quaretor.backup.model.WIFIInfo;
import com.melrato.quaretor.backup.model.WIFIRequest;
import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.PersonalSetting;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.Date;

import nfc.api.TransferDB;
import nfc.api.TransferDB_Trigger;
import nfc.api.general_fun.file_stream;

import static quaretor.server.backup.Convert_collect.get_CollectList;

public class Test_upload_Update
{
    /**
     * Static even though the constructor sets it, so the context from the most recently built
     * instance is the one every instance uses.
     */
    private static Context mContext;
    /**
     * Replaced by each Start or getDeleteList call; Partition_Count and Up_CheckRemianPending send
     * through this object, so one of those two must have run first.
     */
    public static db_backup new_test;
    /**
     * Read by combine_Send for the first batch; UpDone performs a logout if either this field or
     * its own parameter is true.
     */
    public static boolean IsLogout = false;
    public static boolean IsDelete = false;
    private static int pending_cycle = 0;
    private static int event_cycle = 0;
    private static boolean stopIfError = false;
    /**
     * Shared queue: every Up_* builder and getDeleteList append to it, Partition_Count reads it by
     * index, and Up_CheckRemianPending swaps in a fresh uploader.
     */
    private static BackupUploader up = new BackupUploader(mContext,stopIfError, IsLogout);
    /**
     * Index in up.mItems of the first item not yet passed to NetConnect; it grows by one batch per
     * Partition_Count call and goes back to 0 once the queue is drained.
     */
    private static int send_index = 0;
    /**
     * Largest number of items put into one uploader for a single NetConnect call.
     */
    private static int SendMaxQty = 50;

    public Test_upload_Update(Context context)
    {
        // Writes the static field through this, so building a second instance also changes the
        // context seen by the first.
        this.mContext = context;
    }

    /**
     * UpdateType is accepted but every run reads the same fixed set of tables.
     */
    public void Start(String UpdateType)
    {
        try
        {
            IsDelete = false;
            String s = "";
            // A fresh db_backup for each run; the same object later does the sending in
            // Partition_Count and Up_CheckRemianPending.
            new_test = new db_backup(mContext);
            new_test.getData("tbParam", "tbParam", s);
            new_test.getData("tbSecurity", "tbSecurity", s);
            new_test.getData("tbDeviceList", "tbDeviceList", s);
            new_test.getData("tbClientList", "tbClientList", s);
            // The log rows come from tbLog_Trigger under the name tbLog, while every other table
            // here is read under its own name.
            new_test.getData("tbLog_Trigger", "tbLog", s);
            new_test.getData("tbNewSeqNO", "tbNewSeqNO", s);
            new_test.getData("tbPRC_TID", "tbPRC_TID", s);
            new_test.getData("tbDeleteList", "tbDeleteList", s);
            new_test.getData("tbModalParam", "tbModalParam", s);
            new_test.getData("tbAccessRight", "tbAccessRight", s);
            new_test.getData("tbAccessRight_4byte", "tbAccessRight_4byte", s);
            new_test.getData("tbtemp_DeviceList", "tbtemp_DeviceList", s);
            new_test.getData("tbWifi_Request","tbWifi_Request", s);
            new_test.getData("tbWifi_Response","tbWifi_Response", s);
            // Reached only if every read above returned normally.
            combine_Send();
        }
        catch(IllegalAccessException e)
        {
            // Either caught exception only appends a marker line to true_false.txt; nothing is
            // queued or sent, and UpDone is not called, so the MyApp backup flags stay as they
            // were.
            file_stream.writeText_continue("Info","true_false.txt", "Start_excpet: \n",true);
        }
        catch(IllegalArgumentException e)
        {
            file_stream.writeText_continue("Info","true_false.txt", "Start_2_excpet: \n",true);
        }
    }

    /**
     * Queues deletions for locks, clients and temp keys read from the _Trigger copies of the
     * tables; it only adds to up and sends nothing, so the items go out when Partition_Count next
     * runs.
     */
    public void getDeleteList()
    {
        try
        {
            IsDelete = true;
            int BackupNO;
            TransferDB_Trigger delete_db = new TransferDB_Trigger(mContext);
            delete_db.ScrrenTable();
            // Suffix added to each source name: for example tbDeviceList is read from
            // tbDeviceList_Trigger, while the second argument keeps the plain name.
            String end_Str = "_Trigger";
            new_test = new db_backup(mContext);
            new_test.getData("tbDeviceList"+end_Str, "tbDeviceList", "");
            new_test.getData("tbClientList" +end_Str, "tbClientList", "");
            new_test.getData("tbNewSeqNO" +end_Str, "tbNewSeqNO", "");
            new_test.getData("tbPRC_TID" +end_Str, "tbPRC_TID", "");
            new_test.getData("tbDeleteList" +end_Str, "tbDeleteList", "");
            new_test.getData("tbModalParam" +end_Str, "tbModalParam", "");
            new_test.getData("tbAccessRight" +end_Str, "tbAccessRight", "");
            new_test.getData("tbAccessRight_4byte" +end_Str, "tbAccessRight_4byte", "");
            new_test.getData("tbtemp_DeviceList" +end_Str, "tbtemp_DeviceList", "");
            new_test.getData("tbWifi_Request" +end_Str, "tbWifi_Request", "");

            // Every device row gets a deletion, whatever its DB_Trigger or serial, and each one
            // draws a new backup number.
            for (int i = 0; i < get_CollectList.tbDeviceList.size(); i++) {
                BackupNO = Infos.singleton(mContext).getBackupNO_Add();

                BPSLock lockItem = new_test.UpdateLock(get_CollectList, i, BackupNO);
                up.delete(lockItem, BackupNO);
            }

            for (int i = 0; i < get_CollectList.tbClientList.size(); i++) {
                // Clients with serial 00 or 0000 are skipped, the same rule Up_Client uses when
                // creating them; a null item is also skipped, and then no backup number is drawn.
                if (!get_CollectList.tbClientList.get(i).SN_Str.equals("00") && !get_CollectList.tbClientList.get(i).SN_Str.equals("0000")) {
                    BPSClient ClientItem = new_test.CreatePureClient(get_CollectList, i, true);
                    if (ClientItem != null) {
                        BackupNO = Infos.singleton(mContext).getBackupNO_Add();
                        up.delete(ClientItem, BackupNO);
                    }
                }
            }

             // Every temp-key row is deleted, unlike Up_TempKey, which only creates rows whose
             // FID_Str is empty.
             for (int i = 0; i < get_CollectList.tbPRC_TID.size(); i++) {
                 BackupNO = Infos.singleton(mContext).getBackupNO_Add();
                 BPSTempKey TempKeyItem = new_test.CreateTID_Key(get_CollectList, i, BackupNO);
                 up.delete(TempKeyItem, BackupNO);
             }

      }catch(IllegalAccessException e)
        {
            file_stream.writeText_continue("Info","true_false.txt", "delete_excpet: \n",true);

        }
        catch(IllegalArgumentException e)
        {
            file_stream.writeText_continue("Info","true_false.txt", "delete_2_excpet: \n",true);
        }
    }



    /**
     * Queues each item type in a fixed order and appends timestamps to UpTime.txt after some
     * steps. Up_Log runs last, so log items sit at the tail of up and go out in the final batches.
     */
    public void combine_Send()
    {

        Up_Lock();
        file_stream.writeText_continue("Info", "UpTime.txt", "After Up_Lock(): " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        Up_AutoUnlock();
        Up_Account();
        Up_Client();
        file_stream.writeText_continue("Info", "UpTime.txt", "After Up_Client(): " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        Up_Rolling();
        Up_LastSN_FID();
        Up_PropertyInfo();
        file_stream.writeText_continue("Info", "UpTime.txt", "After Up_PropertyInfo(): " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        Up_TempKey();
        file_stream.writeText_continue("Info", "UpTime.txt", "After Up_TempKey(): " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        Up_WifiInfo();
        file_stream.writeText_continue("Info", "UpTime.txt", "After Up_WifiInfo(): " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        Up_WifiRequest();
        file_stream.writeText_continue("Info", "UpTime.txt", "After Up_WifiRequest(): " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        Up_Log();
        file_stream.writeText_continue("Info", "UpTime.txt", "After combine_Send: " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);

        // Sends only the first batch, passing the static IsLogout and IsException false; a queue
        // longer than SendMaxQty needs further Partition_Count calls to drain it.
        Partition_Count("", IsLogout,false);

    }

    // Sends the queued items in batches of at most SendMaxQty; once all are sent, checks for remaining backups
    public void Partition_Count(String Type, boolean IsLogout, boolean IsException)
    {
        int nowSize;
        // A new uploader per batch gets references to items already in up; up itself is never
        // trimmed, so send_index alone records what has been sent.
        BackupUploader get_up = new BackupUploader(mContext, false, IsLogout);
        // With 120 queued items, calls send items 0–49, then 50–99, then the short batch 100–119;
        // the fourth call finds nowSize 0 and moves on to the leftover check.
        nowSize = up.mItems.size() - send_index;
        if (nowSize > 0) {
            if (nowSize >= SendMaxQty) {
                for (int i = send_index; i < (send_index + SendMaxQty); i++) {
                        get_up.mItems.add(up.mItems.get(i));
                    // NetConnect runs once per slice, after its last item has been added, never
                    // partway through.
                    if (i == (send_index + SendMaxQty-1))
                    {
                        new_test.NetConnect(get_up, "Continue", IsLogout, null);
                    }
                }
                send_index = send_index + SendMaxQty;
            }
            else
            {
                for (int i = send_index; i < up.mItems.size(); i++)
                {
                    get_up.mItems.add(up.mItems.get(i));
                    if (i == up.mItems.size()-1)
                    {
                        new_test.NetConnect(get_up, "Continue", IsLogout, null);
                    }
                }
                // Jumps to the end of the queue, so the next call finds nothing left and takes the
                // else branch.
                send_index = up.mItems.size();
            }
        }
        else
        {
            file_stream.writeText_continue("Info", "UpTime.txt", "After Partition_Count, mydata: " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
            // Reset before the leftover check so the next run indexes its queue from the start.
            send_index = 0;
            Up_CheckRemianPending(IsException, IsLogout);
        }

    }

    /**
     * For each device row with a non-empty DB_Trigger, queues an update, preceded by a createLock
     * when DB_Trigger is I. Serial 00 or 0000 uses the CreateLock/UpdateLock builders, any other
     * serial the _Client builders.
     */
    public void Up_Lock()
    {
        boolean IsNewLock;
        int BackupNO;
        for (int i = 0; i < get_CollectList.tbDeviceList.size(); i++)
        {
            if (get_CollectList.tbDeviceList.get(i).DB_Trigger != null && !get_CollectList.tbDeviceList.get(i).DB_Trigger.equals(""))
            {
                IsNewLock = false;
                if (get_CollectList.tbDeviceList.get(i).DB_Trigger != null && get_CollectList.tbDeviceList.get(i).DB_Trigger.equals("I")) {
                    IsNewLock = true;
                }
                if (get_CollectList.tbDeviceList.get(i).SN_Str.equals("00")||get_CollectList.tbDeviceList.get(i).SN_Str.equals("0000"))
                {
                    if(IsNewLock)
                    {
                        // A new lock therefore draws two backup numbers: one for the create and
                        // one for the update that follows.
                        BackupNO = Infos.singleton(mContext).getBackupNO_Add();
                        LockItem lockItem =  new_test.CreateLock(get_CollectList,i, BackupNO);
                        up.createLock(lockItem);
                    }
                    BackupNO = Infos.singleton(mContext).getBackupNO_Add();
                    BPSLock lockItem =  new_test.UpdateLock(get_CollectList,i, BackupNO);
                    up.update(lockItem, BackupNO);
                }
                else
                {
                    if (IsNewLock) {
                        BackupNO = Infos.singleton(mContext).getBackupNO_Add();
                        LockItem lockItem = new_test.CreateLockClient(get_CollectList, i, BackupNO);
                        up.createLock(lockItem);
                    }
                    BackupNO = Infos.singleton(mContext).getBackupNO_Add();
                    BPSLock lockItem = new_test.UpdateLock_Client(get_CollectList,i, BackupNO);
                    up.update(lockItem, BackupNO);
                }
            }
        }
    }


    /**
     * One auto-unlock item per device row with a non-empty DB_Trigger, whatever its serial.
     */
    public void Up_AutoUnlock()
    {
        int BackupNO;
        for (int i = 0; i < get_CollectList.tbDeviceList.size(); i++) {
            if (get_CollectList.tbDeviceList.get(i).DB_Trigger != null && !get_CollectList.tbDeviceList.get(i).DB_Trigger.equals("")) {
                BackupNO = Infos.singleton(mContext).getBackupNO_Add();
                BPSAutoUnlock AutoUnlockItem = new_test.CreateAutoUnlock(get_CollectList,i, BackupNO);
                up.createOrUpdate(AutoUnlockItem, BackupNO);
            }
        }
    }

    /**
     * One account item per client row with a non-empty DB_Trigger; unlike Up_Client it does not
     * skip serials 00 and 0000.
     */
    public void Up_Account()
    {
        int BackupNO;
        for (int i = 0; i < get_CollectList.tbClientList.size(); i++)
        {
            if (get_CollectList.tbClientList.get(i).DB_Trigger != null && !get_CollectList.tbClientList.get(i).DB_Trigger.equals("")) {
                BackupNO = Infos.singleton(mContext).getBackupNO_Add();
                BPSAccount AccountItem = new_test.CreateAccount(get_CollectList, i, BackupNO );
                up.createOrUpdate(AccountItem, BackupNO);
            }
        }
    }

    public void Up_Client()
    {
        int BackupNO;
        for(int i=0;i<get_CollectList.tbClientList.size();i++)
        {
            if (     get_CollectList.tbClientList.get(i).DB_Trigger != null
                    && !get_CollectList.tbClientList.get(i).DB_Trigger.equals("")
                    && !get_CollectList.tbClientList.get(i).SN_Str.equals("00")
                    && !get_CollectList.tbClientList.get(i).SN_Str.equals("0000"))
            {
                BPSClient ClientItem = new_test.CreatePureClient(get_CollectList, i, false);
                // A backup number is drawn only when the builder returns an item, so skipped rows
                // do not use one up.
                if (ClientItem != null) {
                    BackupNO = Infos.singleton(mContext).getBackupNO_Add();
                    up.createOrUpdate(ClientItem, BackupNO);
                }
            }

        }
    }
    /**
     * Queues rolling-sequence items from three lists, each with a tag matching the list that index
     * i came from: device rows with serial 00 or 0000, client rows with any other serial, and
     * every tbNewSeqNO row with a non-empty DB_Trigger.
     */
    public void Up_Rolling()
    {
        int BackupNO;
        for(int i=0;i<get_CollectList.tbDeviceList.size();i++) {
            if ( get_CollectList.tbDeviceList.get(i).DB_Trigger != null
                    && !get_CollectList.tbDeviceList.get(i).DB_Trigger.equals("")
                    &&(get_CollectList.tbDeviceList.get(i).SN_Str.equals("00")||get_CollectList.tbDeviceList.get(i).SN_Str.equals("0000")))
            {
                        BackupNO = Infos.singleton(mContext).getBackupNO_Add();
                        BPSLatestRollSeq RollingItem = new_test.CreateRolling(get_CollectList,i, BackupNO, "DeviceList");
                        up.createOrUpdate(RollingItem, BackupNO);
            }
        }
        for(int i=0;i<get_CollectList.tbClientList.size();i++) {
            if ( get_CollectList.tbClientList.get(i).DB_Trigger != null
                    && !get_CollectList.tbClientList.get(i).DB_Trigger.equals("")
                    && !get_CollectList.tbClientList.get(i).SN_Str.equals("00")
                    && !get_CollectList.tbClientList.get(i).SN_Str.equals("0000"))
            {
                        BackupNO = Infos.singleton(mContext).getBackupNO_Add();
                        BPSLatestRollSeq RollingItem = new_test.CreateRolling(get_CollectList,i, BackupNO, "ClientList");
                        up.createOrUpdate(RollingItem, BackupNO);
            }
            }
        for(int i=0;i<get_CollectList.tbNewSeqNO.size();i++) {
            if ( get_CollectList.tbNewSeqNO.get(i).DB_Trigger != null
                    && !get_CollectList.tbNewSeqNO.get(i).DB_Trigger.equals("")){
                        BackupNO = Infos.singleton(mContext).getBackupNO_Add();
                        BPSLatestRollSeq RollingItem = new_test.CreateRolling(get_CollectList,i, BackupNO, "NewSeqNO");
                        up.createOrUpdate(RollingItem, BackupNO);
            }
        }

    }

    /**
     * Covers rows with a non-empty DB_Trigger from tbDeleteList and from tbClientList, each tagged
     * with its list name; client rows are not filtered by serial here.
     */
    public void Up_LastSN_FID()
    {
        int BackupNO;
        for(int i=0;i<get_CollectList.tbDeleteList.size();i++) {
            if ( get_CollectList.tbDeleteList.get(i).DB_Trigger != null
                    && !get_CollectList.tbDeleteList.get(i).DB_Trigger.equals("")){
                        BackupNO = Infos.singleton(mContext).getBackupNO_Add();
                        BPSLatestSnFid BPSLatestSnFidItem = new_test.CreateBPSLatestSnFid(get_CollectList,i, BackupNO, "DeleteList");
                        up.createOrUpdate(BPSLatestSnFidItem, BackupNO);
            }
        }
        for(int i=0;i<get_CollectList.tbClientList.size();i++) {
            if ( get_CollectList.tbClientList.get(i).DB_Trigger != null
                    && !get_CollectList.tbClientList.get(i).DB_Trigger.equals("")){
                        BackupNO = Infos.singleton(mContext).getBackupNO_Add();
                        BPSLatestSnFid BPSLatestSnFidItem = new_test.CreateBPSLatestSnFid(get_CollectList,i, BackupNO, "ClientList");
                        up.createOrUpdate(BPSLatestSnFidItem, BackupNO);
            }
        }
    }

    public void Up_PropertyInfo()
    {
        int BackupNO;
        for(int i=0;i<get_CollectList.tbModalParam.size();i++) {
            if ( get_CollectList.tbModalParam.get(i).DB_Trigger != null
                    && !get_CollectList.tbModalParam.get(i).DB_Trigger.equals("")){
                        // The number is drawn before CreateProperty, so a row that yields null
                        // still uses one up.
                        BackupNO = Infos.singleton(mContext).getBackupNO_Add();

                        BPSPropertyInfo PropertyItem = new_test.CreateProperty(get_CollectList,i, BackupNO);
                        if (PropertyItem != null) {
                            up.createOrUpdate(PropertyItem, BackupNO);
                    }
            }
        }
    }

    /**
     * Only rows with a non-empty DB_Trigger and a non-null, empty FID_Str are queued, and they go
     * through create rather than createOrUpdate.
     */
    public void Up_TempKey()
    {
        int BackupNO;
        for(int i=0;i<get_CollectList.tbPRC_TID.size();i++) {
            if ( get_CollectList.tbPRC_TID.get(i).DB_Trigger != null
                    && !get_CollectList.tbPRC_TID.get(i).DB_Trigger.equals("")
                    && get_CollectList.tbPRC_TID.get(i).FID_Str != null
                    && get_CollectList.tbPRC_TID.get(i).FID_Str.equals("")) {
                        BackupNO = Infos.singleton(mContext).getBackupNO_Add();
                        BPSTempKey TempKeyItem = new_test.CreateTID_Key(get_CollectList, i, BackupNO );
                        up.create(TempKeyItem, BackupNO);
            }
        }
    }

    /**
     * Ignores DB_Trigger, so every device row is queued on every run.
     */
    public void Up_WifiInfo()
    {
        int BackupNO;
        for (int i = 0; i < get_CollectList.tbDeviceList.size(); i++)
        {
            BackupNO = Infos.singleton(mContext).getBackupNO_Add();
            WIFIInfo WIFIInfoItem = new_test.CreateWifiInfo(get_CollectList,i,BackupNO);
            up.createOrUpdate(WIFIInfoItem, BackupNO);
        }
    }

    public void Up_Log()
    {
        int BackupNO;
        for(int i=0;i<get_CollectList.tbLog.size();i++) {
            // Because && binds tighter than ||, a row qualifies when its trigger is null or is any
            // value other than D; only rows marked D are left out.
            if ( get_CollectList.tbLog.get(i).DB_Trigger == null
                    ||
                    get_CollectList.tbLog.get(i).DB_Trigger != null
                            &&!get_CollectList.tbLog.get(i).DB_Trigger.equals("D"))
            {
                        BackupNO = Infos.singleton(mContext).getBackupNO_Add();
                        BPSLog LogItem = new_test.CreateLog(get_CollectList,i, BackupNO);
                        up.createOrUpdate(LogItem, BackupNO);
            }
        }
    }


    /**
     * Asks OTABackupManager how many backup items remain. If any remain, it fills a fresh uploader
     * with addBackupItems and sends it tagged CheckRemain with the manager attached; otherwise it
     * ends the run through UpDone.
     */
    public void Up_CheckRemianPending(boolean IsException, boolean IsLogout)
    {
        int remain_BackupQty, pending_qty;
        remain_BackupQty = OTABackupManager.remainingBackupItemCount();
        pending_qty = 0;
        if (remain_BackupQty > 0) {
            boolean stopIfError = false;
            // Replacing up drops the queue that was just sent; send_index was already reset, so
            // the index and the new empty queue agree.
            up = new BackupUploader(mContext, stopIfError, IsLogout);
            OTABackupManager ota = new OTABackupManager();
            ota.addBackupItems(up);
            event_cycle++;
            new_test.NetConnect(up, "CheckRemain",IsLogout, ota);
        }
        else  if (pending_qty > 0 && pending_cycle<1)
        {
            pending_cycle++;
            new_test.NetConnect(up, "CheckRemain",IsLogout, null);
        }
        else
        {
            // Counters and queue are reset before UpDone, so the next Start begins with an empty
            // up.
            pending_cycle = 0;
            event_cycle = 0;
            boolean stopIfError = false;
            up = new BackupUploader(mContext, stopIfError, IsLogout);
            UpDone(IsException, IsLogout);
        }
    }
    public void Up_WifiRequest()
    {
        int BackupNO;
        // Only tbWifi_Request rows with a non-empty DB_Trigger; in combine_Send this runs just
        // before Up_Log.
        for (int i = 0; i < get_CollectList.tbWifi_Request.size(); i++) {
            if (get_CollectList.tbWifi_Request.get(i).DB_Trigger != null && !get_CollectList.tbWifi_Request.get(i).DB_Trigger.equals(""))
            {
                BackupNO = Infos.singleton(mContext).getBackupNO_Add();
                WIFIRequest WIFIRequestItem = new_test.CreateWifi_Request(get_CollectList, i, BackupNO);
                up.createOrUpdate(WIFIRequestItem, BackupNO);
            }
        }
    }

    /**
     * Ends a run. When IsException is false it may clear trigger tables and update flags, then
     * shows message 26 or runs the logout. In every case it clears the three MyApp backup flags.
     */
    public void UpDone(boolean IsException, boolean IsLogout)
    {
        file_stream.writeText_continue("Info", "UpTime.txt", "After Log: " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);

        if (!IsException) {
            // When Backup_RunAgain is set, both this cleanup and the logout below are skipped.
            if (!MyApp.Backup_RunAgain) {
                TransferDB DeleteTrigger = new TransferDB(mContext);
                DeleteTrigger.DeleteTriggerTables(true);
                db_backup getObject = new db_backup(mContext);
                getObject.ClearUpdateFlag(false);
            }
            // The logout path runs if either the parameter or the static field is true; the
            // message is considered only otherwise, and only when Backup_ManualShow is set.
            if (!IsLogout && !this.IsLogout) {
                if (MyApp.Backup_ManualShow)
                    new login_backup("", "", true, true, mContext).MSG_Code(26);
            }
            else {
                if (!MyApp.Backup_RunAgain) {
                    PersonalSetting getSetting = new PersonalSetting();
                    getSetting.RunLogout(mContext);
                }
            }
            file_stream.writeText_continue("Info", "UpTime.txt", "Done "+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        }
        // Runs even when IsException is true, so the flags are also cleared after a failed run.
        MyApp.UnderBackup = false;
        MyApp.UnderBackup_Manual = false;
        MyApp.Backup_ManualShow =false;
     }
}

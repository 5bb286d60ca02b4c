/*
 * Applies server sync events to the local lock and client database and then tells the UI to
 * refresh. Callbacks for admin claims, clients, credentials, logs, suspensions, accounts, models
 * and Wi-Fi uplink and downlink come into one shared instance. Each public method is synchronized,
 * so the callbacks run one at a time. Each one passes its data to OTA_Data_Process, OTA_Sync,
 * API_DB_Check_Write or Infos. Most then report a Result and some broadcast a status code through
 * UpdateStatus. Several handlers compare the incoming rolling or sequence numbers with the stored
 * ones and skip stale updates.
 */
package com.melrato.keybutler.ota.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import quaretor.server.xml.ParamConvert;
import quaretor.server.xml.ScreenLock_LoginHash;
import quaretor.wifi.comm.comm_request;

import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.lime.MyApp;
import com.melrato.keybutler.ota.model.APK;
import com.melrato.keybutler.ota.model.Client;
import com.melrato.keybutler.ota.model.ClientSyncingResult;
import com.melrato.keybutler.ota.model.ConfirmClientResult;
import com.melrato.keybutler.ota.model.Credential;
import com.melrato.keybutler.ota.model.Downlink;
import com.melrato.keybutler.ota.model.LockInfo;
import com.melrato.keybutler.ota.model.Log;
import com.melrato.keybutler.ota.model.ModelUpdater;
import com.melrato.keybutler.ota.model.PublicAccount;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.Uplink;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_UpdateAccount;
import com.melrato.keybutler.util.Bytes;
import com.melrato.keybutler.util.debug.MyLog;

import java.io.IOException;

import nfc.api.API_DB_Check_Write;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.ota.ClaimLock;
import nfc.ota.OTA_Data_Process;
import nfc.ota.OTA_Sync;

import ralroRio.nfc.AppSetupActivity;

public class CoreDB
{
    private static final String TAG = CoreDB.class.getSimpleName();

    /**
     * Created once from the first context passed in; later calls keep that first context.
     */
    private static CoreDB mInstance;
    private Context mContext;

    private CoreDB(Context c)
    {
        mContext = c;
    }

    /**
     * The IsAppRun check runs on every call, not only the first, so each lookup made while
     * MyApp.IsAppRun is false launches the setup screen again.
     */
    public static synchronized CoreDB singleton(Context c)
    {
        if (mInstance == null) {
            mInstance = new CoreDB(c);
        }

        if (!MyApp.IsAppRun) {
            mInstance.initVariable(c);
        }

        return mInstance;
    }

    public synchronized Result adminGotClaimLockResult(String DID, int CS_SN, int AdminRollingNumber, String loginHash)
    {
        // Order matters here: the claim is written to the DB before the client screening by DID
        // reads it, and "PairDone" is broadcast last.
        MyLog.d(TAG, "adminGotClaimLockResult");

        //更新 local的 DB
        OTA_Data_Process.ClaimLockDB(mContext, DID, AdminRollingNumber, CS_SN, loginHash);

        OTA_Sync.OTA_Screen_Clinet(null, DID, "DID", AdminRollingNumber, mContext);

        UpdateStatus("PairDone");
        return Result.SUCCESS;
    }
    public synchronized Result adminsLockReclaimedByOthers(String DID, String uid)
    {
        MyLog.d(TAG, "adminsLockReclaimedByOthers");

        // Maps the boolean from Remove_ClaimLock: true gives SUCCESS and false gives ABORT_ACTION.
        boolean result = OTA_Data_Process.Remove_ClaimLock(mContext,DID, uid);
        if(result)return Result.SUCCESS;
        else return Result.ABORT_ACTION;
    }
    public synchronized Result adminAddClient(String clientEmail, byte[] publicKey, byte[] client_cert, int CS_SN, String u_id)
    {
        MyLog.d(TAG, "adminAddClient");
        try {
            OTA_Data_Process.sub_SavePRC_DB(client_cert, clientEmail, mContext, CS_SN, u_id);
            // result stays null, so toResult gives SUCCESS whenever sub_SavePRC_DB returns, and
            // any exception gives WRITING_FAILED.
            String result = null;
            return toResult(result);
        } catch (Exception ioe) {
            ioe.printStackTrace();
            return Result.WRITING_FAILED;
        }
    }
    public synchronized Result adminGotAddClientResult(String DID, byte[] id, String userName, boolean IsTender, int CS_SN, int AdminRollingNumber)
    {
        MyLog.d(TAG, "adminGotAddClientResult");

        // The DB write happens before the page check. If the page is "HomeClient", UpdateStatus
        // replaces StatusPage with "Client_Refresh".
        boolean result = OTA_Data_Process.ValideOTA_DB(DID,  id, userName, IsTender, CS_SN, AdminRollingNumber, mContext);
        //檢查當時正在顯示的PAGE
        if ((QuaretorMain_1.StatusPage != null) && QuaretorMain_1.StatusPage.equals("HomeClient")) {
            //需要重整畫面
            UpdateStatus("Client_Refresh");
        }
        if(result)return Result.SUCCESS;
        else return Result.ABORT_ACTION;
    }
    public synchronized Result adminGotUpdateCredentialResultFromServer(String DID, byte[] AdminFID, int CS_SN, int AdminRollingNumber)
    {
        MyLog.d(TAG, "adminGotUpdateCredentialResultFromServer");
        return Result.SUCCESS;
    }
    public synchronized Result adminGotUpdateCredentialResultFromClient(String DID, byte[] id, int CS_SN, int AdminRollingNumber)
    {
        MyLog.d(TAG, "adminGotUpdateCredentialResultFromClient");
        // The client FID is turned into a hex string because the marking calls match rows by that
        // string.
        String Client_FID = String_Byte.bytArrayToHex(id);
        //重設Sync狀態為0
        API_DB_Check_Write.RemmoveClient_Mark("tbClientList", "AccessSync", "0", DID, Client_FID, AdminRollingNumber, CS_SN, mContext);
        // The results of the two AccessSync resets are ignored; only the UnRead write below
        // decides the Result.
        API_DB_Check_Write.RemmoveClient_Mark("tbAccessRight", "Access_Sync", "0", DID, Client_FID, AdminRollingNumber, CS_SN, mContext);

        //重設Unread狀態為1
        boolean result = API_DB_Check_Write.RemmoveClient_Mark("tbClientList", "UnRead", "1", DID, Client_FID, AdminRollingNumber, CS_SN, mContext);

        if(result)return Result.SUCCESS;
        else return Result.ABORT_ACTION;
    }
    public synchronized Result adminGotDeleteCredentialResultFromServer(String DID, byte[] AdminFID, int CS_SN, int AdminRollingNumber)
    {
        MyLog.d(TAG, "adminGotDeleteCredentialResultFromServer");
        return Result.SUCCESS;
    }
    public synchronized Result adminGotDeleteCredentialResultFromClient(String DID, byte[] id, int CS_SN, int AdminRollingNumber)
    {
        MyLog.d(TAG, "adminGotDeleteCredentialResultFromClient");
        // The outcome of the delete is not checked, so this handler always reports SUCCESS.
        OTA_Data_Process.DeleteClientFromFID(DID, id,mContext,AdminRollingNumber,CS_SN,true);
        //檢查當時正在顯示的PAGE 並重繪畫面
        if ((QuaretorMain_1.StatusPage != null) && QuaretorMain_1.StatusPage.equals("HomeClient")) {
            //需要重整畫面
            UpdateStatus("Client_Refresh");
        }
        return Result.SUCCESS;
    }
    public synchronized ResultWithData<Log> adminUpdateLog(
            String DID, final byte[] clientFID, String logID, String eventCode, String time,
            String serialNumber, String version, String batteryStatus, int AdminRollingNumber)
    {
        MyLog.d(TAG, "adminUpdateLog");
        Log log_res = null;
        try{
            // If this throws, log_res is still null, and ABORT_ACTION is returned without the
            // "LogFinish" broadcast. A normal return broadcasts even when log_res is null.
            log_res = OTA_Data_Process.OTA_AppendLog(DID, clientFID, logID, eventCode, time, serialNumber, version, batteryStatus, "",AdminRollingNumber, mContext);
        }
        catch (Exception e)
        {
            return new ResultWithData<Log>(Result.ABORT_ACTION, log_res);
        }
        UpdateStatus("LogFinish");

        if (log_res != null)
            return new ResultWithData<Log>(Result.SUCCESS, log_res);
        else
            return new ResultWithData<Log>(Result.ABORT_ACTION, log_res);
    }

    public synchronized Result adminSyncClients(String DID, ClientSyncingResult syncResult, int AdminRollingNumber)
    {
        MyLog.d(TAG, "adminSyncClients");

        // Stale batches are skipped but still answered with SUCCESS. With a stored rolling number
        // of 5, an incoming 4 changes nothing, while 5 or 6 is applied.
        int now_rolling = Infos.singleton(mContext).getAdminRollingNO(DID);
        if (AdminRollingNumber >= now_rolling) {
            // Keeps the last FID seen across all three loops. Only that client gets the inherit
            // check at the end, so a non-empty not_registered list decides which one.
            String ClientFID_Str = "";
            for (final Client c : syncResult.active_clients) {
                byte[] c_FID = c.FID();
                // A client with a null FID leaves the previous value in place, but its null FID is
                // still passed to the insert and screen calls.
                if (c_FID != null) {
                    ClientFID_Str = String_Byte.bytArrayToHex(c_FID);
                }
                String email = c.email();

                OTA_Sync.OTA_DB_InserEmail(DID, c_FID, email);
                OTA_Sync.OTA_Screen_Clinet(c_FID, "", "FID", AdminRollingNumber, mContext);

            }

            for (final String c : syncResult.ghost_clients) {
                // Ghost IDs arrive as strings and are turned into bytes for the delete.
                byte[] c_FID = Bytes.toByteArray(c);
                ClientFID_Str = c;
                OTA_Sync.OTA_DB_Delete(DID, c_FID);

            }

            for (final String c : syncResult.not_registered) {
                // The converted bytes are not kept; the string itself is used as FID_Str in the
                // update below.
                Bytes.toByteArray(c);
                ClientFID_Str = c;
                ContentValues data_device = new ContentValues();
                // Marks the row for this DID and FID with IsCard "M".
                data_device.put("IsCard", "M");
                Infos.singleton().W_db_Open("Update", "DID_Str=?" + " and FID_Str= ?", new String[]{DID, c}, mContext, false, data_device, "tbClientList");

            }

            // Stays empty when all three lists are empty, or when every active client had a null
            // FID, so no inherit check runs.
            if ((ClientFID_Str != null) && !ClientFID_Str.equals("")) {
                OTA_Sync.OTA_Check_One_Inherit(mContext, DID, ClientFID_Str);
            }

        }
        return Result.SUCCESS;
    }
    public synchronized Result adminGotConfirmClientResult(
            String DID, String FID, int AdminRollingNumber_OTA, ConfirmClientResult result)
    {
        MyLog.d(TAG, "adminGotConfirmClientResult");

        OTA_Sync.OTA_DB_InheritResult(result, DID, FID);

        //檢查當時正在顯示的PAGE 並重繪畫面
        if ((QuaretorMain_1.StatusPage != null) && QuaretorMain_1.StatusPage.equals("HomeClient")) {
            //需要重整畫面
            UpdateStatus("Client_Refresh");
        }
        return Result.SUCCESS;

    }
    public synchronized Result clientBecomeGhostOnServer(byte[] FID)
    {
        MyLog.d(TAG, "clientBecomeGhostOnServer");
        // The "D" marker is used for clients that became ghosts on the server, and "G" is used
        // below for ghosts on the app.
        OTA_Data_Process.DeleteClientbyFID(FID,"D");
        return Result.SUCCESS;
    }
    public synchronized Result clientBecomeGhostOnApp(byte[] FID)
    {
        MyLog.d(TAG, "clientBecomeGhostOnApp");
        OTA_Data_Process.DeleteClientbyFID(FID, "G");
        return Result.SUCCESS;

    }
    public synchronized Result adminGotSuspendRestoreResult(
            String DID, String FID, int seqNumber, int rollNumber, long SuspendedAt, boolean isSuspended
    )
    {
        MyLog.d(TAG, "adminGotSuspendRestoreResult");
        // SuspendSync is cleared only on an exact match with the stored values. With stored
        // rolling 3 and sequence 7, only rollNumber 3 with seqNumber 7 resets it to "0"; anything
        // else returns SUCCESS and changes nothing.
        int ClientSN = Infos.singleton().getClientSeqNObyFID(DID, FID);
        int Rolling = Infos.singleton().getAdminRollingNO(DID);

        // 僅在 Rolling 與 SeqNo 皆相同時更新狀態
        if(    (rollNumber==Rolling)
                &&(seqNumber==ClientSN))
        {
            ContentValues data_db = new ContentValues();
            data_db.put("SuspendSync", "0");
            Infos.singleton().W_db_Open("Update", "DID_Str= ?" + " and FID_Str= ?", new String[]{DID, FID}, MyApp.mContext, false, data_db, "tbClientList");
        }

        return Result.SUCCESS;
    }
    public synchronized Result clientGotFirstCredential(Credential cred, LockInfo lockInfo, String FID_Str, String name, String email)
    {
        MyLog.d(TAG, "clientGotFirstCredential");

        // Uses the locally stored account email, not the email parameter.
        String Email = Infos.singleton(mContext).getEmail();

        try {
            // The "Add" result code goes to LogSN.txt and then through toResult. Only IOException
            // is caught here; other exceptions reach the caller.
            String Return = OTA_Data_Process.OTA_Data_Transfer(cred, Email, FID_Str, name, lockInfo, mContext,"Add");
            file_stream.writeText_continue("Info", "LogSN.txt", "clientGotFirstCredential: "+Return+"\n", true);
            return toResult(Return);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            file_stream.writeText_continue("Info", "log.txt", "clientGotFirstCredential: " + ioe.toString() + "\n", true);
            return Result.WRITING_FAILED;
        }
    }
    public synchronized Result clientUpdateCredential(Credential cred)
    {
        MyLog.d(TAG, "clientUpdateCredential");
        String Email = Infos.singleton(mContext).getEmail();
        try {
            // "Update" mode passes an empty FID and name and a null lockInfo. It catches every
            // Exception, unlike the first-credential path.
            String Return = OTA_Data_Process.OTA_Data_Transfer(cred, Email, "","",null, mContext,"Update");
            return toResult(Return);
        } catch (Exception ioe) {
            ioe.printStackTrace();
            // Failures here are reported as WRITING_FAILED, as in
            // clientGotFirstCredential.
            return Result.WRITING_FAILED;
        }

    }
    public synchronized Result clientDeleteCredential(String DID, int AdminRollingNumber_OTA, int AdminRollingNumber)
    {
        MyLog.d(TAG, "clientDeleteCredential");
        // The delete result is mapped only after the refresh check. The screen is redrawn with
        // "Refresh" only when the lock page "HomeLock" is showing.
        String db_result = OTA_Data_Process.DeleteClient(DID,AdminRollingNumber,AdminRollingNumber_OTA,mContext);

        //檢查當時正在顯示的PAGE 並重繪畫面
        if ((QuaretorMain_1.StatusPage!=null)&&
                QuaretorMain_1.StatusPage.equals("HomeLock") ) {
            //需要重整畫面
            UpdateStatus("Refresh");
        }
        return toResult(db_result);
    }
    public synchronized Result clientUpdateAdminInfo(String DID, String FID, int AdminRollingNumber_OTA, int AdminRollingNumber)
    {
        MyLog.d(TAG, "clientUpdateAdminInfo");
        // Always reports SUCCESS; the update result is not checked.
        OTA_Data_Process.UpdateAdminFID_inClient(DID,FID,AdminRollingNumber,AdminRollingNumber_OTA, mContext);
        return Result.SUCCESS;
    }
    public synchronized Result clientSuspendRestore(String DID, int seqNumber, int rollNumber, long SuspendedAt,  byte[] credToStore,  boolean isSuspended)
    {
        MyLog.d(TAG, "clientSuspendRestore");
        //小於local資訊, 則忽略.
        int DeleteSN = Infos.singleton().getDeleteSN(DID);
        int Rolling = Infos.singleton().getDeleteRollingNO(DID);
        // Needs the same rolling number and a strictly newer sequence number. With stored Rolling
        // 2 and DeleteSN 4, roll 2 with seq 5 is applied, while seq 4 (a repeat) or roll 3 is
        // ignored.
        if((rollNumber==Rolling)&&(seqNumber>DeleteSN)){
            //僅需更新狀態
            ContentValues data_db = new ContentValues();
            // The credential bytes are stored as they are, and "S" marks the suspend state as
            // pending sync.
            data_db.put("SuspendCredential", credToStore);
            data_db.put("SuspendSync", "S");
            if (isSuspended) {
                data_db.put("SuspendFlag", "1");
            } else {
                data_db.put("SuspendFlag", "0");
            }
            // The selection matches on DID only, so every tbClientList row for this lock gets the
            // new suspend state.
            Infos.singleton().W_db_Open("Update", "DID_Str= ?", new String[]{DID}, MyApp.mContext, false, data_db, "tbClientList");

            //更新SN
            ContentValues data_Rolling = new ContentValues();
            // The new sequence number is written to tbNewSeqNO for this DID after the client rows
            // are updated.
            data_Rolling.put("SeqNO", seqNumber);
            Infos.singleton().W_db_Open("Update", "DID_Str= ?", new String[]{DID}, MyApp.mContext, false, data_Rolling, "tbNewSeqNO");
        }
        return Result.SUCCESS;
    }
    public synchronized Result updateAccount(PublicAccount info)
    {
        MyLog.d(TAG, "updateAccount");
        String username = info.username;
        String FID = info.FID;
        OTA_Data_Process.UpdateUserNM(username, FID);
        return Result.SUCCESS;
    }
    public synchronized Result updateLock(LockInfo info, PublicAccount owner, int rollNumber)
    {
        // Both info and owner must be non-null, because their fields are read here.
        MyLog.d(TAG, "updateLock, lock name = " + info.name + ", account name = " + owner.username);
        String lock_id = info.DID;
        String lockname = info.name;
        OTA_Data_Process.UpdateLockNM(lockname, lock_id , owner, rollNumber,mContext);
        return Result.SUCCESS;
    }
    public synchronized Result selfBecomeGhost()
    {
        MyLog.d(TAG, "selfBecomeGhost");
        // 自己被admin 解除綁定
        OTA_Data_Process.Re_StartPrepare(mContext);
        return Result.SUCCESS;
    }
    public synchronized void eventsChanged(int sizeOfEvents, int sizeOfUnreadEvents)
    {
        MyLog.d(TAG, "eventsChanged, total = " + sizeOfEvents + ", unread = " + sizeOfUnreadEvents);

        // Broadcasts an empty status code, which also clears StatusPage.
        UpdateStatus("");
    }

    public synchronized void updateModels(ModelUpdater updater)
    {
        ParamConvert getParam = new ParamConvert(mContext);
        // The parameter list is loaded from the updater before its server timestamp is stored as
        // XmlVersion.
        getParam.getParamList(updater);

        int xml_ver = updater.getServerTimestamp();
        ContentValues data_db = new ContentValues();
        data_db.put("XmlVersion", xml_ver);
        // Uses an empty selection with no arguments, not a DID filter.
        Infos.singleton().W_db_Open("Update", "", null, mContext, false, data_db, "tbParam");

    }

    public synchronized Result checkApp(APK apk)
    {
        //check newest version
        if ((apk != null) && (apk.version != null) && !apk.version.contains(MyApp.versionName)) {
            UpdateStatus("NewVersion");
        }
        // An account update request is queued on every app check, whatever the version result.
        Request_UpdateAccount regUpdate = new Request_UpdateAccount(mContext);

        PendingRequestMaker m = PendingRequestMaker.singleton(mContext);
        m.put(regUpdate);

        //Prepare Claim Lock
        if(Infos.singleton().isRegistered())
            ClaimLock.Prepare_ClaimLock(mContext, true);

        //Check LoginHash
        ScreenLock_LoginHash.CheckLoginHash();
        return Result.SUCCESS;
    }
    public synchronized Result gotUplinkData(Uplink up)
    {
        MyLog.d(TAG, "gotUplinkData, id = " + up.id);

        // The Result comes only from the response write; "LogFinish" is broadcast whether the
        // write worked or not.
        boolean status = comm_request.UpdateDB_WifiResponse(up, mContext);
        UpdateStatus("LogFinish");
        return (status) ? Result.SUCCESS : Result.WRITING_FAILED;
    }
    public synchronized Downlink[] downlinkDataToSend()
    {
        MyLog.d(TAG, "downlinkDataToSend");
        // Passes on whatever SendCommand returns, with no null check.
        Downlink[] now_Downlink = comm_request.SendCommand(mContext);
        return now_Downlink;
    }
    public synchronized void downlinkDataResult(final Downlink down, Result result)
    {
        MyLog.d(TAG, "downlinkDataResult, " + result);

        // SUCCESS marks the request with false. ABORT_ACTION, REQUEST_DATA_INVALID and
        // BECOME_GHOST mark it with true. Any other result leaves the stored request untouched.
        switch (result) {
            case SUCCESS:
                comm_request.UpdateDB_WifiRequest(down, mContext, false);
                break;
            case ABORT_ACTION:
                comm_request.UpdateDB_WifiRequest(down, mContext, true);
                break;
            case REQUEST_DATA_INVALID:
                comm_request.UpdateDB_WifiRequest(down, mContext, true);
                break;
            case BECOME_GHOST:
                comm_request.UpdateDB_WifiRequest(down, mContext, true);
                break;
            default:
                break;
        }
    }
    public synchronized void backupUploading()
    {
    }

    ///////////
    // Helper
    ///////////

    private Result toResult(String errorCode) {
        // Maps error codes: null gives SUCCESS, "01" gives ABORT_ACTION, and any other string,
        // such as "02", gives WRITING_FAILED.
        if (errorCode == null)
            return Result.SUCCESS;
        else if (errorCode.equals("01"))
            return Result.ABORT_ACTION;
        else
            return Result.WRITING_FAILED;
    }

    /**
     * The code is stored in a static field before broadcasting, so the receiver reads it from
     * QuaretorMain_1.StatusPage. A later call overwrites it before it is read.
     */
    private void UpdateStatus(String StatusCode) {
        QuaretorMain_1.StatusPage = StatusCode;
        Intent intent = new Intent("com.android.tabPage");
        mContext.sendBroadcast(intent);
    }
    private void initVariable(Context context) {
        Intent i = new Intent(context, AppSetupActivity.class);
        //進入app設定畫面
        MyApp.NowState = "closeMain";
        context.startActivity(i);
    }

}

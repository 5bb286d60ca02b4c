/*
 * Collects changed rows from the local SQLite tables for a server backup, builds the upload model
 * objects, sends them and clears the change stamps afterwards. getData reads rows whose DB_Trigger
 * column is set and stamps LastUpdateNO "1" on the matching rows. It then copies each row into a
 * fresh object of the class named after the table, matching column names to field names, and hands
 * each object to Convert_collect.StoreBack. The Create and Update methods each wrap one helper
 * class built with the shared context. NetConnect runs an uploader on its own thread and sets the
 * backup flags from the result, and ClearUpdateFlag later wipes the stamps.
 */
package quaretor.server.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import quaretor.server.backup.Convert_collect.CollectList;
import quaretor.server.backup.update.Test_upload_Update;
import quaretor.server.login_out.login_backup;

import com.melrato.quaretor.backup.BackupResult;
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
import com.melrato.quaretor.backup.model.BPSParameter;
import com.melrato.quaretor.backup.model.BPSPropertyInfo;
import com.melrato.quaretor.backup.model.BPSTempKey;
import com.melrato.quaretor.backup.model.WIFIInfo;
import com.melrato.quaretor.backup.model.WIFIRequest;
import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.ble.lime.MyApp;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.storage.Infos;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;

import nfc.api.GlobalVar;
import nfc.api.general_fun.file_stream;
import nfc.ota.OTA_Data_Process;

public class db_backup {
    /**
     * Static, so every instance and the static test1 share the context of the most recently
     * constructed db_backup; test1 needs a constructor call first, or it hands null to tbLog.
     */
    private static Context mContext=null;

    public db_backup(Context inContext) {
        mContext = inContext;
        // The Convert_collect built here in "upload" mode is not kept in a field; getData later
        // calls only its static StoreBack.
        new Convert_collect(mContext,"upload");
    }

    /**
     * Writes "test" into the first declared field of a new tbLog by reflection; an
     * IllegalAccessException or IllegalArgumentException from that set is ignored.
     */
    public static void test1() {
        tbLog getLog= new tbLog(mContext);
        try {
            getLog.getClass().getDeclaredFields()[0].set(getLog,"test");
        } catch (IllegalAccessException | IllegalArgumentException e) {

        }
    }

    /**
     * DeleteTableNM names the table whose marked rows are read, and TableNM names both the table
     * stamped alongside it and the class in this package that receives each row.
     * IllegalAccessException and IllegalArgumentException from Field.set are thrown out to the
     * caller.
     */
    public void getData(String DeleteTableNM,String TableNM,String UpdateType) throws IllegalAccessException, IllegalArgumentException {
        Cursor cursor = null;
        try {
            // The trigger log table leaves out rows flagged 'D', and a NULL DB_Trigger also fails
            // <>'D' in SQL. Every other table takes any non-empty, non-null DB_Trigger.
            if (DeleteTableNM.equals("tbLog_Trigger")) {
                // The select runs before the stamping Update calls, and both tables get
                // LastUpdateNO "1" where their DB_Trigger matches. ClearUpdateFlag(false) later
                // looks for exactly that stamp.
                cursor = Infos.singleton().W_db_Open("Run", "SELECT * FROM " + DeleteTableNM + " where DB_Trigger <>'D' ", null, mContext, true, null, "");
                ContentValues data_client = new ContentValues();
                data_client.put("LastUpdateNO", "1");
                Infos.singleton().W_db_Open("Update","DB_Trigger <>'D'", null, mContext, false, data_client, TableNM);
                Infos.singleton().W_db_Open("Update","DB_Trigger <>'D'", null, mContext, false, data_client, DeleteTableNM);
            } else {
                cursor = Infos.singleton().W_db_Open("Run", "SELECT * FROM " + DeleteTableNM + " where DB_Trigger <>'' and DB_Trigger is not null ", null, mContext, true, null, "");
                ContentValues data_client = new ContentValues();
                data_client.put("LastUpdateNO", "1");
                Infos.singleton().W_db_Open("Update","DB_Trigger <>''", null, mContext, false, data_client, TableNM);
                Infos.singleton().W_db_Open("Update","DB_Trigger <>''", null, mContext, false, data_client, DeleteTableNM);
            }
        }catch(Exception e1){
        }
        // Local holder for the field names of the row class, filled once from the first instance.
        class Name_ValueList{
            private ArrayList<String> Field_List = new ArrayList<String>();
        }
        Name_ValueList GetNM_List =new Name_ValueList();
        Class<?> Clz=null;
        Object clz_object= null;

        // This first instance is made only to read the declared field names; the row loop makes a
        // new one for each row. The class needs a constructor taking a Context, and a private one
        // is allowed because of setAccessible. When any step fails, the exception is printed and
        // clz_object stays null.
        try {
            Clz=Class.forName("quaretor.server.backup."+TableNM);
            Constructor<?> constructor = Clz.getDeclaredConstructor(Context.class);
            constructor.setAccessible(true);
            clz_object = constructor.newInstance(mContext);
        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
        } catch (NoSuchMethodException e1) {
            e1.printStackTrace();
        } catch (InstantiationException e1) {
            e1.printStackTrace();
        } catch (InvocationTargetException e1) {
            e1.printStackTrace();
        }

        ContentValues data_db = new ContentValues();
        if (cursor.getCount() > 0) {
            // Field names are collected in getDeclaredFields order, and k later indexes
            // getDeclaredFields() of each new object. The pairing relies on that order being the
            // same on every call for the class.
            for (int i = 0; i < clz_object.getClass().getDeclaredFields().length; i++) {
                String getNM = clz_object.getClass().getDeclaredFields()[i].getName().toString();
                GetNM_List.Field_List.add(getNM);
            }
            cursor.moveToFirst();
            // One pass per cursor row; the cursor is advanced at the end of the body.
            for (int i = 0; i < cursor.getCount(); i++) {
                try {
                    // A fresh row object per row, so the object passed to StoreBack holds only
                    // this row's values. data_db, by contrast, is one ContentValues shared by all
                    // rows, and each row rewrites the same column keys.
                    Clz=Class.forName("quaretor.server.backup."+TableNM);
                    Constructor<?> constructor = Clz.getDeclaredConstructor(Context.class);
                    constructor.setAccessible(true);
                    clz_object = constructor.newInstance(mContext);
                } catch (ClassNotFoundException e1) {
                    e1.printStackTrace();
                } catch (NoSuchMethodException e1) {
                    e1.printStackTrace();
                } catch (InstantiationException e1) {
                    e1.printStackTrace();
                } catch (InvocationTargetException e1) {
                    e1.printStackTrace();
                }

                for (int k = 0; k < GetNM_List.Field_List.size(); k++) {
                    String field_nm = "";
                    String class_field_nm = GetNM_List.Field_List.get(k);
                    int index_nm = -1;
                    // Linear, case-sensitive search of the column names for the field's name. A
                    // field with no matching column, such as the mContext field of tbAccessRight,
                    // keeps index -1 and is skipped.
                    for (int j = 0; j < cursor.getColumnCount(); j++) {
                        field_nm = cursor.getColumnName(j);
                        if (field_nm.equals(class_field_nm)) {
                            index_nm = j;
                            break;
                        }
                    }
                    if (index_nm > -1) {
                        // Both the field value and the data_db entry follow the SQLite storage
                        // type of this cell rather than the field's declared type, so a type that
                        // does not fit makes set throw IllegalArgumentException out of the method.
                        switch (cursor.getType(index_nm)) {
                        case Cursor.FIELD_TYPE_FLOAT:
                            clz_object.getClass().getDeclaredFields()[k].set(clz_object,
                                    cursor.getFloat(index_nm));
                            data_db.put(field_nm, cursor.getFloat(index_nm));
                            break;
                        case Cursor.FIELD_TYPE_NULL:
                            try {
                                // Here put follows set inside the try. When set rejects null for a
                                // primitive field, the column's entry in data_db is not written
                                // for this row.
                                clz_object.getClass().getDeclaredFields()[k].set(clz_object,
                                        null);

                                data_db.put(field_nm, "");
                            } catch (Exception e1) {
                            }
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            // StartTime and EndTime are read as long, except in tbAccessRight and
                            // tbAccessRight_4byte. tbAccessRight declares these as int, so there
                            // they take the getInt branch below.
                            if (!TableNM.equals("tbAccessRight")&& !TableNM.equals("tbAccessRight_4byte")
                                    && (class_field_nm.equals("StartTime")
                                        || class_field_nm.equals("EndTime"))) {
                                long get_time = (cursor.getLong(index_nm));
                                data_db.put(field_nm, get_time);
                                clz_object.getClass().getDeclaredFields()[k].set(clz_object,
                                        get_time);
                            } else if (class_field_nm.equals("EventTime")) {
                                // The stored value is divided by 1000 with the remainder dropped,
                                // and the field gets the number as a string; 123456789 gives
                                // 123456.
                                int event_time = (int) (cursor.getLong(index_nm) / 1000);
                                data_db.put(field_nm, event_time);
                                clz_object.getClass().getDeclaredFields()[k].set(clz_object,
                                        Integer.toString(event_time));
                            } else if (class_field_nm.equals("JoinTime")) {
                                // Unlike EventTime, the field gets the raw column text while
                                // data_db gets the divided value as a string, so 123456789 sets
                                // "123456789" on the object and "123456" in data_db.
                                clz_object.getClass().getDeclaredFields()[k].set(clz_object,
                                        cursor.getString(index_nm));
                                int join_time = (int) (cursor.getLong(index_nm) / 1000);
                                data_db.put(field_nm, Integer.toString(join_time));
                            } else {
                                // Every other integer column is read as int, both for the field
                                // and for data_db.
                                clz_object.getClass().getDeclaredFields()[k].set(clz_object,
                                        cursor.getInt(index_nm));
                                data_db.put(field_nm, cursor.getInt(index_nm));
                            }
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            clz_object.getClass().getDeclaredFields()[k].set(clz_object,
                                    cursor.getBlob(index_nm));
                            data_db.put(field_nm, cursor.getBlob(index_nm));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            clz_object.getClass().getDeclaredFields()[k].set(clz_object,
                                    cursor.getString(index_nm));
                            data_db.put(field_nm, cursor.getString(index_nm));
                            break;
                        default:
                            clz_object.getClass().getDeclaredFields()[k].set(clz_object,
                                    "");
                            data_db.put(field_nm, "");
                            break;
                        }
                    }
                }
                // Each row's object and the current values go to StoreBack under the table name
                // before the cursor moves on.
                Convert_collect.StoreBack(TableNM, data_db,  clz_object);
                cursor.moveToNext();
            }
        }

        cursor.close();

    }
    /**
     * Each Create and Update method builds its helper with the shared context and returns what
     * that helper makes for the given list and index. BackupNO is passed through unchanged.
     */
    public LockItem CreateLock(CollectList getCollectList, int index, int BackupNO){
      CreateLockAdmin getLockAdmin= new CreateLockAdmin(mContext);
      LockItem lockItem= getLockAdmin.makeLockItemForAdmin(getCollectList,index,BackupNO);
      return lockItem;
    }

    /**
     * Type is passed to the helper as is; CreateBPSLatestSnFid does the same.
     */
    public  BPSLatestRollSeq CreateRolling(CollectList getCollectList, int index, int BackupNO,String Type){
        CreateRolling getLockRolling= new CreateRolling(mContext);
        BPSLatestRollSeq RollSeqItem= getLockRolling.makeRollingSeq(getCollectList,index,BackupNO,Type);
        return RollSeqItem;
    }

    public  BPSAutoUnlock CreateAutoUnlock(CollectList getCollectList, int index, int BackupNO){
        CreateAutoUnlock getAutoUnlock= new CreateAutoUnlock(mContext);
        BPSAutoUnlock AutoUnlocItem= getAutoUnlock.makeAutoUnlock(getCollectList,index,BackupNO);
        return AutoUnlocItem;
    }

    public  BPSPropertyInfo   CreateProperty(CollectList getCollectList, int index, int BackupNO){
        CreatePropertyInfo getPropertyInfo= new CreatePropertyInfo(mContext);
        BPSPropertyInfo PropertyInfoItem= getPropertyInfo.makePropertyInfo(getCollectList,index,BackupNO);
        return PropertyInfoItem;
    }

    public   BPSParameter  CreateParameter(CollectList getCollectList, int index, int BackupNO){
        CreateParameter getParameter= new CreateParameter(mContext);
        BPSParameter ParameterItem= getParameter.makeParameter(getCollectList,index,BackupNO);
        return ParameterItem;
    }

    public BPSAccount CreateAccount(CollectList getCollectList, int index, int BackupNO){
        CreateAccountClient  getAccountClient= new CreateAccountClient (mContext);
        BPSAccount AccountItem= getAccountClient.makeAccount(getCollectList,index,BackupNO);
        return AccountItem;
    }

    /**
     * Unlike its siblings, this takes a DeleteClient flag instead of a backup number and passes it
     * on.
     */
    public  BPSClient   CreatePureClient(CollectList getCollectList, int index, boolean DeleteClient){
        CreatePureClient getLockClient= new CreatePureClient(mContext);
        BPSClient ClientItem= getLockClient.makePureClient(getCollectList,index,DeleteClient);
        return ClientItem;
    }

    public  LockItem CreateLockClient(CollectList getCollectList, int index, int BackupNO){
        CreateLockClient getLockClient= new CreateLockClient(mContext);
        LockItem  lock_client_Item= getLockClient.makeLockItemForClient(getCollectList,index,BackupNO);
        return  lock_client_Item;
    }

    public BPSLog CreateLog(CollectList getCollectList, int index, int BackupNO){
        CreateLog getLog=new CreateLog(mContext);
        BPSLog LogItem= getLog.makeLog(getCollectList,index,BackupNO);
        return  LogItem;
    }

    public  BPSTempKey    CreateTID_Key(CollectList getCollectList, int index, int BackupNO){
        CreateTID_Key getTempKey  =new CreateTID_Key(mContext);
       BPSTempKey TempKeyItem= getTempKey.makeTID_Key( getCollectList,  index,  BackupNO);
        return  TempKeyItem;
    }


    /**
     * Uses the same helper class as CreateLock but its update method, and returns a BPSLock
     * instead of a LockItem. UpdateLock_Client pairs with CreateLockClient the same way.
     */
    public  BPSLock   UpdateLock  (CollectList getCollectList, int index, int BackupNO){
        CreateLockAdmin getUpdateLockAdmin = new CreateLockAdmin(mContext);
        BPSLock lockItem= getUpdateLockAdmin.UpdateLockItemForAdmin(getCollectList,index,BackupNO);
        return lockItem;
    }

    public  BPSLock   UpdateLock_Client  (CollectList getCollectList, int index, int BackupNO){
        CreateLockClient getUpdateLockClient = new CreateLockClient(mContext);
        BPSLock lockItem= getUpdateLockClient.UpdateLockItemForClient(getCollectList,index,BackupNO);
        return lockItem;
    }

    public  BPSLatestSnFid   CreateBPSLatestSnFid (CollectList getCollectList,int index,int BackupNO,String Type){
        CreateLastSN_FID geLatestSnFid= new  CreateLastSN_FID(mContext);
        BPSLatestSnFid BPSLatestSnFidItem= geLatestSnFid.makeBPSLatestSnFid(getCollectList,index,BackupNO,Type);
        return  BPSLatestSnFidItem;
    }

    public WIFIInfo CreateWifiInfo(CollectList getCollectList, int index, int BackupNO){
        CreateWifi_Info getWifi_Info= new CreateWifi_Info(mContext);
        WIFIInfo WifiInfoItem= getWifi_Info.makeWifiInfo( getCollectList, index,  BackupNO);
        return WifiInfoItem;
    }

    public  WIFIRequest   CreateWifi_Request(CollectList getCollectList, int index, int BackupNO){
        CreateWifi_Request getWifi_Request= new CreateWifi_Request(mContext);
        WIFIRequest WIFIRequestItem= getWifi_Request.makeWifi_Request( getCollectList,  index,  BackupNO);
        return WIFIRequestItem;
    }

    /**
     * Returns at once, because the upload and every follow-up run on a new thread. Callers learn
     * the outcome only through the flags, messages and Test_upload_Update calls made there.
     */
    public void  NetConnect(BackupUploader up, final String Type, final boolean IsLogout, final OTABackupManager ota){
        new Thread(new Runnable() {
            @Override
            public void run() {
                ResultWithData<BackupResult []> rd = up.execute();
                if(rd.result == Result.SUCCESS)
                {
                    BackupResult[] results = rd.data;

                    boolean IsException = false;
                    // An entry with non-empty error text is passed over by the empty statement, so
                    // only an entry with no error text and a non-empty exception sets IsException.
                    // For example, error "x" with exception "y" leaves it false.
                    for (BackupResult r : results)
                        if (r.error != null && r.error.length() > 0)
                            ;
                        else if (r.exception != null && r.exception.length() > 0)
                            IsException = true;

                    // Continue hands the outcome to Partition_Count along with the logout and
                    // exception flags.
                    if (Type.equals("Continue")) {
                        Test_upload_Update go_continue = new Test_upload_Update(mContext);
                        go_continue.Partition_Count(Type,IsLogout,IsException);

                     }
                    // CheckRemain appends a timestamp line to UpTime.txt, passes the raw result to
                    // the OTA manager, then calls Up_CheckRemianPending. Log takes no extra step.
                    if (Type.equals("CheckRemain")) {
                        file_stream.writeText_continue("Info","UpTime.txt","After continue, mydata: "+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
                        ota.handleBackupResult(rd);
                        Test_upload_Update go_Pending = new Test_upload_Update(mContext);
                        go_Pending.Up_CheckRemianPending(IsException, IsLogout);
                       } else if (Type.equals("Log")) {

                    }

                    // Only a manual backup that saw an exception clears the login status and shows
                    // message 37.
                    if (IsException && MyApp.UnderBackup_Manual) {
                        GlobalVar.LoginStatus = "";
                        login_backup getLogin = new login_backup("", "", true, true, mContext);
                        getLogin.MSG_Code(37);
                    }
                }
                else if(rd.result==Result.ABORT_ACTION){
                    // On abort, all three backup flags and the login status are cleared and the
                    // open message is closed, with no message code shown.
                    MyApp.UnderBackup =false;
                    MyApp.UnderBackup_Manual = false;
                    MyApp.Backup_ManualShow =false;
                    GlobalVar.LoginStatus = "";
                    MyHandler.CloseMsg();
                }
                else if(rd.result==Result.BECOME_GHOST){
                    try {
                       // This path calls Re_StartPrepare with the application context and waits
                       // one second; the backup flags are not touched here.
                       OTA_Data_Process.Re_StartPrepare(MyApp.mContext);
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    // For any other result, message 18 shows only if the manual-show flag was set.
                    // That flag is read before the flags are reset.
                    GlobalVar.LoginStatus="";
                    final login_backup getLogin=new login_backup("","",true,true,mContext);
                    if(MyApp.Backup_ManualShow) {
                        getLogin.MSG_Code(18);
                    }
                    MyApp.Backup_ManualShow =false;
                    MyApp.UnderBackup =false;
                    MyApp.UnderBackup_Manual =false;

                }
            }
        }).start();

    }


    /**
     * Walks every table listed in sqlite_master except android_metadata and sqlite_sequence,
     * emptying DB_Trigger and LastUpdateNO. DeleteAll true updates every row; false updates only
     * rows stamped LastUpdateNO '1' by getData.
     */
    public void ClearUpdateFlag( boolean DeleteAll){
        Cursor table_cursor = Infos.singleton().W_db_Open("Run", "SELECT name FROM sqlite_master WHERE type='table' ", null, mContext, true, null, "");
        if (table_cursor.moveToFirst()) {
            while (!table_cursor.isAfterLast()) {
                ContentValues data_db = new ContentValues();
                String TableNM = table_cursor.getString(0);
                if (!TableNM.equals("android_metadata") && !TableNM.equals("sqlite_sequence")) {
                    data_db.put("DB_Trigger", "");
                    data_db.put("LastUpdateNO", "");
                    // Any exception from an Update is swallowed, so a failure in one table does
                    // not stop the walk.
                    try {
                          if(DeleteAll) {
                               Infos.singleton().W_db_Open("Update", "", null, mContext, false, data_db, TableNM);
                          }
                          else {
                             Infos.singleton().W_db_Open("Update", "LastUpdateNO= '1'", null, mContext, false, data_db, TableNM);
                          }
                    } catch (Exception e1) {
                    }
                }
             // moveToNext sits outside the name check, so skipped tables still advance the cursor.
             table_cursor.moveToNext();
            }
        }
        table_cursor.close();
     }

}

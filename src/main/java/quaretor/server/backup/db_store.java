/*
 * Restores backup data into the local database. DownLoad fetches the backup on a background
 * thread, signs in with the downloader and converts its data through Download_Convert. getData
 * copies every row of a named table into reflectively built row objects and hands them to
 * Convert_collect.StoreBack. The constructor sets the context shared statically with both, and
 * keeps a Convert_collect in "download" mode that DownLoad passes to the conversion. Outcomes
 * reach the user through login_backup message codes 24 and 28 and the cleared login status.
 */
package quaretor.server.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import quaretor.server.login_out.login_backup;

import com.melrato.quaretor.backup.BackupDownloader;
import com.melrato.quaretor.backup.OTABackupManager;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.keybutler.ota.storage.Infos;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import nfc.api.GlobalVar;
import nfc.ota.OTA_Data_Process;

/**
 * In the returned data, download table data into sqlite_db
 * */
public class db_store {
    /**
     * Static, so the context of the most recently constructed db_store serves every instance and
     * the download thread.
     */
    private static Context mContext;
    /**
     * Created once per instance and passed to Download_GetData on every DownLoad of this instance.
     */
    private Convert_collect get_Convert_collect;
    public db_store(Context inContext){
        mContext = inContext;
        get_Convert_collect =new Convert_collect(mContext, "download");
    }

    /**
     * Same reflective copy as db_backup.getData, but reads every row of TableNM and keeps all
     * integers as int unless the field is long, with no time conversion.
     */
    public void getData(String TableNM)throws IllegalAccessException,IllegalArgumentException {
        // The table name is both the SQL table and the simple name of the row class in this
        // package, so the two must match exactly.
        Cursor cursor = Infos.singleton().W_db_Open("Run", "SELECT * FROM "+TableNM, null, mContext,true, null,"");
        class Name_ValueList{
            private ArrayList<String> Field_List = new ArrayList<String>();
        }
        Name_ValueList GetNM_List =new Name_ValueList();
        Class<?> Clz= null;
        Object clz_object =null;

        try {
            Clz=Class.forName("quaretor.server.backup."+TableNM);
            Constructor<?> constructor = Clz.getDeclaredConstructor(Context.class);
            constructor.setAccessible(true);
            clz_object = constructor.newInstance(mContext);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }


        ContentValues data_db = new  ContentValues();
        // An empty table produces no StoreBack call and no field assignment.
        if (cursor.getCount() > 0) {
            for(int i=0;i<clz_object.getClass().getDeclaredFields().length;i++){
                String  getNM =clz_object.getClass().getDeclaredFields()[i].getName().toString();
                GetNM_List.Field_List.add(getNM);
            }
            cursor.moveToFirst();
            // Unlike db_backup.getData, the single object made above is filled again for every row
            // and passed to StoreBack each time.
            for (int i = 0; i < cursor.getCount(); i++) {
                for (int k=0;k<GetNM_List.Field_List.size();k++){
                    String field_nm ="";
                    String class_field_nm =GetNM_List.Field_List.get(k);
                    int index_nm=-1;

                    for(int j=0;j<cursor.getColumnCount();j++){
                        field_nm = cursor.getColumnName(j);
                        if(field_nm.equals(class_field_nm)){
                            index_nm =j;
                            break;
                        }
                    }
                    if(index_nm>-1){
                        switch (cursor.getType(index_nm)) {
                            case Cursor.FIELD_TYPE_FLOAT:
                                clz_object.getClass().getDeclaredFields()[k].set(clz_object, cursor.getFloat(index_nm));
                                data_db.put(field_nm, cursor.getFloat(index_nm));
                                break;
                            case Cursor.FIELD_TYPE_NULL:
                                // A null value cannot be set on a primitive field, so the
                                // exception is swallowed and the field is reset to its default.
                                data_db.put(field_nm, "");
                                try {
                                    clz_object.getClass().getDeclaredFields()[k].set(clz_object, null);
                                }catch(Exception e1){
                                    // Array.newInstance(type, 1) yields a one-element array whose
                                    // element holds the type's default, so an int field gets 0 and
                                    // a boolean field gets false.
                                    Class<?> nullType = clz_object.getClass().getDeclaredFields()[k].getType();
                                    clz_object.getClass().getDeclaredFields()[k].set(clz_object, Array.get(Array.newInstance(nullType, 1), 0));
                                }
                                break;
                            case Cursor.FIELD_TYPE_INTEGER:
                                Class<?> intType = clz_object.getClass().getDeclaredFields()[k].getType();
                                // The choice follows the declared field type rather than the
                                // column: a long or Long field gets getLong, any other field gets
                                // getInt, and data_db gets the same value.
                                if (intType == long.class || intType == Long.class) {
                                    clz_object.getClass().getDeclaredFields()[k].set(clz_object,  cursor.getLong(index_nm));
                                    data_db.put(field_nm, cursor.getLong(index_nm));
                                } else {
                                    clz_object.getClass().getDeclaredFields()[k].set(clz_object,  cursor.getInt(index_nm));
                                    data_db.put(field_nm, cursor.getInt(index_nm));
                                }
                                break;
                            case Cursor.FIELD_TYPE_BLOB:
                                clz_object.getClass().getDeclaredFields()[k].set(clz_object,  cursor.getBlob(index_nm));
                                data_db.put(field_nm, cursor.getBlob(index_nm));
                                break;
                            case Cursor.FIELD_TYPE_STRING:
                                clz_object.getClass().getDeclaredFields()[k].set(clz_object,   cursor.getString(index_nm));
                                data_db.put(field_nm, cursor.getString(index_nm));
                                break;
                            default:
                                clz_object.getClass().getDeclaredFields()[k].set(clz_object, "");
                                data_db.put(field_nm, "");
                                break;
                        }
                    }
                }
                // data_db is one ContentValues for all rows; each row rewrites the same column
                // keys before this call.
                Convert_collect.StoreBack(TableNM, data_db,  clz_object);
                cursor.moveToNext();
            }
        }
    }

    public void  StoreDB_from_Server(BackupDownloader getData){

    }

    /**
     * Returns at once after starting the thread, so success or failure is reported only through
     * the message codes.
     */
    public void DownLoad(db_store prepare_list) throws Throwable {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A new downloader per call; its progress drives the loop below.
                BackupDownloader down=new BackupDownloader();
                // execute is repeated until progress reaches 100. A pass that fetches nothing ends
                // the restore as a failed download, as a failed conversion does below.
                while (down.getProgress()<100){
                    int progress = down.getProgress();
                    down.execute(mContext);
                    if (down.getProgress() == progress) {
                        // This failure shows message 28, calls Re_StartPrepare and clears
                        // LoginStatus itself, because the clearing at the end of run is not
                        // reached on this early return.
                        new login_backup("","",true,true,mContext).MSG_Code(28);
                        OTA_Data_Process.Re_StartPrepare(mContext);
                        GlobalVar.LoginStatus="";
                        return;
                    }
                }
                // Sign-in happens only once progress has reached 100.
                OTABackupManager.signIn(down);
                login_backup getLogin = new login_backup("","",true,true,mContext);
                Download_Convert getConvert= new Download_Convert(mContext);
                // On success, the main page status is set to Login and message 24 shows. Any
                // exception from the conversion shows message 28, waits two seconds, then calls
                // Re_StartPrepare.
                try {
                    getConvert.Download_GetData(down,get_Convert_collect);
                    QuaretorMain_1.StatusPage="Login";
                    getLogin.MSG_Code(24);
                } catch (Exception e) {
                    getLogin.MSG_Code(28);
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    OTA_Data_Process.Re_StartPrepare(mContext);
                }
                // Reached after either conversion outcome, so LoginStatus is cleared on both.
                GlobalVar.LoginStatus="";
            }
        }).start();
    }
}

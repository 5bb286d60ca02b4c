/*
 * Fills the app's local SQLite tables with generated test locks, clients and logs, and removes
 * them again, driven by the quantity field and the admin checkbox. onCreateView opens the writable
 * database into the static W_db and binds the host screen's right and left menu buttons. onStop
 * and onStart close and reopen that same handle, so the handlers rely on the fragment being
 * started. The add methods copy ID prefixes from rows already in the tables, vary the trailing
 * bytes by loop index and write through the Infos singleton, while the delete methods match the
 * markers they write: firmware 'TestFW', user names starting 'TestUser' and log name 'TestLog'.
 */
package com.melrato.ble.lime;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.API_DBHelper;
import nfc.api.GlobalVar;
import nfc.api.IdoDep_Interface;
import nfc.api.TransferDB;
import nfc.api.general_fun.LogShow;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

public class More_activity extends Fragment
{
    private FragmentActivity fa;
    private LinearLayout ll;

    /**
     * Static, so every instance shares one handle; onStop closes it and onStart reopens it.
     */
    private static SQLiteDatabase W_db ;
    private API_DBHelper helper;

    private EditText edt_Qty;
    private CheckBox cbLockAdmin;
    private FragmentManager fragmentManager ;

    /**
     * Prepares the Infos singleton with the host activity first; a quantity that is blank after
     * trimming returns at once.
     */
    View.OnClickListener onSaveBtnClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Infos.singleton(fa);

            String str_Qty = edt_Qty.getText().toString().trim();
            if(str_Qty.equals(""))
            {
                return;
            }
        }
    } ;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The host activity is kept in fa because the save and back listeners run later and need
        // it for Infos and the fragment manager.
        fa = super.getActivity();
        ll = (LinearLayout) inflater.inflate(R.layout.a_more, container, false);
        helper = new API_DBHelper(fa);
        // Every handler below queries through this static handle, so it must be assigned before
        // any of them runs.
        W_db = helper.getWritableDatabase();

        // The add methods read these two views when clicked, not here, so the quantity and admin
        // choice are whatever is on screen at that moment.
        edt_Qty = (EditText) ll.findViewById(R.id.edt_Qty);
        cbLockAdmin = (CheckBox) ll.findViewById(R.id.cbLockAdmin);

        //set save button
        QuaretorMain_1.rightMenuBtn.setOnClickListener(onSaveBtnClick);
        QuaretorMain_1.rightMenuBtn.setVisibility(View.VISIBLE);

        //back home page
        QuaretorMain_1.leftMenuBtn.setOnClickListener(onBackSetHome);
        QuaretorMain_1.leftMenuBtn.setVisibility(View.VISIBLE);
        return ll;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Reopens only when onCreateView has built the helper and the handle is missing or was
        // closed by onStop; a start right after creation keeps the already open handle.
        if(helper != null && (W_db == null || !W_db.isOpen())) {
            W_db = helper.getWritableDatabase();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if(W_db != null) {
            W_db.close();
        }
    }

    /**
     * Adds quantity test locks whose 16-byte DID takes bytes 0 to 14 from blob column 5 of the
     * first device row and byte 15 from the loop index; with an empty tbDeviceList the prefix is
     * left as allocated.
     */
    public void OnAddLock(View v)
    {
        byte[] TestDID = new byte[16];
        String selectQuery = "SELECT * FROM tbDeviceList";
        Cursor Device_cursor = W_db.rawQuery(selectQuery, null);
        Device_cursor.moveToFirst();
        // Read only after the count check, so an empty tbDeviceList is skipped.
        if(Device_cursor.getCount()>0)
        {
            byte[] FirstDID = Device_cursor.getBlob(5);
            for(int j=0; j<15; j++)
            {
                TestDID[j] = FirstDID[j];
            }
        }

        // The quantity is parsed once; an empty or non-numeric value adds nothing.
        int qty;
        try
        {
            qty = Integer.parseInt(edt_Qty.getText().toString());
        }
        catch(NumberFormatException e)
        {
            Device_cursor.close();
            return;
        }
        // Example: quantity 3 writes DIDs ending 0, 1, 2 with SN 1, 2, 3, or SN 0 for all three
        // when the admin box is checked; zero or a negative quantity writes nothing, and (byte)i
        // wraps past 127.
        for(int i=0; i< qty; i++)
        {
            TestDID[15] = (byte)i;
            byte[] SN = new byte[1];
            SN[0] = (byte)(i+1);
            if(cbLockAdmin.isChecked())
            {
                SN[0] = 0;
            }
            // 'TestFW' is passed among the fields here, and the delete methods remove device rows
            // whose FW_Ver is 'TestFW'.
            Infos.singleton().appendDeviceList("TestLock", "pkinnoodin", "TestUser", GlobalVar.simNum, TestDID, SN, null, IdoDep_Interface.SDID_FID_Key,
                    "", "", "", "", "", "", "1", "", "", "", "", "", "",
                    "", "", "", "TestFW", 0, GlobalVar.FID_Get_Str, "", "", "", "", "",
                    "", "", 0, "", "1", 0, "", null, "", "", "1", "MAC", "MAC", "", "", 0, "1", "tbDeviceList");
        }
        Device_cursor.close();
    }

    /**
     * Takes DID and FID prefixes from the first client row; an empty tbClientList adds nothing.
     */
    public void OnAddClient(View v)
    {
        byte[] TestDID = new byte[16];
        String selectQuery = "SELECT * FROM tbClientList";
        Cursor Client_cursor = W_db.rawQuery(selectQuery, null);
        if(!Client_cursor.moveToFirst())
        {
            Client_cursor.close();
            return;
        }
        // DID comes from blob column 1 and FID from blob column 15 of the first client; only bytes
        // 0 to 14 of each are copied, so both blobs need at least 15 bytes.
        byte[] FirstDID = Client_cursor.getBlob(1);
        byte[] FID = new byte[16];
        for(int j=0; j<15; j++)
        {
            TestDID[j] = FirstDID[j];
        }

        for(int j=0; j<15; j++)
        {
            FID[j] = Client_cursor.getBlob(15)[j];
        }

        // The quantity text is parsed again on every pass with no catch, so blank or non-numeric
        // text throws NumberFormatException before any row is added.
        for(int i=0; i< Integer.valueOf(edt_Qty.getText().toString()); i++)
        {
            TestDID[15] = (byte)i;
            // DID and FID share the same last byte, so client i gets both ending in i; FID_Str is
            // the hex text of all 16 FID bytes.
            FID[15] = (byte)i;
            String FID_Str = String_Byte.bytArrayToHex(FID);
            byte[] SN = new byte[1];
            SN[0] = (byte)(i+1);

            Infos.singleton().appendClientList(TestDID, "TestLock", SN , "TestUser", "Y",
                    "", System.currentTimeMillis(), "", "", "",
                    "", "", FID, FID_Str, "M", null, null, null, 0L, 0L, "",
                    "", "", "1", 0, "1", "1", "0", "tbClientList");
        }
        Client_cursor.close();
    }

    /**
     * Appends quantity logs for the last device row, continuing from column 7 of the tbLog row
     * with the highest LogSN and reusing that row's column 1 long for every new log; a last LogSN
     * of 40 and quantity 3 give 41, 42, 43.
     */
    public void OnAddLog(View v)
    {
        byte[] TestDID = new byte[16];
        String selectQuery = "SELECT DID, FID_Str, DID_Str FROM tbDeviceList";
        Cursor Device_cursor = W_db.rawQuery(selectQuery, null);
        Device_cursor.moveToLast();
        if(Device_cursor.getCount()>0)
        {
            TestDID = Device_cursor.getBlob(0);
        }


        selectQuery = "SELECT * FROM tbLog order by LogSN";

        Cursor Log_cursor = W_db.rawQuery(selectQuery, null);
        Log_cursor.moveToLast();
        // Both cursors are read inside the loop, so either table being empty ends here.
        if(Device_cursor.getCount()==0 || Log_cursor.getCount()==0)
        {
            Device_cursor.close();
            Log_cursor.close();
            return;
        }


        for(int i=0; i< Integer.valueOf(edt_Qty.getText().toString()); i++)
        {
            int LosSN = Log_cursor.getInt(7)+i+1;
            Infos.singleton().appendLog(Log_cursor.getLong(1), "TestLog", 1, TestDID, Device_cursor.getString(1), LosSN,
                    "", "", "0", "tbLog");
        }

        //Set OTP2 to 1
            ContentValues Device_value = new ContentValues();
            // Only the last device row, matched by its DID_Str in column 2, gets Otp2 set to '1'.
            Device_value.put("Otp2", "1");
            // An empty tbDeviceList has already returned above.
            W_db.update("tbDeviceList",Device_value ,"DID_Str= ?" ,new String[] {Device_cursor.getString(2)});

        Device_cursor.close();
        Log_cursor.close();
    }

    public void OnDeleteLock(View v)
    {
        String selectQuery = "delete FROM tbDeviceList where FW_Ver='TestFW'";
        W_db.execSQL(selectQuery);
    }

    public void OnDeleteClient(View v)
    {
        String selectQuery = "delete FROM tbClientList where UserName='TestUser'";
        W_db.execSQL(selectQuery);
    }

    /**
     * Deletes the 'TestLog' logs, then sets Otp2 to '1' on every device row, not only the ones
     * those logs referenced.
     */
    public void OnDeleteLog(View v)
    {
        String selectQuery = "delete FROM tbLog where UserNM='TestLog'";
        W_db.execSQL(selectQuery);

        Cursor cursor_device = W_db.rawQuery("SELECT DID_Str FROM tbDeviceList ", null);
        cursor_device.moveToFirst();
        if (cursor_device.getCount() > 0) {
            String DID_Str;
            ContentValues data_client = new ContentValues();
            // Steps through all rows by count; one ContentValues serves every update because the
            // value never changes.
            for (int i = 0; i < cursor_device.getCount(); i++) {
                DID_Str = cursor_device.getString(0);
                //Set OTP2 to 1
                data_client.put("Otp2", "1");
                W_db.update("tbDeviceList", data_client, "DID_Str= ?", new String[]{DID_Str});
                cursor_device.moveToNext();
            }
        }
        cursor_device.close();
    }

    /**
     * For each of quantity locks, builds a DID from the first device's 12-byte prefix plus the
     * four bytes of IntToBytes(i), then adds 128 clients and 10001 logs for it; quantity 2 gives 2
     * locks, 256 clients and 20002 log appends.
     */
    public void OnAddAllData(View v)
    {
        byte[] TestDID = new byte[16];
        String selectQuery = "SELECT * FROM tbDeviceList";
        Cursor Device_cursor = W_db.rawQuery(selectQuery, null);
        Device_cursor.moveToFirst();
        if(Device_cursor.getCount()>0)
        {
            byte[] FirstDID = Device_cursor.getBlob(5);
            for(int j=0; j<12; j++)
            {
                TestDID[j] = FirstDID[j];
            }
        }

        // A blank quantity skips the whole loop, and the device cursor is still closed below.
        if(!edt_Qty.getText().toString().equals(""))
        {
            for(int i=0; i< Integer.valueOf(edt_Qty.getText().toString()); i++)
            {
                byte[] Count_byte = String_Byte.IntToBytes(i);

                for(int j=0; j<4; j++)
                {
                    TestDID[j+12] = Count_byte[j];
                }
                byte[] SN = new byte[1];
                SN[0] = (byte)(i+1);
                if(cbLockAdmin.isChecked())
                {
                    SN[0] = 0;
                }
                Infos.singleton().appendDeviceList("TestLock" + Integer.toString(i+1), "pkinnoodin", "TestUser", GlobalVar.simNum, TestDID, SN, null, IdoDep_Interface.SDID_FID_Key,
                        "", "", "", "", "", "", "1", "", "", "", "", "", "",
                        "", "", "", "TestFW", 0, GlobalVar.FID_Get_Str, "", "", "", "1", "",
                        "", "", 0, "", "1", 0, "", null, "", "", "1", "MAC", "MAC", "", "", 0, "1", "tbDeviceList");

                // The transaction on W_db begins after the lock row is appended and covers this
                // lock's client and log work; setTransactionSuccessful before endTransaction
                // commits it.
                W_db.beginTransaction();

                AddClient_byLock(TestDID, "TestLock" + Integer.toString(i), Count_byte, i);
                AddAllLog(TestDID);

                W_db.setTransactionSuccessful();
                W_db.endTransaction();
            }
        }
        Device_cursor.close();
    }

    /**
     * Needs at least one row in tbClientList because it reads blob column 15 of the first row
     * directly. FID takes a prefix from that blob, counter bytes from SN_byte and byte 15 from 0
     * to 127; lock 2, client 5 gets SN 6 and user name 'TestUser25'.
     */
    private void AddClient_byLock(byte[] DID, String DID_NM, byte[] SN_byte, int SN_int)
    {
        byte[] FID = new byte[16];
        String selectQuery = "SELECT * FROM tbClientList";
        Cursor Client_cursor = W_db.rawQuery(selectQuery, null);
        Client_cursor.moveToFirst();

        for(int j=0; j<12; j++)
        {
            FID[j] = Client_cursor.getBlob(15)[j];
        }
        for(int j=0; j<4; j++)
        {
            FID[j+11] = SN_byte[j];
        }

        for(int i=0; i< 128; i++)
        {
            FID[15] = (byte)i;
            String FID_Str = String_Byte.bytArrayToHex(FID);
            byte[] SN = new byte[1];
            SN[0] = (byte)(i+1);

            Infos.singleton().appendClientList(DID, DID_NM, SN , "TestUser" + Integer.toString(SN_int) + Integer.toString(i), "Y",
                    "", System.currentTimeMillis(), "", "", "",
                    "", "", FID, FID_Str, "M", null, null, null, 0L, 0L, "",
                    "", "", "1", 0, "1", "1", "0", "tbClientList");
        }
        Client_cursor.close();
    }

    /**
     * Creates a per-lock table named 'tbLog_' plus the DID's hex text from
     * TransferDB.CreateLog_sql, adds a unique index on its identifying columns, and records the
     * DID text in the debug log and log.txt. It then appends 10001 logs to 'tbLog' with LogSN 0 to
     * 10000 and one shared timestamp.
     */
    public void AddAllLog(byte[] DID)
    {
        //先轉string
        String DID_Str = String_Byte.bytArrayToHex(DID);
        String selectQuery = "SELECT DID, FID_Str, DID_Str FROM tbDeviceList";
        Cursor Device_cursor = W_db.rawQuery(selectQuery, null);
        Device_cursor.moveToFirst();

        //Create DB
        StringBuilder sql = new StringBuilder();
        sql.append("Create table IF not EXISTS " + "tbLog_" +DID_Str+ TransferDB.CreateLog_sql);
        W_db.execSQL(sql.toString());

        //createIndex
        sql.append("CREATE UNIQUE INDEX IndexKey ON " + "tbLog_" + DID_Str + "(DID_Str, FID_Str, SN_Str, DeviceNM, EventTime, LogSN)");
        W_db.execSQL(sql.toString());

        //InsertData
        long nowTime = System.currentTimeMillis();
        LogShow.Log_Show("DID_Str ",DID_Str);
        file_stream.writeText_continue( "Info", "log.txt", "DID_Str:" + DID_Str + "\n" , true);
        for(int i=0; i<10001; i++)
        {
            int LosSN = i;
            // Every log takes FID_Str from the first device row, which therefore must exist.
            Infos.singleton().appendLog(nowTime, "TestLog", 1, DID, Device_cursor.getString(1), LosSN,
                    "", "", "0", "tbLog");
        }
        Device_cursor.close();
    }

    /**
     * Clients are matched by prefix, so both the plain 'TestUser' rows from OnAddClient and the
     * numbered ones from AddClient_byLock are removed; logs are left in place.
     */
    public void OnDeleteAllData(View v)
    {
        String selectQuery = "delete FROM tbDeviceList where FW_Ver='TestFW'";
        W_db.execSQL(selectQuery);

        selectQuery = "delete FROM tbClientList where UserName like 'TestUser%'";
        W_db.execSQL(selectQuery);
    }

    //back home_page
    View.OnClickListener onBackSetHome = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Replaces the content of realtabcontent with a new Setting fragment without adding to
            // the back stack, so Back does not return here.
            fragmentManager = fa.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Setting SettingFragment = new Setting();
            transaction.replace(R.id.realtabcontent, SettingFragment);
            transaction.commit();
        }
    };

}

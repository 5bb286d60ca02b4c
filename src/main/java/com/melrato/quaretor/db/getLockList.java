/*
 * Reads the lock rows of tbDeviceList through the Infos database helper and returns each row's raw
 * DID bytes, DID string and MAC as three parallel lists, so index i in every list refers to the
 * same row. Each call replaces the static LockList_Data with a new holder. The query groups by DID
 * string, so each DID string value appears once.
 */
package com.melrato.quaretor.db;

import android.content.Context;
import android.database.Cursor;

import com.melrato.keybutler.ota.storage.Infos;

import java.util.ArrayList;

public class getLockList {
    public static class LockList{
           public ArrayList<byte[]>byte_DID=new ArrayList<byte[]>();
           public  ArrayList<String>DID_Str= new ArrayList<String>();
           public ArrayList<String>MAC_Str = new ArrayList<String>();
      }

    public static LockList LockList_Data;


    // Collects DID, DID string and MAC of every lock in tbDeviceList
    public static LockList LockListData(Context mContext) {
        LockList_Data = new LockList();

        Cursor Device_cursor = Infos.singleton().W_db_Open(
                "Run",
                "SELECT DID, DID_Str, MACID FROM tbDeviceList group by DId_Str",
                null, mContext, true, null, "");
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop adds
        // nothing and all three lists come back empty.
        Device_cursor.moveToFirst();
        while (!Device_cursor.isAfterLast()) {

            LockList_Data.byte_DID.add(Device_cursor.getBlob(0));
            LockList_Data.DID_Str.add(Device_cursor.getString(1));
            LockList_Data.MAC_Str.add(Device_cursor.getString(2));
            Device_cursor.moveToNext();
        }

        return LockList_Data;
    }
}

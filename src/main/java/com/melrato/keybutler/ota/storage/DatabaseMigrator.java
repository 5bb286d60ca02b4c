/*
 * Upgrades the ota.db schema from the stored version, one step at a time, up to version 3.
 */
package com.melrato.keybutler.ota.storage;

import android.database.sqlite.SQLiteDatabase;

public class DatabaseMigrator
{
    private SQLiteDatabase mDB;
    private int mOldVersion;

    DatabaseMigrator(SQLiteDatabase db, int oldVersion,  @SuppressWarnings("UnusedParameters")int newVersion)
    {
        mDB = db;
        mOldVersion = oldVersion;
    }

    public void migrate()
    {
        switch (mOldVersion) {
            // There is no break here, so a version-1 database runs toV2 and then falls through to
            // toV3. Other versions change nothing.
            case 1: {
                toV2();
            }
            case 2: {
                toV3();
                break;
            }
            default:
                break;
        }
    }

    private void toV2()
    {
        mDB.execSQL(VisibleEventKeeper.getTableCreationCommand());
    }

    private void toV3()
    {
        mDB.execSQL(VisibleEventKeeper.migrateForBackup());
    }
}

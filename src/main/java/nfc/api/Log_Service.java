/*
 * Background service that, when started, loads the lock list, creates a BLE scan object chosen by
 * SDK level when BLE is supported, and runs periodic tasks on one static Handler. The tasks are a
 * daily app-version request and a 15-second auto-backup check. onStart stores the service in the
 * static mContext that AutoBackup and Connect_Sync read, so it must run before those tasks.
 * AutoBackup starts PersonalSetting.BackupFunction only after checking Wi-Fi, the BLE block, the
 * tbParam table, the backup flags, registration and login.
 */
package nfc.api;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import quaretor.server.backup.update.Test_upload_Update;

import com.melrato.quaretor.ClearGlobal_Var;
import com.melrato.quaretor.PureControl;
import com.melrato.quaretor.alarmTimer.AutoScan;
import com.melrato.quaretor.alarmTimer.AutoScan_21;
import com.melrato.quaretor.db.getLockList;
import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.PersonalSetting;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_CheckApp;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import nfc.api.general_fun.Check_Background;
import nfc.api.general_fun.Check_Wifi;

public class Log_Service extends Service
{
  private static Context mContext;

  @Override
  public IBinder onBind(Intent arg0)
  {
    return null;
  }

  /**
   * The no-argument Handler binds to the Looper of the thread that first initializes this class,
   * so posted tasks run on that thread.
   */
  private static Handler handler = new Handler();
  /**
   * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
   */
  private static long CheckVersion = 24 * 60 * 60 * 1000;
  public static Future AutoBackupTaskFuture;
  public static int test_value=1;
  @Override
  public void onStart(Intent intent, int startId)
  {
    mContext=this;

    getLockList.LockListData(Log_Service.this);
    if(MyApp.SupportBLE)
    {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      {
        AutoScan_21 backScan = new AutoScan_21();
      } else
      {
        AutoScan backScan = new AutoScan();
      }
    }
    handler.postDelayed(Check_AppVersion, CheckVersion);
    handler.postDelayed(CheckAutoBackup, 5000);
    // CheckAutoBackup runs once right away on the executor thread and again after 5 s on the
    // handler; each run reposts itself 15 s later.
    ExecutorService executor = Executors.newSingleThreadExecutor();
    AutoBackupTaskFuture = executor.submit(CheckAutoBackup);
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
  }

  public static Runnable CheckAutoBackup = new Runnable()
  {
    @Override
    public void run()
    {
      AutoBackup();
      handler.postDelayed(this, 15000); // every 15 s
    }
  };

  public static void CallLogoutBackup()
  {
    handler.postDelayed(LogoutBackup, 1000);
  }

  private static Runnable LogoutBackup = new Runnable()
  {
    @Override
    public void run()
    {
      // AutoBackup clears Backup_RunAgain when it starts the rerun, so the tick after that stops
      // this one-second loop.
      if (MyApp.Backup_RunAgain)
      {
        Test_upload_Update.IsLogout = true;
        AutoBackup();
        handler.postDelayed(this, 1000);
      }
    }
  };

  private Runnable CheckBackground = new Runnable()
  {
    @Override
    public void run()
    {
      Check_Background.isApplicationInFront(Log_Service.this);
      handler.postDelayed(this, 5000);
    }
  };

  private Runnable Background_Sync = new Runnable()
  {
    @Override
    public void run()
    {
      Connect_Sync();
      handler.postDelayed(this, 15000);
      // Close_Sync is scheduled 10 s after each start.
      handler.postDelayed(Close_Sync, 10000);
    }
  };

  private Runnable Check_AppVersion = new Runnable()
  {
    @Override
    public void run()
    {
      Request_CheckApp req = new Request_CheckApp();
      PendingRequestMaker.singleton(getApplicationContext()).put(req);
      handler.postDelayed(this, CheckVersion);
    }
  };

  private Runnable Close_Sync = new Runnable()
  {
    @Override
    public void run()
    {
      Disconnect_Sync();
    }
  };

  private void SendBroadcast()
  {
  }

  private void Connect_Sync()
  {
    Cursor Manual_cursor = null;
    String DID_Str = "";
    // Takes the DID of the first device whose SN_Str is '00' or '0000'.
    Manual_cursor = Infos.singleton().W_db_Open("Run", "SELECT DID_Str FROM tbDeviceList where (SN_Str='00' or SN_Str='0000')", null,
            mContext, true, null, "");
    if (Manual_cursor.getCount() > 0)
    {
      Manual_cursor.moveToFirst();
      DID_Str = Manual_cursor.getString(0);
    }
    Manual_cursor.close();
    if (!DID_Str.equals("") && !MyApp.BLE_Block && GlobalVar.BLE_DisConnected)
    {
      ClearGlobal_Var clear = new ClearGlobal_Var();
      GlobalVar.ManualLock = true;
      GlobalVar.ble_Comm = "Sync_Only";
      GlobalVar.OpenLock_DID = DID_Str;
    }
  }

  private void Disconnect_Sync()
  {
    PureControl.getInstance(MyApp.mContext).AllClear("Background");
  }

  private static void AutoBackup()
  {
    try
    {
      boolean wifi_connect = Check_Wifi.isWifiConnected(mContext);
      if (wifi_connect && !MyApp.BLE_Block)
        if (Infos.singleton().IsTableWork("tbParam"))
        {
          if (!MyApp.UnderBackup_Manual)
          {
            if (!MyApp.UnderBackup)
            {
              if (Infos.singleton(mContext).getIsBackup() && Infos.singleton(mContext).isRegistered())
              {
                if (Infos.singleton(mContext).getLogin().equals("1"))
                {
                  // A pending rerun comes first: it clears Backup_RunAgain, marks a manual backup
                  // and passes true; otherwise a regular backup is marked and started with false.
                  if (MyApp.Backup_RunAgain)
                  {
                    MyApp.Backup_RunAgain = false;
                    MyApp.UnderBackup_Manual = true;
                    PersonalSetting.BackupFunction(true);
                  } else
                  {
                    MyApp.UnderBackup = true;
                    PersonalSetting.BackupFunction(false);
                  }
                }
              }
            }
          }
        }
    } catch (Exception e) {}

  }



  /**
   * In LogTable rows with Adjust_Flag '1', rows newer than LogTime take the new LogSN and the rest
   * get the flag cleared. With LogTime 1000, a row at 1500 takes LogSN and one at 800 gets '0'.
   * Columns 1 and 7 of select * must hold the event time and LogSN, because the update matches on
   * them.
   */
  public static void MoveOTA_SN(String LogTable, int LogSN, long LogTime, Context mContext)
  {
    Cursor log_cursor = null;
    log_cursor = Infos.singleton().W_db_Open("Run", "select * from " + LogTable + " where Adjust_Flag='1'", null, mContext, true, null, "");

    if (log_cursor.getCount() > 0)
    {
      log_cursor.moveToFirst();
      for (int i = 0; i < log_cursor.getCount(); i++)
      {
        int nowLogSN = log_cursor.getInt(7);
        long nowLogTime = log_cursor.getLong(1);
        ContentValues data_client = new ContentValues();
        if (nowLogTime > LogTime)
          data_client.put("LogSN", LogSN);
        else
          data_client.put("Adjust_Flag", "0");
        Cursor bufferTmpTB = Infos.singleton().W_db_Open("Update", "LogSN=" + nowLogSN + " and EventTime= " + nowLogTime + " and Adjust_Flag='1'", null, mContext,
                false, data_client, LogTable);

        log_cursor.moveToNext();
      }
    }
  }
}

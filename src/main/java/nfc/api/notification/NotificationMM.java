/*
 * Turns lock events into stored records and user alerts. NotificationMake posts a system
 * notification with sound and vibration under a caller-chosen ID. NotificationShow and
 * NotificationLog instead build event objects, save them with saveAndRefreshUI, and then post
 * AutoNotification to the main screen's static handler so the screen wakes 500 ms later.
 * NotificationLog saves its event only when the rolling number inside the uplink matches the
 * stored admin value. The state they share is static: QuaretorMain_1.handler and NowPage, and
 * MyApp.mContext for the wake lock.
 */
package nfc.api.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.ota.model.LogEvent;
import com.melrato.keybutler.ota.model.Uplink;
import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.ota.model.event.LocalEvent_AutoUnlock;
import com.melrato.keybutler.ota.model.event.LocalEvent_DenounceLock;
import com.melrato.keybutler.ota.model.event.WifiEvent_SendLogV2;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.general_fun.String_Byte;

public class NotificationMM
{

    /**
     * Posting again with an ID that is already showing replaces that notification rather than
     * adding a second one, and setAutoCancel removes it when tapped.
     */
    public static void NotificationMake(String Title, String subText, int NotificationID, Context context)
    {
        NotificationManager mn;
        mn = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent();
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // 设置通知栏上的图标和内容
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(Title)
                .setContentText(subText)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentIntent(intent)
                .setAutoCancel(true);

        Notification n = builder.build();
        n.defaults |= Notification.DEFAULT_SOUND;
        n.defaults |= Notification.DEFAULT_VIBRATE;
        builder.setDefaults(n.defaults);
        mn.notify(NotificationID, n);
    }

    public static void NotificationShow(String Type, String DID_Str, String Lock_Nick, String Client_Nick, Context mContext)
    {
        // Any exception is caught and dropped, including a null Type or Lock_Nick reaching equals
        // or trim, so callers never see a failure.
        try
        {
            Event event;
            // Type is matched case-sensitively. "SendLog" and any unmatched value create no event
            // but still fall through to the screen wake below.
            if(Type.equals("autoLock"))
            {
                event = new LocalEvent_AutoUnlock(mContext, DID_Str, Lock_Nick.trim() );
                event.saveAndRefreshUI();
            }
            else if (Type.equals("Denounce"))
            {
                event = new LocalEvent_DenounceLock(mContext, DID_Str, Lock_Nick.trim() );
                event.saveAndRefreshUI();
                // The refresh broadcast goes out only while the main screen reports "HomePage" as
                // its current page.
                if (QuaretorMain_1.NowPage.equals("HomePage"))  QuaretorMain_1.UpdateBroadcast("Unlock_Refresh", MyApp.mContext);
            }
            else if (Type.equals("SendLog"))
            {
            }
            // When the main screen has no handler set, the event is still saved but the screen is
            // not woken.
            if (QuaretorMain_1.handler!= null)
            {
                QuaretorMain_1.handler.postDelayed(AutoNotification, 500);
            }
        }
        catch (Exception ex)
        {
        }
    }

    public static void NotificationLog(String DID_Str, String Lock_Nick, String Client_Nick,int Event ,String TimeStamp ,Uplink mUplink, Context mContext)
    {
        // The result may be null, and the combined condition below checks for that before calling
        // needNotification.
        LogEvent logEvent = LogEvent.getByNumber(Event);
        // Skips the first 42 hex characters, which are 21 bytes. Data shorter than 42 characters
        // makes substring throw, and that exception is not caught here.
        String LogData = mUplink.data.substring( 42 , mUplink.data.length());
        byte[] LogData_byte = String_Byte.HextoByteArray(LogData);

        // The rolling number is the first four bytes after the skipped prefix, which are hex
        // characters 42 to 49 of data. If fewer than four bytes are decoded, the copy loop throws.
        byte[] Rolling_byte = new byte[4];
        for (int i = 0; i < 4; i++)
            Rolling_byte[i] = LogData_byte[ i];
        int Rolling_int = (int) String_Byte.BytesToInt(new byte[]{Rolling_byte[0], Rolling_byte[1], Rolling_byte[2], Rolling_byte[3]});

         int CurrentRolling = Infos.singleton(mContext).getAdminRollingNO(DID_Str );
        // The checks short-circuit left to right: a rolling mismatch skips the lock lookup, and
        // the null check keeps needNotification from being called on null.
        if ( ( CurrentRolling == Rolling_int ) && Infos.singleton(mContext).LockExist(DID_Str) && logEvent!=null && logEvent.needNotification() )
        {
            WifiEvent_SendLogV2 event = new WifiEvent_SendLogV2( mContext , mUplink , Lock_Nick, Client_Nick, TimeStamp,logEvent );
            event.saveAndRefreshUI();

            if (QuaretorMain_1.handler!= null)
            {
                QuaretorMain_1.handler.postDelayed(AutoNotification, 500);
            }
        }
    }

    /**
     * Wakes the screen; each wake lock is released by its own 5000 ms timeout.
     */
    public static Runnable AutoNotification = new Runnable ()
    {
        public void run()
        {
            // run() takes no arguments, so the context comes from the application-wide static
            // field.
            PowerManager pm = (PowerManager) MyApp.mContext.getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, and
            // ON_AFTER_RELEASE keeps it on briefly after the lock ends.
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.ON_AFTER_RELEASE, "MyWakeLock");
            wakeLock.acquire(5000);
        }
    };


}

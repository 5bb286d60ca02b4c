/*
 * Queues a claim request for each lock that the local database lists as waiting to be claimed. The
 * database read and queuing run on a new thread, so Prepare_ClaimLock returns at once. Each lock
 * string becomes a Request_ClaimLock carrying the notification flag, which is put into the
 * PendingRequestMaker singleton. An exception stops the loop and is only printed.
 */
package nfc.ota;

import android.content.Context;

import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_ClaimLock;

import java.util.List;

import nfc.api.DB_Operation;

public class ClaimLock
{

    public static void Prepare_ClaimLock(Context mContext, boolean ShowNotification)
    {
        // Copied into final locals so the anonymous Runnable can capture them.
        final Context _Context = mContext;
        final boolean IsShow = ShowNotification;
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    DB_Operation db = new DB_Operation(_Context);
                    List<String> Lock_Str = db.WaitClaimLock();
                    for (int i = 0; i < Lock_Str.size(); i++)
                    {
                        Request_ClaimLock request = new Request_ClaimLock(_Context, Lock_Str.get(i), IsShow);
                        PendingRequestMaker.singleton(_Context).put(request);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }).start();

    }

}

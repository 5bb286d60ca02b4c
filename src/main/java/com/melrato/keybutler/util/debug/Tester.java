/*
 * Activity that exercises the request and netcode APIs on launch. onCreate first fetches the Infos
 * singleton, then queues a check-app request and starts NetcodeTask. The task fills a
 * NetcodeSettings with fixed values, asks UtilityApi for a netcode using the stored token, and
 * returns the call's Result. The Infos field must be set before the task starts because the
 * background thread reads the token from it.
 */
package com.melrato.keybutler.util.debug;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import com.melrato.quaretor.backup.model.BPSClient;
import com.melrato.quaretor.backup.model.BPSLock;
import com.melrato.quaretor.backup.model.BPSPropertyInfo;
import com.melrato.keybutler.ota.api.UtilityApi;
import com.melrato.keybutler.ota.model.NetcodeSettings;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_CheckApp;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.Date;

public class Tester extends Activity
{
    Infos mInfos;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Assigned before the task is started, since doInBackground reads the token through this
        // field.
        mInfos = Infos.singleton();
        
        Request_CheckApp req = new Request_CheckApp();
        // The request is queued through the shared PendingRequestMaker instance, which is obtained
        // with the application context.
        PendingRequestMaker.singleton(getApplicationContext()).put(req);
        
        // The network call runs off the main thread, and onCreate returns without waiting for it.
        new NetcodeTask().execute();
        
        BPSPropertyInfo mPropertyInfoLock = new BPSPropertyInfo();
        mPropertyInfoLock.table_name = BPSLock.class.getSimpleName();
        mPropertyInfoLock.instance_id = "00000000000000000000000000000000"; // BPSLock UUID
        mPropertyInfoLock.property_name = "feature_selection";
        mPropertyInfoLock.require_sync_to_lock = true;
        mPropertyInfoLock.modified_in_millis = new Date().getTime();
        
        BPSPropertyInfo mPropertyInfoClient = new BPSPropertyInfo();
        mPropertyInfoClient.table_name = BPSClient.class.getSimpleName();
        mPropertyInfoClient.instance_id = "00000000000000000000000000000000"; // BPSClient UUID
        mPropertyInfoClient.instance_id_2 = "00000000000000000000000000000000"; // BPSClient UUID
        mPropertyInfoClient.property_name = "state";
        mPropertyInfoClient.require_sync_to_lock = true;
        mPropertyInfoClient.modified_in_millis = new Date().getTime();
    }
    
    /**
     * Result is the task's output type, and AsyncTask delivers it to onPostExecute on the main
     * thread.
     */
    private class NetcodeTask extends AsyncTask<Void, Void, Result>
    {
        @Override
        protected Result doInBackground(Void... params)
        {
            
            NetcodeSettings set = new NetcodeSettings();
            set.category = 0;
            set.type = 0;
            set.start = 1438745613;
            set.durationDay = 3;
            set.durationHour = 0;
            set.timezone = "Asia/Taipei";
            set.DID = "01020304050607080910111213141516";
            set.pairingTime = 1438745613;
            set.macAddress = "010203040506";
            set.firmwareVersion = "0.0.0";
            
            set.getSummary();
            
            // The token comes from Infos, and toApiData converts the settings for the request. The
            // returned wrapper carries both a Result code and the netcode string.
            ResultWithData<String> rd = UtilityApi.getNetcode(mInfos.getToken(), set.toApiData());
            
            if(rd.result == Result.SUCCESS)
            {
                String data = rd.data;
            }
            else
            {
                if(rd.result == Result.REQUEST_DATA_INVALID )
                {
                    
                }
                
            }
            
            // Only the status code is passed on, so the netcode data stays inside doInBackground.
            return rd.result;
        }
        @Override
        protected void onPostExecute(Result result)
        {
        }
    }
    
}

/*
 * Maintenance run started by the general alarm. For a registered device it syncs all clients
 * through OTA_Sync and then refreshes models from the server. Model data is downloaded and written
 * to CoreDB only when the fetched metadata reports a newer version.
 */
package com.melrato.keybutler.ota.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.melrato.keybutler.ota.model.ModelUpdater;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.ota.OTA_Sync;

public class GeneralService extends IntentService {

	public static final String TAG = GeneralService.class.getSimpleName();

	public static void start(Context context) {
		Intent i = new Intent(context, GeneralService.class);
		context.startService(i);
	}

	public GeneralService() {
		super(TAG);
	}

	private Context mContext;
	private Infos mInfos;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i(TAG, "onHandleIntent()");
		mContext = getApplicationContext();
		mInfos = Infos.singleton(mContext);
		// isGoodToGo always returns true, so the registration check inside is what actually gates
		// the work.
		if (isGoodToGo()) {
			try {
				if (mInfos.isRegistered()) {
					// Both steps share one try, so an exception from the client sync skips the
					// model update.
					syncAllClients();
					updateModels();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private boolean isGoodToGo() {
		return true;
	}

	private void syncAllClients() {
		OTA_Sync.OTA_Sync_Client_All_Lock(mContext);
	}

	private void updateModels() {
		ModelUpdater up = new ModelUpdater(mContext);
		// Metadata is fetched first so the full data download and the CoreDB update happen only
		// when a new version exists and every fetch succeeded.
		Result metaResult = up.getMetaData();
		if (metaResult == Result.SUCCESS) {
			if (up.hasNewVersion()) {
				Result dataResult = up.getAllData();
				if (dataResult == Result.SUCCESS) {
					CoreDB.singleton(mContext).updateModels(up);
				}
			}
		}
	}

}

package nfc.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.melrato.quaretor.data_handle.a_API_SetProperty;
import com.melrato.keybutler.ota.api.FirmwareApi;
import com.melrato.keybutler.ota.model.SimpleFirmware;
import com.melrato.keybutler.util.network.Downloader;

/**
 * Asks the server for the latest firmware of a model off the UI thread; FirmwareApi broadcasts
 * the answer on "com.android.http". With DownLoad set, the firmware file is then fetched into
 * GlobalVar.imagePhth + "FW/" + model and "com.android.down" is broadcast with
 * DownLoad_info="complete" once it is there.
 */
public class API_FW_Query {

	public API_FW_Query(final Activity mActivity, final String ModelID, String NowFW_Ver, final boolean DownLoad) {
		new Thread(new Runnable() {
			public void run() {
				final SimpleFirmware latest = FirmwareApi.getLatestFirmware(ModelID, mActivity);
				if (DownLoad && latest != null && latest.file_url != null) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							DownLoad_FW(mActivity, ModelID, latest.file_url);
						}
					});
				}
			}
		}).start();
	}

	private static void DownLoad_FW(final Activity mActivity, String ModelID, String Url) {
		final Downloader loader = new Downloader(mActivity);
		loader.fromUrl(Url)
				.toExternalPath(GlobalVar.imagePhth + "FW/" + ModelID)
				.toFileName(a_API_SetProperty.ModalTypeTable(ModelID, "file"))
				.withCallback(new Downloader.Callback() {
					public void onFinished(boolean success) {
						// Posted, so the receiver that execute() registers after its first status
						// check is there to be removed.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							public void run() {
								loader.unlisten();
							}
						});
						if (success) {
							Intent intent = new Intent("com.android.down");
							intent.putExtra("DownLoad_info", "complete");
							mActivity.sendBroadcast(intent);
						}
					}
				}).execute();
	}
}

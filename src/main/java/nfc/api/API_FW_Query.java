/*
 * Runs the firmware lookup and, when asked, the download on a new worker thread, so the
 * constructor returns at once and results reach callers only through broadcasts.
 */
package nfc.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.melrato.quaretor.data_handle.a_API_SetProperty;
import com.melrato.quaretor.data_handle.a_DownLoadFile_FW;
import com.melrato.keybutler.ota.api.FirmwareApi;
import com.melrato.keybutler.ota.model.SimpleFirmware;

import java.io.File;

/**
 * Asks the server for the latest firmware of a model off the UI thread; FirmwareApi broadcasts
 * the answer on "com.android.http". With DownLoad set, the firmware file is then fetched
 * (a_DownLoadFile_FW) into GlobalVar.imagePhth + "FW/" + model, where the firmware update reads it,
 * and "com.android.down" is broadcast with DownLoad_info="complete" once it is there.
 */
public class API_FW_Query {

	public API_FW_Query(final Activity mActivity, final String ModelID, String NowFW_Ver, final boolean DownLoad) {
		new Thread(new Runnable() {
			public void run() {
				final SimpleFirmware latest = FirmwareApi.getLatestFirmware(ModelID, mActivity);
				// Nothing is downloaded when the server gave no firmware or no file URL, and then
				// only the lookup's broadcast is sent.
				if (DownLoad && latest != null && latest.file_url != null) {
					DownLoad_FW(mActivity, ModelID, latest.file_url);
				}
			}
		}).start();
	}

	private static void DownLoad_FW(Activity mActivity, String ModelID, String Url) {
		String FilePath = GlobalVar.imagePhth + "FW/" + ModelID;
		// The model's folder under external storage is created first, so the download has a place
		// to write into.
		new File(Environment.getExternalStorageDirectory(), FilePath).mkdirs();
		String FileNM = FilePath + "/" + a_API_SetProperty.ModalTypeTable(ModelID, "file");
		a_DownLoadFile_FW.Download_from_http(Url, FileNM);
		// File.length gives 0 for a missing file as well as an empty one, so a failed download
		// sends no broadcast at all.
		if (new File(Environment.getExternalStorageDirectory(), FileNM).length() == 0)
			return;
		Intent intent = new Intent("com.android.down");
		intent.putExtra("DownLoad_info", "complete");
		mActivity.sendBroadcast(intent);
	}
}

/*
 * Asks the server whether a newer app build exists for the installed version and hands any
 * returned APK details to CoreDB.checkApp.
 */
package com.melrato.keybutler.ota.model.request;

import com.melrato.ble.lime.MyApp;
import com.melrato.keybutler.ota.api.UtilityApi;
import com.melrato.keybutler.ota.model.APK;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.util.AppInfos;

public class Request_CheckApp extends Request {

	public Request_CheckApp() {
		super(Operation.CHECK_APP);
		initTransientFields(MyApp.mContext);
	}

	@Override
	public Result execute() {
		super.execute();
		// Version should look like 3.1.0n: [mainVer].[subVer].[patchVer][NFC_Flag]
		String AppVersion = "0.0.0n";
		AppVersion = AppInfos.getAppVersionName(mContext);
		// Example: 3.1.0n gives NFC_Flag true and, after every n is removed, parts 3, 1 and 0; a
		// version with fewer than three numeric parts throws, which PendingRequestHandler catches.
		boolean NFC_Flag = AppVersion.contains("n");
		String[] ver = AppVersion.replace("n", "").split("\\.");
		int mainVer = Integer.parseInt(ver[0]);
		int subVer = Integer.parseInt(ver[1]);
		int patchVer = Integer.parseInt(ver[2]);
		ResultWithData<APK> rd = UtilityApi.checkApp(mainVer,subVer,patchVer,NFC_Flag);
		return rd.result != Result.SUCCESS
				? rd.result
				: mCoreDB.checkApp(rd.data);
	}

}

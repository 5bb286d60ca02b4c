/*
 * WriteHardCode runs the ParamConvert file sync on the calling thread. getXml starts a new thread
 * that fetches the model metadata and stores the models through CoreDB only when a newer version
 * exists and the full download succeeds.
 */
package quaretor.server.xml;

import com.melrato.ble.lime.MyApp;
import com.melrato.keybutler.ota.model.ModelUpdater;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.storage.CoreDB;

public class parameter_HardCode {
	/** 取得Xml並且寫入txt裡 */
	public static void WriteHardCode() {
		ModelUpdater up = new ModelUpdater(MyApp.mContext);
		ParamConvert getParam = new ParamConvert(MyApp.mContext);
		
		getParam.getParamList(up);
	}

	public static void getXml() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				attemptToUpdateModels();
			}
		}).start();
	}

	private static void attemptToUpdateModels() {
		ModelUpdater up = new ModelUpdater(MyApp.mContext);
		Result r = up.getMetaData();
		// getAllData runs only after getMetaData succeeds and reports a newer version; any other
		// result ends the thread with nothing stored.
		if (r == Result.SUCCESS && up.hasNewVersion()) {
			r = up.getAllData();
			if (r == Result.SUCCESS) {
				CoreDB.singleton(MyApp.mContext).updateModels(up);
			}
		}
	}
	
}

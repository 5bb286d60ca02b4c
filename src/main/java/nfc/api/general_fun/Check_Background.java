/*
 * Reports whether this app's process currently has foreground importance.
 */
package nfc.api.general_fun;

import java.util.List;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

public class Check_Background {

	/**
	 * True while this app's process is in the foreground.
	 */
	public static boolean isApplicationInFront(Context context){
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		// getRunningAppProcesses can return null, which is read as background.
		if (processes == null)
			return false;
		for (RunningAppProcessInfo info : processes) {
			// Only a process named exactly like the package counts, so other processes of the app
			// are ignored.
			if (info.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND
					&& info.processName.equals(context.getPackageName()))
				return true;
		}
		return false;
	}
}

package nfc.api.general_fun;

import nfc.api.GlobalVar;

public class Thread_Sync extends Thread {
	private byte[] GetSyncData, ResponseDID;

	public Thread_Sync(byte[] GetSyncData, byte[] ResponseDID){
		this.GetSyncData = GetSyncData;
		this.ResponseDID = ResponseDID;
		// This thread's own handler, not the process's default. The app is stopped only when
		// WriteDebug is "true"; otherwise the exception is dropped.
		setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
			
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				ex.toString();
				if(GlobalVar.WriteDebug != null){
					if(GlobalVar.WriteDebug.equals("true")){
						// 停止app
						System.exit(1);
					}
				}
			}
		});
	}
}

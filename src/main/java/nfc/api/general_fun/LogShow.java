/*
 * Writes an info log line only when GlobalVar.WriteDebug is exactly "true"; null or any other
 * value suppresses it.
 */
package nfc.api.general_fun;

import android.util.Log;

import nfc.api.GlobalVar;

public class LogShow {

	public LogShow(){

	}
	
	public static void Log_Show(String Tag, String Data){
		if(GlobalVar.WriteDebug!=null && GlobalVar.WriteDebug.equals("true"))
			Log.i(Tag, Data);
	}
}

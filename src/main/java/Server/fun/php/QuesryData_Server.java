/*
 * Reads the first device row in tbDeviceList, posts its DID_Str and SN_Str through
 * DBConnector.executeQuery, and sets GlobalVar.ValidateFlag from whether any reply came back.
 * QueryData keeps the raw body for the caller once run ends.
 */
package Server.fun.php;

import android.content.Context;
import android.database.Cursor;

import nfc.api.API_DBHelper;
import nfc.api.GlobalVar;

public class QuesryData_Server extends Thread {
	private  String DID_Str;
	private  String SN_Str;
	private Context mContext;
    public String QueryData="";

	public QuesryData_Server(String DID_Str,String SN_Str, Context mContext) {
		this.DID_Str=DID_Str;
		this.SN_Str=SN_Str;
		this.mContext=mContext;
    }
	@Override
    public void run(){
		API_DBHelper dbHelper =API_DBHelper.getInstance(mContext);	
		Cursor Device_cursor;
		Device_cursor = dbHelper.getWritableDatabase().rawQuery("select DID_Str, SN_Str from tbDeviceList",null);  
		if(Device_cursor.moveToFirst()){
			QueryData=DBConnector.executeQuery(Device_cursor.getString(0),Device_cursor.getString(1));
		}
		// An empty QueryData covers both an empty table and a failed request, since executeQuery
		// returns "" on error; any non-empty body counts as valid.
		if(!QueryData.equals("")){
			GlobalVar.ValidateFlag=true;
		}else{
			GlobalVar.ValidateFlag=false;
		}
		Device_cursor.close();
    }
    
}

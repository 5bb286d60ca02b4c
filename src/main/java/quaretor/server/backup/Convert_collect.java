/*
 * Gathers row objects for each table into in-memory lists and writes a chosen row back to SQLite.
 * Building an instance with Type "upload" replaces the shared get_CollectList, and any other Type
 * replaces get_DownCollectList. StoreBack appends only to get_CollectList, so an upload instance
 * must exist first or StoreBack throws NullPointerException. StoreToDB reads one row from whatever
 * CollectList it is given and inserts that row's declared fields as columns of the table with the
 * same name.
 */
package quaretor.server.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.melrato.ble.lime.MyApp;

import java.lang.reflect.Field;
import java.util.ArrayList;

import nfc.api.API_DBHelper;

public class Convert_collect {

	/**
	 * Both are static and shared; each constructor call throws away the earlier list of its kind.
	 */
	public static CollectList get_CollectList;
	public static CollectList get_DownCollectList;

	/**
	 * Holds one list per table, named after the table and typed with that table's row class.
	 * Because it is a non-static inner class, it can only be created through a Convert_collect
	 * instance, which the constructor supplies.
	 */
	public class CollectList
	{
		public ArrayList<tbLog> tbLog = new ArrayList<tbLog>();
		public ArrayList<tbDeviceList> tbDeviceList = new ArrayList<tbDeviceList>();
		public ArrayList<tbClientList> tbClientList = new ArrayList<tbClientList>();
		public ArrayList<tbParam> tbParam = new ArrayList<tbParam>();
		public ArrayList<tbSecurity> tbSecurity = new ArrayList<tbSecurity>();
		public ArrayList<tbNewSeqNO> tbNewSeqNO = new ArrayList<tbNewSeqNO>();
		public ArrayList<tbPRC_TID> tbPRC_TID = new ArrayList<tbPRC_TID>();
		public ArrayList<tbDeleteList> tbDeleteList = new ArrayList<tbDeleteList>();
		public ArrayList<tbModalParam> tbModalParam = new ArrayList<tbModalParam>();
		public ArrayList<tbAccessRight> tbAccessRight = new ArrayList<tbAccessRight>();
		public ArrayList<tbAccessRight_4byte> tbAccessRight_4byte = new ArrayList<tbAccessRight_4byte>();
		public ArrayList<tbtemp_DeviceList> tbtemp_DeviceList = new ArrayList<tbtemp_DeviceList>();
		public ArrayList<tbWifi_Request> tbWifi_Request = new ArrayList<tbWifi_Request>();
		public ArrayList<tbWifi_Response> tbWifi_Response = new ArrayList<tbWifi_Response>();
	}
	
	public class SingleObj_CollectList
	{

	}
	
	private Context mContext;
	public Convert_collect(Context context, String Type)
	{
		mContext = context;
		if(Type.equals("upload")){
			get_CollectList = new CollectList();
		}else{
			get_DownCollectList = new CollectList();
		}
	}
	
	/**
	 * Accepts the bare table name or the name with "_Trigger" appended, except tbParam and
	 * tbSecurity, which match only exactly. The object is cast to the table's row class, so a
	 * mismatched object throws ClassCastException; unknown names are ignored.
	 */
	public static void StoreBack(String TableNM, ContentValues data_db, Object clz_object)
	{
		String end_Str = "_Trigger";
		
		if(TableNM.equals("tbLog")||TableNM.equals("tbLog"+end_Str))	
		{
			get_CollectList.tbLog.add((tbLog) clz_object);
		}else if(TableNM.equals("tbDeviceList")||TableNM.equals("tbDeviceList"+end_Str))	{
			get_CollectList.tbDeviceList.add((tbDeviceList) clz_object);
		}else if(TableNM.equals("tbClientList")||TableNM.equals("tbClientList"+end_Str)){
			get_CollectList.tbClientList.add((tbClientList) clz_object);
		}else if(TableNM.equals("tbParam")){
			get_CollectList.tbParam.add((tbParam) clz_object);
		}else if(TableNM.equals("tbSecurity")){
			get_CollectList.tbSecurity.add((tbSecurity) clz_object);
		}else if(TableNM.equals("tbNewSeqNO")||TableNM.equals("tbNewSeqNO"+end_Str)){
			get_CollectList.tbNewSeqNO.add((tbNewSeqNO) clz_object);
		}else if(TableNM.equals("tbPRC_TID")||TableNM.equals("tbPRC_TID"+end_Str)){
			get_CollectList.tbPRC_TID.add((tbPRC_TID) clz_object);
		}else if(TableNM.equals("tbDeleteList")||TableNM.equals("tbDeleteList"+end_Str)){
			get_CollectList.tbDeleteList.add((tbDeleteList) clz_object);
		}else if(TableNM.equals("tbModalParam")||TableNM.equals("tbModalParam"+end_Str)){
			get_CollectList.tbModalParam.add((tbModalParam) clz_object);	
		}else if(TableNM.equals("tbAccessRight")||TableNM.equals("tbAccessRight"+end_Str)){
			get_CollectList.tbAccessRight.add((tbAccessRight) clz_object);
		}else if(TableNM.equals("tbAccessRight_4byte")||TableNM.equals("tbAccessRight_4byte"+end_Str)){
			get_CollectList.tbAccessRight_4byte.add((tbAccessRight_4byte) clz_object);
		}else if(TableNM.equals("tbtemp_DeviceList")||TableNM.equals("tbtemp_DeviceList"+end_Str)){
			get_CollectList.tbtemp_DeviceList.add((tbtemp_DeviceList) clz_object);
		}else if(TableNM.equals("tbWifi_Request")||TableNM.equals("tbWifi_Request"+end_Str)){
			get_CollectList.tbWifi_Request.add((tbWifi_Request) clz_object);
		}else if(TableNM.equals("tbWifi_Response")||TableNM.equals("tbWifi_Response"+end_Str)){
			get_CollectList.tbWifi_Response.add((tbWifi_Response) clz_object);
		}
	}
	
	/**
	 * Fetches row Index of the named table and inserts it through the helper built on
	 * MyApp.mContext. An out-of-range index sets error_code and skips the database. An unlisted
	 * table name leaves getObject null, so nothing is inserted.
	 */
	public void StoreToDB(String TableNM,int Index, CollectList getCollectList)
	{
		Object getObject = null;
		boolean error_code = false; 
		
		try{
			if(TableNM.equals("tbDeviceList"))
			{
				getObject = (tbDeviceList) getCollectList.tbDeviceList.get(Index); 
			}else if(TableNM.equals("tbClientList")){
				getObject = (tbClientList) getCollectList.tbClientList.get(Index);  
			}else if(TableNM.equals("tbParam")){
				getObject = (tbParam) getCollectList.tbParam.get(Index);  
			}else if(TableNM.equals("tbSecurity")){
				getObject = (tbSecurity) getCollectList.tbSecurity.get(Index);  
			}else if(TableNM.equals("tbNewSeqNO")){
				getObject = (tbNewSeqNO) getCollectList.tbNewSeqNO.get(Index);  
			}else if(TableNM.equals("tbPRC_TID")){
				getObject = (tbPRC_TID) getCollectList.tbPRC_TID.get(Index);  
			}else if(TableNM.equals("tbDeleteList")){
				getObject = (tbDeleteList) getCollectList.tbDeleteList.get(Index);  
			}else if(TableNM.equals("tbModalParam")){
				getObject = (tbModalParam) getCollectList.tbModalParam.get(Index);
			}else if(TableNM.equals("tbAccessRight")){
				getObject = (tbAccessRight) getCollectList.tbAccessRight.get(Index);
			}else if(TableNM.equals("tbAccessRight_4byte")){
				getObject = (tbAccessRight_4byte) getCollectList.tbAccessRight_4byte.get(Index);
			}else if(TableNM.equals("tbtemp_DeviceList")){
				getObject = (tbtemp_DeviceList) getCollectList.tbtemp_DeviceList.get(Index);
			}else if(TableNM.equals("tbWifi_Request")){
				getObject = (tbWifi_Request) getCollectList.tbWifi_Request.get(Index);
			}else if(TableNM.equals("tbWifi_Response")){
				getObject = (tbWifi_Response) getCollectList.tbWifi_Response.get(Index);
			}
			else if(TableNM.equals("tbLog"))
			{
				getObject = (tbLog) getCollectList.tbLog.get(Index);
			}
		}catch(Exception e){
			error_code = true;
		}
				
		if(!error_code)
		{
			API_DBHelper helper = API_DBHelper.getInstance(MyApp.mContext);
			SQLiteDatabase W_db = helper.getWritableDatabase();
			
			if(getObject!=null){
				ContentValues values = new ContentValues();
				try {
					String getFieldNM = "";
					String TypeNM = "";
					Field f = null;
					// Copy each declared field of the row object into the ContentValues by name
					for(int i = 0; i < getObject.getClass().getDeclaredFields().length; i++)
					{
						// Column names are taken straight from the field names, so each row
						// class's own declared fields (not inherited ones) must match the table's
						// columns.
						getFieldNM = getObject.getClass().getDeclaredFields()[i].getName();
						TypeNM = getObject.getClass().getDeclaredFields()[i].getType().getSimpleName();
						try {
							f = getObject.getClass().getDeclaredField(getFieldNM);
						} catch (NoSuchFieldException e) {
							e.printStackTrace();
						}
						f.setAccessible(true);
						try {
							// Only String, byte[], int and long fields are copied; fields of any
							// other type are left out of the row.
							if(TypeNM.equals("String"))
							{
								values.put(getFieldNM, (String) f.get(getObject));
							}else if(TypeNM.equals("byte[]"))
							{
								values.put(getFieldNM, (byte[]) f.get(getObject));
							}else if(TypeNM.equals("int"))
							{
								// Field.get returns a primitive field boxed, and the cast unboxes
								// it for put.
								values.put(getFieldNM, (int) f.get(getObject));
							}else if(TypeNM.equals("long"))
							{
								values.put(getFieldNM, (long) f.get(getObject));
							}
						}catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						}
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}

				try{
					// Any exception from the insert is caught and discarded, so the caller gets no
					// sign of whether the row was stored.
					W_db.insertOrThrow(TableNM, null, values);
				}catch(Exception e){
				}
			}
		}
		
	}
	
}

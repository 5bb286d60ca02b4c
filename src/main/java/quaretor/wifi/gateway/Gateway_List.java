/*
 * Fragment that lists the gateways a lock could join, apart from the one it is already on. Setting
 * reads tbGatewayList into parallel lists, one entry per gateway with its lock count. ReRun copies
 * those lists into mData and attaches MyAdapter, so Setting must run first. Tapping a row opens a
 * dialog that names the gateway and the locks already on it. Confirming marks parameter '0c' of
 * this DID in tbModalParam as value 01 waiting to sync, sets the GlobalVar flags for a "Sync_Wifi"
 * run, and starts an auto scan.
 */
package quaretor.wifi.gateway;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrato.quaretor.ClearGlobal_Var;
import com.melrato.quaretor.alarmTimer.AutoScan;
import com.melrato.quaretor.alarmTimer.AutoScan_21;
import com.melrato.quaretor.showMsg.a_CustomDialog;
import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.R;
import com.melrato.ble.lime.SectionedListAdapter;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import nfc.api.API_AllActivity;
import nfc.api.GlobalVar;
import nfc.api.general_fun.file_stream;

public class Gateway_List  extends Fragment {
	/**
	 * Parallel lists where index i describes row i of the list view; Setting fills GatewayID,
	 * GatewayModel, GatewayNM, MAC_Str and DID_Qty together. LockNM is filled only by getLockInfo.
	 */
	private List<String> GatewayID= new ArrayList<String>(),
			GatewayModel=new ArrayList<String>(),
			GatewayNM = new ArrayList<String>(),
			MAC_Str = new ArrayList<String>(),
			LockNM = new ArrayList<String>(),
			DID_Qty = new ArrayList<String>()
			;
	private ListView listView;
	private LinearLayout  ll ;
	ListView lv;
	/**
	 * Static fields are shared by all instances, so they hold the values from whichever instance
	 * ran onCreateView and Setting last.
	 */
	private static FragmentActivity fa;
	private List<HashMap<String, Object>>  mData;
	private MyAdapter adapter;
	private static String 		get_DID_Str = "";    
	/**
	 * While this is true, rows hide their checkbox image and cannot be clicked; it starts false.
	 */
	private boolean IsClientShow=false;
	  
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {  
		fa = super.getActivity();  		
		ll = (LinearLayout)inflater.inflate(R.layout.gateway_list,
				container, false);  
		// Replaces the default uncaught-exception handler for the whole process; after an optional
		// log line it finishes the activity and exits.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				String msg = ex.toString();
				if( null != GlobalVar.WriteDebug && GlobalVar.WriteDebug.equals("true")){   					
					file_stream.writeText_continue("Info", "log_monitor1.txt","Uncatched Except- ParamActivity," +  MyApp.mSDF.format(new Date(System.currentTimeMillis()))+  "\n" +msg  ,true );
				}
				fa.finish();
				System.exit(1);
			}
		});
		Setting();
		ReRun();
		return  ll;
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy(); 		
	}
	
	//=========== Adapter ========
	public void setOnItemClickListener(SectionedListAdapter.onItemClickListener listener) {
	}
	
	/**
	 * Builds one map per index of GatewayID, so the other three lists must be at least as long.
	 * For example, two gateways give two maps. DID_Qty is not copied into the maps; the adapter
	 * reads it by position instead.
	 */
	private List<HashMap<String, Object>> getData(
			List<String> GatewayID,
			List<String> GatewayModel,
			List<String> GatewayNM,
			List<String> MAC_Str
			) {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String,Object>>();  
		for (int i = 0; i < GatewayID.size(); i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("GatewayID", GatewayID.get(i));
			map.put("GatewayModel", GatewayModel.get(i));
			map.put("GatewayNM", GatewayNM.get(i));
			map.put("MAC_Str", MAC_Str.get(i));
			list.add(map);
		}
		return list;
	}

	public void showInfo(int position) {
		getData(null, null, null, null);
	}

	@Override
	public void onResume() {
		super.onResume();                                                    
		API_AllActivity kk = new API_AllActivity(fa);               
	}  

	public void onStop() { 
		super.onStop();    
	}
	
	private void ReRun(){
		mData = getData(GatewayID, GatewayModel, GatewayNM, MAC_Str);
		adapter = new MyAdapter(fa);
		listView = (ListView) ll.findViewById(R.id.dataList_gateway);
		listView.setAdapter(adapter);
		// Setting CHOICE_MODE_MULTIPLE lets the list view keep more than one row checked.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
	}
	
	private void Setting(){
		// If "DID" is missing, the host activity is asked to finish.
		get_DID_Str = getArguments().getString("DID");
		if(get_DID_Str==null)
		{
			fa.finish();			
		}
		// Only the first row is used. If the DID has no row, nowGatewayID stays "", and the next
		// query then excludes only GatewayID ''.
		String selectQuery = "select GatewayID from tbGatewayList where DID_Str= ? ";
		Cursor Select_cursor = Infos.singleton().W_db_Open("Run", selectQuery, new String[]{get_DID_Str}, MyApp.mContext, true, null,
				"");
		String nowGatewayID="";
		if(Select_cursor.getCount() > 0) {
			Select_cursor.moveToFirst();
			nowGatewayID=Select_cursor.getString(0);
		}
		Select_cursor.close();
		// Grouping by GatewayID gives one row per gateway, and count(DID_Str) gives how many
		// device rows it has. For example, G1 with rows for DIDs A and B becomes one row with
		// count 2. Rows with an empty DID_Str are left out, and model, name and MACID come from
		// one row of each group.
		selectQuery ="select GatewayID, GatewayModel, GatewayNM, MACID, count(DID_Str), DID_Str from tbGatewayList  where DID_Str<> ''" +
								" and GatewayID <> ? group by GatewayID ";
		Cursor Gateway_cursor = Infos.singleton().W_db_Open("Run", selectQuery, new String[]{nowGatewayID}, MyApp.mContext, true, null,
				"");
		// An empty cursor skips the loop and leaves every list empty, which gives an empty list
		// view.
		Gateway_cursor.moveToFirst();
	    for (int i = 0; i < Gateway_cursor.getCount(); i++) {
	    	GatewayID.add(i, Gateway_cursor.getString(0));
	    	GatewayModel.add(i, Gateway_cursor.getString(1));
	    	GatewayNM.add(i, Gateway_cursor.getString(2));
	    	MAC_Str.add(i, Gateway_cursor.getString(3));
	    	DID_Qty.add(i, Gateway_cursor.getString(4));
	    	Gateway_cursor.moveToNext();
	    }
	    Gateway_cursor.close();
	}	

	/**
	 * Returns the DeviceNM of each lock on the given gateway except the current DID, each name
	 * prefixed by two spaces. For example, locks named Front and Back give "  Front  Back". DIDs
	 * with no tbDeviceList row are skipped. Found names are also inserted into LockNM at positions
	 * counted from 0 on each call.
	 */
	private String getLockInfo(String GatewayID){
		String NM_Str="";
		String selectQuery = "select GatewayID, DID_Str from tbGatewayList where GatewayID= ? and DID_Str <> ?";
		Cursor Gateway_cursor = Infos.singleton().W_db_Open("Run", selectQuery, new String[]{
				GatewayID, get_DID_Str}, MyApp.mContext, true, null,
				"");
		
		Gateway_cursor.moveToFirst();
		int Qty=0;
		
	    for (int i = 0; i < Gateway_cursor.getCount(); i++) {
	    	String DID_Str=Gateway_cursor.getString(1);
			selectQuery = "select DeviceNM from tbDeviceList where DID_Str= ? ";		  
			// One extra query runs per lock on the gateway.
			Cursor DID_cursor = Infos.singleton().W_db_Open("Run", selectQuery, new String[]{DID_Str}, MyApp.mContext, true, null, "");  
			DID_cursor.moveToFirst();
			if(DID_cursor.getCount() > 0){
				LockNM.add(Qty, DID_cursor.getString(0)) ;
				NM_Str=NM_Str + "  " + DID_cursor.getString(0);
				Qty++;
			}
		    DID_cursor.close();
	    	Gateway_cursor.moveToNext();
	    }
	    Gateway_cursor.close();	    
		return NM_Str;
	}
	
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		public MyAdapter(Context mContext) {
			mInflater = LayoutInflater.from(mContext);
			// This reassignment replaces the inflater from the line above with the one from the
			// system service.
			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		/**
		 * The row count comes from mData, while getView also indexes DID_Qty by the same position;
		 * both were filled from the same cursor loop.
		 */
		public int getCount() {
			return mData.size();
		}
		public Object getItem(int position) {
			return null;
		}
		public long getItemId(int position) {
			return 0;
		}

		private int selectedItem;
		public void setSelectedItem(int selectedItem) {   
			this.selectedItem = selectedItem;    
		}

		public View getView(int position, View convertView, ViewGroup parent) { 
			ViewHolder vh;
			// A recycled row reuses the ViewHolder stored in its tag, so findViewById runs only
			// when a row view is first inflated.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.gateway_list_item, parent, false); 
				vh = new ViewHolder(convertView);
				convertView.setTag(vh);
			}else {
				vh = (ViewHolder) convertView.getTag();
			}   
			// The click goes to listItemBG; itemClicked finds the row position through that view's
			// parent.
			vh.listItemBG.setOnClickListener(itemClicked);
			if (this.getCount() == position+1 ){
				vh.listItemBG.setBackgroundResource(R.drawable.list_btn_bg);
			} else {
				vh.listItemBG.setBackgroundResource(R.drawable.list_body_bg);
			} 
			
			// This unconditional call sets list_body_bg on every row, so the last-row background
			// chosen just above does not remain.
			vh.listItemBG.setBackgroundResource(R.drawable.list_body_bg);
			vh.listItemBG.setPadding(0,0,0,0);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)vh.listItemBG.getLayoutParams();
			lp.setMargins(0,0,0,0);
			vh.listItemBG.setLayoutParams(lp);
			if(IsClientShow){	
				vh.gateway_cbImg.setVisibility(View.INVISIBLE);
				vh.listItemBG.setEnabled(false);
			}	
			// Shows, for example, "Home (3 Locks)", where 3 is the count(DID_Str) for that
			// gateway.
			vh.tv_GatewayNM.setText(mData.get(position).get("GatewayNM").toString() + " (" + DID_Qty.get(position) + " Locks)" );			
			return convertView;
		} 			
	}

	private class ViewHolder {
		View listItemBG;
		ImageView gateway_cbImg;
		TextView tv_GatewayNM;

		public ViewHolder(View v) {			  
			listItemBG=v.findViewById(R.id.listItemBG);
			gateway_cbImg = (ImageView) v.findViewById(R.id.gateway_cbImg); 
			tv_GatewayNM = (TextView) v.findViewById(R.id.tv_GatewayNM);

		}	
	}	

	View.OnClickListener itemClicked = new View.OnClickListener() {
		public void onClick( View v ) { 
			// The clicked view is listItemBG, so its parent is the row view that the ListView can
			// map back to a position, which indexes the parallel lists.
			int position = listView.getPositionForView((View)v.getParent());  

			String getLockNM_Str = getLockInfo(GatewayID.get(position));
			String nowLockNM = Infos.singleton().getLockNameByDID(get_DID_Str);
			// The two format strings take the gateway name with its current lock names, and the
			// current lock name with the gateway name.
			String first_cont = String.format(getString(R.string.GatewayAdd_cont1), GatewayNM.get(position), getLockNM_Str);
			String second_cont = String.format(getString(R.string.GatewayAdd_cont2), nowLockNM, GatewayNM.get(position));
			final a_CustomDialog dlg = new a_CustomDialog(fa);
			dlg.show();
			dlg.setProgressBar(false);

			String Title_Str = fa.getString(R.string.GatewayAdd_title) + " " + nowLockNM;
			dlg.setTitleText(Title_Str);                
			dlg.setMessageText(first_cont + "\n" + second_cont);                
			// The dialog stays open with no write unless Yes is pressed; the trailing true and
			// R.string.cancel configure the second button.
			dlg.setPositiveButton(R.string.yes, new a_CustomDialog.onPositiveClickListener() { 
				public void onClick(boolean NoParam) {   
					new ContentValues();
					ContentValues data_client = new ContentValues();  
					// 01 is an int literal equal to 1, so the binary Value and the hex Value_Str
					// both hold the single byte 1.
					byte[] 		data		= new byte[]{01};
					String 		data_str 	= "01";

					data_client.put("Value", data);
					data_client.put("Value_Str", data_str);
					data_client.put("ParamSync", "1");

					// Only the '0c' parameter row of this DID is changed; ParamSync "1" marks it
					// for the sync that follows.
					String where_str_client	=	"ParamID_Str= '0c' and DID_Str= ?"  ; 
					String where_value_client[]	=	new String []{get_DID_Str};
					Infos.singleton().W_db_Open("Update", where_str_client, where_value_client, fa, 
							false, 
							data_client, 
							"tbModalParam");

					// These globals are set before the scan object is created, so it starts with
					// "Sync_Wifi" as the command and this DID as the target.
					GlobalVar.ble_Comm = "Sync_Wifi";
					new ClearGlobal_Var();
					GlobalVar.ManualLock= true;
					GlobalVar.OpenLock_DID = get_DID_Str;

					// Devices on API level 21 or higher use AutoScan_21, and older ones use
					// AutoScan; both are started with true.
					if (Build.VERSION.SDK_INT >= 21) {	  
						new AutoScan_21(true);	
					}
					else  {	  
						new AutoScan(true);  
					} 
				}
			},true , R.string.cancel );
		} 
	};



}

/*
 * Fragment with the gateway menu for the device whose DID comes from the "DID" argument. If Infos
 * reports that the device has no paired gateway, the existing-gateway and delete entries are
 * hidden, so only "new gateway" stays available. "New gateway" opens ParamActivity_1 with the DID
 * and Wifi_Param. "Existing gateway" opens Gateway_List with the DID. "Delete" calls
 * Wifi_Sync.Wifi_DeleteLock_Gateway and then shows a released message. onCreateView also installs
 * a process-wide crash handler that can log the error and always ends the process.
 */
package quaretor.wifi.gateway;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import quaretor.wifi.comm.Wifi_Sync;

import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.quaretor.tabpage.Fragment_Initial;
import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.MyButton;
import com.melrato.ble.lime.ParamActivity_1;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.Date;

import nfc.api.API_AllActivity;
import nfc.api.GlobalVar;
import nfc.api.general_fun.file_stream;

public class Gateway_Activity extends Fragment {
	private LinearLayout  
					ll , ll_set_new_gateway, ll_exist_gateway, ll_del_gateway ;  
	private String ComeFrom="";
	private FragmentActivity fa;
	private String 		get_DID_Str = "";  
	private Wifi_Sync Wifi_Obj = new Wifi_Sync();
	private EditText  edt_original, edt_update;
	private MyButton btn_confirm;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);   
		fa = super.getActivity();  
		ll = (LinearLayout)inflater.inflate(R.layout.gateway_manage,
				container, false);   
		// The default handler applies to every thread in the process, not just this fragment, and
		// it stays installed after the fragment is gone. It captures this fragment's activity in
		// fa.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				String msg = ex.toString();
				if( null != GlobalVar.WriteDebug && GlobalVar.WriteDebug.equals("true")){   					
					// Writing to the log happens only when GlobalVar.WriteDebug is exactly "true".
					file_stream.writeText_continue("Info", "log_monitor1.txt","Uncatched Except- IPAPair," +  MyApp.mSDF.format(new Date(System.currentTimeMillis())) +  "\n" +msg ,true );
				}		
				// Finishing the activity and then calling System.exit(1) ends the whole process
				// after any uncaught exception.
				fa.finish();
				System.exit(1);
			}
		});
		InitialSetting();
		return ll;
	}

	@Override
	public void onResume() {
		super.onResume();                                                    
		API_AllActivity kk = new API_AllActivity(fa);   
	}

	public void onStop() { 
		super.onStop();    
	}	

	@Override
	public void onDestroy(){
		super.onDestroy(); 		
	}

	
	private void InitialSetting(){
		ll_set_new_gateway = (LinearLayout)ll.findViewById(R.id.ll_set_new_gateway);
		ll_exist_gateway   = (LinearLayout)ll.findViewById(R.id.ll_exist_gateway);
		ll_del_gateway      = (LinearLayout)ll.findViewById(R.id.ll_del_gateway);
		// The arguments Bundle must be set before the view is created; a missing "DID" key gives
		// null, which is then passed on to IsGatewayPaired and into each Bundle.
		get_DID_Str = getArguments().getString("DID");
		boolean IsGateway = Infos.singleton().IsGatewayPaired(get_DID_Str);
		if(IsGateway==false)
		{
			ll_del_gateway.setVisibility(View.GONE);
			ll_exist_gateway.setVisibility(View.GONE);
		}
		// All three listeners are attached even to hidden rows, but a GONE view cannot be clicked.
		ll_set_new_gateway.setOnClickListener(onNewGateway);
		ll_exist_gateway.setOnClickListener(onExistGateway);
		ll_del_gateway.setOnClickListener(onDeleteGateway);
	}	
	
	View.OnClickListener onNewGateway = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
	        //call the new fragment 
			Bundle bundle =new Bundle();
			bundle.putString("DID", get_DID_Str );
			// The setup asked for (Wifi_Param "Wifi" or "Gateway") is passed along with the DID to ParamActivity_1.
			bundle.putString("Wifi_Param", getArguments().getString("Wifi_Param", "Gateway"));
			 ParamActivity_1 ParamActivity_1Fragment=new ParamActivity_1();
			 Fragment_Initial.Initial_FragParam(fa, ParamActivity_1Fragment, bundle, true, "ParamActivity_1Fragment" );
   		}
	};
	
	View.OnClickListener onExistGateway = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
	        //call the new fragment 
	         Bundle bundle =new Bundle();
	         bundle.putString("DID", get_DID_Str );
	         Gateway_List Gateway_ListFragment=new Gateway_List();
	         Fragment_Initial.Initial_FragParam(fa, Gateway_ListFragment, bundle, true, "Gateway_ListFragment" );
   		}
	};
	
	View.OnClickListener onDeleteGateway = new View.OnClickListener() {
		@Override
		public void onClick(View v) {	        	 
			// Empty string and null fill the second and third parameters; no return value is
			// checked here.
			Wifi_Sync Wifi_Sync_Obj = new Wifi_Sync();
			Wifi_Sync_Obj.Wifi_DeleteLock_Gateway(get_DID_Str, "",null, fa);
			// A MyHandler is built for this activity and DID first, so that getInstance below
			// returns a handler that ShowMsg can use.
			new MyHandler( fa , null, "", get_DID_Str);
			QuaretorMain_1.mMsg = MyHandler.getInstance();
			// The message is shown right after the delete call returns and does not depend on any
			// result from it.
			MyHandler.ShowMsg("Gateway Released", "Gateway has been released", fa.getString(R.string.close), false, fa);
		}
	};	

}

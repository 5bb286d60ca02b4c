/*
 * A fragment that lets the user pick one of three net-code modes for a device and stores the
 * choice. Each row's listener passes a type code to saveValue, which asks for confirmation in a
 * custom dialog. On yes it writes a one-byte value to the device's tbModalParam row with
 * ParamID_Str '06', sets ParamSync to "1" and pops the back stack. Netcode_Setting.fillDB reads
 * that same row back to label the current standard.
 */
package quaretor.melrato.quaretor.netcode;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.melrato.quaretor.showMsg.a_CustomDialog;
import com.melrato.quaretor.showMsg.number_picker;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.ota.storage.Infos;

public class Netcode_Activity extends Fragment {
	private FragmentActivity fa;
	private LinearLayout ll;
	/**
	 * get_DID_Str selects the device's database row, and OneAll_Type comes from the "ChangeForm"
	 * argument.
	 */
	private String get_DID_Str, OneAll_Type;	
	
	private View rl_varicode_all,rl_varicode_one,rl_varicode_both;
	private number_picker number_picker_dlg;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fa = super.getActivity();
		// Inflate the layout.
		ll = (LinearLayout) inflater.inflate(R.layout.a_varicode, container,false);
		Intent i = fa.getIntent();
		Bundle args = getArguments();		
		// Both strings are read only when the host activity has an intent; otherwise they stay
		// null, and the "both" row stays visible.
		if(i!=null){
			get_DID_Str = args.getString("DID");
			OneAll_Type = args.getString("ChangeForm");
		}
		Initial_set();
		return ll;
	}
	
	@Override
	public void onPause() {
		
	    super.onPause();
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
	}
	@Override
	public void onStop(){
		
		super.onStop();
	}
	@Override
	public void onDestroy() {
		
		
		super.onDestroy();
	}
	
	//initial set
	private void Initial_set(){
		rl_varicode_both  =(LinearLayout)ll.findViewById(R.id.rl_varicode_both);
		rl_varicode_all  =(LinearLayout)ll.findViewById(R.id.rl_varicode_all);
		rl_varicode_one =(LinearLayout)ll.findViewById(R.id.rl_varicode_one);
		
		rl_varicode_both.setOnClickListener(onVaricode_both);
		rl_varicode_all.setOnClickListener(onVaricode_all);
		rl_varicode_one.setOnClickListener(onVaricode_one);
		
		// The value "SendOption" removes the "both" choice, so only the all-time and one-time rows
		// can be tapped.
		if(OneAll_Type!=null && OneAll_Type.equals("SendOption")){
			rl_varicode_both.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * The three listeners pass "1", "2" and "0", and saveValue turns each code into the stored
	 * byte.
	 */
	View.OnClickListener onVaricode_all= new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			saveValue("1");
		}
    };
    
	View.OnClickListener onVaricode_one = new View.OnClickListener(){
		@Override
		public void onClick(View v) {	
			//warning
			saveValue("2");
		}
    };
    View.OnClickListener onVaricode_both = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			saveValue("0");
		}	
    };
    	
	/**
	 * Nothing is written until the positive button is pressed; cancel leaves the fragment open and
	 * the database unchanged.
	 */
	private void saveValue(final String Type){		    			            	
		final a_CustomDialog dlg = new a_CustomDialog(fa);
	        dlg.show();
	        dlg.setTitleText(R.string.changeNetCode_title);
	        dlg.setMessageText(R.string.changeNetCode_cont);	        
	        dlg.setMessageICon(R.drawable.message_warning);
	        dlg.setPositiveButton(R.string.yes, new a_CustomDialog.onPositiveClickListener(){
			@Override
			public void onClick(boolean NoParam) {
				ContentValues data_client= new ContentValues();
				// For example, tapping the all row passes "1", which is stored as byte 0x02 with
				// Value_Str "02"; fillDB later shows that as the all-time standard.
				if(Type.equals("0")){
					data_client.put("Value", new byte[]{(byte) 0x01});
					data_client.put("Value_Str", "01");
				}else if(Type.equals("1")){
					data_client.put("Value", new byte[]{(byte) 0x02});
					data_client.put("Value_Str", "02");
				}else if(Type.equals("2")){
					data_client.put("Value", new byte[]{(byte) 0x03});
					data_client.put("Value_Str", "03");
				}
				data_client.put("ParamSync", "1");
				Infos.singleton().W_db_Open("Update", "ParamID_Str= '06' and DID_Str= ?", new String[] { get_DID_Str }, fa, false, data_client, "tbModalParam");
				FragmentManager fm = fa.getSupportFragmentManager();
				// The fragment is popped only after the update call returns, so the previous page
				// is shown once the new value has been written.
				fm.popBackStack(); 
			}
	        }, true, R.string.cancel); 
		
	}
	
}

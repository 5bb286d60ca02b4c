/*
 * Edits parameter 28 for the device whose DID comes in the fragment's "DID" argument. The three
 * option rows set a two-hex-digit mode ("00", "02", "01") that ShowUI marks with a checked image.
 * Confirm joins that mode with the four kept digits, writes the row with ParamSync "1", requests a
 * Wi-Fi sync and pops the back stack. The view is inflated in onCreateView, and onResume finds its
 * children, loads the stored value and paints the selection.
 */
package quaretor.param;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import quaretor.wifi.comm.Wifi_Sync;

import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.MyButton;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.Date;

import nfc.api.API_AllActivity;
import nfc.api.GlobalVar;
import nfc.api.general_fun.Number_Check;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

public class Illuminate_Form extends Fragment {

	private GetParam Property_Obj;
	
	private RelativeLayout rl_illuminate_none;
	private RelativeLayout rl_illuminate_press;
	private RelativeLayout rl_illuminate_proximity;
	private ImageView img_none;
	private ImageView img_press;
	private ImageView img_proximity;
	
	private MyButton ConfirmBtn;
	private LinearLayout ll;
	
	private EditText edt_original;
	private EditText edt_update;

	private FragmentActivity fa;
	private String get_DID_Str="";
	/**
	 * Two hex digits of the mode; "00" until GetDB_Value or a row click replaces it.
	 */
	private String nowValue="00";
	/**
	 * Remaining four hex digits of the stored value, written back unchanged on confirm; empty
	 * until a stored value is loaded.
	 */
	private String Last4_Str="";
	
	View.OnClickListener onConfirm=new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			ContentValues data = new ContentValues();
			// When Number_Check.isNumeric rejects the kept digits, the fixed "0023" takes their
			// place.
			if(!Number_Check.isNumeric(Last4_Str))
			{
				Last4_Str="0023";
			}
			// For example, mode "02" with kept digits "0023" gives "020023", which is stored both
			// as text and as bytes.
			String addValue=nowValue+Last4_Str;
			byte[] Value_byte= String_Byte.HextoByteArray(addValue);
			data.put("Value", Value_byte);
			data.put("Value_Str", addValue);
			data.put("ParamSync", "1");
			// The parameter id is fixed in the where clause, so only the DID is bound as an
			// argument.
			Infos.singleton().W_db_Open("Update", "DID_Str= ? and ParamID_Str= '28'", new String[] { get_DID_Str },
					MyApp.mContext, false, data, "tbModalParam");
			
			Wifi_Sync Wifi_Obj = new Wifi_Sync();
			Wifi_Obj.Wifi_SyncParam(get_DID_Str, "",MyApp.mContext);

			FragmentManager fm  =fa.getSupportFragmentManager();
			// Leaves the form once the value is saved and the sync is requested.
			fm.popBackStack();	
		}
		
	};
	
	View.OnClickListener onNone=new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// Row clicks only change the selection and images; nothing is written until Confirm.
			nowValue="00";
			ShowUI(nowValue);		
		}
		
	};
	
	View.OnClickListener onPress=new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			nowValue="02";
			ShowUI(nowValue);		
		}
		
	};
	
	View.OnClickListener onProximity=new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			nowValue="01";
			ShowUI(nowValue);
		}
		
	};
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fa = super.getActivity();
        ll = (LinearLayout) inflater.inflate(R.layout.b_illuminate, container,
                false);

        // Replaces the default handler for every thread in the process each time the view is
        // created. An uncaught exception is logged to log_monitor1.txt when GlobalVar.WriteDebug
        // is "true", then the activity finishes and the process exits.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){
      	  @Override
      	  public void uncaughtException(Thread thread, Throwable ex)
      	  {
      		  String msg = ex.toString();
      		  if(null!=GlobalVar.WriteDebug && GlobalVar.WriteDebug.equals("true")) {
      			  file_stream.writeText_continue("Info", "log_monitor1.txt", "Uncatched Except- IPAPair," + MyApp.mSDF.format(new Date(System.currentTimeMillis())) + "\n" + msg, true);
      		  }
      		  fa.finish();
      		  System.exit(1);
      	  }
      	});

        return ll;
    }

    @Override
    public void onResume() {
        super.onResume();
        Property_Obj = new GetParam();
        // InitialSetting must run first, because GetDB_Value calls ShowUI, which uses the image
        // views found there.
        InitialSetting();
        GetDB_Value();
        new API_AllActivity(fa);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void InitialSetting(){
    	// The fragment must be created with an arguments bundle; without one, getArguments returns
    	// null and this line throws.
    	get_DID_Str = this.getArguments().getString("DID");
    	
    	rl_illuminate_none=(RelativeLayout)ll.findViewById(R.id.rl_illuminate_none);
    	rl_illuminate_press=(RelativeLayout)ll.findViewById(R.id.rl_illuminate_press);
    	rl_illuminate_proximity=(RelativeLayout)ll.findViewById(R.id.rl_illuminate_proximity);
    	img_none=(ImageView)ll.findViewById(R.id.img_none);
    	img_press=(ImageView)ll.findViewById(R.id.img_press);
    	img_proximity=(ImageView)ll.findViewById(R.id.img_proximity);
    	
    	rl_illuminate_none.setOnClickListener(onNone);
    	rl_illuminate_press.setOnClickListener(onPress);
    	rl_illuminate_proximity.setOnClickListener(onProximity);
    		
    	ConfirmBtn=(MyButton)ll.findViewById(R.id.ConfirmBtn);
    	ConfirmBtn.setOnClickListener(onConfirm);
    	
    }
    
    private void GetDB_Value(){
		// parameter 28: first two hex digits are the mode, the next four are kept as they are
    	nowValue=Property_Obj.GetValue(get_DID_Str, "28");
		// With no stored row, nowValue is left empty, Last4_Str keeps its previous value and
		// ShowUI is skipped.
		if(!nowValue.equals("")){
			// The stored string must be at least six characters, or substring throws; for example,
			// "010023" gives Last4_Str "0023" and mode "01".
			Last4_Str=nowValue.substring(2, 6);
			nowValue=nowValue.substring(0, 2);
	    	ShowUI(nowValue);
		}
    }
    
    private void ShowUI(String Value_Str){
    	// Every image is reset first, so exactly one option ends up checked.
    	img_none.setImageResource(R.drawable.check_button_n);
		img_press.setImageResource(R.drawable.check_button_n);
    	img_proximity.setImageResource(R.drawable.check_button_n);
    	
    	if(Value_Str.equals("02")){
    		img_press.setImageResource(R.drawable.check_button_c);
    	}else if(Value_Str.equals("01")){
    		img_proximity.setImageResource(R.drawable.check_button_c);
    	}else{
    		img_none.setImageResource(R.drawable.check_button_c);
    	}	
    }
}

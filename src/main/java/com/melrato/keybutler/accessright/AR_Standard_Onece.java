/*
 * A fragment lets the user pick an access-right type: standard, once or tech. It shows the choice
 * as check images and writes it back to shared static access-right state. Each resume,
 * InitialSetting reads the arguments, finds the views and wires the listeners; the current type is
 * then loaded from AccessRight_4byte or AccessRight, depending on whether the device is a code
 * lock, and ShowUI marks it. Option clicks only change nowValue and redraw. Confirm stores
 * nowValue, pops the back stack and sends a broadcast picked by the command type.
 */
package com.melrato.keybutler.accessright;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import quaretor.server.xml.ParamConvert;

import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.MyButton;
import com.melrato.ble.lime.R;

import java.util.Date;

import nfc.api.API_AllActivity;
import nfc.api.AccessRight;
import nfc.api.AccessRight_4byte;
import nfc.api.GlobalVar;
import nfc.api.general_fun.file_stream;

public class AR_Standard_Onece extends Fragment {
	/**
	 * Activity captured in onCreateView; later used for broadcasts, the fragment manager and
	 * finishing on a crash.
	 */
	private FragmentActivity fa;
	private LinearLayout ll;
	/**
	 * nowValue holds the selection as a string: "1" checks the once image, "2" the tech image,
	 * anything else the standard image.
	 */
	private String get_DID_Str = "", nowValue = "0", CommType = "";
	private boolean IsCodeLock = false;
	private RelativeLayout rl_AR_Std, rl_AR_Once,rl_AR_Tech;
	private ImageView img_std, img_once,img_tech;
	private MyButton ConfirmBtn;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fa = super.getActivity();

		ll = (LinearLayout) inflater.inflate(R.layout.b_ar_type, container,
				false);
		// Set global handler for uncaught exception
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			// This handler replaces the default for every thread in the process. When WriteDebug
			// is "true" it appends the exception text with a timestamp to the log file, then
			// finishes the activity and exits the process with status 1.
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				String msg = ex.toString();
				if ((GlobalVar.WriteDebug != null)
						&& (GlobalVar.WriteDebug.equals("true"))) {
					file_stream
							.writeText_continue(
									"Info",
									"log_monitor1.txt",
									"Uncatched Except- IPAPair,"
											+ MyApp.mSDF
													.format(new Date(
															System.currentTimeMillis()))
											+ "\n" + msg, true);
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
		// Must run before ShowUI, because ShowUI draws on image views that InitialSetting looks
		// up.
		InitialSetting();
		// Code-lock devices read the type from AccessRight_4byte and default it to "0" when unset.
		// Other devices read the type from AccessRight and keep the local value when it is unset.
		if (IsCodeLock) {
			if (AccessRight_4byte.temp_AccessData.AR_Type == null)
				AccessRight_4byte.temp_AccessData.AR_Type = "0";
			nowValue = AccessRight_4byte.temp_AccessData.AR_Type;
		} else {
			if (AccessRight.AR_Type != null)
				nowValue = AccessRight.AR_Type;
		}
		ShowUI(nowValue);

		new API_AllActivity(fa);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Resets the selection so a later instance of this object starts from the standard type
		// unless stored state overrides it.
		nowValue = "0";
	}

	private void InitialSetting() {
		Bundle args = getArguments();
		get_DID_Str = args.getString("DID");
		CommType = args.getString("Command_OTA_IPA ");
		ParamConvert Xml_Obj = new ParamConvert(fa);
		// Chooses which static store onResume reads and onConfirm writes.
		IsCodeLock = Xml_Obj.IsCodeLock(get_DID_Str);
		rl_AR_Std = (RelativeLayout) ll.findViewById(R.id.rl_AR_Std);
		rl_AR_Once = (RelativeLayout) ll.findViewById(R.id.rl_AR_Once);
		rl_AR_Tech = (RelativeLayout) ll.findViewById(R.id.rl_AR_Tech);

		// The tech row is hidden by default and only made visible for the password command type.
		rl_AR_Tech.setVisibility(View.GONE);
		if (CommType.equals("Command_IPA")) {
			QuaretorMain_1.UpdateBroadcast("SelectClientType_Card", fa);
		} else if (CommType.equals("Command_IPA_Pass")) {
			QuaretorMain_1.UpdateBroadcast("SelectClientType_Pass", fa);
			rl_AR_Tech.setVisibility(View.VISIBLE);
		} else {
			QuaretorMain_1.UpdateBroadcast("SelectClientType_Phone", fa);
		}
		img_std = (ImageView) ll.findViewById(R.id.img_std);
		img_once = (ImageView) ll.findViewById(R.id.img_once);
		img_tech = (ImageView) ll.findViewById(R.id.img_tech);

		rl_AR_Std.setOnClickListener(onStd);
		rl_AR_Once.setOnClickListener(onOnce);
		rl_AR_Tech.setOnClickListener(onTech);

		ConfirmBtn = (MyButton) ll.findViewById(R.id.ConfirmBtn);
		ConfirmBtn.setOnClickListener(onConfirm);
	}

	/**
	 * Clears all three images, then checks exactly one; for example "5" or "0" both end with
	 * standard checked.
	 */
	private void ShowUI(String Value_Str) {
		img_std.setImageResource(R.drawable.check_button_n);
		img_once.setImageResource(R.drawable.check_button_n);
		img_tech.setImageResource(R.drawable.check_button_n);
		
		if (Value_Str.equals("1"))
			img_once.setImageResource(R.drawable.check_button_c);
		else if(Value_Str.equals("2"))
			img_tech.setImageResource(R.drawable.check_button_c);
		else			
			img_std.setImageResource(R.drawable.check_button_c);

	}

	View.OnClickListener onConfirm = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (IsCodeLock) {
				// Code-lock devices store the type in the 4-byte temporary access data instead of
				// AccessRight.
				AccessRight_4byte.temp_AccessData.AR_Type = nowValue;
				if (nowValue.equals("1")) {
					// Choosing "once" overwrites each 4-byte entry with a fresh zeroed array; a
					// list of three entries stays three long but all become zeros.
					for (int i = 0; i < AccessRight_4byte.temp_AccessData.AR_4byte
							.size(); i++) {
						AccessRight_4byte.temp_AccessData.AR_4byte.set(i,
								new byte[4]);
					}
				}
			} else {
				AccessRight.AR_Type = nowValue;
			}
			FragmentManager fm = fa.getSupportFragmentManager();
			// Returns to the previous screen before the broadcast tells it which command flow to
			// continue.
			fm.popBackStack();
			if (CommType.equals("Command_IPA")) {
				QuaretorMain_1.UpdateBroadcast("IPA_Card", fa);
			} else if (CommType.equals("Command_IPA_Pass")) {
				QuaretorMain_1.UpdateBroadcast("IPA_Password", fa);
			} else {
				QuaretorMain_1.UpdateBroadcast("IPA_Phone", fa);
			}
		}
	};

	/**
	 * The option listeners only change the local selection; nothing is stored until confirm is
	 * pressed.
	 */
	View.OnClickListener onStd = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			nowValue = "0";
			ShowUI(nowValue);
		}
	};

	View.OnClickListener onOnce = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			nowValue = "1";
			ShowUI(nowValue);
		}
	};
	
	View.OnClickListener onTech = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			nowValue = "2";
			ShowUI(nowValue);
		}
	};
}

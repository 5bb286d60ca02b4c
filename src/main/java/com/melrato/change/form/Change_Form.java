/*
 * Fragment form where a numeric code is typed twice and, when both copies match, stored as digit
 * bytes for one device parameter and then synced. Its arguments give the device id ("DID") and an
 * origin ("ChangeForm"); the origin decides the keyboard type and which parameter row is written.
 * On confirm, CheckColumn validates, then UpdateData closes the form, converts the code with
 * Password_Transfer, updates tbModalParam through Infos and calls Wifi_Sync for the device.
 * Creating the view also installs a process-wide handler that logs uncaught exceptions and exits.
 */
package com.melrato.change.form;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import quaretor.wifi.comm.Wifi_Sync;

import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.MyButton;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.Date;

import nfc.api.API_AllActivity;
import nfc.api.GlobalVar;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

public class Change_Form extends Fragment {
	private FragmentActivity fa;
	private LinearLayout ll;

	private EditText edt_original;
	private EditText edt_update;
	private MyButton btn_confirm;

	private String newValue = "";
	/**
	 * Origin name from the arguments; it selects both the input type and the parameter id.
	 */
	private String ComeFrom = "";// ------ Record from Where ---------
	/**
	 * Device id from the arguments, used as the row key and the sync target.
	 */
	private String get_DID_Str = "";
	private Wifi_Sync Wifi_Obj = new Wifi_Sync();

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fa = super.getActivity();
		ll = (LinearLayout) inflater.inflate(R.layout.param_change_form,
				container, false);
		// This replaces the default handler for every thread in the process, each time the view is
		// created.
		Thread.setDefaultUncaughtExceptionHandler(new UncatchedExceptionHandler());
		InitialSetting();
		return ll;
	}

	public class UncatchedExceptionHandler implements Thread.UncaughtExceptionHandler {
		public void uncaughtException(Thread t, Throwable e) {
			String msg = e.toString();
			// The log is written only when GlobalVar.WriteDebug is exactly "true"; a null value
			// skips it.
			if (GlobalVar.WriteDebug != null
					&& GlobalVar.WriteDebug.equals("true")) {
				file_stream.writeText_continue("Info", "log_monitor1.txt",
						"Uncatched Except- IPAPair,"
								+ MyApp.mSDF.format(new Date(System
										.currentTimeMillis())) + "\n" + msg,
						true);
			}
			// The activity is finished and the process ends with status 1, so no other handler
			// runs after this one.
			fa.finish();
			System.exit(1);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		API_AllActivity AA = new API_AllActivity(fa);
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	private void InitialSetting() {
		edt_original = (EditText) ll.findViewById(R.id.edt_original);
		edt_update = (EditText) ll.findViewById(R.id.edt_update);

		Bundle args = getArguments();
		// The arguments must be present and hold a non-null "ChangeForm", or the equals calls
		// below throw.
		get_DID_Str = args.getString("DID");
		ComeFrom = args.getString("ChangeForm");

		// Only these four origins get a digits-only keyboard; any other origin keeps the layout's
		// input type.
		if (ComeFrom.equals("ChangeMaster")
				|| ComeFrom.equals("ChangeSubMaster")
				|| ComeFrom.equals("BlockNetCode")
				|| ComeFrom.equals("ChangeGuest")) {
			edt_original.setInputType(InputType.TYPE_CLASS_NUMBER);
			edt_update.setInputType(InputType.TYPE_CLASS_NUMBER);
		}

		QuaretorMain_1.UpdateBroadcast(ComeFrom, fa);

		btn_confirm = (MyButton) ll.findViewById(R.id.btn_confirm);
		btn_confirm.setOnClickListener(onConfirm);
	}

	View.OnClickListener onConfirm = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (CheckColumn() == true) {
				UpdateData();
			}
		}
	};

	// -------------- Update New Parameter --------------
	private void UpdateData() {
		// Only the first field is read, because CheckColumn has already required the second to
		// match it; the trim is applied after that untrimmed comparison.
		newValue = edt_original.getText().toString().trim();

		FragmentManager fm = fa.getSupportFragmentManager();
		// The form is popped before the write, but fa is still held, so the later calls can still
		// use the activity.
		fm.popBackStack();

		// **** Special Password Transfer ****
		Password_Transfer Pass_Obj = new Password_Transfer();
		// A character other than a digit makes TransferCode throw; the number keyboard set for the
		// four origins keeps entry to digits.
		byte[] newPassword = Pass_Obj.TransferCode(newValue);
		// The bytes are stored twice: raw under "Value" and as a hex string under "Value_Str".
		String Value_Str = String_Byte.bytArrayToHex(newPassword);

		ContentValues data = new ContentValues();
		String ParamID_Str = "";

		// Each origin maps to its own parameter id; for any other origin ParamID_Str stays empty
		// and only ParamSync is put into the update.
		if (ComeFrom.equals("ChangeMaster")) {
			ParamID_Str = "29";
			data.put("Value", newPassword);
			data.put("Value_Str", Value_Str);

		} else if (ComeFrom.equals("ChangeSubMaster")) {
			ParamID_Str = "2a";
			data.put("Value", newPassword);
			data.put("Value_Str", Value_Str);

		} else if (ComeFrom.equals("BlockNetCode")) {
			ParamID_Str = "2d";
			data.put("Value", newPassword);
			data.put("Value_Str", Value_Str);

		} else if (ComeFrom.equals("ChangeGuest")) {
			ParamID_Str = "2f";
			data.put("Value", newPassword);
			data.put("Value_Str", Value_Str);
		}
		data.put("ParamSync", "1");
		Infos I_Obj = Infos.singleton();
		// The update targets the row that matches both the device id and the parameter id.
		I_Obj.W_db_Open("Update", "DID_Str= ? and ParamID_Str= ?", new String[] {
				get_DID_Str, ParamID_Str }, MyApp.mContext, false, data,
				"tbModalParam");

		// The sync is started only after the database update has been issued.
		Wifi_Obj.Wifi_SyncParam(get_DID_Str, "", fa);
	}

	// Both fields must be filled in and must match
	private boolean CheckColumn() {
		boolean i = false;

		// Emptiness is checked first, so "12" and "" give the missing-field message, while "12"
		// and "13" reach the mismatch message.
		if ((edt_original.getText().toString().equals(""))
				|| (edt_update.getText().toString().equals(""))) {
			// --------- Missing Information ----------
			MyHandler.ShowMsg(
					fa.getString(R.string.Msg_FieldWrong_title),
					fa.getString(R.string.Msg_FieldWrong_General_cont),
					fa.getString(R.string.close), false, fa);

		} else {
			if (!edt_original.getText().toString()
					.equals(edt_update.getText().toString())) {
				// *** Conflict Code ***
				MyHandler.ShowMsg(
						fa.getString(R.string.PWD_NoMatchCode_title),
						fa.getString(R.string.PWD_NoMatchCode_cont),
						fa.getString(R.string.close), false, fa);

			} else {
				i = true;
			}
		}
		return i;
	}

	/**
	 * Same as CheckColumn but requires only the first field to be non-empty, with no match check.
	 */
	private boolean CheckOneColumn() {
		boolean i = false;

		if ((edt_original.getText().toString().equals(""))) {
			// --------- Missing Information ----------
			MyHandler.ShowMsg(
					fa.getString(R.string.Msg_FieldWrong_title),
					fa.getString(R.string.Msg_FieldWrong_General_cont),
					fa.getString(R.string.close), false, fa);

		} else {
			i = true;
		}
		return i;
	}
}

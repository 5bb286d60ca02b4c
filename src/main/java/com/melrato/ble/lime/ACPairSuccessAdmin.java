/*
 * Shows the pairing-success page with an editable user-info panel, whose save button stays hidden
 * until UserInfoWrapper reports a change and is hidden again when tapped. The home button returns
 * RESULT_OK with "return_home" set, so the calling page can finish in turn. The lifecycle methods
 * record in MyApp.NowPage whether this page has been stopped or destroyed.
 */
package com.melrato.ble.lime;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Date;

import nfc.api.API_AllActivity;
import nfc.api.GlobalVar;
import nfc.api.general_fun.file_stream;

/**
 * Handle the page of A/C Pairing Success information
 * 
 */

public class ACPairSuccessAdmin extends Activity {
	private ImageButton saveBtn;
	private View saveSep;
	private UserInfoWrapper userInfo;

	/**
	 * Finishing with "return_home" lets a caller such as ALDeviceSetup see RESULT_OK and pass the
	 * same flag further back.
	 */
	View.OnClickListener onHomeClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Intent intent = new Intent();
			intent.putExtra("return_home", true);
			setResult(RESULT_OK, intent);
			finish();
		}

	};

	/**
	 * Tapping save only hides the button and its separator; dataChangeListener shows them again on
	 * the next change.
	 */
	View.OnClickListener onSaveClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			saveBtn.setVisibility(View.GONE);
			saveSep.setVisibility(View.GONE);
		}

	};

	UserInfoWrapper.DataChangeListener dataChangeListener = new UserInfoWrapper.DataChangeListener() {

		@Override
		public void onDataChanged() {
			saveBtn.setVisibility(View.VISIBLE);
			saveSep.setVisibility(View.VISIBLE);

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the process-wide default handler, so an uncaught exception on any thread is
		// logged (only when WriteDebug is "true") and then ends the whole process with exit code
		// 1.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				String logMsg = e.toString();
				if ((GlobalVar.WriteDebug!=null) && (GlobalVar.WriteDebug.equals("true"))) {
					String UncatchedExcept_message="Uncatched Except- ACPairSuccessAdmin,"+MyApp.mSDF.format(new Date(System.currentTimeMillis()))+"\n"+logMsg;
					file_stream.writeText_continue( "Info", "log_monitor1.txt", UncatchedExcept_message, true);
				}
				ACPairSuccessAdmin.this.finish();
				System.exit(1);
			}
		});

		setContentView(R.layout.add_client_ok_admin);

		((TextView) findViewById(R.id.titleText)).setText(R.string.title_ipa);

		saveBtn = (ImageButton) findViewById(R.id.rightMenuBtn);
		saveSep = (View) findViewById(R.id.rightMenuSep);
		saveBtn.setImageResource(R.drawable.icon_save);
		saveBtn.setOnClickListener(onSaveClick);

		findViewById(R.id.leftMenuBtn).setOnClickListener(onHomeClick);

		// The listener passed here is what makes the save button reappear after the user edits the
		// panel.
		userInfo = new UserInfoWrapper(findViewById(R.id.userInfo), this, dataChangeListener);
		UserInfoWrapper.UserInfoData data = new UserInfoWrapper.UserInfoData();
		userInfo.setData(data);

		// Hiding after setData means the page opens with save hidden even if setting the initial
		// data reported a change.
		saveBtn.setVisibility(View.GONE);
		saveSep.setVisibility(View.GONE);

	}

	@Override
	public void onResume() {
		super.onResume();
		new API_AllActivity(ACPairSuccessAdmin.this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// NowPage names this page only while it is stopped; onDestroy clears it again.
		MyApp.NowPage = "ACPairSuccessAdmin";
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		MyApp.NowPage = "";
	}

} // end class

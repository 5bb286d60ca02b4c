/*
 * Builds the settings tab, where each row opens another fragment in realtabcontent, a browser or
 * the store page. Web pages are also reported to QuaretorMain_1.UpdateBroadcast with a label. On
 * creation it reads the auto unlock flag from tbSecurity into GlobalVar.AutoCheck and the checkbox
 * image, and greys out the register row when Infos reports registration. Toggling the checkbox
 * writes the new flag back to tbSecurity. ClickQty tracks a hidden tap sequence across OnTestClick
 * and onPersonalInfo that shows the password field.
 */
package com.melrato.ble.lime;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.quaretor.tabpage.Fragment_Initial;
import com.melrato.quaretor.tabpage.Web_Resource_Activity;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.API_DBHelper;
import nfc.api.GlobalVar;

public class Setting extends Fragment{
	private CheckBox CheckAuto;
	private LinearLayout ll;
	private Infos mInfos;
	private View rl_PassBtn;
	private View rl_RegisterBtn;
	private View rl_PersonalBtn;
	private View rl_VersionBtn;
	private View rl_Web_source;
	private FragmentManager fragmentManager;
	private FragmentActivity fa;
	/**
	 * Tap sequence counter: OnTestClick adds one per tap, while onPersonalInfo turns 5 into 50,
	 * turns 55 into 5500 and resets any other count to 0. For example: five test taps give 5,
	 * personal gives 50, five test taps give 55, personal gives 5500, and eleven more test taps
	 * reach 5511.
	 */
	private int ClickQty = 0;
	EditText edt_PassWord;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fa = super.getActivity();
		ll = (LinearLayout) inflater.inflate(R.layout.setting, container, false);
		mInfos = Infos.singleton(fa);
		fragmentManager =fa.getSupportFragmentManager();
		rl_PersonalBtn =  (LinearLayout) ll.findViewById(R.id.rl_PersonalBtn);
		rl_PassBtn =  (LinearLayout) ll.findViewById(R.id.rl_PassBtn);
		rl_RegisterBtn =  (LinearLayout) ll.findViewById(R.id.rl_RegisterBtn);
		rl_VersionBtn = (LinearLayout) ll.findViewById(R.id.rl_VersionBtn);
		rl_Web_source = (LinearLayout) ll.findViewById(R.id.rl_Web_source);
		rl_PersonalBtn.setOnClickListener(onPersonalInfo);
		rl_VersionBtn.setOnClickListener(onCheckingNewVersion);
		rl_Web_source.setOnClickListener(onWeb_Resource);
		Fill_DB();
		initRegister();
		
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
	public void onStop() {
		super.onStop();
		// 50 and 5500 are the two midway states of the tap sequence, so they survive a stop; any
		// other count starts over.
		if(ClickQty !=50 && ClickQty !=5500){
			ClickQty = 0;
		}
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Destroying the fragment resets the sequence, even at 50 or 5500.
		ClickQty = 0;
	}
	View.OnClickListener onBackClick = new View.OnClickListener() {
		public void onClick(View v) {
		}
	};
	View.OnClickListener onPersonalInfo = new View.OnClickListener() {
		public void onClick(View v) {
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			PersonalSetting PersonalFragment = new PersonalSetting();
        	transaction.replace(R.id.realtabcontent, PersonalFragment);
			// Added to the back stack so that back returns to this settings page.
			transaction.addToBackStack(null);
        	transaction.commit();
			// advance the hidden tap sequence, or reset it
			if (ClickQty==5){
				ClickQty=ClickQty*10;
			}else if(ClickQty==55){
				ClickQty=ClickQty*100;
			}else{
				ClickQty = 0;
			}
			
		}
	};
	View.OnClickListener onCheckingNewVersion = new View.OnClickListener() {
		public void onClick(View v) {
			String appPackageName = fa.getPackageName();
			try {
    			// Opens the store listing for this package; if nothing handles the market URI, the
    			// exception is only printed.
    			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
          	} catch (Exception e) {
          		e.printStackTrace();
          	}
		}
	};
	/**
	 * Replaces the tab container with WebPageLoader, with the chosen page stored as a Serializable
	 * under the Loader key in its arguments, and adds the change to the back stack.
	 */
	private void startFragment(String Loader, WebPageLoader.Page param) {
		Bundle bundle = new Bundle();
		
		FragmentManager fragmentManager = fa.getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		WebPageLoader WebFragment = new WebPageLoader();
	    transaction.replace(R.id.realtabcontent, WebFragment);
	    bundle.putSerializable(Loader, param);
		WebFragment.setArguments(bundle);
		transaction.addToBackStack(null);
	    transaction.commit();
		
	}
	View.OnClickListener onManual = new View.OnClickListener() {
		public void onClick(View v) {
			startFragment("PAGE_KEY", WebPageLoader.Page.MANUAL);
			QuaretorMain_1.UpdateBroadcast("MANUAL", fa);
		}
	};
	View.OnClickListener onPrivacy = new View.OnClickListener() {
		public void onClick(View v) {
			startFragment("PAGE_KEY", WebPageLoader.Page.PRIVACY_POLICY);
			QuaretorMain_1.UpdateBroadcast("PRIVACY_POLICY", fa);
		}
	};
	
	View.OnClickListener onOpenSource = new View.OnClickListener() {
		public void onClick(View v) {
			startFragment("PAGE_KEY", WebPageLoader.Page.OPEN_SOURCE_LICENSES);
			QuaretorMain_1.UpdateBroadcast("OPEN_SOURCE_LICENSES", fa);
		}
	};
	
	View.OnClickListener onWeb_Resource = new View.OnClickListener() {
		public void onClick(View v) {
			Bundle bundle = new Bundle();
			Web_Resource_Activity Web_Resource_ActivityFragment = new Web_Resource_Activity();
			// Opens Web_Resource_Activity through Fragment_Initial with an empty bundle rather
			// than a plain transaction.
			Fragment_Initial.Initial_FragParam(fa, Web_Resource_ActivityFragment, bundle, true, "Web_Resource_ActivityFragment");
			QuaretorMain_1.UpdateBroadcast("Web_Source", fa);
		}
	};
	
	
	View.OnClickListener onTermService = new View.OnClickListener() {
		public void onClick(View v) {
			startFragment("PAGE_KEY", WebPageLoader.Page.TERMS_OF_SERVICE);
			QuaretorMain_1.UpdateBroadcast("TERMS_OF_SERVICE", fa);
		}
	};
	public void onNotificationSetup(View v) {
		
	}
	
	public void onAbout(View v) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.lockvendor.example"));
		startActivity(browserIntent);
	}
	
	private ImageView cbImg_auto_unlock;
	/**
	 * When already registered, the register row shows the registered text in gray and hides its
	 * arrow icon; otherwise the layout stays as inflated.
	 */
	private  void initRegister() {
		boolean isRegistered = mInfos.isRegistered();
		if (isRegistered) {
			TextView title = (TextView) ll.findViewById(R.id.register_title);
			ImageView icon = (ImageView) ll.findViewById(R.id.register_enter_icon);
			title.setText(R.string.already_registered);
			title.setTextColor(this.getResources().getColor(R.color.option_gray));
			icon.setVisibility(View.INVISIBLE);
		}
	}
	
	private  void Fill_DB(){
		cbImg_auto_unlock = (ImageView)ll.findViewById(R.id.cbImg_auto_unlock);
		cbImg_auto_unlock.setOnClickListener(onAutoCheck);
    	API_DBHelper helper = API_DBHelper.getInstance(fa);
	   	SQLiteDatabase W_db = helper.getWritableDatabase();
	   	// Reads only the first row of tbSecurity, where "1" means auto unlock is on and any other
	   	// value means off. With no rows, the image and GlobalVar.AutoCheck keep their earlier
	   	// values.
	   	Cursor getCheck_Cursor= W_db.rawQuery("SELECT GIN FROM tbSecurity ",null);
		if(getCheck_Cursor.getCount()>0){
			getCheck_Cursor.moveToFirst();
			if(getCheck_Cursor.getString(0).equals("1")){
				cbImg_auto_unlock.setImageResource(R.drawable.check_button_c);
				GlobalVar.AutoCheck = true;
			}else{
				cbImg_auto_unlock.setImageResource(R.drawable.check_button_n);
				GlobalVar.AutoCheck = false;
			}
		}
		getCheck_Cursor.close();
	}
	
	View.OnClickListener onAutoCheck = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			API_DBHelper helper = API_DBHelper.getInstance(fa);
		   	SQLiteDatabase W_db = helper.getWritableDatabase();
		   	ContentValues data_device = new ContentValues();
			// The toggle flips GlobalVar.AutoCheck rather than reading the image, so it relies on
			// Fill_DB having set the flag from the stored value.
			if (!GlobalVar.AutoCheck) {
				cbImg_auto_unlock.setImageResource(R.drawable.check_button_c);
				GlobalVar.AutoCheck = true;
				data_device.put("GIN", "1");
			} else {
				cbImg_auto_unlock.setImageResource(R.drawable.check_button_n);
				GlobalVar.AutoCheck = false;
				data_device.put("GIN", "0");
			}
			// A null where clause updates every row of tbSecurity, while Fill_DB reads only the
			// first.
			W_db.update("tbSecurity", data_device, null, null);
		}
	};
	
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	View.OnClickListener OnTestClick = new View.OnClickListener() {
		public void onClick(View v) {
			ClickQty++;
			// The password field appears once the count passes 5510, which the sequence reaches
			// eleven taps after 5500.
			if(ClickQty>5510)
				edt_PassWord.setVisibility(View.VISIBLE);
			
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			More_activity MoreFragment = new More_activity();
        	transaction.replace(R.id.realtabcontent, MoreFragment);
        	transaction.addToBackStack(null);
        	transaction.commit();
		}
	};

}

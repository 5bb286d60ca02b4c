/*
 * Activity hosting the briefing screen. It starts AppSetupActivity when MyApp.IsAppRun is false.
 * When launched with an EVENT extra, it shows a BriefingController carrying that event and
 * BriefingHideHead set to Show.
 */
package com.melrato.quaretor.tabpage;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageButton;

import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.ota.controller.BriefingController;

import ralroRio.nfc.AppSetupActivity;

public class a_BriefingStep extends FragmentActivity {

	public static ImageButton  rightMenuBtn;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.a_briefing_step);
		
		rightMenuBtn = (ImageButton) this.findViewById(R.id.rightMenuBtn);
		
		// check if app is first time running
		if(!MyApp.IsAppRun){
			initVariable();
		}
			
		String event_str =this.getIntent().getStringExtra("EVENT");
		
		if(event_str !=null){	
			Bundle bundle = new Bundle();
			bundle.putString("EVENT", event_str);
			bundle.putString("BriefingHideHead", "Show");
			BriefingController a_BriefingActivityFragment = new BriefingController();	
			// Passing false keeps this first fragment off the back stack.
			Fragment_Initial.Initial_FragParam(this, a_BriefingActivityFragment, bundle, false, "a_BriefingActivityFragment");
		}
		
	}

	@Override
	public void onStop() {
		super.onStop();
		// Because the activity finishes in onStop, leaving this screen ends it, and coming back
		// creates a new instance.
		finish();
	}
	
	private void initVariable(){
		Intent i = new Intent(this, AppSetupActivity.class);
		MyApp.NowState = "closeMain";
		startActivity(i);
	}
	
	

}

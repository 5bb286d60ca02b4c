/*
 * Builds the web-resource menu. Each onCreateView inflates web_source, binds the three rows and
 * broadcasts to QuaretorMain_1 whether the menu is shown fresh or on return from one of its pages.
 * A row click pushes a WebPageLoader through startFragment and then broadcasts that page name.
 * When Back pops the page, this view is recreated and Initial_set compares
 * QuaretorMain_1.StatusPage against those names.
 */
package com.melrato.quaretor.tabpage;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.melrato.ble.lime.R;
import com.melrato.ble.lime.WebPageLoader;

/**
 * Menu page with three rows, each opening a WebPageLoader page over the tab content and reporting
 * the chosen page to QuaretorMain_1.
 */
public class Web_Resource_Activity extends Fragment {
	private LinearLayout ll;
	private FragmentActivity fa;
	private View rl_PolicyBtn ,rl_LicenseBtn, rl_TermsBtn;
	
	@Override  
	public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {  
		fa=super.getActivity();
		ll = (LinearLayout)inflater.inflate(R.layout.web_source,container,  false);	
		fa.getIntent();
		getArguments();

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
	public void onStop() {
		super.onStop();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private void Initial_set() {
		// These casts require the rows to be LinearLayouts in web_source; any other view type
		// throws ClassCastException here.
		rl_PolicyBtn =  (LinearLayout)ll.findViewById(R.id.rl_PolicyBtn);
		rl_LicenseBtn =  (LinearLayout)ll.findViewById(R.id.rl_LicenseBtn);
		rl_TermsBtn =  (LinearLayout)ll.findViewById(R.id.rl_TermsBtn);
		
		rl_PolicyBtn.setOnClickListener( onPrivacy);
		rl_LicenseBtn.setOnClickListener( onOpenSource);
		rl_TermsBtn.setOnClickListener( onTermService);
		
		// The non-short-circuit | runs all three comparisons. A StatusPage of PRIVACY_POLICY, left
		// by that row's click, sends Back_Web_Source; any other value sends Web_Source.
		if(QuaretorMain_1.StatusPage.equals("PRIVACY_POLICY") | QuaretorMain_1.StatusPage.equals("TERMS_OF_SERVICE") | QuaretorMain_1.StatusPage.equals("OPEN_SOURCE_LICENSES")) {
			QuaretorMain_1.UpdateBroadcast("Back_Web_Source", fa);
		}else {
			QuaretorMain_1.UpdateBroadcast("Web_Source", fa);
		}
		

	}
	
	/**
	 * Each row opens its page first and then broadcasts the page name, so QuaretorMain_1.StatusPage
	 * matches the page shown when this fragment is rebuilt on Back.
	 */
	View.OnClickListener onTermService = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {	
			startFragment("PAGE_KEY", WebPageLoader.Page.TERMS_OF_SERVICE);
			QuaretorMain_1.UpdateBroadcast("TERMS_OF_SERVICE", fa);
		}
	};
	
	View.OnClickListener onPrivacy= new View.OnClickListener() {		
		@Override
		public void onClick(View v) {	
			startFragment("PAGE_KEY", WebPageLoader.Page.PRIVACY_POLICY);
			QuaretorMain_1.UpdateBroadcast("PRIVACY_POLICY", fa);
		}
	};
	
	View.OnClickListener onOpenSource= new View.OnClickListener() {		
		@Override
		public void onClick(View v) {	
			startFragment("PAGE_KEY", WebPageLoader.Page.OPEN_SOURCE_LICENSES);
			QuaretorMain_1.UpdateBroadcast("OPEN_SOURCE_LICENSES", fa);
		}
	};
	
	/* -------------- Module------------------------------*/
	private void startFragment(String Loader, WebPageLoader.Page param) {
    	// Creates a new WebPageLoader whose arguments hold param under key Loader, for example
    	// PAGE_KEY mapped to TERMS_OF_SERVICE, and replaces the tab content without a tag. The
    	// back-stack entry is what lets Back pop the page and return to this menu.
    	Bundle bundle = new Bundle();
    	FragmentManager fragmentManager = fa.getSupportFragmentManager();	
		FragmentTransaction transaction = fragmentManager.beginTransaction();	
		
		WebPageLoader WebFragment = new WebPageLoader(); 
		transaction.replace(R.id.realtabcontent, WebFragment);	
		// The enum is stored as a Serializable, so WebPageLoader has to read it back under the
		// same key.
		bundle.putSerializable(Loader, param);
	       
		WebFragment.setArguments(bundle);				
		transaction.addToBackStack(null);	
		transaction.commit(); 	
    }
	
}

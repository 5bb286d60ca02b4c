/*
 * Shows the registration-complete screen with the user name read from Infos and hides the
 * caption's side buttons. On creation it calls ClaimLock.Prepare_ClaimLock with true and then
 * sends the "Register_Complete" update through QuaretorMain_1.
 */
package com.melrato.keybutler.ota.controller;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.ota.ClaimLock;

@Deprecated
public class RegisterCompleteController extends Fragment {

    private FragmentActivity fa;
	private LinearLayout ll;

    private TextView mName;
	private TextView mMainTitle;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.fa = super.getActivity();
        ll = (LinearLayout) inflater.inflate(R.layout.ota_register_complete, container, false);

        findViews();
        initCaptionBar();
        initName();

		// Prepare_ClaimLock is called before the broadcast, so its work starts before receivers
		// hear of the completion.
		ClaimLock.Prepare_ClaimLock(fa,true);

    	QuaretorMain_1.UpdateBroadcast("Register_Complete", fa);	
		
		return ll;
	}

	private void findViews() {
		mName = (TextView) ll.findViewById(R.id.name);
		mMainTitle = (TextView) ll.findViewById(R.id.titleText);
	}

	private void initCaptionBar() {
		ll.findViewById(R.id.leftMenuSep).setVisibility(View.INVISIBLE);
		ll.findViewById(R.id.rightMenuSep).setVisibility(View.INVISIBLE);
		ll.findViewById(R.id.leftMenuBtn).setVisibility(View.INVISIBLE);
		ll.findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);

		mMainTitle.setText(R.string.register_completed);
	}

	private void initName() {
		// The name comes from the Infos singleton for this activity.
		String name = Infos.singleton(fa).getUserName();
		mName.setText(name);
	}

	private void goToHomepage() {
	}

	public void onBackPressed() {
		goToHomepage();
	}

	public void onAppFreezingClick(View view) {
	}

	public void onUsingKeyButlerClick(View view) {
		goToHomepage();
	}

}

/*
 * Replaces whatever fills realtabcontent in the given activity with InputFragment under tag FrgNM,
 * attaches the bundle as its arguments and commits at once.
 */
package com.melrato.quaretor.tabpage;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.melrato.ble.lime.R;

public class Fragment_Initial {
	public static void Initial_FragParam(FragmentActivity fa, Fragment InputFragment, Bundle bundle, boolean SaveStack, String FrgNM) {
		FragmentManager fragmentManager = fa.getSupportFragmentManager();	
		FragmentTransaction transaction = fragmentManager.beginTransaction();					
		transaction.replace(R.id.realtabcontent, InputFragment, FrgNM);	
		InputFragment.setArguments(bundle);	
		// Only when SaveStack is true can Back undo this replace and bring back the previous
		// fragment.
		if(SaveStack) {
			transaction.addToBackStack(null);
		}	
		transaction.commit(); 
	}
}

/*
 * Uses send intents to open and close a window during which OTA sync may run. Hotel_OpenGate2
 * handles ACTION_SEND intents of type "melrato/odin". "Open" clears GlobalVar.BlockSync and starts
 * a 20-second timer, while "Control" or "TimeOut" cancels the timer and sets BlockSync again. If
 * the timer fires first, it blocks sync and sets ErrorStatus to "NoFeedBack". The timer lives on
 * the caller's Handler, so later calls must pass the same Handler for removeCallbacks to cancel
 * it.
 */
package ota.api.OpenGate;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.melrato.ble.lime.MyApp;

import nfc.api.GlobalVar;

public class OpenGate {
	/**
	 * A single shared Runnable instance lets removeCallbacks find and cancel the pending post.
	 */
	private static Runnable timer_OpenGate = new Runnable() {
		public void run() {
			GlobalVar.BlockSync = true;
			GlobalVar.ErrorStatus = "NoFeedBack";
		}
	};
	
	/**
	 * Builds a send intent aimed at one package and launches it through a chooser.
	 */
	public static void PutData(Context mContext, Intent mGetIntent) {
        Intent sendIntent = new Intent();
        Intent chooser = Intent.createChooser(sendIntent, "BLE CALL NFC");
        sendIntent.setPackage("com.melrato.mfg");
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "gghhiijjkkll");
        sendIntent.setType("melrato/odin");
        mContext.startActivity(chooser);
	}
	
	
	public static void Hotel_OpenGate(Context mContext, Intent mGetIntent) {
		Intent intent = mGetIntent;
        String action = intent.getAction();
        String strType = intent.getType();
		if (strType != null && strType.indexOf("pkinnomercy/*")>-1) {
		 	String strCmd = intent.getStringExtra(Intent.EXTRA_TEXT);
		 	PutData(mContext, intent);
		}
	}
	
	public static void Hotel_OpenGate2(Context mContext, Intent mGetIntent, Handler mHandlerTime, SQLiteDatabase W_db) {
		Intent intent = mGetIntent;
        String action = intent.getAction();
        String strType = intent.getType();
        if (Intent.ACTION_SEND.equals(action) && strType != null) {
        	if ("melrato/odin".equals(strType)) {
        		String strCmd = intent.getStringExtra(Intent.EXTRA_TEXT);
        		// A send with no EXTRA_TEXT matches none of the commands below.
        		if ("Open".equals(strCmd)) {
                    GlobalVar.BlockSync = false;
                    // Re-block sync if no feedback arrives within 20 seconds
                    mHandlerTime.removeCallbacks(timer_OpenGate);
                    mHandlerTime.postDelayed(timer_OpenGate,20000);
            	} else if ("Control".equals(strCmd) || "TimeOut".equals(strCmd)) {
            		// Cancelling first stops a timer that is still pending from re-blocking with
            		// "NoFeedBack" after this reply.
            		mHandlerTime.removeCallbacks(timer_OpenGate);
            		GlobalVar.BlockSync = true;
                }
            }
        }
	}
	
	/**
	 * Puts the current GlobalVar.ErrorStatus into the EXTRA_TEXT of a new intent.
	 */
	public static void PutData() {
        Intent i = new Intent();
        i.putExtra(Intent.EXTRA_TEXT, GlobalVar.ErrorStatus);
    }
}

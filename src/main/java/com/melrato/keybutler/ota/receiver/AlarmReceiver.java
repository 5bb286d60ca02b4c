/*
 * Schedules repeating wake-up alarms and, when one fires, starts the background service it names.
 * Each schedule method builds a broadcast Intent back to this receiver with an ALARM_TARGET extra
 * (plus a GENERATION extra for request sending), wraps it in a PendingIntent with its own request
 * code and registers it with AlarmManager. onReceive reads the same extras and forwards the work
 * to EventPollingService, PendingRequestService or GeneralService. The extra keys written by the
 * schedule methods must match the ones read here.
 */
package com.melrato.keybutler.ota.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.melrato.keybutler.ota.model.Generation;
import com.melrato.keybutler.ota.service.EventPollingService;
import com.melrato.keybutler.ota.service.GeneralService;
import com.melrato.keybutler.ota.service.PendingRequestService;
import com.melrato.keybutler.util.debug.MyLog;

public class AlarmReceiver extends WakefulBroadcastReceiver {

	public static final String TAG = AlarmReceiver.class.getSimpleName();

	/**
	 * Stored under the ALARM_TARGET extra so onReceive knows which service an alarm is for; as an
	 * enum it travels as a Serializable extra.
	 */
	public enum Target {

		EVENT_POLLING, REQUEST_SENDING, GENERAL

	}

	/**
	 * Request codes for the PendingIntents, running 1 to 5. Each alarm needs its own code because
	 * the Intents differ only in extras, which PendingIntent matching ignores. With a shared code,
	 * FLAG_UPDATE_CURRENT would make a later alarm overwrite the extras of an earlier one.
	 */
	public static final int CODE_POLLER = 1;
	public static final int CODE_SENDER_YONUNG = 2;
	public static final int CODE_SENDER_MIDDLE = CODE_SENDER_YONUNG + 1;
	public static final int CODE_SENDER_OLD = CODE_SENDER_MIDDLE + 1;
	public static final int CODE_GENERAL = CODE_SENDER_OLD + 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		Target target = (Target) intent.getSerializableExtra("ALARM_TARGET");
		MyLog.d(TAG, "onReceive(), target = " + target);
		switch (target) {
		case EVENT_POLLING: {
			Intent i = new Intent(context, EventPollingService.class);
			context.startService(i);
			break;
		}
		case REQUEST_SENDING: {
			// The generation is passed through unchanged so the service knows which of the three
			// sending alarms fired.
			Generation gen = (Generation) intent.getSerializableExtra("GENERATION");
			Intent i = new Intent(context, PendingRequestService.class);
			i.putExtra("GENERATION", gen);
			context.startService(i);
			break;
		}
		case GENERAL: {
			Intent i = new Intent(context, GeneralService.class);
			context.startService(i);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Polls every 900,000 ms (15 minutes), first 30 seconds from now. Calling this again with the
	 * same code and Intent replaces the existing alarm rather than adding a second one.
	 */
	public static void schedulePollerAlarm(Context context) {
		long firstTime = System.currentTimeMillis() + 30L * 1000L;// 30 seconds.
		long period = 15L * 60L * 1000L;// 15 minutes.
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra("ALARM_TARGET", Target.EVENT_POLLING);
		PendingIntent pi = PendingIntent.getBroadcast(context, CODE_POLLER, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
		am.setRepeating(AlarmManager.RTC_WAKEUP, firstTime, period, pi);
	}

	/**
	 * Sets three independent repeating alarms for YOUNG, MIDDLE and OLD. Their periods are 5
	 * minutes, 1 hour and 25 hours (90,000,000 ms), and they first fire after 1 minute, 1 hour and
	 * 25 hours. Separate request codes keep all three registered at once.
	 */
	public static void scheduleRequestAlarm(Context context) {
		long firstTime = System.currentTimeMillis() + 1L * 60L * 1000L;// 1 minute
		long period = 5L * 60L * 1000L;// 5 minutes
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra("ALARM_TARGET", Target.REQUEST_SENDING);
		intent.putExtra("GENERATION", Generation.YOUNG);
		PendingIntent pi = PendingIntent.getBroadcast(context, CODE_SENDER_YONUNG, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC_WAKEUP, firstTime, period, pi);

		// The same AlarmManager and time base are reused; only the generation, code and timing
		// change.
		firstTime = System.currentTimeMillis() + 60L * 60L * 1000L;// 1 hour
		period = 60L * 60L * 1000L;// 1 hour
		intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra("ALARM_TARGET", Target.REQUEST_SENDING);
		intent.putExtra("GENERATION", Generation.MIDDLE);
		pi = PendingIntent.getBroadcast(context, CODE_SENDER_MIDDLE, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC_WAKEUP, firstTime, period, pi);

		firstTime = System.currentTimeMillis() + 25L * 60L * 60L * 1000L;// 25 hour
		period = 25L * 60L * 60L * 1000L;// 25 hour
		intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra("ALARM_TARGET", Target.REQUEST_SENDING);
		intent.putExtra("GENERATION", Generation.OLD);
		pi = PendingIntent.getBroadcast(context, CODE_SENDER_OLD, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC_WAKEUP, firstTime, period, pi);
	}

	/**
	 * Starts GeneralService first after 2 minutes and then every 25 hours, the same period as the
	 * OLD sending alarm.
	 */
	public static void scheduleGeneralAlarm(Context context) {
		long firstTime = System.currentTimeMillis() + 2L * 60L * 1000L;// 2 minutes.
		long period = 25L * 60L * 60L * 1000L;// 25 hour
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra("ALARM_TARGET", Target.GENERAL);
		PendingIntent pi = PendingIntent.getBroadcast(context, CODE_GENERAL, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC_WAKEUP, firstTime, period, pi);
	}

}

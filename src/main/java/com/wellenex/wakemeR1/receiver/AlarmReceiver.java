package com.wellenex.wakemeR1.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.wellenex.wakemeR1.R;
import com.wellenex.wakemeR1.data.Alarm;
import com.wellenex.wakemeR1.data.Constants;
import com.wellenex.wakemeR1.data.DataAccess;
import com.wellenex.wakemeR1.data.Global;
import com.wellenex.wakemeR1.screens.ActivityAlarm;
import com.wellenex.wakemeR1.services.ServiceAlarm;

import java.util.Calendar;

/**
 * Receives scheduled alarm broadcasts. The intent must carry a positive "_id" and a positive
 * "Time" in epoch milliseconds, or this throws.
 */
public final class AlarmReceiver extends BroadcastReceiver {
	/**
	 * In seconds, so it is multiplied by 1000 before comparing with millisecond times: 30 * 60 =
	 * 1800 s = 1,800,000 ms.
	 */
	private static final int STALE_WINDOW = 30 * 60; // 30 minutes variance, in seconds
	private TelephonyManager m_hManager = null;
	
	@Override
	public void onReceive(Context hContext, Intent hIntent) {
		// Taken first so the device stays awake while the service and activity start; the stale
		// and suppressed branches release it here.
		Global.aquireWakeLock(hContext);
		
		int iAlarmID = hIntent.getIntExtra(Constants.ALARMS_ALARM_ID, 0);
		if (iAlarmID <= 0) throw new RuntimeException("Intent without alarm id received");
		
		long lAlarmTime = hIntent.getLongExtra(Constants.ALARMS_TIME, 0L);
		if (lAlarmTime <= 0) throw new RuntimeException("Intent without alarm time received");
		
		long lCurrentTime = System.currentTimeMillis();
		// An alarm due at 07:00 that arrives after 07:30 is dropped silently, for example after
		// the phone was off.
		if (lCurrentTime > (lAlarmTime + STALE_WINDOW * 1000L)) {
			// The alarm is stale (eg: phone was shut off)
			Global.releaseWakeLock();
		}
		else {
			// The alarm is fresh -> start the ServiceAlarm and call the ActivityAlarm
			Calendar hCalendar = Calendar.getInstance();
			hCalendar.setTimeInMillis(lAlarmTime);
			Log.v(Constants.APP_TAG, "Alarm received for:\n" + hCalendar.get(Calendar.HOUR_OF_DAY) + ":" + hCalendar.get(Calendar.MINUTE) + "\n" + hCalendar.get(Calendar.DAY_OF_MONTH) + "." + (hCalendar.get(Calendar.MONTH) + 1) + "." + hCalendar.get(Calendar.YEAR));
			hCalendar.setTimeInMillis(lCurrentTime);
			Log.v(Constants.APP_TAG, "Alarm received at:\n" + hCalendar.get(Calendar.HOUR_OF_DAY) + ":" + hCalendar.get(Calendar.MINUTE) + "\n" + hCalendar.get(Calendar.DAY_OF_MONTH) + "." + (hCalendar.get(Calendar.MONTH) + 1) + "." + hCalendar.get(Calendar.YEAR));
			
			// Only show the dialog and start the service if no phone activity is running
			m_hManager = (TelephonyManager) hContext.getSystemService(Context.TELEPHONY_SERVICE);
			int iCallState = m_hManager.getCallState();

			SharedPreferences hPrefs = PreferenceManager.getDefaultSharedPreferences(hContext);
			boolean bAlarmsEnabled = hPrefs.getBoolean(Constants.ALARM_ENABLED, true);
			// An alarm that fires during an active or ringing call is not sounded; it is handled
			// like a disabled alarm.
			if (bAlarmsEnabled == true && iCallState != TelephonyManager.CALL_STATE_OFFHOOK && iCallState != TelephonyManager.CALL_STATE_RINGING ) {
				// 1: Start the alarm service
				Intent hAlarmIntent = new Intent(hContext, ServiceAlarm.class);
				hAlarmIntent.putExtra(Constants.ALARMS_ALARM_ID, iAlarmID);
				// The service is started before the activity so the activity's later bind (flags
				// 0) finds a running service to attach to.
				hContext.startService(hAlarmIntent);
				
				// 2: Display the alarm activity
				hAlarmIntent = new Intent(hContext, ActivityAlarm.class);
				hAlarmIntent.putExtra(Constants.ALARMS_ALARM_ID, iAlarmID);
				// NEW_TASK is required when starting an activity from a receiver context;
				// NO_HISTORY keeps the alarm screen off the back stack once it is left.
				hAlarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				hContext.startActivity(hAlarmIntent);
			}
			else {
				// Alarms disabled or call state: clear the schedule of this alarm and show toast instead
				DataAccess hData = new DataAccess(hContext);
				Alarm hAlarm = null;
				try {
					hAlarm = hData.getAlarm(iAlarmID);
				}
				catch (Exception hException) {
					// If the alarm cannot be loaded, only cleanup runs: no toast, and the schedule
					// stays as it is.
					hData.deinit();
					Global.releaseWakeLock();
					return;
				}
				
				String sText;
				// Both message formats take one argument, an empty string for unnamed alarms or "
				// (name)" otherwise.
				String sName = hAlarm.getName();
				if (bAlarmsEnabled == false) {
					if (sName.length() <= 0)
						sText = String.format(hContext.getString(R.string.MessageIgnoredAlarm), "");
					else
						sText = String.format(hContext.getString(R.string.MessageIgnoredAlarm), " (" + sName + ")");
				}
				else {
					if (sName.length() <= 0)
						sText = String.format(hContext.getString(R.string.MessageSuppressedAlarm), "");
					else
						sText = String.format(hContext.getString(R.string.MessageSuppressedAlarm), " (" + sName + ")");
				}
					
				Global.showWarningToast(hContext, sText);
				if (hAlarm != null) {
					// Clearing the schedule and saving before checkAlarmShedule keeps the
					// suppressed alarm from being counted again when schedules are recomputed.
					hAlarm.clearShedule();

					hData.updateAlarm(hAlarm, false);
					// The fired alarm still carries State 1, which checkAlarmShedule takes as
					// armed already; cleared, the next alarm is armed again.
					hData.clearSheduleFlag();
					hData.checkAlarmShedule(false);
				}
				hData.deinit();
				Global.releaseWakeLock();
			}
		}
	}
	
}

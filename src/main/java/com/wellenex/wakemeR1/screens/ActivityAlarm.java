/*
 * Shows the ringing-alarm screen for the alarm id in the intent and binds to ServiceAlarm, which
 * does the ringing. The keyguard is disabled in onStart and re-enabled only in onDestroy. A
 * two-tap dismiss or turning the device over calls finish, which leads to onDestroy; there the
 * service's stop gets the snooze flag, and the timer, database, binding and sensor are released. A
 * timeout started in onCreate only silences the service and shows a missed notice, leaving the
 * screen open.
 */
package com.wellenex.wakemeR1.screens;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.wellenex.wakemeR1.R;
import com.wellenex.wakemeR1.data.Alarm;
import com.wellenex.wakemeR1.data.Constants;
import com.wellenex.wakemeR1.data.DataAccess;
import com.wellenex.wakemeR1.services.ServiceAlarm;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public final class ActivityAlarm extends Activity implements ServiceConnection, SensorListener, View.OnClickListener {
	private static Alarm m_hAlarm = null;																		// this can survive on-orientation-change-recreate cycles
	private static int MAX_ALARM_TIME = 10 * 60 * 1000;

	/**
	 * Null until onServiceConnected delivers the binder and again after a disconnect, so each use
	 * checks it first.
	 */
	private ServiceAlarm.AlarmServiceBinder m_hAlarmService = null;
	private DataAccess m_hData = null;
	private SharedPreferences m_hPrefs = null;
	private KeyguardManager m_hKeyguard = null;
	private KeyguardManager.KeyguardLock m_hKeyguardLock = null;
	private SensorManager m_hSensorManager = null;
	private Timer m_hTimeoutTimer = null;
	/**
	 * Built with the activity on the main thread, so runnables posted from the timer thread run on
	 * the UI thread.
	 */
	private Handler m_hTimeoutHandler = new Handler();
	
	private TextView m_lblGreeting = null;
	private TextView m_lblAlarmName = null;
	private TextView m_lblAlarmMissed = null;
	private Button m_btnDismiss = null;

	private boolean m_bDismissClicked = false;
	private boolean m_bKillServiceOnExit = true;
	/**
	 * Handed to the service's stop in onDestroy; only the confirmed dismiss clears it, so any
	 * other exit keeps it set.
	 */
	private boolean m_bSnooze = true;
	
	// Stores the initial sensor data, to see if the Y value changed far enough
	private boolean m_bFirstSensorData = true;
	private float m_fInitialY = 0.0F;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm);

		m_hSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		m_hKeyguard = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		m_hPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		m_hData = new DataAccess(this);

		m_lblGreeting = (TextView) findViewById(R.id.m_lblGreeting);
		m_lblAlarmName = (TextView) findViewById(R.id.m_lblAlarmName);
		m_lblAlarmMissed= (TextView) findViewById(R.id.m_lblAlarmMissed);
		m_btnDismiss = (Button) findViewById(R.id.m_btnDismiss);
		m_btnDismiss.setOnClickListener(this);

		// Flags 0 means binding does not create the service; AlarmReceiver starts it, and the
		// binder arrives later through onServiceConnected.
		if (!bindService(new Intent(this, ServiceAlarm.class), this, 0))
			throw new RuntimeException("Unable to bind to alert service");

		if (m_hSensorManager != null) {
			m_hSensorManager.registerListener(this, SensorManager.SENSOR_ORIENTATION, SensorManager.SENSOR_DELAY_NORMAL);
		}
		
		// The preference holds minutes as a string; for example "5" gives 600000 + 300000 = 900000
		// ms, so the first timeout fires 15 minutes from now and repeats at that period until the
		// runner cancels the timer.
		String sFadeInTime = m_hPrefs.getString(getString(R.string.GENERAL_LIST_FADE_IN), getString(R.string.DEFAULT_VALUE_GENERAL_LIST_FADE_IN));
		int iFadeInTime = Integer.parseInt(sFadeInTime);
		int iTimeout = MAX_ALARM_TIME + (iFadeInTime * 60 * 1000); 
			
		m_hTimeoutTimer = new Timer("Alarm timeout timer");
		m_hTimeoutTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				m_hTimeoutHandler.post(m_hTimeoutRunner);
			}
		}, new Date(System.currentTimeMillis() + iTimeout), iTimeout);

		// No static alarm loaded and no ID provided, throw an exception
		int iAlarmID = getIntent().getIntExtra(Constants.ALARMS_ALARM_ID, -1);
		// A static alarm kept from before a recreation lets a missing id pass this check.
		if (m_hAlarm == null && iAlarmID <= 0) throw new RuntimeException("Intent without alarm id received and no alarm available");

		// Get the alarm from the database (or fail)
		try {
			m_hAlarm = m_hData.getAlarm(iAlarmID);
		}
		catch (Exception hException) {
			finish();
			return;
		}
		
		// Hours 0-11, 12-17 and 18-23 select the three greeting captions.
		int iHourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		if (iHourOfDay >= 0 && iHourOfDay < 12)
			m_lblGreeting.setText(getString(R.string.CaptionGreeting1));
		else if (iHourOfDay >= 12 && iHourOfDay < 18)
			m_lblGreeting.setText(getString(R.string.CaptionGreeting2));
		else
			m_lblGreeting.setText(getString(R.string.CaptionGreeting3));

		String sName = m_hAlarm.getName();
		// An empty name hides the label instead of showing a blank line.
		if (sName.length() <= 0)
			m_lblAlarmName.setVisibility(View.GONE);
		else
			m_lblAlarmName.setText(sName);

		m_lblAlarmMissed.setVisibility(View.GONE);
	}

	@Override
	protected void onStart() {
		super.onStart();

		disableKeyguard();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (m_hTimeoutTimer != null) { m_hTimeoutTimer.cancel(); m_hTimeoutTimer = null; }
		if (m_hData != null) m_hData.deinit();
		// Passes m_bSnooze to the service's stop, then drops the static alarm so it does not carry
		// over into the next alarm screen.
		if (m_bKillServiceOnExit == true) {
			if (m_hAlarmService != null) {
				m_hAlarmService.stop(m_bSnooze);
			}

			m_hAlarm = null;
		}

		if (m_hAlarmService != null) {
			unbindService(this);
			m_hAlarmService = null;
		}

		if (m_hSensorManager != null) {
			m_hSensorManager.unregisterListener(this);
			m_hSensorManager = null;
		}

		// Gives back the lock screen taken in onStart.
		enableKeyguard();
	}
	
	@Override
	public void onConfigurationChanged(Configuration hNewConfig) {
		super.onConfigurationChanged(hNewConfig);

		switch (hNewConfig.orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
			break;
			case Configuration.ORIENTATION_LANDSCAPE:
			break;
		}
	}

	@Override
	public void onServiceConnected(ComponentName hComponent, IBinder hBinder) {
		m_hAlarmService = (ServiceAlarm.AlarmServiceBinder) hBinder;
	}

	@Override
	public void onServiceDisconnected(ComponentName hService) {
		m_hAlarmService = null;
	}

	/**
	 * The null check makes repeated onStart calls reuse one lock; it is released only by
	 * enableKeyguard.
	 */
	private synchronized void disableKeyguard() {
		if (m_hKeyguardLock == null) {
			m_hKeyguardLock = m_hKeyguard.newKeyguardLock(this.getClass().toString());
			m_hKeyguardLock.disableKeyguard();
		}
	}

	private synchronized void enableKeyguard() {
		if (m_hKeyguardLock != null) {
			m_hKeyguardLock.reenableKeyguard();
			m_hKeyguardLock = null;
		}
	}
	
	/**
	 * Runs on the UI thread through the handler. When the binder is present it cancels the timer
	 * so the notice appears once; when it is not, the timer fires again next period and retries.
	 */
	private Runnable m_hTimeoutRunner = new Runnable() {
		@Override
		public void run() {
			if (m_hAlarmService != null) {
				m_hTimeoutTimer.cancel();
				m_lblAlarmMissed.setText(getString(R.string.MessageMissedAlarm));
				m_lblAlarmMissed.setVisibility(View.VISIBLE);
				if (m_hAlarmService != null) {
					m_hAlarmService.silence();
				}
			}
		}
	};
	private int counter = 0;

	@Override
	public void onAccuracyChanged(int iSensor, int iAccuracy) {
		// Do nothing
	}

	@Override
	public void onSensorChanged(int iSensor, float[] arrValues) {
		// Ignore empty sensor readings
		if (arrValues[0] == 0.0 && arrValues[1] == 0.0 && arrValues[2] == 0.0) return;
		
		if (iSensor == SensorManager.SENSOR_ORIENTATION) {
			if (m_bFirstSensorData == true) {
				// The first non-zero reading becomes the baseline; abs folds the pitch into 0 to
				// 180.
				m_fInitialY = Math.abs(arrValues[1]);
				m_bFirstSensorData = false;
			}
			else {
				// Check if the Y value differs from the initial one at a certain rate and the Z value is below a certain limit
				float fCurrentY = Math.abs(arrValues[1]);
				// A change of more than 160 in absolute pitch with roll under 20 counts as the
				// device turned over; for example a baseline of 10 and a current 175 give 165.
				// finish leads to onDestroy, which stops the service with snooze still set.
				if (Math.max(m_fInitialY, fCurrentY) - Math.min(m_fInitialY, fCurrentY) > 160 && Math.abs(arrValues[2]) < 20) {
					if (m_hSensorManager != null) {
						// Unregistered at once so later readings cannot trigger finish again.
						m_hSensorManager.unregisterListener(this);
						m_hSensorManager = null;
					}
					
					finish();
				}
			}
		}
	}

	@Override
	public void onClick(View hView) {
		if (hView == m_btnDismiss) {
			// The first tap only relabels the button; the second clears m_bSnooze before
			// finishing, so onDestroy stops the service without snooze.
			if (m_bDismissClicked == false) {
				m_btnDismiss.setText(getString(R.string.CaptionDismiss2));
				m_bDismissClicked = true;
			}
			else {
				m_bSnooze = false;
				finish();
			}
		}
	}

}

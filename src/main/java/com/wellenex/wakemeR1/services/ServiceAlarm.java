/*
 * Runs a ringing alarm as a started and bound Android service. onCreate reads the volume and
 * fade-in preferences, and onStart loads the alarm by the id in the start intent, then starts
 * vibration, playback and an optional volume ramp on a timer. A bound client ends the alarm
 * through the binder: snoozing stores a playlist position and schedules a new alarm, while
 * dismissing deletes or reschedules the alarm record. onDestroy restores the saved music stream
 * volume, releases the player, vibrator, data access and timer, and drops the wake lock held
 * through Global.
 */
package com.wellenex.wakemeR1.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.wellenex.wakemeR1.R;
import com.wellenex.wakemeR1.data.Alarm;
import com.wellenex.wakemeR1.data.Constants;
import com.wellenex.wakemeR1.data.DataAccess;
import com.wellenex.wakemeR1.data.Global;
import com.wellenex.wakemeR1.media.SimpleAudioPlayer;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ServiceAlarm extends Service {

	/**
	 * Vibration patterns alternate off and on durations in milliseconds, starting with a delay:
	 * this one waits 500 ms, vibrates 500 ms, and is repeated from index 0 while ringing.
	 */
	private static long[] arrVibrationPattern = {500L, 500L};
	/**
	 * Played once on dismissal: a 500 ms delay, a 100 ms buzz, a 100 ms pause and a second 100 ms
	 * buzz.
	 */
	private static long[] arrVibrationClosePattern = {500L, 100L, 100L, 100L};
	
	/**
	 * Milliseconds between fade-in volume steps.
	 */
	private static final int VOLUME_CHANGE_INTERVAL = 500;
	
	private AlarmServiceBinder m_hBinder = new AlarmServiceBinder();
	
	private SharedPreferences m_hPrefs = null;
	private DataAccess m_hData = null;
	private SimpleAudioPlayer m_hPlayer = null;
	private Vibrator m_hVibrator = null;
	private AudioManager m_hAudioManager = null;
	
	private Timer m_hVolumeUpdateTimer = null;
    /**
     * Created with the service, so the runnable posted from the Timer thread runs on the thread
     * that constructed the service, not on the Timer thread.
     */
    private Handler m_hVolumeUpdateHandler = new Handler();
    /**
     * Number of fade-in steps; zero means there is no fade-in and the alarm starts at full volume.
     */
    private int m_iVolumeChangeSteps = 0;
    private boolean m_bEndPatternRunning = false;
	
	private int m_iAlarmID = 0;
	private Alarm m_hAlarm = null;
	
	/**
	 * Target volume fraction that fade-in climbs toward; it also scales the music stream index.
	 */
	private float m_fMaxVolume = 1.0f;
	/**
	 * Maximum music stream index, read only when both fade-in and stream modification are on; it
	 * stays zero otherwise.
	 */
	private float m_fStreamMaxVolume = 0.0f;
	private float m_fCurrentVolume = 0.0f;
	private float m_fVolumeChangeAmount = 0.0f;
	/**
	 * Music stream volume from before the alarm, restored in onDestroy; -1 means nothing was
	 * saved.
	 */
	private int m_iOriginalVolume = -1;
	/**
	 * When true, fade-in also drives the system music stream volume, not only the player volume.
	 */
	private boolean m_bModifyVolume = false;
	
	public ServiceAlarm() {
		m_hPlayer = new SimpleAudioPlayer(this);
	}

    /**
     * Runs once per interval on the handler's thread: it adds one step, clamps at the maximum and
     * cancels the timer there. Example: a maximum of 1.0 with 120 steps adds about 0.0083 per tick
     * and reaches the top after 120 ticks, one minute.
     */
    private Runnable m_hVolumeUpdateRunner = new Runnable() {
        public void run() {
        	if(m_hAudioManager==null || m_hPlayer==null) return;
        	
			m_fCurrentVolume += m_fVolumeChangeAmount;
			if(m_fCurrentVolume >= m_fMaxVolume) {
				m_fCurrentVolume = m_fMaxVolume;
				if(m_hVolumeUpdateTimer != null) {
					m_hVolumeUpdateTimer.cancel();
					m_hVolumeUpdateTimer = null;
				}
			}
			if(m_bModifyVolume) {
				// The stream index is the volume fraction of the stream maximum, truncated: 0.5 of
				// a maximum of 15 gives 7.
				m_hAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)(m_fCurrentVolume * m_fStreamMaxVolume), 0);
				m_hPlayer.setVolume(m_fCurrentVolume, m_fCurrentVolume);
			}
			else {
				m_hPlayer.setVolume(m_fCurrentVolume, m_fCurrentVolume);
			}
        }
    };
	
	@Override
	public void onCreate() {
		Log.v(Constants.APP_TAG,"onCreate");
		super.onCreate();

		m_hVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		m_hAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		
		m_hPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
        m_hData = new DataAccess(this);
		
		m_bModifyVolume = m_hPrefs.getBoolean(getString(R.string.GENERAL_CHECK_MODIFY_VOLUME),false);
		
		// The original music volume is saved only when it will be modified, so onDestroy restores
		// it only in that case.
		if(m_hAudioManager!=null && m_bModifyVolume) {
			m_iOriginalVolume = m_hAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		}
		
        String sMaxVolume = m_hPrefs.getString(getString(R.string.GENERAL_LIST_MAX_VOLUME),getString(R.string.DEFAULT_VALUE_GENERAL_LIST_MAX_VOLUME));
        m_fMaxVolume = Float.parseFloat(sMaxVolume);
		
        String sFadeInTime = m_hPrefs.getString(getString(R.string.GENERAL_LIST_FADE_IN),getString(R.string.DEFAULT_VALUE_GENERAL_LIST_FADE_IN));
        int iFadeInTime = Integer.parseInt(sFadeInTime);
        
		if(iFadeInTime>0 && m_hAudioManager!=null) {
			if(m_bModifyVolume) {
				m_fStreamMaxVolume = m_hAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			}
			// Fade-in minutes become steps of VOLUME_CHANGE_INTERVAL: 2 minutes give 120000 / 500
			// = 240 steps, each adding a 240th of the maximum volume.
			m_iVolumeChangeSteps = (iFadeInTime * 60000) / VOLUME_CHANGE_INTERVAL;
			m_fVolumeChangeAmount = m_fMaxVolume / m_iVolumeChangeSteps;
		}
		else {
			m_iVolumeChangeSteps = 0;
		}
	}

	@Override
	public void onDestroy() {
		Log.v(Constants.APP_TAG,"onDestroy");
		super.onDestroy();
		if(m_hAudioManager!=null && m_bModifyVolume && m_iOriginalVolume>-1) {
			m_hAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, m_iOriginalVolume, 0);
		}
		if(m_hVibrator!=null && m_bEndPatternRunning==false) {
			m_hVibrator.cancel();
			m_hVibrator = null;
		}
		if(m_hPlayer!=null) {
			m_hPlayer.release();
			m_hPlayer = null;
		}
		if(m_hData!=null) {
			m_hData.deinit();
			m_hData = null;
		}
		if(m_hVolumeUpdateTimer != null) {
			m_hVolumeUpdateTimer.cancel();
			m_hVolumeUpdateTimer = null;
		}
        
		Global.releaseWakeLock();
	}
	
	@Override
	public void onStart(Intent hIntent, int StartID) {
		Log.v(Constants.APP_TAG,"onStart");
		super.onStart(hIntent, StartID);
		
		// get id of the alarm that started this service (none when the system restarts it)
		m_iAlarmID = hIntent == null ? 0 : hIntent.getIntExtra(Constants.ALARMS_ALARM_ID,0);
		// A zero or negative id leaves no alarm to ring, so the service stops itself.
		if(m_iAlarmID<=0) {
			Log.v(Constants.APP_TAG,"stopSelf1");
			stopSelf();
			return;
		}
		
		// find the alarm
		try {
			// A failed lookup stops the service instead of ringing.
			m_hAlarm = m_hData.getAlarm(m_iAlarmID);
		}
		catch(Exception e) {
			Log.v(Constants.APP_TAG,"stopSelf2");
			stopSelf();
			return;
		}
		
		// An alarm in STATE_NONE stops the service without vibration or sound.
		if(m_hAlarm.getState()==Alarm.STATE_NONE) {
			Log.v(Constants.APP_TAG,"stopSelf3");
			stopSelf();
			return;
		}
		
		if(m_hAlarm.getVibrate() && m_hVibrator!=null) {
			// Repeat index 0 loops the pattern until silence, stop or onDestroy cancels it.
			m_hVibrator.vibrate(arrVibrationPattern, 0);
		}

		// Fade-in runs only when the alarm is not snoozed; a snoozed alarm rings at full volume at
		// once. The timer starts one interval from now and is created only once, so a repeated
		// onStart just resets the volume to zero.
		if(m_iVolumeChangeSteps>0 && m_hAlarm.getState()!=Alarm.STATE_SNOOZED) {
			m_fCurrentVolume = 0.0f;
			if(m_hVolumeUpdateTimer == null) {
				m_hVolumeUpdateTimer = new Timer("Volume increase timer");
				m_hVolumeUpdateTimer.scheduleAtFixedRate(new TimerTask(){            
	                public void run() {                                
	                	m_hVolumeUpdateHandler.post(m_hVolumeUpdateRunner);
	                }
	            }, new Date(System.currentTimeMillis()+VOLUME_CHANGE_INTERVAL), VOLUME_CHANGE_INTERVAL);
			}
		}
		else {
			m_fCurrentVolume = m_fMaxVolume;
		}
		
		final Uri hNotification = m_hAlarm.getNotification();
		final boolean bShuffle = m_hAlarm.getShuffle();
		final int iType = m_hAlarm.getNotificationType();
        // Playback happens only when notifications are enabled and there is either a sound uri or
        // a shuffled song selection that needs none.
        if(iType!=Alarm.NOTIFICATION_DISABLED && (hNotification!=null || (bShuffle && iType==Alarm.NOTIFICATION_SONG))) {
        	float fInitialVolume = m_fCurrentVolume;
        	try {
	        	// The playlist position stored at the last snooze lets this ring continue from
	        	// there.
	        	m_hPlayer.play(hNotification, fInitialVolume, iType, m_hPrefs.getInt(Constants.LAST_ALARM_PLAYLIST_POSITION,0),bShuffle);
        	}
			catch (Exception e) {
    			e.printStackTrace();
    			try {
	    			// Any failure falls back to the system default ringtone at the same initial
	    			// volume; if that also fails, only a warning toast is shown.
	    			m_hPlayer.play(Settings.System.DEFAULT_RINGTONE_URI, fInitialVolume, Alarm.NOTIFICATION_RINGTONE, 0, m_hAlarm.getShuffle());
    			}
    			catch (Exception e2) {
        			e2.printStackTrace();
	    			Global.showWarningToast(this,getString(R.string.ErrorPlayback));
    			}
			}
        }
	}

	@Override
	public IBinder onBind(Intent hIntent) {
		Log.v(Constants.APP_TAG,"onBind");
		return m_hBinder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		Log.v(Constants.APP_TAG,"onUnbind");
		return super.onUnbind(intent);
	}

	/**
	 * Handed to bound clients; its methods act directly on the outer service's fields.
	 */
	public class AlarmServiceBinder extends Binder {

		/**
		 * Stops sound and vibration but leaves the service, the alarm state and the volume timer
		 * running.
		 */
		public void silence() {
			if(m_hPlayer != null) m_hPlayer.stop();
			if(m_hVibrator != null) m_hVibrator.cancel();
		}
		
		/**
		 * Ends the ringing alarm: bSnooze true reschedules it and false dismisses it. Both paths
		 * finish with stopSelf, so onDestroy does the cleanup.
		 */
		public void stop(boolean bSnooze) {
			Log.v(Constants.APP_TAG,"stop");
			if(bSnooze) {
				int iPosition = 0;
				
				// For playlists the next track index is saved so the snoozed ring starts there,
				// wrapping to 0 after the last track: position 4 of 5 tracks becomes 0. If reading
				// the position fails, 0 is stored.
				if(m_hAlarm.getNotificationType()==Alarm.NOTIFICATION_PLAYLIST) {
					if(m_hPlayer != null) {
						try {
							int iCurrentPosition = m_hPlayer.getPlaylistPosition();
							iCurrentPosition++;
							if(iCurrentPosition >= m_hPlayer.getPlaylistItemCount()) iCurrentPosition = 0;
							iPosition = iCurrentPosition;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					SharedPreferences.Editor hEditor = m_hPrefs.edit();
					hEditor.putInt(Constants.LAST_ALARM_PLAYLIST_POSITION, iPosition);
					hEditor.commit();
				}

				// Marking the alarm snoozed makes its next onStart skip fade-in.
				m_hAlarm.setState(Alarm.STATE_SNOOZED);
				m_hData.updateAlarm(m_hAlarm,false);
	
				// Snooze minutes default to 10 when the preference is unset.
				String sSnoozeTime = m_hPrefs.getString(getString(R.string.GENERAL_LIST_SNOOZE),"10"); // Minutes
				int iSnoozeTime = Integer.parseInt(sSnoozeTime);
				
				Global.showAlarmToast(ServiceAlarm.this, String.format(getString(R.string.CaptionSnoozeDuration),iSnoozeTime));
				
				// set new snooze alarm
				iSnoozeTime = iSnoozeTime * 60000; //Minutes to milliseconds
				// Example: 10 minutes become 600000 ms from now, for the same alarm id.
				Global.setAlarm(System.currentTimeMillis() + iSnoozeTime,m_iAlarmID,ServiceAlarm.this);
			}
			else  {
				
				// pause alarm notification sounds
				if(m_hVibrator != null) {
					m_hVibrator.cancel();
					// Repeat -1 plays the closing pattern once.
					m_hVibrator.vibrate(arrVibrationClosePattern,-1); 
					m_bEndPatternRunning = true; // keeps onDestroy from cancelling the closing pattern
				}
				
				// clear alarm
				if(m_hAlarm.getNotificationType()==Alarm.NOTIFICATION_PLAYLIST) {
					SharedPreferences.Editor hEditor = m_hPrefs.edit();
					hEditor.putInt(Constants.LAST_ALARM_PLAYLIST_POSITION, 0);
					hEditor.commit();
				}
				
				// A one-off alarm is deleted; a repeating alarm has its schedule cleared and is
				// saved. Errors in either case are only logged.
				if(m_hAlarm.getInterval()==Alarm.SINGLE_SHOT) {
					try {
						m_hData.removeAlarm(m_hAlarm.getID(),false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else {
					try {
						m_hAlarm.clearShedule();
						m_hData.updateAlarm(m_hAlarm,false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				// Recomputes all alarm dates; the returned count of missed alarms picks the
				// singular or plural warning.
				int iNumMissedAlarms = m_hData.recalcAlarmDates(false);
				if(iNumMissedAlarms>0) {
					if(iNumMissedAlarms>1) {
						Global.showWarningToast(getApplicationContext(),String.format(getString(R.string.WarningAlarmsMissedMulti),iNumMissedAlarms));
					}
					else {
						Global.showWarningToast(getApplicationContext(),getString(R.string.WarningAlarmsMissedSingle));
					}
				}
			}
			Log.v(Constants.APP_TAG,"stopSelf5");
			stopSelf();
		}
    }
}

/*
 * Plays the sleep playlist in a service that lowers the volume in fixed steps until it reaches
 * zero, at which point the service stops itself. onCreate reads the starting volume and fade-out
 * minutes, opens the playlist at the saved track, starts the timer and broadcasts that the service
 * is active. onDestroy saves the track index, stops the timer and player, and broadcasts again.
 * Bound clients drive playback and read track, position, volume and time left through the binder;
 * pausing halts the fade until play resumes it.
 */
package com.wellenex.wakemeR1.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.wellenex.wakemeR1.R;
import com.wellenex.wakemeR1.data.Constants;
import com.wellenex.wakemeR1.data.Global;
import com.wellenex.wakemeR1.media.AudioPlayer;
import com.wellenex.wakemeR1.screens.ActivityMain;

import java.util.Timer;
import java.util.TimerTask;

public class ServiceAudioControl extends Service {

	/**
	 * The fade-out always takes 100 steps, so the step interval scales with the fade-out time.
	 */
	private static final int NUM_VOLUME_CHANGE_STEPS = 100;
	
	SharedPreferences m_hPrefs = null;
	private AudioPlayer m_hPlayer = null;
	private AudioControlBinder m_hBinder = new AudioControlBinder();
	
	private Timer m_hUpdateTimer = null;
	private Handler m_hUpdateHandler = new Handler();
	
	/**
	 * Current player volume; it starts at the maximum volume preference and falls to zero.
	 */
	private float m_fCurrentVolume = 0.0f;
	/**
	 * Fade-out length in minutes, read from preferences.
	 */
	private int m_iTimeLeft = 0;
	/**
	 * Fade steps run so far, used to compute the remaining time.
	 */
	private int m_iUpdateCount = 0;
	private int m_iVolumeChangeInterval = 0;
	private float m_fVolumeChangeAmount = 0.0f;
	
	/**
	 * Preference key and broadcast action strings, resolved from resources in onCreate.
	 */
	private String GENERAL_LIST_SLEEP_PLAYLIST;
	private String SERVICE_STATE_AUDIO_CONTROL_CHANGED;
	
	public ServiceAudioControl() {
		super();
	}
	
	@Override
	public IBinder onBind(Intent hIntent) {
		return m_hBinder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		GENERAL_LIST_SLEEP_PLAYLIST = getString(R.string.GENERAL_LIST_SLEEP_PLAYLIST);
		SERVICE_STATE_AUDIO_CONTROL_CHANGED = getString(R.string.SERVICE_STATE_AUDIO_CONTROL_CHANGED);
        m_hPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        m_fCurrentVolume = Float.parseFloat(m_hPrefs.getString(ActivityMain.GENERAL_LIST_MAX_VOLUME,getString(R.string.DEFAULT_VALUE_GENERAL_LIST_MAX_VOLUME)));
        m_iTimeLeft = Integer.parseInt(m_hPrefs.getString(ActivityMain.GENERAL_LIST_FADE_OUT,getString(R.string.DEFAULT_VALUE_GENERAL_LIST_FADE_OUT)));
        // Example: 30 minutes give 1800000 / 100 = 18000 ms between steps, each removing a
        // hundredth of the starting volume.
        m_iVolumeChangeInterval = (m_iTimeLeft*60*1000)/NUM_VOLUME_CHANGE_STEPS;
        m_fVolumeChangeAmount = (m_fCurrentVolume / NUM_VOLUME_CHANGE_STEPS);
        m_iUpdateCount = 0;
		
		try {
			// Any failure opening the player shows a toast and stops the service before the timer
			// starts or the active flag is set.
			m_hPlayer = new AudioPlayer(this,Uri.parse(m_hPrefs.getString(GENERAL_LIST_SLEEP_PLAYLIST,"")),m_fCurrentVolume);
			int iTrackIndex = m_hPrefs.getInt(Constants.LAST_SLEEP_PLAYLIST_POSITION,0);
			m_hPlayer.setPosition(iTrackIndex);
		}
		catch(Exception e) {
    		// Only a plain RuntimeException's own message is shown; any other exception gets the
    		// generic playback error.
    		if(e.getClass()==RuntimeException.class) {
                Global.showWarningToast(getApplicationContext(),e.getMessage());
    		}
    		else {
                Global.showWarningToast(getApplicationContext(),getString(R.string.ErrorPlayback));	    			
    		}
			stopSelf();
			return;
		}

        if(m_hUpdateTimer == null) {
        	m_hUpdateTimer = new Timer("Volume decrease Timer");
        	// With a delay of 0 the first step runs immediately; each step is posted to the
        	// handler so it runs on the service's thread.
        	m_hUpdateTimer.scheduleAtFixedRate(new TimerTask(){            
                public void run() {                                
                	m_hUpdateHandler.post(m_hUpdateRunner);
                }
            }, 0, m_iVolumeChangeInterval);
        }
        
        // The global flag and the broadcast publish the running state; onDestroy clears both.
        Global.SERVICE_AUDIO_CONTROL_ACTIVE = true;
        sendBroadcast(new Intent(SERVICE_STATE_AUDIO_CONTROL_CHANGED));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if(m_hPlayer != null) {
			SharedPreferences.Editor hEditor = m_hPrefs.edit();
			// Saves the current track so the next sleep session resumes there.
			hEditor.putInt(Constants.LAST_SLEEP_PLAYLIST_POSITION, m_hPlayer.getTrackIndex());
			hEditor.commit();
		}
		
		if(m_hUpdateTimer != null) {
        	m_hUpdateTimer.cancel();
        	m_hUpdateTimer = null;
        }
		
		if(m_hPlayer != null) {
	        m_hPlayer.stop();
	        m_hPlayer = null;
		}
        Global.SERVICE_AUDIO_CONTROL_ACTIVE = false;
        sendBroadcast(new Intent(SERVICE_STATE_AUDIO_CONTROL_CHANGED));
	}
	
	@Override
	public void onStart(Intent hIntent, int StartID) {
		super.onStart(hIntent, StartID);
		Log.v(getClass().toString(),"onStart");
	}
	
	public class AudioControlBinder extends Binder {

		/**
		 * Reloads the player with the playlist now stored in preferences; an empty preference
		 * throws.
		 */
		public void onPlaylistChanged() {
			if(m_hPlayer != null) {
				String sPlaylist = m_hPrefs.getString(GENERAL_LIST_SLEEP_PLAYLIST,"");
		        final Uri hSleepPlaylist = sPlaylist.length()<=0 ? null : Uri.parse(sPlaylist);
		        if(hSleepPlaylist==null) {
		        	throw new RuntimeException("Playlist changed event but now valid playlist given");
		        }
		        m_hPlayer.onPlaylistChanged(hSleepPlaylist);
			}
		}
		
    	public int getDuration() {
    		return m_hPlayer==null ? 0 : m_hPlayer.getPlayer().getDuration();
    	}

    	public int getPosition() {
    		return m_hPlayer==null ? 0 : m_hPlayer.getPlayer().getCurrentPosition();
    	}
    	
		public boolean isPlaying() {
    		return m_hPlayer==null ? false : m_hPlayer.getPlayer().isPlaying();
    	}

    	public void pause() {
    		if(m_hPlayer != null) {
    			// Cancelling the timer freezes both the volume and the step count, and with them
    			// the remaining time, until play.
    			if(m_hUpdateTimer != null) {
                	m_hUpdateTimer.cancel();
                	m_hUpdateTimer = null;
                }
    			m_hPlayer.getPlayer().pause(); 
    		}
    	}
    	
    	public void play() {
    		if(m_hPlayer != null) {
    			m_hPlayer.getPlayer().start();
    			// Play recreates the timer only after a pause; because the delay is 0, one step is
    			// taken at once.
    			if(m_hUpdateTimer == null) {
    	        	m_hUpdateTimer = new Timer("Volume decrease Timer");
    	        	m_hUpdateTimer.scheduleAtFixedRate(new TimerTask(){            
    	                public void run() {                                
    	                	m_hUpdateHandler.post(m_hUpdateRunner);
    	                }
    	            }, 0, m_iVolumeChangeInterval);
    	        }
    		}
    	}

    	public void next() {
    		if(m_hPlayer != null) {
    			m_hPlayer.next();
    		}
    	}
    	
    	public void previous() {
    		if(m_hPlayer != null) {
    			m_hPlayer.previous();
    		}
    	}

    	public int getTrackCount() {
    		return m_hPlayer==null ? 0 : m_hPlayer.getTrackCount();
    	}
    	
    	public int getTrackIndex() {
    		return m_hPlayer==null ? 0 : m_hPlayer.getTrackIndex();
    	}

    	public void seek(int iMilliseconds) {
    		if(m_hPlayer != null) {
    			m_hPlayer.getPlayer().seekTo(iMilliseconds);
    		}
    	}
    	
    	public String getArtist() {
    		return m_hPlayer==null ? "" : m_hPlayer.getArtist();
    	}

    	public String getTitle() {
    		return m_hPlayer==null ? "" : m_hPlayer.getTitle();
    	}
    	
    	public float getVolume() {
    		// Reports 0 when there is no player, otherwise the faded volume.
    		return m_hPlayer==null ? 0.0f : m_fCurrentVolume;
    	}
    	
    	public int getRemainingTime() {
    		// Seconds left are the total fade time minus the elapsed steps. Example: 30 minutes
    		// after 10 steps of 18000 ms gives (1800000 - 180000) / 1000 = 1620.
    		return ((m_iTimeLeft*60*1000) - (m_iVolumeChangeInterval*m_iUpdateCount)) / 1000;
    	}
    }

    /**
     * Each tick counts a step and lowers the volume; once the volume would drop below zero, the
     * service stops itself, which runs onDestroy.
     */
    private Runnable m_hUpdateRunner = new Runnable() {
        public void run() {
        	m_iUpdateCount++;
			m_fCurrentVolume -= m_fVolumeChangeAmount;
			if(m_fCurrentVolume < 0) {
				m_fCurrentVolume = 0;
				stopSelf();
			}
			else {
				if(m_hPlayer!=null) {
					m_hPlayer.setVolume(m_fCurrentVolume);
				}
			}
        }
    };
}

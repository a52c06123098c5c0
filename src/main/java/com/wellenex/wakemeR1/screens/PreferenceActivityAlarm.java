/*
 * Edits one stored alarm, chosen by an id in the launching intent, through a preference screen
 * loaded from XML. init loads the alarm from DataAccess, binds each control to its current value
 * and passes four observer objects to the custom list preferences. Clicks, the time dialog,
 * observer callbacks and preference changes then write straight into the alarm held in m_hAlarm
 * and persist it through save. The notification type decides which sound-source controls appear in
 * the notification category; updateNotificationPreferenceState recomputes this. Changes to time,
 * interval or the enabled box also affect the shared enabled marker in the screen's shared
 * preferences.
 */
package com.wellenex.wakemeR1.screens;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.TimePicker;

import com.wellenex.wakemeR1.R;
import com.wellenex.wakemeR1.controls.ListPreferenceInterval;
import com.wellenex.wakemeR1.controls.ListPreferencePlaylist;
import com.wellenex.wakemeR1.controls.ListPreferenceRingtone;
import com.wellenex.wakemeR1.controls.ListPreferenceSong;
import com.wellenex.wakemeR1.data.Alarm;
import com.wellenex.wakemeR1.data.Constants;
import com.wellenex.wakemeR1.data.DataAccess;
import com.wellenex.wakemeR1.data.Global;

/**
 * Acts as its own time-picker listener and as change listener for the alarm type list and the name
 * field; the other controls report through click handling or the inner observers.
 */
public final class PreferenceActivityAlarm	extends PreferenceActivity
											implements  TimePickerDialog.OnTimeSetListener,
														Preference.OnPreferenceChangeListener
{
    //Members
    //Constants
    private static final int DLG_PICK_TIME = 1;
    
    //References
    private DataAccess m_hData = null;

    //Variables
    private String ALARM_LIST_ALARM_TYPE = null;
    /**
     * The observers are created with the activity so init can hand them to the list preferences;
     * they reach m_hAlarm and the controls through the outer instance.
     */
    private IntervalChangedObserver m_hIntervalObserver = new IntervalChangedObserver();
    private RingtoneChangedObserver m_hRingtoneObserver = new RingtoneChangedObserver();
    private PlaylistChangedObserver m_hPlaylistObserver = new PlaylistChangedObserver();
    private SongChangedObserver m_hSongObserver = new SongChangedObserver();
    /**
     * Working copy of the alarm; every handler changes it and then save writes the whole object
     * back through DataAccess.
     */
    private Alarm m_hAlarm = null;
   
    //GUI Elements
    private ListPreferenceInterval m_lstInterval = null;
    private ListPreferenceRingtone m_lstRingtone = null;
    private ListPreferencePlaylist m_lstPlaylist = null;
    private ListPreferenceSong m_lstSong = null;
    private ListPreference m_lstAlarmType = null;
    private CheckBoxPreference m_chkEnabled = null;
    private CheckBoxPreference m_chkVibrate = null;
    private CheckBoxPreference m_chkShufflePlaylist = null;
    private CheckBoxPreference m_chkShuffleSongs = null;
    private Preference m_hTime = null;
    private PreferenceCategory m_catNotification = null;
    private EditTextPreference m_txtName = null;
    /**
     * The screen's shared preferences, used for the enabled marker, the playlist position marker
     * and the stored alarm type value.
     */
    private SharedPreferences m_hPrefs = null;


    //Functions
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		//Load preferences
		addPreferencesFromResource(R.xml.alarm_settings);
				
		// init must run after addPreferencesFromResource, because every findPreference lookup
		// needs the inflated hierarchy.
		init();
	}
    
    void init()
    {
    	PreferenceScreen hScreen = getPreferenceScreen();
    	m_hPrefs = hScreen.getSharedPreferences();
    	
		//Open the data access
    	m_hData = new DataAccess(this);

    	//Constants
    	ALARM_LIST_ALARM_TYPE = this.getString(R.string.ALARM_LIST_ALARM_TYPE);
    	
    	//Get the alarm associated with this activity
    	int iAlarmIndex = this.getIntent().getIntExtra(Constants.ALARMS_ALARM_ID, -1);
    	// A missing extra yields -1, so both a missing id and zero are rejected here before any
    	// control is touched.
    	if (iAlarmIndex <= 0)
    		throw new RuntimeException("Invalid alarm index supplied");
    	m_hAlarm = m_hData.getAlarm(iAlarmIndex);
    	
    	//Retrieve references to controls
    	m_lstInterval = (ListPreferenceInterval) findPreference(this.getString(R.string.ALARM_LIST_INTERVAL));
    	m_chkEnabled = (CheckBoxPreference) findPreference(this.getString(R.string.ALARM_CHECK_ENABLED));
    	m_chkVibrate = (CheckBoxPreference) findPreference(this.getString(R.string.ALARM_CHECK_VIBRATE));
    	m_chkShufflePlaylist = (CheckBoxPreference) findPreference(this.getString(R.string.ALARM_CHECK_SHUFFLE_PLAYLIST));
    	m_chkShuffleSongs = (CheckBoxPreference) findPreference(this.getString(R.string.ALARM_CHECK_SHUFFLE_SONGS));
    	m_hTime = findPreference(this.getString(R.string.ALARM_TIME));
    	m_lstAlarmType = (ListPreference) findPreference(this.getString(R.string.ALARM_LIST_ALARM_TYPE));
    	m_lstRingtone = (ListPreferenceRingtone) findPreference(this.getString(R.string.ALARM_LIST_ALARM_RINGTONE));
    	m_lstPlaylist = (ListPreferencePlaylist) findPreference(this.getString(R.string.ALARM_LIST_ALARM_PLAYLIST));
    	m_lstSong = (ListPreferenceSong) findPreference(this.getString(R.string.ALARM_LIST_ALARM_SONG));
    	m_catNotification = (PreferenceCategory) findPreference(this.getString(R.string.ALARM_CAT_NOTIFICATION));
    	m_txtName = (EditTextPreference) findPreference(this.getString(R.string.ALARM_EDIT_NAME));
 
    	//Hook up data with gui elements
    	//Enabled-Check
    	m_chkEnabled.setChecked(m_hAlarm.getEnabled());
    	
    	//Vibrate-Check
    	m_chkVibrate.setChecked(m_hAlarm.getVibrate());

    	//Time
    	m_hTime.setSummary(Global.getTime(m_hAlarm.getTimeAsLong(), this));
    	
    	//Interval
    	m_lstInterval.setObserver(m_hIntervalObserver);
    	m_lstInterval.setSummary(Alarm.getStringFromInterval(m_hAlarm.getInterval(), this));
    	
    	//Playlist List
    	m_lstPlaylist.setObserver(m_hPlaylistObserver);
    	
    	//Ringtone List
    	m_lstRingtone.setObserver(m_hRingtoneObserver);
    	
    	//Song List
    	m_lstSong.setObserver(m_hSongObserver);
    	
    	//Alarm Type List
    	refreshSummary(m_lstAlarmType, ALARM_LIST_ALARM_TYPE, R.string.DEFAULT_VALUE_ALARM_LIST_ALARM_TYPE, R.array.ElementsAlarmType_Names);
    	// The alarm's notification type is used directly as an index into the list's entries, and
    	// later into ElementsAlarmType_Names, so type numbers must match those array positions.
    	// This replaces the value refreshSummary just read, and
    	// updateNotificationPreferenceSummary below replaces its summary as well.
    	m_lstAlarmType.setValueIndex(m_hAlarm.getNotificationType());
    	m_lstAlarmType.setOnPreferenceChangeListener(this);
    	// The state update runs before the summary update so the visible source controls already
    	// match the type.
    	updateNotificationPreferenceState();
    	updateNotificationPreferenceSummary();


    	//Alarm name
    	String sName = m_hAlarm.getName();
    	m_txtName.setText(sName);
    	// An empty name shows a placeholder summary instead of a blank line.
    	if (sName.length() <= 0)
    		m_txtName.setSummary(this.getString(R.string.SummaryAlarmNoName));
    	else
    		m_txtName.setSummary(sName);
    	m_txtName.setOnPreferenceChangeListener(this);
    	
    	//Check if there are playlists
    	if (Global.getPlaylistCount(this) <= 0)
    	{
    		// With no playlists, or below with no songs, the list is disabled and its summary
    		// becomes a warning; because the source summary was set earlier, this warning replaces
    		// any stored source name.
    		m_lstPlaylist.setSummary(this.getString(R.string.WarningNoPlaylistsFound));
    		m_lstPlaylist.setEnabled(false);
    	}
    	if (Global.getSongCount(this) <= 0)
    	{
    		m_lstSong.setSummary(this.getString(R.string.WarningNoSongsFound));
    		m_lstSong.setEnabled(false);
    	}
   	
    }
    
   
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Releases the DataAccess opened in init; nothing is saved here, since every handler has
		// already saved its own change.
		m_hData.deinit();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	/**
	 * Handles the controls that have no listener of their own. When this runs, a checkbox already
	 * holds its new state, because it toggles itself before the screen reports the click. Only the
	 * enabled box and the time affect scheduling, so they lead to save(true); the rest use
	 * save(false).
	 */
	@Override 
    public boolean onPreferenceTreeClick(PreferenceScreen hScreen, Preference hPreference)
	{
		if (hPreference == m_chkEnabled)
		{
			// Only a change to enabled resets the shared Constants.ALARM_ENABLED marker. Unchecking leaves
			// the marker as it is and only disables the alarm itself.
			if (m_chkEnabled.isChecked())
			{
				//A new alarm has been planned, reset the dismissed marker
		       	Editor hEditor = m_hPrefs.edit();
		       	hEditor.putBoolean(Constants.ALARM_ENABLED, true);
		       	hEditor.commit();
			}
			
			//Save the pref
			m_hAlarm.setEnabled(m_chkEnabled.isChecked());
			
			//Save the data
			save(true);
		}
		
		else if (hPreference == m_chkVibrate)
		{
			//Save the pref
			m_hAlarm.setVibrate(m_chkVibrate.isChecked());
			
			//Save the data
			save(false);
		}
		
		else if (hPreference == m_hTime)
		{
			//Show the picker dialog
			showDialog(DLG_PICK_TIME);
		}
		
		else if (hPreference == m_chkShufflePlaylist)
		{
			//Save the pref
			m_hAlarm.setShuffle(m_chkShufflePlaylist.isChecked());
			
			//Save the data
			save(false);
		}
		
		else if(hPreference == m_chkShuffleSongs)
		{
			//Save the pref
			m_hAlarm.setShuffle(m_chkShuffleSongs.isChecked());
			
			// Both shuffle checkboxes write the same shuffle flag. Re-running the state update
			// hides the single-song list when shuffle is on; for example, type song with shuffle
			// checked leaves only the shuffle checkbox visible.
			updateNotificationPreferenceState();
			
			//Save the data
			save(false);
			
		}
		
		// Passing the click on lets the base class handle nested screens, and its return value is
		// returned unchanged.
		return super.onPreferenceTreeClick(hScreen, hPreference); 
	}

	/**
	 * Called by the picker dialog. Picking a time sets the enabled marker and also turns the alarm
	 * on, checking the box so that screen and alarm agree, then saves with the schedule flag.
	 */
	public void onTimeSet(TimePicker hView, int iHour, int iMinute)
	{
		//A new alarm has been planned, reset the dismissed marker
       	Editor hEditor = m_hPrefs.edit();
       	hEditor.putBoolean(Constants.ALARM_ENABLED, true);
       	hEditor.commit();
		
		//Save the pref
		if (!m_chkEnabled.isChecked())
		{
			m_chkEnabled.setChecked(true);
			m_hAlarm.setEnabled(true);
		}
		
		m_hAlarm.setTime(iHour, iMinute);
		
		//Update status of recprding elements
		m_hTime.setSummary(Global.getTime(m_hAlarm.getTime(), this));
		
		//Save the data
		save(true);
	}
	
	
	@SuppressWarnings("deprecation")
	@Override 
	protected Dialog onCreateDialog(int iID)
	{
		Dialog hResult = null; 
		switch (iID) 
	    {
		    case DLG_PICK_TIME:
		    	// The 24-hour setting comes from the app's default shared preferences and is true
		    	// when it has never been set.
		    	boolean b24Hour = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(this.getString(R.string.GENERAL_CHECK_24FORMAT), true);
		    	// The picker starts at the alarm's stored hour and minute and reports the result
		    	// to onTimeSet on this activity.
		    	hResult = new TimePickerDialog(this, this, m_hAlarm.getHour(), m_hAlarm.getMinute(), b24Hour);
		    	break;
	    }
	    // Any other id yields null, so no dialog is created for it.
	    return hResult;		
	}
	
	/**
	 * bCheckShedule goes to DataAccess.updateAlarm unchanged. setResult(RESULT_OK) runs on each
	 * save, so the caller gets RESULT_OK once any change has been stored.
	 */
	private void save(boolean bCheckShedule)
	{
	   	//Store the modified alarm
    	m_hData.updateAlarm(m_hAlarm, bCheckShedule);
    	this.setResult(RESULT_OK);
	}
	
	
	private class IntervalChangedObserver implements ListPreferenceInterval.IntervalChangedObserver
	{

		/**
		 * Invoked by the interval list after a new choice. Like a new time, it sets the shared
		 * marker, enables the alarm if needed and saves with the schedule flag.
		 */
		public void intervalChanged(int iInterval)
		{
			//A new alarm has been planned, reset the dismissed marker
	       	Editor hEditor = m_hPrefs.edit();
	       	hEditor.putBoolean(Constants.ALARM_ENABLED, true);
	       	hEditor.commit();
			//Save the pref
			if (!m_chkEnabled.isChecked())
			{
				m_chkEnabled.setChecked(true);
				m_hAlarm.setEnabled(true);
			}

			m_hAlarm.setInterval(iInterval);
			
			//Update status of recording elements
			m_lstInterval.setSummary(Alarm.getStringFromInterval(iInterval, PreferenceActivityAlarm.this));

			//Save the data
			save(true);			
		}

		/**
		 * Lets the interval list read the alarm's current interval so it can show its selection.
		 */
		public int getInterval()
		{
			return m_hAlarm.getInterval();
		}
	}
	
	private class RingtoneChangedObserver implements ListPreferenceRingtone.RingtoneChangedObserver
	{

		/**
		 * The ringtone, song and playlist observers all store into the same notification URI, so
		 * choosing one source replaces the previous one; the notification type tells which kind
		 * the URI holds.
		 */
		public void RingtoneChanged(Uri hUri)
		{
			//Save the pref
			m_hAlarm.setNotification(hUri);
			
			//Update status of recording elements
			m_lstRingtone.setSummary(Global.getNameFromRingtone(hUri, PreferenceActivityAlarm.this));
			

			//Save the data
			save(false);			
		}

		/**
		 * This getter and those of the song and playlist observers return the same shared URI,
		 * whatever source set it last.
		 */
		public Uri getRingtone()
		{
			return m_hAlarm.getNotification();
		}
	}
	
	private class SongChangedObserver implements ListPreferenceSong.SongChangedObserver
	{
		public void SongChanged(Uri hSong)
		{
			//Save the pref
			m_hAlarm.setNotification(hSong);
			
			//Update status of recording elements
			m_lstSong.setSummary(Global.getNameFromSong(hSong, false,PreferenceActivityAlarm.this));

			//Save the data
			save(false);			
		}

		public Uri getSong()
		{
			return m_hAlarm.getNotification();
		}
	}
	
	private class PlaylistChangedObserver implements ListPreferencePlaylist.PlaylistChangedObserver
	{

		/**
		 * Before switching playlists, the stored playlist position marker is reset to 0 in the
		 * shared preferences.
		 */
		public void PlaylistChanged(Uri hPlaylist)
		{
			// A new song to be played on alarm, reset the alarm playlist position marker
	       	Editor hEditor = m_hPrefs.edit();
	       	hEditor.putInt(Constants.LAST_ALARM_PLAYLIST_POSITION, 0);
	       	hEditor.commit();
			
			//Save the pref
			m_hAlarm.setNotification(hPlaylist);
			
			//Update status of recording elements
			m_lstPlaylist.setSummary(Global.getNameFromPlaylist(hPlaylist, PreferenceActivityAlarm.this));
			

			//Save the data
			save(false);			
		}

		public Uri getPlaylist()
		{
			return m_hAlarm.getNotification();
		}
	}
	
	/**
	 * Shows only the controls that fit the current type. Each known case handles all five source
	 * controls, so the result depends only on the type and the shuffle flag, not on what was shown
	 * before. An unknown type leaves the category as it is.
	 */
	private void updateNotificationPreferenceState()
	{
		m_chkShufflePlaylist.setChecked(m_hAlarm.getShuffle());
		m_chkShuffleSongs.setChecked(m_hAlarm.getShuffle());
		
		int iType = m_hAlarm.getNotificationType();
		switch (iType)
		{
			//No sound source
			case Alarm.NOTIFICATION_DISABLED:
				m_catNotification.removePreference(m_lstRingtone);
				m_catNotification.removePreference(m_lstPlaylist);
				m_catNotification.removePreference(m_lstSong);
				m_catNotification.removePreference(m_chkShufflePlaylist);
				m_catNotification.removePreference(m_chkShuffleSongs);
				break;
				
			//Ringtone
			case Alarm.NOTIFICATION_RINGTONE:
				m_catNotification.removePreference(m_lstPlaylist);
				m_catNotification.removePreference(m_lstSong);
				m_catNotification.addPreference(m_lstRingtone);
				m_catNotification.removePreference(m_chkShufflePlaylist);
				m_catNotification.removePreference(m_chkShuffleSongs);
				break;				
				
			//Song
			case Alarm.NOTIFICATION_SONG:
				m_catNotification.removePreference(m_lstRingtone);
				// With shuffle on, the single-song picker is removed; with it off, the picker is
				// added.
				if (!m_hAlarm.getShuffle())
					m_catNotification.addPreference(m_lstSong);
				else
					m_catNotification.removePreference(m_lstSong);
				m_catNotification.removePreference(m_lstPlaylist);
				m_catNotification.removePreference(m_chkShufflePlaylist);
				m_catNotification.addPreference(m_chkShuffleSongs);
				
				break;	
				
			//Playlist
			case Alarm.NOTIFICATION_PLAYLIST:
				m_catNotification.removePreference(m_lstRingtone);
				m_catNotification.removePreference(m_lstSong);
				m_catNotification.addPreference(m_lstPlaylist);
				m_catNotification.addPreference(m_chkShufflePlaylist);
				m_catNotification.removePreference(m_chkShuffleSongs);
				break;					
		}
		
		
	}
	
	/**
	 * Builds the type summary as the caption followed by the quoted type name; for example, type 1
	 * shows the second entry of ElementsAlarmType_Names. The summary of the active source list
	 * then shows the name of the stored URI. The disabled type has no source, so it sets nothing
	 * more.
	 */
	private void updateNotificationPreferenceSummary()
	{
		//Update the summary
		m_lstAlarmType.setSummary(this.getString(R.string.CaptionPreferenceSummary) + " \"" + this.getResources().getStringArray(R.array.ElementsAlarmType_Names)[ m_hAlarm.getNotificationType()] + "\"");
		switch (m_hAlarm.getNotificationType())
		{
			case Alarm.NOTIFICATION_DISABLED:
				break;
				
			case Alarm.NOTIFICATION_RINGTONE:
				m_lstRingtone.setSummary(Global.getNameFromRingtone(m_hAlarm.getNotification(), PreferenceActivityAlarm.this));
				break;				
			case Alarm.NOTIFICATION_SONG:
				m_lstSong.setSummary(Global.getNameFromSong(m_hAlarm.getNotification(), false, this));
				break;	
			case Alarm.NOTIFICATION_PLAYLIST:
				m_lstPlaylist.setSummary(Global.getNameFromPlaylist(m_hAlarm.getNotification(),this));
				break;					
		}		

	}
	
	/**
	 * Reads the stored value for sKey, or the default resource string if none is stored. It finds
	 * that value's position among the list's values and shows the name at the same position in
	 * iNameArray.
	 */
	private void refreshSummary(ListPreference hList, String sKey, int iDefaultValue, int iNameArray)
	{
		int iSelected = hList.findIndexOfValue(m_hPrefs.getString(sKey, this.getString(iDefaultValue)));
		hList.setSummary(this.getString(R.string.CaptionPreferenceSummary) + " \"" + this.getResources().getStringArray(iNameArray)[iSelected] + "\"");
	}

	/**
	 * Returning true lets the preference keep its new value; for any other preference the method
	 * returns false, so the change is rejected.
	 */
	public boolean onPreferenceChange(Preference hPreference, Object hNewValue)
	{
		if (hPreference == m_lstAlarmType)
		{
			//Save the pref
			m_hAlarm.setNotificationType(Integer.valueOf((String)hNewValue));
			
			m_chkShufflePlaylist.setChecked(m_hAlarm.getShuffle());
			m_chkShuffleSongs.setChecked(m_hAlarm.getShuffle());
			
			updateNotificationPreferenceState();
			updateNotificationPreferenceSummary();
			
			
			//Save the data
			save(false);			
			return true;
		}
		
		else if (hPreference == m_txtName)
		{
			//Save the pref
			String sNewName = (String)hNewValue;
			
			// Same placeholder rule for an empty name as in init; the summary is updated before
			// the name is stored and saved.
			if (sNewName.length() <= 0)
	    		m_txtName.setSummary(this.getString(R.string.SummaryAlarmNoName));
	    	else
	    		m_txtName.setSummary(sNewName);
			
			m_hAlarm.setName(sNewName);
			//Save the data
			
			save(false);			
			return true;
		}
		return false;
	}
}

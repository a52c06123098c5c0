/*
 * A settings screen that builds its preferences from an XML resource and looks each one up by a
 * key read from string resources. It shows the chosen entry's display name in the summary of four
 * list preferences. Changes to the clock format, the status bar icon and the lock-screen setting
 * are forwarded to Global. Two entries open the about and introduction dialogs, and the rows of
 * the about dialog start mail or viewing intents. Change events are handled only between onResume
 * and onPause, and the sleep playlist choice is stored through an inner observer.
 */
package com.wellenex.wakemeR1.screens;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.LinearLayout;

import com.wellenex.wakemeR1.R;
import com.wellenex.wakemeR1.controls.ListPreferencePlaylist;
import com.wellenex.wakemeR1.data.Constants;
import com.wellenex.wakemeR1.data.DataAccess;
import com.wellenex.wakemeR1.data.Global;

public final class PreferenceActivityGeneral extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener, View.OnClickListener
															
{
	
	
	//##########################################################
	//#region [Variables]
	//##########################################################
	private LinearLayout m_frmAboutPorgramming, m_frmAboutIcons, m_frmAboutButtonDesign;
	/**
	 * Created with the activity so that it already exists when init hands it to the sleep playlist
	 * list.
	 */
	private PlaylistChangedObserver	m_hPlaylistObserver = new PlaylistChangedObserver();
	private ListPreference 	m_lstSnooze = null, m_lstFadeIn = null, m_lstFadeOut = null, m_lstMaxVolume = null;
	private ListPreferencePlaylist 	m_lstSleepPlaylist = null;
 
	private Preference m_prefAbout = null, m_prefFirstTime = null;
	
	/**
	 * Keys for findPreference and SharedPreferences lookups, filled in by init; they must match
	 * the keys the preference XML defines, or the lookups in init return null.
	 */
	private String
		GENERAL_LIST_SNOOZE = null,
		GENERAL_LIST_FADE_IN = null,
		GENERAL_LIST_FADE_OUT = null,
		GENERAL_LIST_MAX_VOLUME = null,
		GENERAL_LIST_SLEEP_PLAYLIST = null,
		GENERAL_CHECK_24FORMAT = null,
		GENERAL_CHECK_SHOW_ICON = null,
	    GENERAL_CHECK_SHOW_LOCKSCREEN = null,
		GENERAL_DLG_ABOUT = null,
		GENERAL_DLG_FIRST_TIME = null;
	//#endregion
	
	private SharedPreferences 	m_hPrefs = null;
	
	/**
	 * Opened in init and released in onDestroy; used only to ask whether an alarm is scheduled
	 * when the status icon is turned back on.
	 */
	private DataAccess m_hData = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Must run before init, because init finds its preferences on the screen this call builds.
		this.addPreferencesFromResource(R.xml.general);
		
		init();
	}
	
	
	//##########################################################
	//#region [INIT]
	//##########################################################
	void init()
	{
		GENERAL_LIST_SNOOZE 		= getString( R.string.GENERAL_LIST_SNOOZE );
		GENERAL_LIST_FADE_IN 		= getString( R.string.GENERAL_LIST_FADE_IN );
		GENERAL_LIST_FADE_OUT 		= getString( R.string.GENERAL_LIST_FADE_OUT );
		GENERAL_LIST_MAX_VOLUME 	= getString( R.string.GENERAL_LIST_MAX_VOLUME );
		GENERAL_LIST_SLEEP_PLAYLIST = getString( R.string.GENERAL_LIST_SLEEP_PLAYLIST );
		GENERAL_CHECK_24FORMAT 		= getString( R.string.GENERAL_CHECK_24FORMAT );
		GENERAL_DLG_ABOUT 			= getString( R.string.GENERAL_DLG_ABOUT );
		GENERAL_DLG_FIRST_TIME 		= getString( R.string.GENERAL_DLG_FIRST_TIME );
		GENERAL_CHECK_SHOW_ICON		= getString( R.string.GENERAL_CHECK_SHOW_ICON );
	    GENERAL_CHECK_SHOW_LOCKSCREEN = getString( R.string.GENERAL_CHECK_SHOW_LOCKSCREEN );
		
		PreferenceScreen hScreen = this.getPreferenceScreen();
		
		// Every read, write and listener registration in this class goes through this one
		// instance.
		m_hPrefs = hScreen.getSharedPreferences();
		m_hData = new DataAccess(this);
		
		m_lstSnooze 		= (ListPreference)hScreen.findPreference( GENERAL_LIST_SNOOZE );
		m_lstFadeIn 		= (ListPreference)hScreen.findPreference( GENERAL_LIST_FADE_IN );
		m_lstFadeOut 		= (ListPreference)hScreen.findPreference( GENERAL_LIST_FADE_OUT );
		m_lstMaxVolume 		= (ListPreference)hScreen.findPreference( GENERAL_LIST_MAX_VOLUME );
		// The casts assume the XML declares these preference types; a key the XML lacks yields
		// null, which fails at the listener or observer calls below.
		m_lstSleepPlaylist 	= (ListPreferencePlaylist)hScreen.findPreference( GENERAL_LIST_SLEEP_PLAYLIST );

		m_prefAbout = hScreen.findPreference( GENERAL_DLG_ABOUT );
		m_prefFirstTime = hScreen.findPreference( GENERAL_DLG_FIRST_TIME );
		
		m_prefFirstTime.setOnPreferenceClickListener(this);
		m_prefAbout.setOnPreferenceClickListener(this);
		
		// Lets the playlist list store the user's choice and read back the current one through
		// this activity's preferences.
		m_lstSleepPlaylist.setObserver(m_hPlaylistObserver);
	
		// With no playlists, the list is disabled and its summary shows the warning, so it cannot
		// be opened with nothing to choose.
		if (Global.getPlaylistCount(this) <= 0){
			m_lstSleepPlaylist.setSummary(getString(R.string.WarningNoPlaylistsFound));
			m_lstSleepPlaylist.setEnabled(false);
		}
		
	}
	
	//#endregion [INIT]
	
	
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();		
		
		// Releases the data access opened in init.
		m_hData.deinit();
	}
	
	
	
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// Summaries are rebuilt on every resume, because changes made while the screen was hidden
		// arrive while the listener is unregistered.
		refreshSummary(m_lstSnooze, GENERAL_LIST_SNOOZE, R.string.DEFAULT_VALUE_GENERAL_LIST_SNOOZE , R.array.ElementsSnooze_Names);
		refreshSummary(m_lstFadeIn, GENERAL_LIST_FADE_IN, R.string.DEFAULT_VALUE_GENERAL_LIST_FADE_IN, R.array.ElementsFadeIn_Names);
		refreshSummary(m_lstFadeOut, GENERAL_LIST_FADE_OUT, R.string.DEFAULT_VALUE_GENERAL_LIST_FADE_OUT, R.array.ElementsFadeOut_Names);
		refreshSummary(m_lstMaxVolume, GENERAL_LIST_MAX_VOLUME, R.string.DEFAULT_VALUE_GENERAL_LIST_MAX_VOLUME, R.array.ElementsMaxVolume_Names);
				
		// Registered only after the refresh, and balanced by the unregister in onPause.
		m_hPrefs.registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		
		m_hPrefs.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Each branch compares the changed key by equals against the keys loaded in init; keys not
		// listed here are ignored.
		if (key.equals(GENERAL_CHECK_24FORMAT)){
			
			Global.updateAlarmOnLockScreen(this, false);						
			
		}else if (key.equals(GENERAL_LIST_SNOOZE)){
			
			refreshSummary(m_lstSnooze, GENERAL_LIST_SNOOZE, R.string.DEFAULT_VALUE_GENERAL_LIST_SNOOZE , R.array.ElementsSnooze_Names);
			
		}else if (key.equals(GENERAL_LIST_FADE_IN)){
			
			refreshSummary(m_lstFadeIn, GENERAL_LIST_FADE_IN, R.string.DEFAULT_VALUE_GENERAL_LIST_FADE_IN, R.array.ElementsFadeIn_Names);
			
		}else if (key.equals(GENERAL_LIST_FADE_OUT)){
			
			refreshSummary(m_lstFadeOut, GENERAL_LIST_FADE_OUT, R.string.DEFAULT_VALUE_GENERAL_LIST_FADE_OUT, R.array.ElementsFadeOut_Names);
			
		}else if (key.equals(GENERAL_LIST_MAX_VOLUME)){
			
			refreshSummary(m_lstMaxVolume, GENERAL_LIST_MAX_VOLUME, R.string.DEFAULT_VALUE_GENERAL_LIST_MAX_VOLUME, R.array.ElementsMaxVolume_Names);
			
		}else if (key.equals(GENERAL_CHECK_SHOW_ICON)){
			
			// When the icon is turned off, it is removed outright; when turned on, the first
			// argument is whether DataAccess reports a scheduled alarm, so the icon state follows
			// the alarm.
			final boolean bShowIcon = m_hPrefs.getBoolean(GENERAL_CHECK_SHOW_ICON, true);
			
			if (!bShowIcon)
				Global.setStatusBarIcon(this, false, true);				
			else
				Global.setStatusBarIcon(this, m_hData.isAlarmSheduled(), false);
    		
		}else if (key.equals(GENERAL_CHECK_SHOW_LOCKSCREEN)){
			
			// Same pattern as the icon: turning the option off clears the lock-screen alarm, and
			// turning it on updates it.
			final boolean bShowOnLockscreen = m_hPrefs.getBoolean(GENERAL_CHECK_SHOW_LOCKSCREEN, true);
			
			if (!bShowOnLockscreen)
				Global.clearAlarmOnLockScreen(this,true);
			else
				Global.updateAlarmOnLockScreen(this, true);					
		}
	}

	/**
	 * Reads the stored value, or the default from a string resource, and finds its index among the
	 * list's entry values. It then uses that index in the separate names array; for example, a
	 * value matching the third entry value gives index 2, and the summary becomes the caption
	 * followed by the quoted names[2]. The names array must therefore run parallel to the entry
	 * values, and a stored value not among them gives -1, which the array access rejects.
	 */
	private void refreshSummary(ListPreference hList, String sKey, int iDefaultValue, int iNameArray)
	{
		final int iSelected = hList.findIndexOfValue(m_hPrefs.getString(sKey,  getString(iDefaultValue)));		
		hList.setSummary(getString(R.string.CaptionPreferenceSummary) + " \"" + getResources().getStringArray(iNameArray)[iSelected] + "\"");
	}
	
	
	//##########################################################
	//#region [DIALOGS] 
	//##########################################################
	@Override
	public boolean onPreferenceClick(Preference hPreference)
	{
		boolean bResult;		
		
		
		if (hPreference == m_prefAbout){
			
			// Each click builds a new dialog, and the three rows are stored in fields so that
			// onClick can recognise them by reference.
			final Dialog hDialog = new Dialog(this, R.style.android_Theme_Dialog_ActionPicker2);
			hDialog.setContentView(R.layout.about);
			
			m_frmAboutPorgramming	= (LinearLayout)hDialog.findViewById(R.id.m_frmAboutProgramming);
			m_frmAboutIcons			= (LinearLayout)hDialog.findViewById(R.id.m_frmAboutIcons);
			m_frmAboutButtonDesign	= (LinearLayout)hDialog.findViewById(R.id.m_frmAboutButtonDesign);
		
			m_frmAboutPorgramming.setOnClickListener(this);
			m_frmAboutIcons.setOnClickListener(this);
			m_frmAboutButtonDesign.setOnClickListener(this);
						
			hDialog.show();
			
			// True tells the framework the click is handled.
			bResult	= true;
		
		}else if ( hPreference == m_prefFirstTime){
			
			final Dialog hDialog = new Dialog(this, R.style.android_Theme_Dialog_ActionPicker2);
			hDialog.setContentView(R.layout.introduction);
								
			hDialog.show();
			
			bResult	= true;
			
		}else{
			
			// False leaves any other preference to its default click handling.
			bResult	= false;
		}
		
		return bResult;
	}

	@Override
	public void onClick(View hView)
	{
		// Compares against the rows from the most recently opened about dialog.
		if (hView == m_frmAboutPorgramming){
			
			final Intent hIntent = new Intent();
			hIntent.setAction( Intent.ACTION_SENDTO );
			hIntent.setData( Uri.parse("mailto:developer@mail.example") );
			
			// A device without a mail application has no activity for it.
			try {
				startActivity(hIntent);
			} catch (ActivityNotFoundException exc) {
				exc.printStackTrace();
			}
					
		}else if (hView == m_frmAboutIcons){
			
			final Intent hIntent = new Intent();
			// Opens the icon credits page in whatever app handles viewing that address.
			hIntent.setAction( Intent.ACTION_VIEW );
			hIntent.setData( Uri.parse("http://icons.example") );
			
			startActivity(hIntent);
			
		}else if (hView == m_frmAboutButtonDesign){
			
			final Intent hIntent = new Intent();
			hIntent.setAction( Intent.ACTION_VIEW );
			// Opens the button design credits page the same way.
			hIntent.setData( Uri.parse("http://buttons.example") );
			
			startActivity(hIntent);
		}
	}
	//#endregion [DIALOGS]
	
    
	
	
	
	//##########################################################
	//#region OBSERVERS 
	//##########################################################
	/**
	 * 	Stores and reads the selected sleep playlist in the preferences.
	 */
	private class PlaylistChangedObserver implements ListPreferencePlaylist.PlaylistChangedObserver 
	{
		
		@Override
		public void PlaylistChanged(Uri hPlaylist)
		{
			final SharedPreferences.Editor hEditor = m_hPrefs.edit();
			
			// The stored position is reset to 0 on every change, so a position saved for the
			// previous playlist is not reused for the new one.
			hEditor.putInt(Constants.LAST_SLEEP_PLAYLIST_POSITION, 0);
			hEditor.putString(GENERAL_LIST_SLEEP_PLAYLIST, hPlaylist.toString());
			
			// Commit writes both values together and synchronously before returning.
			hEditor.commit();
		}
		
	
		@Override
		public Uri getPlaylist()
		{
			final String sResult = m_hPrefs.getString(GENERAL_LIST_SLEEP_PLAYLIST, "");
			
			// An empty string, which is also the default when nothing is stored, is returned as
			// null to mean no playlist is selected.
			return (sResult.length() <= 0) ? null : Uri.parse(sResult);
		}
	}
	//#endregion OBSERVERS
	
	
}

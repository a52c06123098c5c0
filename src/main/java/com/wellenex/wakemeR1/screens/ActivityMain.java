/*
 * Drives the main screen of an alarm and sleep-audio app: its buttons open the alarm list, toggle
 * the stored alarm-enabled flag, start or stop the audio service for sleep mode, and open general
 * settings. init, called from onCreate, loads preferences, resource-based keys and views,
 * refreshes the alarm schedule when the stored version string differs, and reopens any dialog
 * whose open flag was persisted. onResume and onPause pair the registration of two receivers for
 * the audio-service state broadcast with resuming and pausing the audio frame. A sleep toggle goes
 * through a short Timer whose task posts a Runnable to a UI-thread Handler, which starts or stops
 * the service.
 */
package com.wellenex.wakemeR1.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Audio.Playlists;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.wellenex.wakemeR1.R;
import com.wellenex.wakemeR1.controls.FrameLayoutAudioControl;
import com.wellenex.wakemeR1.data.Constants;
import com.wellenex.wakemeR1.data.DataAccess;
import com.wellenex.wakemeR1.data.Global;
import com.wellenex.wakemeR1.services.ServiceAudioControl;

import java.util.Timer;
import java.util.TimerTask;

public final class ActivityMain extends Activity implements View.OnLongClickListener
{
	//preference keys for open dialogs
	private static final String DLG_HOWTO_OPEN = "DLG_HOWTO_OPEN";
	/**
	 * The stored key string differs from the constant name; renaming either value would stop an
	 * already persisted flag from being found.
	 */
	private static final String DLG_PLAYLIST_OPEN = "DLG_PICKER_OPEN";
	
	//preference keys and action names, loaded from resources
	public static String GENERAL_LIST_FADE_OUT;
	/**
	 * These are assigned in init from string resources and stay null until then, so the receiver
	 * filters in onResume depend on init having run first.
	 */
	public static String GENERAL_LIST_MAX_VOLUME;
	public static String GENERAL_LIST_SLEEP_PLAYLIST;
	public static String SERVICE_STATE_AUDIO_CONTROL_CHANGED;
	public static String WAKEME_VERSION;
	
	//action buttons
	private ImageButton m_btnAlarmSettings = null;
	private ImageButton m_btnAlarmActive = null;
	private ImageButton m_btnSleep = null;
	private ImageButton m_btnGeneralSettings = null;
	
	//frames
	private FrameLayoutAudioControl m_frmAudioControl = null;
	private LinearLayout m_frmActionPicker = null;
	
	//dialogs
	private boolean m_bDlgHowtoOpen = false;
	/**
	 * These mirror preference flags that are set to true just before a dialog is shown and cleared
	 * on its dismissal, so a recreated activity reopens the dialog from init.
	 */
	private boolean m_bDlgPlaylistOpen = false; 
	
	/**
	 * Local copy of the sleep state; it is resynced from Global.SERVICE_AUDIO_CONTROL_ACTIVE in
	 * onResume and whenever the state broadcast arrives, so a service change made elsewhere is
	 * reflected in the UI.
	 */
	private boolean m_bSleepModeActive = false;
	private boolean m_bFirstStart;
	private SharedPreferences m_hPrefs = null;
	/**
	 * Non-null only while a sleep toggle is waiting to be applied; onDestroy uses this to decide
	 * whether the pending service action must still be posted.
	 */
	private Timer m_hServiceActionTimer = null;
	/**
	 * Created during construction on the UI thread, so Runnables posted from the Timer thread run
	 * where views may be touched.
	 */
	private Handler m_hServiceActionHandler = new Handler();
	/**
	 * Holds the playlist chosen in the picker until OK commits it to preferences; it is preloaded
	 * from preferences when the picker opens, so pressing OK without picking keeps the current
	 * one.
	 */
	private Uri m_hSleepPlaylist = null;
	
	private DataAccess m_hData = null;
	
	private final BroadcastReceiverServiceAudioControl m_hReceiverLocal = new BroadcastReceiverServiceAudioControl();
	/**
	 * Created in init as an inner receiver of the audio frame; it must exist before onResume
	 * registers it.
	 */
	private FrameLayoutAudioControl.BroadcastReceiverServiceAudioControl m_hReceiverControlFrame = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.main);
    	
    	this.init();
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		
		//show introduction screen on first start
		if(this.m_bFirstStart)
		{
			// Cleared right away so the introduction appears at most once per activity instance
			// even though onResume runs on every return to the screen.
			m_bFirstStart = false;
			
			Dialog hDialog = new Dialog(this, R.style.android_Theme_Dialog_ActionPicker2);
	    	hDialog.setContentView(R.layout.introduction);
	    	hDialog.show();
			
		}
		
		//get alarm enabled and change icon
		boolean bAlarmEnabled = this.m_hPrefs.getBoolean(Constants.ALARM_ENABLED, true);
		
		if(bAlarmEnabled)
		{
			this.m_btnAlarmActive.setImageResource(R.drawable.alarm_enable);
		}
		else
		{
			this.m_btnAlarmActive.setImageResource(R.drawable.alarm_disable);
		}
		
		//resume the audio control frame
		this.m_frmAudioControl.resume();
		
		//update sleep UI element
		this.m_bSleepModeActive = Global.SERVICE_AUDIO_CONTROL_ACTIVE;
		this.updateSleepUI();
		
		//register the broadcast receivers for audio control
		this.registerReceiver(this.m_hReceiverLocal, new IntentFilter(SERVICE_STATE_AUDIO_CONTROL_CHANGED));
		this.registerReceiver(this.m_hReceiverControlFrame, new IntentFilter(SERVICE_STATE_AUDIO_CONTROL_CHANGED));
		
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		
		//pause the audio control frame
		this.m_frmAudioControl.pause();
		
		//unregister broadcast receiver
		this.unregisterReceiver(this.m_hReceiverLocal);
		this.unregisterReceiver(this.m_hReceiverControlFrame);
	}
	private void init()
	{
		//intialize preferences
		this.m_hPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		//dim everything behind this window
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		//initialize data 
		this.m_hData = new DataAccess(this);
		
		//initialize buttons
        this.m_btnAlarmSettings = (ImageButton)this.findViewById(R.id.m_btnAlarmSettings);
        this.m_btnAlarmActive = (ImageButton)this.findViewById(R.id.m_btnAlarmActive);
        this.m_btnSleep = (ImageButton)this.findViewById(R.id.m_btnSleep);
        this.m_btnGeneralSettings = (ImageButton)this.findViewById(R.id.m_btnGeneralSettings);
        this.m_frmAudioControl = (FrameLayoutAudioControl)this.findViewById(R.id.m_frmAudioControl);
        this.m_frmActionPicker = (LinearLayout)this.findViewById(R.id.m_frmActionPicker);
        
        //add listeners
        this.m_btnAlarmSettings.setOnClickListener(this.m_btnAlarmSettingsListener);
        this.m_btnAlarmActive.setOnClickListener(this.m_btnAlarmActiveListener);
        this.m_btnSleep.setOnClickListener(this.m_btnSleepListener);
        this.m_btnGeneralSettings.setOnClickListener(this.m_btnGeneralSettingsListener);
        
        this.m_btnSleep.setOnLongClickListener(this);
        
        //initialize preference keys and action names
        GENERAL_LIST_SLEEP_PLAYLIST = this.getString(R.string.GENERAL_LIST_SLEEP_PLAYLIST);
        SERVICE_STATE_AUDIO_CONTROL_CHANGED = this.getString(R.string.SERVICE_STATE_AUDIO_CONTROL_CHANGED);
        GENERAL_LIST_MAX_VOLUME = this.getString(R.string.GENERAL_LIST_MAX_VOLUME);
        GENERAL_LIST_FADE_OUT = this.getString(R.string.GENERAL_LIST_FADE_OUT);
        WAKEME_VERSION = this.getString(R.string.WAKEME_VERSION);
        
        //check if shedule needs to be refreshed
      	String sStoredVersion = this.m_hPrefs.getString(WAKEME_VERSION, "");
      	// On the first run the stored value is the empty default, so it differs from the current
      	// version and the schedule is refreshed as well.
      	String sCurrentVersion = Global.getVersion(this);
      	if(!sStoredVersion.equals(sCurrentVersion))
      	{
      		//store current version
      		SharedPreferences.Editor hEditor = this.m_hPrefs.edit();
      		hEditor.putString(WAKEME_VERSION, sCurrentVersion);
      		hEditor.commit();
      		
      		//refresh shedule 
      		this.m_hData.clearSheduleFlag();
      		this.m_hData.checkAlarmShedule(true);
      	}
      	
        //get open dialog flags
        this.m_bDlgHowtoOpen = this.m_hPrefs.getBoolean(DLG_HOWTO_OPEN, false);
        this.m_bDlgPlaylistOpen = this.m_hPrefs.getBoolean(DLG_PLAYLIST_OPEN, false);
        
        //re-open dialogs (if needed)
        if(this.m_bDlgHowtoOpen)
        {
        	// Dialogs are reopened only after the buttons, keys and preferences above are ready,
        	// because both dialog methods read them.
        	this.showHowtoDialog();
        }
        if(this.m_bDlgPlaylistOpen)
        {
        	this.showPlaylistDialog();
        }
        
        //initialize all broadcast receiver 
        this.m_hReceiverControlFrame = this.m_frmAudioControl.new BroadcastReceiverServiceAudioControl();
        
        //get first start
        this.m_bFirstStart = this.m_hPrefs.getBoolean(Constants.FIRST_PROGRAM_START, true);
        
        //end first start
        SharedPreferences.Editor hEditor = this.m_hPrefs.edit();
        hEditor.putBoolean(Constants.FIRST_PROGRAM_START, false);
        hEditor.commit();
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// A sleep toggle is still waiting on its timer, so the runner is posted now; it cancels
		// the timer and carries out the start or stop the user asked for instead of dropping it.
		if(this.m_hServiceActionTimer != null)
		{
			this.m_hServiceActionHandler.post(this.m_hServiceActionRunner);
		}
		
		if(this.m_hData != null)
		{
			this.m_hData.deinit();
			this.m_hData = null;
		}
		
		// Unbinding happens last, after the data access object has been released.
		this.m_frmAudioControl.unbindService();
	}
	
	/**
	 * Keeps the sleep button icon and the audio frame visibility in step with m_bSleepModeActive;
	 * the frame is shown only while sleep mode is active.
	 */
	private void updateSleepUI()
	{
		if(this.m_bSleepModeActive)
		{
			this.m_btnSleep.setImageResource(R.drawable.sleep_stop);
			this.m_frmAudioControl.setVisibility(View.VISIBLE);
		}
		else
		{
			this.m_btnSleep.setImageResource(R.drawable.sleep_start);
			this.m_frmAudioControl.setVisibility(View.GONE);
		}
	}
	
	private void showHowtoDialog()
	{
		final Dialog dlgHowto = new Dialog(this, R.style.android_Theme_Dialog_ActionPicker2);
    	dlgHowto.setContentView(R.layout.sleep_playlist_howto);
    	
    	// Dismissal by any path, including the third step button, clears the persisted flag so the
    	// dialog is not reopened on the next start.
    	dlgHowto.setOnDismissListener(new DialogInterface.OnDismissListener() 
    	{
			public void onDismiss(DialogInterface hInterface) 
			{
				SharedPreferences.Editor hEditor = ActivityMain.this.m_hPrefs.edit();
				hEditor.putBoolean(DLG_HOWTO_OPEN, false);
				hEditor.commit();
			}
		});
    	
    	//find buttons
    	final ImageButton hStep1 = (ImageButton)dlgHowto.findViewById(R.id.m_btnStep1);
    	final ImageButton hStep2 = (ImageButton)dlgHowto.findViewById(R.id.m_btnStep2);
    	final ImageButton hStep3 = (ImageButton)dlgHowto.findViewById(R.id.m_btnStep3);
    	
    	//add listeners
    	hStep1.setOnClickListener(new View.OnClickListener() 
    	{
			public void onClick(View hView) 
			{
				try
				{
					// Asks any installed app that edits audio track lists to open; if none
					// resolves, startActivity throws and the catch below shows a warning instead.
					Intent hIntent = new Intent(Intent.ACTION_EDIT);
					hIntent.setType("vnd.android.cursor.dir/track");
					
					ActivityMain.this.startActivity(hIntent);
				}
				catch(Exception exc)
				{
					exc.printStackTrace();
					Global.showWarningToast(ActivityMain.this, ActivityMain.this.getString(R.string.WarningStartAudioApplication));
				}
			}
		});
    	hStep2.setOnClickListener(new View.OnClickListener() 
    	{
			public void onClick(View hView) 
			{
				ActivityMain.this.showPlaylistDialog();
			}
		});
    	hStep3.setOnClickListener(new View.OnClickListener() 
    	{
			public void onClick(View hView) 
			{
				dlgHowto.cancel();
			}
		});
    	
    	//save status
    	SharedPreferences.Editor hEditor = this.m_hPrefs.edit();
		// The flag is written before show, so a recreation while the dialog is visible brings it
		// back through init.
		hEditor.putBoolean(DLG_HOWTO_OPEN, true);
		hEditor.commit();
    	
    	dlgHowto.show();
	}
	private void showPlaylistDialog()
	{
		AlertDialog.Builder hBuilder = new AlertDialog.Builder(this);
		
		hBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface hInterface, int iWhich)
			{
				//refresh sleep playlist; nothing chosen leaves it as it is
				if(ActivityMain.this.m_hSleepPlaylist == null)
					return;
				SharedPreferences.Editor hEditor = ActivityMain.this.m_hPrefs.edit();
				// Playback position is reset to the start because it referred to the previous
				// playlist.
				hEditor.putInt(Constants.LAST_SLEEP_PLAYLIST_POSITION, 0);
				hEditor.putString(GENERAL_LIST_SLEEP_PLAYLIST, ActivityMain.this.m_hSleepPlaylist.toString());
				hEditor.commit();
				
				//reload ui
				if(ActivityMain.this.m_bSleepModeActive)
				{
					// Only a running sleep session needs to pick up the new list; otherwise it is
					// read on the next start.
					ActivityMain.this.m_frmAudioControl.onPlaylistChanged();
				}
			}
		});
		hBuilder.setNegativeButton(android.R.string.cancel, null);        
        hBuilder.setTitle(R.string.CaptionSleepPlaylist);
        
       
        //load result set
        String[] arrProjection = {Playlists._ID, Playlists.NAME};
		ContentResolver hResolver = this.getContentResolver();
		
		// Rows are ordered by ascending id, which the search below depends on to locate the
		// current playlist.
		final Cursor hCursor = hResolver.query(Playlists.EXTERNAL_CONTENT_URI, arrProjection, null, null , Playlists._ID + " ASC");
		if(hCursor == null)
		{
			// A null cursor is treated as missing external storage; no dialog is shown in this
			// case or when no playlists exist.
			Global.showWarningToast(this, this.getString(R.string.WarningSDCardMissing));
		}
		else if(hCursor.getCount()== 0)
		{
			Global.showWarningToast(this, this.getString(R.string.WarningNoPlaylistsFound));
			hCursor.close();
		}
		else
		{
			final int ID_COLUMN_INDEX = hCursor.getColumnIndex(Playlists._ID);
			
			//find index for preselection (current sleep playlist)
		    int iCurrentIndex = -1;
	    	String sPlaylist = this.m_hPrefs.getString(GENERAL_LIST_SLEEP_PLAYLIST, "");
	    	// An empty stored string means no sleep playlist yet, so nothing is preselected and
	    	// iCurrentIndex stays -1, which the single-choice list treats as no checked item.
	    	this.m_hSleepPlaylist = (sPlaylist.length() <= 0) ? null : Uri.parse(sPlaylist);
	    	
	    	if(this.m_hSleepPlaylist != null)
	    	{	
		    	//find playlist in result set (binary search over the id-sorted cursor)
		    	long lPlaylistID = ContentUris.parseId(this.m_hSleepPlaylist);
		    	int iResultIndex = hCursor.getCount();
		    	int iOffset = 0;
		    	
		    	// The loop keeps a window starting at iOffset whose size is held in iResultIndex
		    	// between probes. Example with five rows with ids 10, 20, 30, 40, 50 and target
		    	// 40: it probes index 2 (30, smaller), so the size becomes 2 and the offset 3; it
		    	// probes index 4 (50, larger), so the size becomes 1; it probes index 3 (40) and
		    	// stores 3 as the preselection.
		    	do
		    	{
		    		int iWidth = iResultIndex;
		    		iResultIndex = iOffset + iResultIndex / 2;
		    		
		    		// A failed move means the computed index lies outside the cursor, which ends
		    		// the dialog setup with an exception.
		    		if (!hCursor.moveToPosition(iResultIndex)) throw new RuntimeException("Couldn't move to result index");
		    		
		    	
		    		int iResultID = hCursor.getInt(ID_COLUMN_INDEX);
		    		if(iResultID == lPlaylistID)
		    		{
		    			iCurrentIndex = hCursor.getPosition();
		    			break;
		    		}
		    		else
		    		{
		    			// Converts the absolute probe index back into the new window size, which
		    			// is half of the previous size rounded down.
		    			iResultIndex -= iOffset;
		    			
		    			//search range exhausted, playlist not in result set
		    			if(iResultIndex == 0)
		    			{
		    				break;
		    			}
		    			
		    			if(iResultID < lPlaylistID)
		    			{
		    				// Moving the offset past the probed row (for an odd range size)
		    				// narrows the search to the upper part; when the probed id is larger,
		    				// only the size shrinks and the offset stays.
		    				iOffset += iWidth % 2 + iResultIndex;
		    			}
		    		}
		    	}
		    	while(true);	
	    	}
	    	
	    	// Rewinds the cursor after the search so the dialog's list adapter starts reading from
	    	// the first row.
	    	hCursor.moveToFirst();
	    	
			hBuilder.setSingleChoiceItems(hCursor, iCurrentIndex, Playlists.NAME, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface hDialog, int iIndex)
				{
					// The dialog's list reads rows from this same cursor, so its position is saved
					// and restored around reading the tapped row's id.
					int iOldPosition = hCursor.getPosition();
					hCursor.moveToPosition(iIndex);
					
					int iCurrentID = hCursor.getInt(ID_COLUMN_INDEX);
					// Only the field is updated here; preferences change only when OK is pressed.
					ActivityMain.this.m_hSleepPlaylist = ContentUris.withAppendedId(Playlists.EXTERNAL_CONTENT_URI, iCurrentID);
			    	
					hCursor.moveToPosition(iOldPosition);
				}	
			});
			
			Dialog hDialog = hBuilder.create();
			hDialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
	    	{
				public void onDismiss(DialogInterface hInterface) 
				{
					SharedPreferences.Editor hEditor = ActivityMain.this.m_hPrefs.edit();
					hEditor.putBoolean(DLG_PLAYLIST_OPEN, false);
					hEditor.commit();
					// The cursor is closed on dismissal rather than earlier because the list keeps
					// reading it while the dialog is shown.
					hCursor.close();
				}
			});
			
			//save current status
			SharedPreferences.Editor hEditor = this.m_hPrefs.edit();
			hEditor.putBoolean(DLG_PLAYLIST_OPEN, true);
			hEditor.commit();
			
			hDialog.show();
		}	
	}
	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first)
	{
		super.onApplyThemeResource(theme, resid, first);
	}
	
	private View.OnClickListener m_btnSleepListener = new View.OnClickListener() 
    {
		public void onClick(View hView) 
		{
			String sResult = ActivityMain.this.m_hPrefs.getString(GENERAL_LIST_SLEEP_PLAYLIST, "");
			// Without a stored sleep playlist there is nothing to play, so the how-to dialog is
			// shown and sleep mode stays as it is.
			if(sResult.length() <= 0)
			{
				ActivityMain.this.showHowtoDialog();
			}
			else
			{
				//alter sleep state
				ActivityMain.this.m_bSleepModeActive = !ActivityMain.this.m_bSleepModeActive;
				ActivityMain.this.updateSleepUI();
				
				//adapt service with timer
				if(ActivityMain.this.m_hServiceActionTimer != null)
		    	{
		    		// Quick repeated taps cancel the earlier pending action so only the latest
		    		// state is applied by the runner.
		    		ActivityMain.this.m_hServiceActionTimer.cancel();
		    		ActivityMain.this.m_hServiceActionTimer = null;
		    	}
		    	
				//disable button until the service action is done
		    	ActivityMain.this.m_btnSleep.setEnabled(false);
		    	
		    	ActivityMain.this.m_hServiceActionTimer = new Timer("Service action timer");
		    	// The TimerTask runs on the Timer's own thread, so it only posts the runner to the
		    	// UI-thread Handler after 100 ms.
		    	ActivityMain.this.m_hServiceActionTimer.schedule(new TimerTask()
		    	{
		    		public void run()
		    		{
		    			ActivityMain.this.m_hServiceActionHandler.post(ActivityMain.this.m_hServiceActionRunner);
		    		}
		    	}, 100);
			}
		}
    };
    
    private View.OnClickListener m_btnAlarmActiveListener = new View.OnClickListener() 
    {
		public void onClick(View hView) 
		{
			// Toggles the persisted flag and applies the new value to the icon, lock-screen and
			// status-bar indicators in one click.
			boolean bAlarmEnabled = ActivityMain.this.m_hPrefs.getBoolean(Constants.ALARM_ENABLED, true);
			bAlarmEnabled = !bAlarmEnabled;
			
			//store settings to disk
			SharedPreferences.Editor hEditor = ActivityMain.this.m_hPrefs.edit();
			hEditor.putBoolean(Constants.ALARM_ENABLED, bAlarmEnabled);
			hEditor.commit();
			
			if(bAlarmEnabled)
			{
				ActivityMain.this.m_btnAlarmActive.setImageResource(R.drawable.alarm_enable);
				
				// The lock-screen and status-bar indicators are restored only when an alarm is
				// actually scheduled.
				if(ActivityMain.this.m_hData.isAlarmSheduled())
				{
					Global.updateAlarmOnLockScreen(ActivityMain.this, false);
					Global.setStatusBarIcon(ActivityMain.this, true, false);
				}
				
				Global.showInfoToast(ActivityMain.this.getApplicationContext(), ActivityMain.this.getString(R.string.NotificationAlarmEnabled));
			}
			else
			{
				ActivityMain.this.m_btnAlarmActive.setImageResource(R.drawable.alarm_disable);
				
				Global.setStatusBarIcon(ActivityMain.this, false, false);
				
				Global.showInfoToast(ActivityMain.this.getApplicationContext(), ActivityMain.this.getString(R.string.NotificationAlarmDisabled));
			}	
		}
    };
    
    private View.OnClickListener m_btnAlarmSettingsListener = new View.OnClickListener() 
    {
		public void onClick(View hView) 
		{
			ActivityMain.this.startActivity(new Intent(ActivityMain.this, ActivityAlarmList.class));
		}
    };
    
    private View.OnClickListener m_btnGeneralSettingsListener = new View.OnClickListener() 
    {
		public void onClick(View hView) 
		{
			ActivityMain.this.startActivity(new Intent(ActivityMain.this, PreferenceActivityGeneral.class));
		}
    };

	/**
	 * Returning true for the sleep button consumes the long press, so no click (sleep toggle)
	 * follows the playlist picker; other views get false.
	 */
	public boolean onLongClick(View hView) 
	{
		boolean bHandled;
		
		if(hView == this.m_btnSleep)
		{
			this.showPlaylistDialog();
			
			bHandled = true;
		}
		else
		{
			bHandled = false;
		}
		
		return bHandled;
	}
	
	/**
	 * Runs on the UI thread, posted from the timer task or from onDestroy, and applies the current
	 * value of m_bSleepModeActive rather than the value at the time of the click.
	 */
	private Runnable m_hServiceActionRunner = new Runnable()
	{
		public void run()
		{
			//cancel pending timer
	    	if(ActivityMain.this.m_hServiceActionTimer != null)
	    	{
	    		ActivityMain.this.m_hServiceActionTimer.cancel();
	    		ActivityMain.this.m_hServiceActionTimer = null;
	    	}
	    	
	    	//start or stop the audio service
	    	if(ActivityMain.this.m_bSleepModeActive)
	    	{
	    		ComponentName hName = ActivityMain.this.startService(new Intent(ActivityMain.this, ServiceAudioControl.class));
	    		// startService returns null when the service could not be found, which is reported
	    		// with a warning while the UI keeps the new state.
	    		if(hName == null)
				{
					Global.showWarningToast(ActivityMain.this, ActivityMain.this.getString(R.string.ErrorStartAudioService));
				}
	    	}
	    	else
	    	{
	    		// stopService returns false when the service was not running, which also triggers
	    		// a warning.
	    		boolean bResult = ActivityMain.this.stopService(new Intent(ActivityMain.this, ServiceAudioControl.class));
	    		if(!bResult)
				{
					Global.showWarningToast(ActivityMain.this, ActivityMain.this.getString(R.string.ErrorStopAudioService));
				}
			}
	    	
	    	// Lifts the block set by the sleep listener whether or not the service call succeeded.
	    	ActivityMain.this.m_btnSleep.setEnabled(true);
		}  
	};
	
	private class BroadcastReceiverServiceAudioControl extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context hContext, Intent hIntent)
		{
			// Both receivers are registered for this one action, so this check only filters out
			// other intents.
			if(hIntent.getAction().equals(SERVICE_STATE_AUDIO_CONTROL_CHANGED))
			{
				ActivityMain.this.m_bSleepModeActive = Global.SERVICE_AUDIO_CONTROL_ACTIVE;
				ActivityMain.this.updateSleepUI();
			}
		}
	}
}

/*
 * Shows the stored alarms in a list fed by a cursor from DataAccess and lets the user add, remove,
 * enable and edit them. After each change through DataAccess the code requeries the adapter's
 * cursor, so the rows are rebound from the database. AlarmAdapter fills each row, works out
 * whether the no-sound warning is shown, and wires per-row listeners that capture that row's alarm
 * ID. The clock label's tick receiver is registered only between onResume and onPause, and
 * onDestroy releases the data access and the cursor.
 */
package com.wellenex.wakemeR1.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.wellenex.wakemeR1.R;
import com.wellenex.wakemeR1.controls.TextViewTimeAndDate;
import com.wellenex.wakemeR1.data.Alarm;
import com.wellenex.wakemeR1.data.Constants;
import com.wellenex.wakemeR1.data.DataAccess;
import com.wellenex.wakemeR1.data.Global;

import java.sql.Timestamp;
import java.util.Calendar;

public final class ActivityAlarmList extends Activity 
{  
	/**
	 * ADD_ALARM and REMOVE_ALARM are options-menu item IDs, while EDIT_ALARM is the request code
	 * for the edit screen checked in onActivityResult.
	 */
	private static final int ADD_ALARM      = 1;
	private static final int EDIT_ALARM     = 1;
	private static final int REMOVE_ALARM   = 2;

	private DataAccess               m_hData      = null;
	private TextViewTimeAndDate      m_lblTimeAndDate = null;
	private ListView                 m_lstAlarms      = null;
	/**
	 * Receiver owned by the clock label, bound to it as an inner-class instance, that updates it
	 * on each minute tick.
	 */
	private TextViewTimeAndDate.BroadcastReceiverTick m_hReceiver = null;
	private AlarmAdapter             m_hAdapter       = null;
	private SharedPreferences        m_hPrefs         = null;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);      
		setContentView(R.layout.alarm_list);
		init();
	}

	
	private void init()
	{  	
		// The adapter's cursor comes from this DataAccess, so it must exist before the adapter is
		// built.
		m_hData = new DataAccess( this );
	
		m_hPrefs = PreferenceManager.getDefaultSharedPreferences(this);  

		m_lblTimeAndDate = (TextViewTimeAndDate)findViewById(R.id.m_lblTimeAndDate);      
		m_lstAlarms = (ListView)findViewById(R.id.m_lstAlarms);      

		m_hAdapter = new AlarmAdapter( this, m_hData.getAlarms() );
		m_lstAlarms.setAdapter( m_hAdapter );

		m_hReceiver = m_lblTimeAndDate.new BroadcastReceiverTick();

		m_lstAlarms.setVerticalScrollBarEnabled(true);
		m_lstAlarms.setItemsCanFocus(true);

	}

	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();		
		m_hData.deinit();
		// The adapter's cursor is closed here rather than by the adapter.
		m_hAdapter.getCursor().close();		
	}

	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Paired with unregisterReceiver in onPause, so ticks only reach the label while the
		// screen is in the foreground; unregistering a receiver that was never registered would
		// throw.
		registerReceiver(m_hReceiver,new IntentFilter(Intent.ACTION_TIME_TICK));
	}

	
	@Override
	protected void onPause()
	{
		super.onPause();
		unregisterReceiver(m_hReceiver);
	}


	@Override
	protected void onActivityResult( int iRequestCode, int iResultCode, Intent hData )
	{
		super.onActivityResult(iRequestCode, iResultCode, hData);
		switch( iRequestCode )
		{
		case EDIT_ALARM:			
			// Only a confirmed edit refreshes the list; a cancelled edit leaves the cursor as it
			// is.
			if( iResultCode == RESULT_OK )
				if( m_hAdapter.getCursor().requery() == false )
					throw new RuntimeException("Unable to requery for alarms");
			break;
		}
	}
	

	@Override
	public boolean onCreateOptionsMenu( Menu hMenu )
	{
		super.onCreateOptionsMenu(hMenu);
		MenuItem hAddAlarm = hMenu.add(0, ADD_ALARM, 0, R.string.MenuItemAddAlarm );
		MenuItem hRemoveAlarm = hMenu.add(0, REMOVE_ALARM, 0, R.string.MenuItemRemoveAlarm );
		hAddAlarm.setIcon(R.drawable.add);
		hRemoveAlarm.setIcon(R.drawable.remove);
		return( true );
	}


	@Override
	public boolean onPrepareOptionsMenu( Menu hMenu )
	{
		super.onPrepareOptionsMenu(hMenu);
		// ListView returns -1 when no row is selected, which disables Remove below.
		int iIndex = m_lstAlarms.getSelectedItemPosition();   

		MenuItem hRemoveAlarm = hMenu.findItem(REMOVE_ALARM);
		hRemoveAlarm.setEnabled( iIndex > -1 );

		return( true );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem hItem )
	{
		super.onOptionsItemSelected(hItem);
		switch( hItem.getItemId() )
		{
		case ADD_ALARM:
			// New alarm starts at the current hour: setMinutes keeps the seconds, so 07:42:15
			// becomes 07:00:15.
			Timestamp dtTimestamp = new Timestamp( Calendar.getInstance().getTime().getTime() );
			dtTimestamp.setMinutes(0);
			m_hData.insertAlarm( new Alarm(Alarm.NO_ID, "", dtTimestamp, Alarm.SINGLE_SHOT, false, false, Alarm.NOTIFICATION_DISABLED, null, null, Alarm.STATE_NONE, false), true );
			// Requery so the inserted row appears in the list.
			m_hAdapter.getCursor().requery();
			break;
		case REMOVE_ALARM:
			removeAlarm( m_lstAlarms.getSelectedItemPosition() );
			break;
		}
		return( false );
	}


	@Override
	public boolean onContextItemSelected( MenuItem hItem )
	{
		super.onContextItemSelected(hItem);
		// The context-menu item ID is the alarm ID itself (set in onCreateContextMenu), so no
		// cursor lookup is needed.
		m_hData.removeAlarm( hItem.getItemId(), true );
		m_hAdapter.getCursor().requery();
		return( true );
	}


	private void removeAlarm( int iPosition )
	{
		// The adapter returns its cursor moved to iPosition, so the ID column below is read from
		// that row.
		SQLiteCursor hCursor = (SQLiteCursor)m_lstAlarms.getItemAtPosition(iPosition);
		if( hCursor == null )			
			throw new RuntimeException("removeSelectedAlarm called without valid selection");
		
		// The row is removed by its database ID, not by list position.
		int iID = hCursor.getInt(DataAccess.ALARMS_ALARM_ID);		
		m_hData.removeAlarm( iID, true );
		hCursor.requery();
	}


	class AlarmAdapter extends CursorAdapter
	{
		private Context m_hContext = null;

		public AlarmAdapter(Context hContext, Cursor hCursor) 
		{
			super(hContext, hCursor);
			m_hContext = hContext;
			init();
		}

		void init()
		{
		}

		/**
		 * Called for each visible row, new or recycled, so every field shown must be set on each
		 * call to overwrite old values.
		 */
		@Override
		public void bindView(View hView, Context hContext,Cursor hCursor) 
		{
			LinearLayout frmAlarm = (LinearLayout)hView.findViewById(R.id.m_frmAlarm);
			final LinearLayout frmWarning = (LinearLayout)     hView.findViewById(R.id.m_frmWarning);
			TextView lblTime = (TextView)hView.findViewById(R.id.m_lblTime);      
			TextView lblName = (TextView)hView.findViewById(R.id.m_lblName);      
			ImageView imgNotification = (ImageView)hView.findViewById(R.id.m_imgNotification);      
			TextView lblNotification = (TextView)hView.findViewById(R.id.m_lblNotification);      
			TextView lblInterval = (TextView)hView.findViewById(R.id.m_lblInterval);
			LinearLayout frmAlarmName = (LinearLayout)     hView.findViewById(R.id.m_frmAlarmName);
			final TextView lblStatus = (TextView)hView.findViewById(R.id.m_lblStatus);      
			final CheckBox chkEnabled   = (CheckBox)hView.findViewById(R.id.m_chkEnabled);      

			// These values are final so the listeners below keep the values of this row even after
			// the cursor moves on.
			final int iID = hCursor.getInt(DataAccess.ALARMS_ALARM_ID);
			final String sName = hCursor.getString(DataAccess.ALARMS_NAME);
			final long lTime = hCursor.getLong(DataAccess.ALARMS_TIME);
			final int iInterval = hCursor.getInt(DataAccess.ALARMS_INTERVAL);
			final boolean bVibrate = (hCursor.getInt(DataAccess.ALARMS_VIBRATE) != 0);
			final boolean bEnabled = (hCursor.getInt(DataAccess.ALARMS_ENABLED) != 0);
			final int eType = hCursor.getInt(DataAccess.ALARMS_NOTIFICATION_TYPE);
			final String sNotification = hCursor.getString(DataAccess.ALARMS_NOTIFICATION);        
			final boolean bShuffle = (hCursor.getInt(DataAccess.ALARMS_SHUFFLE) != 0);       
			Uri hNotification = null;
			if( sNotification != null )
				hNotification = Uri.parse(sNotification);
			// A notification counts as present if a URI is stored or shuffle is on, even without a
			// URI.
			final boolean bGotNotification = (hNotification != null || bShuffle == true );
			
			lblTime.setText( Global.getTime(lTime, hContext) );
			chkEnabled.setChecked( bEnabled );
			lblInterval.setText( Alarm.getStringFromInterval(iInterval, hContext) );
			// An empty name hides the name frame entirely instead of showing a blank label.
			if( sName.length() <= 0 )
				frmAlarmName.setVisibility( LinearLayout.GONE );
			else
			{
				lblName.setText( sName );
				frmAlarmName.setVisibility( LinearLayout.VISIBLE );
			}

			switch( eType )
			{
			case Alarm.NOTIFICATION_DISABLED:
				// With no sound, the label tells apart vibration-only from no notification at all.
				if( bVibrate == false )
				{
					imgNotification.setImageResource(R.drawable.disabled_small);
					lblNotification.setText( getString(R.string.NotificationStatusNone) );
				}
				else
				{
					imgNotification.setImageResource(R.drawable.vibrate_small);
					lblNotification.setText( getString(R.string.NotificationStatusVibrationOnly) );
				}
				break;
			case Alarm.NOTIFICATION_RINGTONE:
				imgNotification.setImageResource(R.drawable.bell_small);
				lblNotification.setText( Global.getNameFromRingtone(hNotification, ActivityAlarmList.this) );
				break;
			case Alarm.NOTIFICATION_SONG:
				imgNotification.setImageResource(R.drawable.song_small);
				lblNotification.setText( Global.getNameFromSong(hNotification, bShuffle, ActivityAlarmList.this) );
				break;
			case Alarm.NOTIFICATION_PLAYLIST:
				imgNotification.setImageResource(R.drawable.playlist_small);
				lblNotification.setText( Global.getNameFromPlaylist(hNotification, ActivityAlarmList.this) );
				break;        
			}

			// Sets the warning from the stored enabled state; the checkbox listener repeats this
			// with the new state.
			updateStatusFrame(bEnabled, bVibrate, bGotNotification, eType, iInterval, lblStatus, frmWarning);
			hView.measure(hView.getMeasuredWidth(), hView.getMeasuredHeight());
			frmAlarm.setOnClickListener(new View.OnClickListener()
			{
				public void onClick( View hView) 
				{
					// Edit screen gets the alarm ID; its result arrives in onActivityResult under
					// EDIT_ALARM.
					Intent hIntent = new Intent( ActivityAlarmList.this, PreferenceActivityAlarm.class );
					hIntent.putExtra( Constants.ALARMS_ALARM_ID, iID );
					startActivityForResult(hIntent, EDIT_ALARM);
				}
			});

			chkEnabled.setOnClickListener(new View.OnClickListener()
			{
				public void onClick( View hView ) 
				{
					boolean bEnabled = chkEnabled.isChecked();
					// Warning is updated at once from the checkbox, before the database write and
					// requery rebind the row.
					updateStatusFrame(bEnabled, bVibrate, bGotNotification, eType, iInterval, lblStatus, frmWarning);

					if( bEnabled == true )
					{
						// Any alarm being enabled sets the shared ALARM_ENABLED preference to
						// true; disabling one never clears it.
						SharedPreferences.Editor hEditor = m_hPrefs.edit();
						hEditor.putBoolean( Constants.ALARM_ENABLED, true );
						hEditor.commit();
					}

					Alarm hAlarm = m_hData.getAlarm(iID);
					hAlarm.setEnabled(bEnabled);
					m_hData.updateAlarm( hAlarm, true );
					// Requery rebinds all rows from the updated table.
					m_hAdapter.getCursor().requery();
				}
			});  

			frmAlarm.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
			{
				public void onCreateContextMenu(ContextMenu hMenu, View hView, ContextMenu.ContextMenuInfo hMenuInfo ) 
				{
					// Menu header shows the alarm name, or its time when the name is empty,
					// matching how the row itself is labelled.
					if( sName.length() <= 0)
						hMenu.setHeaderTitle( Global.getTime(lTime, m_hContext) );
					else
						hMenu.setHeaderTitle( sName );

					hMenu.add(0, iID, 0, R.string.MenuItemRemoveAlarm );			
				}
			});
		}


		/**
		 * Warning appears only for an enabled alarm without vibration whose type is disabled or
		 * that has no notification; for example, enabled, no vibration, ringtone type with no URI
		 * and no shuffle shows it.
		 */
		private void updateStatusFrame( boolean bEnabled, boolean bVibrate, boolean bGotNotification, int iType, int iInterval, TextView lblStatus, LinearLayout frmWarning )
		{
			int iOldVisibility = frmWarning.getVisibility();
			int iNewVisibility = LinearLayout.GONE;

			if( bEnabled == true )
			{
				if( bVibrate == false && (iType == Alarm.NOTIFICATION_DISABLED || bGotNotification == false) )
				{
					lblStatus.setText( getString(R.string.WarningNotificationNoAlarm) );
					iNewVisibility = LinearLayout.VISIBLE;
				}
				else
				{
					iNewVisibility = LinearLayout.GONE;
				}
			}
			else
			{
				iNewVisibility = LinearLayout.GONE;
			}

			// Visibility and relayout are changed only when the state actually differs, so rows
			// resize without needless layout passes.
			if( iOldVisibility != iNewVisibility )
			{
				frmWarning.setVisibility( iNewVisibility );
				m_lstAlarms.requestLayout();
			}
		}


		@Override
		public View newView(Context hContext,Cursor hCursor, ViewGroup hViewGroup) 
		{
			// Inflated without attaching, since the ListView adds the row to itself.
			return LayoutInflater.from(m_hContext).inflate(R.layout.alarm_item, hViewGroup, false);
		}
	}
}

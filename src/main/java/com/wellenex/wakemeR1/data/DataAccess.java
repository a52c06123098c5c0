/*
 * Persists alarms in the Alarms SQLite table and keeps one of them armed as the next alarm. The
 * constructor opens the database through Database and adds two preset alarms when the table has
 * just been created. The insert, update and remove methods write rows and can then call
 * checkAlarmShedule, which takes the row with the earliest Shedule value, flags it in the State
 * column and arms it through Global. recalcAlarmDates handles alarms whose time has passed: it
 * deletes single-shot ones, writes repeating ones back, then re-arms the earliest remaining row.
 * State values 1 and 2 are the shared "flagged" marker read by clearSheduleFlag, isAlarmSheduled
 * and getSheduledAlarmTime.
 */
package com.wellenex.wakemeR1.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.wellenex.wakemeR1.R;

import java.sql.Timestamp;
import java.util.Date;

public final class DataAccess
{
    /**
     * Cursor column positions for queries that use m_arrAllColumns. Each value must equal the
     * index of the matching name in that array, or getInt and getString read the wrong column.
     */
    public static final int ALARMS_ALARM_ID = 0;
    public static final int ALARMS_NAME = 1;
    public static final int ALARMS_TIME = 2;
    public static final int ALARMS_INTERVAL = 3;
    public static final int ALARMS_VIBRATE = 4;
    public static final int ALARMS_ENABLED = 5;
    public static final int ALARMS_NOTIFICATION_TYPE = 6;
    public static final int ALARMS_NOTIFICATION = 7;
    public static final int ALARMS_SHEDULE = 8;
    public static final int ALARMS_STATE = 9;
    public static final int ALARMS_SHUFFLE = 10;
    
    
    /**
     * Projection used by every query here, so rows from getAlarms can also be read with the
     * ALARMS_* indexes above.
     */
    private static final String[] m_arrAllColumns = 
    {
    	Constants.ALARMS_ALARM_ID,
    	Constants.ALARMS_NAME,
    	Constants.ALARMS_TIME,
    	Constants.ALARMS_INTERVAL,
    	Constants.ALARMS_VIBRATE,
    	Constants.ALARMS_ENABLED,
    	Constants.ALARMS_NOTIFICATION_TYPE,
    	Constants.ALARMS_NOTIFICATION,
    	Constants.ALARMS_SHEDULE,
    	Constants.ALARMS_STATE,
    	Constants.ALARMS_SHUFFLE
    };
    
    /**
     * Set in init and nulled in deinit; after deinit any method that calls getDB throws a
     * NullPointerException.
     */
    Database m_hDatabase;
    private Context m_hContext;
    
    
    
    
    /**
     * Opens the database at once, so each instance holds an open connection until deinit is
     * called.
     */
    public DataAccess(Context hContext)
    {
    	m_hContext = hContext;
    	init();
    }
    
    
    private void init()
    {
    	m_hDatabase = new Database(m_hContext);
    	m_hDatabase.open();
    	
    	// isFirstCreated reads a static flag that the helper's onCreate sets, so the presets are
    	// added only by the first DataAccess built after the table is created.
    	if( m_hDatabase.isFirstCreated() == true )
    	{
        	// Fill in a few preset alarm times...
    		
    		// Initial time: 8:00am
        	insertAlarm( new Alarm(Alarm.NO_ID, "", new Timestamp(2000, 1, 1, 8, 0, 0, 0), Alarm.WEEKDAY, false, false, Alarm.NOTIFICATION_PLAYLIST, null, null, Alarm.STATE_NONE, false ), false );

    		// Initial time: 10:00am
        	insertAlarm( new Alarm(Alarm.NO_ID, "", new Timestamp(2000, 1, 1, 10, 0, 0, 0), Alarm.WEEKEND, false, false, Alarm.NOTIFICATION_SONG, null, null, Alarm.STATE_NONE, false ), true );
        	
        	// Cleared only after both presets exist. The first insert skipped the schedule check
        	// and the second ran it, so checkAlarmShedule ran once and saw both rows.
        	m_hDatabase.clearFirstCreate();
    	}
    }
    
    /**
     * Closes the connection and drops the wrapper; the instance cannot be used afterwards.
     */
    public void deinit()
    {
    	m_hDatabase.close();
    	m_hDatabase = null;
    }
    
    
    /**
     * Adds a new row. The alarm must still carry NO_ID because _id is assigned by AUTOINCREMENT,
     * and the id returned by insert is not written back, so hAlarm keeps NO_ID after the call.
     */
    public void insertAlarm(Alarm hAlarm, boolean bCheckShedule)
    {
    	ContentValues hValues = new ContentValues();
    	
    	if( hAlarm.getID() != Alarm.NO_ID )
    		throw new RuntimeException("Attempt to insert alarm with existing ID");
    	
    	hValues.put(Constants.ALARMS_INTERVAL,			hAlarm.getInterval());
    	hValues.put(Constants.ALARMS_NAME,				hAlarm.getName());
    	hValues.put(Constants.ALARMS_TIME,				hAlarm.getTimeAsLong());
    	hValues.put(Constants.ALARMS_VIBRATE,			hAlarm.getVibrate());
    	hValues.put(Constants.ALARMS_ENABLED,			hAlarm.getEnabled());
    	hValues.put(Constants.ALARMS_NOTIFICATION_TYPE,	hAlarm.getNotificationType());
    	// The notification Uri is stored as its string form, and a null Uri becomes SQL NULL,
    	// which getAlarm turns back into a null Uri.
    	hValues.put(Constants.ALARMS_NOTIFICATION,		( hAlarm.getNotification() == null ) ? null : hAlarm.getNotification().toString());
    	hValues.put(Constants.ALARMS_STATE,				hAlarm.getState());
    	// Global converts the schedule to SQLite date text; getAlarm and the schedule queries
    	// convert it back with getJavaDateFromSQLiteDate.
    	hValues.put(Constants.ALARMS_SHEDULE,			Global.getSQLiteDateFromJavaDate(hAlarm.getShedule(), m_hContext));
    	hValues.put(Constants.ALARMS_SHUFFLE,			hAlarm.getShuffle());
    	
    	long lID = m_hDatabase.getDB().insert(Constants.TABLE_ALARMS, null, hValues);
    	
    	// SQLiteDatabase.insert reports failure by returning -1 rather than throwing, so the
    	// failure is turned into an exception here. The schedule check runs only after a
    	// successful insert.
    	if( lID == -1 )
    		throw new RuntimeException("Unable to insert new alarm entry");
    	else
    	{
    		if( bCheckShedule )
    			checkAlarmShedule(false);
    	}
    }

    
    /**
     * Overwrites the row matched by _id. The stored State replaces whatever state the caller set
     * on hAlarm, so this method never changes State except for the reset when bCheckShedule is
     * true. updateState throws first if the row is missing.
     */
    public void updateAlarm(Alarm hAlarm, boolean bCheckShedule)
    {
    	if( hAlarm.getID() == Alarm.NO_ID )
    		throw new RuntimeException("Attempt to update alarm without proper ID");
    	
    	// Take over the state currently stored for this alarm
    	updateState(hAlarm);
    	
    	ContentValues hValues = new ContentValues();
    	
    	hValues.put(Constants.ALARMS_TIME,				hAlarm.getTimeAsLong());
    	hValues.put(Constants.ALARMS_NAME,				hAlarm.getName());
    	hValues.put(Constants.ALARMS_INTERVAL,			hAlarm.getInterval());
    	hValues.put(Constants.ALARMS_VIBRATE,			hAlarm.getVibrate());
    	hValues.put(Constants.ALARMS_ENABLED,			hAlarm.getEnabled());
    	hValues.put(Constants.ALARMS_NOTIFICATION_TYPE,	hAlarm.getNotificationType());
    	hValues.put(Constants.ALARMS_NOTIFICATION,		( hAlarm.getNotification() == null ) ? null : hAlarm.getNotification().toString());
    	// Writing STATE_NONE here means checkAlarmShedule does not treat this row as already armed
    	// if it turns out to be the earliest.
    	hValues.put(Constants.ALARMS_STATE,				bCheckShedule ? Alarm.STATE_NONE : hAlarm.getState() ); // Reset the state if the shedule gets rechecked
    	hValues.put(Constants.ALARMS_SHEDULE,			Global.getSQLiteDateFromJavaDate(hAlarm.getShedule(), m_hContext));
    	hValues.put(Constants.ALARMS_SHUFFLE,			hAlarm.getShuffle());
    	
    	
    	// The id is concatenated into the where clause; anything other than exactly one changed
    	// row throws.
    	int iRows = m_hDatabase.getDB().update(Constants.TABLE_ALARMS, hValues, Constants.ALARMS_ALARM_ID + "=" + hAlarm.getID(), null);
    	if( iRows != 1 )
    	{
    		throw new RuntimeException("Unable to update alarm " + hAlarm.getID());
    	}
    	else
    	{
    		if( bCheckShedule )
    			checkAlarmShedule(false);
    	}
    }
    
    
    /**
     * Deletes by _id. Ids below 1 are rejected up front because SQLite AUTOINCREMENT keys start at
     * 1, and deleting no row throws.
     */
    public void removeAlarm(int iIndex, boolean bCheckShedule)
    {
    	if( iIndex <= 0 )
    		throw new RuntimeException("Invalid index supplied for removeAlarm");
    	
    	int iRows = m_hDatabase.getDB().delete(Constants.TABLE_ALARMS, Constants.ALARMS_ALARM_ID + "=" + iIndex, null);
    	if(	iRows != 1 )
    	{
    		throw new RuntimeException("Unable to remove alarm entry " + iIndex);
    	}
    	else
    	{
    		if( bCheckShedule )
    			checkAlarmShedule(false);
    	}
    }
    

    
    /**
     * Copies the stored State column into hAlarm. It throws unless exactly one row matches and
     * closes the cursor on every exit path.
     */
    private void updateState(Alarm hAlarm)
    {
    	Cursor hCursor = m_hDatabase.getDB().query(Constants.TABLE_ALARMS, m_arrAllColumns, Constants.ALARMS_ALARM_ID + "=" + hAlarm.getID(), null, null, null, null);

    	if( hCursor.getCount() != 1)
    	{
    		hCursor.close();
    		throw new RuntimeException("No row found for Index " + hAlarm.getID());
    	}
    	
    	if( hCursor.moveToFirst() == false )
    	{
    		hCursor.close();
    		throw new RuntimeException("Unable to move cursor to first and only item");
    	}
    	
    	int iState = hCursor.getInt(ALARMS_STATE);
    	
    	hCursor.close();
    	
    	hAlarm.setState(iState);
    }

    
    
    /**
     * Builds an Alarm from the row with the given _id. It throws for ids below 1 or when the id
     * does not match exactly one row.
     */
    public Alarm getAlarm(int iIndex)
    {
    	if( iIndex <= 0 )
    		throw new RuntimeException("Invalid index supplied for getAlarm");
    	
    	Alarm hAlarm = null;
    	Cursor hCursor = m_hDatabase.getDB().query(Constants.TABLE_ALARMS, m_arrAllColumns, Constants.ALARMS_ALARM_ID + "=" + iIndex, null, null, null, null );
    	
    	if( hCursor.getCount() != 1)
    	{
    		hCursor.close();
    		throw new RuntimeException("No row found for Index " + iIndex);
    	}
    	
    	if( hCursor.moveToFirst() == false )
    	{
    		hCursor.close();
    		throw new RuntimeException("Unable to move cursor to first and only item");
    	}
    	
    	int iAlarmID 			= hCursor.getInt(ALARMS_ALARM_ID);
    	String sAlarmName 		= hCursor.getString(ALARMS_NAME);
    	int iAlarmInterval  	= hCursor.getInt(ALARMS_INTERVAL);
    	long lAlarmTime			= hCursor.getLong(ALARMS_TIME);
    	int iNotificationType	= hCursor.getInt(ALARMS_NOTIFICATION_TYPE);
    	
    	// The BOOLEAN columns come back as integers, so any non-zero value means true.
    	boolean bVibrate		= ( hCursor.getInt(ALARMS_VIBRATE) != 0 ) ? true : false;
    	boolean bEnabled		= ( hCursor.getInt(ALARMS_ENABLED) != 0 ) ? true : false;
    	int iState				= hCursor.getInt(ALARMS_STATE);
    	
    	Date dtShedule			= Global.getJavaDateFromSQLiteDate(hCursor.getString(ALARMS_SHEDULE), m_hContext);
    	boolean bShuffle		= ( hCursor.getInt(ALARMS_SHUFFLE) != 0 ) ? true : false;
    	
    	if( sAlarmName == null )
    		sAlarmName = "";
    	
    	String sNotification = null;

    	// isNull is checked first, so a NULL notification yields a null Uri instead of being
    	// parsed.
    	if( hCursor.isNull(ALARMS_NOTIFICATION) == false )
    		sNotification = hCursor.getString(ALARMS_NOTIFICATION);
    	
    	// All values are read before the cursor is closed, since a closed cursor cannot be read.
    	hCursor.close();
    	
    	hAlarm = new Alarm(iAlarmID, sAlarmName, new Timestamp(lAlarmTime), iAlarmInterval, bVibrate, bEnabled, iNotificationType, (sNotification == null) ? null : Uri.parse(sNotification), dtShedule, iState, bShuffle);
    	
    	return hAlarm;
    }
    
    
    /**
     * Returns an open, unsorted cursor over all rows, which the caller owns and has to close. Its
     * columns follow m_arrAllColumns, so the ALARMS_* indexes apply.
     */
    public Cursor getAlarms()
    {
    	return m_hDatabase.getDB().query(Constants.TABLE_ALARMS, m_arrAllColumns, null, null, null, null, null);
    }
    
    
    
    /**
     * Resets every row whose State is 1 or 2 to STATE_NONE and leaves other states alone. update
     * returns the number of changed rows, so zero matches is a normal result; only a negative
     * count throws.
     */
    public void clearSheduleFlag()
    {
    	ContentValues hValues = new ContentValues();
        
    	hValues.put(Constants.ALARMS_STATE, Alarm.STATE_NONE);
    	
    	int iRows = m_hDatabase.getDB().update(Constants.TABLE_ALARMS, hValues, "State=1 OR State=2", null);
    	if( iRows < 0 )
    		throw new RuntimeException("Unable to remove shedule flags");
    }
    
    
    
    /**
     * Flags a single row as STATE_SHEDULED. checkAlarmShedule calls clearSheduleFlag first, so the
     * row set here is the only one it leaves flagged.
     */
    private void setSheduleFlag(int iAlarmID)
    {
    	ContentValues hValues = new ContentValues();
        
    	hValues.put(Constants.ALARMS_STATE, Alarm.STATE_SHEDULED);
    	
    	int iRows = m_hDatabase.getDB().update(Constants.TABLE_ALARMS, hValues, Constants.ALARMS_ALARM_ID + "=" + iAlarmID, null);
    	if( iRows != 1 )
    		throw new RuntimeException("Unable to set shedule flag on " + iAlarmID);
    }
    

    
  
    /**
     * True when at least one row has a Shedule and a State of 1 or 2; only the row count is used.
     */
    public boolean isAlarmSheduled()
    {
    	boolean bResult = false;
    	Cursor hCursor = m_hDatabase.getDB().query(Constants.TABLE_ALARMS, m_arrAllColumns, "Shedule NOT NULL AND ( State=1 OR State=2 )", null, null, null, null );
    	
    	if( hCursor.getCount() <= 0 )
    	{
    		bResult = false;
    		hCursor.close();
    	}
    	else
    	{
    		bResult = true;
    		hCursor.close();
    	}
    	
    	return bResult;
    }
    
    
    /**
     * Returns the Shedule of the first matching row, or null when none match. The query has no
     * ORDER BY, so if several rows matched, SQLite's scan order would decide which one is
     * returned.
     */
    public Date getSheduledAlarmTime()
    {
    	Date dtResult = null;
    	Cursor hCursor = m_hDatabase.getDB().query(Constants.TABLE_ALARMS, m_arrAllColumns, "Shedule NOT NULL AND ( State=1 OR State=2 )", null, null, null, null );
    	
    	if( hCursor.getCount() <= 0 )
    	{
    		dtResult = null;
    		hCursor.close();
    	}
    	else
    	{
    		hCursor.moveToFirst();
    		dtResult = Global.getJavaDateFromSQLiteDate(hCursor.getString(ALARMS_SHEDULE), m_hContext);
    		hCursor.close();
    	}
    	
    	return dtResult;
    }
    
    
    
    /**
     * Only the earliest row (ascending Shedule, NULLs excluded) is looked at. If it is already
     * scheduled or snoozed, nothing changes, so repeated calls neither re-arm nor show the toast
     * again. bSilent suppresses only the toast.
     */
    public void checkAlarmShedule(boolean bSilent)
    {
    	Cursor hCursor = m_hDatabase.getDB().query(Constants.TABLE_ALARMS, m_arrAllColumns, "Shedule NOT NULL", null, null, null, "Shedule ASC" );
    	// With no scheduled rows, the status-bar icon and lock-screen text are cleared and any
    	// pending alarm is aborted.
    	if( hCursor.getCount() <= 0 )
    	{
			// No alarms in shedule list -> cancel current...
			Global.setStatusBarIcon(m_hContext, false, false);
			Global.clearAlarmOnLockScreen(m_hContext, false);
			Global.abortPendingAlarm(m_hContext);
    		
    		hCursor.close();
    	}
    	else
    	{
    		hCursor.moveToFirst();
    		
    		int iState = hCursor.getInt(ALARMS_STATE);
    		
    		if( ( iState != Alarm.STATE_SHEDULED ) && ( iState != Alarm.STATE_SNOOZED ) )
    		{
    			Date dtShedule = Global.getJavaDateFromSQLiteDate(hCursor.getString(ALARMS_SHEDULE), m_hContext);
    			long dateMS = dtShedule.getTime();
    			
    			// Removes the flag from every other row, including a previously flagged later
    			// alarm, before this row is flagged.
    			clearSheduleFlag();
    			
    			int iAlarmID =  hCursor.getInt(ALARMS_ALARM_ID); 
    			setSheduleFlag(iAlarmID);
    			
    			hCursor.close();
    			
    			// dateMS is the schedule in epoch milliseconds from Date.getTime.
    			Global.setAlarm(dateMS, iAlarmID, m_hContext);
    			
    			Global.setAlarmOnLockScreen(m_hContext, Global.getTimeAndDate(dtShedule, m_hContext));
    			Global.setStatusBarIcon(m_hContext, true, false);
    			
    			if( bSilent == false )
    			{
            		// The remaining time is split by integer division. Example: 90,061,000 ms
            		// gives 1 day, then (90,061,000 − 86,400,000) / 3,600,000 = 1 hour, then
            		// (3,661,000 − 3,600,000) / 60,000 = 1 minute, and the leftover second is
            		// dropped.
            		long lTimeDiffMS = dateMS - System.currentTimeMillis();
        			long lTimeDiffDays = lTimeDiffMS / 86400000;
        			long lTimeDiffHours = ( lTimeDiffMS - (86400000 * lTimeDiffDays) ) / 3600000;
        			long lTimeDiffMinutes = ( lTimeDiffMS - (86400000 * lTimeDiffDays) - (3600000 * lTimeDiffHours) ) / 60000; 
        			
        			String sDays = "";
        			// Plural formats are used only for counts above 1, so a count of 0 also gets
        			// the singular format.
        			if( lTimeDiffDays > 1 )
        				sDays = String.format(m_hContext.getString(R.string.FormatDays), lTimeDiffDays);
        			else
        				sDays = String.format(m_hContext.getString(R.string.FormatDay), lTimeDiffDays);
        			
        			String sHours = "";
        			if( lTimeDiffHours > 1 )
        				sHours = String.format(m_hContext.getString(R.string.FormatHours), lTimeDiffHours);
        			else
        				sHours = String.format(m_hContext.getString(R.string.FormatHour), lTimeDiffHours);
        			
        			String sMinutes = "";
        			// Under one minute, all three parts are 0 and the less-than-a-minute format
        			// receives 1 + 0 = 1.
        			if( ( lTimeDiffMinutes == 0 ) && ( lTimeDiffHours == 0 ) && ( lTimeDiffDays == 0 ) )
        				sMinutes = String.format(m_hContext.getString(R.string.FormatLessMinute), 1 + lTimeDiffMinutes);
        			else if( lTimeDiffMinutes > 1 )
        				sMinutes = String.format(m_hContext.getString(R.string.FormatMinutes), lTimeDiffMinutes);
        			else
        				sMinutes = String.format(m_hContext.getString(R.string.FormatMinute), lTimeDiffMinutes);
        			
        			String sNotification = "";
        			// Leading zero units are dropped: minutes only when days and hours are both 0,
        			// hours and minutes when only days is 0, and all three otherwise.
        			if( ( lTimeDiffDays == 0 ) && ( lTimeDiffHours == 0 ) )
        				sNotification = String.format(m_hContext.getString(R.string.TitleNextAlarm3), sMinutes);
        			else if( lTimeDiffDays == 0 )
        				sNotification = String.format(m_hContext.getString(R.string.TitleNextAlarm2), sHours, sMinutes);
        			else
        				sNotification = String.format(m_hContext.getString(R.string.TitleNextAlarm1), sDays, sHours, sMinutes);
        		
        			Global.showAlarmToast(m_hContext, sNotification);
    			}
    		}
    		else
    			hCursor.close();
    	}
    	
    }
    
    
    
    /**
     * Processes every row whose Shedule has passed and returns how many there were. Rows with
     * State 1 or 2 are unflagged first, so the final checkAlarmShedule picks the earliest
     * remaining row afresh instead of leaving an older flag in place.
     */
    public int recalcAlarmDates(boolean bSilent)
    {
        Alarm hAlarm = null;
    	int iNumMissedAlarms = 0;
    	
    	clearSheduleFlag();
    	
    	// This routine also reschedules the current alarm, this means
    	// that it will also pick-up newly inserted alarms with a time in the past...
    	Cursor hCursor = m_hDatabase.getDB().query(Constants.TABLE_ALARMS, m_arrAllColumns, "Shedule NOT NULL", null, null, null, "Shedule ASC");
    	// With no scheduled rows, the method returns 0 and cancels the alarm directly, the same
    	// way checkAlarmShedule does in its empty case.
    	if( hCursor.getCount() <= 0 )
    	{
			// No alarms in shedule list -> cancel current...
			Global.setStatusBarIcon(m_hContext, false, false);
			Global.clearAlarmOnLockScreen(m_hContext, false);
			Global.abortPendingAlarm(m_hContext);
    		
    		hCursor.close();
    	}
    	else
    	{
    		// The current time is taken once, so every row is compared against the same instant.
    		long lCurrentTime = System.currentTimeMillis();
    		hCursor.moveToFirst();
    		
    		do
    		{
    			Date dtShedule = Global.getJavaDateFromSQLiteDate(hCursor.getString(ALARMS_SHEDULE), m_hContext);
    			// Rows arrive in ascending Shedule order, so the first future row ends the loop;
    			// every later row is also in the future.
    			if( dtShedule.getTime() > lCurrentTime )
    				break;

    			// getColumnIndex gives the same position as the ALARMS_ALARM_ID constant.
    			int iAlarmID = hCursor.getInt(hCursor.getColumnIndex(Constants.ALARMS_ALARM_ID));
    			
    			hAlarm = getAlarm(iAlarmID);

        		// If interval is 0 (run once), delete the alarm...
    			if( hAlarm.getInterval() == Alarm.SINGLE_SHOT )
    				removeAlarm(iAlarmID, false);
    			else
    			{
        			// The repeating alarm's schedule is cleared on the Alarm, and it is written
        			// back with false, so no schedule check runs inside the loop. updateAlarm
        			// keeps the stored State. The single-shot removal above also passes false.
        			hAlarm.clearShedule();
        			
        			updateAlarm(hAlarm, false);
    			}

        		// Deleted single-shot alarms and rewritten repeating alarms both count as missed.
        		iNumMissedAlarms++;
    		}
    		while( hCursor.moveToNext() == true );
    		

    		
    		// Closed before checkAlarmShedule runs its own query.
    		hCursor.close();
    		
    		// Only check schedule if we have any alarms...
    		checkAlarmShedule(bSilent);
    	}
		
    	// Returns 0 when no row had a passed schedule or when there were no scheduled rows at all.
    	return iNumMissedAlarms;
    }
}

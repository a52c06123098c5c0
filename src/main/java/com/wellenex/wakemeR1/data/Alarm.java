/*
 * Holds one alarm's settings and computes when it next goes off. Repeat days are a seven-bit mask,
 * Monday lowest. Static helpers turn a day index into a bit and turn a mask into a boolean array
 * or a display string. The setters for interval, time and enabled call clearShedule, which drops
 * the cached date and resets the state. getShedule then recomputes the date lazily through
 * calcNextShedule and getNumDaysFromNow, and it returns null while the alarm is disabled.
 */
package com.wellenex.wakemeR1.data;

import android.content.Context;
import android.net.Uri;

import com.wellenex.wakemeR1.R;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

public final class Alarm
{
	// ******* Definitions *********
	public static final int     NOTIFICATION_MIN                  = -1;
	public static final int     NOTIFICATION_DISABLED             = 0;
	public static final int     NOTIFICATION_RINGTONE             = 1;
	public static final int     NOTIFICATION_SONG                 = 2;
	public static final int     NOTIFICATION_PLAYLIST             = 3;
	public static final int     NOTIFICATION_MAX                  = 4;

	public static final int     STATE_NONE                        = 0;
	public static final int     STATE_SHEDULED                    = 1;
	public static final int     STATE_SNOOZED                     = 2;
	
	public static final int		NUM_DAYS                          = 7;
	/**
	 * One bit per day, Monday lowest. An interval is an OR of these bits, with 0 meaning a single
	 * shot and 0x7F meaning every day.
	 */
	public static final int     MONDAY                            = 0x1;
	public static final int     TUESDAY                           = 0x2;
	public static final int     WEDNESDAY                         = 0x4;
	public static final int     THURSDAY                          = 0x8;
	public static final int     FRIDAY                            = 0x10;
	public static final int     SATURDAY                          = 0x20;
	public static final int     SUNDAY                            = 0x40;
	public static final int     WEEKDAY                           = MONDAY | TUESDAY | WEDNESDAY | THURSDAY | FRIDAY;
	public static final int     WEEKEND                           = SATURDAY | SUNDAY;
	public static final int     SINGLE_SHOT                       = 0x0;
	
	public static final int     NO_ID                             = 0;
	
	
	
	
	// ********************************* Object definition ********************************
	private int     m_iID;                       //internal datenbank id for the alarm
	private int     m_iInterval;                 //bit field combination of the days
	private Timestamp  m_hTime;                     //time value of the dayTime of the alarm
	private int     m_iNotificationType;         //Notificationtype: None, Ringtone, Song or Playlist
	private boolean m_bVibrate;                  //Should the device vibrate?
	private Uri m_hNotification;             //Ringtone or song to be played
	private boolean m_bEnabled;                  //Activates or deavtivates the alarm
	private String m_sName;                      //Name of the alarm that is being created

	private int     m_iState;                    //Determines the alarm its current state
	/**
	 * Cached next trigger time; null makes getShedule compute it again.
	 */
	private Date    m_dtShedule;
	private boolean m_bShuffle;                   //Shuffle the song or playlist

		
	 public Alarm(int iID, String sName, Timestamp hTime, int iInterval, boolean bVibrate, boolean bEnabled, int iNotificationType, Uri hNotification, Date dtShedule, int iState, boolean bShuffle)
    {
	    super();
	    this.m_iID = iID;
	    this.m_iInterval = iInterval;
	    this.m_hTime = hTime;
	    this.m_iNotificationType = iNotificationType;
	    this.m_bVibrate = bVibrate;
	    this.m_hNotification = hNotification;
	    this.m_bEnabled = bEnabled;
	    this.m_sName = sName;
	    this.m_iState = iState;
	    this.m_dtShedule = dtShedule;
	    this.m_bShuffle = bShuffle;
    }
    
    /**
     * Maps index 0 (Monday) through 6 (Sunday) to day bits. The case labels subtract
     * Calendar.MONDAY, so SATURDAY gives 5. Sunday is written as 6 because Calendar.SUNDAY comes
     * before Monday. Any other index throws.
     */
    public static int Index2Day(int iIndex)
    {
        switch(iIndex)
        {
        case Calendar.MONDAY       - Calendar.MONDAY: return MONDAY;
        case Calendar.TUESDAY      - Calendar.MONDAY: return TUESDAY;
        case Calendar.WEDNESDAY    - Calendar.MONDAY: return WEDNESDAY;
        case Calendar.THURSDAY     - Calendar.MONDAY: return THURSDAY;
        case Calendar.FRIDAY       - Calendar.MONDAY: return FRIDAY;
        case Calendar.SATURDAY     - Calendar.MONDAY: return SATURDAY;
        case 6:                                       return SUNDAY;
        }
        throw new RuntimeException("Invalid DayIndex: " + iIndex);
    }

    
    public static int setDayOnInterval(int iInterval, boolean bState, int iIndex)
    {
        int iDay = Index2Day(iIndex);
        // Setting uses OR and clearing masks the day out, so a day that is not set stays off.
        return (bState) ? iInterval | iDay : iInterval & ~iDay; 
    }
    
    
    /**
     * Entry i is true when bit 1 << i is set, so 0x5 yields Monday and Wednesday. The no-day and
     * every-day values get fixed arrays.
     */
    public static boolean[] getArrayFromInterval(int iInterval)
    {
    	boolean[] arrResult;
    	if(iInterval == SINGLE_SHOT)
    	{
	    	arrResult = new boolean[]{false, false, false, false, false, false, false};
    	}
    	else if(iInterval == (WEEKDAY | WEEKEND))
    	{
    		arrResult = new boolean[]{true, true, true, true, true, true, true};
    	}
    	else
    	{
	    	arrResult = new boolean[NUM_DAYS];
	        int iCurrentDay = MONDAY;
	        int iIndex = 0;
	        do
	        {
	            if((iInterval & iCurrentDay) == iCurrentDay)
	            {
	            	arrResult[iIndex] = true;
	                iCurrentDay <<= 1;
	                ++iIndex;
	            }
	            else
	            {
	            	iCurrentDay <<= 1;
	                ++iIndex;
	    	        if(iCurrentDay > SUNDAY) 
	    	        	break;
	            }
	        }
	        while(true);
    	}
    	return arrResult;
    }

    
    /**
     * Named intervals (single shot, weekdays, weekend, every day) get their own string resource.
     * Only other combinations are spelled out day by day.
     */
    public static String getStringFromInterval(int iInterval, Context hContext)
    {
    	String sResult;
    	if(iInterval == SINGLE_SHOT)
    	{
    		sResult = hContext.getString(R.string.ElementAlarmIntervalSingleShot);
    	}
    	else if(iInterval == WEEKDAY)
    	{
    		sResult = hContext.getString(R.string.ElementAlarmIntervalWeekday);
    	}
    	else if(iInterval == WEEKEND)
    	{
    		sResult = hContext.getString(R.string.ElementAlarmIntervalWeekend);
    	}
    	else if(iInterval == (WEEKDAY | WEEKEND))
    	{
    		sResult = hContext.getString(R.string.ElementAlarmIntervalEveryDay);
    	}
    	else
    	{
	    	// Joins entries of ElementsWeekdaysShort, indexed Monday first, with ", ". For
	    	// example, MONDAY | FRIDAY yields entries 0 and 4.
	    	StringBuilder sbResult = new StringBuilder(50);
	    	String[] arrWeekdays =  hContext.getResources().getStringArray(R.array.ElementsWeekdaysShort);
	        int iCurrentDay = MONDAY;
	        int iIndex = 0;
	        boolean bFirstItem = true;
	        do
	        {
	            if((iInterval & iCurrentDay) == iCurrentDay)
	            {
	            	if(bFirstItem)
	            		bFirstItem = false;
	            	else
	               		sbResult.append(", ");
	               		
	               	sbResult.append(arrWeekdays[iIndex]);

	                iCurrentDay <<= 1;
	                ++iIndex;
	            }
	            else
	            {
	            	iCurrentDay <<= 1;
	                ++iIndex;
	    	        if(iCurrentDay > SUNDAY) 
	    	        	break;
	            }
	        }
	        while(true);
	        
	        sResult = sbResult.toString();
    	}
        
        return sResult;
    }

    
    
    // ********************************** GETTER *****************************************
    public void clearShedule()
    {
    	// Dropping the cached date forces the next getShedule to recompute it.
    	m_dtShedule = null;
    	m_iState = STATE_NONE;
    }
    
    public int getID()
    {
    	return m_iID;
    }
    
    //Returns the name of the alarm
    public String getName()
    {
    	// A null name comes back as an empty string.
    	return (m_sName == null) ? "" : m_sName;
    }

    public void setName(String sName)
    {
    	m_sName = sName;
    }
    
    //Returns the interval of the alarm
    public int getInterval()
    {
        return m_iInterval;
    }

    public void setInterval(int iInterval)
    {
    	m_iInterval = iInterval;
    	clearShedule();
    }

    //Time of the alarm
    public long getTimeAsLong()
    {
    	return m_hTime.getTime();
    }

    //Time of the alarm
    public Timestamp getTime()
    {
        return m_hTime;
    }
    
    public void setTime(int iHour, int iMinute)
    {
    	// Scheduling reads only the hour and minute of this value, so the fixed date does not
    	// affect it. The deprecated Date constructor adds 1900 to the year, counts months from 0
    	// and uses the local time zone.
    	m_hTime = new Timestamp(new Date(2000, 1, 1, iHour, iMinute).getTime());
    	clearShedule();
    }
    
    public int getHour()
    {
    	return m_hTime.getHours();
    }
    
    public int getMinute()
    {
    	return m_hTime.getMinutes();
    }


    //Notificationtype: 0-None, 1-Ringtone, 2-Song, 3-Playlist
    public int getNotificationType()
    {
        return m_iNotificationType;
    }

    public void setNotificationType(int iNotificationType)
    {
        if(iNotificationType <= NOTIFICATION_MIN || iNotificationType >= NOTIFICATION_MAX)
        	throw new RuntimeException("Invalid notification type specified");
        
    	m_iNotificationType = iNotificationType;
    	// Clears shuffle and the chosen URI so nothing picked for the previous type carries over.
    	m_bShuffle = false;
    	m_hNotification = null;
    }

    //Should the device vibrate?
    public boolean getVibrate()
    {
        return m_bVibrate;
    }
    
    public void setVibrate(boolean bVibrate)
    {
        m_bVibrate = bVibrate;
    }
    
    //Enabled or disabled?
    public boolean getEnabled()
    {
        return m_bEnabled;
    }

    public void setEnabled(boolean bEnabled)
    {
        m_bEnabled = bEnabled;
    	clearShedule();
    }

    //Ringtone, song or playlist to be played
    public Uri getNotification()
    {
        return m_hNotification;
    }
    
    public void setNotification(Uri hNotification)
    {
        // Unlike the timing setters, this keeps the cached schedule.
        m_hNotification = hNotification;
    }
    
    //0-None, 1-Sheduled, 2-Snoozed
    public int getState()
    {
        return m_iState;
    }
    
    //Shuffles the song or playlist that is being played
    public boolean getShuffle()
    {
        return m_bShuffle;
    }
    
    public void setShuffle(boolean bShuffle)
    {
        m_bShuffle = bShuffle;
    }
    
    
    public void setState(int iState)
    {
        // Only the three STATE values pass, and the cached schedule is left as it is.
        if(iState != STATE_NONE && iState != STATE_SHEDULED && iState != STATE_SNOOZED)
        	throw new RuntimeException("Invalid state parameter");
        
    	m_iState = iState;
    }



    public Date getShedule()
    {
    	// Stays null for a disabled alarm, because calcNextShedule then sets nothing.
    	if(m_dtShedule == null)
    		calcNextShedule();
    	
        return m_dtShedule;
    }
    
    
    
    // ********************************* LOGIC **********************************
    private int getWeekdayFromCalendar(int iDay)
    {
        // Maps Calendar.DAY_OF_WEEK values to this class's day bits.
        switch(iDay)
        {
        case Calendar.MONDAY:    return MONDAY;
        case Calendar.TUESDAY:   return TUESDAY;
        case Calendar.WEDNESDAY: return WEDNESDAY;
        case Calendar.THURSDAY:  return THURSDAY;
        case Calendar.FRIDAY:    return FRIDAY;
        case Calendar.SATURDAY:  return SATURDAY;
        case Calendar.SUNDAY:    return SUNDAY;
        }
        throw new RuntimeException("Invalid day value supplied");
    }
    
    
    /**
     * Counts whole days until the alarm's next occurrence by comparing times of day in minutes. An
     * alarm minute equal to the current one counts as already passed.
     */
    private int getNumDaysFromNow(Calendar dtNow)
    {
        int iAlarmTimeInMinutes = getHour() * 60 + getMinute();
        int iNowInMinutes = dtNow.get(Calendar.HOUR_OF_DAY) * 60 + dtNow.get(Calendar.MINUTE);
        int iDaysFromNow = 0;
    	// Today as a single bit. OR-ing it into the interval leaves the interval unchanged only
    	// when today is one of its days.
    	int iCurrentDayOfWeek = getWeekdayFromCalendar(dtNow.get(Calendar.DAY_OF_WEEK));
    	
        if(m_iInterval == Alarm.SINGLE_SHOT)
        {
        	//Alarm is a one time alarm so it is active next day or today
            iDaysFromNow = (iNowInMinutes < iAlarmTimeInMinutes) ? 0 : 1;
        }
        else if (iNowInMinutes < iAlarmTimeInMinutes &&
        		(iCurrentDayOfWeek | m_iInterval) == m_iInterval)
        {
        	//Alarm is due today
            iDaysFromNow = 0;
        }
        else
        {
        	//Search the next day of the interval
            do
            {
                // Steps forward one day at a time, wrapping from Sunday to Monday. Example: a
                // WEEKDAY alarm at 07:00, checked on Friday at 22:00, steps through Saturday,
                // Sunday and Monday and returns 3. A Monday-only alarm already past on a Monday
                // returns 7.
                iDaysFromNow++;
                
                // Seven steps visit every day once, so an eighth step means no day bit matched.
                if(iDaysFromNow > NUM_DAYS)
                    throw new RuntimeException("Fatal error at getNumDaysFromNow");
                
                iCurrentDayOfWeek <<= 1;
                if(iCurrentDayOfWeek > SUNDAY)
                	iCurrentDayOfWeek = MONDAY;
            }
            while((iCurrentDayOfWeek | m_iInterval) != m_iInterval);
        }
        return iDaysFromNow;
    }
    
    private void calcNextShedule()
    {
    	if(m_bEnabled == true)
    	{
	        Calendar dtNow = Calendar.getInstance();
	        dtNow.setTimeInMillis(System.currentTimeMillis());
	        
	        int iDaysFromNow = getNumDaysFromNow(dtNow);
	        
	        // Keeps today's date, sets the alarm time with zero seconds, then adds the day count.
	        // Adding to DAY_OF_MONTH carries over month and year ends.
	        dtNow.set(Calendar.HOUR_OF_DAY, getHour());
	        dtNow.set(Calendar.MINUTE, getMinute());
	        dtNow.set(Calendar.SECOND, 0);
	        dtNow.set(Calendar.MILLISECOND, 0);
	        dtNow.add(Calendar.DAY_OF_MONTH, iDaysFromNow);
	        
	        m_dtShedule = dtNow.getTime();
    	}
    }
}

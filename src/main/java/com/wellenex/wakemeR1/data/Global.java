/*
 * Static helpers for an alarm app. They format times and dates by the user's 24-hour preference,
 * convert between Date and ISO8601 database strings, look up ringtone, playlist and song names in
 * the media store, register or cancel the single AlarmReceiver broadcast, hold one screen wake
 * lock, and update the status-bar icon, the lock-screen next-alarm text and custom toasts. Methods
 * that read preferences, preference keys, formatters or system services call the private init
 * first. init caches these in static fields shared by every caller, taking them from the first
 * context passed in. setAlarm always calls abortPendingAlarm before registering a new broadcast.
 */
package com.wellenex.wakemeR1.data;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore.Audio.Playlists;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.wellenex.wakemeR1.R;
import com.wellenex.wakemeR1.receiver.AlarmReceiver;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public final class Global
{
    /**
     * Set once init has finished; after that, init returns at once and never reads anything from a
     * later context.
     */
    static private boolean m_bInitialized = false;
    /**
     * Public mutable flag; nothing in this class reads or writes it.
     */
    static public boolean SERVICE_AUDIO_CONTROL_ACTIVE = false;
    /**
     * Preference keys loaded from string resources by init; they stay null until init runs, so a
     * getter that skips init would look up a null key.
     */
    static private String GENERAL_CHECK_24FORMAT;
    static private String DATE_FORMAT_ISO8601;
    static private String GENERAL_CHECK_SHOW_ICON;
    static private String GENERAL_CHECK_SHOW_LOCKSCREEN;
    
    /**
     * Formatters built by init from resource patterns; each call picks the 24-hour or 12-hour one
     * from the user's preference.
     */
    static private SimpleDateFormat m_stTime24 = null;
    static private SimpleDateFormat m_stTime12 = null;
    static private SimpleDateFormat m_stDateTime24 = null;
    static private SimpleDateFormat m_stDateTime12 = null;
    static private SimpleDateFormat m_stDateTimeISO8601 = null;
    
    /**
     * Default shared preferences of the application context, cached by init.
     */
    static private SharedPreferences m_hPreferences = null;
    static private AlarmManager m_hAlarmManager = null;
    static private PowerManager m_hPowerManager = null;
    /**
     * Wake lock held between aquireWakeLock and releaseWakeLock; null means none is held, which
     * both methods test to avoid acquiring or releasing twice.
     */
    static private WakeLock m_hWakeLock = null;
    
    
    /**
     * Converts to epoch millis and passes through the long overload to the Timestamp overload, so
     * all three getTime variants share one formatting path.
     */
    static public String getTime(Date hDate, Context hContext)
    {
        return Global.getTime(hDate.getTime(), hContext);
    }
    

    static public String getTime(long lTime, Context hContext)
    {
        return Global.getTime(new Timestamp(lTime), hContext);
    }
    

    static public String getTime(Timestamp hTime, Context hContext)
    {
        Global.init(hContext);
        String sResult;
        // A default of true means 24-hour output when the user has never set the preference.
        boolean b24Hour = m_hPreferences.getBoolean(Global.GENERAL_CHECK_24FORMAT, true);
        
        if (b24Hour)
            sResult = Global.m_stTime24.format(hTime);
        else
            sResult = Global.m_stTime12.format(hTime);
                
        return sResult;
    }

    
    /**
     * Makes the same preference choice as getTime, but with the date-and-time patterns.
     */
    static public String getTimeAndDate(Date hDate, Context hContext)
    {
        Global.init(hContext);
        String sResult;
        boolean b24Hour = m_hPreferences.getBoolean(Global.GENERAL_CHECK_24FORMAT, true);
        
        if (b24Hour)
            sResult = Global.m_stDateTime24.format(hDate);
        else
            sResult = Global.m_stDateTime12.format(hDate);
                
        return sResult;
    }
    
    
    /**
     * Null maps to null so callers can store an absent date; otherwise it formats with the ISO8601
     * resource pattern, the inverse of getJavaDateFromSQLiteDate.
     */
    static public String getSQLiteDateFromJavaDate(Date dtDate, Context hContext)
    {
        String sResult;
        
        if (dtDate == null)
            sResult = null;
        else
        {
            Global.init(hContext);
            sResult = m_stDateTimeISO8601.format(dtDate);
        }
        
        return sResult;
    }
    
    
    static public Date getJavaDateFromSQLiteDate(String sDate, Context hContext)
    {
        Date dtResult;
        
        // Null and empty strings both map to a null date, so neither reaches the parser.
        if (sDate == null || sDate.length() <= 0)
            dtResult = null;
        else
        {
            Global.init(hContext);
            
            try
            {
                dtResult = m_stDateTimeISO8601.parse(sDate);
            }
            catch (ParseException exc)
            {
                exc.printStackTrace();
                // Wraps the checked ParseException so callers need no try block; a malformed
                // stored date stops the calling code with an unchecked exception.
                throw new RuntimeException("Unable to parse database date: " + exc.getMessage());
            }
        }
        
        return dtResult;
    }
    
    
    /**
     * Only the row count is used, so the projection asks for the id column alone.
     */
    static final String[] arrPlaylistProjection = new String[]{
        Playlists._ID};
    static public int getPlaylistCount(Context hContext)
    {
        int iResult;
        ContentResolver hResolver = hContext.getContentResolver();
        Cursor hCursor = hResolver.query(Playlists.EXTERNAL_CONTENT_URI, Global.arrPlaylistProjection, null, null, null);
        
        // A null cursor counts as zero rows, not as an error.
        if (hCursor == null)
            iResult = 0;
        else
        {
            iResult = hCursor.getCount();
            hCursor.close();
        }
        
        return iResult;
    }
    
    
    static final String[] arrSongProjection = new String[]{
        Playlists._ID};
    /**
     * Counts rows of external audio media the same way getPlaylistCount counts playlists.
     */
    static public int getSongCount(Context hContext)
    {
        int iResult;
        ContentResolver hResolver = hContext.getContentResolver();
        Cursor hCursor = hResolver.query(Media.EXTERNAL_CONTENT_URI, Global.arrSongProjection, null, null, null);
        
        if (hCursor == null)
            iResult = 0;
        else
        {
            iResult = hCursor.getCount();
            hCursor.close();
        }
        
        return iResult;
    }
    
    
    /**
     * Returns display text in every case: a resource string for a null URI, a warning when
     * RingtoneManager finds no ringtone, else the ringtone's title.
     */
    static public String getNameFromRingtone(Uri hRingtone, Context hContext)
    {
        String sResult;

        if (hRingtone == null)
            sResult = hContext.getString(R.string.NotificationStatusNoRingtone);
        else
        {
            Global.init(hContext);
            Ringtone hRTone = RingtoneManager.getRingtone(hContext, hRingtone);
            
            // Ringtone not found
            if (hRTone == null)
                sResult = hContext.getString(R.string.WarningRingtoneNotFound);
            else
                sResult = hRTone.getTitle(hContext);
        }
        
        return sResult;
    }
    
    
    static public String getNameFromPlaylist(Uri hPlaylist, Context hContext)
    {
        String sResult;

        if (hPlaylist == null)
            sResult = hContext.getString(R.string.NotificationStatusNoPlaylist);
        else
        {
            Global.init(hContext);

            // parseId reads the trailing numeric path segment, e.g. a playlist URI ending in /42
            // gives 42, which then filters the query by _ID.
            long lID = ContentUris.parseId(hPlaylist);
            String[] arrProjection = new String[]{Playlists._ID, Playlists.NAME};
            
            ContentResolver hResolver = hContext.getContentResolver();
            Cursor hCursor = hResolver.query(Playlists.EXTERNAL_CONTENT_URI, arrProjection, 
                    Playlists._ID + "=" + lID, null, null);
            
            // SD-Card not present
            if (hCursor == null)
                sResult = hContext.getString(R.string.WarningSDCardMissing);
            else if (hCursor.getCount() <= 0)
            {
                hCursor.close();
                sResult = hContext.getString(R.string.WarningPlaylistNotFound);
            }
            else if (hCursor.getCount() > 1)
            {
                hCursor.close();
                throw new RuntimeException("Too many playlist results for single id");
            }
            else
            {
                // A fresh cursor sits before the first row, so moveToFirst must run before the
                // name column is read.
                hCursor.moveToFirst();
                sResult = hCursor.getString(hCursor.getColumnIndex(Playlists.NAME));
                hCursor.close();
            }
        }
        
        return sResult;
    }
    

    /**
     * Shuffle takes precedence: with bShuffle true the song URI is never examined, even when it is
     * null.
     */
    static public String getNameFromSong(Uri hSong, boolean bShuffle, Context hContext)
    {
        String sResult;

        if (bShuffle)
            sResult = hContext.getString(R.string.NotificationStatusShuffle);
        else if (hSong == null)
            sResult = hContext.getString(R.string.NotificationStatusNoSong);
        else
        {
            Global.init(hContext);

            long lID = ContentUris.parseId(hSong);
            String[] arrProjection = new String[]{Media._ID, Media.TITLE};
            
            ContentResolver hResolver = hContext.getContentResolver();
            // Looks up the song by the id from the URI; the results are handled like the cases in
            // getNameFromPlaylist, with song-specific warning strings.
            Cursor hCursor = hResolver.query(Media.EXTERNAL_CONTENT_URI, arrProjection, 
                    Media._ID + "=" + lID, null, null);
            
            // SD-Card not present
            if (hCursor == null)
                sResult = hContext.getString(R.string.WarningSDCardMissing);
            else if (hCursor.getCount() <= 0)
            {
                hCursor.close();
                sResult = hContext.getString(R.string.WarningSongNotFound);
            }
            else if (hCursor.getCount() > 1)
            {
                hCursor.close();
                throw new RuntimeException("Too many songs results for single id");
            }
            else
            {
                hCursor.moveToFirst();
                sResult = hCursor.getString(hCursor.getColumnIndex(Media.TITLE));
                hCursor.close();
            }
        }
        
        return sResult;
    }

    
    /**
     * Lazy one-time setup of all cached statics. Each field is filled only while still null.
     * Objects are taken from the application context, so they are tied to the application rather
     * than to the caller's activity.
     */
    static private void init(Context hContext)
    {
        if (!m_bInitialized)
        {
            Context hAppContext = hContext.getApplicationContext();
            
            if (m_hPreferences == null)
                m_hPreferences = PreferenceManager.getDefaultSharedPreferences(hAppContext);

            if (Global.GENERAL_CHECK_24FORMAT == null)
                Global.GENERAL_CHECK_24FORMAT = hAppContext.getString(R.string.GENERAL_CHECK_24FORMAT);
            
            if (Global.DATE_FORMAT_ISO8601 == null)
                Global.DATE_FORMAT_ISO8601 = hAppContext.getString(R.string.DATE_FORMAT_ISO8601);
            
            if (Global.GENERAL_CHECK_SHOW_ICON == null)
                Global.GENERAL_CHECK_SHOW_ICON = hAppContext.getString(R.string.GENERAL_CHECK_SHOW_ICON);

            if (Global.GENERAL_CHECK_SHOW_LOCKSCREEN == null)
                Global.GENERAL_CHECK_SHOW_LOCKSCREEN = hAppContext.getString(R.string.GENERAL_CHECK_SHOW_LOCKSCREEN);
            
            // The ISO formatter needs DATE_FORMAT_ISO8601, so it must be built after that string
            // has been loaded above.
            if (Global.m_stDateTimeISO8601 == null)
                Global.m_stDateTimeISO8601 = new SimpleDateFormat(Global.DATE_FORMAT_ISO8601);
            
            if (Global.m_hAlarmManager == null)
                Global.m_hAlarmManager = (AlarmManager)hAppContext.getSystemService(Context.ALARM_SERVICE);
            
            if (Global.m_hPowerManager == null)
                Global.m_hPowerManager = (PowerManager)hAppContext.getSystemService(Context.POWER_SERVICE);
            
            if (Global.m_stTime24 == null)
                Global.m_stTime24 = new SimpleDateFormat(hAppContext.getString(R.string.FormatTime24));
            if (Global.m_stTime12 == null)
                Global.m_stTime12 = new SimpleDateFormat(hAppContext.getString(R.string.FormatTime12));
            if (Global.m_stDateTime24 == null)
                Global.m_stDateTime24 = new SimpleDateFormat(hAppContext.getString(R.string.FormatDateTime24));
            if (Global.m_stDateTime12 == null)
                Global.m_stDateTime12 = new SimpleDateFormat(hAppContext.getString(R.string.FormatDateTime12));
            
            // The flag is set only after every field is filled; if anything above throws, the flag
            // stays false and the next call retries the fields that are still null.
            m_bInitialized = true;
        }
    }

    
    /**
     * Splits into whole minutes and remaining seconds, e.g. 125 gives "02:05"; 3725 gives "62:05"
     * because minutes are not capped at 59.
     */
    static public String getMinutesFromSeconds(int iSeconds)
    {
        return String.format("%02d:%02d", (iSeconds / 60), (iSeconds % 60));
    }


    static public void abortPendingAlarm(Context hContext)
    {
        Global.init(hContext);
        Intent hIntent = new Intent(hContext, AlarmReceiver.class);
        // With FLAG_NO_CREATE, getBroadcast returns null when no matching pending intent exists,
        // so nothing is created just to be cancelled; matching uses the AlarmReceiver component
        // and request code 0, the same as setAlarm, and ignores extras.
        int iFlags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_NO_CREATE;
        PendingIntent hSender = PendingIntent.getBroadcast(hContext, 0, hIntent, iFlags);
        
        if (hSender != null)
            hSender.cancel();
    }
    
    
    /**
     * Returns the package's versionName, or "-" if the package lookup throws.
     */
    static public String getVersion(Context hContext)
    {
        String sVersion = "-";
        
        try
        {
            PackageInfo hInfo = hContext.getPackageManager().getPackageInfo(hContext.getPackageName(), 0);
            sVersion = hInfo.versionName;
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
        }
        
        return sVersion;
    }
    

    static public void setAlarm(final long lAlarmTime, final int iAlarmID, final Context hContext)
    {
        Global.init(hContext);
        // Cancels any earlier broadcast first, so at most one pending alarm from this class
        // exists.
        Global.abortPendingAlarm(hContext);

        // The registration runs on a new Timer thread with zero delay, so it happens after this
        // method returns and after the abort above. The alarm is not yet registered when setAlarm
        // returns. The timer ends its thread once the alarm is registered.
        final Timer hTimer = new Timer();
        hTimer.schedule(new TimerTask() {
          @Override
          public void run() {
              Intent hIntent = new Intent(hContext, AlarmReceiver.class);
              // The receiver gets both the alarm id and its trigger time as extras.
              hIntent.putExtra(Constants.ALARMS_ALARM_ID, iAlarmID);
              hIntent.putExtra(Constants.ALARMS_TIME, lAlarmTime);
              // FLAG_CANCEL_CURRENT replaces any matching pending intent, so the receiver sees
              // these new extras rather than stale ones.
              PendingIntent hSender = PendingIntent.getBroadcast(hContext, 0, hIntent, PendingIntent.FLAG_CANCEL_CURRENT);

              // RTC_WAKEUP takes wall-clock millis and wakes the device for delivery;
              // m_hAlarmManager was cached by init in the outer method before this task runs.
              m_hAlarmManager.set(AlarmManager.RTC_WAKEUP, lAlarmTime, hSender);
              
              Calendar hCalendar = Calendar.getInstance();
              hCalendar.setTimeInMillis(lAlarmTime);
              
              // Minutes are not zero-padded, so 7:05 logs as "7:5"; one is added to the month
              // because Calendar months start at 0.
              Log.v(Constants.APP_TAG, "Alarm set for:" + "\n" +
                  hCalendar.get(Calendar.HOUR_OF_DAY) + ":" + hCalendar.get(Calendar.MINUTE) + "\n" + 
                  hCalendar.get(Calendar.DAY_OF_MONTH) + "." + (hCalendar.get(Calendar.MONTH) + 1) + 
                  "." + hCalendar.get(Calendar.YEAR));
              hTimer.cancel();
          }
        }, 0);
    }

    
    /**
     * bOverwriteSetting forces the broadcast even when the show-icon preference is off; the
     * preference defaults to true. Any exception from sending is printed and swallowed.
     */
    static public void setStatusBarIcon(Context hContext, boolean bEnabled, boolean bOverwriteSetting)
    {
        Global.init(hContext);
        
        if (bOverwriteSetting || m_hPreferences.getBoolean(Global.GENERAL_CHECK_SHOW_ICON, true))
        {
            try
            {
                // Broadcasts the ALARM_CHANGED action with an alarmSet boolean extra that carries
                // bEnabled.
                Intent alarmChanged = new Intent("android.intent.action.ALARM_CHANGED");
                alarmChanged.putExtra("alarmSet", bEnabled);
                hContext.sendBroadcast(alarmChanged);
            }
            catch (Exception exc)
            {
                
                exc.printStackTrace();
            }
        }
    }

    
    /**
     * Creates and acquires a lock only when none is held, so repeated calls keep a single lock
     * that one releaseWakeLock ends.
     */
    static public void aquireWakeLock(Context hContext)
    {
        Global.init(hContext);

        if (Global.m_hWakeLock == null)
        {
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, and
            // ON_AFTER_RELEASE keeps it on briefly after release.
            Global.m_hWakeLock = m_hPowerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK | 
                    PowerManager.ON_AFTER_RELEASE, "");
            Global.m_hWakeLock.acquire();
        }
    }
    
    
    /**
     * Does nothing when no lock is held; clearing the field after release lets a later
     * aquireWakeLock create a fresh lock.
     */
    static public void releaseWakeLock()
    {
        if (Global.m_hWakeLock != null)
        {
            Global.m_hWakeLock.release();
            Global.m_hWakeLock = null;
        }
    }
    
    
    /**
     * Reads the next scheduled alarm time through DataAccess and closes it with deinit. It then
     * writes the formatted date and time, or clears the text when no alarm is scheduled.
     */
    static public void updateAlarmOnLockScreen(Context hContext, boolean bOverwriteSetting)
    {
        Global.init(hContext);

        if (bOverwriteSetting || m_hPreferences.getBoolean(Global.GENERAL_CHECK_SHOW_LOCKSCREEN, true))
        {
            DataAccess hData = new DataAccess(hContext);
            // DataAccess is created and released within this call, so no database handle outlives
            // the method.
            Date dtShedule = hData.getSheduledAlarmTime();
            hData.deinit();

            if (dtShedule == null)
                Global.clearAlarmOnLockScreen(hContext, bOverwriteSetting);
            else
                Global.setAlarmOnLockScreen(hContext, Global.getTimeAndDate(dtShedule, hContext));            
        }
    }
    
    
    static public void setAlarmOnLockScreen(Context hContext, String sTime)
    {
        Global.init(hContext);

        if (m_hPreferences.getBoolean(Global.GENERAL_CHECK_SHOW_LOCKSCREEN, true))
        {
            // Writes the text into the system-wide NEXT_ALARM_FORMATTED setting.
            Settings.System.putString(hContext.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, sTime);
        }
    }

    
    static public void clearAlarmOnLockScreen(Context hContext, boolean bOverwriteSetting)
    {
        Global.init(hContext);

        if (bOverwriteSetting || m_hPreferences.getBoolean(Global.GENERAL_CHECK_SHOW_LOCKSCREEN, true))
        {
            // An empty string clears the system next-alarm text.
            Settings.System.putString(hContext.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, "");
        }
    }

    
    /**
     * Inflates the shared toast layout, sets the message and leaves the image view as the layout
     * defines it; the warning and info variants differ only in the image they set.
     */
    static public void showAlarmToast(Context hContext, String sMsg)
    {
        LayoutInflater hInflater = LayoutInflater.from(hContext);
        View hView = hInflater.inflate(R.layout.toast_default, null, false);
        TextView hLabel = (TextView)hView.findViewById(R.id.m_lblToast);
        hLabel.setText(sMsg);
        
        // The toast is built directly with a custom view, shown at the bottom with no offset, for
        // the short duration.
        Toast hToast = new Toast(hContext);
        hToast.setGravity(Gravity.BOTTOM, 0, 0);
        hToast.setDuration(Toast.LENGTH_SHORT);
        hToast.setView(hView);
        hToast.show();
    }
    

    static public void showWarningToast(Context hContext, String sMsg)
    {
        LayoutInflater hInflater = LayoutInflater.from(hContext);
        View hView = hInflater.inflate(R.layout.toast_default, null, false);
        TextView hLabel = (TextView)hView.findViewById(R.id.m_lblToast);
        hLabel.setText(sMsg);
        // Replaces the layout's image with the warning drawable; the rest matches showAlarmToast.
        ImageView hImage = (ImageView)hView.findViewById(R.id.m_imgToast);
        hImage.setImageResource(R.drawable.warning);
        
        Toast hToast = new Toast(hContext);
        hToast.setGravity(Gravity.BOTTOM, 0, 0);
        hToast.setDuration(Toast.LENGTH_SHORT);
        hToast.setView(hView);
        hToast.show();
    }
    

    static public void showInfoToast(Context hContext, String sMsg)
    {
        LayoutInflater hInflater = LayoutInflater.from(hContext);
        View hView = hInflater.inflate(R.layout.toast_default, null, false);
        TextView hLabel = (TextView)hView.findViewById(R.id.m_lblToast);
        hLabel.setText(sMsg);
        // Sets the info drawable instead; otherwise the same as showWarningToast.
        ImageView hImage = (ImageView)hView.findViewById(R.id.m_imgToast);
        hImage.setImageResource(R.drawable.info);
        
        Toast hToast = new Toast(hContext);
        hToast.setGravity(Gravity.BOTTOM, 0, 0);
        hToast.setDuration(Toast.LENGTH_SHORT);
        hToast.setView(hView);
        hToast.show();
    }
    
}

package com.wellenex.wakemeR1;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.TextView;

import com.wellenex.wakemeR1.data.Alarm;
import com.wellenex.wakemeR1.data.DataAccess;
import com.wellenex.wakemeR1.data.Database;
import com.wellenex.wakemeR1.data.Global;
import com.wellenex.wakemeR1.screens.ActivityAlarm;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Timestamp;
import java.util.Calendar;

import media.MediaStoreProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * What every test shares: the app's statics reset (they outlive a test in one run), the media
 * store stand-in registered, and small readers for toasts, alarms and the database.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WakeMeTestCase
{
	protected Application app;

	@Before
	public void setUpHost() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		// Non-final statics of these classes are reset: booleans to false, everything else to
		// null. Any other primitive static would make Field.set throw, so such fields must be
		// boolean or reference types.
		for (Class<?> hClass : new Class<?>[] { Global.class, Database.class, ActivityAlarm.class })
			for (Field hField : hClass.getDeclaredFields())
				if (Modifier.isStatic(hField.getModifiers()) && !Modifier.isFinal(hField.getModifiers()) && !hField.getName().equals("MAX_ALARM_TIME"))
				{
					hField.setAccessible(true);
					hField.set(null, hField.getType() == boolean.class ? (Object) false : null);
				}
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		// Every source reports a duration of 180000 ms (three minutes) and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(hSource -> new ShadowMediaPlayer.MediaInfo(180000, 0));
	}

	protected SharedPreferences prefs()
	{
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	protected String key(int iKey)
	{
		return app.getString(iKey);
	}

	/** Text of the latest of the app's toasts, which all use the toast_default layout. */
	protected String toast()
	{
		// Returns null when no toast was shown. A toast without m_lblToast would throw.
		return ShadowToast.getLatestToast() == null ? null
				: ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.m_lblToast)).getText().toString();
	}

	/** The dismiss that a dialog's button or item click asked for, as the host's window would do it. */
	protected static void close(android.app.Dialog hDialog)
	{
		// Idling first runs the dismiss the click posted. Idling again afterwards runs the dismiss
		// listeners.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		if (hDialog.isShowing())
			hDialog.dismiss();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Whether any of the app's toasts showed this text. */
	protected static boolean toastShown(String sText)
	{
		return ShadowToast.showedCustomToast(sText, R.id.m_lblToast);
	}

	/** Inserts an alarm (no schedule check) and returns its id. */
	protected int addAlarm(String sName, int iHour, int iMinute, int iInterval, boolean bEnabled, boolean bVibrate, int iType, Uri hSound, boolean bShuffle)
	{
		DataAccess hData = new DataAccess(app);
		Alarm hAlarm = new Alarm(0, sName, new Timestamp(2000, 1, 1, iHour, iMinute, 0, 0), iInterval, bVibrate, bEnabled, iType, hSound, null, 0, bShuffle);
		hData.insertAlarm(hAlarm, false);
		android.database.Cursor hCursor = hData.getAlarms();
		// Relies on getAlarms returning the newly inserted row last.
		hCursor.moveToLast();
		int iID = hCursor.getInt(0);
		hCursor.close();
		hData.deinit();
		return iID;
	}

	protected Alarm alarm(int iID)
	{
		DataAccess hData = new DataAccess(app);
		try
		{
			return hData.getAlarm(iID);
		}
		finally
		{
			hData.deinit();
		}
	}

	protected int alarmCount()
	{
		DataAccess hData = new DataAccess(app);
		android.database.Cursor hCursor = hData.getAlarms();
		int iCount = hCursor.getCount();
		hCursor.close();
		hData.deinit();
		return iCount;
	}

	/** Runs SQL on the app's own database, e.g. to put a schedule into the past. */
	protected void sql(String sStatement)
	{
		// Opening the app's own access first makes sure the database file exists. OPEN_READWRITE
		// alone does not create it.
		new DataAccess(app).deinit();
		SQLiteDatabase hDb = SQLiteDatabase.openDatabase(app.getDatabasePath("wakeme.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		hDb.execSQL(sStatement);
		hDb.close();
	}

	/** Global.setAlarm arms on a Timer thread: waits for the alarm it registers. */
	protected ShadowAlarmManager.ScheduledAlarm awaitAlarm() throws InterruptedException
	{
		ShadowAlarmManager hShadow = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Waits at most 200 × 10 ms = 2 s. peek leaves the alarm in place; getNextScheduledAlarm
		// then removes it, or returns null if nothing was armed.
		for (int i = 0; i < 200 && hShadow.peekNextScheduledAlarm() == null; i++)
			Thread.sleep(10);
		return hShadow.getNextScheduledAlarm();
	}

	/** The next time the clock shows iHour:iMinute, as the app schedules it. */
	protected static long nextTime(int iHour, int iMinute, int iDaysLater)
	{
		Calendar hNow = Calendar.getInstance();
		Calendar hTime = (Calendar) hNow.clone();
		hTime.set(Calendar.HOUR_OF_DAY, iHour);
		hTime.set(Calendar.MINUTE, iMinute);
		hTime.set(Calendar.SECOND, 0);
		hTime.set(Calendar.MILLISECOND, 0);
		// A time equal to or before now goes to tomorrow. At 07:15:30, nextTime(7, 15, 0) gives
		// tomorrow's 07:15; at 07:14 it gives today's.
		if (!hTime.after(hNow))
			hTime.add(Calendar.DAY_OF_MONTH, 1);
		hTime.add(Calendar.DAY_OF_MONTH, iDaysLater);
		return hTime.getTimeInMillis();
	}

	protected static Calendar inMinutes(int iMinutes)
	{
		Calendar hTime = Calendar.getInstance();
		hTime.add(Calendar.MINUTE, iMinutes);
		return hTime;
	}

	public Uri addSong(String sTitle, String sArtist)
	{
		ContentValues hValues = new ContentValues();
		hValues.put("title", sTitle);
		hValues.put("artist", sArtist);
		return app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, hValues);
	}

	/** A playlist of the given songs, in this play order. */
	public Uri addPlaylist(String sName, Uri... arrSongs)
	{
		ContentValues hValues = new ContentValues();
		hValues.put("name", sName);
		Uri hPlaylist = app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, hValues);
		// The playlist id is the last segment of the inserted uri.
		long lID = Long.parseLong(hPlaylist.getLastPathSegment());
		for (int i = 0; i < arrSongs.length; i++)
		{
			hValues = new ContentValues();
			hValues.put("audio_id", Long.parseLong(arrSongs[i].getLastPathSegment()));
			// Play order follows the argument order, starting at 0.
			hValues.put("play_order", i);
			app.getContentResolver().insert(MediaStore.Audio.Playlists.Members.getContentUri("external", lID), hValues);
		}
		return hPlaylist;
	}

	/** True when a visible view under hRoot shows exactly this text. */
	protected static boolean shows(android.view.View hRoot, String sText)
	{
		if (hRoot.getVisibility() != android.view.View.VISIBLE)
			return false;
		if (hRoot instanceof TextView && sText.equals(((TextView) hRoot).getText().toString()))
			return true;
		if (hRoot instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) hRoot).getChildCount(); i++)
				if (shows(((android.view.ViewGroup) hRoot).getChildAt(i), sText))
					return true;
		return false;
	}

	@SuppressWarnings("unchecked")
	protected static <T> T field(Object hObject, String sName) throws Exception
	{
		// Only fields declared on the object's own class are found, not inherited ones.
		Field hField = hObject.getClass().getDeclaredField(sName);
		hField.setAccessible(true);
		return (T) hField.get(hObject);
	}
}

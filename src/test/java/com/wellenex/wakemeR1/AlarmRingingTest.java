/*
 * Follows an alarm from arming to ringing. armDueAlarm writes a schedule for the current minute
 * and lets DataAccess arm it, fire sends the armed PendingIntent to AlarmReceiver and returns the
 * service intent it started, and ring builds ServiceAlarm from that intent. Tests then check the
 * receiver's guards, how the sound is chosen and faded in, snooze and dismiss through the service
 * binder, and ActivityAlarm bound to the same running service through screen. Private fields are
 * read with field() so timers and runners can be stepped by hand instead of waited for.
 */
package com.wellenex.wakemeR1;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.wellenex.wakemeR1.data.Alarm;
import com.wellenex.wakemeR1.data.DataAccess;
import com.wellenex.wakemeR1.receiver.AlarmReceiver;
import com.wellenex.wakemeR1.screens.ActivityAlarm;
import com.wellenex.wakemeR1.services.ServiceAlarm;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J9 alarm goes off, J10 ringing, J11 alarm screen. */
public class AlarmRingingTest extends WakeMeTestCase
{
	/** An alarm due at this very minute, armed by the app's own scheduling. */
	private ShadowAlarmManager.ScheduledAlarm armDueAlarm(int iID) throws Exception
	{
		// Seconds are forced to 00, so the schedule falls on the start of the current minute.
		String sNow = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(new java.util.Date());
		// A CASE with no ELSE yields NULL, so every row but iID loses its schedule and State is
		// reset to 0 on all rows.
		sql("UPDATE Alarms SET State=0, Shedule=CASE _id WHEN " + iID + " THEN '" + sNow + "' END");
		DataAccess hData = new DataAccess(app);
		hData.checkAlarmShedule(true);
		// The DataAccess instance is released once it has armed the alarm.
		hData.deinit();
		return awaitAlarm();
	}

	private int addNow(String sName, int iInterval, boolean bVibrate, int iType, Uri hSound, boolean bShuffle)
	{
		Calendar hNow = Calendar.getInstance();
		// The alarm is enabled and due at the current hour and minute.
		return addAlarm(sName, hNow.get(Calendar.HOUR_OF_DAY), hNow.get(Calendar.MINUTE), iInterval, true, bVibrate, iType, hSound, bShuffle);
	}

	/** Fires the PendingIntent that scheduling armed, and returns the service intent it started. */
	private Intent fire(ShadowAlarmManager.ScheduledAlarm hAlarm) throws Exception
	{
		hAlarm.operation.send();
		// send only queues the broadcast; running the main looper lets AlarmReceiver handle it
		// before the started service is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Null when the receiver started no service, which the guard tests rely on.
		return shadowOf(app).getNextStartedService();
	}

	private ServiceController<ServiceAlarm> ring(int iID) throws Exception
	{
		Intent hStart = fire(armDueAlarm(iID));
		// Start flags 0 and start id 1, as for a first start.
		return Robolectric.buildService(ServiceAlarm.class, hStart).create().startCommand(0, 1);
	}

	private static ShadowMediaPlayer player(ServiceAlarm hService) throws Exception
	{
		return shadowOf((MediaPlayer) field(hService, "m_hPlayer"));
	}

	private ServiceAlarm.AlarmServiceBinder binder(ServiceController<ServiceAlarm> hService)
	{
		// The binder is what the alarm screen uses; stop(true) snoozes and stop(false) dismisses.
		return (ServiceAlarm.AlarmServiceBinder) hService.get().onBind(new Intent(app, ServiceAlarm.class));
	}

	@Test
	public void freshAlarmStartsTheServiceAndTheAlarmScreen() throws Exception
	{
		int iID = addNow("Work", Alarm.SINGLE_SHOT, false, 0, null, false);
		Intent hService = fire(armDueAlarm(iID));
		assertEquals(ServiceAlarm.class.getName(), hService.getComponent().getClassName());
		assertEquals(iID, hService.getIntExtra("_id", 0));
		// Besides the service, the receiver starts the alarm screen with the same id.
		Intent hScreen = shadowOf(app).getNextStartedActivity();
		assertEquals(ActivityAlarm.class.getName(), hScreen.getComponent().getClassName());
		assertEquals(iID, hScreen.getIntExtra("_id", 0));
	}

	@Test
	public void alarmsOffOrACallGiveAToastAndTheScheduleMovesOn() throws Exception
	{
		int iID = addNow("Work", Alarm.WEEKDAY | Alarm.WEEKEND, false, 0, null, false);
		// The alarm is due this minute, so a daily alarm's next occurrence is the same time
		// tomorrow.
		long lTomorrow = nextTime(alarm(iID).getHour(), alarm(iID).getMinute(), 0);
		prefs().edit().putBoolean("ALARM_ENABLED", false).commit();
		ShadowAlarmManager.ScheduledAlarm hArmed = armDueAlarm(iID);
		// With alarms switched off the receiver starts no service, shows MessageIgnoredAlarm with
		// the name in brackets, and still moves the schedule on and arms it.
		assertNull(fire(hArmed));
		assertTrue(toastShown(app.getString(R.string.MessageIgnoredAlarm, " (Work)")));
		assertEquals(lTomorrow, alarm(iID).getShedule().getTime());
		assertEquals(lTomorrow, awaitAlarm().triggerAtTime);

		prefs().edit().putBoolean("ALARM_ENABLED", true).commit();
		// A ringing phone call suppresses the alarm with MessageSuppressedAlarm instead.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertNull(fire(armDueAlarm(iID)));
		assertTrue(toastShown(app.getString(R.string.MessageSuppressedAlarm, " (Work)")));
	}

	@Test
	public void alarmOlderThanHalfAnHourOrARestartWithoutIntentDoesNothing()
	{
		int iID = addNow("", Alarm.SINGLE_SHOT, false, 0, null, false);
		// A due time 31 minutes back is just past the half-hour limit.
		Intent hStale = new Intent(app, AlarmReceiver.class).putExtra("_id", iID).putExtra("Time", System.currentTimeMillis() - 31 * 60000L);
		app.sendBroadcast(hStale);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(toast());
		// The receiver takes a wake lock and must not keep holding it after ignoring the alarm.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		ServiceAlarm hService = Robolectric.buildService(ServiceAlarm.class).create().get();
		// A null intent is what a restarted service receives; without an alarm to ring the service
		// stops itself.
		hService.onStartCommand(null, 0, 1);
		assertTrue(shadowOf(hService).isStoppedBySelf());
	}

	@Test
	public void ringtoneFadesInToTheMaxVolumeAndVibrates() throws Exception
	{
		// The maximum volume is stored as a string, as list preferences save their values.
		prefs().edit().putString(key(R.string.GENERAL_LIST_MAX_VOLUME), "0.5").commit();
		Uri hTone = addSong("Bell", "Phone");
		ServiceAlarm hService = ring(addNow("", Alarm.SINGLE_SHOT, true, Alarm.NOTIFICATION_RINGTONE, hTone, false)).get();
		assertEquals(DataSource.toDataSource(app, hTone), player(hService).getDataSource());
		assertTrue(player(hService).isReallyPlaying());
		// The player starts silent, then fades in.
		assertEquals(0.0f, player(hService).getLeftVolume(), 0.0f);
		assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

		Runnable hStep = field(hService, "m_hVolumeUpdateRunner");
		hStep.run();
		// One step raises the volume by a 120th of the maximum: 0.5 / 120.
		assertEquals(0.5f / 120, player(hService).getLeftVolume(), 1e-6f);
		for (int i = 0; i < 130; i++)
			hStep.run();
		// 131 steps in all go past the 120 needed, yet the volume stays at the 0.5 maximum and the
		// timer is dropped, so the fade has ended.
		assertEquals(0.5f, player(hService).getLeftVolume(), 0.0f);
		assertNull(field(hService, "m_hVolumeUpdateTimer"));
	}

	@Test
	public void songsAndPlaylistsPlayFromTheMediaStoreAndAFailingSourceFallsBack() throws Exception
	{
		Uri hFirst = addSong("One", "A"), hSecond = addSong("Two", "B");
		Uri hList = addPlaylist("Morning", hSecond, hFirst);
		// Position 1 of the playlist (Two, One) is One, which is what plays.
		prefs().edit().putInt("LAST_ALARM_PLAYLIST_POSITION", 1).commit();
		ServiceAlarm hService = ring(addNow("", Alarm.SINGLE_SHOT, false, Alarm.NOTIFICATION_PLAYLIST, hList, false)).get();
		assertEquals(DataSource.toDataSource(app, hFirst), player(hService).getDataSource());
		// a second alarm reaching the ringing service plays its own playlist
		hService.onStartCommand(fire(armDueAlarm(addNow("", Alarm.SINGLE_SHOT, false, Alarm.NOTIFICATION_PLAYLIST, addPlaylist("Evening", hSecond), false))), 0, 2);
		assertEquals(DataSource.toDataSource(app, hSecond), player(hService).getDataSource());
		// The service is destroyed before the next ring so its player is released.
		hService.onDestroy();

		hService = ring(addNow("", Alarm.SINGLE_SHOT, false, Alarm.NOTIFICATION_SONG, null, true)).get();
		DataSource hPlayed = player(hService).getDataSource();
		// Shuffle with no song set picks from the media store, so either song is accepted.
		assertTrue(hPlayed.equals(DataSource.toDataSource(app, hFirst)) || hPlayed.equals(DataSource.toDataSource(app, hSecond)));
		hService.onDestroy();

		Uri hBroken = addSong("Broken", "C");
		// The player now throws on the broken song, so the service falls back to the default
		// ringtone.
		ShadowMediaPlayer.addException(DataSource.toDataSource(app, hBroken), new IOException("unreadable"));
		hService = ring(addNow("", Alarm.SINGLE_SHOT, false, Alarm.NOTIFICATION_SONG, hBroken, false)).get();
		assertEquals(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI), player(hService).getDataSource());
	}

	@Test
	public void snoozeRearmsAndSavesTheNextPlaylistPosition() throws Exception
	{
		Uri hFirst = addSong("One", "A"), hSecond = addSong("Two", "B");
		int iID = addNow("", Alarm.SINGLE_SHOT, false, Alarm.NOTIFICATION_PLAYLIST, addPlaylist("Morning", hFirst, hSecond), false);
		prefs().edit().putString(key(R.string.GENERAL_LIST_SNOOZE), "5").commit();
		ServiceController<ServiceAlarm> hService = ring(iID);
		long lBefore = System.currentTimeMillis();
		// stop(true) snoozes: it shows the snooze toast, saves the next playlist position (0 to 1)
		// and arms the alarm again.
		binder(hService).stop(true);
		assertEquals(app.getString(R.string.CaptionSnoozeDuration, 5), toast());
		assertEquals(1, prefs().getInt("LAST_ALARM_PLAYLIST_POSITION", -1));
		long lSnooze = awaitAlarm().triggerAtTime - lBefore;
		// The new trigger is 5 minutes after lBefore, allowing up to 2 seconds for the time the
		// call took.
		assertTrue(lSnooze >= 5 * 60000L && lSnooze < 5 * 60000L + 2000L);
		assertTrue(shadowOf(hService.get()).isStoppedBySelf());
	}

	@Test
	public void dismissDeletesASingleShotMovesARepeatingOneOnAndWarnsOfMissedAlarms() throws Exception
	{
		int iDaily = addNow("", Alarm.WEEKDAY | Alarm.WEEKEND, false, 0, null, false);
		ServiceController<ServiceAlarm> hService = ring(iDaily);
		binder(hService).stop(false);
		// Dismissing a daily alarm moves its schedule to the next occurrence and arms that.
		assertEquals(nextTime(alarm(iDaily).getHour(), alarm(iDaily).getMinute(), 0), alarm(iDaily).getShedule().getTime());
		assertEquals(alarm(iDaily).getShedule().getTime(), awaitAlarm().triggerAtTime);

		int iOnce = addNow("", Alarm.SINGLE_SHOT, false, 0, null, false);
		hService = ring(iOnce);
		// The daily alarm's schedule is moved into the past, so dismissing the single shot warns
		// of a missed alarm.
		sql("UPDATE Alarms SET Shedule='2000-01-01 07:00:00' WHERE _id=" + iDaily);
		binder(hService).stop(false);
		// Three rows remain: the two presets and the daily alarm, as the dismissed single shot was
		// deleted.
		assertEquals(3, alarmCount());
		assertEquals(app.getString(R.string.WarningAlarmsMissedSingle), toast());
	}

	/** The alarm screen, bound to the service that AlarmReceiver started. */
	private ActivityController<ActivityAlarm> screen(ServiceController<ServiceAlarm> hService, int iID)
	{
		// Binding to ServiceAlarm now returns the running service's binder, so the screen talks to
		// that very service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceAlarm.class), binder(hService));
		Intent hIntent = new Intent(app, ActivityAlarm.class).putExtra("_id", iID);
		ActivityController<ActivityAlarm> hScreen = Robolectric.buildActivity(ActivityAlarm.class, hIntent).setup();
		// Running the looper delivers the service connection to the screen.
		shadowOf(Looper.getMainLooper()).idle();
		return hScreen;
	}

	@Test
	public void screenGreetsAndTwoTapsDismiss() throws Exception
	{
		int iID = addNow("", Alarm.SINGLE_SHOT, false, 0, null, false);
		ActivityController<ActivityAlarm> hScreen = screen(ring(iID), iID);
		Activity hAlarm = hScreen.get();
		int iHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// The greeting follows the hour: before 12 Greeting1, before 18 Greeting2, otherwise
		// Greeting3; at 14 o'clock it is Greeting2.
		int iGreeting = iHour < 12 ? R.string.CaptionGreeting1 : iHour < 18 ? R.string.CaptionGreeting2 : R.string.CaptionGreeting3;
		assertEquals(app.getString(iGreeting), ((TextView) hAlarm.findViewById(R.id.m_lblGreeting)).getText().toString());
		assertEquals(View.GONE, hAlarm.findViewById(R.id.m_lblAlarmName).getVisibility());
		assertEquals(View.GONE, hAlarm.findViewById(R.id.m_lblAlarmMissed).getVisibility());

		Button hDismiss = hAlarm.findViewById(R.id.m_btnDismiss);
		hDismiss.performClick();
		// The first tap only changes the caption to CaptionDismiss2; the second finishes the
		// screen.
		assertEquals(app.getString(R.string.CaptionDismiss2), hDismiss.getText().toString());
		assertFalse(hAlarm.isFinishing());
		hDismiss.performClick();
		assertTrue(hAlarm.isFinishing());
		hScreen.pause().stop().destroy();
		// Two rows remain, the presets, so dismissing deleted the single shot.
		assertEquals(2, alarmCount());
	}

	@Test
	public void backOrATiltSnoozesAndTheTimeoutSilences() throws Exception
	{
		int iID = addNow("Work", Alarm.SINGLE_SHOT, false, 0, null, false);
		ActivityController<ActivityAlarm> hScreen = screen(ring(iID), iID);
		assertEquals("Work", ((TextView) hScreen.get().findViewById(R.id.m_lblAlarmName)).getText().toString());
		hScreen.get().onBackPressed();
		hScreen.pause().stop().destroy();
		// No snooze length is stored, so the back key snoozes for 10 minutes.
		assertEquals(app.getString(R.string.CaptionSnoozeDuration, 10), toast());
		assertTrue(awaitAlarm().triggerAtTime > System.currentTimeMillis() + 9 * 60000L);

		SensorManager hSensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// The orientation sensor is added before the service and screen start, so the screen finds
		// it when it registers.
		Sensor hOrientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(hSensors).addSensor(hOrientation);
		ServiceController<ServiceAlarm> hService = ring(iID);
		hScreen = screen(hService, iID);
		shadowOf(hSensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(hOrientation).setTimestamp(1).setValues(new float[] { 10f, 5f, 3f }).build());
		shadowOf(hSensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(hOrientation).setTimestamp(2).setValues(new float[] { 10f, 100f, 3f }).build());
		// A tilt from 5 to 100 on the second value leaves the screen open.
		assertFalse(hScreen.get().isFinishing());

		((Runnable) field(hScreen.get(), "m_hTimeoutRunner")).run();
		TextView hMissed = hScreen.get().findViewById(R.id.m_lblAlarmMissed);
		assertEquals(View.VISIBLE, hMissed.getVisibility());
		assertEquals(app.getString(R.string.MessageMissedAlarm), hMissed.getText().toString());
		assertFalse(player(hService.get()).isReallyPlaying());

		shadowOf(hSensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(hOrientation).setTimestamp(3).setValues(new float[] { 10f, 175f, 3f }).build());
		// A tilt to 175 on the same value finishes the screen.
		assertTrue(hScreen.get().isFinishing());
	}
}

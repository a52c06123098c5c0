/*
 * Robolectric tests of start-up, the main screen and switching alarms on and off. launch() builds
 * ActivityLaunch, asserts that it finishes, and follows the activity it started. It returns a
 * built ActivityMain, or null if the launcher chose another screen. Preferences and the database
 * persist across launches within one test, which lets a test launch twice, for example to check
 * that the introduction appears only once.
 */
package com.wellenex.wakemeR1;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.ImageButton;

import com.wellenex.wakemeR1.data.Alarm;
import com.wellenex.wakemeR1.screens.ActivityFullscreen;
import com.wellenex.wakemeR1.screens.ActivityLaunch;
import com.wellenex.wakemeR1.screens.ActivityMain;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1 launch, J2 main screen, J3 alarms on/off. */
public class MainScreenTest extends WakeMeTestCase
{
	private Activity launch()
	{
		Activity hLaunch = Robolectric.buildActivity(ActivityLaunch.class).setup().get();
		// The launcher is expected to forward and finish at once.
		assertTrue(hLaunch.isFinishing());
		Intent hNext = shadowOf(hLaunch).getNextStartedActivity();
		// Null when the launcher started a different screen, such as the fullscreen one.
		return hNext.getComponent().getClassName().equals(ActivityMain.class.getName())
				? Robolectric.buildActivity(ActivityMain.class, hNext).setup().get() : null;
	}

	@Test
	public void launchOpensMainOrFullscreen()
	{
		assertNotNull(launch());
		// With the fullscreen option on, the launcher is expected to start ActivityFullscreen
		// instead of the main screen.
		prefs().edit().putBoolean(key(R.string.GENERAL_CHECK_FULLSCREEN), true).commit();
		Activity hLaunch = Robolectric.buildActivity(ActivityLaunch.class).setup().get();
		assertEquals(ActivityFullscreen.class.getName(), shadowOf(hLaunch).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void introductionOnlyOnTheVeryFirstStart()
	{
		launch();
		Dialog hIntro = ShadowDialog.getLatestDialog();
		assertTrue(hIntro.isShowing());
		assertTrue(shows(hIntro.getWindow().getDecorView(), app.getString(R.string.CaptionIntroductionTitle)));
		hIntro.dismiss();
		launch();
		// The second launch opens no new dialog, so the latest dialog is still the dismissed
		// introduction.
		assertEquals(hIntro, ShadowDialog.getLatestDialog());
	}

	@Test
	public void newVersionRefreshesTheScheduleSilently() throws Exception
	{
		int iID = addAlarm("", 7, 15, Alarm.SINGLE_SHOT, true, true, 0, null, false);
		// A stored older version makes this launch take the upgrade path: the alarm is expected to
		// be rescheduled for 7:15, the version rewritten to "1.0", and no toast shown.
		prefs().edit().putString(key(R.string.WAKEME_VERSION), "0.9").commit();
		launch();
		assertEquals(nextTime(7, 15, 0), awaitAlarm().triggerAtTime);
		assertEquals(Alarm.STATE_SHEDULED, alarm(iID).getState());
		assertEquals("1.0", prefs().getString(key(R.string.WAKEME_VERSION), ""));
		assertNull(toast());
	}

	@Test
	public void alarmButtonFlipsAlarmsOnAndOff() throws Exception
	{
		addAlarm("", 7, 15, Alarm.SINGLE_SHOT, true, true, 0, null, false);
		Activity hMain = launch();
		ImageButton hButton = hMain.findViewById(R.id.m_btnAlarmActive);
		assertEquals(R.drawable.alarm_enable, shadowOf(hButton.getDrawable()).getCreatedFromResId());

		hButton.performClick();
		assertFalse(prefs().getBoolean("ALARM_ENABLED", true));
		assertEquals(R.drawable.alarm_disable, shadowOf(hButton.getDrawable()).getCreatedFromResId());
		assertEquals(app.getString(R.string.NotificationAlarmDisabled), toast());
		// Other broadcasts may follow, so the newest ALARM_CHANGED is searched for rather than
		// taking the last intent.
		assertFalse(lastAlarmChanged().getBooleanExtra("alarmSet", true));

		// Clearing the lock-screen text first proves that switching alarms back on writes "07:15"
		// again.
		Settings.System.putString(app.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, "");
		hButton.performClick();
		assertTrue(prefs().getBoolean("ALARM_ENABLED", false));
		assertEquals(R.drawable.alarm_enable, shadowOf(hButton.getDrawable()).getCreatedFromResId());
		assertEquals(app.getString(R.string.NotificationAlarmEnabled), toast());
		assertTrue(lastAlarmChanged().getBooleanExtra("alarmSet", false));
		assertTrue(Settings.System.getString(app.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED).endsWith("07:15"));
	}

	private Intent lastAlarmChanged()
	{
		// Scans every broadcast and keeps the last ALARM_CHANGED; the result is null if none was
		// sent.
		Intent hLast = null;
		for (Intent hIntent : shadowOf(app).getBroadcastIntents())
			if ("android.intent.action.ALARM_CHANGED".equals(hIntent.getAction()))
				hLast = hIntent;
		return hLast;
	}
}

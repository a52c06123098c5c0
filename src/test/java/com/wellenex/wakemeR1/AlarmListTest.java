/*
 * Opens the alarm list the way a user reaches it, through the main screen's alarm-settings button,
 * then checks how rows render, the clock label, adding and removing alarms through menus, arming
 * from the row's check box, and editing through a row tap. row builds a new row view from the
 * list's adapter each time, so every assertion reads what binding produces from the database at
 * that moment. The two preset alarms take rows 0 and 1, so alarms a test adds start at row 2.
 * addAlarm's arguments are name, hour, minute, days, enabled, vibrate, notification type, sound
 * and shuffle.
 */
package com.wellenex.wakemeR1;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.wellenex.wakemeR1.data.Alarm;
import com.wellenex.wakemeR1.receiver.AlarmReceiver;
import com.wellenex.wakemeR1.screens.ActivityAlarmList;
import com.wellenex.wakemeR1.screens.ActivityMain;
import com.wellenex.wakemeR1.screens.PreferenceActivityAlarm;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J4 alarm list, J5 add / remove, J6 enable from the list. */
public class AlarmListTest extends WakeMeTestCase
{
	/** ActivityLaunch -> ActivityMain -> its alarm-settings button -> ActivityAlarmList. */
	private ActivityController<ActivityAlarmList> openList()
	{
		// setup() runs the main screen through create, start and resume so its button exists and
		// handles clicks.
		Activity hMain = Robolectric.buildActivity(ActivityMain.class).setup().get();
		hMain.findViewById(R.id.m_btnAlarmSettings).performClick();
		Intent hIntent = shadowOf(hMain).getNextStartedActivity();
		assertEquals(ActivityAlarmList.class.getName(), hIntent.getComponent().getClassName());
		// The list is built from the very intent the main screen started, so any extras it carries
		// reach the list.
		return Robolectric.buildActivity(ActivityAlarmList.class, hIntent).setup();
	}

	private static View row(Activity hList, int iPosition)
	{
		ListView hView = hList.findViewById(R.id.m_lstAlarms);
		// A null convertView makes the adapter inflate and bind a new row, so nothing stale from
		// an earlier call is read.
		return hView.getAdapter().getView(iPosition, null, hView);
	}

	private static String text(View hRow, int iID)
	{
		return ((TextView) hRow.findViewById(iID)).getText().toString();
	}

	private static int icon(View hRow)
	{
		// The icon is compared by the resource id its drawable was created from.
		return shadowOf(((ImageView) hRow.findViewById(R.id.m_imgNotification)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void rowsShowTimeNameIntervalSoundAndWarning()
	{
		// Row 2: enabled, no vibration and no sound, which gives the disabled icon and the warning
		// frame.
		addAlarm("Work", 6, 30, Alarm.MONDAY | Alarm.WEDNESDAY, true, false, Alarm.NOTIFICATION_DISABLED, null, false);
		addAlarm("", 21, 5, Alarm.WEEKDAY | Alarm.WEEKEND, true, true, Alarm.NOTIFICATION_DISABLED, null, false);
		// Row 4: not enabled, song type and shuffle, so it shows the song icon and the shuffle
		// status.
		addAlarm("", 22, 0, Alarm.SINGLE_SHOT, false, false, Alarm.NOTIFICATION_SONG, null, true);
		Activity hList = openList().get();

		// the two preset alarms of a new database come first
		View hPreset = row(hList, 0);
		assertEquals("08:00", text(hPreset, R.id.m_lblTime));
		assertEquals("Weekdays", text(hPreset, R.id.m_lblInterval));
		assertEquals(R.drawable.playlist_small, icon(hPreset));
		assertEquals(app.getString(R.string.NotificationStatusNoPlaylist), text(hPreset, R.id.m_lblNotification));
		assertEquals("Weekend", text(row(hList, 1), R.id.m_lblInterval));
		assertEquals(app.getString(R.string.NotificationStatusNoSong), text(row(hList, 1), R.id.m_lblNotification));

		View hWork = row(hList, 2);
		assertEquals("06:30", text(hWork, R.id.m_lblTime));
		assertEquals("Work", text(hWork, R.id.m_lblName));
		assertEquals(View.VISIBLE, hWork.findViewById(R.id.m_frmAlarmName).getVisibility());
		assertEquals("Mon, Wed", text(hWork, R.id.m_lblInterval));
		assertEquals(R.drawable.disabled_small, icon(hWork));
		assertEquals(View.VISIBLE, hWork.findViewById(R.id.m_frmWarning).getVisibility());
		assertTrue(((CheckBox) hWork.findViewById(R.id.m_chkEnabled)).isChecked());

		View hVibrate = row(hList, 3);
		// The name frame is hidden when the name is empty.
		assertEquals(View.GONE, hVibrate.findViewById(R.id.m_frmAlarmName).getVisibility());
		assertEquals("Every day", text(hVibrate, R.id.m_lblInterval));
		assertEquals(R.drawable.vibrate_small, icon(hVibrate));
		assertEquals(app.getString(R.string.NotificationStatusVibrationOnly), text(hVibrate, R.id.m_lblNotification));
		assertEquals(View.GONE, hVibrate.findViewById(R.id.m_frmWarning).getVisibility());

		View hShuffle = row(hList, 4);
		assertEquals("Once", text(hShuffle, R.id.m_lblInterval));
		assertEquals(R.drawable.song_small, icon(hShuffle));
		assertEquals(app.getString(R.string.NotificationStatusShuffle), text(hShuffle, R.id.m_lblNotification));
		assertEquals(View.GONE, hShuffle.findViewById(R.id.m_frmWarning).getVisibility());

		// Rows bound after the 24-hour setting is turned off use 12-hour time: 6:30 gives "06:30
		// AM", and 21:05 becomes 9:05, padded to "09:05 PM".
		prefs().edit().putBoolean(key(R.string.GENERAL_CHECK_24FORMAT), false).commit();
		assertEquals("06:30 AM", text(row(hList, 2), R.id.m_lblTime));
		assertEquals("09:05 PM", text(row(hList, 3), R.id.m_lblTime));
	}

	@Test
	public void clockLabelFollowsTimeTick()
	{
		Activity hList = openList().get();
		TextView hClock = hList.findViewById(R.id.m_lblTimeAndDate);
		// With the default 24-hour format the label carries no AM or PM suffix.
		assertFalse(hClock.getText().toString().matches(".*[AP]M"));
		prefs().edit().putBoolean(key(R.string.GENERAL_CHECK_24FORMAT), false).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		// The broadcast is only delivered once the main looper runs, and only then does the label
		// refresh.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(hClock.getText().toString().matches(".*[AP]M"));
	}

	@Test
	public void menuAddsAnAlarmAtTheCurrentHourAndRemoveDeletesTheRow()
	{
		ActivityController<ActivityAlarmList> hController = openList();
		ActivityAlarmList hList = hController.get();
		int iHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// Menu item 1 adds an alarm; it gets id 3 after the two presets, the current hour and
		// minute 0.
		shadowOf(hList).clickMenuItem(1);
		assertEquals(3, alarmCount());
		Alarm hAdded = alarm(3);
		assertEquals(iHour, hAdded.getHour());
		assertEquals(0, hAdded.getMinute());
		assertEquals(3, ((ListView) hList.findViewById(R.id.m_lstAlarms)).getAdapter().getCount());

		// the row's context menu names the alarm by its id
		hList.onContextItemSelected(new RoboMenuItem(1));
		// Context item 1 removes alarm 1, so the first remaining row is alarm 2.
		assertEquals(2, alarmCount());
		ListView hView = hList.findViewById(R.id.m_lstAlarms);
		assertEquals(2, hView.getAdapter().getCount());
		assertEquals(2, hView.getAdapter().getItemId(0));

		// the menu's remove takes the selected row
		hView.setSelection(1);
		// With rows for alarms 2 and 3, selection 1 is alarm 3; menu item 2 removes it and leaves
		// alarm 2.
		shadowOf(hList).clickMenuItem(2);
		assertEquals(1, alarmCount());
		assertEquals(2, hView.getAdapter().getItemId(0));
	}

	@Test
	public void checkBoxArmsTheAlarmAndUncheckingTheOnlyOneCancels() throws Exception
	{
		// 90 minutes ahead makes the toast read 1 hour and about 30 minutes; the pattern allows 28
		// to 30 for the seconds already passed within the minute.
		Calendar hTime = inMinutes(90);
		int iID = addAlarm("", hTime.get(Calendar.HOUR_OF_DAY), hTime.get(Calendar.MINUTE), Alarm.SINGLE_SHOT, false, true, 0, null, false);
		Activity hList = openList().get();
		// Row 2 is the alarm just added, after the two presets.
		CheckBox hBox = row(hList, 2).findViewById(R.id.m_chkEnabled);

		hBox.performClick();
		assertTrue(alarm(iID).getEnabled());
		assertEquals(Alarm.STATE_SHEDULED, alarm(iID).getState());
		ShadowAlarmManager.ScheduledAlarm hArmed = awaitAlarm();
		assertEquals(android.app.AlarmManager.RTC_WAKEUP, hArmed.type);
		assertEquals(nextTime(hTime.get(Calendar.HOUR_OF_DAY), hTime.get(Calendar.MINUTE), 0), hArmed.triggerAtTime);
		Intent hFired = shadowOf(hArmed.operation).getSavedIntent();
		assertEquals(iID, hFired.getIntExtra("_id", 0));
		// The broadcast carries the alarm id and its due time; the receiver compares that time
		// with the clock to drop stale alarms.
		assertEquals(hArmed.triggerAtTime, hFired.getLongExtra("Time", 0));
		assertTrue(toast().matches("Next alarm in 1 hour and (2[89]|30) minutes"));
		// a row bound again reads the saved state
		assertTrue(((CheckBox) row(hList, 2).findViewById(R.id.m_chkEnabled)).isChecked());

		hBox.performClick();
		assertFalse(alarm(iID).getEnabled());
		// FLAG_NO_CREATE returns null when no matching PendingIntent exists, so null shows that
		// unchecking the only enabled alarm cancelled it.
		assertNull(PendingIntent.getBroadcast(app, 0, new Intent(app, AlarmReceiver.class), PendingIntent.FLAG_NO_CREATE));
	}

	@Test
	public void tappingARowEditsItAndAnOkResultRequeries()
	{
		Activity hList = openList().get();
		// Row 1 is the second preset, so the editor is started with id 2.
		row(hList, 1).findViewById(R.id.m_frmAlarm).performClick();
		Intent hEdit = shadowOf(hList).getNextStartedActivityForResult().intent;
		assertEquals(PreferenceActivityAlarm.class.getName(), hEdit.getComponent().getClassName());
		assertEquals(2, hEdit.getIntExtra("_id", 0));

		sql("UPDATE Alarms SET Name='Weekend' WHERE _id=2");
		// The name is changed behind the list's back; only the requery on RESULT_OK makes the
		// rebound row show it.
		shadowOf(hList).receiveResult(hEdit, Activity.RESULT_OK, null);
		assertEquals("Weekend", text(row(hList, 1), R.id.m_lblName));
	}
}

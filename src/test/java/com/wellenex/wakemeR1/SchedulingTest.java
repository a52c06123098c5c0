/*
 * Tests of how alarms are scheduled, and of rescheduling after boot or a clock change. alarmAt
 * builds an alarm from only the hour and minute of a Calendar, and todayBit maps a Calendar's
 * weekday to the app's day bit. Expected times come from nextTime and inMinutes, both relative to
 * the current clock. Some cases therefore branch on whether a time offset crosses midnight.
 */
package com.wellenex.wakemeR1;

import android.content.Intent;
import android.os.Looper;

import com.wellenex.wakemeR1.data.Alarm;
import com.wellenex.wakemeR1.data.DataAccess;

import org.junit.Test;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J8 scheduling and J12 boot / clock change. */
public class SchedulingTest extends WakeMeTestCase
{
	private static Alarm alarmAt(Calendar hTime, int iInterval, boolean bEnabled)
	{
		// Only HOUR_OF_DAY and MINUTE are taken from hTime; the date fields of the Timestamp are
		// fixed and the seconds are zero.
		return new Alarm(0, "", new Timestamp(2000, 1, 1, hTime.get(Calendar.HOUR_OF_DAY), hTime.get(Calendar.MINUTE), 0, 0), iInterval, false, bEnabled, 0, null, null, 0, false);
	}

	private static int todayBit(Calendar hDay)
	{
		// DAY_OF_WEEK runs Sunday=1 to Saturday=7, and (d+5)%7 maps it to a Monday-first index:
		// Monday 2 to 0, Saturday 7 to 5, Sunday 1 to 6.
		return Alarm.Index2Day((hDay.get(Calendar.DAY_OF_WEEK) + 5) % 7);
	}

	@Test
	public void nextScheduleOfSingleShotsAndDaySets()
	{
		Calendar hAhead = inMinutes(30), hPast = inMinutes(-30);
		assertEquals(nextTime(hAhead.get(Calendar.HOUR_OF_DAY), hAhead.get(Calendar.MINUTE), 0), alarmAt(hAhead, Alarm.SINGLE_SHOT, true).getShedule().getTime());
		// An alarm 30 minutes in the past is expected the next day; an alarm 30 minutes ahead is
		// expected today, unless that crosses midnight.
		assertEquals(nextTime(hPast.get(Calendar.HOUR_OF_DAY), hPast.get(Calendar.MINUTE), 0), alarmAt(hPast, Alarm.SINGLE_SHOT, true).getShedule().getTime());
		// A disabled alarm has no schedule at all.
		assertNull(alarmAt(hAhead, Alarm.SINGLE_SHOT, false).getShedule());

		// only today's weekday, at this very minute: today is over, so a week later
		Calendar hNow = Calendar.getInstance();
		Calendar hExpected = (Calendar) hNow.clone();
		// The alarm is at this whole minute, which is not after now, so the expected time is seven
		// days on.
		hExpected.set(Calendar.SECOND, 0);
		hExpected.set(Calendar.MILLISECOND, 0);
		hExpected.add(Calendar.DAY_OF_MONTH, 7);
		assertEquals(hExpected.getTimeInMillis(), alarmAt(hNow, todayBit(hNow), true).getShedule().getTime());

		// today's weekday left out: the next day of the set that comes
		Calendar hTomorrow = inMinutes(24 * 60);
		// The alarm runs only on tomorrow's weekday. If hAhead is still today, one day is added;
		// if it is already past midnight, nextTime has moved it into tomorrow. For example, at
		// 23:50 hAhead is 00:20 tomorrow, and nothing is added.
		assertEquals(nextTime(hAhead.get(Calendar.HOUR_OF_DAY), hAhead.get(Calendar.MINUTE), 0) + (hAhead.get(Calendar.DAY_OF_MONTH) == hNow.get(Calendar.DAY_OF_MONTH) ? 86400000L : 0),
				alarmAt(hAhead, todayBit(hTomorrow), true).getShedule().getTime());
	}

	@Test
	public void daySetRules()
	{
		// Monday-first arrays: Monday is index 0, Saturday 5, Sunday 6.
		assertArrayEquals(new boolean[] { true, false, false, false, false, true, false }, Alarm.getArrayFromInterval(Alarm.MONDAY | Alarm.SATURDAY));
		assertArrayEquals(new boolean[] { false, false, false, false, false, false, true }, Alarm.getArrayFromInterval(Alarm.SUNDAY));
		assertEquals(Alarm.MONDAY | Alarm.SUNDAY, Alarm.setDayOnInterval(Alarm.MONDAY, true, 6));
		// Index 0 switched off removes Monday and keeps Sunday.
		assertEquals(Alarm.SUNDAY, Alarm.setDayOnInterval(Alarm.MONDAY | Alarm.SUNDAY, false, 0));
		assertEquals("Tue, Thu, Sun", Alarm.getStringFromInterval(Alarm.TUESDAY | Alarm.THURSDAY | Alarm.SUNDAY, app));
	}

	@Test
	public void earliestEnabledAlarmIsArmedWithTheTimeLeftInTheToast() throws Exception
	{
		DataAccess hData = new DataAccess(app);
		hData.insertAlarm(alarmAt(inMinutes(300), Alarm.SINGLE_SHOT, true), false);
		hData.insertAlarm(alarmAt(inMinutes(30), Alarm.SINGLE_SHOT, true), false);
		// Only the last insert passes true, so the schedule is checked once, with all three alarms
		// in place.
		hData.insertAlarm(alarmAt(inMinutes(10), Alarm.SINGLE_SHOT, false), true);
		// Of ids 3 to 5, as this test counts them, the 30-minute alarm is expected armed, the
		// 300-minute one left unscheduled, and the disabled 10-minute one ignored.
		assertEquals(Alarm.STATE_SHEDULED, alarm(4).getState());
		assertEquals(Alarm.STATE_NONE, alarm(3).getState());
		assertEquals(alarm(4).getShedule().getTime(), awaitAlarm().triggerAtTime);
		// Seconds pass between insertion and the toast, so 28, 29 or 30 minutes are accepted.
		assertTrue(toast(), toast().matches("Next alarm in (2[89]|30) minutes"));

		// two days ahead: days, hours and minutes
		hData.removeAlarm(4, false);
		hData.removeAlarm(3, false);
		// Two days and two minutes ahead, on that day's weekday only, so the toast should read two
		// days, 0 hours and up to two minutes.
		Calendar hLater = inMinutes(2 * 24 * 60 + 2);
		hData.insertAlarm(alarmAt(hLater, todayBit(hLater), true), true);
		hData.deinit();
		assertTrue(toast(), toast().matches("Next alarm in 2 days, 0 hour and [0-2] minutes?"));
	}

	@Test
	public void bootAndClockChangeMoveMissedAlarmsOn() throws Exception
	{
		int iOnce = addAlarm("", 7, 0, Alarm.SINGLE_SHOT, true, false, 0, null, false);
		int iDaily = addAlarm("", 7, 0, Alarm.WEEKDAY | Alarm.WEEKEND, true, false, 0, null, false);
		String sYesterday = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 86400000L));
		// The Shedule column is overwritten directly with yesterday's date and time, so both
		// alarms look missed.
		sql("UPDATE Alarms SET Shedule='" + sYesterday + "' WHERE _id IN (" + iOnce + "," + iDaily + ")");

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// After boot all three rows are expected to remain.
		assertEquals(3, alarmCount());
		assertEquals(nextTime(7, 0, 0), alarm(iDaily).getShedule().getTime());
		assertEquals(Alarm.STATE_SHEDULED, alarm(iDaily).getState());
		assertEquals(nextTime(7, 0, 0), awaitAlarm().triggerAtTime);
		// A boot reschedules without a toast.
		assertNull(toast());

		int iOther = addAlarm("", 9, 0, Alarm.WEEKDAY | Alarm.WEEKEND, true, false, 0, null, false);
		sql("UPDATE Alarms SET Shedule='" + sYesterday + "' WHERE _id IN (" + iDaily + "," + iOther + ")");
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		// After a clock change, two missed repeating alarms are expected to give the multi-alarm
		// warning with the count 2.
		assertEquals(app.getString(R.string.WarningAlarmsMissedMulti, 2), toast());
		assertEquals(nextTime(9, 0, 0), alarm(iOther).getShedule().getTime());
	}
}

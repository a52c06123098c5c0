/*
 * Drives the alarm editor screen and checks that each preference change is written to the alarm
 * row at once, reading the row back through alarm(1) after every step. edit opens the editor for
 * one id and stores it in m_hScreen, which pref, click, chooseType and inCategory all read, so
 * edit must run before any of them. click performs the preference click and hands back the dialog
 * it opened; the test then drives that dialog through its shadow and confirms it with ok. The
 * tests cover time, days, name, vibrate and enabled, the notification type with its pickers, and
 * pickers whose saved entry no longer exists.
 */
package com.wellenex.wakemeR1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

import com.wellenex.wakemeR1.data.Alarm;
import com.wellenex.wakemeR1.screens.PreferenceActivityAlarm;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J7 edit an alarm: every control saves to the database at once. */
public class AlarmEditTest extends WakeMeTestCase
{
	/**
	 * The editor opened by the latest edit call; a second edit in one test moves every helper over
	 * to the new screen.
	 */
	private PreferenceActivity m_hScreen;

	/** The editor as the list's row starts it. */
	private PreferenceActivity edit(int iID)
	{
		Intent hIntent = new Intent(app, PreferenceActivityAlarm.class).putExtra("_id", iID);
		// setup() takes the activity through create, start and resume, so its preferences exist
		// before any lookup.
		return m_hScreen = Robolectric.buildActivity(PreferenceActivityAlarm.class, hIntent).setup().get();
	}

	private Preference pref(int iKey)
	{
		// Keys are passed as string resource ids and turned into preference keys by key().
		return m_hScreen.findPreference(key(iKey));
	}

	private Dialog click(int iKey)
	{
		pref(iKey).performClick(m_hScreen.getPreferenceScreen());
		// A DialogPreference keeps its own dialog; other preferences, such as the time picker,
		// open theirs separately, so the latest dialog shown is taken instead.
		return pref(iKey) instanceof DialogPreference ? ((DialogPreference) pref(iKey)).getDialog() : ShadowDialog.getLatestDialog();
	}

	/**
	 * The cast means ok only serves AlertDialog-based dialogs; the positive button is what saves
	 * the choice.
	 */
	private static void ok(Dialog hDialog)
	{
		((AlertDialog) hDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		close(hDialog);
	}

	private void chooseType(int iType)
	{
		AlertDialog hTypes = (AlertDialog) click(R.string.ALARM_LIST_ALARM_TYPE);
		shadowOf(hTypes).clickOnItem(iType);
		close(hTypes);
		// Only a list item was clicked and the dialog closed, so this proves the type is saved
		// without any confirm button.
		assertEquals(iType, alarm(1).getNotificationType());
	}

	private boolean inCategory(int iKey)
	{
		// A picker counts as shown only while it sits in the notification category; a null lookup
		// means the editor has taken it out.
		return ((PreferenceCategory) pref(R.string.ALARM_CAT_NOTIFICATION)).findPreference(key(iKey)) != null;
	}

	@Test
	public void timeDaysNameVibrateAndEnabledAreSavedAtOnce() throws Exception
	{
		edit(1);
		// weekdays preset: tick Saturday and Sunday
		AlertDialog hDays = (AlertDialog) click(R.string.ALARM_LIST_INTERVAL);
		// Rows 5 and 6 are the sixth and seventh days; added to the weekday preset they give
		// WEEKDAY | WEEKEND, summarised as "Every day".
		shadowOf(hDays).clickOnItem(5);
		shadowOf(hDays).clickOnItem(6);
		ok(hDays);
		assertEquals(Alarm.WEEKDAY | Alarm.WEEKEND, alarm(1).getInterval());
		assertEquals("Every day", pref(R.string.ALARM_LIST_INTERVAL).getSummary());

		assertEquals("08:00", pref(R.string.ALARM_TIME).getSummary());
		TimePickerDialog hPicker = (TimePickerDialog) click(R.string.ALARM_TIME);
		// updateTime sets 06:45 on the picker itself; the positive button then saves hour 6 and
		// minute 45 and arms the alarm for that time.
		hPicker.updateTime(6, 45);
		hPicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(6, alarm(1).getHour());
		assertEquals(45, alarm(1).getMinute());
		assertTrue(alarm(1).getEnabled());
		assertEquals("06:45", pref(R.string.ALARM_TIME).getSummary());
		assertEquals(nextTime(6, 45, 0), awaitAlarm().triggerAtTime);
		// After a saved change the editor's result is RESULT_OK; the list screen requeries on that
		// result.
		assertEquals(Activity.RESULT_OK, shadowOf(m_hScreen).getResultCode());

		hDays = (AlertDialog) click(R.string.ALARM_LIST_INTERVAL);
		// the rows are drawn, and the drawn rows tick the days already set
		for (int i = 0; i < 7; i++)
			hDays.getListView().getAdapter().getView(i, null, hDays.getListView());
		// Unticking the first five rows drops the weekday bits from every day, leaving WEEKEND and
		// the summary "Weekend".
		for (int i = 0; i < 5; i++)
			shadowOf(hDays).clickOnItem(i);
		ok(hDays);
		assertEquals(Alarm.WEEKEND, alarm(1).getInterval());
		assertEquals("Weekend", pref(R.string.ALARM_LIST_INTERVAL).getSummary());

		assertEquals(app.getString(R.string.SummaryAlarmNoName), pref(R.string.ALARM_EDIT_NAME).getSummary());
		Dialog hName = click(R.string.ALARM_EDIT_NAME);
		((EditTextPreference) pref(R.string.ALARM_EDIT_NAME)).getEditText().setText("Work");
		ok(hName);
		assertEquals("Work", alarm(1).getName());
		assertEquals("Work", pref(R.string.ALARM_EDIT_NAME).getSummary());
		hName = click(R.string.ALARM_EDIT_NAME);
		((EditTextPreference) pref(R.string.ALARM_EDIT_NAME)).getEditText().setText("");
		// An empty name is saved as "" while the summary falls back to SummaryAlarmNoName.
		ok(hName);
		assertEquals("", alarm(1).getName());
		assertEquals(app.getString(R.string.SummaryAlarmNoName), pref(R.string.ALARM_EDIT_NAME).getSummary());

		click(R.string.ALARM_CHECK_VIBRATE);
		assertTrue(alarm(1).getVibrate());
		click(R.string.ALARM_CHECK_ENABLED);
		assertFalse(alarm(1).getEnabled());
		// Disabling the alarm also clears its schedule, so getShedule returns null.
		assertNull(alarm(1).getShedule());

		// a new time or new days enable the disabled alarm again, vibrating or not
		((TimePickerDialog) click(R.string.ALARM_TIME)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(alarm(1).getEnabled());
		// Disabled again so the days change below is the only thing that can enable it.
		click(R.string.ALARM_CHECK_ENABLED);
		hDays = (AlertDialog) click(R.string.ALARM_LIST_INTERVAL);
		shadowOf(hDays).clickOnItem(0);
		ok(hDays);
		assertTrue(alarm(1).getEnabled());
	}

	@Test
	public void typeShowsOnlyItsPickerAndTheRingtonePickerResultIsSaved()
	{
		// With the type set to 0 in the row, none of the three pickers is in the category when the
		// editor opens.
		sql("UPDATE Alarms SET NotificationType=0 WHERE _id=1");
		edit(1);
		assertFalse(inCategory(R.string.ALARM_LIST_ALARM_RINGTONE) || inCategory(R.string.ALARM_LIST_ALARM_SONG) || inCategory(R.string.ALARM_LIST_ALARM_PLAYLIST));
		chooseType(Alarm.NOTIFICATION_RINGTONE);
		assertTrue(inCategory(R.string.ALARM_LIST_ALARM_RINGTONE));
		assertFalse(inCategory(R.string.ALARM_LIST_ALARM_SONG) || inCategory(R.string.ALARM_CHECK_SHUFFLE_SONGS));
		// The type summary is CaptionPreferenceSummary followed by a space and the type name in
		// double quotes.
		assertEquals(app.getString(R.string.CaptionPreferenceSummary) + " \"Ringtone\"", pref(R.string.ALARM_LIST_ALARM_TYPE).getSummary());

		click(R.string.ALARM_LIST_ALARM_RINGTONE);
		// The ringtone preference opens no dialog; it starts the system ringtone picker for a
		// result.
		Intent hPicker = shadowOf(m_hScreen).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, hPicker.getAction());
		Uri hTone = addSong("Bell", "Phone");
		// The picked URI from the result is saved as the notification, and the summary shows its
		// media title.
		shadowOf(m_hScreen).receiveResult(hPicker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, hTone));
		assertEquals(hTone, alarm(1).getNotification());
		assertEquals("Bell", pref(R.string.ALARM_LIST_ALARM_RINGTONE).getSummary());
	}

	@Test
	public void songAndPlaylistComeFromTheMediaStoreAndShuffleHidesTheSongPicker()
	{
		addSong("Morning", "Band A");
		Uri hSong = addSong("Sunrise", "Band B");
		Uri hList = addPlaylist("Wake up", hSong);
		edit(1);

		chooseType(Alarm.NOTIFICATION_SONG);
		assertTrue(inCategory(R.string.ALARM_LIST_ALARM_SONG) && inCategory(R.string.ALARM_CHECK_SHUFFLE_SONGS));
		AlertDialog hSongs = (AlertDialog) click(R.string.ALARM_LIST_ALARM_SONG);
		// The second song added sits at row 1 of the song dialog.
		assertEquals("Sunrise", titleAt(hSongs, 1));
		shadowOf(hSongs).clickOnItem(1);
		ok(hSongs);
		assertEquals(hSong, alarm(1).getNotification());
		assertEquals("Sunrise", pref(R.string.ALARM_LIST_ALARM_SONG).getSummary());

		click(R.string.ALARM_CHECK_SHUFFLE_SONGS);
		assertTrue(alarm(1).getShuffle());
		// With shuffle on there is no single song to choose, so the song picker leaves the
		// category.
		assertFalse(inCategory(R.string.ALARM_LIST_ALARM_SONG));

		// A non-zero playlist position is stored first so the reset below can be seen.
		prefs().edit().putInt("LAST_ALARM_PLAYLIST_POSITION", 4).commit();
		chooseType(Alarm.NOTIFICATION_PLAYLIST);
		// Switching the type to playlist clears the shuffle flag set for songs.
		assertFalse(alarm(1).getShuffle());
		assertTrue(inCategory(R.string.ALARM_LIST_ALARM_PLAYLIST) && inCategory(R.string.ALARM_CHECK_SHUFFLE_PLAYLIST));
		AlertDialog hLists = (AlertDialog) click(R.string.ALARM_LIST_ALARM_PLAYLIST);
		assertEquals("Wake up", titleAt(hLists, 0));
		shadowOf(hLists).clickOnItem(0);
		ok(hLists);
		assertEquals(hList, alarm(1).getNotification());
		// Choosing a playlist resets the saved playlist position to 0.
		assertEquals(0, prefs().getInt("LAST_ALARM_PLAYLIST_POSITION", -1));
		assertEquals("Wake up", pref(R.string.ALARM_LIST_ALARM_PLAYLIST).getSummary());
		click(R.string.ALARM_CHECK_SHUFFLE_PLAYLIST);
		assertTrue(alarm(1).getShuffle());
	}

	@Test
	public void pickersOpenWithNothingChosenWhenTheSavedSongOrPlaylistIsGone()
	{
		addSong("Morning", "Band A");
		addSong("Sunrise", "Band B");
		addPlaylist("Wake up");
		addPlaylist("Weekend");
		// The saved URI is not among the listed songs, so the dialog opens with no row checked,
		// which ListView reports as -1.
		sql("UPDATE Alarms SET NotificationType=2, Notification='content://media/external/audio/media/3' WHERE _id=1");
		edit(1);
		AlertDialog hSongs = (AlertDialog) click(R.string.ALARM_LIST_ALARM_SONG);
		assertEquals(-1, hSongs.getListView().getCheckedItemPosition());
		sql("UPDATE Alarms SET NotificationType=3, Notification='content://media/external/audio/playlists/3' WHERE _id=1");
		// The editor is opened again so it reads the changed row.
		edit(1);
		AlertDialog hLists = (AlertDialog) click(R.string.ALARM_LIST_ALARM_PLAYLIST);
		assertEquals(-1, hLists.getListView().getCheckedItemPosition());
	}

	private static String titleAt(AlertDialog hDialog, int iPosition)
	{
		// Each dialog row is a TextView; building it with a null convertView gives a fresh view
		// bound to that position.
		return ((android.widget.TextView) hDialog.getListView().getAdapter().getView(iPosition, null, hDialog.getListView())).getText().toString();
	}
}

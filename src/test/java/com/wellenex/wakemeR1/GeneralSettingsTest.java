/*
 * Robolectric tests of the general settings screen, reached as a user would reach it. open()
 * builds the main activity, clicks its settings button, checks that the started intent names
 * PreferenceActivityGeneral and builds that activity from the intent into m_hScreen. Every other
 * helper and test then reads m_hScreen. click() finds a preference by its string-resource key,
 * clicks it and drains the main looper, so dialogs and listeners have run before a test asserts.
 * The tests cover the list summaries, display options that write the lock-screen text and
 * broadcast the alarm state, the about dialog's links, the introduction, and storing the sleep
 * playlist.
 */
package com.wellenex.wakemeR1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;

import com.wellenex.wakemeR1.data.Alarm;
import com.wellenex.wakemeR1.data.DataAccess;
import com.wellenex.wakemeR1.screens.ActivityMain;
import com.wellenex.wakemeR1.screens.PreferenceActivityGeneral;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J15 general settings. */
public class GeneralSettingsTest extends WakeMeTestCase
{
	/**
	 * Set only by open(); click() dereferences it, so each test must call open() before clicking
	 * anything.
	 */
	private PreferenceActivity m_hScreen;

	/** ActivityMain's settings button -> PreferenceActivityGeneral. */
	private void open()
	{
		Activity hMain = Robolectric.buildActivity(ActivityMain.class).setup().get();
		hMain.findViewById(R.id.m_btnGeneralSettings).performClick();
		Intent hIntent = shadowOf(hMain).getNextStartedActivity();
		assertEquals(PreferenceActivityGeneral.class.getName(), hIntent.getComponent().getClassName());
		// Built from the captured intent, so the screen receives exactly what the main activity
		// sent.
		m_hScreen = Robolectric.buildActivity(PreferenceActivityGeneral.class, hIntent).setup().get();
	}

	private Preference click(int iKey)
	{
		Preference hPref = m_hScreen.findPreference(key(iKey));
		hPref.performClick(m_hScreen.getPreferenceScreen());
		// Without draining the looper, the dialog or side effect the click posts would not exist
		// yet when the caller inspects it.
		shadowOf(Looper.getMainLooper()).idle();
		return hPref;
	}

	private static String current(String sName)
	{
		// Builds the exact summary text expected under a list preference; for example, "10
		// minutes" becomes Current: "10 minutes".
		return "Current: \"" + sName + "\"";
	}

	@Test
	public void listsShowTheirCurrentValueAndFollowAChange()
	{
		open();
		// On fresh preferences the four lists are expected to show their defaults: 10, 1, 30
		// minutes and 100 percent.
		assertEquals(current("10 minutes"), m_hScreen.findPreference(key(R.string.GENERAL_LIST_SNOOZE)).getSummary());
		assertEquals(current("1 minute"), m_hScreen.findPreference(key(R.string.GENERAL_LIST_FADE_IN)).getSummary());
		assertEquals(current("30 minutes"), m_hScreen.findPreference(key(R.string.GENERAL_LIST_FADE_OUT)).getSummary());
		assertEquals(current("100 percent"), m_hScreen.findPreference(key(R.string.GENERAL_LIST_MAX_VOLUME)).getSummary());

		AlertDialog hSnooze = (AlertDialog) ((ListPreference) click(R.string.GENERAL_LIST_SNOOZE)).getDialog();
		// Item 0 of the snooze list is expected to be "5 minutes"; the stored value is the string
		// "5", not the label.
		shadowOf(hSnooze).clickOnItem(0);
		close(hSnooze);
		assertEquals("5", prefs().getString(key(R.string.GENERAL_LIST_SNOOZE), ""));
		assertEquals(current("5 minutes"), m_hScreen.findPreference(key(R.string.GENERAL_LIST_SNOOZE)).getSummary());
	}

	@Test
	public void displaySettingsReachLockScreenAndStatusBar() throws Exception
	{
		DataAccess hData = new DataAccess(app);
		// The second argument is true here, where addAlarm passes false for no schedule check, so
		// this alarm at 7:15 is expected to reach the lock-screen text once the screen opens.
		hData.insertAlarm(new Alarm(0, "", new java.sql.Timestamp(2000, 1, 1, 7, 15, 0, 0), 0, true, true, 0, null, null, 0, false), true);
		// Releases this DataAccess before the activities open their own.
		hData.deinit();
		open();
		String sLockScreen = Settings.System.getString(app.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED);
		// Without the 24-hour option the text ends in "07:15"; the text itself is passed as the
		// failure message.
		assertTrue(sLockScreen, sLockScreen.endsWith("07:15"));

		// Toggling the 24-hour check is expected to rewrite the text in 12-hour form, "07:15 AM".
		click(R.string.GENERAL_CHECK_24FORMAT);
		assertTrue(Settings.System.getString(app.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED).endsWith("07:15 AM"));

		click(R.string.GENERAL_CHECK_SHOW_ICON);
		Intent hLast = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("android.intent.action.ALARM_CHANGED", hLast.getAction());
		// The default is true, so a missing extra also fails the check that the icon was switched
		// off.
		assertFalse(hLast.getBooleanExtra("alarmSet", true));

		click(R.string.GENERAL_CHECK_SHOW_LOCKSCREEN);
		// Switching the lock-screen option off is expected to leave an empty string, not null.
		assertEquals("", Settings.System.getString(app.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED));
	}

	@Test
	public void aboutRowsOpenMailAndWebAndTheIntroductionOpens()
	{
		open();
		click(R.string.GENERAL_DLG_ABOUT);
		Dialog hAbout = ShadowDialog.getLatestDialog();
		hAbout.findViewById(R.id.m_frmAboutProgramming).performClick();
		// getNextStartedActivity removes each intent it returns, so the three rows are checked in
		// the order they were clicked.
		Intent hMail = shadowOf(m_hScreen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, hMail.getAction());
		assertEquals("mailto", hMail.getData().getScheme());
		hAbout.findViewById(R.id.m_frmAboutIcons).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(m_hScreen).getNextStartedActivity().getAction());
		hAbout.findViewById(R.id.m_frmAboutButtonDesign).performClick();
		assertEquals("http", shadowOf(m_hScreen).getNextStartedActivity().getData().getScheme());

		click(R.string.GENERAL_DLG_FIRST_TIME);
		// The introduction is recognised by a visible view showing exactly its title text.
		assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.CaptionIntroductionTitle)));
	}

	@Test
	public void sleepPlaylistListStoresTheChosenPlaylist()
	{
		addPlaylist("Calm");
		Uri hRain = addPlaylist("Rain");
		// A nonzero saved position shows that choosing a playlist resets it to 0.
		prefs().edit().putInt("LAST_SLEEP_PLAYLIST_POSITION", 2).commit();
		open();
		AlertDialog hLists = (AlertDialog) ((ListPreference) click(R.string.GENERAL_LIST_SLEEP_PLAYLIST)).getDialog();
		// Item 1 is "Rain", the second playlist added; the choice is stored only after the
		// positive button.
		shadowOf(hLists).clickOnItem(1);
		hLists.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		close(hLists);
		assertEquals(hRain.toString(), prefs().getString(key(R.string.GENERAL_LIST_SLEEP_PLAYLIST), ""));
		assertEquals(0, prefs().getInt("LAST_SLEEP_PLAYLIST_POSITION", -1));
	}
}

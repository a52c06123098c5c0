/*
 * Tests of the sleep-playlist chooser and of sleep mode playing a playlist through
 * ServiceAudioControl. main() opens the main screen with its introduction dismissed. startSleep
 * taps the sleep button, checks the service start, then binds and creates the service by hand so
 * the main screen's audio frame connects. The playback tests drive that frame and read the
 * service's private player and update runnable by reflection. The how-to, chooser and fade-out
 * tests check the preference keys LAST_SLEEP_PLAYLIST_POSITION and DLG_HOWTO_OPEN.
 */
package com.wellenex.wakemeR1.controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.wellenex.wakemeR1.R;
import com.wellenex.wakemeR1.WakeMeTestCase;
import com.wellenex.wakemeR1.media.AudioPlayer;
import com.wellenex.wakemeR1.screens.ActivityMain;
import com.wellenex.wakemeR1.services.ServiceAudioControl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J13 sleep playlist, J14 sleep mode. */
public class SleepModeTest extends WakeMeTestCase
{
	/**
	 * The raw key string, used as is and not resolved through key().
	 */
	private static final String SLEEP_PLAYLIST = "GENERAL_LIST_SLEEP_PLAYLIST";

	/** The main screen after its first-start introduction is closed. */
	private Activity main()
	{
		Activity hMain = Robolectric.buildActivity(ActivityMain.class).setup().get();
		Dialog hIntro = ShadowDialog.getLatestDialog();
		// Closing the introduction keeps it from being taken for the dialog a test opens next.
		if (hIntro != null)
			hIntro.dismiss();
		return hMain;
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void howtoGuidesToThePlaylistChooserWhichStoresTheChoice()
	{
		Uri hFirst = addPlaylist("Calm"), hSecond = addPlaylist("Rain");
		Activity hMain = main();
		hMain.findViewById(R.id.m_btnSleep).performClick();
		Dialog hHowto = ShadowDialog.getLatestDialog();
		// The how-to marks itself open in preferences while it is showing.
		assertTrue(prefs().getBoolean("DLG_HOWTO_OPEN", false));

		hHowto.findViewById(R.id.m_btnStep1).performClick();
		Intent hEditor = shadowOf(hMain).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, hEditor.getAction());
		assertEquals("vnd.android.cursor.dir/track", hEditor.getType());
		// From here on, starting an activity that nothing resolves fails, so the second tap of
		// step 1 shows the warning toast.
		shadowOf(app).checkActivities(true);
		hHowto.findViewById(R.id.m_btnStep1).performClick();
		assertEquals(app.getString(R.string.WarningStartAudioApplication), toast());

		// The saved playlist is the second one, with a nonzero saved position.
		prefs().edit().putString(SLEEP_PLAYLIST, hSecond.toString()).putInt("LAST_SLEEP_PLAYLIST_POSITION", 3).commit();
		hHowto.findViewById(R.id.m_btnStep2).performClick();
		AlertDialog hChooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, hChooser.getListView().getAdapter().getCount());
		// The chooser preselects index 1, the saved second playlist.
		assertEquals(1, hChooser.getListView().getCheckedItemPosition());
		shadowOf(hChooser).clickOnItem(0);
		hChooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(hFirst.toString(), prefs().getString(SLEEP_PLAYLIST, ""));
		// Choosing a different playlist resets the saved position to 0.
		assertEquals(0, prefs().getInt("LAST_SLEEP_PLAYLIST_POSITION", -1));

		hHowto.findViewById(R.id.m_btnStep3).performClick();
		idle();
		assertFalse(hHowto.isShowing());
		assertFalse(prefs().getBoolean("DLG_HOWTO_OPEN", true));
	}

	@Test
	public void chooserPreselectsTheSavedPlaylistWarnsWithoutAnyAndComesBack()
	{
		Activity hMain = main();
		hMain.findViewById(R.id.m_btnSleep).performLongClick();
		// With no playlists, a long click shows a warning instead of the chooser.
		assertEquals(app.getString(R.string.WarningNoPlaylistsFound), toast());

		Uri[] arrLists = new Uri[7];
		for (int i = 0; i < arrLists.length; i++)
			arrLists[i] = addPlaylist("List " + i);
		for (int i = 0; i < arrLists.length; i++)
		{
			prefs().edit().putString(SLEEP_PLAYLIST, arrLists[i].toString()).commit();
			hMain.findViewById(R.id.m_btnSleep).performLongClick();
			AlertDialog hChooser = ShadowAlertDialog.getLatestAlertDialog();
			// With seven playlists, each saved URI is expected to be preselected at its own index.
			assertEquals(i, hChooser.getListView().getCheckedItemPosition());
			hChooser.dismiss();
			idle();
		}

		hMain.findViewById(R.id.m_btnSleep).performLongClick();
		Dialog hOpen = ShadowAlertDialog.getLatestAlertDialog();
		// A fresh main activity is built while the chooser is open; a different chooser is
		// expected to be showing afterwards.
		Robolectric.buildActivity(ActivityMain.class).setup();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() != hOpen && ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void chooserOpensWhenTheSavedPlaylistIsGoneAndOkWithoutAChoiceStoresNone()
	{
		Activity hMain = main();
		for (int i = 0; i < 6; i++)
			addPlaylist("List " + i);
		hMain.findViewById(R.id.m_btnSleep).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// OK with nothing chosen stores an empty string.
		assertEquals("", prefs().getString(SLEEP_PLAYLIST, ""));

		// A saved URI the chooser does not list gives no checked item (-1).
		prefs().edit().putString(SLEEP_PLAYLIST, "content://media/external/audio/playlists/7").commit();
		hMain.findViewById(R.id.m_btnSleep).performLongClick();
		assertEquals(-1, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
	}

	/** Taps the sleep button with a playlist chosen; the host starts the service and binds the frame. */
	private ServiceController<ServiceAudioControl> startSleep(Activity hMain) throws Exception
	{
		hMain.findViewById(R.id.m_btnSleep).performClick();
		// The button is disabled while the start is in progress and enabled again once it is done.
		assertFalse(hMain.findViewById(R.id.m_btnSleep).isEnabled());
		// The start finishes off the main thread, so the test sleeps before draining the looper.
		Thread.sleep(300);
		idle();
		assertEquals(ServiceAudioControl.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(hMain.findViewById(R.id.m_btnSleep).isEnabled());
		ServiceController<ServiceAudioControl> hService = Robolectric.buildService(ServiceAudioControl.class);
		// Robolectric does not run the started service, so the binder is registered for
		// bindService before the service is created.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceAudioControl.class), hService.get().onBind(null));
		hService.create();
		idle();
		return hService;
	}

	private static MediaPlayer player(ServiceAudioControl hService) throws Exception
	{
		// Reads the service's private AudioPlayer field by reflection.
		return ((AudioPlayer) field(hService, "m_hPlayer")).getPlayer();
	}

	private static String header(FrameLayoutAudioControl hFrame, int iTicks)
	{
		// Each updateControls call is one tick of the rotating header.
		for (int i = 0; i < iTicks; i++)
			hFrame.updateControls();
		// Robolectric's ViewAnimator shadow keeps its own shown index, which the real switcher
		// does not read: setText keeps writing into getNextView(), the one that holds the header.
		return ((TextView) ((TextSwitcher) hFrame.findViewById(R.id.m_lblAudioHeader)).getNextView()).getText().toString();
	}

	@Test
	public void sleepModePlaysThePlaylistAndTheFrameControlsIt() throws Exception
	{
		Uri hOne = addSong("One", "Artist 1"), hTwo = addSong("Two", "Artist 2"), hThree = addSong("Three", "Artist 3");
		// Play order is Three, One, Two; saved position 1 is expected to start at "One".
		prefs().edit().putString(SLEEP_PLAYLIST, addPlaylist("Night", hThree, hOne, hTwo).toString()).putInt("LAST_SLEEP_PLAYLIST_POSITION", 1).commit();
		Activity hMain = main();
		ServiceAudioControl hService = startSleep(hMain).get();
		assertEquals(DataSource.toDataSource(app, hOne), shadowOf(player(hService)).getDataSource());
		assertTrue(player(hService).isPlaying());

		FrameLayoutAudioControl hFrame = hMain.findViewById(R.id.m_frmAudioControl);
		assertEquals(View.VISIBLE, hFrame.getVisibility());
		assertEquals(R.drawable.sleep_stop, shadowOf(((ImageButton) hMain.findViewById(R.id.m_btnSleep)).getDrawable()).getCreatedFromResId());
		hFrame.pause();
		hFrame.resume();
		hFrame.pause();
		// The header cycles every four ticks through artist, title, track number, volume and time
		// left, then back to the artist.
		assertEquals("Artist 1", header(hFrame, 1));
		assertEquals("One", header(hFrame, 4));
		assertEquals("Track 2 of 3", header(hFrame, 4));
		ServiceAudioControl.AudioControlBinder hBinder = (ServiceAudioControl.AudioControlBinder) hService.onBind(null);
		assertEquals(String.format("Volume %d percent", (int) (hBinder.getVolume() * 100f)), header(hFrame, 4));
		// getRemainingTime is in seconds; dividing by 60 gives the whole minutes shown.
		assertEquals(String.format("%d minutes left", hBinder.getRemainingTime() / 60), header(hFrame, 4));
		assertEquals("Artist 1", header(hFrame, 4));

		hFrame.findViewById(R.id.m_btnAudioNext).performClick();
		hFrame.findViewById(R.id.m_btnAudioNext).performClick();
		// Two nexts from index 1 wrap around to index 0, "Three"; previous from 0 wraps to 2.
		assertEquals(0, hBinder.getTrackIndex());
		assertEquals(DataSource.toDataSource(app, hThree), shadowOf(player(hService)).getDataSource());
		assertEquals("Artist 3", header(hFrame, 1));
		hFrame.findViewById(R.id.m_btnAudioPrevious).performClick();
		assertEquals(2, hBinder.getTrackIndex());

		hFrame.findViewById(R.id.m_btnAudioPlay).performClick();
		assertFalse(player(hService).isPlaying());
		// When paused, the play button shows the play icon.
		assertEquals(R.drawable.media_play, shadowOf(((ImageButton) hFrame.findViewById(R.id.m_btnAudioPlay)).getDrawable()).getCreatedFromResId());
		hFrame.findViewById(R.id.m_btnAudioPlay).performClick();
		assertTrue(player(hService).isPlaying());

		SeekBar.OnSeekBarChangeListener hSeek = shadowOf((SeekBar) hFrame.findViewById(R.id.m_barAudioPosition)).getOnSeekBarChangeListener();
		SeekBar hBar = hFrame.findViewById(R.id.m_barAudioPosition);
		hSeek.onStartTrackingTouch(hBar);
		hSeek.onProgressChanged(hBar, 42000, true);
		// The seek is applied on stop of tracking: 42000 ms lies within the 180000 ms length the
		// base class gives every media file.
		hSeek.onStopTrackingTouch(hBar);
		idle();
		assertEquals(42000, player(hService).getCurrentPosition());

		hMain.findViewById(R.id.m_btnSleep).performClick();
		Thread.sleep(300);
		idle();
		assertEquals(ServiceAudioControl.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Stopping sleep is expected to stop the service and hide the frame.
		assertEquals(View.GONE, hFrame.getVisibility());
	}

	@Test
	public void fadeOutLowersTheVolumeInStepsAndStopsSavingTheTrack() throws Exception
	{
		Uri hOne = addSong("One", "A"), hTwo = addSong("Two", "B");
		prefs().edit().putString(SLEEP_PLAYLIST, addPlaylist("Night", hOne, hTwo).toString()).commit();
		Activity hMain = main();
		ServiceController<ServiceAudioControl> hController = startSleep(hMain);
		ServiceAudioControl hService = hController.get();
		hService.onBind(null);
		((ServiceAudioControl.AudioControlBinder) hService.onBind(null)).next();

		// The service's update runnable is run by hand, one fade step at a time, instead of
		// waiting for it to be posted.
		Runnable hStep = field(hService, "m_hUpdateRunner");
		float fLast = shadowOf(player(hService)).getLeftVolume();
		// At most 105 steps; the loop ends once the service stops itself, and the volume must not
		// rise at any step.
		for (int i = 0; i < 105 && !shadowOf(hService).isStoppedBySelf(); i++)
		{
			hStep.run();
			assertTrue(shadowOf(player(hService)).getLeftVolume() <= fLast);
			fLast = shadowOf(player(hService)).getLeftVolume();
		}
		assertTrue(shadowOf(hService).isStoppedBySelf());
		assertTrue(fLast < 0.02f);
		// Destroying the service is expected to save the track index and reset the main screen's
		// frame and button.
		hController.destroy();
		idle();
		assertEquals(1, prefs().getInt("LAST_SLEEP_PLAYLIST_POSITION", -1));
		assertEquals(View.GONE, hMain.findViewById(R.id.m_frmAudioControl).getVisibility());
		assertEquals(R.drawable.sleep_start, shadowOf(((ImageButton) hMain.findViewById(R.id.m_btnSleep)).getDrawable()).getCreatedFromResId());
	}
}

/*
 * Launches the app once on the host and prints what the first screen shows. The launcher activity
 * is built and the intent it started is followed by class name. The resulting activity is built,
 * and its view tree, plus any dialog showing on top, is printed by the recursive print().
 */
package com.wellenex.wakemeR1;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellenex.wakemeR1.screens.ActivityLaunch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import media.MediaStoreProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start on the host: the launcher activity is created as Android would, the activity it
 * starts is followed, created and resumed, and its screen is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start() throws Exception
	{
		// This class does not extend WakeMeTestCase, so it registers the "media" provider itself.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		Activity hLaunch = Robolectric.buildActivity(ActivityLaunch.class).setup().get();
		Intent hNext = shadowOf(hLaunch).getNextStartedActivity();
		// The class is resolved from the intent's component, so whichever screen the launcher
		// chose is built.
		Class<? extends Activity> hClass = Class.forName(hNext.getComponent().getClassName()).asSubclass(Activity.class);
		Activity hScreen = Robolectric.buildActivity(hClass, hNext).setup().get();
		System.out.println("== " + hScreen.getClass().getSimpleName() + " (launched by ActivityLaunch, which finished: " + hLaunch.isFinishing() + ")");
		print(hScreen.getWindow().getDecorView(), "  ");
		Dialog hDialog = ShadowDialog.getLatestDialog();
		// The latest dialog may be null or already dismissed; only a showing one is printed.
		if (hDialog != null && hDialog.isShowing())
		{
			System.out.println("== dialog on top");
			print(hDialog.getWindow().getDecorView(), "  ");
		}
	}

	static void print(View hView, String sIndent)
	{
		// An invisible view is skipped together with all its children.
		if (hView.getVisibility() != View.VISIBLE)
			return;
		// Ids whose top byte is 0x7f belong to the app's own resources, so only those get a "
		// #name" suffix.
		String sId = hView.getId() > 0 && hView.getId() >>> 24 == 0x7f ? " #" + hView.getResources().getResourceEntryName(hView.getId()) : "";
		if (hView instanceof TextView && ((TextView) hView).getText().length() > 0)
			System.out.println(sIndent + hView.getClass().getSimpleName() + sId + ": " + ((TextView) hView).getText());
		else if (hView instanceof ImageView && hView.isClickable())
			System.out.println(sIndent + hView.getClass().getSimpleName() + sId + (hView.isEnabled() ? "" : " (disabled)"));
		if (hView instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) hView).getChildCount(); i++)
				print(((ViewGroup) hView).getChildAt(i), sIndent);
	}
}

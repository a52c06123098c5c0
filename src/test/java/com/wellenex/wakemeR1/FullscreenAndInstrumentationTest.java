/*
 * Renders the fullscreen clock in native graphics mode so real pixels can be read, and drives its
 * move and scale modes with synthetic drags, checking the background's target rectangle and the
 * button frames after each. The second test presses the instrumentation launcher's button and
 * compares the component the shadowed startInstrumentation recorded with the instrumentation the
 * package declares. The recording lives in a static field of the shadow, set during the click and
 * read right after it.
 */
package com.wellenex.wakemeR1;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.InstrumentationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.wellenex.wakemeR1.controls.ViewClockBackground;
import com.wellenex.wakemeR1.instrumentation.WakeMeInstrumentation;
import com.wellenex.wakemeR1.instrumentation.WakeMeInstrumentationLauncher;
import com.wellenex.wakemeR1.screens.ActivityFullscreen;
import com.wellenex.wakemeR1.screens.ActivityLaunch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J16 fullscreen clock, J17 instrumentation. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = FullscreenAndInstrumentationTest.InstrumentationStarts.class)
public class FullscreenAndInstrumentationTest extends WakeMeTestCase
{
	/** The host's part that Robolectric lacks: records what asks to start an instrumentation. */
	@Implements(className = "android.app.ContextImpl")
	public static class InstrumentationStarts
	{
		/**
		 * Static, so the test reads it after the click; nothing resets it between tests.
		 */
		static ComponentName s_hStarted;

		@Implementation
		protected boolean startInstrumentation(ComponentName hName, String sProfileFile, Bundle hArguments)
		{
			s_hStarted = hName;
			// Reports success to the caller, as a started instrumentation would.
			return true;
		}
	}

	private static int pixel(View hView, float fX, float fY)
	{
		// The view draws into a 400 by 400 bitmap, so only points inside it can be read.
		Bitmap hBitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		hView.draw(new Canvas(hBitmap));
		return hBitmap.getPixel((int) fX, (int) fY);
	}

	private static void drag(Activity hScreen, float fX, float fY, float fToX, float fToY)
	{
		hScreen.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fX, fY, 0));
		hScreen.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, fToX, fToY, 0));
		// Down, move and up with rising event times make one gesture from the start point to the
		// end point.
		hScreen.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, fToX, fToY, 0));
	}

	private static int frame(Activity hScreen, int iID)
	{
		// A frame is compared by the resource id its background drawable was created from.
		return shadowOf(hScreen.findViewById(iID).getBackground()).getCreatedFromResId();
	}

	@Test
	public void fullscreenClockShowsTheBackgroundAndDragsMoveOrScaleIt() throws Exception
	{
		prefs().edit().putBoolean(key(R.string.GENERAL_CHECK_FULLSCREEN), true).commit();
		// With fullscreen on, the launch screen starts the fullscreen clock, which is then built
		// from that intent.
		Intent hNext = shadowOf(Robolectric.buildActivity(ActivityLaunch.class).setup().get()).getNextStartedActivity();
		Activity hScreen = Robolectric.buildActivity(ActivityFullscreen.class, hNext).setup().get();
		ViewClockBackground hClock = hScreen.findViewById(R.id.m_viewBackground);
		RectF hRect = field(hClock, "m_recDst");
		assertEquals(new RectF(0, 0, 200, 200), hRect);
		assertEquals(0xFF3C78DC, pixel(hClock, 100, 30));

		drag(hScreen, 100, 100, 150, 130);
		// With neither mode chosen a drag leaves the rectangle where it is.
		assertEquals(new RectF(0, 0, 200, 200), hRect);

		hScreen.findViewById(R.id.m_btnMoveBackground).performClick();
		assertEquals(R.drawable.button_down, frame(hScreen, R.id.m_frmMoveBackground));
		assertEquals(R.drawable.button_up, frame(hScreen, R.id.m_frmScaleBackground));
		drag(hScreen, 100, 100, 150, 130);
		// In move mode the rectangle follows the drag of (50, 30).
		assertEquals(new RectF(50, 30, 250, 230), hRect);
		// The colour seen at (100, 30) is now at (150, 60), moved by the same (50, 30).
		assertEquals(0xFF3C78DC, pixel(hClock, 150, 60));

		hScreen.findViewById(R.id.m_btnScaleBackground).performClick();
		assertEquals(R.drawable.button_up, frame(hScreen, R.id.m_frmMoveBackground));
		assertEquals(R.drawable.button_down, frame(hScreen, R.id.m_frmScaleBackground));
		drag(hScreen, 100, 100, 100, 110);
		// In scale mode a 10 pixel drag down shrinks the 200 wide rectangle to 160 about its
		// centre (150, 130), moving each side in by 20.
		assertEquals(new RectF(70, 50, 230, 210), hRect);

		hScreen.findViewById(R.id.m_btnScaleBackground).performClick();
		// A second press on scale turns that mode off again.
		assertEquals(R.drawable.button_up, frame(hScreen, R.id.m_frmScaleBackground));
	}

	@Test
	public void launcherButtonStartsTheDeclaredInstrumentation() throws Exception
	{
		Activity hLauncher = Robolectric.buildActivity(WakeMeInstrumentationLauncher.class).setup().get();
		hLauncher.findViewById(R.id.m_btnLauncher).performClick();
		ComponentName hStarted = InstrumentationStarts.s_hStarted;
		assertEquals(WakeMeInstrumentation.class.getName(), hStarted.getClassName());
		// The first declared instrumentation is the one the launcher must name.
		InstrumentationInfo hDeclared = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_INSTRUMENTATION).instrumentation[0];
		assertEquals(hStarted.getClassName(), hDeclared.name);
		assertEquals(app.getPackageName(), hDeclared.targetPackage);
	}
}

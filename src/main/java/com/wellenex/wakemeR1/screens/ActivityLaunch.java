/*
 * Picks the start screen from the fullscreen preference, off by default, starting either the
 * fullscreen or the main activity.
 */
package com.wellenex.wakemeR1.screens;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.wellenex.wakemeR1.R;

public class ActivityLaunch extends Activity 
{
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate( savedInstanceState );
		
		SharedPreferences	hPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean				bFullscreen = hPrefs.getBoolean( getString(R.string.GENERAL_CHECK_FULLSCREEN), false );
		
		if(bFullscreen) 
		{
			
			startActivity(new Intent(ActivityLaunch.this, ActivityFullscreen.class));
		} 
		else 
		{
			startActivity(new Intent(ActivityLaunch.this, ActivityMain.class));
		}
		// Finished right away so this screen does not remain in the back stack behind the one it
		// started.
		finish();
	}
}

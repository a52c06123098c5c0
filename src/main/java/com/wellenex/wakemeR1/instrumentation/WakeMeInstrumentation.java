/*
 * Drives the app's main screen with synthesized key presses to create and edit an alarm. onCreate
 * calls start(), which runs onStart on a separate instrumentation thread. onStart launches
 * ActivityMain synchronously and sends a fixed sequence of D-pad, menu and text keys. It then runs
 * a runnable on the main thread and finishes with RESULT_OK. The key sequence depends on the focus
 * order and menu layout of the screens, so any UI change shifts which item each press reaches.
 */
package com.wellenex.wakemeR1.instrumentation;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.wellenex.wakemeR1.screens.ActivityMain;

// TODO: Test-Framework lernen
public class WakeMeInstrumentation extends Instrumentation 
{
    @Override
    public void onCreate(Bundle arguments) 
    {
        super.onCreate(arguments);
        // start() spawns the thread that calls onStart, so onCreate returns without waiting for
        // the key sequence.
        start();
    }
    
    @Override
    public void onStart()
    {
        try
        {
	    	super.onStart();
	    	
	    	Log.d(getClass().toString(),"Instrumentation start");
	    	
	    	// Bauen MainActivity-Intent 
	    	Intent hIntent = new Intent("android.intent.action.MAIN");
	    	// The target context is not an Activity, so the launch needs its own task.
	    	hIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	// Resolving against the target context points the intent at the app under test rather
	    	// than at the instrumentation package.
	    	hIntent.setClass(getTargetContext(), ActivityMain.class);
	    	
	    	// Starte MainActivity
	    	ActivityMain hMainActivity = (ActivityMain)startActivitySync(hIntent);
	    	// startActivitySync blocks until the activity is shown, so the runner receives a live
	    	// instance.
	    	InstrumentationRunner hRunner = new InstrumentationRunner(hMainActivity);
	    	
	    	// Erstelle Wecker über Menü
	    	sendCharacterSync(KeyEvent.KEYCODE_DPAD_RIGHT);
	    	sendCharacterSync(KeyEvent.KEYCODE_DPAD_CENTER);	// Tätigkeitsmenu
	    	sendCharacterSync(KeyEvent.KEYCODE_MENU);
	    	sendCharacterSync(KeyEvent.KEYCODE_DPAD_CENTER);	// Hinzufügen
	    	sendCharacterSync(KeyEvent.KEYCODE_DPAD_RIGHT);
	    	sendCharacterSync(KeyEvent.KEYCODE_DPAD_CENTER);	// Beim ersten Mal kommt ein Dialog - OK
	    	sendCharacterSync(KeyEvent.KEYCODE_DPAD_CENTER);
	    	// Wecker editieren
	    	sendCharacterSync(KeyEvent.KEYCODE_DPAD_LEFT);
	    	sendCharacterSync(KeyEvent.KEYCODE_MENU);		// TODO: Menü navigieren
	    	sendCharacterSync(KeyEvent.KEYCODE_DPAD_RIGHT);
	    	sendCharacterSync(KeyEvent.KEYCODE_DPAD_CENTER);	// Name der App
	    	sendCharacterSync(KeyEvent.KEYCODE_MENU);
	    	sendCharacterSync(KeyEvent.KEYCODE_DPAD_CENTER);
	    	sendCharacterSync(KeyEvent.KEYCODE_DPAD_CENTER);
	    	sendCharacterSync(KeyEvent.KEYCODE_DPAD_CENTER);
	    	// If this sleep is interrupted, the catch below skips every later step, including
	    	// finish.
	    	Thread.sleep(1000);
	    	sendStringSync("TestAlarm");						// TODO: Tastatur bedienen
	    	sendCharacterSync(KeyEvent.KEYCODE_DPAD_DOWN);
	    	sendCharacterSync(KeyEvent.KEYCODE_DPAD_CENTER);
	    	sendCharacterSync(KeyEvent.KEYCODE_DPAD_DOWN);
	    	sendCharacterSync(KeyEvent.KEYCODE_DPAD_DOWN);
	    	sendCharacterSync(KeyEvent.KEYCODE_DPAD_CENTER);
	    	sendCharacterSync(KeyEvent.KEYCODE_DPAD_CENTER);
	    	sendCharacterSync(KeyEvent.KEYCODE_DPAD_DOWN);
	    	sendCharacterSync(KeyEvent.KEYCODE_DPAD_CENTER);
	    	sendCharacterSync(KeyEvent.KEYCODE_DPAD_DOWN);
	    	sendCharacterSync(KeyEvent.KEYCODE_DPAD_UP);
	    	sendCharacterSync(KeyEvent.KEYCODE_DPAD_CENTER);
	    	sendCharacterSync(KeyEvent.KEYCODE_DPAD_CENTER);
	    	sendCharacterSync(KeyEvent.KEYCODE_DPAD_DOWN);
	    	sendCharacterSync(KeyEvent.KEYCODE_DPAD_CENTER);
	    	sendCharacterSync(KeyEvent.KEYCODE_DPAD_DOWN);
	    	sendCharacterSync(KeyEvent.KEYCODE_DPAD_CENTER);
	    	sendCharacterSync(KeyEvent.KEYCODE_DPAD_CENTER);
	    	sendCharacterSync(KeyEvent.KEYCODE_DPAD_DOWN);
	    	sendCharacterSync(KeyEvent.KEYCODE_DPAD_CENTER);	// F5? TODO: Einheitlicher Navi
	    	sendCharacterSync(KeyEvent.KEYCODE_DPAD_DOWN);
	    	sendCharacterSync(KeyEvent.KEYCODE_DPAD_DOWN);
	    	sendCharacterSync(KeyEvent.KEYCODE_DPAD_DOWN);
	    	// navigation
	    	sendCharacterSync(KeyEvent.KEYCODE_DPAD_DOWN);
	    	sendCharacterSync(KeyEvent.KEYCODE_DPAD_DOWN);
	    	sendCharacterSync(KeyEvent.KEYCODE_DPAD_DOWN);
	    	sendCharacterSync(KeyEvent.KEYCODE_DPAD_DOWN);// Wecker-Button
	    	sendCharacterSync(KeyEvent.KEYCODE_DPAD_CENTER);
	    	// Lets the screen opened by the previous press settle before navigation continues on
	    	// it.
	    	waitForIdleSync();
	    	sendCharacterSync(KeyEvent.KEYCODE_DPAD_DOWN);
	    	sendCharacterSync(KeyEvent.KEYCODE_DPAD_DOWN);
	    	sendCharacterSync(KeyEvent.KEYCODE_DPAD_CENTER);	
	    	sendCharacterSync(KeyEvent.KEYCODE_DPAD_DOWN);
	    	sendCharacterSync(KeyEvent.KEYCODE_DPAD_CENTER);	
	    	sendCharacterSync(KeyEvent.KEYCODE_DPAD_DOWN);
	    	sendCharacterSync(KeyEvent.KEYCODE_DPAD_DOWN);
	    	// auswählen
	    	sendCharacterSync(KeyEvent.KEYCODE_DPAD_DOWN);
	    	sendCharacterSync(KeyEvent.KEYCODE_DPAD_CENTER);	// Wecker-Editor
	    	// TODO: Navigation
	    	waitForIdleSync();
	    	
	    	// Führe Routine ausm Runner aus
	    	runOnMainSync(hRunner);
	    	// Waits until anything the runnable queued on the main thread has been processed
	    	// before reporting.
	    	waitForIdleSync();
	    	
	    	// Rückmeldung zum Test machen
	    	Bundle hBundle = new Bundle();
	    	// Reports RESULT_OK with an empty result bundle to whatever started the
	    	// instrumentation.
	    	finish(Activity.RESULT_OK,hBundle);
	    	
	    	Log.d(getClass().toString(),"Instrumentation end");
        }
        catch(InterruptedException e)
        {
    		// Only the stack trace is printed, and finish is never reached on this path, so no
    		// result is reported.
    		e.printStackTrace();
    	}
    }
    
    /**
     * Carries the launched activity to code that runOnMainSync executes on the main thread.
     */
    class InstrumentationRunner implements Runnable
    {
    	private ActivityMain m_hMainActivity;
    	
    	InstrumentationRunner(ActivityMain hMainActivity){m_hMainActivity = hMainActivity;}

		@Override
		public void run()
		{
		}
    }
}

/*
 * Fullscreen screen where the user drags to move or scale the clock background. Tapping one of two
 * toggle buttons picks the mode stored in m_btnPressed, and updateButtonState shows it by swapping
 * the frame backgrounds. onTouchEvent tracks the last pointer position and passes the difference
 * since the last move to ViewClockBackground as a move (x and y) or a scale (y only).
 */
package com.wellenex.wakemeR1.screens;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.wellenex.wakemeR1.R;
import com.wellenex.wakemeR1.controls.ViewClockBackground;

public class ActivityFullscreen extends Activity implements View.OnClickListener {

	private ImageButton		m_btnMoveBackground = null;
	private ImageButton		m_btnScaleBackground = null;

	private FrameLayout		m_frmMoveBackgound = null;
	private FrameLayout		m_frmScaleBackgound = null;

	/**
	 * Last pointer position used to compute move deltas; -1 after lift means no drag is active.
	 */
	private	float			m_fLastXMovePos;
	private	float			m_fLastYMovePos;

	/**
	 * Currently selected mode button, or null when neither mode is active.
	 */
	private ImageButton		m_btnPressed = null;
	
	private ViewClockBackground m_viewBackground = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.fullscreen);

		m_btnMoveBackground  = (ImageButton)findViewById(R.id.m_btnMoveBackground);
		m_btnScaleBackground = (ImageButton)findViewById(R.id.m_btnScaleBackground);

		m_frmMoveBackgound = (FrameLayout)findViewById(R.id.m_frmMoveBackground);
		m_frmScaleBackgound = (FrameLayout)findViewById(R.id.m_frmScaleBackground);

		m_viewBackground = (ViewClockBackground)findViewById(R.id.m_viewBackground);
		
		m_btnMoveBackground.setOnClickListener( this );
		m_btnScaleBackground.setOnClickListener( this );

	}

	protected void onStop() {
		super.onStop();
	}

	protected void onStart() {
		super.onStart();
	}

	protected void onResume() {
		super.onResume();
	}

	protected void onPause() {
		super.onPause();
	}

	protected void onDestroy() {

		super.onDestroy();

	}

	public boolean onTouchEvent( MotionEvent hEvent )
	{
		switch( hEvent.getAction() )
		{
		case MotionEvent.ACTION_DOWN:

			// Start point of a drag, so the first move yields a delta from here.
			m_fLastXMovePos = hEvent.getX();
			m_fLastYMovePos = hEvent.getY();

			break;

		case MotionEvent.ACTION_MOVE:

			// Invalid position?
			if( (m_fLastXMovePos < 0) || (m_fLastYMovePos < 0) )
				break;

			float fCurrentX = hEvent.getX();
			float fCurrentY = hEvent.getY();

			// Ignore moves within the top-left 10px corner
			if( (fCurrentX > 10) || (fCurrentY > 10) )
			{
				if( m_btnPressed == m_btnMoveBackground )
				{
					// Passes the shift since the previous event, e.g. from (100,200) to (110,195)
					// gives (10,-5).
					m_viewBackground.handleMove(fCurrentX - m_fLastXMovePos
							, fCurrentY - m_fLastYMovePos);
				}

				if( m_btnPressed == m_btnScaleBackground )
				{
					// Scale uses only the vertical drag distance.
					m_viewBackground.handleScale(fCurrentY - m_fLastYMovePos);
				}

				// Skipped for moves inside the corner, so the next delta outside it is measured
				// from the last accepted point.
				m_fLastXMovePos = fCurrentX;
				m_fLastYMovePos = fCurrentY;
			}

			break;

		case MotionEvent.ACTION_UP:

			// Marks the drag as finished so later moves are ignored until the next touch down.
			m_fLastXMovePos = -1;
			m_fLastYMovePos = -1;

			break;
		}
		// The event is always passed on to the base class afterwards.
		return super.onTouchEvent(hEvent);
	}

	public void onClick( View hView )
	{
		// Tapping the active button clears the mode; tapping the other button switches to it, so
		// at most one mode is on.
		if( hView == m_btnMoveBackground )
		{
			if( m_btnPressed == m_btnMoveBackground )
				m_btnPressed = null;
			else
				m_btnPressed = m_btnMoveBackground;
			updateButtonState();
		}

		else if( hView == m_btnScaleBackground )
		{
			if( m_btnPressed == m_btnScaleBackground )
				m_btnPressed = null;
			else
				m_btnPressed = m_btnScaleBackground;
			updateButtonState();
		}
	}

	/**
	 * Pressed look is set on the surrounding frames, not the buttons themselves.
	 */
	private void updateButtonState()
	{
		if( m_btnPressed == null )
		{
			m_frmMoveBackgound.setBackgroundResource(R.drawable.button_up);
			m_frmScaleBackgound.setBackgroundResource(R.drawable.button_up);
		}
		else if( m_btnPressed == m_btnMoveBackground )
		{
			m_frmMoveBackgound.setBackgroundResource(R.drawable.button_down);
			m_frmScaleBackgound.setBackgroundResource(R.drawable.button_up);
		}
		else if( m_btnPressed == m_btnScaleBackground )
		{
			m_frmMoveBackgound.setBackgroundResource(R.drawable.button_up);
			m_frmScaleBackgound.setBackgroundResource(R.drawable.button_down);
		}
	}
}

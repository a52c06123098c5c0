/*
 * Shows a media control panel whose buttons and seek bar drive a bound ServiceAudioControl, and
 * rotates a header line between artist, title, track position, volume and time left. init()
 * inflates the layout, wires the listeners and binds to the service if Global says the service is
 * active. Once onServiceConnected stores the binder, resume() starts a one-second Timer whose task
 * posts updateControls() to a Handler. While no binder is held, updateControls() only disables the
 * controls. pause() and unbindService() stop the timer, and a nested BroadcastReceiver re-checks
 * the binding when the service state broadcast arrives.
 */
package com.wellenex.wakemeR1.controls;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.wellenex.wakemeR1.R;
import com.wellenex.wakemeR1.data.Global;
import com.wellenex.wakemeR1.screens.ActivityMain;
import com.wellenex.wakemeR1.services.ServiceAudioControl;

import java.util.Timer;
import java.util.TimerTask;

public class FrameLayoutAudioControl extends FrameLayout
										implements ServiceConnection,
												   ViewSwitcher.ViewFactory
{
	
	/**
	 * Number of timer ticks each header text stays on screen; with the one-second timer that is
	 * about four seconds per item.
	 */
	private static final int		TEXT_UPDATE_INTERVAL 				 = 4;
	/**
	 * Header items in the order they are shown; updateControls() advances through them and wraps
	 * back to ARTIST on reaching UPDATE_TYPE_MAX.
	 */
	private static final int 		UPDATE_TYPE_ARTIST 					 = 0;
	private static final int 		UPDATE_TYPE_TITLE 					 = 1;
	private static final int 		UPDATE_TYPE_POSITION 				 = 2;
	private static final int 		UPDATE_TYPE_VOLUME 					 = 3;
	private static final int 		UPDATE_TYPE_TIME_LEFT 				 = 4;
	private static final int 		UPDATE_TYPE_MAX 					 = 5;
	
	private Context					m_hContext 							 = null;
	
	private TextSwitcher 			m_lblAudioHeader 					 = null;
	private TextView 				m_lblAudioPosition 					 = null;
	private TextView 				m_lblAudioDuration 					 = null;
	private ImageButton 			m_btnAudioPlay						 = null;
	private ImageButton 			m_btnAudioPrevious					 = null;
	private ImageButton 			m_btnAudioNext						 = null;
	private SeekBar				 	m_barAudioPosition 					 = null;
	
	private String					CaptionAudioControlHeaderPosition    = null;
	private String 					CaptionAudioControlHeaderVolume 	 = null;
	private String					CaptionAudioControlHeaderTime 		 = null;
	private String 					CaptionAudioControlHeaderTimeSingle  = null;
	private String 					CaptionAudioControlHeaderTimeSeconds = null;
	
	private int						m_iCurrentUpdateType				 = UPDATE_TYPE_ARTIST;
	/**
	 * -1 marks that no update with a bound service has run yet, so the first such update shows
	 * header text at once instead of waiting a full interval.
	 */
	private int						m_iUpdateCounter 					 = -1;
	
	/**
	 * Cleared while the user drags the seek bar, so the timer does not move the thumb under the
	 * finger.
	 */
	private boolean					m_bUpdateSeekbar 					 = true;
	
	/**
	 * Null until onServiceConnected; updateControls() uses null to disable all controls.
	 */
	private ServiceAudioControl.AudioControlBinder 
									m_hAudioControl 					 = null;
	
	private Timer					m_hUpdateTimer 						 = null;
	/**
	 * The no-argument Handler belongs to the looper of the thread that builds the view, so
	 * runnables posted from the Timer thread run there.
	 */
	private Handler					m_hUpdateHandler 					 = new Handler();
	private Runnable				m_hUpdateRunner 					 = new Runnable()
	{
		@Override
		public void run()
		{
			updateControls();
		}
	};
	
	/**
	 * Toggles playback and swaps the icon at once; the next updateControls() sets the icon again
	 * from isPlaying().
	 */
	private OnClickListener m_btnAudioPlayListener = new OnClickListener()
	{
		
		@Override
		public void onClick(View view)
		{
			try
			{
				boolean bIsPlaying = m_hAudioControl.isPlaying();
				
				if(bIsPlaying)
				{
					m_hAudioControl.pause();
					
					m_btnAudioPlay.setImageResource(R.drawable.media_play);
				}
				else
				{
					m_hAudioControl.play();
					
					m_btnAudioPlay.setImageResource(R.drawable.media_pause);
				}
			}
			catch(Exception exc)
			{
				exc.printStackTrace();
				Global.showWarningToast(m_hContext,exc.getMessage());
			}
		}
		
	};
	
	private OnClickListener m_btnAudioPreviousListener = new OnClickListener()
	{
		
		@Override
		public void onClick(View view)
		{
			try
			{
				m_hAudioControl.previous();
				
				// Forces the next tick to show the artist, so the new track's name appears without
				// waiting out the rest of the rotation.
				m_iUpdateCounter 		= TEXT_UPDATE_INTERVAL;
				m_iCurrentUpdateType	= UPDATE_TYPE_ARTIST;
			}
			catch(Exception exc)
			{
				exc.printStackTrace();
				Global.showWarningToast(m_hContext,exc.getMessage());
			}
		}
		
	};
	
	private OnClickListener m_btnAudioNextListener = new OnClickListener()
	{
		
		@Override
		public void onClick(View view)
		{
			try
			{
				m_hAudioControl.next();
				
				m_iUpdateCounter 		= TEXT_UPDATE_INTERVAL;
				m_iCurrentUpdateType	= UPDATE_TYPE_ARTIST;
			}
			catch(Exception exc)
			{
				exc.printStackTrace();
				Global.showWarningToast(m_hContext,exc.getMessage());
			}
		}
		
	};
	
	private SeekBar.OnSeekBarChangeListener m_barAudioPositionListener = new SeekBar.OnSeekBarChangeListener()
	{
		// Progress from the last touch event, sent to the service when the drag ends.
		private int m_iLastPosition = 0;
		
		public void onProgressChanged(SeekBar hBar, int iPosition, boolean bFromTouch)
		{
			//Remember the position the user moved the seekbar to
			
			if(bFromTouch)
				m_iLastPosition = iPosition;
		}
		
		public void onStartTrackingTouch(SeekBar hBar)
		{
			//The user touches seekbar, we don't update it anymore
			
			m_bUpdateSeekbar = false;
			// Starting from the current progress means a tap with no drag seeks to the position
			// already shown.
			m_iLastPosition = hBar.getProgress();
		}
		
		public void onStopTrackingTouch(SeekBar hBar)
		{
			//The user stops touching the seekbar, so we seek to the desired position
			//and we update the seekbar again
			
			m_hAudioControl.seek(m_iLastPosition);
			
			m_bUpdateSeekbar = true;
		}
	};
	
	/**
	 * Each constructor stores the context before init(), because init() uses it to inflate and to
	 * bind.
	 */
	public FrameLayoutAudioControl(Context hContext)
	{
		super(hContext);
		
		m_hContext = hContext;
		
		init();
	}

	public FrameLayoutAudioControl(Context hContext, AttributeSet attrs)
	{
	    super(hContext, attrs);
	    
	    m_hContext = hContext;
	    
	    init();
	}

	public FrameLayoutAudioControl(Context hContext, AttributeSet attrs, int defStyle)
	{
	    super(hContext, attrs, defStyle);
	    
	    m_hContext = hContext;
	    
	    init();
	}
	
	/**
	 * Builds the view tree and wires the controls. The factory must be set before the first
	 * setText, because the TextSwitcher uses it to create the labels it switches between. Binding
	 * is asynchronous, so the closing updateControls() normally finds no binder yet and leaves the
	 * controls disabled.
	 */
	void init()
	{
		inflate(m_hContext,R.layout.audio_control,this);
		
		m_lblAudioHeader 		= (TextSwitcher)this.findViewById(R.id.m_lblAudioHeader);
		m_lblAudioPosition 		= (TextView)this.findViewById(R.id.m_lblAudioPosition);
		m_lblAudioDuration 		= (TextView)this.findViewById(R.id.m_lblAudioDuration);
		m_btnAudioPlay 			= (ImageButton)this.findViewById(R.id.m_btnAudioPlay);
		m_btnAudioPrevious 		= (ImageButton)this.findViewById(R.id.m_btnAudioPrevious);
		m_btnAudioNext 			= (ImageButton)this.findViewById(R.id.m_btnAudioNext);
		m_barAudioPosition 		= (SeekBar)this.findViewById(R.id.m_barAudioPosition);
		
		m_btnAudioPlay.setOnClickListener(m_btnAudioPlayListener);
		m_btnAudioPrevious.setOnClickListener(m_btnAudioPreviousListener);
		m_btnAudioNext.setOnClickListener(m_btnAudioNextListener);
		m_barAudioPosition.setOnSeekBarChangeListener(m_barAudioPositionListener);
		
		m_lblAudioHeader.setFactory(this);
		m_lblAudioHeader.setInAnimation(AnimationUtils.loadAnimation(m_hContext,android.R.anim.fade_in));
		m_lblAudioHeader.setOutAnimation(AnimationUtils.loadAnimation(m_hContext,android.R.anim.fade_out));
		m_lblAudioHeader.setText(m_hContext.getString(R.string.CaptionAudioControlHeaderInit));
		
		// These captions are format strings filled in by String.format in updateControls().
		CaptionAudioControlHeaderPosition 		= m_hContext.getString(R.string.CaptionAudioControlHeaderPosition);
		CaptionAudioControlHeaderVolume 		= m_hContext.getString(R.string.CaptionAudioControlHeaderVolume);
		CaptionAudioControlHeaderTime 			= m_hContext.getString(R.string.CaptionAudioControlHeaderTime);
		CaptionAudioControlHeaderTimeSingle 	= m_hContext.getString(R.string.CaptionAudioControlHeaderTimeSingle);
		CaptionAudioControlHeaderTimeSeconds	= m_hContext.getString(R.string.CaptionAudioControlHeaderTimeSeconds);
		
		updateServiceConnection();
		
		updateControls();
	}
	
	/**
	 * Resets the header rotation to the artist. It starts the timer only if none is running and a
	 * binder is held, so a call made before the service connects does nothing; onServiceConnected
	 * calls it again. The first tick runs with no delay.
	 */
	public void resume()
	{
		m_iUpdateCounter 		= TEXT_UPDATE_INTERVAL;
		m_iCurrentUpdateType	= UPDATE_TYPE_ARTIST;
		
		// timer not running and service present
		if (m_hUpdateTimer == null && m_hAudioControl != null)
		{
			m_hUpdateTimer = new Timer("UI Update Timer");
			m_hUpdateTimer.scheduleAtFixedRate(new TimerTask()
			{
				@Override
				public void run()
				{
					m_hUpdateHandler.post(m_hUpdateRunner);
				}
			}, 0, 1000);
		}
	}
	
	/**
	 * The field is set back to null because a cancelled Timer cannot schedule again; resume() then
	 * builds a fresh one.
	 */
	public void pause()
	{
		// isn't null, so kill it
		if(m_hUpdateTimer != null )
		{
			m_hUpdateTimer.cancel();
			m_hUpdateTimer = null;
		}
	}
	
	@Override
	public void setVisibility(int iVisibility)
	{
		super.setVisibility(iVisibility);
		
		// Becoming visible refreshes everything at once; hiding resets the labels to placeholders
		// and the header to the initial caption.
		switch(iVisibility)
		{
			case View.VISIBLE:
				updateControls();
				break;
				
			case View.GONE:
			case View.INVISIBLE:
				m_lblAudioDuration.setText("-");
				m_lblAudioPosition.setText("-");
				m_lblAudioHeader.setText(m_hContext.getString(R.string.CaptionAudioControlHeaderInit));
				break;
			
			default:
				break;
		}
	}
	
	
	/**
	 * Runs once per timer tick on the handler's thread. The counter counts ticks since the last
	 * header change. For example, after the artist is shown the counter is 0; it reaches 4 on the
	 * fourth tick, and then the title replaces the artist. The seek bar, the time labels and the
	 * play icon are refreshed on every tick. Any exception from the binder is shown as a warning
	 * toast.
	 */
	void updateControls()
	{
		try
		{
			if(m_hAudioControl == null)
			{
				m_btnAudioPlay.setEnabled(false);
				m_btnAudioPrevious.setEnabled(false);
				m_btnAudioNext.setEnabled(false);
				m_barAudioPosition.setEnabled(false);
			}
			else
			{
				if(m_iUpdateCounter == -1)
				{
					m_iUpdateCounter = TEXT_UPDATE_INTERVAL;
				}
				else
				{
					m_iUpdateCounter++;
				}
				
				m_btnAudioPlay.setEnabled(true);
				m_btnAudioPrevious.setEnabled(true);
				m_btnAudioNext.setEnabled(true);
				m_barAudioPosition.setEnabled(true);
				
				int 		iDuration		= m_hAudioControl.getDuration();
				int 		iPosition 		= m_hAudioControl.getPosition();
				boolean		bIsPlaying		= m_hAudioControl.isPlaying();
				
				if(m_iUpdateCounter >= TEXT_UPDATE_INTERVAL)
				{
					m_iUpdateCounter = 0;
					
					switch(m_iCurrentUpdateType)
					{
						case UPDATE_TYPE_ARTIST:
							m_lblAudioHeader.setText(m_hAudioControl.getArtist());
							break;
						case UPDATE_TYPE_TITLE:
							m_lblAudioHeader.setText(m_hAudioControl.getTitle());
							break;
						case UPDATE_TYPE_POSITION:
							// The track index is shown 1-based, for example index 0 of 12 is shown
							// as 1 and 12.
							m_lblAudioHeader.setText(
								String.format(
									CaptionAudioControlHeaderPosition,
									m_hAudioControl.getTrackIndex() + 1,
									m_hAudioControl.getTrackCount()
								)
							);
							break;
						
						case UPDATE_TYPE_VOLUME:
							m_lblAudioHeader.setText(
								String.format(
									CaptionAudioControlHeaderVolume,
									(int)(m_hAudioControl.getVolume() * 100f)
								)
							);
							break;
							
						case UPDATE_TYPE_TIME_LEFT:
							int iRemainingTime = m_hAudioControl.getRemainingTime();
							
							// Whole units of 60 pick the caption: 150 gives 2 and the plural form,
							// 90 gives 1 and the single form, and 59 gives 0, so 59 is shown with
							// the seconds caption.
							if(iRemainingTime / 60 > 1)
								m_lblAudioHeader.setText(String.format(CaptionAudioControlHeaderTime,iRemainingTime / 60));
							else if(iRemainingTime / 60 == 1)
								m_lblAudioHeader.setText(String.format(CaptionAudioControlHeaderTimeSingle,iRemainingTime / 60));
							else
								m_lblAudioHeader.setText(String.format(CaptionAudioControlHeaderTimeSeconds,iRemainingTime));
							
							break;
					}
					
					// Moves to the next header item for the next interval, so the order is artist,
					// title, position, volume, time left, then artist again.
					m_iCurrentUpdateType++;
					
					if(m_iCurrentUpdateType == UPDATE_TYPE_MAX)
					{
						m_iCurrentUpdateType = UPDATE_TYPE_ARTIST;
					}
				}
				
				if(m_bUpdateSeekbar)
				{
					// Skipped during a drag so the user's thumb position holds until
					// onStopTrackingTouch seeks.
					m_barAudioPosition.setMax(iDuration);
					m_barAudioPosition.setProgress(iPosition);
					m_barAudioPosition.setSecondaryProgress(0);
				}
				
				// Duration and position are divided by 1000 before formatting, the same values the
				// bar uses as its range and progress.
				m_lblAudioDuration.setText(Global.getMinutesFromSeconds(iDuration / 1000)); 
				m_lblAudioPosition.setText(Global.getMinutesFromSeconds(iPosition / 1000));
				
				if(bIsPlaying)
				{
					m_btnAudioPlay.setImageResource(R.drawable.media_pause);
				}
				else
				{
					m_btnAudioPlay.setImageResource(R.drawable.media_play);
				}
			}
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
			Global.showWarningToast(m_hContext,exc.getMessage());
		}
	}
	
	/**
	 * Does nothing if no binder is held. Otherwise it unbinds, clears the binder and stops the
	 * timer, so no tick reaches a released service.
	 */
	public void unbindService()
	{
		if(m_hAudioControl != null)
		{
			m_hContext.unbindService(this);
			
			m_hAudioControl = null;
			
			pause();
		}
	}
	
	public void bindService()
	{
		if(m_hAudioControl == null)
		{
			// Flags 0 leave out BIND_AUTO_CREATE, so this call does not create the service itself.
			// If binding fails, a toast is shown and the service is stopped.
			boolean bResult = m_hContext.bindService(new Intent(m_hContext,ServiceAudioControl.class),this,0);
			
			if(!bResult)
			{
				Global.showWarningToast(m_hContext,m_hContext.getString(R.string.ErrorStartAudioService));
				
				m_hContext.stopService(new Intent(m_hContext,ServiceAudioControl.class));
			}
		}
	}
	
	@Override
	public void onServiceConnected(ComponentName hComponent, IBinder hBinder)
	{
		// The cast requires the service to hand back its local AudioControlBinder. resume() then
		// starts the timer now that a binder is present.
		m_hAudioControl = (ServiceAudioControl.AudioControlBinder)hBinder;
		
		resume();
	}
	
	/**
	 * Empty, so the binder reference is kept after an unexpected disconnect.
	 */
	@Override
	public void onServiceDisconnected(ComponentName hComponent)
	{
	}
	
	/**
	 * Global.SERVICE_AUDIO_CONTROL_ACTIVE decides whether to bind or unbind; both calls do nothing
	 * when already in the wanted state.
	 */
	private void updateServiceConnection()
	{
		if(Global.SERVICE_AUDIO_CONTROL_ACTIVE)
		{
			bindService();
		}
		else
		{
			unbindService();
		}
	}
	
	/**
	 * Restarts the header rotation at the artist and tells the service; nothing happens while
	 * unbound.
	 */
	public void onPlaylistChanged()
	{
		try
		{
			if(m_hAudioControl != null)
			{
				m_iUpdateCounter		= TEXT_UPDATE_INTERVAL;
				m_iCurrentUpdateType	= UPDATE_TYPE_ARTIST;
				
				m_hAudioControl.onPlaylistChanged();
			}
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
			Global.showWarningToast(m_hContext,exc.getMessage());
		}
	}

	/**
	 * Called by the TextSwitcher to create each label it switches between; each label is
	 * single-line, centered and uses the default padding on all sides.
	 */
	@Override
	public View makeView()
	{
		// Get default values to apply on labels
		int 		iPadding = (int)m_hContext.getResources().getDimension(R.dimen.PaddingDefault);
		float		fTextSize = m_hContext.getResources().getDimension(R.dimen.TextSizeBig);
		
		//Create a new label and apply the correct styling
		TextView hView = new TextView(m_hContext);
		
		hView.setTextColor(0xDDDDDDDD);
		hView.setTextSize(fTextSize);
		hView.setGravity(Gravity.CENTER);
		hView.setPadding(iPadding, iPadding, iPadding, iPadding);
		hView.setSingleLine(true);
		hView.setHorizontalFadingEdgeEnabled(true);
		
		return hView;
	}
	
	/**
	 * A non-static inner class, so each instance is tied to the control whose binding it updates.
	 * It ignores every action but the audio control state change.
	 */
	public class BroadcastReceiverServiceAudioControl extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context hContext, Intent hIntent)
		{
			if(hIntent.getAction().equals(ActivityMain.SERVICE_STATE_AUDIO_CONTROL_CHANGED))
			{
				updateServiceConnection();
			}
		}
	};
}

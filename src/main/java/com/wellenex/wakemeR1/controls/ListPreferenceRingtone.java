/*
 * Wraps the ringtone preference so the chosen ringtone is read from and reported to a
 * RingtoneChangedObserver, not only the stored preference. Both overrides throw if no observer was
 * set.
 */
package com.wellenex.wakemeR1.controls;

import android.content.Context;
import android.net.Uri;
import android.preference.RingtonePreference;
import android.util.AttributeSet;

public final class ListPreferenceRingtone extends RingtonePreference
{
	private RingtoneChangedObserver m_hObserver = null;
	
	public interface RingtoneChangedObserver
	{
		void RingtoneChanged(Uri hRingtone);
		
		Uri getRingtone();
	}
	
	public ListPreferenceRingtone(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setObserver(RingtoneChangedObserver hObserver)
	{
		m_hObserver = hObserver;
	}
	
	@Override
	protected void onSaveRingtone(Uri ringtoneUri)
	{
		// The superclass save runs first, and then the observer is told about the new URI, which
		// may be null for silence.
		super.onSaveRingtone(ringtoneUri);
		
		if(m_hObserver == null)
			throw new RuntimeException("No observer present");
		
		m_hObserver.RingtoneChanged(ringtoneUri);
	}
	
	/**
	 * The picker's current selection comes from the observer's value, not from the stored
	 * preference.
	 */
	@Override
	protected Uri onRestoreRingtone()
	{
		if(m_hObserver == null)
			throw new RuntimeException("No observer present");
		
		return m_hObserver.getRingtone();
	}
	
}

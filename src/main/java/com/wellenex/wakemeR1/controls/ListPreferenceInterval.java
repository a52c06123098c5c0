/*
 * Shows a list preference as a multi-choice day dialog, and reads and writes the value through an
 * IntervalChangedObserver instead of the stored preference. When the dialog is built, the current
 * interval is copied from the observer, turned into checked items by Alarm.getArrayFromInterval,
 * and updated on each tick through Alarm.setDayOnInterval. On close, the observer is notified only
 * when the user confirmed and the value differs. Both dialog callbacks throw if setObserver was
 * not called first.
 */
package com.wellenex.wakemeR1.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.wellenex.wakemeR1.data.Alarm;

public final class ListPreferenceInterval extends ListPreference
{
	/**
	 * Working copy edited while the dialog is open; it is loaded from the observer each time the
	 * dialog is built.
	 */
	private int						m_iInterval = 0;
	
	private IntervalChangedObserver m_hObserver = null; 
	
	public interface IntervalChangedObserver
	{
		void intervalChanged(int iInterval);
		
		int getInterval();
	}
	
	public ListPreferenceInterval(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setObserver(IntervalChangedObserver hObserver)
	{
		m_hObserver = hObserver;
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		super.onDialogClosed(positiveResult);
		
		if(m_hObserver == null) throw new RuntimeException("No observer present");
		
		// Confirming without a net change, for example ticking and then unticking a day, sends no
		// notification.
		if(positiveResult && m_iInterval != m_hObserver.getInterval())
		{
			m_hObserver.intervalChanged(m_iInterval);
		}
	}
	
	/**
	 * super is not called, so ListPreference's own single-choice list is not set up; the
	 * multi-choice list replaces it.
	 */
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder hBuilder)
	{
		if(m_hObserver == null) throw new RuntimeException("No observer present");
		
		CharSequence[] arrEntries 		= getEntries();
		CharSequence[] arrValues		= getEntryValues();
		
		if(arrEntries == null || arrValues == null)
			throw new RuntimeException("AlarmInterval instance without valid values");
		
		m_iInterval = m_hObserver.getInterval();
		
		hBuilder.setMultiChoiceItems(arrEntries,Alarm.getArrayFromInterval(m_iInterval),new DialogInterface.OnMultiChoiceClickListener()
		{
			@Override
			public void onClick(DialogInterface hDialog, int iWhich, boolean bIsChecked)
			{
				m_iInterval = Alarm.setDayOnInterval(m_iInterval,bIsChecked,iWhich);
			}
		});
	}
}

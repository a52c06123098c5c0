/*
 * A TextView that shows the current time and date, formatted by Global.getTimeAndDate. The text is
 * set once at construction. Every broadcast delivered to a BroadcastReceiverTick instance sets it
 * again, whatever the intent. The view itself never registers such a receiver.
 */
package com.wellenex.wakemeR1.controls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

import com.wellenex.wakemeR1.data.Global;

import java.util.Calendar;

public final class TextViewTimeAndDate extends TextView
{
	private Context m_hContext = null;
	
	public TextViewTimeAndDate(Context context)
	{
		super(context);
		m_hContext = context;
		init();
	}

	public TextViewTimeAndDate(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		m_hContext = context;
		init();
	}

	public TextViewTimeAndDate(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		m_hContext = context;
		init();
	}
	
	private void init()
	{
		updateTimeAndDate();
	}
	
	
	
    /**
     * Non-static inner receiver: it calls the enclosing view's updateTimeAndDate, so it can only
     * be created from a view instance.
     */
    public class BroadcastReceiverTick extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context hContext, Intent hIntent)
        {
        	updateTimeAndDate();
        }
    }


	public void updateTimeAndDate()
	{
		// Takes the current moment from Calendar.getInstance(), which uses the default time zone
		// and locale.
		setText(Global.getTimeAndDate(Calendar.getInstance().getTime(), m_hContext));
	}
	
	
	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
	}
}

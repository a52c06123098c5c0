/*
 * Draws the clock drawable, stretched into a destination rectangle that callers can shift with
 * handleMove and shrink or grow around its center with handleScale. The bitmap is decoded once at
 * construction. Both handlers only edit the rectangle and call invalidate, so the change appears
 * on the next onDraw.
 */
package com.wellenex.wakemeR1.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.wellenex.wakemeR1.R;

public class ViewClockBackground extends View
{
	private Rect m_recSrc = null;
	private RectF m_recDst = null;
	private Bitmap m_hBackground = null;
	
	public ViewClockBackground(Context context)
	{
		super(context);
		init();
	}

	public ViewClockBackground(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public ViewClockBackground(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}
	
	void init()
	{
		m_hBackground = BitmapFactory.decodeResource(getResources(), R.drawable.clock);
		m_recSrc = new Rect(0, 0, m_hBackground.getWidth(), m_hBackground.getHeight());
		// Height is taken from the bitmap width, so the target starts as a square at the top-left
		// whose side is the bitmap width. A non-square image is stretched into it.
		m_recDst = new RectF(0.0f, 0.0f, m_hBackground.getWidth(), m_hBackground.getWidth());
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		canvas.drawBitmap(m_hBackground, m_recSrc, m_recDst, null);
	}

	// ************** Movement and scaling *****************
	public void handleMove(float fXOffset, float fYOffset)
	{
		// All four edges shift by the same offsets, so the size is kept.
		m_recDst.left += fXOffset;
		m_recDst.right += fXOffset;
		m_recDst.top += fYOffset;
		m_recDst.bottom += fYOffset;
		
		invalidate();
	}

	public void handleScale(float fYOffset)
	{
		// Positive offsets shrink the target around its center and negative ones grow it. An
		// offset of 10 gives 0.1, so a 200-wide target loses 20 per side and becomes 160. At 50
		// the width reaches zero.
		float fScale = fYOffset / 100.0f;
		float fDestWidth = m_recDst.width();
		float fDestHeight = m_recDst.height();
		
		float fXIncrease = fScale * fDestWidth;
		float fYIncrease = fScale * fDestHeight;
		
		m_recDst.left += fXIncrease;
		m_recDst.right -= fXIncrease;
		m_recDst.top += fYIncrease;
		m_recDst.bottom -= fYIncrease;

		invalidate();
	}
}

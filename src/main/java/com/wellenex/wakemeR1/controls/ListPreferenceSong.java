/*
 * A preference whose dialog lists every audio title from the external MediaStore, checks the song
 * the observer currently holds, and reports a changed choice back to that observer. The observer
 * must be set through setObserver before the dialog opens, because both dialog hooks throw without
 * it. onPrepareDialogBuilder opens an id-sorted cursor, binary-searches it for the current song's
 * id and binds it to a single-choice list. Each click stores the picked row's URI in m_hSong.
 * onDialogClosed closes that cursor and, on a positive result, calls SongChanged only when the
 * pick differs from the observer's song.
 */
package com.wellenex.wakemeR1.controls;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.preference.ListPreference;
import android.provider.MediaStore;
import android.util.AttributeSet;

public final class ListPreferenceSong extends ListPreference
{
	/**
	 * Callback that both supplies the currently chosen song and receives a newly chosen one.
	 */
	public interface SongChangedObserver
	{
		void SongChanged(Uri hNewSong);		
		Uri getSong();
	}

	
	/**
	 * Song picked in the open dialog. It is seeded with the observer's song when the dialog is
	 * built, replaced on each list click, and compared with the observer's song on close.
	 */
	private Uri m_hSong = null;
	private SongChangedObserver m_hObserver = null;
	private Context m_hContext = null;
	/**
	 * Audio rows opened in onPrepareDialogBuilder and closed in onDialogClosed, so a dialog must
	 * be prepared before it is closed.
	 */
	private Cursor m_hCursor = null; 

	
	public ListPreferenceSong(Context hContext)
	{	
		super(hContext);	
		m_hContext = hContext;
	}

	public ListPreferenceSong(Context hContext, AttributeSet attrs)
	{
		super(hContext, attrs);
		m_hContext = hContext;
	}
	
	public void setObserver(SongChangedObserver hObserver)
	{
		m_hObserver = hObserver;
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		super.onDialogClosed(positiveResult);
		if(m_hObserver == null)
			throw new RuntimeException("No observer present");

		m_hCursor.close();
		if(positiveResult)
		{
			Uri hCurrentSong = m_hObserver.getSong();
			// Notifies only on a real change: either exactly one side is null, or both are set and
			// unequal. With no click, m_hSong still equals the observer's song, so nothing fires.
			if(	(hCurrentSong != null || m_hSong != null) &&
				(m_hSong == null || hCurrentSong == null || hCurrentSong.equals(m_hSong) == false))
				
				m_hObserver.SongChanged(m_hSong);
		}
	}
	

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder hBuilder)
	{
		if(m_hObserver == null)
			throw new RuntimeException("No observer present");

		String[] arrProjection = {
			MediaStore.Audio.Media._ID,
			MediaStore.Audio.Media.TITLE
		};
		
		ContentResolver hResolver = m_hContext.getContentResolver();
		// Sorting by _ID ascending is what lets the lookup below binary-search the rows by id.
		m_hCursor = hResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, arrProjection, null, null, MediaStore.Audio.Media._ID + " ASC");
		if(m_hCursor == null)
			throw new RuntimeException("No SD card found so this class should not be called");
		
		if(m_hCursor.getCount() == 0)
			throw new RuntimeException("Shouldn't let the user select without songs available");
		
		final int ID_COLUMN_INDEX = m_hCursor.getColumnIndex(MediaStore.Audio.Media._ID);
		// A value of -1 leaves no item checked when there is no current song or its id is not
		// found.
		int iCurrentIndex = -1;
		m_hSong = m_hObserver.getSong();
		if(m_hSong != null)
		{
			long lSongID = ContentUris.parseId(m_hSong);
			
			//Binary search for the current song, the cursor is sorted by id
			int iResultIndex = m_hCursor.getCount();
			int iOffset = 0;
			while(true)
			{
				int iWidth = iResultIndex;
				iResultIndex = iOffset + iResultIndex / 2;
				if(m_hCursor.moveToPosition(iResultIndex) == false)
					throw new RuntimeException("Couldn't move to result index");
				
				int iResultID = m_hCursor.getInt(ID_COLUMN_INDEX);
				if(iResultID == lSongID)
				{
					iCurrentIndex = m_hCursor.getPosition();
					break;
				}
				// Turns iResultIndex back into a width; an empty window means the song is gone.
				// When the probed id is smaller, the window moves past the probe for odd widths.
				iResultIndex -= iOffset;
				if(iResultIndex == 0)
					break;
				if(iResultID < lSongID)
					iOffset += iWidth % 2 + iResultIndex;
			}
		}
		// Rewinds after the search so the list binding starts from the first row.
		m_hCursor.moveToFirst();
		

		// Rows are shown by TITLE in id order, so a list index is also a cursor position, and the
		// found index becomes the checked item.
		hBuilder.setSingleChoiceItems(m_hCursor, iCurrentIndex, MediaStore.Audio.Media.TITLE,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface hDialog, int iIndex)
					{
						// Reads the clicked row's id, then restores the previous position so the
						// cursor stays where the list left it.
						int iOldPosition = m_hCursor.getPosition();
						m_hCursor.moveToPosition(iIndex);
						int iCurrentID = m_hCursor.getInt(ID_COLUMN_INDEX);
						m_hSong = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, iCurrentID);
						m_hCursor.moveToPosition(iOldPosition);
					}
				}
		);
	}
}

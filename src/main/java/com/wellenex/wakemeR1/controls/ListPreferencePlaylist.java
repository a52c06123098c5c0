/*
 * Lets the user pick a MediaStore audio playlist in a single-choice dialog, with the value read
 * from and reported to a PlaylistChangedObserver. When the dialog is built, it queries the
 * playlists sorted by ID and bisects that cursor to preselect the observer's current playlist. It
 * keeps the cursor open while the dialog is shown and turns each selection into a playlist content
 * URI. On close it closes the cursor and reports a confirmed choice only when it differs from the
 * observer's value, treating two nulls as equal.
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

public final class ListPreferencePlaylist extends ListPreference
{
	/**
	 * The selection being edited; it starts as the observer's playlist and is replaced by each
	 * click.
	 */
	private Uri						m_hPlaylist = null;
	
	private PlaylistChangedObserver m_hObserver = null;
	
	private Context					m_hContext = null;
	
	/**
	 * Opened in onPrepareDialogBuilder and closed in onDialogClosed, so it must stay open while
	 * the dialog uses it.
	 */
	private Cursor 					m_hCursor = null;
	
	public interface PlaylistChangedObserver
	{
		void PlaylistChanged(Uri hPlaylist);
		
		Uri getPlaylist();
	}
	
	public ListPreferencePlaylist(Context hContext, AttributeSet attrs)
	{
		super(hContext, attrs);
		
		m_hContext = hContext;
	}

	public void setObserver(PlaylistChangedObserver hObserver)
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
			Uri hCurrentPlaylist = m_hObserver.getPlaylist();
			
			if(hCurrentPlaylist == null && m_hPlaylist == null)
			{
				//do nothing
			}
			else if(m_hPlaylist != null && hCurrentPlaylist != null && hCurrentPlaylist.equals(m_hPlaylist))
			{
				//do nothing
			}
			else
			{
				m_hObserver.PlaylistChanged(m_hPlaylist);
			}
		}
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder hBuilder)
	{
		if(m_hObserver == null)
			throw new RuntimeException("No observer present");
		
		String arrProjection[] =
		{
			MediaStore.Audio.Playlists._ID,
			MediaStore.Audio.Playlists.NAME
		};
		
		ContentResolver hResolver = m_hContext.getContentResolver();
		
		// Ascending ID order is what the bisection below relies on.
		m_hCursor = hResolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,arrProjection,null,null,MediaStore.Audio.Playlists._ID + " ASC");
		
		if(m_hCursor == null)
	    	throw new RuntimeException("No SD card found so this class should not be called");
		
		if(m_hCursor.getCount() == 0)
			throw new RuntimeException("Shouldn't let the user select without playlists available");
		
		final int ID_COLUMN_INDEX = m_hCursor.getColumnIndex(MediaStore.Audio.Playlists._ID);
		
		// -1 leaves no item checked when there is no current playlist or its ID is not found.
		int iCurrentIndex = -1;
		
		m_hPlaylist = m_hObserver.getPlaylist();
		
		if(m_hPlaylist != null)
		{
			// The playlist ID is the last path segment of the stored URI.
			long 	lPlaylistID 		= ContentUris.parseId(m_hPlaylist);
			int		iResultIndex 		= m_hCursor.getCount();
			int		iResultIndexStart 	= 0;
			int		iResultID			= 0;
			
			// Bisection on the sorted IDs; the loop ends when the ID is found or the range is
			// exhausted, which leaves a deleted playlist unselected.
			while(true)
			{
				// Example with IDs 3, 7, 9, 12, 20 and target 12: width 5 gives midpoint 2 with ID
				// 9, which is lower, so start becomes 0 + 1 + 2 = 3. Width 2 gives midpoint 4 with
				// ID 20, which is higher, so start stays 3. Width 1 gives midpoint 3 with ID 12,
				// which is found. With target 10, the last step reads 12, the half width becomes 0
				// and the loop ends unselected.
				int iWidth = iResultIndex;
				iResultIndex = iResultIndexStart + iResultIndex / 2;
				
				if(!m_hCursor.moveToPosition(iResultIndex))
					throw new RuntimeException("Couldn't move to result index");
				
				iResultID = m_hCursor.getInt(ID_COLUMN_INDEX);
				
				if(iResultID == lPlaylistID) // Found it, we're done
				{
					iCurrentIndex = m_hCursor.getPosition();
					
					break;
				}
				else // Not found yet, so adjust our position
				{
					iResultIndex -= iResultIndexStart;
					
					if(iResultIndex == 0)
						break;
					
					if(iResultID < lPlaylistID)
					{
						iResultIndexStart += iWidth % 2 + iResultIndex;
					}
				}
			}
		}
		
		// Rewinds the cursor before the builder reads the names from it.
		m_hCursor.moveToFirst();
		
		hBuilder.setSingleChoiceItems(m_hCursor,iCurrentIndex,MediaStore.Audio.Playlists.NAME,new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface hDialog, int iIndex)
			{
				// The click only needs the row's ID, so the cursor position is put back afterwards
				// and the dialog's cursor is left where it was.
				int iOldPosition = m_hCursor.getPosition();
				
				m_hCursor.moveToPosition(iIndex);
				
				int iCurrentID = m_hCursor.getInt(ID_COLUMN_INDEX);
				
				m_hPlaylist = ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,iCurrentID);
				
				m_hCursor.moveToPosition(iOldPosition);
			}
		});
	}
}

package com.wellenex.wakemeR1.media;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Playlists.Members;
import android.util.Log;

import com.wellenex.wakemeR1.R;

/**
 * Plays the members of a media store playlist in play_order. When a track completes, the next one
 * starts, and after the last track it wraps to the first.
 */
public class AudioPlayer implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener
{
	// Die Playlist-Spalten sind in einer bestimmten Reihenfolge abgelegt. Die Konstanten spiegeln diese.
	private static final String[] 	m_arrProjection 							= new String[] {Members._ID,Members.AUDIO_ID,Members.TITLE,Members.ARTIST};
	/**
	 * These indices point into m_arrProjection and must stay in step with its order: 1 is
	 * audio_id, 2 is title, 3 is artist.
	 */
	private static final int 		PLAYLIST_AUDIO_ID_COLUMN 					= 1;
	private static final int 		PLAYLIST_AUDIO_TITLE_COLUMN					= 2;
	private static final int 		PLAYLIST_AUDIO_ARTIST_COLUMN				= 3;
	
	private float 					m_fCurrentVolume;
	private MediaPlayer 			m_hPlayer;
	private Context 				m_hContext;
	private Cursor 					m_hPlaylistCursor;
	private Uri 					m_hPlaylist;
	private long 					m_lPlaylistID;
	private int 					m_iPlaylistPosition;
	private String					m_sCurrentArtist 	= null;
	private String					m_sCurrentTitle		= null;
	
	public AudioPlayer(Context hContext, Uri hPlaylist, float fStartVolume)
	{
		// Keep the application context so the player does not hold on to the caller's context.
		m_hContext 		= hContext.getApplicationContext();
		m_hPlayer		= new MediaPlayer();
		m_hPlaylist		= hPlaylist;
		m_fCurrentVolume= fStartVolume;

		initPlayer();
		// initCursor throws on a missing or empty playlist, so every later getCount() is at least
		// 1 and the wrap arithmetic below is defined.
		initCursor();
	}
	
	/**
	 * Getter der Mediaplayer-Instanz.
	 * @return MediaPlayer: Interne Mediaplayer-Instanz
	 */
	public MediaPlayer getPlayer()
	{
		return m_hPlayer;
	}
	
	/**
	 * Stellt neue Lautstärke ein
	 * @param fValue: Neue Lautstärke
	 */
	public void setVolume(float fValue)
	{
		m_fCurrentVolume = fValue;
		m_hPlayer.setVolume(m_fCurrentVolume,m_fCurrentVolume);
	}
	
	/**
	 * Liest den Titel des aktuellen Playlist-Items aus.
	 * @return String: Songtitel
	 */
	public String getTitle()
	{
		// Cached per track. play() clears both caches so they are re-read after the cursor moves.
		if(m_sCurrentTitle != null)
			return m_sCurrentTitle;
		
		// Titel aus Cursor lesen
		m_sCurrentTitle = m_hPlaylistCursor.getString(PLAYLIST_AUDIO_TITLE_COLUMN);
		return m_sCurrentTitle;
	}
	
	/**
	 * Liest den Artist des aktuellen Playlist-Items aus.
	 * @return String: Artist
	 */
	public String getArtist()
	{
		if(m_sCurrentArtist != null)
			return m_sCurrentArtist;
		
		// Artist aus Cursor lesen
		m_sCurrentArtist = m_hPlaylistCursor.getString(PLAYLIST_AUDIO_ARTIST_COLUMN);
		return m_sCurrentArtist;
	}
	
	/**
	 * Liest die Anzahl der Tracks in der Playlist aus
	 * @return int: TrackCount
	 */
	public int getTrackCount()
	{
		return m_hPlaylistCursor.getCount();
	}

	/**
	 * Liest die Nummer des aktuellen Tracks aus
	 * @return int: Aktuelle Track-Nummer
	 */
	public int getTrackIndex()
	{
		return m_iPlaylistPosition;
	}
	
	/**
	 * Spielt den nächsten Song in der Playlist ab.
	 */
	public void next()
	{
		m_iPlaylistPosition++;
    	// Wraps to the start. With 3 tracks, position 2 followed by next() plays position 0.
    	if(m_iPlaylistPosition >= m_hPlaylistCursor.getCount())
    		m_iPlaylistPosition = 0;
    	
    	play();
	}
	
	/**
	 * Spielt den vorherigen Song der Playliste ab
	 */
	public void previous()
	{
		m_iPlaylistPosition--;
    	// Wraps to the end. With 3 tracks, position 0 followed by previous() plays position 2.
    	if(m_iPlaylistPosition < 0)
    		m_iPlaylistPosition = m_hPlaylistCursor.getCount() - 1;
    	
    	play();
	}
	
	/**
	 * Startet die Wiedergabe des Songs mit der übergebenen Position. Startet die Wiedergabe wieder.
	 * @param iPosition: Playlist-Position
	 */
	public void setPosition(int iPosition)
	{
		// Any out-of-range position, including a negative one, falls back to the first track.
		if(iPosition >= 0 && iPosition < m_hPlaylistCursor.getCount())
			m_iPlaylistPosition = iPosition;
		else
			m_iPlaylistPosition = 0;
		
		play();
	}
	
	/**
	 * Konfiguriert den Player mit einer neuen Wiedergabeliste.
	 * @param hPlaylist: Wiedergabeliste als URI
	 */
	public void onPlaylistChanged(Uri hPlaylist)
	{
		m_iPlaylistPosition = 0;
		m_hPlaylist = hPlaylist;
		
		// The old cursor is closed before the new query. If initCursor throws, the field still
		// refers to the closed cursor.
		m_hPlaylistCursor.close();
		initCursor();
		play();
	}
	
	/**
	 * Startet die Wiedergabe aller Tracks in der Playliste ab der aktuellen Position
	 */
	public void play()
	{
		try
		{
			m_sCurrentArtist 	= null;
			m_sCurrentTitle 	= null;
			
			// Songposition auswählen
			if(!m_hPlaylistCursor.moveToPosition(m_iPlaylistPosition))
				throw new RuntimeException(m_hContext.getString(R.string.ErrorAccessPlaylistPosition));
			
			// Uri erzeugen
			Uri hUri = MediaStore.Audio.Media.getContentUri("external");
			long lAudioID = m_hPlaylistCursor.getLong(PLAYLIST_AUDIO_ID_COLUMN);
			hUri = ContentUris.withAppendedId(hUri, lAudioID);
	    	
	    	// Abspielen initial oder zyklisch
	    	m_hPlayer.reset();
	    	m_hPlayer.setDataSource(m_hContext, hUri);
	    	m_hPlayer.setVolume(m_fCurrentVolume, m_fCurrentVolume);
	    	m_hPlayer.prepare();
	    	m_hPlayer.start();
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
			Log.e(getClass().toString(),String.valueOf(exc.getMessage()));
			
			// Only a plain RuntimeException, such as the position error above, keeps its message.
			// Every other exception, subclasses included, is replaced by the generic playback
			// error.
			if(exc.getClass() == RuntimeException.class)
				throw new RuntimeException(exc.getMessage());
			else
				throw new RuntimeException(m_hContext.getString(R.string.ErrorPlayback));
		}		
	}
	
	/**
	 * Initialisiert den Media-Player
	 */
	private void initPlayer()
	{
		m_iPlaylistPosition = 0;
		m_hPlayer.setOnErrorListener(this);
		m_hPlayer.setOnCompletionListener(this);
		m_hPlayer.setOnSeekCompleteListener(this);
	}
	
	/**
	 * Initialisiert über den Playlisturi einen Cursor, welcher für die Abfrage aller im Playlist befindlichen Titel genutzt wird.
	 */
	private void initCursor()
	{
		m_lPlaylistID = ContentUris.parseId(m_hPlaylist);
		Uri hContentUri 		= MediaStore.Audio.Playlists.Members.getContentUri("external",m_lPlaylistID);
		ContentResolver hResolver = m_hContext.getContentResolver();
		// Column indices depend on m_arrProjection. Rows are ordered by play_order so positions
		// match the playlist order.
		m_hPlaylistCursor = hResolver.query(hContentUri,m_arrProjection,Members.PLAYLIST_ID + "=" + m_lPlaylistID,null,Members.PLAY_ORDER + " ASC");
    	
		if(m_hPlaylistCursor == null)
			throw new RuntimeException(m_hContext.getString(R.string.ErrorAccessPlaylistItems)); 
		
		if(m_hPlaylistCursor.getCount() <= 0)
			throw new RuntimeException(m_hContext.getString(R.string.ErrorPlaylistGotNoItems));
	}
	
	/**
	 * Beendet das Abspielen aller Titel und deinitialisiert die Instanzen
	 */
	public void stop()
	{
    	// Player und Cursor freigeben
    	if(m_hPlayer != null)
    	{
    		m_hPlayer.stop();
    		m_hPlayer.release();
    	}
    	
    	if(m_hPlaylistCursor != null)
    		m_hPlaylistCursor.close();
	}

	@Override
	public boolean onError(MediaPlayer hPlayer, int what, int extra)
	{
		Log.e(getClass().toString(),"what:" + what + " extra:" + extra);
		
    	// Reset, not released: onCompletion plays the next track on this player
    	if(hPlayer != null)
    	{
    		hPlayer.reset();
    	}
    	
    	// Returning false makes MediaPlayer also call onCompletion after this, which plays the
    	// next track.
    	return false;
	}

	@Override
	public void onCompletion(MediaPlayer hPlayer) 
	{
		// Advances automatically so the whole playlist loops without end.
		next();
	}

	@Override
	public void onSeekComplete(MediaPlayer hPlayer) 
	{
	}
}

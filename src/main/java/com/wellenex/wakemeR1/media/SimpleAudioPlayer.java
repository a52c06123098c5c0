package com.wellenex.wakemeR1.media;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Playlists.Members;

import com.wellenex.wakemeR1.R;
import com.wellenex.wakemeR1.data.Global;

import java.util.Random;

/**
 * Diese Klasse ist ein MediaPlayer und stellt MediaType abhängige Multimediarientierte Services bereit. 
 */
public final class SimpleAudioPlayer extends MediaPlayer implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener
{
	// Die Playlist-Spalten sind in einer bestimmten Reihenfolge abgelegt. Die Konstanten spiegeln diese.
	private static final String[] 	m_arrPlaylistProjection 	= new String[] {Members._ID,Members.AUDIO_ID};
	private static final int 		PLAYLIST_AUDIO_ID_COLUMN 	= 1;
	
	private final Context 	m_hContext;				// Anwendungskontext

	/**
	 * Only 1 (song), 2 (random song) and 3 (playlist) are accepted by play(). 0 means nothing has
	 * been set yet.
	 */
	private int 			m_iMediaType 	= 0;	// Playliste/Einzeltitel/Zufallsliste
	private float 			m_fCurrentVolume;		// Aktuelle Lautstärke
	private Cursor 			m_hCursor 		= null;	// DB-Cursor (Je nach Inhalt Songs oder Wiedergabelistenartikel). 
	private Uri 			m_hRessource 	= null;	// Wiedergaberessource (Wiedergabeliste oder Song)
	private boolean			m_bShuffle;
	private Random			m_hRandom		= new Random();
	private int 			m_iPlaylistPosition = -1;
	private long 			m_lMediaID 		= 0;
	
	public SimpleAudioPlayer(Context hContext)
	{
		super();
		m_hContext = hContext;
		setOnErrorListener(this);
		setOnCompletionListener(this);
	}
	
	/**
	 * Startet die Wiedergabe des Songs
	 * @param hRessource: Such-URI
	 * @param fCurrentVolume: Anfangslautstärke
	 * @param iMediaType: Wiedergabetype
	 * @param iInitialPosition: Nur für Playlisten (Typ 3): Anfangsposition die erst beim ersten Durchlauf beachtet wird
	 * @param bShuffle: Zufallswiedergabe
	 */
	public void play(Uri hRessource, float fCurrentVolume, int iMediaType, int iInitialPosition, boolean bShuffle)
	{
		// Lege neue Song / Playlist an
		if(iMediaType <= -1 || iMediaType >= 4 || iMediaType == 0)
			throw new RuntimeException("Invalid media type specified");
		
		// A cursor of an earlier play() belongs to another resource or media type.
		if(m_hCursor != null)
		{
			m_hCursor.close();
			m_hCursor = null;
		}
		
		m_hRessource 			= hRessource;
		m_iMediaType     		= iMediaType;
		// doPlay() advances before playing, so one is subtracted here. Initial position 2 is
		// stored as 1, and doPlay then plays position 2. With shuffle, this value only serves as
		// the position the first random pick must avoid.
		m_iPlaylistPosition		= iInitialPosition - 1;
		m_bShuffle 				= bShuffle;
		m_fCurrentVolume		= fCurrentVolume;
		
		doPlay();
	}
	
	@Override
	public void setVolume(float fLeft, float fRight)
	{
		super.setVolume(fLeft, fRight);
		// Stored so that doPlay() can restore the volume after each reset. doPlay calls
		// super.setVolume to skip this override.
		m_fCurrentVolume = fLeft;
	}
	
	/**
	 * Nur bei Playlisten (Typ 3) abrufbar.
	 * @return Anzahl der Elemente in Playlist
	 */
	public int getPlaylistItemCount()
	{
		if(m_iMediaType != 3)
			throw new RuntimeException("Invalid call of getPlalistItemCount");
		
		if(m_hCursor == null)
			throw new RuntimeException("No playlist cursor at getPlalistItemCount");
		
		return m_hCursor.getCount();
	}
	
	/**
	 * Nur bei Playlisten (Typ 3) abrufbar.
	 * @return Wiedergabeposition in Playlist
	 */
	public int getPlaylistPosition()
	{
		// The position is only meaningful once doPlay has run for a playlist. Before that it holds
		// the initial position minus one.
		if(m_iMediaType != 3)
			throw new RuntimeException("Invalid call of getPlalistItemCount");
		
		return m_iPlaylistPosition;
	}
	
	@Override
	public void release()
	{
    	// The cursor is closed after the player is released and then set to null, so a later
    	// doPlay queries again.
    	super.release();
    	
    	if(m_hCursor != null)
    	{
    		m_hCursor.close();
    		m_hCursor = null;
    	}
	}
	
	/**
	 * Wird bei einem Wiedergabefehler aufgerufen und stoppt den Player.
	 * @param hPlayer: Mediaplayer, welcher das Ereignis auslöst
	 */
	@Override
	public boolean onError(MediaPlayer hPlayer, int what, int extra) 
	{
		// Returning false makes MediaPlayer call onCompletion as well, which then tries doPlay
		// again.
		stop();
		return false;
	}

	
	/**
	 * Fängt das Ende der Wiedergabe des Elements ab. Behandlung je nach Mediatype
	 * @param hPlayer: Mediaplayer, welcher das Ereignis auslöst
	 */
	@Override
	public void onCompletion(MediaPlayer hPlayer)
	{
		try
		{
			 // For type 1 this replays the same song. For type 2 with shuffle it picks a new
			 // random song. For type 3 it advances in the playlist.
			 doPlay();
		}
		catch(Exception e)
		{
			Global.showWarningToast(m_hContext, m_hContext.getString(R.string.ErrorPlayback));
		}
	}
	
	private void doPlay()
	{
    	try
    	{    		
    		// Vorbedingung: Player angelegt, Playlist angelegt.
    		// Starte Song, bearbeite Song oder Liste
    		reset();
    		switch(m_iMediaType)
    		{
    			// Intentional fall-through: with shuffle, setNextSong replaces m_hRessource with a
    			// random song, and case 1 then plays it. Without shuffle, the given resource is
    			// played.
    			case 2:	// Zufallssong
    				if(m_bShuffle)
    				{
    					if(m_hCursor == null)
    						initSongCursor();
    					
    					setNextSong();
    				}
    					
    			case 1:	// Song
    				// Song und abspielen
        	    	setDataSource(m_hContext,m_hRessource);
        	    	super.setVolume(m_fCurrentVolume, m_fCurrentVolume);
        	    	prepare();
        	    	start();
    				break;
    			case 3:	// Playlist
    				// Lege Cursor an, falls nicht vorhanden
    				if(m_hCursor == null)
    					initPlaylistCursor();
    				
    				// Neue Playlistposition bestimmen
    		    	if(m_hCursor.getCount() <= 1)
    		    		m_iPlaylistPosition=0;
    		    	else if(m_bShuffle)
    		    	{
    		    		int iOldPosition = m_iPlaylistPosition;
    		    		do
    		    		{
    		    			// Redraws until the pick differs from the current position, so one
    		    			// song never plays twice in a row.
    		    			m_iPlaylistPosition = m_hRandom.nextInt(m_hCursor.getCount());
    		    		}while(m_iPlaylistPosition == iOldPosition);
    		    	}
    		    	else
    		    	{
    		    		m_iPlaylistPosition++;
    		    		// Wraps to the first item after the last one, so the playlist repeats.
    		    		if(m_iPlaylistPosition >= m_hCursor.getCount())
    		    			m_iPlaylistPosition = 0;
    		    	}
    		    	
    		    	// Neue Position anfahren
    				if(!m_hCursor.moveToPosition(m_iPlaylistPosition))
    					throw new RuntimeException(m_hContext.getString(R.string.ErrorAccessPlaylistPosition));
    				
    				Uri hUri = MediaStore.Audio.Media.getContentUri("external");
    				long lAudioID = m_hCursor.getLong(PLAYLIST_AUDIO_ID_COLUMN);
    				hUri = ContentUris.withAppendedId(hUri, lAudioID);
    				
    		    	// Abspielen initial oder zyklisch
    		    	setDataSource(m_hContext,hUri);
    		    	super.setVolume(m_fCurrentVolume, m_fCurrentVolume);
    		    	prepare();
    		    	start();
    				break;
    		}
    	}catch(Exception exc){
    		exc.printStackTrace();
    		// Every failure, including the specific cursor errors thrown by the init methods,
    		// reaches the caller as the generic playback error.
    		throw new RuntimeException(m_hContext.getString(R.string.ErrorPlayback));
    	}  	
	}
	
	/**
	 * Initialisiert über den Playlisturi einen Cursor, welcher für die Abfrage aller im Playlist befindlichen Titel genutzt wird.
	 */
	private void initPlaylistCursor()
	{
		m_lMediaID = ContentUris.parseId(m_hRessource); 
		Uri hContentUri 		= MediaStore.Audio.Playlists.Members.getContentUri("external",m_lMediaID);
		ContentResolver hResolver = m_hContext.getContentResolver();
		// Only audio_id at index 1 is read from these rows. Ordering by play_order keeps positions
		// in playlist order.
		m_hCursor = hResolver.query(hContentUri,m_arrPlaylistProjection,Members.PLAYLIST_ID + "=" + m_lMediaID,null,Members.PLAY_ORDER + " ASC");
    	
		if(m_hCursor == null)
			throw new RuntimeException(m_hContext.getString(R.string.ErrorAccessPlaylistItems)); 
		
		if(m_hCursor.getCount() <= 0)
			throw new RuntimeException(m_hContext.getString(R.string.ErrorPlaylistGotNoItems));
	}
	
	/**
	 * Initialisiert einen Cursor über alle Songs im externen Speicher.
	 */
	private void initSongCursor()
	{
		String[] arrProjection = new String[] {MediaStore.Audio.Media._ID,MediaStore.Audio.Media.TITLE};
		ContentResolver hResolver = m_hContext.getContentResolver();
		// Used only for random songs. Index 0 of this projection is the audio _ID that setNextSong
		// reads.
		m_hCursor = hResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,arrProjection,null,null,MediaStore.Audio.Media._ID + " ASC");
    	
		if(m_hCursor == null)
			throw new RuntimeException(m_hContext.getString(R.string.ErrorAccessPlaylistItems)); 
		
		if(m_hCursor.getCount() <= 0)
			throw new RuntimeException(m_hContext.getString(R.string.ErrorNoSongsFound));
	}

	/**
	 * Legt den nächsten Song an, welcher nach dem Ende der Wiedergabe des aktuellen abgespielt wird.
	 */
	private void setNextSong()
	{
    	// Songposition auswählen
		int iSongPosition = 0;
    	if(m_hCursor.getCount() <= 0)
    		iSongPosition = 0;
    	else
    			iSongPosition = m_hRandom.nextInt(m_hCursor.getCount());
		
    	if(!m_hCursor.moveToPosition(iSongPosition))
			throw new RuntimeException(m_hContext.getString(R.string.ErrorAccessSong));
    	
    	Uri hUri = MediaStore.Audio.Media.getContentUri("external");
		// Column 0 is MediaStore.Audio.Media._ID in the song cursor, not the playlist projection.
		long lAudioID = m_hCursor.getLong(0);
		m_hRessource = ContentUris.withAppendedId(hUri, lAudioID);
	}
}

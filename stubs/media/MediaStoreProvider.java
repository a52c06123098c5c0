/*
 * Serves song, playlist and playlist-member URIs from an in-memory SQLite database; members are
 * read through a view adding each song's title and artist.
 */
package media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stand-in for the device's media store (authority "media") on the host, for the tests and the
 * start only: songs, playlists and playlist members live in its own SQLite database, which
 * answers the app's queries. Rows get in through insert(), as a media scanner would put them.
 */
public class MediaStoreProvider extends ContentProvider
{
	private static final int SONGS = 1, PLAYLISTS = 2, MEMBERS = 3, SONG = 4;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static
	{
		MATCHER.addURI("media", "external/audio/media", SONGS);
		MATCHER.addURI("media", "external/audio/media/#", SONG);
		MATCHER.addURI("media", "external/audio/playlists", PLAYLISTS);
		MATCHER.addURI("media", "external/audio/playlists/#/members", MEMBERS);
	}

	private SQLiteDatabase m_hDatabase;

	@Override
	public boolean onCreate()
	{
		m_hDatabase = new SQLiteOpenHelper(getContext(), null, null, 1)
		{
			@Override
			public void onCreate(SQLiteDatabase hDatabase)
			{
				hDatabase.execSQL("CREATE TABLE audio(_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, artist TEXT)");
				hDatabase.execSQL("CREATE TABLE playlists(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
				hDatabase.execSQL("CREATE TABLE playlist_members(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "audio_id INTEGER, playlist_id INTEGER, play_order INTEGER)");
				hDatabase.execSQL("CREATE VIEW members AS SELECT m._id, m.audio_id, m.playlist_id, m.play_order, "
						+ "a.title, a.artist FROM playlist_members m JOIN audio a ON a._id = m.audio_id");
			}

			@Override
			public void onUpgrade(SQLiteDatabase hDatabase, int iOld, int iNew)
			{
			}
		}.getWritableDatabase();
		return true;
	}

	private static String table(Uri hUri)
	{
		switch (MATCHER.match(hUri))
		{
			case SONGS: case SONG: return "audio";
			case PLAYLISTS: return "playlists";
			case MEMBERS: return "members";
		}
		throw new IllegalArgumentException("Unknown media uri " + hUri);
	}

	@Override
	public Cursor query(Uri hUri, String[] arrProjection, String sSelection, String[] arrArgs, String sOrder)
	{
		if (MATCHER.match(hUri) == SONG)
			sSelection = "_id=" + ContentUris.parseId(hUri) + (sSelection == null ? "" : " AND (" + sSelection + ")");
		return m_hDatabase.query(table(hUri), arrProjection, sSelection, arrArgs, null, null, sOrder);
	}

	@Override
	public Uri insert(Uri hUri, ContentValues hValues)
	{
		String sTable = table(hUri);
		if (sTable.equals("members"))
		{
			sTable = "playlist_members";
			hValues.put("playlist_id", Long.parseLong(hUri.getPathSegments().get(3)));
		}
		return ContentUris.withAppendedId(hUri, m_hDatabase.insertOrThrow(sTable, null, hValues));
	}

	@Override
	public int update(Uri hUri, ContentValues hValues, String sSelection, String[] arrArgs)
	{
		// Always throws here, unlike the Android media store, which updates matching rows and
		// returns their count.
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri hUri, String sSelection, String[] arrArgs)
	{
		// Always throws here, whereas the Android media store deletes matching rows.
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri hUri)
	{
		return null;
	}
}

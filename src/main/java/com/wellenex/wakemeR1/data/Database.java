package com.wellenex.wakemeR1.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * 
 * Database class that handles low-level operations on the database layer, 
 * like creating or transitioning between different version.
 * 
 *
 */
public final class Database
{
	// Constants
	private static final int DATABASE_VERSION = 1;
	
	// Variables, etc...
	private SQLiteDatabase m_hDatabase = null;
	/**
	 * Holds the application context so the database does not keep an activity alive.
	 */
	private final Context m_hContext;
	private DatabaseHelper m_hHelper = null;
	/**
	 * Static and set by onCreate/onUpgrade, so it is shared by all instances in the process until
	 * clearFirstCreate.
	 */
	private static boolean m_bFirstCreate = false;
	

	/**
	 * 
	 * DatabaseHelper, derive from SQLiteOpenHelper to handle version updates, etc...
	 *
	 */
	private static final class DatabaseHelper extends SQLiteOpenHelper
	{
	    private static final String DATABASE_CREATE =
	    		    "CREATE TABLE Alarms(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
	    		  + "Name VARCHAR(255) NOT NULL, "
	    		  + "Time LONG NOT NULL, "
	    		  + "Interval INTEGER NOT NULL, "
	    		  + "Vibrate BOOLEAN NOT NULL, "
	    		  + "Enabled BOOLEAN NOT NULL, "
	    		  + "NotificationType INTEGER NOT NULL, "
	    		  + "Notification VARCHAR(255) NULL, "
	    		  + "Shedule DATE NULL, "
	    		  + "State INTEGER NOT NULL, "
	    		  + "Shuffle BOOLEAN NOT NULL "
	    		  + ")";
	    
	    /**
	     * Upgrading drops every listed table and recreates it, so all stored alarms are lost on a
	     * version change.
	     */
	    private static final String[] DATABASE_DROP =
	    {
	      "DROP TABLE IF EXISTS Alarms"
	    };
		
		public DatabaseHelper(Context hContext, String sName, SQLiteDatabase.CursorFactory hFactory, int iVersion)
		{
			super(hContext, sName, hFactory, iVersion);
		}
	
		/**
		 * Create new database...
		 */
		@Override
		public void onCreate(SQLiteDatabase hDatabase)
		{
			hDatabase.execSQL(DATABASE_CREATE);
			// Lets DataAccess seed preset alarms after the tables are first created, or recreated
			// on upgrade.
			Database.m_bFirstCreate = true;
		}


		/**
		 * Upgrade existing database...
		 */
		@Override
		public void onUpgrade(SQLiteDatabase hDatabase, int iOldVersion, int iNewVersion)
		{
			for(String sDropQuery : DATABASE_DROP)
				hDatabase.execSQL(sDropQuery);
				
			onCreate(hDatabase);
		}
	}
	

	
	
	/**
	 * 
	 * Constructor
	 * 
	 */
	public Database(Context hContext)
	{
		m_hContext = hContext.getApplicationContext();
		m_hHelper = new DatabaseHelper(m_hContext, Constants.DATABASE_NAME, null, DATABASE_VERSION);
	}
		
		
	
	
	/**
	 * Open database. If not already created, create all tables, etc...
	 */
	public void open()
	{
		try
		{
			// Creation or upgrade of the schema happens here, so m_bFirstCreate is only meaningful
			// after this call.
			m_hDatabase = m_hHelper.getWritableDatabase();
		}
		catch(SQLiteException exc)
		{
			Log.e(this.getClass().toString(), exc.getMessage());
			throw new RuntimeException("Unable to open database");
		}
	}
	
	

	/**
	 * Close database...
	 */
	public void close()
	{
		// getDB returns the closed handle afterwards; callers must not use it after close.
		if( m_hDatabase != null)
		{
			m_hDatabase.close();
		}
	}
	
	
	/**
	 * This indicates if the database was just created.
	 */
	public boolean isFirstCreated()
	{
		return m_bFirstCreate;
	}
	
	public void clearFirstCreate()
	{
		m_bFirstCreate = false;
	}
	
	
	SQLiteDatabase getDB()
	{
		return m_hDatabase;
	}
}

/*
 * Opens the inbox SQLite database through one shared helper. On a fresh install onCreate builds
 * the App, Register, Message, Member and MessageShared tables; on an older stored schema onUpgrade
 * adds the Message columns introduced since then. SQLiteOpenHelper chooses which callback runs by
 * comparing the stored version with DATABASE_VERSION when the database is first opened.
 */
package com.ss.sspushsdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class InboxDbHelper extends SQLiteOpenHelper {
	static final String DATABASE_NAME = "Inbox.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, so each bump
	 * needs a matching block there and the same columns in onCreate.
	 */
	private static final int DATABASE_VERSION = 7;

	static final String TABLE_MESSAGE = "Message"; 
	static final String TABLE_APP = "App";
	static final String TABLE_MEMBER = "Member";
	static final String TABLE_REGISTER = "Register";
	static final String TABLE_MESSAGE_SHARED = "MessageShared";

	
	private static InboxDbHelper instance = null;
	/**
	 * Synchronized so two threads cannot both see null and build separate helpers; the Context
	 * passed on the first call is the one kept, and later arguments are ignored.
	 */
	static synchronized InboxDbHelper getDbHelper(Context context) {

		if (instance==null) {
			instance = new InboxDbHelper(context);
		}	

		return instance; 
	}
	
	//Singleton
	private InboxDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);	

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		String tableCreateString = "";
		
		tableCreateString = "CREATE TABLE App " +
			"(" +
			"AppId " + "INTEGER NOT NULL," +
			"AppVersionId " + "INTEGER NOT NULL," +		
			"AppName " + "TEXT," +
			"Description " + "TEXT," +
			"PlatformCode " + "TEXT," +
			"ApiKey " + "TEXT," +
			"ProjectId " + "TEXT," +
			"PRIMARY KEY (AppId, AppVersionId)" +
			");";

		db.execSQL(tableCreateString);
				
		tableCreateString = 
			"CREATE TABLE Register " +
			"( " +
			"RegisterId " + "INTEGER NOT NULL PRIMARY KEY, " +
			"MemberId " + "INTEGER, " +
			"RegisterToken " + "TEXT, " +
			"RegisterDate " + "INTEGER " +
			");";
				
		db.execSQL(tableCreateString);

		// Holds every column the upgrade steps add, so a fresh install at version 7 needs no
		// onUpgrade call.
		tableCreateString = "CREATE TABLE Message" +
			"(" +
			"MessageId " + "INTEGER NOT NULL PRIMARY KEY, " +
			"RegisterId " + "INTEGER, " +
			"Title " + "TEXT ," +
			"Content " + "TEXT, " +
			"MessageTypeCode " + "TEXT , " +
			"CategoryCode " + "TEXT , " +
			"ImageUrl " + "TEXT , " +
			"WebUrl " + "TEXT , " +
			"ShareTo " + "INTEGER , " +
			"ExternalTitle " + "TEXT , " +
			"ExternalUrl " + "TEXT , " +
			"PushTime " + "INTEGER , " +
			"ReceivedTime " + "INTEGER , " +
			"ReceivedStatus " + "INTEGER , " +
			"ReadTime " + "INTEGER , " +
			"ReadStatus " + "INTEGER , " +
			"ReadTitleTime " + "INTEGER , " +
			"ReadTitleStatus " + "INTEGER , " +
			"LinkoutTime " + "INTEGER , " +
			"LinkoutStatus " + "INTEGER , " +
			"DeletedTime " + "INTEGER, " +
			" DeletedStatus " + "INTEGER , " +
			"Page2Title " + "TEXT, " +
			" Page3Title " + "TEXT , " +
			"Page3Content " + "TEXT, " +
			" ReadCount " + "INTEGER NOT NULL DEFAULT 0 " +
			");";
		db.execSQL(tableCreateString);

		tableCreateString = 
			"CREATE TABLE Member " +
			"(" +
			"MemberId " + "INTEGER NOT NULL PRIMARY KEY," +
			"MemberName " + "TEXT," +
			"Login " + "TEXT" +
			");";
				
		db.execSQL(tableCreateString);

		// The composite key allows one row per message per CommunityType, so a second share of the
		// same message to the same community collides with the existing row.
		tableCreateString = 
			"CREATE TABLE MessageShared " +
			"(" +
			"MessageId " + "INTEGER NOT NULL," +
			"CommunityType " + "INTEGER NOT NULL," +
			"SharedTime " + "INTEGER," +
			"SharedStatus " + "INTEGER," +
			"PRIMARY KEY (MessageId, CommunityType)" +
			");";

		db.execSQL(tableCreateString);
	
	}
	
	/*
	 * 4 -> 5
	 *  add [Page2Title] on Message from version 4
	 *  add [Page3Title] on Message 
	 *  add [Page3Content] on Message
	 *  
	 * 5 -> 6
	 *  add [ReadCount] on Message from version 5
	 *  
	 * 6 -> 7
	 *  add [ReadTitleTime] on Message from version 6
	 *  add [ReadTitleStatus] on Message
	 *   
	 */

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				
		// The checks are independent and cumulative rather than else-if, so a version 4 database
		// opened at version 7 runs all three blocks in order, while a version 6 database runs only
		// the last.
		if(oldVersion <=4 && newVersion >=5){
			db.execSQL("ALTER TABLE Message ADD COLUMN Page2Title TEXT;");
			db.execSQL("ALTER TABLE Message ADD COLUMN Page3Title TEXT;");
			db.execSQL("ALTER TABLE Message ADD COLUMN Page3Content TEXT;");
		}

		if(oldVersion <=5 && newVersion >=6){
			// The DEFAULT 0 is required alongside NOT NULL because ALTER TABLE must fill a value
			// into rows that already exist.
			db.execSQL("ALTER TABLE Message ADD COLUMN ReadCount INTEGER NOT NULL DEFAULT 0;");
		}

		if(oldVersion <=6 && newVersion >=7){
			db.execSQL("ALTER TABLE Message ADD COLUMN ReadTitleTime INTEGER;");
			db.execSQL("ALTER TABLE Message ADD COLUMN ReadTitleStatus INTEGER;");
		}
	}

}

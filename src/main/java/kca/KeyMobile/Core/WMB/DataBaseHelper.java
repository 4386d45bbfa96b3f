/*
 * Keeps an outgoing message queue and a table of name/value settings in the SQLite database "WMB".
 * AddMessage stores a message as one row, or as several fragment rows when the payload exceeds the
 * threshold. getNext picks the queued row with the lowest TTl and rebuilds a fragmented payload
 * from its group. DeleteMessage then removes that row and, for a fragment, its whole group. The
 * settings table also holds the LastID counter that generateID uses to give each fragment its own
 * _ID, so fragment inserts depend on saveSetting and getSetting.
 */
package kca.KeyMobile.Core.WMB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseHelper extends SQLiteOpenHelper {

	// Database Version
	private static final int DATABASE_VERSION = 4;

	// Database name
	private static final String DB_NAME = "WMB";

	// Table names
	private static final String QueueTable = "WMB_Queue" ;
	private static final String SettingsTable = "WMB_Settings" ;

	//Max payload size; larger payloads are stored as grouped fragments
	private static final int PAYLOAD_THRESHOLD = 50000;
	

	
	public DataBaseHelper(Context context) {
	        super(context, DB_NAME, null, DATABASE_VERSION);
	}
	public void onCreate(SQLiteDatabase db) {
		// A new install replays every upgrade step from version 0, so new and upgraded databases
		// end with the same schema.
		onUpgrade(db , 0, DATABASE_VERSION);
	}
	
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		
		if (oldVersion < 1)
		{
			db.execSQL("CREATE TABLE " + QueueTable + " (" +
				"\t_ID INTEGER PRIMARY KEY, " +
				"\tPayload TEXT, " +
				"\tTarget TEXT, " +
				"\tAlertOnAck NUMERIC, " + 
				"\tTTl NUMERIC, " +
				"\tTimeOut NUMERIC)") ;
			
			db.execSQL("CREATE TABLE " + SettingsTable + " (" +
				"\t_ID INTEGER PRIMARY KEY, " +
				"\tName TEXT, " +
				"\tValue TEXT)") ;
		}
		// Upgrading from below version 3 drops all queued messages; on a new install this deletes
		// from an empty table.
		if (oldVersion < 3)
		{
			db.delete(QueueTable, null, null);
		}


		// Existing rows get GroupID -1, meaning unfragmented, and SortID 0 through the column
		// defaults.
		if (oldVersion < 4)
		{
			db.execSQL("ALTER TABLE " + QueueTable + " ADD GroupID NUMBER DEFAULT -1");
			db.execSQL("ALTER TABLE " + QueueTable + " ADD SortID NUMBER DEFAULT 0");
		}
	}

	/**
	 * Each call reads LastID (default "0"), adds one and writes it back, so the first call returns
	 * 1.
	 */
	private int generateID()
	{
		int retval  = Integer.parseInt(getSetting("LastID","0"));
		retval +=1;
		saveSetting("LastID",String.valueOf(retval));

		return retval;

	}

	public void AddMessage(Message NewMessage)
	{
		ContentValues NewRec = new ContentValues() ;


		//If the payload is above the threshold, split, otherwise save
		if (NewMessage.Payload.length() > PAYLOAD_THRESHOLD)
		{
            String payload = NewMessage.Payload;
			String payloadFragment;
			Message fragment;

			//Split into PAYLOAD_THRESHOLD sized fragments
            int iOffset = 0;
			int sortIndex = 0;
			while (iOffset < payload.length()) {
				// The last fragment takes whatever remains, so it may be shorter than the
				// threshold.
				if (payload.length() > iOffset + PAYLOAD_THRESHOLD) {
					payloadFragment = payload.substring(iOffset, iOffset + PAYLOAD_THRESHOLD);
				} else {
					payloadFragment = payload.substring(iOffset);
				}

				fragment = new Message();
				fragment.ID = generateID();
				fragment.Payload = payloadFragment;
				fragment.Target = NewMessage.Target;
				fragment.AlertOnAck = NewMessage.AlertOnAck;
				fragment.TTl = NewMessage.TTl;
				fragment.timeout = NewMessage.timeout;
				// All fragments carry the caller's message ID as GroupID. That ID is never stored
				// as an _ID of its own; it exists only as the shared group key.
				fragment.GroupID = NewMessage.ID;
				fragment.SortID = sortIndex;


				NewRec.put("_ID", fragment.ID);
				NewRec.put("Payload", fragment.Payload);
				NewRec.put("Target", fragment.Target);
				NewRec.put("AlertOnAck", fragment.AlertOnAck ? 1 : 0);
				NewRec.put("TTl", fragment.TTl);
				NewRec.put("TimeOut", fragment.timeout);
				NewRec.put("GroupID", fragment.GroupID);
				NewRec.put("SortID", fragment.SortID);

				getWritableDatabase().insert(QueueTable, null, NewRec);

				iOffset += PAYLOAD_THRESHOLD;
				sortIndex +=1;
				// One ContentValues object is reused across iterations, so it is cleared before
				// the next fragment is filled.
				NewRec.clear();
			}
		}
		else
		{
			NewRec.put("_ID", NewMessage.ID);
			NewRec.put("Payload", NewMessage.Payload);
			NewRec.put("Target", NewMessage.Target);
			NewRec.put("AlertOnAck", NewMessage.AlertOnAck ? 1 : 0);
			NewRec.put("TTl", NewMessage.TTl);
			NewRec.put("TimeOut", NewMessage.timeout);
			// -1 marks an unfragmented row; getNext tests for this value to decide whether to
			// reassemble.
			NewRec.put("GroupID", -1);
			NewRec.put("SortID", 0);

			getWritableDatabase().insert(QueueTable, null, NewRec);
		}


	}

	public void DeleteMessage(Message Message)
	{
		String where = "_ID = ?";
		String[] whereArgs = {String.valueOf(Message.ID)};

		// When GroupID is above zero, the row and every row in its group are deleted. Example:
		// message 7 is split into rows 12 and 13, each with GroupID 7; getNext returns ID 12 with
		// GroupID 7, and this clause deletes both rows. GroupID -1 or 0 deletes by _ID only.
		if (Message.GroupID > 0)
		{
			where = "_ID = ? OR GroupID = ?";
			String[] whereArgs2 = {String.valueOf(Message.ID), String.valueOf(Message.GroupID)};
			whereArgs= whereArgs2;
		}

		getWritableDatabase().delete(QueueTable , where, whereArgs);
	}

	//Returns all fragments of a group, ordered by SortID
	private Cursor getGroupedWMBMessagesCursor(int groupID)
	{
		String[] fields = {"_ID", "Payload", "Target", "AlertOnAck", "TTl", "TimeOut", "GroupID" };
		Cursor retval;

		String groupIDClause = "GroupID = ?";

		String[] groupIDClauseArgs = {String.valueOf(groupID)};

		retval = getReadableDatabase().query(QueueTable , fields, groupIDClause, groupIDClauseArgs, null, null, "SortID ASC");
		// The cursor is moved to its first row so the caller can loop on isAfterLast straight
		// away. The caller must close it.
		retval.moveToFirst();

		return retval;
	}


	//Grabs the message with the shortest TTL and returns it
	public Message getNext()
	{
		Message Ret = null;
		Cursor mCursor; 
		
		try
		{
			SQLiteDatabase readableDatabase = getReadableDatabase();
			String[] fields = {"_ID", "Payload", "Target", "AlertOnAck", "TTl", "TimeOut", "GroupID" };

			// A limit of "1" with order "TTl, _ID" picks the row with the smallest TTl; ties go to
			// the smallest _ID.
			mCursor = readableDatabase.query(true, QueueTable , fields, null, null, null, null, "TTl, _ID", "1");

			if (mCursor != null) 
			{
				if (mCursor.getCount() == 1)
				{
					mCursor.moveToFirst();
					Ret = new Message();
					Ret.ID=mCursor.getInt(0);
					Ret.Target = mCursor.getString(2);
					Ret.AlertOnAck = (mCursor.getInt(3) == 1);
					Ret.TTl=mCursor.getLong(4);
					Ret.timeout=mCursor.getLong(5);
					Ret.GroupID=mCursor.getInt(6);

					// For a fragment, the returned ID is the picked fragment's _ID and GroupID
					// names its group. The payload becomes all of the group's fragment payloads
					// joined in SortID order.
					if (mCursor.getInt(6) != -1)
					{
						Cursor groupCursor = getGroupedWMBMessagesCursor(mCursor.getInt(6));
						String compiledPayload = "";

						while (!groupCursor.isAfterLast())
						{
							compiledPayload += groupCursor.getString(1);

							groupCursor.moveToNext();
						}

						groupCursor.close();
						Ret.Payload = compiledPayload;
					}
					else
					{
						Ret.Payload = mCursor.getString(1);
					}
				}
				mCursor.close();
			}	
		} 
		catch (Exception e) 
		{
			// Any failure, like an empty queue, leaves Ret null, so callers must handle a null
			// return.
			e.printStackTrace();
		}
		
		return Ret;
	}

	//Gets a setting from the local database. If no setting exists, uses Default as the return
	public String getSetting(String Name, String Default)
	{
		SQLiteDatabase readableDatabase = getReadableDatabase();
		String[] fields = {"_ID", "Name", "Value" };
		String where = "Name = ?";
		String[] whereArgs = {String.valueOf(Name)};

		Cursor mCursor = readableDatabase.query(true, SettingsTable , fields, where, whereArgs, null, null, null, null);

		
		String Ret = Default;
		
		if (mCursor != null) 
		{
			// Only a single matching row counts. No match, or duplicate rows for the name, return
			// Default.
			if (mCursor.getCount() == 1)
			{
				mCursor.moveToFirst();
				Ret = mCursor.getString(2);
			}
			
			mCursor.close();
		}
		
		return Ret;
	}

	public Cursor getAllSettings()
	{
		SQLiteDatabase readableDatabase = getReadableDatabase();
		String[] fields = {"_ID", "Name", "Value" };
		// Returns an open cursor positioned before the first row; the caller has to close it.
		return readableDatabase.query(true, SettingsTable, fields, null, null, null, null, null, null);
	}

	public void saveSetting(String Name, String Value)
	{
		ContentValues NewRec = new ContentValues() ;
		NewRec.put("Value", Value);
		
		try
		{
			String[] whereArgs = {String.valueOf(Name)};
			// update returns the number of rows changed. When it is zero, no row has this name
			// yet, so a new row is inserted with the name added. Exceptions are printed and
			// swallowed, so a failed save leaves the old value in place.
			if (getWritableDatabase().update(SettingsTable, NewRec, "Name = ?", whereArgs) == 0)
			{
				NewRec.put("Name", Name);
				getWritableDatabase().insert(SettingsTable, null, NewRec);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

}

/*
 * Stores claims, photo attachments, travels and their timestamped GPS entries in a local SQLite
 * database, and writes one recorded travel out as a binary packet file. Four inner structures
 * mirror the four tables. Each select method maps cursor columns by position into them, and the
 * insert and update methods build ContentValues from them. A travel row holds the index its next
 * entry will get: insertTravelEntry reads it, stores the entry under it and then advances it
 * through the private updateTravel, so entries must be added through that path to keep their
 * indices in sequence. externalizeTravelToFile reads a travel and its entries in index order and
 * turns them into checksummed packets, and onUpgrade moves a version 1 schema to version 2.
 */
package com.lorrora.m2mobile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.provider.BaseColumns;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.util.EncodingUtils;

/**
 * SQLiteOpenHelper opens or creates the file named by DB_NAME, and calls onCreate or onUpgrade
 * when the stored version differs from DATABASE_VERSION. Every method below gets the database
 * through getReadableDatabase or getWritableDatabase and does not close it.
 */
public class M2Database extends SQLiteOpenHelper
{
	// Structure for a photo attachment
	public class Attachment
	{
		public String filename;
		public String description;
		public int claimId;
		public long galleryId;
		public int userHash;
	}
	
	// Structure for a claim
	public class Claim
	{
		public int type;
		public String date;
		public String description;
		public int referenceId;
		public int status;
		public int userHash;
		
		/**
		 * eTypeNotSpecified makes selectAllClaims and deleteAllClaims drop their WHERE clause
		 * entirely, so they then act on every claim of every user hash.
		 */
		static final int eTypeOpen = -1;
		static final int eTypeNotSpecified = -2;
		static final int eTypeTravelClaim = 1;
		static final int eTypeCostClaim = 2;
		
		static final int eStatusIncomplete = 2;
		static final int eStatusCompleted = 3;
	}
	
	// Structure for a travel
	public class Travel
	{
		public long mId;
		public String mDescription;
		public int mStatus;
		public long mStartTime;
		public long mEndTime;
		public long mTravelTime;
		public float mDistance;
		public long mTravelEntriesIndex;
		
		/**
		 * eStatusNoUpdate is 0, and the private updateTravel writes only positive statuses, so
		 * passing it leaves the stored status unchanged.
		 */
		static final int eStatusNoUpdate = 0;
		static final int eStatusOpen = 1;
		static final int eStatusClosed = 2;
		
		/**
		 * The defaults describe an unsaved open travel: mId is -1 until insertTravel fills in the
		 * row id, and the times, distance and entry counter are zero.
		 */
		public Travel()
		{
			mId = -1;
			mDescription = "";
			mStatus = Travel.eStatusOpen;
			mStartTime = 0;
			mEndTime= 0;
			mTravelTime = 0;
			mDistance = 0;
			mTravelEntriesIndex = 0;
		}
		
		/**
		 * Copies every field from src. A null src leaves this object as it was.
		 */
		public void CopyFrom(Travel src)
		{
			if (src != null)
			{
				mId = src.mId;
				mDescription = src.mDescription;
				mStatus = src.mStatus;
				mStartTime = src.mStartTime;
				mEndTime = src.mEndTime;
				mTravelTime = src.mTravelTime;
				mDistance = src.mDistance;
				mTravelEntriesIndex = src.mTravelEntriesIndex;
			}
		}
	}
	
	// Structure for a travel entry
	public class TravelEntry
	{
		public long mTravelId;
		public long mIndex;
		public int mEntryType;
		public long mTime;
		public Location mLocation;
		
		/**
		 * Only these two types affect the export. eDriving entries become position packets, and
		 * eBreak entries become markers that split driving stretches; entries of any other type
		 * are skipped there.
		 */
		static final int eDriving = 1;
		static final int eBreak = 2;
		
		public TravelEntry(long travelId, int entryType, long time, Location location)
		{
			// The index is set once the entry is stored.
			mIndex = -1;
            
        	mTravelId = travelId;
        	mEntryType = entryType;
        	mTime = time;
        	mLocation = location;
		}
	}
	
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the old and new numbers. onUpgrade
	 * only handles 1 to 2, so each new version needs its own branch there and a matching column
	 * list in selectAllTravels.
	 */
	private static final int DATABASE_VERSION = 2;	
	private static final String DB_NAME = "M2.db";
	
	private static final String TABLE_ATTACHMENTS = "attachments";	
	private static final String ATTACHMENTS_FILENAME = "filename";
	private static final String ATTACHMENTS_DESCRIPTION = "description";
	private static final String ATTACHMENTS_CLAIMREFERENCEID = "claimid";
	private static final String ATTACHMENTS_GALLERYID = "galleryid";
	private static final String ATTACHMENTS_USER_HASH = "userhash";
	
	private static final String TABLE_CLAIMS = "claims";	
	private static final String CLAIMS_TYPE = "type";
	private static final String CLAIMS_DATE = "date";
	private static final String CLAIMS_DESCRIPTION = "description";
	private static final String CLAIMS_REFERENCEID = "claimid";
	private static final String CLAIMS_STATUS = "status";
	private static final String CLAIMS_USER_HASH = "userhash";
	
	private static final String TABLE_TRAVELS = "travels";
	private static final String TRAVELS_DESCRIPTION = "description";
	private static final String TRAVELS_STATUS = "status";
	private static final String TRAVELS_START_TIME = "start_time";
	private static final String TRAVELS_END_TIME = "end_time";
	private static final String TRAVELS_TRAVEL_TIME = "travel_time";
	private static final String TRAVELS_DISTANCE = "distance";
	private static final String TRAVELS_TRAVELENTRIES_INDEX = "travelentries_index";

	private static final String TABLE_TRAVELENTRIES = "travelentries";	
	private static final String TRAVELENTRY_TRAVEL_ID = "travel_id";
	/**
	 * The subquery in getLastTravelEntryTime spells this column name out literally, so renaming it
	 * here means changing that string too.
	 */
	private static final String TRAVELENTRY_INDEX = "_index";
	private static final String TRAVELENTRY_TYPE = "type";
	private static final String TRAVELENTRY_TIME = "time";
	private static final String TRAVELENTRY_LATITUDE = "latitude";
	private static final String TRAVELENTRY_LONGITUDE = "longitude";
	private static final String TRAVELENTRY_DESCRIPTION = "description";
	
	public M2Database(Context context) { super(context, DB_NAME, null, DATABASE_VERSION);}

	/**
	 * Runs only when no database exists yet and builds the full current schema, end_time included,
	 * so a fresh install never passes through onUpgrade.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		String sql;
		
		// Create attachments table
		sql =  "CREATE TABLE " + TABLE_ATTACHMENTS + " (";
		sql += BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, ";
		sql += ATTACHMENTS_FILENAME + " TEXT NOT NULL, ";
		sql += ATTACHMENTS_DESCRIPTION + " TEXT, ";
		sql += ATTACHMENTS_CLAIMREFERENCEID + " INTEGER, ";
		sql += ATTACHMENTS_GALLERYID + " INTEGER, ";
		sql += ATTACHMENTS_USER_HASH + " INTEGER)";
		db.execSQL(sql);
		
		// Create claims table
		sql =  "CREATE TABLE " + TABLE_CLAIMS + " (";
		sql += BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, ";
		sql += CLAIMS_TYPE + " INTEGER, ";
		sql += CLAIMS_DATE + " TEXT NOT NULL, ";
		sql += CLAIMS_DESCRIPTION + " TEXT, ";
		sql += CLAIMS_REFERENCEID + " INTEGER, ";
		sql += CLAIMS_STATUS + " INTEGER, ";
		sql += CLAIMS_USER_HASH + " INTEGER)";
		db.execSQL(sql);
		
		// Create travels table
		sql =  "CREATE TABLE " + TABLE_TRAVELS + " (";
		sql += BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, ";
		sql += TRAVELS_DESCRIPTION + " TEXT, ";
		sql += TRAVELS_STATUS + " INTEGER, ";
		sql += TRAVELS_START_TIME + " INTEGER, ";
		sql += TRAVELS_END_TIME + " INTEGER, ";
		sql += TRAVELS_TRAVEL_TIME + " INTEGER, ";
		sql += TRAVELS_DISTANCE + " REAL, ";
		sql += TRAVELS_TRAVELENTRIES_INDEX + " INTEGER)";
		db.execSQL(sql);
		
		// Create travel entries table
		sql =  "CREATE TABLE " + TABLE_TRAVELENTRIES + " (";
		sql += BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, ";
		sql += TRAVELENTRY_TRAVEL_ID + " INTEGER, ";
		sql += TRAVELENTRY_INDEX + " INTEGER, ";
		sql += TRAVELENTRY_TYPE + " INTEGER, ";
		sql += TRAVELENTRY_TIME + " INTEGER, ";
		sql += TRAVELENTRY_LATITUDE + " REAL, ";
		sql += TRAVELENTRY_LONGITUDE + " REAL, ";
		sql += TRAVELENTRY_DESCRIPTION + " TEXT)";
		db.execSQL(sql);
	}

	/**
	 * In version 1, travels lack end_time. The column is added, then each closed travel gets as
	 * its end time the time of its entry with the highest index. Example: closed travel 4, whose
	 * last entry has time 1000, gets end_time 1000. Open travels keep NULL because the UPDATE also
	 * requires closed status. Any other version pair is left untouched.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if (oldVersion == 1 && newVersion == 2)
		{
    		// The travels must be read with the version 1 column list before the ALTER, because
    		// asking for end_time would name a column that does not exist yet.
    		ArrayList<Travel> existingTravels = selectAllTravels(db, 1);

        	// Add additional column to travels table
    		db.execSQL("ALTER TABLE "+ TABLE_TRAVELS + " ADD " + TRAVELS_END_TIME + " INTEGER");
        	
        	// Update all entries where status = eStatusClosed
        	if (existingTravels.size() > 0)
        	{
        		for (Travel travelGoingThroughUpgrade: existingTravels)
        		{
        			long travelId = travelGoingThroughUpgrade.mId;
        			// This is -1 for a travel with no entries, and the check below then skips it,
        			// leaving its end_time NULL.
        			long lastTravelEntryTime = getLastTravelEntryTime(db, travelId);
        			if (travelId > 0 && lastTravelEntryTime > 0)
        			{
        				db.execSQL("UPDATE " + TABLE_TRAVELS + " SET " + TRAVELS_END_TIME + 
        						   "=" + lastTravelEntryTime + 
        						   " WHERE " + TRAVELS_STATUS + " = " + Travel.eStatusClosed + 
        						   " AND " + BaseColumns._ID + " = " + travelId
        						   );
        			}
        		}
        	}
		}
	}
	
	//******************************************************
	// Attachment table methods
	
	public ArrayList<Attachment> selectAllAttachments()
	{
		// Returns every attachment in _ID order, which with AUTOINCREMENT is insertion order, or
		// an empty list for an empty table. The cursor is closed before returning.
		ArrayList<Attachment> results = new ArrayList<Attachment>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_ATTACHMENTS, 
								new String[] {	ATTACHMENTS_FILENAME, 
												ATTACHMENTS_DESCRIPTION, 
												ATTACHMENTS_CLAIMREFERENCEID, 
												ATTACHMENTS_GALLERYID,
												ATTACHMENTS_USER_HASH}, 
								null, null, null, null, BaseColumns._ID);
		if (cursor.moveToFirst())
		{
			do
			{
				Attachment attachment = new Attachment();
				attachment.filename = cursor.getString(0);
				attachment.description = cursor.getString(1);
				attachment.claimId = cursor.getInt(2);
				attachment.galleryId = cursor.getInt(3);
				attachment.userHash = cursor.getInt(4);
				results.add(attachment);
			} while (cursor.moveToNext());
		}
		
		// close open cursor to prevent database leak!
	    if (cursor != null && !cursor.isClosed())
	    	cursor.close();		
		
		return results;
	}
	
	/**
	 * Returns the first row by _ID whose filename equals the argument, or null when none does.
	 */
	public Attachment selectAttachment(String filename)
	{
		Attachment result = null;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_ATTACHMENTS, 
								new String[] {	ATTACHMENTS_FILENAME, 
												ATTACHMENTS_DESCRIPTION, 
												ATTACHMENTS_CLAIMREFERENCEID, 
												ATTACHMENTS_GALLERYID,
												ATTACHMENTS_USER_HASH}, 
								ATTACHMENTS_FILENAME + "=?", new String[] {filename}, null, null, BaseColumns._ID);
		if (cursor.moveToFirst())
		{
			result = new Attachment();
			result.filename = cursor.getString(0);
			result.description = cursor.getString(1);
			result.claimId = cursor.getInt(2);
			result.galleryId = cursor.getInt(3);
			result.userHash = cursor.getInt(4);
		}
		
		// close open cursor to prevent database leak!
	    if (cursor != null && !cursor.isClosed())
	    	cursor.close();		
		
		return result;
	}
	
	/**
	 * Finds the attachment at a zero-based position in _ID order by stepping through all rows, so
	 * index 2 yields the third row. A negative or too large index returns null, and positions
	 * shift when earlier rows are deleted.
	 */
	public Attachment selectAttachment(int index)
	{
		Attachment result = null;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_ATTACHMENTS, 
								new String[] {	ATTACHMENTS_FILENAME, 
												ATTACHMENTS_DESCRIPTION, 
												ATTACHMENTS_CLAIMREFERENCEID, 
												ATTACHMENTS_GALLERYID,
												ATTACHMENTS_USER_HASH}, 
								null, null, null, null, BaseColumns._ID);
		int currentIndex = 0;
		if (cursor.moveToFirst())
		{
			do
			{
				if (currentIndex == index)
				{
					result = new Attachment();
					result.filename = cursor.getString(0);
					result.description = cursor.getString(1);
					result.claimId = cursor.getInt(2);
					result.galleryId = cursor.getInt(3);
					result.userHash = cursor.getInt(4);
					break;
				}
				currentIndex++;
			} while (cursor.moveToNext());
		}
		
		// close open cursor to prevent database leak!
	    if (cursor != null && !cursor.isClosed())
	    	cursor.close();
		
		return result;
	}
	
	/**
	 * Adds a row without checking for an existing filename. Inserting the same filename twice
	 * gives two rows, which the filename-keyed updates and deletes then treat as one.
	 */
	public void insertAttachment(Attachment attachment)
	{
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(ATTACHMENTS_FILENAME, attachment.filename);
		values.put(ATTACHMENTS_DESCRIPTION, attachment.description);
		values.put(ATTACHMENTS_CLAIMREFERENCEID, attachment.claimId);
		values.put(ATTACHMENTS_GALLERYID, attachment.galleryId);
		values.put(ATTACHMENTS_USER_HASH, attachment.userHash);
		db.insert(TABLE_ATTACHMENTS, null, values);
	}
	
	public void insertAttachment(String filename, String description, int claimRefId, long galleryId, int userHash)
	{
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(ATTACHMENTS_FILENAME, filename);
		values.put(ATTACHMENTS_DESCRIPTION, description);
		values.put(ATTACHMENTS_CLAIMREFERENCEID, claimRefId);
		values.put(ATTACHMENTS_GALLERYID, galleryId);
		values.put(ATTACHMENTS_USER_HASH, userHash);
		db.insert(TABLE_ATTACHMENTS, null, values);
	}
	
	/**
	 * Rewrites every column except filename, which is the match key, so renaming a file needs the
	 * other overload.
	 */
	public void updateAttachment(Attachment attachment)
	{
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(ATTACHMENTS_DESCRIPTION, attachment.description);
		values.put(ATTACHMENTS_CLAIMREFERENCEID, attachment.claimId);
		values.put(ATTACHMENTS_GALLERYID, attachment.galleryId);
		values.put(ATTACHMENTS_USER_HASH, attachment.userHash);
		db.update(TABLE_ATTACHMENTS, values, ATTACHMENTS_FILENAME + "=?", new String[] {attachment.filename});
	}
	
	/**
	 * Matches rows by the old filename. An empty newFilename keeps the name, and a false
	 * updateUserHash keeps the stored hash; description, claim id and gallery id are always
	 * overwritten. newFilename must not be null, because equals is called on it.
	 */
	public void updateAttachment(String filename, String newFilename, String description, int claimRefId, long galleryId, int userHash, boolean updateUserHash)
	{
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();

		if (!newFilename.equals("")) { values.put(ATTACHMENTS_FILENAME, newFilename); }
		values.put(ATTACHMENTS_DESCRIPTION, description);
		values.put(ATTACHMENTS_CLAIMREFERENCEID, claimRefId);
		values.put(ATTACHMENTS_GALLERYID, galleryId);
		if (updateUserHash) { values.put(ATTACHMENTS_USER_HASH, userHash); }	
		db.update(TABLE_ATTACHMENTS, values, ATTACHMENTS_FILENAME + "=?", new String[] {filename});
	}
	
	/**
	 * A null WHERE clause removes every row in the table.
	 */
	public void deleteAllAttachments()
	{
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_ATTACHMENTS, null, null);
	}
	
	public void deleteAttachment(Attachment attachment)
	{
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_ATTACHMENTS, ATTACHMENTS_FILENAME + "=?", new String[] {attachment.filename});
	}
	
	public void deleteAttachment(String filename)
	{
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_ATTACHMENTS, ATTACHMENTS_FILENAME + "=?", new String[] {filename});
	}
	
	//******************************************************
	// Claim table methods
	
	public ArrayList<Claim> selectAllClaims(int claimType, int userHash)
	{
		// Returns claims in _ID order. With a specific type, only rows matching both type and
		// userHash come back; for example, type 1 and hash 42 give type=1 AND userhash=42. With
		// eTypeNotSpecified the WHERE is null, so every claim of every user is returned and
		// userHash is not used.
		SQLiteDatabase db = getReadableDatabase();	
		ArrayList<Claim> result = new ArrayList<Claim>();
		
		// Build claim type portion of query, if claim type is eTypeNotSpecified, don't specify claim type
		String claimTypeWhere = null;
		if (claimType != Claim.eTypeNotSpecified)
		{
			claimTypeWhere = CLAIMS_TYPE + "=" + claimType + " AND " + CLAIMS_USER_HASH + "=" + userHash;
		}
		
		Cursor cursor = db.query(TABLE_CLAIMS, 
								new String[] {CLAIMS_TYPE, 
											  CLAIMS_DATE, 
											  CLAIMS_DESCRIPTION, 
											  CLAIMS_REFERENCEID, 
											  CLAIMS_STATUS, 
											  CLAIMS_USER_HASH}, 
								claimTypeWhere, null, null, null, BaseColumns._ID);
		if (cursor.moveToFirst())
		{
			do
			{
				Claim c = new Claim();
				c.type = cursor.getInt(0);
				c.date = cursor.getString(1);
				c.description = cursor.getString(2);
				c.referenceId = cursor.getInt(3);
				c.status = cursor.getInt(4);
				c.userHash = cursor.getInt(5);
				result.add(c);
			} while (cursor.moveToNext());
		}
		
		// close open cursor to prevent database leak!
	    if (cursor != null && !cursor.isClosed())
	    	cursor.close();
	    
		return result;
	}
	
	/**
	 * date must not be null because its column is NOT NULL. With a null date,
	 * SQLiteDatabase.insert fails and returns -1, which is not passed on to the caller.
	 */
	public void insertClaim(Claim claim)
	{
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(CLAIMS_TYPE, claim.type);
		values.put(CLAIMS_DATE, claim.date);
		values.put(CLAIMS_DESCRIPTION, claim.description);
		values.put(CLAIMS_REFERENCEID, claim.referenceId);
		values.put(CLAIMS_STATUS, claim.status);
		values.put(CLAIMS_USER_HASH, claim.userHash);
		db.insert(TABLE_CLAIMS, null, values);	
	}
	
	public void insertClaim(int type, String date, String description, int referenceId, int status, int userHash)
	{
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(CLAIMS_TYPE, type);
		values.put(CLAIMS_DATE, date);
		values.put(CLAIMS_DESCRIPTION, description);
		values.put(CLAIMS_REFERENCEID, referenceId);
		values.put(CLAIMS_STATUS, status);
		values.put(CLAIMS_USER_HASH, userHash);
		db.insert(TABLE_CLAIMS, null, values);	
	}
	
	/**
	 * Uses the same WHERE rule as selectAllClaims, so eTypeNotSpecified clears the whole table.
	 */
	public void deleteAllClaims(int claimType, int userHash)
	{
		SQLiteDatabase db = getWritableDatabase();
		
		// Build claim type portion of query, if claim type is eTypeNotSpecified, don't specify claim type
		String claimTypeWhere = null;
		if (claimType != Claim.eTypeNotSpecified)
		{
			claimTypeWhere = CLAIMS_TYPE + "=" + claimType + " AND " + CLAIMS_USER_HASH + "=" + userHash;
		}
		
		db.delete(TABLE_CLAIMS, claimTypeWhere, null);
	}
	
	//******************************************************
	// Travel methods
	
	public ArrayList<Travel> selectAllTravels()
	{
		// Reads with the current schema. The two-argument form exists so onUpgrade can read
		// through the database it was handed, using the older column list.
		SQLiteDatabase db = getReadableDatabase();
		return selectAllTravels(db, DATABASE_VERSION);
	}
	
	/**
	 * Version 1 selects seven columns without end_time, and other versions select eight. Cursor
	 * positions from 4 onward therefore shift by one between the two read branches below, and
	 * mEndTime is 0 for version 1 rows.
	 */
	public ArrayList<Travel> selectAllTravels(SQLiteDatabase db, int schemaVersion)
	{
		ArrayList<Travel> results = new ArrayList<Travel>();
		
		String[] cursorColumns = null;
		if (schemaVersion == 1)
		{
			cursorColumns = new String[] {	BaseColumns._ID, 
											TRAVELS_DESCRIPTION, 
											TRAVELS_STATUS, 
											TRAVELS_START_TIME, 
											TRAVELS_TRAVEL_TIME,
											TRAVELS_DISTANCE,
											TRAVELS_TRAVELENTRIES_INDEX};
		}
		else
		{
			cursorColumns = new String[] {	BaseColumns._ID, 
											TRAVELS_DESCRIPTION, 
											TRAVELS_STATUS, 
											TRAVELS_START_TIME, 
											TRAVELS_END_TIME,
											TRAVELS_TRAVEL_TIME,
											TRAVELS_DISTANCE,
											TRAVELS_TRAVELENTRIES_INDEX};
		}
		
		Cursor cursor = db.query(TABLE_TRAVELS, cursorColumns, 
								null, null, null, null, BaseColumns._ID);
		if (cursor.moveToFirst())
		{
			do
			{
				Travel travel = new Travel();
				if (schemaVersion == 2)
				{
					travel.mId = cursor.getLong(0);
					travel.mDescription = cursor.getString(1);
					travel.mStatus = cursor.getInt(2);
					travel.mStartTime = cursor.getLong(3);
					travel.mEndTime = cursor.getLong(4);
					travel.mTravelTime = cursor.getLong(5);
					// distance is a REAL column, read as a double and narrowed to float.
					travel.mDistance = (float)cursor.getDouble(6);
					travel.mTravelEntriesIndex = cursor.getLong(7);
				}
				else
				{
					travel.mId = cursor.getLong(0);
					travel.mDescription = cursor.getString(1);
					travel.mStatus = cursor.getInt(2);
					travel.mStartTime = cursor.getLong(3);
					// Updating schema, no end time at this point
					travel.mEndTime = 0;
					travel.mTravelTime = cursor.getLong(4);
					travel.mDistance = (float)cursor.getDouble(5);
					travel.mTravelEntriesIndex = cursor.getLong(6);
				}
				results.add(travel);
			} while (cursor.moveToNext());
		}
		
		// close open cursor to prevent database leak!
	    if (cursor != null && !cursor.isClosed())
	    	cursor.close();		
		
		return results;
	}
	
	/**
	 * Returns the travel with the given _ID, or null if none exists. insertTravelEntry and
	 * externalizeTravelToFile rely on that null to reject unknown ids.
	 */
	public Travel selectTravel(long travelId)
	{
		Travel result = null;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_TRAVELS, 
								new String[] {	BaseColumns._ID, 
												TRAVELS_DESCRIPTION, 
												TRAVELS_STATUS, 
												TRAVELS_START_TIME, 
												TRAVELS_END_TIME,
												TRAVELS_TRAVEL_TIME,
												TRAVELS_DISTANCE,
												TRAVELS_TRAVELENTRIES_INDEX}, 
								BaseColumns._ID + "=?", new String[] {String.valueOf(travelId)}, 
								null, null, null);
		if (cursor.moveToFirst())
		{
			result = new Travel();
			result.mId = cursor.getLong(0);
			result.mDescription = cursor.getString(1);
			result.mStatus = cursor.getInt(2);
			result.mStartTime = cursor.getLong(3);
			result.mEndTime = cursor.getLong(4);
			result.mTravelTime = cursor.getLong(5);
			result.mDistance = (float)cursor.getDouble(6);
			result.mTravelEntriesIndex = cursor.getLong(7);
		}
		
		// close open cursor to prevent database leak!
	    if (cursor != null && !cursor.isClosed())
	    	cursor.close();		
		
		return result;
	}
	
	/**
	 * Creates and stores an open travel starting now, with zero end time, travel time, distance
	 * and entry counter. The returned object carries the new row id, which is -1 if the insert
	 * failed.
	 */
	public Travel insertTravel()
	{
		SQLiteDatabase db = getWritableDatabase();
		Date now = new Date();
		
		Travel travel = new Travel();
		travel.mStartTime = now.getTime();
		
		ContentValues values = new ContentValues();
		values.put(TRAVELS_DESCRIPTION, travel.mDescription);
		values.put(TRAVELS_STATUS, Travel.eStatusOpen);
		values.put(TRAVELS_START_TIME, travel.mStartTime);
		values.put(TRAVELS_END_TIME, travel.mEndTime);
		values.put(TRAVELS_TRAVEL_TIME, 0L);
		values.put(TRAVELS_DISTANCE, 0L);
		values.put(TRAVELS_TRAVELENTRIES_INDEX, 0L);
		
		travel.mId = db.insert(TABLE_TRAVELS, null, values);
        
        return travel;
	}
	
	/**
	 * The public form always passes -1 for the entry counter, so callers here cannot move it; only
	 * insertTravelEntry advances it.
	 */
	public int updateTravel(long id, String description, int status, long startTime, long endTime, long travelTime, float distance)
	{
		return updateTravel(id, description, status, startTime, endTime, travelTime, distance, -1);
		
	}
	
	/**
	 * Writes only the arguments that carry a value and leaves the rest as stored: a null
	 * description, a status of 0 or less, times of 0 or less, a distance of 0 or less, and an
	 * index below 0. Returns the number of rows changed, or 0 without issuing an update when
	 * nothing qualifies. Example: (5, null, 0, 0, 0, 1200, 3.5f, 7) sets only travel_time,
	 * distance and travelentries_index on travel 5.
	 */
	private int updateTravel(long id, String description, int status, long startTime, long endTime, long travelTime, float distance, long travelEntriesIndex)
	{
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		if (description != null)
		{
			values.put(TRAVELS_DESCRIPTION, description);
		}
		if (status > 0)
		{
			values.put(TRAVELS_STATUS, status);
		}
		if (startTime > 0)
		{
			values.put(TRAVELS_START_TIME, startTime);
		}
		if (endTime > 0)
		{
			values.put(TRAVELS_END_TIME, endTime);
		}
		if (travelTime > 0)
		{
			values.put(TRAVELS_TRAVEL_TIME, travelTime);
		}
		// -0f compares equal to 0f, so only positive distances pass.
		if (distance > -0f)
		{
			values.put(TRAVELS_DISTANCE, distance);
		}
		if (travelEntriesIndex > -1)
		{
			values.put(TRAVELS_TRAVELENTRIES_INDEX, travelEntriesIndex);
		}
		if (values.size() > 0)
		{
			return db.update(TABLE_TRAVELS, values, BaseColumns._ID + "=?", new String[] {String.valueOf(id)});
		}
		
		return 0;
	}
	
	/**
	 * Entries are matched by travel_id and removed first, then the travel row itself. An unknown
	 * id deletes nothing.
	 */
	public void deleteTravelAndEntries(long travelId)
	{
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_TRAVELENTRIES, TRAVELENTRY_TRAVEL_ID + "=?", new String[] {String.valueOf(travelId)});
		db.delete(TABLE_TRAVELS, BaseColumns._ID + "=?", new String[] {String.valueOf(travelId)});
	}
	
	/**
	 * Builds an entry in memory only. It is not stored and keeps index -1 until it is passed to
	 * insertTravelEntry.
	 */
	public TravelEntry newTravelEntry(long travelId, int entryType, long time, Location location)
	{
        return new TravelEntry(travelId, entryType, time, location);
        
	}
	
	/**
	 * Stores a prepared entry. The passed object's mIndex stays -1, because the indexed copy
	 * returned by the other overload is discarded here.
	 */
	public void insertTravelEntry(TravelEntry travelEntry, long startTime, long endTime, long travelTime, float distance) 
		throws InvalidParameterException
	{
		insertTravelEntry(travelEntry.mTravelId, startTime, endTime, travelTime, distance, travelEntry.mEntryType, travelEntry.mTime, travelEntry.mLocation);
	}
	
	/**
	 * Uses the travel's counter as the new entry's index. Example: counter 5 gives the entry
	 * _index 5, and after a successful insert the counter becomes 6, along with any positive
	 * start, end, travel time and distance passed in. A failed insert returns null and leaves the
	 * counter at 5. An unknown travel id throws InvalidParameterException.
	 */
	public TravelEntry insertTravelEntry(long travelId, long startTime, long endTime, long travelTime, float distance, int entryType, long time, Location location)
		throws InvalidParameterException
	{
		SQLiteDatabase db = getWritableDatabase();
		TravelEntry result = null;
		
		Travel t = selectTravel(travelId);
		if (t != null)
		{
			long travelEntriesIndex = t.mTravelEntriesIndex;
			result = new TravelEntry(travelId, entryType, time, location);
			result.mIndex = travelEntriesIndex;
			
	        ContentValues values = new ContentValues();
	        values.put(TRAVELENTRY_INDEX, travelEntriesIndex);
	        values.put(TRAVELENTRY_TRAVEL_ID, travelId);
	        values.put(TRAVELENTRY_TYPE, result.mEntryType);
	        values.put(TRAVELENTRY_TIME, result.mTime);
	        // Without a location, latitude and longitude stay NULL in the row.
	        if (result.mLocation != null)
	        {
		        values.put(TRAVELENTRY_LATITUDE, result.mLocation.getLatitude());
		        values.put(TRAVELENTRY_LONGITUDE, result.mLocation.getLongitude());
	        }
	        long insertResult = db.insert(TABLE_TRAVELENTRIES, null, values);
	        if (insertResult != -1)
	        {
	        	// The travel's entry counter advances only after the row is stored. eStatusNoUpdate
	        	// and a null description leave those columns unchanged. Non-positive times and a
	        	// non-positive distance are also left unchanged.
	        	updateTravel(t.mId, null, Travel.eStatusNoUpdate, startTime, endTime, travelTime, distance, travelEntriesIndex + 1);
	        }
	        else
	        {
	        	result = null;
	        }
		}
		else
		{
			throw new InvalidParameterException("Invalid travel ID: " + travelId);
		}
		
		return result;
	}
	
	/**
	 * A start index of -1 matches every entry, since the indices handed out by insertTravelEntry
	 * start at the counter's initial 0.
	 */
	public ArrayList<TravelEntry> selectTravelEntries(long travelId)
	{
		return selectTravelEntries(travelId, -1);
	}
	
	/**
	 * Returns the entries whose index is at or above startIndex, in ascending index order. Each
	 * returned entry gets a new Location built from the stored coordinate columns, including rows
	 * that were stored without one.
	 */
	public ArrayList<TravelEntry> selectTravelEntries(long travelId, long startIndex)
	{
		SQLiteDatabase db = getReadableDatabase();
		ArrayList<TravelEntry> results = new ArrayList<TravelEntry>();
		Cursor cursor = db.query(TABLE_TRAVELENTRIES, 
								new String[] {	TRAVELENTRY_TYPE, 
												TRAVELENTRY_TIME, 
												TRAVELENTRY_LATITUDE, 
												TRAVELENTRY_LONGITUDE,
												TRAVELENTRY_INDEX}, 
								TRAVELENTRY_TRAVEL_ID + "=? AND " + TRAVELENTRY_INDEX + ">=?", 
								new String[] {	String.valueOf(travelId), String.valueOf(startIndex)}, 
								null, null, TRAVELENTRY_INDEX);
		if (cursor.moveToFirst())
		{
			do
			{
				Location l = new Location("M2Mobile");
				l.setLatitude(cursor.getDouble(2));
				l.setLongitude(cursor.getDouble(3));
				TravelEntry te = new TravelEntry(travelId, cursor.getInt(0), cursor.getLong(1), l);
				te.mIndex = cursor.getLong(4);
				results.add(te);
			} while (cursor.moveToNext());
		}
		
		// close open cursor to prevent database leak!
	    if (cursor != null && !cursor.isClosed())
	    	cursor.close();		
		
		return results;
	}
	
	/**
	 * Builds a packet from the type bytes, a length field of 10, the timestamp bytes and a
	 * trailing xorOfByteArray value over everything buffered so far. It then writes the buffer to
	 * the file and resets it. The buffer must be empty on entry, or its earlier bytes would be
	 * written again and folded into the checksum.
	 */
	private void writePacketToFile(byte[] turPacketType, long time, ByteArrayOutputStream baos, FileOutputStream fos) throws IOException
	{
		//**********************************************
		// Write a data packet holding only a timestamp
        baos.write(turPacketType);
        baos.write(Common.intToByteArray2(10));
        Date now = new Date(time);
        baos.write(Common.dateToByteArray(now));
        byte[] breakTurData = baos.toByteArray();
        baos.write(Common.xorOfByteArray(breakTurData, baos.size()));
		baos.flush();
		fos.write(baos.toByteArray());
		fos.flush();
        baos.reset();
	}
	
	/**
	 * Writes a header, a start packet carrying the description, and a traveling packet. Then comes
	 * one position packet per driving entry and one marker per break, and finally an end packet.
	 * Returns false when the travel has no entries and throws for an unknown id. The stream is
	 * closed here only after a complete export.
	 */
	public boolean externalizeTravelToFile(long travelId, FileOutputStream fos)
		throws InvalidParameterException, FileNotFoundException, NumberFormatException, IOException
	{
		boolean result = false;
		
		//**********************************************
		// Data packet header for travel file
		byte[] expPacketHeader = EncodingUtils.getAsciiBytes("RBDATAV3\0");
		
		//**********************************************
		// Traversal of travel entries, TUR data packet types
		//1	= start of travel
		//2	= end of travel
		//3	= traveling
		//5	= start of driving
		//6	= break
		//7	= computed travel entry
		byte[] turPacketTypeStartTravel = {1, 0};
		byte[] turPacketTypeEndTravel = {2, 0};
		byte[] turPacketTypeTraveling = {3, 0};
		byte[] turPacketTypeDriving = {5, 0};
		byte[] turPacketTypeMarker = {6, 0};
		byte[] turPacketTypeTravelEntry = {7, 0};
		
		Travel t = selectTravel(travelId);
		if (t != null)
		{
			ArrayList<TravelEntry> travelEntries = selectTravelEntries(travelId);
			
			// Returns before anything is written, leaving fos open for the caller.
			if (travelEntries.size() == 0)
			{
				return false;
			}
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
			//**********************************************
			// Header
			baos.write(expPacketHeader);
			baos.flush();
			fos.write(baos.toByteArray());
			fos.flush();
			baos.reset();
			
			// *********************************************
			// Start of travel data packet
			String safeDescription = Common.makeXmlSafeString(t.mDescription);
	        baos.write(turPacketTypeStartTravel);
	        int dataSize = 10 + safeDescription.length();
	        baos.write(Common.intToByteArray2(dataSize));
	        Date now = new Date(t.mStartTime);
	        baos.write(Common.dateToByteArray(now));
	        baos.write(safeDescription.getBytes("ISO-8859-1"));
	        byte[] travelingData = baos.toByteArray();
	        baos.write(Common.xorOfByteArray(travelingData, baos.size()));
			baos.flush();
			fos.write(baos.toByteArray());
			fos.flush();
	        baos.reset();
	        
			// *********************************************
			// Add to export file
			
			// Traversal of move data packet
	        writePacketToFile(turPacketTypeTraveling, t.mStartTime, baos, fos);
	        
	        //**********************************************
			// Start driving data packet
	        boolean isFirstDrivingEntry = true;
	        TravelEntry lastTravelEntry = null;
	        float distance = 0;
	        for (TravelEntry te: travelEntries)
	        {
	        	if (te.mEntryType == TravelEntry.eDriving)
	        	{
	        		if (isFirstDrivingEntry)
	        		{
	        			isFirstDrivingEntry = false;
	        			distance = 0;
	        			writePacketToFile(turPacketTypeDriving, te.mTime, baos, fos);
	        		}
	        		
					int travelEntryType = 0;
					int speedInKmph = 0;
					// Speed and added distance need a previous driving entry in the same stretch,
					// and both entries need locations. The first entry of a stretch is written
					// with speed 0 and distance 0.
					if (lastTravelEntry != null)
					{
						if(lastTravelEntry.mEntryType == TravelEntry.eDriving && te.mEntryType == TravelEntry.eDriving)
						{
							if (lastTravelEntry.mLocation != null && te.mLocation != null)
							{
								// distanceTo returns metres. Example: 150 m covered in 10 s adds
								// 150 to the distance and gives a speed of 150 / 10 * 3.6 = 54
								// km/h.
								float stepDistance = lastTravelEntry.mLocation.distanceTo(te.mLocation);
								distance += stepDistance;
								float timeInSeconds =  (((float)(te.mTime - lastTravelEntry.mTime)) / 1000.0f);
								// The speed is that of the last step, m/s times 3.6. Two entries
								// with the same or decreasing timestamps leave the speed at 0,
								// which avoids dividing by zero.
								if (timeInSeconds > 0)
								{
									speedInKmph = (int)(stepDistance / timeInSeconds * 3.6f);
								}
							}
						}
					}
		
					// Computed Travel entry packet
					baos.write(turPacketTypeTravelEntry);
					// The packet holds the type, the length field, the timestamp, both coordinates
					// when a location exists, the speed, an entry type that is always 0, the
					// distance and the checksum.
					dataSize = 14 + 12;
					baos.write(Common.intToByteArray2(dataSize));
					now = new Date(te.mTime);
					baos.write(Common.dateToByteArray(now));
					if (te.mLocation != null)
					{
						// M2 format expects latitude and longitude to be offset from 0
						baos.write(Common.longToByteArray4((long)((te.mLocation.getLatitude() + 90.0) * 10000000)));
						baos.write(Common.longToByteArray4((long)((te.mLocation.getLongitude() + 180.0) * 10000000)));
					}
					baos.write(Common.intToByteArray2(speedInKmph));
					baos.write(Common.intToByteArray2(travelEntryType));
					// The stretch's running distance is truncated to whole metres.
					baos.write(Common.longToByteArray4((long)distance));
					byte[] computedTravelEntryData = baos.toByteArray();
					baos.write(Common.xorOfByteArray(computedTravelEntryData, baos.size()));
					baos.flush();
					fos.write(baos.toByteArray());
					fos.flush();
					baos.reset();
		
					// Only driving entries become the previous entry, so each step is measured
					// between consecutive driving samples.
					lastTravelEntry = te;
	        	}
	        	else if (te.mEntryType == TravelEntry.eBreak)
	        	{
	        		// A break ends the stretch. The next driving entry opens a new one with its
	        		// own driving packet and zero distance, and no step is measured across the
	        		// break.
	        		isFirstDrivingEntry = true;
	        		lastTravelEntry = null;
	        		writePacketToFile(turPacketTypeMarker, te.mTime, baos, fos);
	        	}
	        }

			// *********************************************
			// End of travel data packet
	        writePacketToFile(turPacketTypeEndTravel, t.mEndTime, baos, fos);

			// The stream is closed here, so the caller must not write to it afterwards.
			fos.close();

			result = true;
		}
		else
		{
			throw new InvalidParameterException("Invalid travel ID: " + travelId);
		}
		
		return result;	
	}

	/**
	 * Returns the time of the travel's entry with the highest index, or -1 when the travel has
	 * none. The travel id is bound twice, once for the MAX subquery and once for the outer filter;
	 * if two rows share the top index, the first row the cursor returns is used. The database is
	 * passed in so onUpgrade can call this during the upgrade.
	 */
	public long getLastTravelEntryTime(SQLiteDatabase db, long travelId)
	{
		long result = -1;
		
		Cursor c = db.query(TABLE_TRAVELENTRIES,
				new String[] {TRAVELENTRY_TRAVEL_ID, TRAVELENTRY_INDEX, TRAVELENTRY_TIME}, 
				TRAVELENTRY_INDEX + " = (SELECT MAX( _index) FROM " + TABLE_TRAVELENTRIES + " WHERE " + TRAVELENTRY_TRAVEL_ID + " = ?)" + " AND " + TRAVELENTRY_TRAVEL_ID + " = ?",
				new String[] {String.valueOf(travelId), String.valueOf(travelId)}, 
				null, null, null);
		if (c.moveToFirst())
		{
			result = c.getLong(2);
		}
		
		// close open cursor to prevent database leak!
		c.close();
		
		return result;
	}
}

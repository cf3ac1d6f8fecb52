/*
 * Keeps a local SQLite cache with two tables: datacache for strings and imgcache for image bytes,
 * each row keyed by _id and stamped with its insert time. createDataBase must run first, because
 * every other method uses the myDataBase handle it sets. It either opens the existing file at a
 * fixed path or creates the file through SQLiteOpenHelper and adds both tables. Writes delete any
 * row with the same key before inserting, so each key holds at most one row and its date is
 * refreshed.
 */
package com.minevel.Utilities;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.minevel.Main.GlobalSettings;

import java.io.File;
import java.lang.ref.SoftReference;

public class DataBaseHelper extends SQLiteOpenHelper {
	/**
	 * checkDataBase looks for the file at this path, so it must match where getWritableDatabase
	 * creates DB_NAME.
	 */
	private static String DB_PATH = "/data/data/" + GlobalSettings.packageName + "/databases/";
 
    private static String DB_NAME = "cache.sql";
     
    /**
     * Null until createDataBase succeeds; every query method dereferences it.
     */
    private SQLiteDatabase myDataBase; 
     
    private final Context myContext;
    
    public DataBaseHelper(Context context) {
    	// Schema version 1. onCreate and onUpgrade are empty, so the tables come only from
    	// createDataBase.
    	super(context, DB_NAME, null, 1);
        this.myContext = context;
    }

	public synchronized void createDataBase() {
		boolean dbExist=checkDataBase();

		//Create database, if not exists
		try{
			// Errors in either branch are only logged, which can leave myDataBase null.
			if(dbExist) {
				myDataBase = SQLiteDatabase.openDatabase(DB_PATH+DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
				UtilitiesClass.DebugLog("Open existing cache database");
			}
			else {
				myDataBase = getWritableDatabase();
				myDataBase.execSQL("CREATE TABLE datacache (_id VARCHAR PRIMARY KEY, data BLOB, date DATETIME);");
				myDataBase.execSQL("CREATE TABLE imgcache (_id VARCHAR PRIMARY KEY, data BLOB, date DATETIME);");
				UtilitiesClass.DebugLog("Succesfully created cache database");
			}
		}
		catch(Exception e) {UtilitiesClass.DebugLog("Error database: " + e.toString());}
	}
 
    //Check if database exists on disk
    private boolean checkDataBase() {
    	// Returns true only when the file exists and opens read-only. A missing file or a
    	// SQLiteException leaves checkDB2 null, so the result is false.
    	boolean checkDB = true;
    	
    	SQLiteDatabase checkDB2 = null;	
 
    	try{
    		String myPath = DB_PATH + DB_NAME;
    		//If the file exists, try opening it read-only and close the connection again; otherwise it needs to be created.
    		if(new File(myPath).exists()) {
    			checkDB2 = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
    			checkDB2.close();
    		}
    	}
    	catch(SQLiteException e){
    		UtilitiesClass.DebugLog("Database doesn't exist yet");
    	}
 
    	if(checkDB2 == null) checkDB = false;
    	
 		return checkDB;
    }

    @Override
	public synchronized void close() {
    	if(myDataBase != null) myDataBase.close();
    	super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
	
	public void clearCache() {
		// Empties both tables but keeps them.
		myDataBase.execSQL("DELETE FROM datacache");
		myDataBase.execSQL("DELETE FROM imgcache");
	}
	
	/**
	 * Returns the stored string whatever its age, built from the blob bytes with the default
	 * charset. Returns null when there is no row or the read throws.
	 */
	public String getFromCache(String row) {
        Cursor cursor = myDataBase.query("datacache", new String[] {"data"}, "_id=?", new String[] {row}, null, null, null);
        
        if (cursor.moveToFirst()) {
            try {
            	byte[] byteArrayData = cursor.getBlob(cursor.getColumnIndexOrThrow("data"));
            	cursor.close();
                cursor = null;
				return new String(byteArrayData);
			} catch (Exception e) {
				cursor.close();
			}
        }
        else if(cursor != null && !cursor.isClosed()) cursor.close();
        return null;
	}
	
	public String hasCacheFor(String row) {
        // Like getFromCache, but it matches only rows whose date falls within the last
        // cacheTimeout minutes. With a timeout of 30, a row stored 31 minutes ago yields null.
        // Both sides use SQLite's datetime('now'), so the comparison uses one clock.
        Cursor cursor = myDataBase.query("datacache", new String[] {"data"}, "_id=? AND date > datetime('now', '-" + GlobalSettings.cacheTimeout + " minutes')", new String[] {row}, null, null, null);
        if (cursor.moveToFirst()) {
            try {
            	byte[] byteArrayData = cursor.getBlob(cursor.getColumnIndexOrThrow("data"));
            	cursor.close();
                cursor = null;
				return new String(byteArrayData);
			} catch (Exception e) {
				cursor.close();
			}
        }
        else if(cursor != null && !cursor.isClosed()) cursor.close();
        return null;
	}
	
	public void updateFromCache(String id, String data) {
		// Deleting first keeps one row per id, and the new row takes the current time as its date.
		myDataBase.delete("datacache", "_id=?", new String[] {id});
		
		SQLiteStatement insertStmt = myDataBase.compileStatement("insert into datacache (_id, data, date) VALUES (?, ?, datetime('now'))");
		insertStmt.bindString(1, id);
		insertStmt.bindString(2, data);
		if(insertStmt.executeInsert() == -1) UtilitiesClass.DebugLog("Cache error!");
		insertStmt.close();
	}    
    
	public void insert_image(String name, byte[] image) {
		// Same delete-then-insert pattern as updateFromCache, binding raw bytes. A failed insert
		// is logged, not thrown.
		myDataBase.delete("imgcache", "_id=?", new String[] {name});
		
		SQLiteStatement insertStmt = myDataBase.compileStatement("insert into imgcache (_id, data, date) VALUES (?, ?, datetime('now'))");
		insertStmt.bindString(1, name);
		insertStmt.bindBlob(2, image);
		
		try {
			if(insertStmt.executeInsert() == -1) UtilitiesClass.DebugLog("Cache error!");
			insertStmt.close();
		} catch (Exception e) {
			UtilitiesClass.DebugLog("INSERT IMAGE ERROR: " + e.toString());
			insertStmt.close();
		}
	}    
	
    /**
     * The returned reference itself is never null. Its referent is null when no row matches, the
     * read throws, or the bytes don't decode, so callers must check get().
     */
    public SoftReference<Bitmap> select_image(String row) {
        Cursor cursor = myDataBase.query("imgcache", new String[] {"data"}, "_id=?", new String[] {row}, null, null, null);
        SoftReference<Bitmap> image = new SoftReference<Bitmap>(null);
        if (cursor.moveToFirst()) {
        	try {
            	byte[] byteArrayData = cursor.getBlob(cursor.getColumnIndexOrThrow("data"));
            	cursor.close();
                cursor = null;
				image = new SoftReference<Bitmap>(BitmapFactory.decodeByteArray(byteArrayData, 0, byteArrayData.length));
				byteArrayData = null;
			} catch (Exception e) {
				cursor.close();
			}
        }
        else if(cursor != null && !cursor.isClosed()) cursor.close();
        return image;
    }    
    
    public boolean check_image(String row) {
        boolean exists = false;
        // _id is the primary key, so the count is 0 or 1, and exactly 1 means present.
        Cursor cursor = myDataBase.query("imgcache", new String[] {"count(_id)"}, "_id=?", new String[] {row}, null, null, null);
        
        if (cursor.moveToFirst()) {
        	if(cursor.getInt(0) == 1) {
        		exists = true;
        		cursor.close();
        	}
        	else {
        		cursor.close();
        	}
        }
        else if(cursor != null && !cursor.isClosed()) cursor.close();
        return exists;
    }    
}

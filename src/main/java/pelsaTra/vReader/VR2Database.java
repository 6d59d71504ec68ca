/*
 * Wraps a read-only SQLite database opened from a path, and serializes raw queries on it through
 * one lock.
 */
package pelsaTra.vReader;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class VR2Database {
	
	private boolean hasDocumentCategory = false;
	public boolean hasDocumentCategory() {
		return hasDocumentCategory;
	}
	
	/**
	 * Any failure is swallowed. A failed open leaves the handle null, so executeRequest returns
	 * null. A failed or empty probe of document.category_id leaves hasDocumentCategory false.
	 */
	public VR2Database(String path) {
		try {
			database_ = SQLiteDatabase.openDatabase(path, null, 
					SQLiteDatabase.NO_LOCALIZED_COLLATORS + SQLiteDatabase.OPEN_READONLY);
			Cursor  cursor = database_.rawQuery("select category_id from document limit 1", null);
			if(cursor!=null) {
				if(cursor.moveToFirst()) {
					hasDocumentCategory = true;
				}
				cursor.close();
			}
		} catch (Exception e) {
		}
	}
	
	public SQLiteDatabase database() {
		return database_;
	}
	
	private SQLiteDatabase database_;
	
	public synchronized Cursor executeRequest(String str) {
		if(database_==null) {
			return null;
		}
		return database_.rawQuery(str, null);
	}

	/**
	 * Clears the handle after closing, so later requests return null instead of querying a closed
	 * database. It shares its lock with executeRequest.
	 */
	public synchronized void release() {
		if (database_ != null && database_.isOpen()) {
			database_.close();
			database_ = null;
		}
	}
}

/*
 * Serializable base for navigation entries that holds the entry kind. Its default
 * validateEntryForDb accepts any database, and several subclasses override it with table lookups.
 */
package pelsaTra.iface.vReader;

import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

public class NavigationEntry implements Serializable
{
	public enum EntryType {

		etModule,

		etDocument,

		etOtherBook,

		etModuleList,

		etBlankScreen

	};
	
	public Boolean validateEntryForDb(SQLiteDatabase db)
	{
		return true;
	}
	
	protected EntryType type_;
	
	private static final long serialVersionUID = -4374914227059924334L;

	public NavigationEntry(EntryType et) {
		type_ = et;
	}

	public EntryType getType() {
		return type_;
	}
}

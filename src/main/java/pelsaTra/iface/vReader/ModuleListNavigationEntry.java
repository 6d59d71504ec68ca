/*
 * Navigation entry for the list of all modules. It takes no data of its own and is valid for a
 * database only when the module table has at least one row.
 */
package pelsaTra.iface.vReader;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ModuleListNavigationEntry extends NavigationEntry
{
	private static final long serialVersionUID = 7877040662764590485L;

	public ModuleListNavigationEntry() {
		super(EntryType.etModuleList);
	}

	public ModuleListNavigationEntry(ModuleListNavigationEntry ne) {
		super(ne.getType());
	}
	
	public Boolean validateEntryForDb(SQLiteDatabase db)
	{
		String query = String.format("select count(*) from module");
		Cursor c = db.rawQuery(query, null);
		try {
			return (c.moveToFirst() && c.getInt(0) != 0);
		} finally {
			c.close();
		}
	}
}

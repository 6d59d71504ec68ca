/*
 * Navigation entry for one module that remembers which of its indexes was current. It is valid for
 * a database only when a module row with that id exists.
 */
package pelsaTra.iface.vReader;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ModuleNavigationEntry extends NavigationEntry
{
	public int module_id_;
    public int current_index_;
	private static final long serialVersionUID = 7717081356957610556L;

	public ModuleNavigationEntry(int module_id, int current_index) {
		super(EntryType.etModule);
		module_id_ = module_id;
		current_index_ = current_index;
	}
	
	public ModuleNavigationEntry(ModuleNavigationEntry ne) {
		super(ne.getType());
		module_id_ = ne.module_id_;
		current_index_ = ne.current_index_;
	}
	
	public Boolean validateEntryForDb(SQLiteDatabase db)
	{
		// FIXME -- use the type in this navigation entry to
		// validate.
		
		String query	= String.format("select * from module where module_id=%d",module_id_);
		
		Cursor c = db.rawQuery(query, null);
		try {
			// Any number of matching rows counts as valid; no column values are read.
			return (c.getCount() != 0);
		} finally {
			c.close();
		}
	}
	
}

/*
 * A navigation entry of type etBlankScreen that carries no data, so the copy constructor copies
 * only the type and database validation always succeeds.
 */
package pelsaTra.iface.vReader;

import android.database.sqlite.SQLiteDatabase;

public class VR2TabletBlankScreenNavigationEntry extends NavigationEntry {
	private static final long serialVersionUID = 5905231502204598026L;

	public VR2TabletBlankScreenNavigationEntry() {
		super(EntryType.etBlankScreen);
	}

	public VR2TabletBlankScreenNavigationEntry(VR2TabletBlankScreenNavigationEntry vReaderNavEntry) {
		super(vReaderNavEntry.getType());
	}

	@Override
	public Boolean validateEntryForDb(SQLiteDatabase db) {
		return true;
	}
}

/*
 * Navigation entry that names another book by a creator string and keeps it for serialization with
 * the other entry kinds.
 */
package pelsaTra.iface.vReader;

import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

public class BookNavigationEntry extends NavigationEntry implements Serializable
{
	public String book_creator_;
	private static final long serialVersionUID = 421918271895330215L;


	public BookNavigationEntry(String book_creator) {
		super(EntryType.etOtherBook);
		book_creator_ = book_creator;
	}

	public BookNavigationEntry(BookNavigationEntry ne) {
		super(ne.getType());
		book_creator_ = ne.book_creator_;
	}

	/**
	 * No lookup is made in db, so every such entry passes validation.
	 */
	public Boolean validateEntryForDb(SQLiteDatabase db)
	{
		return true;
	}
}

/*
 * Adds the document's index entries to the base document load, read in entry_id order into
 * parallel title and href vectors.
 */
package pelsaTra.iface.vReader;

import android.database.Cursor;

import java.util.Vector;

public class VR2IndexDocument extends VR2Document
{
	private Vector<String> titles_;
	private Vector<String> hrefs_;

	public VR2IndexDocument(DocumentId document_id)
	{
		super(document_id);
		titles_ = new Vector<String>();
		hrefs_ = new Vector<String>();

		Cursor statement = database.executeRequest("SELECT title, href FROM index_document_indexentry WHERE document_id="
				+ documentId_.packedId + " ORDER BY entry_id;");
		if (statement != null)
		{
			if (statement.moveToFirst())
			{
				int titleIndex = statement.getColumnIndex("title");
				int hrefIndex = statement.getColumnIndex("href");
				do
				{
					titles_.add(statement.getString(titleIndex));
					hrefs_.add(statement.getString(hrefIndex));
				}
				while (statement.moveToNext());
			}
			statement.close();
		}
		valid_ = true;
	}

	public int entryCount()
	{
		return titles_.size();
	}

	/**
	 * The entry number indexes both vectors and must be below entryCount. The document is marked
	 * valid even when it has no entries.
	 */
	public String hrefForEntry(int entry)
	{
		return hrefs_.get(entry);
	}

	public String titleForEntry(int entry)
	{
		return titles_.get(entry);
	}
}

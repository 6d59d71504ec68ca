/*
 * Loads one document's row when constructed: its title, reference, optional category name, a
 * restricted-books flag, a calcref icon id, and its ordered calcref targets with their titles.
 * Subclasses run this constructor first, then load their own data and set valid_.
 */
package pelsaTra.iface.vReader;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.zalnolin.mobl.component.pelsaTra_2;

import java.util.Vector;

import pelsaTra.vReader.VR2Database;

public class VR2Document
{
	protected boolean valid_;
	protected DocumentId documentId_;
	private String documentRef_;
	private int publicationDate_;
	private String title_;
	private Vector<DocumentId> calcRefDocumentIds_;
	private Vector<String> calcRefTitles_;
	private String categoryName;
	private int calcrefIconId = 0;
	private boolean availableInRestrictedBooks_;
	/**
	 * Assigned from the shared component before the constructor body runs, so subclass
	 * constructors can use it after super.
	 */
	VR2Database database = pelsaTra_2.getInstance().database();

	public VR2Document(DocumentId document_id)
	{
		valid_ = false;
		documentId_ = document_id;

		calcRefDocumentIds_ = new Vector<DocumentId>();
		calcRefTitles_ = new Vector<String>();
		categoryName = null;

		Cursor statement;
		if (database.hasDocumentCategory())
		{
			statement = database
					.executeRequest("select d.title, d.ta, d.docref, c.title from document d, document_category c where d.document_id = "
							+ documentId_.packedId + " and d.category_id = c.category_id");

		}
		else
		{
			statement = database
					.executeRequest("select title, ta, docref from document where document_id = "
							+ documentId_.packedId);
		}
		if (statement != null)
		{
			if (statement.moveToFirst())
			{
				title_ = statement.getString(0);
				// The flag is true only when the ta column XORed with a fixed constant equals the
				// packed id.
				availableInRestrictedBooks_ = (documentId_.packedId == (statement.getInt(1) ^ 0x6f6e6962));
				documentRef_ = statement.getString(2);
				if (database.hasDocumentCategory())
				{
					categoryName = statement.getString(3);
				}
			}
			statement.close();
		}
		// A SQLiteException in the calcref queries is printed and swallowed. The icon id then
		// stays 0, and the calcref lists keep whatever rows were read before the failure.
		try
		{
			Cursor calcrefIconCurs = database.executeRequest("SELECT retina_icon_id FROM calcref_icon " + "WHERE "
					+ "document_id=" + document_id.packedId + ";");
			if (calcrefIconCurs != null)
			{
				if (calcrefIconCurs.moveToFirst())
				{
					calcrefIconId = calcrefIconCurs.getInt(calcrefIconCurs.getColumnIndex("retina_icon_id"));
				}
				calcrefIconCurs.close();
			}

			Cursor calcrefCurs = database.executeRequest("SELECT title, target_id " + "FROM document_calcrefs "
					+ "WHERE document_id=" + document_id.packedId + " order by calcref_id;");
			if (calcrefCurs != null)
			{
				// Target ids and titles go into two parallel vectors in calcref_id order, so one
				// index picks both a target and its title; an empty title becomes "No title".
				if (calcrefCurs.moveToFirst())
				{
					do
					{
						calcRefDocumentIds_.add(new DocumentId(calcrefCurs.getInt(calcrefCurs
								.getColumnIndex("target_id"))));
						String name = calcrefCurs.getString(calcrefCurs.getColumnIndex("title"));
						if (name.length() == 0)
						{
							name = "No title";
						}
						calcRefTitles_.add(name);
					}
					while (calcrefCurs.moveToNext());
				}
				calcrefCurs.close();
			}
		}
		catch (SQLiteException e)
		{
			e.printStackTrace();
		}
	}

	public String categoryName()
	{
		return categoryName;
	}

	/**
	 * The base constructor leaves this false; VR2ImageDocument and VR2IndexDocument set it to
	 * true.
	 */
	public boolean isValid()
	{
		return valid_;
	}

	public boolean isAvailableInRestrictedBooks()
	{
		return availableInRestrictedBooks_;
	}

	public DocumentId documentId()
	{
		return documentId_;
	}

	public String documentRef()
	{
		return documentRef_;
	}

	public int publicationDate()
	{
		return publicationDate_;
	}

	public String title()
	{
		return title_;
	}

	public int calcRefCount()
	{
		return calcRefDocumentIds_.size();
	}

	public DocumentId documentIdForCalcRef(int index)
	{
		return calcRefDocumentIds_.get(index);
	}

	/**
	 * Returns the internal vector itself, so any change a caller makes shows up in this document.
	 */
	public Vector<String> calcRefTitles()
	{
		return calcRefTitles_;
	}

	public int getCalcrefIconId()
	{
		return calcrefIconId;
	}
}

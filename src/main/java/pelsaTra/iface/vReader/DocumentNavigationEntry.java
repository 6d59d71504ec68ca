/*
 * Navigation entry for one document, identified by a DocumentId. Nested variants add a section
 * number or name, nothing extra for index documents, or a score for algorithm documents.
 * Validation checks the packed id against the document table of the given database.
 */
package pelsaTra.iface.vReader;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

public class DocumentNavigationEntry extends NavigationEntry implements Serializable
{
	public DocumentId document_id_;
	private static final long serialVersionUID = -6803213681262609710L;


	public DocumentNavigationEntry(DocumentId document_id) {
		super(EntryType.etDocument);
		document_id_ = document_id;
	}

	/**
	 * Takes its type from the source and shares the same DocumentId object, so a later SetType or
	 * SetId on either entry shows in both.
	 */
	public DocumentNavigationEntry(DocumentNavigationEntry ne) {
		super(ne.getType());
		document_id_ = ne.document_id_;
	}

	public Boolean validateEntryForDb(SQLiteDatabase db)
	{
		// FIXME -- use the type information to validate.
		String selectquery = String.format("select * from document where document_id=%d",
										   document_id_.packedId);
		// The packed value, type bits included, is matched against document_id, and any returned
		// row counts as valid.
		Cursor c = db.rawQuery(selectquery, null);
		try {
			return (c.getCount() != 0);
		} finally {
			// Closed in finally so the cursor is released even if getCount throws.
			c.close();
		}
	    

	}

    public static class RichtextDocumentNavigationEntry extends DocumentNavigationEntry implements Serializable
    {
		public int section_;
		public String section_name_;
		private static final long serialVersionUID = -8100669935902620879L;


		public RichtextDocumentNavigationEntry(DocumentId document_id, int section) {
			super(document_id);
			section_ = section;
			section_name_ = null;
		}
	
		/**
		 * section_ stays at its default of 0 in this form.
		 */
		public RichtextDocumentNavigationEntry(DocumentId document_id, String section_name) {
			super(document_id);
			section_name_ = section_name;
		}
	
		/**
		 * Goes through the DocumentId constructor, so the copy's type is always etDocument.
		 */
		public RichtextDocumentNavigationEntry(RichtextDocumentNavigationEntry ne) {
			super(ne.document_id_);
			section_ = ne.section_;
			section_name_ = ne.section_name_;
		}
    }
    
    public static class IndexDocumentNavigationEntry extends DocumentNavigationEntry implements Serializable
    {
		private static final long serialVersionUID = -1680962371644009372L;

		public IndexDocumentNavigationEntry(DocumentId document_id) {
			super(document_id);
		}
	
		public IndexDocumentNavigationEntry(IndexDocumentNavigationEntry ne) {
			super(ne.document_id_);
		}
    }

    public static class AlgorithmDocumentNavigationEntry extends DocumentNavigationEntry implements Serializable
    {
		public long score_;
		private static final long serialVersionUID = 3308840654702605389L;


		public AlgorithmDocumentNavigationEntry(DocumentId document_id, long score) {
			super(document_id);
			score_ = score;
		}
	
		public AlgorithmDocumentNavigationEntry(AlgorithmDocumentNavigationEntry ne) {
			super(ne.document_id_);
			score_ = ne.score_;
		}
    }

}

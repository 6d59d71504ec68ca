/*
 * Adds the image id from image_document to the base document load; the id stays 0 when there is no
 * row, and the document is marked valid either way.
 */
package pelsaTra.iface.vReader;

import android.database.Cursor;

public class VR2ImageDocument extends VR2Document
{
	private int imageId_;

	public VR2ImageDocument(DocumentId document_id)
	{
		super(document_id);

		Cursor statement = database.executeRequest("SELECT image_id FROM image_document WHERE document_id="
				+ documentId_.packedId + ";");
		if (statement != null)
		{
			if (statement.moveToFirst())
			{
				imageId_ = statement.getInt(statement.getColumnIndex("image_id"));
			}
			statement.close();
		}
		valid_ = true;
	}

	public int imageId()
	{
		return imageId_;
	}
}

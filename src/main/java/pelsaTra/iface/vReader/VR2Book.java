/*
 * Loads a book's metadata (titles, publisher, version, display texts, and image and document IDs)
 * from the first row of the book table when the object is built, then serves it through getters.
 * If there is no database, the query gives no cursor, or the table is empty, the strings stay null
 * and the IDs 0. The license model and the remaining numeric and validity getters return fixed
 * values, not data from the table.
 */
package pelsaTra.iface.vReader;

import android.database.Cursor;

import com.zalnolin.mobl.component.pelsaTra_2;

import pelsaTra.vReader.VR2Database;

public class VR2Book {

	/**
	 * Each constant carries its number in value, which matches its declaration order.
	 */
	public enum LicenseModels {
		lmUnrestricted (0),
		lmSubscription (1),
		lmSubscriptionExpiry (2),
		lmPermanent (3);
		public int value;
		private LicenseModels(int i) { value = i; }
	}

	private String formal_title;
	private String title;
	private String publisher;
	private String version;
	private String about_text;
	private String license_text;
	private String disclaimer_text;
	private String missing_document_text;
	private String restricted_document_text;
	private int modulelist_image_id;
	private int homebutton_image_id;
	private int homebutton_document_id;

	public VR2Book(pelsaTra_2 component) {
		VR2Database db = component.database();
		if (db != null) {
			String sql = "SELECT formal_title, title, publisher, version, about_text, "
				+" license_text, disclaimer_text, missing_document_text, restricted_document_text, "
				+"modulelist_image_id, homebutton_image_id, homebutton_document_id FROM book;";
			// Only the first row is read; any later rows are ignored.
			Cursor cursor = db.executeRequest(sql);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// Columns are looked up by name, so the order of the SELECT list does not
					// matter.
					formal_title = cursor.getString(cursor.getColumnIndex("formal_title"));
					title = cursor.getString(cursor.getColumnIndex("title"));
					publisher = cursor.getString(cursor.getColumnIndex("publisher"));
					version = cursor.getString(cursor.getColumnIndex("version"));
					about_text = cursor.getString(cursor.getColumnIndex("about_text"));
					license_text = cursor.getString(cursor.getColumnIndex("license_text"));
					disclaimer_text = cursor.getString(cursor.getColumnIndex("disclaimer_text"));
					missing_document_text = cursor.getString(cursor.getColumnIndex("missing_document_text"));
					restricted_document_text = cursor.getString(cursor.getColumnIndex("restricted_document_text"));
					modulelist_image_id = cursor.getInt(cursor.getColumnIndex("modulelist_image_id"));
					homebutton_image_id = cursor.getInt(cursor.getColumnIndex("homebutton_image_id"));
					homebutton_document_id = cursor.getInt(cursor.getColumnIndex("homebutton_document_id"));

				}
				// Closed whether or not a row was found.
				cursor.close();
			}
		}
	}

	public String formalTitle() { return formal_title; }

	public String title() { return title; }

	public String publisher() { return publisher; }

	public String version() { return version; }

	/**
	 * Always lmUnrestricted, whatever the book table holds.
	 */
	public LicenseModels licenseModel() { return LicenseModels.lmUnrestricted; }

	public String aboutText() { return about_text; }

	public String licenseText() { return license_text; }

	public String disclaimerText() { return disclaimer_text; }

	public String missingDocumentText() { return missing_document_text; }

	public String restrictedDocumentText() { return restricted_document_text; }

	public int moduleListImageId() { return modulelist_image_id; }

	public int homeButtonImageId() { return homebutton_image_id; }

	public int homeButtonDocumentId() { return homebutton_document_id; }

	public int creatorId() { return 0; }

	public int freeUses() { return 0; }

	public int readerVersion() { return 0; }

	public int trialDays() { return 0; }

	/**
	 * Constant false; nothing here sets it from the database.
	 */
	public boolean valid() { return false; }
}

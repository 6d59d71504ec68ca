/*
 * Finds the documents that contain a search word and ranks them, using the SQLite concordance in
 * the shared VR2Database. weightedDocumentIdsForWord turns the word into a word id, then scores
 * each document. The score adds up per-field weights times coefficients from the bundle's info
 * dictionary, and is scaled by a category weight when categories exist. quickSearchForWord matches
 * index entry titles instead and favours early matches. Both return VR2WeightedDocumentIdentifier
 * lists.
 */
package pelsaTra.iface.vReader;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalnolin.fmslib.xml.plist.domain.Dict;
import com.zalnolin.fmslib.xml.plist.domain.Real;
import com.zalnolin.mobl.MOBLBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import pelsaTra.vReader.VR2Database;

public class VR2Concordance
{
	private VR2Database database;
	private MOBLBundle bundle;

	public VR2Concordance(MOBLBundle bundle, VR2Database db)
	{
		database = db;
		this.bundle = bundle;
	}

	/**
	 * Returns null when concordance_wordmap has no row for the word, and an empty list when the
	 * word is known but no document contains it. The coefficients default to 1000, 10 and 1, and
	 * the bundle can override each one separately.
	 */
	public ArrayList<VR2WeightedDocumentIdentifier> weightedDocumentIdsForWord(String word)
	{
		float title_coeff = 1000.0f;
		float index_coeff = 10.0f;
		float body_coeff = 1.0f;
		
		Dict vreader = (Dict) bundle.objectForInfoDictionaryKey("vReader-SearchCoefficients");
		
		if (vreader != null)
		{
			Real title = (Real) vreader.getConfigurationObject("title_weight");
			Real ix = (Real) vreader.getConfigurationObject("index_weight");
			Real body = (Real) vreader.getConfigurationObject("body_weight");
			
			if (title != null) {
				title_coeff = (float) title.getValue();
			}
			if (ix != null) {
				index_coeff = (float) ix.getValue();
			}
			if (body != null) {
				body_coeff = (float) body.getValue();
			}
		}
		
		String[] w_id_args = { word };
		SQLiteDatabase db = database.database();
		Cursor w_id_cursor = db.rawQuery("select word_id from concordance_wordmap where word = ?", w_id_args);

		ArrayList<VR2WeightedDocumentIdentifier> doc_ids = null;

		if (w_id_cursor.moveToFirst())
		{
			long word_id;
			word_id = w_id_cursor.getLong(0);
			doc_ids = new ArrayList<VR2WeightedDocumentIdentifier>();

			String s = null;

			// Without the weight columns every document gets weight 1, in whatever order the
			// database returns the rows.
			if (!doWeightColumnsExist())
				s = String.format("select document_id,1 from concordance_docmap where word_id = %d", word_id);
			else
			{
				// Locale.ROOT keeps %f printing a decimal point, since a comma would break the
				// SQL. Example with the defaults: title 2, index 0 and body 5 give 2*1000 + 0*10 +
				// 5*1 = 2005, and a category search_weight of 0.5 makes that 1002.5.
				if (database.hasDocumentCategory())
					s = String
							.format(Locale.ROOT, "select con.document_id, ((con.title_weight * %f + con.index_weight * %f + con.body_weight * %f) * cat.search_weight) as total_weight from concordance_docmap con, document doc, document_category cat where con.word_id = %d and con.document_id = doc.document_id and doc.category_id = cat.category_id order by total_weight desc",
									title_coeff,
									index_coeff,
									body_coeff,
									word_id);
				else
					s = String
							.format(Locale.ROOT, "select document_id, (title_weight * %f + index_weight * %f + body_weight * %f) as total_weight from concordance_docmap where word_id = %d order by total_weight desc",
									title_coeff,
									index_coeff,
									body_coeff,
									word_id);
			}
			Cursor w_doc_ids = db.rawQuery(s, null);

			if (w_doc_ids.moveToFirst())
			{
				do
				{
					Integer doc_id = w_doc_ids.getInt(0);
					Double weight = w_doc_ids.getDouble(1);

					doc_ids.add(new VR2WeightedDocumentIdentifier(doc_id, weight));

				}
				while (w_doc_ids.moveToNext());
			}
			w_doc_ids.close();
		}
		w_id_cursor.close();
		return doc_ids;
	}

	/**
	 * True only when the query yields at least one row, so an empty concordance_docmap is treated
	 * like a table without weight columns.
	 */
	private boolean doWeightColumnsExist()
	{
		String s = "select title_weight, index_weight, body_weight from concordance_docmap";
		Cursor c = database.executeRequest(s);
		boolean b = c.moveToFirst();
		c.close();
		return b;
	}

	public ArrayList<VR2WeightedDocumentIdentifier> quickSearchForWord(String word)
	{
		ArrayList<VR2WeightedDocumentIdentifier> results = new ArrayList<VR2WeightedDocumentIdentifier>();

		Cursor cursor = null;

		Map<String, Integer> mapped_results = new HashMap<String, Integer>();

		// The values fill the three placeholders in order: the term for instr, a prefix match, and
		// a match at the start of any later word in the title.
		String[] args = { word, word + "%", "% " + word + "%" };
		cursor = database
				.database()
				.rawQuery(
						"select d.docref, ie.title, vi.title, d.title, d.document_id, instr(lower(ie.title), lower(?)) as position, instr(lower(ie.title), lower(d.title)) as contains from vindex vi, document d, index_entry_target iet, index_entry ie where vi.name != 'din_npn' and iet.document_id = d.document_id and iet.entry_id = ie.entry_id and ie.index_id = vi.index_id and (ie.title like ? or ie.title like ?)limit 50;",
						args);

		String entry_title, doc_title;
		Integer doc_id, doc_title_ix, title_ix;

		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				do
				{
					entry_title = cursor.getString(1);
					doc_title = cursor.getString(3);
					title_ix = cursor.getInt(5);
					doc_title_ix = cursor.getInt(6);
					doc_id = cursor.getInt(4);

					// instr gives 0 when the entry title does not contain the document title,
					// ignoring case, so the document title is appended to tell the hits apart.
					if (doc_title_ix == 0)
					{
						entry_title = entry_title + " - " + doc_title;
					}

					// The weight falls with the 1-based position of the word in the entry title:
					// position 1 gives 1000, position 5 gives 200.
					Double weight = ((double) 1 / title_ix) * 1000.0;

					results.add(new VR2WeightedDocumentIdentifier(doc_id, weight, entry_title));

					cursor.moveToNext();
				}
				while (!cursor.isAfterLast());
			}
			cursor.close();
		}
		return results;
	}
}

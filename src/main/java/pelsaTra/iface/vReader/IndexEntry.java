/*
 * Holds one index entry's title, id and optional flattened title, and loads the documents it
 * points to on first request. Targets come from the shared component's database, joined with
 * document and ordered by document title. Entries compare by title through a locale collator.
 */
package pelsaTra.iface.vReader;

import android.database.Cursor;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.mobl.component.pelsaTra_2;

import java.text.Collator;
import java.util.Vector;

import pelsaTra.vReader.VR2Database;

public class IndexEntry implements Comparable<IndexEntry>
{
	private int entryId_;
	private String title_;
	private String flattenedTitle_;
	private Vector<DocumentId> targets_;
	Collator collator;
	public IndexEntry(String title, int entryId, String flattened) {
		entryId_ = entryId;
		title_ = title;
		flattenedTitle_ = flattened;
		targets_ = null;
		// Uses the locale of the app's current configuration, captured for each entry when it is
		// built.
		collator = Collator.getInstance(FMSApplication.appContext().getResources().getConfiguration().locale);
		
	}
	public String getFlattenedTitle(){
		return flattenedTitle_;
	}
	public String title() {
		return title_;
	}
	
	public int entryId() {
		return entryId_;
	}
	
	public int targetCount() {
		if (targets_ == null) {
			// Set before the lookup, so a missing component, database or cursor caches an empty
			// list and reports zero targets without retrying.
			targets_ = new Vector<DocumentId>();
			
			pelsaTra_2 vComponent = pelsaTra_2.getInstance();
			
			if (vComponent != null) {
				VR2Database db = vComponent.database();
				
				if (db != null) {
					Cursor c =db.executeRequest("SELECT iet.document_id FROM index_entry_target iet, document d WHERE iet.entry_id="+entryId_+" and iet.document_id = d.document_id order by d.title ;");

					if (c != null) {
						if (c.moveToFirst()) {
							int targetIndex = c.getColumnIndex("document_id");
							
							do {
								int target = c.getInt(targetIndex);
								DocumentId td = new DocumentId(target);
								
								targets_.add(td);
							} while (c.moveToNext());
						}
						
						c.close();
					}
				}
			}
		}
		
		return targets_.size();
	}

    public DocumentId targetAtIndex(int i) {
    	if (targets_ == null) targetCount();
    	return targets_.get(i);
    }
	
	public int compareTo(IndexEntry another) {
		// TERTIARY strength makes case and accent differences count. U+FFFD characters are
		// compared as 'm' in both titles.
		collator.setStrength(Collator.TERTIARY);
		return collator.compare(title_.replace('\ufffd' , 'm'), another.title_.replace('\ufffd' , 'm'));
	}
	
}

/*
 * Reads an index's title and flags from vindex when constructed, then loads its entries lazily.
 * getContent queries on a background thread, sorts the entries if the index is marked sorted,
 * publishes the list and posts message 0 to the caller's Handler. size and entryForIndex poll
 * until that message is queued. The section table is read on the calling thread the first time it
 * is asked for. A lock on the Index instance keeps two loads from running at once.
 */
package pelsaTra.iface.vReader;

import android.database.Cursor;
import android.os.Handler;

import com.zalnolin.mobl.component.pelsaTra_2;

import java.util.Collections;
import java.util.Vector;

import pelsaTra.vReader.VR2Database;

public class Index
{
	pelsaTra_2 component;

	private int indexId_;
	private String title_;
	private boolean sorted_;
	private boolean singleTarget_;
	/**
	 * volatile so a list published by the loader thread is seen by polling callers; null means not
	 * loaded yet.
	 */
	private volatile Vector<IndexEntry> entries_;
	private Vector<IndexSectionTableEntry> sectionTable_;
	
	VR2Database database;
	
	public Index(int indexId, pelsaTra_2 comp) {
		indexId_ = indexId;
		component = comp;
		database = component.database();
		
		Cursor c = database.executeRequest("SELECT title, uses_docids, sorted, single_target FROM vindex WHERE index_id=" + indexId_ + ";");
		if (c != null) {
			if (c.moveToFirst()) {
				int titleColumn = c.getColumnIndex("title");
				int sortedColumn = c.getColumnIndex("sorted");
				int sttColumn = c.getColumnIndex("single_target");

				title_ = c.getString(titleColumn);
				// If no vindex row matches, title_ stays null and both flags stay false.
				sorted_ = c.getInt(sortedColumn) != 0;
				singleTarget_ = c.getInt(sttColumn)	!= 0;
			}
			c.close();
		}

		entries_ = null;
		sectionTable_ = null;
	}

	public void getContent(final Handler handler){
		if (entries_ == null) {

			new Thread(){
				@Override 
				public void run() {
					synchronized (Index.this) {
					// A second loader waiting on the lock finds the list already set and only
					// signals.
					if (entries_ != null) { handler.sendEmptyMessage(0); return; }
					Cursor c;
					boolean useFlattened;
					try{
						c = database.executeRequest("SELECT entry_id, flattened_title, title FROM index_entry WHERE index_id=" + indexId_ + " ORDER BY entry_id COLLATE UNICODE;");
						useFlattened = true;
					}catch(Exception e){
						c = database.executeRequest("SELECT entry_id, title FROM index_entry WHERE index_id=" + indexId_ + " ORDER BY entry_id COLLATE UNICODE;");
						useFlattened = false;
					}

					Vector<IndexEntry> entries = new Vector<IndexEntry>();
					
					if (c != null) {
						if (c.moveToFirst()) {
							int entryIdIndex = c.getColumnIndex("entry_id");
							int titleIndex = c.getColumnIndex("title");
							int flattenedIndex = -1;
							if(useFlattened)
							flattenedIndex = c.getColumnIndex("flattened_title");
							
							do {
								int entryId = c.getInt(entryIdIndex);

								String title = c.getString(titleIndex);
								String flattened = null;
								if(useFlattened){
								 flattened = c.getString(flattenedIndex);
								}
								IndexEntry entry = new IndexEntry(title, entryId, flattened);

								entries.add(entry);
							} while (c.moveToNext());
						}
						c.close();
					}

					// Replaces the entry_id order with IndexEntry.compareTo, the locale collator
					// on titles.
					if (sorted_) Collections.sort(entries);
					
					// Assigned only after sorting, so a reader never sees a partly built list.
					entries_ = entries;
					handler.sendEmptyMessage(0);
					}
					
				}
			}.start();
		}		
	}

	public boolean sorted() {
		return sorted_;
	}
	
	public boolean singleTarget() {
		return singleTarget_;
	}
	
	public String title() {
		return title_;
	}

	public int size() {
		if (entries_ == null) {
			// new Handler() needs a Looper on the calling thread.
			Handler handler = new Handler();
			getContent(handler);
			
			// Only checks that the message is queued and never handles it; sleeps 1 ms between
			// checks.
			while(!handler.hasMessages(0)){
				try{
					Thread.sleep(1);
				}catch(InterruptedException e){}
			}
		}

		return entries_.size();
	}
	
	public IndexEntry entryForIndex(int i) {
		if (entries_ == null) size();
		return entries_.get(i);
	}

	public int sectionTableSize() {
		// Built on first call; an empty result still leaves a non-null table, so the query is not
		// repeated.
		if (sectionTable_ == null) {
			sectionTable_ = new Vector<IndexSectionTableEntry>();
			Cursor c = database.executeRequest("SELECT character, first_row FROM index_section WHERE index_id = " + indexId_ + " ORDER BY first_row;");
			if (c != null) {
				if (c.moveToFirst()) {
					int characterIndex = c.getColumnIndex("character");
					int firstRecordIndex = c.getColumnIndex("first_row");
					
					do {
						char character = c.getString(characterIndex).charAt(0);
						int firstRecord = c.getInt(firstRecordIndex);
						
						IndexSectionTableEntry newEntry = new IndexSectionTableEntry(character, firstRecord);
						sectionTable_.add(newEntry);
					} while (c.moveToNext());
				}
				c.close();
			}
		}
		return sectionTable_.size();
	}
	
	public IndexSectionTableEntry SectionTableEntryForIndex(int i) {
		if (sectionTable_ == null) sectionTableSize();
		return sectionTable_.get(i);
	}

}

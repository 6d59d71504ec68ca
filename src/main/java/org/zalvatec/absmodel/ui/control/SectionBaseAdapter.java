/*
 * A base for list adapters that support fast-scroll sections. Subclasses fill sections with labels
 * and positions with the list position of each label, and implement process().
 */
package org.zalvatec.absmodel.ui.control;

import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import java.util.HashMap;

public abstract class SectionBaseAdapter extends BaseAdapter implements SectionIndexer {
	protected HashMap<String, Integer> positions;
	protected String[] sections;

	public abstract void process();

	@Override
	public final int getPositionForSection(int section) {
		try {
			Integer position = positions.get(sections[section]);
			// An out-of-range section index or a label missing from the map both give -1.
			return position == null ? -1 : position;
		}
		catch (ArrayIndexOutOfBoundsException e) {
			return -1;
		}
	}

	@Override
	public final Object[] getSections() {
		return sections;
	}
}

package pelsaTra.iface.vReader;

import android.database.Cursor;

import com.zalnolin.mobl.component.pelsaTra_2;

import java.util.Vector;

import pelsaTra.vReader.VR2Database;

/**
 * Builds the ordered list of module ids once, at construction, from the module table. It first
 * checks whether a sort_order column exists, then orders by it or by module_id. The list is marked
 * valid only when at least one module was found.
 */
public class ModuleList
{

	private Vector<Integer> moduleList_;
	private boolean valid_;
	VR2Database database;
	public boolean supportsSortOrderField;
	
	public ModuleList(pelsaTra_2 component){
		moduleList_ = new Vector<Integer>();
		database = component.database();
		supportsSortOrderField = false;
		

		Cursor c = database.executeRequest("SELECT * FROM module;");
		if (c != null) {
			if (c.moveToFirst()) {
				int sort_index = c.getColumnIndex("sort_order");
				// The column check runs only if the table has a row, so an empty table falls back
				// to module_id ordering; getColumnIndex gives -1 for a missing column.
				if (sort_index > 0)
					supportsSortOrderField = true;
			}
			c.close();
		}

		String sortby = "module_id";
		if (supportsSortOrderField)
			sortby = "sort_order";

		c = database.executeRequest("SELECT module_id FROM module ORDER BY " + sortby + ";");
		if (c != null) {
			if (c.moveToFirst()) {
				int midIndex = c.getColumnIndex("module_id");
				do {
					int nextModuleId = c.getInt(midIndex);
					moduleList_.add(nextModuleId);
				} while (c.moveToNext());
			}
			c.close();
		}

		valid_ = moduleList_.size() > 0;
	}
	
    public boolean valid() {
    	return valid_;
    }
    
	public int size() {
		return moduleList_.size();
	}
	
	public int moduleIdForIndex(int i) {
		return moduleList_.get(i);
	}	
}

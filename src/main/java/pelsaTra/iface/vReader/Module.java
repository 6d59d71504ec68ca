/*
 * Reads a module's name and icon from the module table and the ordered ids of its indexes from
 * module_index, all in the constructor, then serves them read-only. The icon id is decoded as a
 * DocumentId and becomes an image path only when its type is dtImage.
 */
package pelsaTra.iface.vReader;

import android.database.Cursor;

import com.zalnolin.mobl.component.pelsaTra_2;

import java.util.Vector;

import pelsaTra.vReader.VR2Database;

public class Module
{
	private int	moduleId_;
	private String name_;
	private Vector<Integer> indexes_;
	private String imagePath;
	
	VR2Database database;
	
	public Module(int moduleId, pelsaTra_2 component) {
		moduleId_ = moduleId;
		database = component.database();
		
		Cursor c = database.executeRequest("SELECT name, icon FROM module WHERE module_id=" + moduleId_ + ";");
		
		if (c != null) {
			if (c.moveToFirst()) {
				int nameIndex = c.getColumnIndex("name");
				int iconIndex = c.getColumnIndex("icon");
				
				name_ = c.getString(nameIndex);
				int imageDocumentIdInt = c.getInt(iconIndex);
				DocumentId imageDocumentId = new DocumentId(imageDocumentIdInt);
				
				// Only bits 0-19 of the id feed the path. For example, 0x020012C5 gives
				// (0x12C0>>6)=0x4B and 0x05, so the path is /images/0004b/05. Other types leave
				// imagePath null.
				if(imageDocumentId.GetType()==DocumentId.DocumentType.dtImage)
					imagePath = String.format("/images/%05x/%02x", (imageDocumentIdInt & 0x000fffc0)>> 6, imageDocumentIdInt & 0x0000003f); 

			}
			c.close();
		}
		
		// Stays empty when the cursor is null or the module has no indexes.
		indexes_ = new Vector<Integer>();
		
		c = database.executeRequest("SELECT index_id FROM module_index WHERE module_id=" + moduleId_ + " ORDER BY index_id;");
		if (c != null) {
			if (c.moveToFirst()) {
				int indexIndex = c.getColumnIndex("index_id");
				do {	
					indexes_.add(c.getInt(indexIndex));
				} while (c.moveToNext());
			}
			c.close();
		}
	}
	
	public int indexCount() {
		return indexes_.size();
	}
	
	public int indexIdForIndex(int i) {
		return indexes_.get(i);
	}
	
	public String getImagePath(){
		return imagePath;
	}
	
	public String name() {
		return name_;
	}
	
	public int moduleId() {
		return moduleId_;
	}
}

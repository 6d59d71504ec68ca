/*
 * Fetches the raw data blob of a function document by its id from the shared component's database.
 * Returns null when the cursor is null or no row matches.
 */
package pelsaTra.iface.vReader;

import android.database.Cursor;

import com.zalnolin.mobl.component.pelsaTra_2;

public class FunctionDocument {

	public static byte[] getDataForId(int fd_id) {
		pelsaTra_2 vComponent = pelsaTra_2.getInstance();
		Cursor c = vComponent.database().executeRequest(
				"SELECT data FROM function_document WHERE function_id=" + fd_id
						+ ";");
		
		byte[] data = null;

		if (c != null) {
			if (c.moveToFirst()) {
				int dataColumn = c.getColumnIndex("data");
				data = c.getBlob(dataColumn);
			}
			c.close();
		}

		return data;
	}

}

/*
 * Contract for controls that persist their state between sessions and read it back.
 */
package pelsaTra.vReader.CalculatorViewController;

import android.content.Context;

public interface OnControllerSaveRestoreCache {
	
	void onSaveCache(Context context);
	
	void restoreCache(Context context);

}

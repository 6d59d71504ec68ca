package com.zalnolin.mobl.target;

import android.content.Context;

/**
 * Target-specific hook, run by BaseDelegateActions each time a search starts.
 */
public abstract class AbsTargetSearchStartConfigurator {

	/** called when a search is started */
	public abstract void onSearchStart(Context context);
	
}

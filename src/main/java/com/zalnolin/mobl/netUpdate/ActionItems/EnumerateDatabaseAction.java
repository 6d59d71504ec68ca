/*
 * Action item for the enumerate-databases element; its own step does nothing and reports success.
 */
package com.zalnolin.mobl.netUpdate.ActionItems;

import org.xml.sax.Attributes;

public class EnumerateDatabaseAction extends DataObjectActionItem {

	public EnumerateDatabaseAction(Attributes atts)
	{
		super(atts, "enumerate-databases");
	}

	public boolean doPerform()
	{
		return true;
	}
}

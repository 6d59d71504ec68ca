/*
 * Action item for the perform-rpc element; its own step does nothing and succeeds.
 */
package com.zalnolin.mobl.netUpdate.ActionItems;

import org.xml.sax.Attributes;

public class PerformRPCAction extends DataObjectActionItem {

	public PerformRPCAction(Attributes atts)
	{
		super(atts, "perform-rpc");
	}

	public boolean doPerform()
	{
		return true;
	}
	
}

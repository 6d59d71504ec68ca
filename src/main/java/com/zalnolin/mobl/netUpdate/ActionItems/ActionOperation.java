/*
 * Holds one ActionItem behind the Runnable interface, whose run body is empty.
 */
package com.zalnolin.mobl.netUpdate.ActionItems;

public class ActionOperation implements Runnable{
	private ActionItem item;
	public ActionOperation(ActionItem item){
		this.item = item;
	}
	
	@Override
	public void run() {
		
	}
}

/*
 * Holds one mutable target ID string, read with getTargetID and replaced through targetID(String).
 */
package com.zalnolin.mobl.netUpdate;

public class iPhoneRPCTarget {

	private String targetID;
	
	public iPhoneRPCTarget(String targetID){
		this.targetID = targetID;
	}

	public String getTargetID() {
		return targetID;
	}

	public void targetID(String targetID) {
		this.targetID = targetID;

	}
	
}

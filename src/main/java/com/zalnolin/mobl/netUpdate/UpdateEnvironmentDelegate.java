/*
 * Factory hook that makes an RPCTarget for a given target name.
 */
package com.zalnolin.mobl.netUpdate;

public interface UpdateEnvironmentDelegate {

	public RPCTarget newRPCTarget(String targetName);
	
}

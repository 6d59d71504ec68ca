/*
 * A contract for objects that run a numbered remote call and return an integer result.
 */
package com.zalnolin.mobl.netUpdate;

public interface RPCTarget 
{
	
	int performRPC( int code, byte[] parameters, byte[] value, Exception exception);
	 
}

/*
 * IOException subtype whose constructor only passes its message upward.
 */
package org.zalvatec.absmodel.net;

import java.io.IOException;

public class NoConnectionExeption extends IOException {
	
	public NoConnectionExeption(String msg) {
		super(msg);
	}
}

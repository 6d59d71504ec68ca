/*
 * Checked exception whose constructor stores its long argument in needFreeSpace.
 */
package org.zalvatec.absmodel.net;

public class NoEnaughSpaceOnSD extends Exception {
	public long needFreeSpace;

	public NoEnaughSpaceOnSD(long freeSpace) {
		needFreeSpace = freeSpace;
	}
}

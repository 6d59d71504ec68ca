/*
 * Single-method callback that is handed an UnlaunchableComponentReason.
 */
package com.zalnolin.mobl;

public interface LaunchCompletion {
	void completion(UnlaunchableComponentReason unlaunchableComponentReason);
}

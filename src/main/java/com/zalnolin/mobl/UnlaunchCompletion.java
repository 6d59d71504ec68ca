/*
 * A callback interface with one completion method taking no arguments.
 */
package com.zalnolin.mobl;

public interface UnlaunchCompletion {
    public void completion();
}

/*
 * A component type that adds nothing to MOBLComponent's behavior.
 */
package com.zalnolin.mobl;

public class MOBLUnimplementedComponent extends MOBLComponent {
}

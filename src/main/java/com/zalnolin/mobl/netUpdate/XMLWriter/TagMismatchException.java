/*
 * Unchecked error thrown when a close tag differs from the open one.
 */
package com.zalnolin.mobl.netUpdate.XMLWriter;

public class TagMismatchException extends RuntimeException
{
   private static final long serialVersionUID = 1L;
}

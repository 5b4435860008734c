/*
 * Object encoding identifiers. NetConnection accepts only these two values as its default.
 */
package com.braderix.mira;

public abstract class ObjectEncoding {
	public static final int AMF0 = 0;
	public static final int AMF3 = 3;
}

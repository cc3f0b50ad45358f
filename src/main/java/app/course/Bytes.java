/*
 * Holds a shared, zero-length byte array for callers to reuse.
 */
package app.course;

public abstract class Bytes {
	public final static byte[] EMPTY = {};
}

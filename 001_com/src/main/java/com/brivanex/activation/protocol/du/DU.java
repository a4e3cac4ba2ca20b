package com.brivanex.activation.protocol.du;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A data unit of the wire protocol: either an atom (ADU, an int or a string) or a compound
 * (CDU, an ordered list of data units). On the stream each unit starts with a tag byte:
 * 'I' int (4 bytes), 'S' string (4 byte length, UTF-8 bytes), 'C' compound (4 byte count,
 * then the units).
 */
public abstract class DU {
	public static final int ADU_TYPE = 0;
	public static final int CDU_TYPE = 1;

	static final int TAG_INT = 'I';
	static final int TAG_STRING = 'S';
	static final int TAG_CDU = 'C';

	/**
	 * 1 (CDU_TYPE) for a compound unit, 0 (ADU_TYPE) for an atom.
	 */
	public abstract int DUType();

	abstract void write(DataOutputStream out) throws IOException;
}

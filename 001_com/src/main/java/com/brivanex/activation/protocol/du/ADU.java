/*
 * Holds one wire atom, either an int or a string, converts it to the other form on request and
 * writes it with its tag to a DataOutputStream.
 */
package com.brivanex.activation.protocol.du;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Atom data unit: one int or one string. A null string travels as an empty one.
 */
public class ADU extends DU {
	/**
	 * Null only for an int atom; the string constructor turns null into "" so the two kinds stay
	 * apart.
	 */
	private final String sValue;
	private final int iValue;

	public ADU(int value) {
		sValue = null;
		iValue = value;
	}

	public ADU(String value) {
		sValue = (value == null) ? "" : value;
		iValue = 0;
	}

	public int DUType() {
		return ADU_TYPE;
	}

	public int intValue() {
		return (sValue == null) ? iValue : Integer.parseInt(sValue.trim());
	}

	public String stringValue() {
		return (sValue == null) ? String.valueOf(iValue) : sValue;
	}

	void write(DataOutputStream out) throws IOException {
		if ( sValue == null ) {
			out.writeByte(TAG_INT);
			out.writeInt(iValue);
		} else {
			// The length written is the UTF-8 byte count, not the char count: "é" gives 2.
			byte[] b = sValue.getBytes(StandardCharsets.UTF_8);
			out.writeByte(TAG_STRING);
			out.writeInt(b.length);
			out.write(b);
		}
	}

	public String toString() {
		return (sValue == null) ? String.valueOf(iValue) : "\"" + sValue + "\"";
	}
}

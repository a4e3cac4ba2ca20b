package com.brivanex.activation.protocol.du;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Compound data unit: an ordered list of atoms and nested compounds.
 */
public class CDU extends DU {
	private final List<DU> units = new ArrayList<DU>();

	public int DUType() {
		return CDU_TYPE;
	}

	public int size() {
		return units.size();
	}

	public DU get(int i) {
		return units.get(i);
	}

	/**
	 * Element i as int; a string atom is parsed as a decimal number.
	 */
	public int intData(int i) {
		return ((ADU)units.get(i)).intValue();
	}

	/**
	 * Element i as string; an int atom gives its decimal text.
	 */
	public String data(int i) {
		return ((ADU)units.get(i)).stringValue();
	}

	public CDU getCDU(int i) {
		return (CDU)units.get(i);
	}

	public void addADU(int value) {
		units.add(new ADU(value));
	}

	public void addADU(String value) {
		units.add(new ADU(value));
	}

	/**
	 * Append one element: a nested CDU of the two strings.
	 */
	public void addADUTuple(String s0, String s1) {
		CDU tuple = new CDU();
		tuple.addADU(s0);
		tuple.addADU(s1);
		units.add(tuple);
	}

	public void add(DU du) {
		units.add(du);
	}

	/**
	 * Write the whole unit; the caller flushes.
	 */
	public void encode(OutputStream os) throws IOException {
		DataOutputStream out = new DataOutputStream(os);
		write(out);
		out.flush();
	}

	void write(DataOutputStream out) throws IOException {
		out.writeByte(TAG_CDU);
		out.writeInt(units.size());
		for (DU du : units)
			du.write(out);
	}

	public String toString() {
		return units.toString();
	}
}

package com.brivanex.activation.protocol.du;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads data units written by DU.encode from a stream.
 */
public class DUInputStream {
	private final DataInputStream in;

	public DUInputStream(InputStream is) {
		in = new DataInputStream(is);
	}

	/**
	 * Block for the next top-level unit. Returns null at end of stream or on a unit that
	 * cannot be read.
	 */
	public DU decode() throws IOException {
		int tag = in.read();
		if ( tag < 0 )
			return null;
		try {
			return read(tag);
		} catch ( EOFException e ) {
			return null;
		}
	}

	private DU read(int tag) throws IOException {
		switch ( tag ) {
		case DU.TAG_INT:
			return new ADU(in.readInt());
		case DU.TAG_STRING:
			int len = in.readInt();
			if ( len < 0 )
				return null;
			byte[] b = new byte[len];
			in.readFully(b);
			return new ADU(new String(b, StandardCharsets.UTF_8));
		case DU.TAG_CDU:
			int n = in.readInt();
			if ( n < 0 )
				return null;
			CDU cdu = new CDU();
			for (int i = 0; i < n; i++) {
				DU du = read(in.readUnsignedByte());
				if ( du == null )
					return null;
				cdu.add(du);
			}
			return cdu;
		default:
			return null;
		}
	}
}

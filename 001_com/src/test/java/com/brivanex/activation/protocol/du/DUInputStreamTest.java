/*
 * Encodes CDU trees to bytes and checks that DUInputStream decodes them back, one unit per decode
 * call, including two units written back to back on one stream. Truncated or unrecognised input is
 * expected to decode to null rather than throw.
 */
package com.brivanex.activation.protocol.du;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class DUInputStreamTest {

    @Test
    public void nestedUnitsFollowEachOtherOnOneStream() throws Exception {
        CDU request = new CDU();
        request.addADU(0);
        request.addADU("Class");
        // A null ADU is expected to decode as an empty string.
        request.addADU((String) null);
        CDU params = new CDU();
        // addADUTuple nests a CDU of two ADUs, so this value is read back at
        // getCDU(3).getCDU(0).data(1); the non-ASCII character must survive the round trip.
        params.addADUTuple("KEY", "välue");
        request.add(params);
        CDU event = new CDU();
        event.addADU("7");
        event.addADUTuple("SUCCEED", "");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        request.encode(out);
        event.encode(out);
        DUInputStream in = new DUInputStream(new ByteArrayInputStream(out.toByteArray()));

        CDU first = (CDU) in.decode();
        assertEquals(4, first.size());
        assertEquals(0, first.intData(0));
        // The int 0 reads back both as 0 and as the text "0".
        assertEquals("0", first.data(0));
        assertEquals("", first.data(2));
        assertEquals("välue", first.getCDU(3).getCDU(0).data(1));
        CDU second = (CDU) in.decode();
        assertEquals(7, second.intData(0));
        assertEquals(Arrays.asList("SUCCEED", ""), Arrays.asList(second.getCDU(1).data(0), second.getCDU(1).data(1)));
        // A third decode at the end of the stream returns null.
        assertNull(in.decode());
    }

    @Test
    public void truncatedOrUnknownInputDecodesToNull() throws Exception {
        CDU cdu = new CDU();
        cdu.addADUTuple("A", "B");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        cdu.encode(out);
        byte[] b = out.toByteArray();
        // Dropping the last byte, or starting with the byte X, gives null in both cases.
        assertNull(new DUInputStream(new ByteArrayInputStream(Arrays.copyOf(b, b.length - 1))).decode());
        assertNull(new DUInputStream(new ByteArrayInputStream(new byte[] { 'X', 0 })).decode());
    }
}

/*
 * Feeds byte strings to VirtualScreenImpl.paint and checks cell text and the cursor, with escape
 * sequences split across calls, line wrap, scrolling and a scroll region.
 */
package com.brivanex.activation.protocol.virtualscreen;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VirtualScreenImplTest {

    static void paint(VirtualScreenImpl vs, String s) throws Exception {
        // ISO-8859-1 gives one byte per character, so s.length() equals the byte count.
        vs.paint(s.getBytes("ISO-8859-1"), s.length());
    }

    @Test
    public void sequenceSplitAcrossPaintsIsCarriedOut() throws Exception {
        VirtualScreenImpl vs = new VirtualScreenImpl(20, 12);
        // ESC[10;3H arrives in three pieces and must still move the cursor to row 10, column 3.
        paint(vs, "old text\033[1");
        paint(vs, "0;");
        paint(vs, "3Habc\033[2;1H\033[2");
        paint(vs, "Kx\033[1;1H\033[K");
        assertEquals("abc", vs.get(10, 3, 3));
        assertEquals("", vs.get(1, 1, 8).trim());
        assertEquals(1, vs.getCursorRow());
        assertEquals(1, vs.getCursorColumn());
        assertEquals('x', vs.get(2, 1));
        // An untouched cell reads as 0, while the ranged get shows blank cells as spaces.
        assertEquals(0, vs.get(4, 1));
    }

    @Test
    public void lastColumnWrapsAndBottomLineScrolls() throws Exception {
        VirtualScreenImpl vs = new VirtualScreenImpl(4, 3);
        paint(vs, "1\r\n2\r\n3\r\nabcdef");
        assertEquals("3   ", vs.get(1, 1, 4));
        assertEquals("abcd", vs.get(2, 1, 4));
        assertEquals("ef  ", vs.get(3, 1, 4));
        assertEquals("ef", vs.get(9, 0, 2));
        // With the region set to rows 2 to 3, a newline on row 3 scrolls only those rows, so row 1
        // keeps the 3.
        paint(vs, "\033[2;3r\033[3;1H\n");
        assertEquals("3   ", vs.get(1, 1, 4));
        assertEquals("ef  ", vs.get(2, 1, 4));
    }
}

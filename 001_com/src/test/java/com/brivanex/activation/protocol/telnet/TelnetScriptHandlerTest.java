/*
 * Checks that TelnetScriptHandler finds the pattern given to setup across successive chunks, after
 * a partial overlap such as aa before aab, and never with a null pattern.
 */
package com.brivanex.activation.protocol.telnet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TelnetScriptHandlerTest {

    @Test
    public void matchesAcrossChunksAndOverlaps() {
        TelnetScriptHandler h = new TelnetScriptHandler();
        h.setup("NE1> ");
        assertFalse(h.match("PORT 3\r\nNE".getBytes(), 10));
        assertTrue(h.match("1> ".getBytes(), 3));
        h.setup("aab");
        assertTrue(h.match("xaaab".getBytes(), 5));
        h.setup(null);
        assertFalse(h.match("null".getBytes(), 4));
    }
}

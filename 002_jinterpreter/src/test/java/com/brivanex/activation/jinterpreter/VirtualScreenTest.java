/*
 * Checks that VirtualScreen.get gives up with a VirtualScreenException naming its retry count when
 * the text never appears, both at a position and anywhere on the screen, with an interval of 0.
 */
package com.brivanex.activation.jinterpreter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.brivanex.activation.protocol.virtualscreen.VirtualScreenException;
import com.brivanex.activation.protocol.virtualscreen.VirtualScreenImpl;

import org.junit.Test;

public class VirtualScreenTest {

    @Test(timeout = 10000)
    public void waitStringWithoutIntervalGivesUpAfterItsRetries() throws Exception {
        VirtualScreen vs = new VirtualScreen(new VirtualScreenImpl(80, 24));
        // The 11 bytes are the six-byte ANSI cursor move to row 3, column 5 plus READY, so READY
        // is found there at once.
        vs.paint("\033[3;5HREADY".getBytes(), 11);
        assertEquals("READY", vs.get(3, 5, "READY", 0, 0));
        try {
            vs.get(3, 5, "ERROR", 1, 0);
            fail();
        } catch (VirtualScreenException e) {
            assertEquals("Timed out in getting requested string after 1 retries.", e.getMessage());
        }
        try {
            vs.get("ERROR", 2, 0);
            fail();
        } catch (VirtualScreenException e) {
            assertEquals("Timed out in getting requested string after 2 retries.", e.getMessage());
        }
    }
}

/*
 * Drives TelnetImpl against a local ServerSocket that plays the remote end. The server side writes
 * raw telnet negotiation bytes, a telnet.read call lets the client handle them, and the server
 * side then reads the replies back. Reads that bring no data time out, so those calls catch the
 * timeout exception, while the accepted socket's own timeout bounds the wait for each reply.
 */
package com.brivanex.activation.protocol.telnet;

import static org.junit.Assert.assertArrayEquals;

import com.brivanex.activation.protocol.virtualscreen.VirtualScreenImpl;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import org.junit.Test;

public class TelnetImplTest {
    /**
     * IAC and the command codes; option 31 is window size and option 24 is terminal type.
     */
    static final byte IAC = (byte) 255, SB = (byte) 250, SE = (byte) 240, DO = (byte) 253, WILL = (byte) 251;

    @Test
    public void answersTerminalTypeSplitOverReadsAndWindowSizeColumnsFirst() throws Exception {
        // Port 0 takes any free port, which is passed to connect as PORT.
        try (ServerSocket server = new ServerSocket(0)) {
            TelnetImpl telnet = new TelnetImpl();
            telnet.setVirtualScreen(new VirtualScreenImpl(80, 24));
            Properties p = new Properties();
            p.setProperty("HOST_NAME", "localhost");
            p.setProperty("PORT", String.valueOf(server.getLocalPort()));
            telnet.connect(p, new Properties());
            telnet.setReadTimeout(300);
            try (Socket ne = server.accept()) {
                OutputStream out = ne.getOutputStream();
                InputStream in = ne.getInputStream();
                byte[] buf = new byte[64];

                out.write(new byte[] { IAC, DO, 31 });
                // Only negotiation arrives, so the read times out, but the reply has already been
                // sent.
                try { telnet.read(buf); } catch (java.io.InterruptedIOException e) { }
                byte[] naws = new byte[12];
                // The 2000 ms timeout turns a missing reply into an exception instead of a hang;
                // the loop gathers the bytes because one read may return fewer than asked for.
                ne.setSoTimeout(2000);
                for (int n = 0; n < naws.length; )
                    n += in.read(naws, n, naws.length - n);
                // WILL comes first, then the window size as two-byte values with columns first:
                // 0,80 then 0,24 for the 80 by 24 screen.
                assertArrayEquals(new byte[] { IAC, WILL, 31, IAC, SB, 31, 0, 80, 0, 24, IAC, SE }, naws);

                // The terminal-type subnegotiation is split: its start is flushed and given 100 ms
                // so a read sees it alone, and the rest, SEND (1) and IAC SE, arrives later with a
                // data byte x so the last read returns instead of timing out.
                out.write(new byte[] { IAC, SB, 24 });
                out.flush();
                Thread.sleep(100);
                try { telnet.read(buf); } catch (java.io.InterruptedIOException e) { }
                out.write(new byte[] { 1, IAC, SE, 'x' });
                telnet.read(buf);
                byte[] ttype = new byte[10];
                for (int n = 0; n < ttype.length; )
                    n += in.read(ttype, n, ttype.length - n);
                // The reply is IS (0) followed by vt100; only the first ten bytes, up to the
                // closing IAC, are checked.
                assertArrayEquals(new byte[] { IAC, SB, 24, 0, 'v', 't', '1', '0', '0', IAC }, ttype);
            }
            telnet.disconnect();
        }
    }

    @Test(timeout = 10000)
    public void refusesWindowSizeWithoutScreenAndTimesOutReads() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            TelnetImpl telnet = new TelnetImpl();
            Properties p = new Properties();
            p.setProperty("HOST_NAME", "localhost");
            p.setProperty("PORT", String.valueOf(server.getLocalPort()));
            // READ_TIMEOUT from the properties makes the read throw SocketTimeoutException; the 10
            // second test limit catches a read that never returns.
            p.setProperty("READ_TIMEOUT", "1");
            telnet.connect(p, new Properties());
            try (Socket ne = server.accept()) {
                // With no virtual screen set, DO window size is expected to get WONT (252).
                ne.getOutputStream().write(new byte[] { IAC, DO, 31 });
                try { telnet.read(new byte[64]); } catch (java.net.SocketTimeoutException e) { }
                byte[] reply = new byte[3];
                ne.setSoTimeout(2000);
                for (int n = 0; n < reply.length; )
                    n += ne.getInputStream().read(reply, n, reply.length - n);
                assertArrayEquals(new byte[] { IAC, (byte) 252, 31 }, reply);
            }
            telnet.disconnect();
        }
    }
}

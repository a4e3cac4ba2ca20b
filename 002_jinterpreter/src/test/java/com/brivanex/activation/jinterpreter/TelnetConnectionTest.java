/*
 * Tests TelnetConnection end to end against a separate JVM running telnetne.TelnetNE on NE_PORT.
 * Class setup starts that process, waits until its port accepts connections, then copies and
 * compiles TelnetCartridge into the cartridges folder so RUN requests can load it. Most tests send
 * CONNECT through connectTelnet, run the cartridge's command or screen method, and check the
 * replies, the diagnostic files under log/ne_logs and the SRQ log table. One test drives
 * TelnetConnection directly across two connect and disconnect cycles, and teardown kills the
 * process.
 */
package com.brivanex.activation.jinterpreter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivanex.activation.protocol.du.CDU;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Telnet connections from JInterp to the telnet NE stand-in (stubs/telnet-ne), driven by
 * TelnetCartridge.
 */
public class TelnetConnectionTest extends JInterpTestBase {
    /**
     * Integer.getInteger reads system property telnet.ne.port and falls back to 47321 when it is
     * unset or not a number.
     */
    static final int NE_PORT = Integer.getInteger("telnet.ne.port", 47321);
    /**
     * Shared by setup and teardown; it stays null if the process never starts, which the check in
     * stopTelnetNE allows for.
     */
    static Process telnetNE;

    @BeforeClass
    public static void startTelnetNE() throws Exception {
        // Passes on this JVM's own class path so the child can load the NE class; stderr is merged
        // into stdout, and both go to telnet-ne.out in work.
        telnetNE = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "telnetne.TelnetNE",
            String.valueOf(NE_PORT), "admin", "secret", "NE1").redirectErrorStream(true)
            .redirectOutput(work.resolve("telnet-ne.out").toFile()).start();
        // Without this wait the first CONNECT could reach the port before the child JVM listens on
        // it.
        waitFor(() -> canConnect(NE_PORT), "telnet NE up");
        Files.copy(Paths.get("src/test/resources/cartridges/TelnetCartridge.java"), cartridges.resolve("TelnetCartridge.java"));
        compile(cartridges.resolve("TelnetCartridge.java"));
    }

    @AfterClass
    public static void stopTelnetNE() throws Exception {
        if (telnetNE != null)
            telnetNE.destroyForcibly().waitFor();
    }

    /**
     * Fields in CONNECT order: connection class, device type T, device, loopback flag, NE1, then
     * line and screen diag file names (the tests pass NULL for none), then comm parameters;
     * password is a parameter so a failed login can be tried.
     */
    static CDU connectTelnet(String device, String loopback, String lineDiag, String screenDiag, String password) throws Exception {
        return send("CONNECT", "com.brivanex.activation.jinterpreter.TelnetConnection", "T", device, loopback, "NE1",
            lineDiag, screenDiag, "c:HOST_NAME=localhost", "c:PORT=" + NE_PORT, "c:HOST_USERID=admin",
            "c:HOST_PASSWORD=" + password, "c:PROMPT=NE1> ", "c:READ_TIMEOUT=3");
    }

    @Test
    public void telnetLogsInSendsCommandsAndTimesOut() throws Exception {
        assertEquals(100, connectTelnet("TN_DEV", "0", "tn_line.diag", "NULL", "secret").intData(0));
        assertEquals("TERMINAL vt100 80x24", param(run("TelnetCartridge", "command", "TN_DEV", "COMMAND=SHOW TERMINAL"), "ANSWER"));
        assertEquals("PORT 3 ENABLED port 3", param(run("TelnetCartridge", "command", "TN_DEV", "COMMAND=ENABLE PORT 3"), "ANSWER"));

        // WAIT=NEVER makes the cartridge wait 2 s for text the NE never sends, so the caught
        // TelnetException turns into a FAIL exit carrying its message.
        CDU reply = run("TelnetCartridge", "command", "TN_DEV", "COMMAND=SHOW PORT 3", "WAIT=NEVER");
        assertEquals(Arrays.asList("FAIL", "waitfor timed out after 2 second(s)."), atoms(reply.getCDU(1)));
        // The same command after the timeout still gets its full answer, showing the session
        // survives a failed wait; the line diag file logs it.
        assertEquals("PORT 3 ENABLED port 3", param(run("TelnetCartridge", "command", "TN_DEV", "COMMAND=SHOW PORT 3"), "ANSWER"));
        String lineDiag = new String(Files.readAllBytes(work.resolve("log/ne_logs/tn_line.diag")));
        assertTrue(lineDiag, lineDiag.contains("SHOW PORT 3"));
        assertEquals(Arrays.asList("SUCCEED", ""), atoms(send("DISCONNECT", "TN_DEV", "NE1").getCDU(1)));

        // A wrong password makes CONNECT fail, with CONNECTION as the first datum of the second
        // CDU.
        reply = connectTelnet("TN_BAD", "0", "NULL", "NULL", "wrong");
        assertEquals("CONNECTION", reply.getCDU(1).data(0));
    }

    @Test
    public void virtualScreenReadsFullScreenAnswer() throws Exception {
        assertEquals(100, connectTelnet("VS_DEV", "0", "NULL", "tn_screen.diag", "secret").intData(0));
        CDU reply = run("TelnetCartridge", "screen", "VS_DEV", "SRQ_ID=501", "ASDL_UNID=7", "WO_ID=WO501", "CSDL_SEQ_NO=1");
        assertEquals("SUCCEED", reply.getCDU(1).data(0));
        assertEquals("PORT CONFIGURATION", param(reply, "TITLE"));
        assertEquals("1     DISABLED  port 1", param(reply, "PORT1"));
        assertEquals("2     ENABLED   port 2", param(reply, "PORT2"));
        assertEquals("6,1", param(reply, "CURSOR"));
        String screenDiag = new String(Files.readAllBytes(work.resolve("log/ne_logs/tn_screen.diag")));
        assertTrue(screenDiag, screenDiag.contains("\033[1;28HPORT CONFIGURATION NE1"));

        StringBuilder log = new StringBuilder();
        // The SRQ log rows of order 501 of type NE_RESP are joined in log_seq order with a
        // trailing '|', so the last check can match the final row exactly.
        try (Connection c = DriverManager.getConnection("jdbc:oracle:thin:@localhost:" + DB_PORT + ":asap", "asap", "asap");
             ResultSet rs = c.createStatement().executeQuery(
                 "select event_text from tbl_srq_log where srq_id = 501 and event_type = 'NE_RESP' order by log_seq")) {
            while (rs.next())
                log.append(rs.getString(1)).append('|');
        }
        assertTrue(log.toString(), log.toString().contains("PORT CONFIGURATION NE1PORT  STATUS"));
        assertTrue(log.toString(), log.toString().endsWith("|END OF SWITCH RESPONSE|"));
    }

    @Test
    public void loopbackRunsWithoutNE() throws Exception {
        // Loopback flag 1 with no host, port or login parameters: the connection comes up without
        // the NE, a command answers empty, and the screen method still succeeds.
        assertEquals(100, send("CONNECT", "com.brivanex.activation.jinterpreter.TelnetConnection", "T", "LOOP_TN", "1",
            "NE1", "NULL", "NULL", "c:PROMPT=NE1> ").intData(0));
        assertEquals("", param(run("TelnetCartridge", "command", "LOOP_TN", "COMMAND=SHOW PORT 1"), "ANSWER"));
        CDU reply = run("TelnetCartridge", "screen", "LOOP_TN", "SRQ_ID=502", "ASDL_UNID=7", "WO_ID=WO502", "CSDL_SEQ_NO=1");
        assertEquals("SUCCEED", reply.getCDU(1).data(0));
        assertEquals("PORT CONFIGURATION", param(reply, "TITLE"));
    }

    @Test(timeout = 60000)
    public void connectionWithoutScreenReadsAfterTimeoutAndReconnects() throws Exception {
        // Each entry is split at its first '=' into key and value.
        java.util.Properties p = new java.util.Properties();
        for (String kv : new String[] { "LOOPBACK_ON=0", "HOST_NAME=localhost", "PORT=" + NE_PORT, "HOST_USERID=admin", "HOST_PASSWORD=secret", "PROMPT=NE1> " })
            p.setProperty(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        TelnetConnection c = new TelnetConnection();
        c.setVirtualScreenEnabled(false);
        char[] buf = new char[256];
        // Two rounds, each with a fresh TelnetImpl, check that the same TelnetConnection can
        // connect again after doDisconnect.
        for (int n = 0; n < 2; n++) {
            // the NE asks for the window size: a transport with a screen of its own answers it
            com.brivanex.activation.protocol.telnet.TelnetImpl t = new com.brivanex.activation.protocol.telnet.TelnetImpl();
            t.setVirtualScreen(new com.brivanex.activation.protocol.virtualscreen.VirtualScreenImpl(80, 24));
            c.setTelnetImpl(t);
            c.doConnect("T", "NE1", p);
            for (int i = 0; i < 2; i++) {
                c.sendln("SHOW PORT 1");
                // Inside each round, a send and read after a timed-out waitfor must still return
                // data.
                assertTrue(c.read(buf, 0, buf.length) > 0);
                try {
                    // waitfor must throw TelnetException here; fail() catches a normal return.
                    c.waitfor("NEVER", 0);
                    fail();
                } catch (com.brivanex.activation.protocol.telnet.TelnetException e) {
                }
            }
            c.doDisconnect();
        }
        // A second doDisconnect on an already closed connection must not throw.
        c.doDisconnect();
    }
}

/*
 * Runs requests against the base server XJT1 started in JInterpTestBase. Each test opens its own
 * device on the test NE and sends RUN, CONNECT, DISCONNECT, FLUSH or CHANGE_DIAG_LEVEL through the
 * shared distributor connection. Replies are checked by position: CDU 1 holds the exit, CDU 3 the
 * user exit type, and CDU 4 onward the return parameters.
 */
package com.brivanex.activation.jinterpreter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivanex.activation.protocol.du.CDU;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Test;

public class JInterpServerTest extends JInterpTestBase {

    @Test
    public void startReadsPoolsAndListenerPortFromDatabase() throws Exception {
        // All three database pools must have been created by the time the listener came up.
        String diag = diag("XJT1");
        assertTrue(diag.contains("SARM server database connection pool created"));
        assertTrue(diag.contains("NEP server database connection pool created"));
        assertTrue(diag.contains("Control server database connection pool created"));

        // The base setup left only JT1 in tbl_listeners, so XJT9 finds no row and reports it.
        Process other = start("XJT9");
        try {
            waitFor(() -> diag("XJT9").contains("PORT not configured in tbl_listeners"), "missing row reported");
        } finally {
            other.destroyForcibly();
        }
    }

    @Test
    public void runReturnsParametersOfEachType() throws Exception {
        assertEquals(100, connectSocket("RUN_DEV", true).intData(0));
        // SampleCartridge.params adds one global, one rollback and one info parameter.
        CDU reply = run("SampleCartridge", "params", "RUN_DEV");
        assertEquals(100, reply.intData(0));
        assertEquals("SUCCEED", reply.getCDU(1).data(0));
        assertEquals("N", reply.getCDU(2).data(0));
        assertEquals("SUCCEED", reply.getCDU(3).data(0));
        // Each parameter is type, name, value and hint, and the info parameter adds its group as a
        // fifth element.
        assertEquals(Arrays.asList("G", "G_PARAM", "global value", "N"), atoms(reply.getCDU(4)));
        assertEquals(Arrays.asList("R", "R_PARAM", "rollback value", "N"), atoms(reply.getCDU(5)));
        assertEquals(Arrays.asList("I", "I_PARAM", "info value", "N", "INFO_GROUP"), atoms(reply.getCDU(6)));

        // Unknown class, unknown method and unconnected device each give a distinct exit, followed
        // by the item that failed.
        reply = run("NoSuchCartridge", "params", "RUN_DEV");
        assertEquals(Arrays.asList("CLASSNOTFOUND", "NoSuchCartridge"), atoms(reply.getCDU(1)));
        reply = run("SampleCartridge", "noSuchMethod", "RUN_DEV");
        assertEquals(Arrays.asList("METHODNOTFOUND", "noSuchMethod"), atoms(reply.getCDU(1)));
        reply = run("SampleCartridge", "params", "NOT_CONNECTED");
        assertEquals(Arrays.asList("CONNECTION", "NE1"), atoms(reply.getCDU(1)));
    }

    @Test
    public void socketConnectionCarriesCommandsUntilDisconnect() throws Exception {
        assertEquals(100, connectSocket("SOCK_DEV", false).intData(0));
        // Without loopback the command reaches the test NE, which answers "OK <line>".
        CDU reply = run("SampleCartridge", "command", "SOCK_DEV", "COMMAND=SHOW PORT");
        assertEquals("OK SHOW PORT", param(reply, "ANSWER"));
        assertEquals(Arrays.asList("SUCCEED", ""), atoms(send("DISCONNECT", "SOCK_DEV", "NE1").getCDU(1)));
        // After DISCONNECT the device is gone, so the RUN fails with CONNECTION.
        assertEquals("CONNECTION", run("SampleCartridge", "command", "SOCK_DEV", "COMMAND=X").getCDU(1).data(0));

        // With loopback set, the RUN succeeds but ANSWER comes back empty, unlike the same command
        // on SOCK_DEV.
        assertEquals(100, connectSocket("LOOP_DEV", true).intData(0));
        reply = run("SampleCartridge", "command", "LOOP_DEV", "COMMAND=SHOW PORT");
        assertEquals("SUCCEED", reply.getCDU(1).data(0));
        assertEquals("", param(reply, "ANSWER"));

        // No PORT is given, so the connection cannot be made and the reply carries CONNECTION and
        // NE1.
        CDU refused = send("CONNECT", "com.brivanex.activation.jinterpreter.SocketConnection", "S", "BAD_DEV", "0",
            "NE1", "NULL", "NULL", "c:HOST_NAME=localhost");
        assertEquals(Arrays.asList("CONNECTION", "NE1"), atoms(refused.getCDU(1)));
    }

    @Test
    public void exitTypesComeFromUserDefinedAndCompatibleMaps() throws Exception {
        assertEquals(100, connectSocket("EXIT_DEV", false).intData(0));
        // The NE answers BUSY with "ERR 42 busy", which matches the search pattern of the ACME row
        // seeded in setup. The exit becomes its base type RETRY with its description, and CDU 3
        // carries NE_BUSY.
        CDU reply = run("SampleCartridge", "command", "EXIT_DEV", "COMMAND=BUSY", "NE_VENDOR=ACME");
        assertEquals(Arrays.asList("RETRY", "NE is busy"), atoms(reply.getCDU(1)));
        assertEquals("NE_BUSY", reply.getCDU(3).data(0));

        // The same answer with vendor OTHER matches no rule, so the exit stays SUCCEED.
        reply = run("SampleCartridge", "command", "EXIT_DEV", "COMMAND=BUSY", "NE_VENDOR=OTHER");
        assertEquals("SUCCEED", reply.getCDU(1).data(0));

        // MY_FAIL maps to SOFT_FAIL through the compatible exit row seeded in setup. STOP maps to
        // itself, and a name with no mapping gives FAIL.
        reply = run("SampleCartridge", "exit", "EXIT_DEV", "EXIT=MY_FAIL");
        assertEquals(Arrays.asList("SOFT_FAIL", "exit MY_FAIL"), atoms(reply.getCDU(1)));
        assertEquals("MY_FAIL", reply.getCDU(3).data(0));
        reply = run("SampleCartridge", "exit", "EXIT_DEV", "EXIT=STOP");
        assertEquals("STOP", reply.getCDU(1).data(0));
        reply = run("SampleCartridge", "exit", "EXIT_DEV", "EXIT=UNKNOWN_EXIT");
        assertEquals("FAIL", reply.getCDU(1).data(0));
    }

    @Test
    public void flushLoadsTheRebuiltCartridge() throws Exception {
        assertEquals(100, connectSocket("FLUSH_DEV", true).intData(0));
        Path src = cartridges.resolve("FlushCartridge.java");
        // The %s is replaced by the version each build returns.
        String code = "public class FlushCartridge extends com.brivanex.activation.jinterpreter.JProcessor {"
            + " public void version() { addReturnParam(new com.brivanex.activation.jinterpreter.ReturnGlobalParam(\"VERSION\", \"%s\")); } }";
        Files.write(src, String.format(code, "1").getBytes());
        compile(src);
        assertEquals("1", param(run("FlushCartridge", "version", "FLUSH_DEV"), "VERSION"));

        Files.write(src, String.format(code, "2").getBytes());
        compile(src);
        // The rebuilt class file is not used yet; the loaded class stays until FLUSH, which
        // answers with the class name.
        assertEquals("1", param(run("FlushCartridge", "version", "FLUSH_DEV"), "VERSION"));
        assertEquals(Arrays.asList("SUCCEED", "FlushCartridge"), atoms(send("FLUSH", "FlushCartridge").getCDU(1)));
        assertEquals("2", param(run("FlushCartridge", "version", "FLUSH_DEV"), "VERSION"));
    }

    @Test
    public void changeDiagLevelChangesWhatIsLogged() throws Exception {
        CDU reply = send("CHANGE_DIAG_LEVEL", "SANE");
        assertEquals(4, reply.intData(0));
        assertEquals(Arrays.asList("SUCCEED", "SANE"), atoms(reply.getCDU(1)));
        // FLUSH of a name that is no class writes "Unloaded class <name>" to diag, which marks
        // where each level's logging ends.
        send("FLUSH", "MARK_SANE");
        send("CHANGE_DIAG_LEVEL", "LOW");
        send("FLUSH", "MARK_LOW");
        waitFor(() -> diag("XJT1").contains("Unloaded class MARK_LOW"), "flush logged");
        String diag = diag("XJT1");
        // The text between each level change and its marker must lack "Message read" at SANE and
        // contain it at LOW.
        String sane = diag.substring(diag.indexOf("Changed the diag level as SANE"), diag.indexOf("Unloaded class MARK_SANE"));
        String low = diag.substring(diag.indexOf("Changed the diag level as LOW"), diag.indexOf("Unloaded class MARK_LOW"));
        assertTrue(!sane.contains("Message read"));
        assertTrue(low.contains("Message read"));
    }

    @Test
    public void socketConnectionWritesCharactersAfterReconnect() throws Exception {
        // Uses SocketConnection directly in this JVM; the two rounds show that it writes and reads
        // again after doDisconnect and doConnect.
        java.util.Properties p = new java.util.Properties();
        p.setProperty("HOST_NAME", "localhost");
        p.setProperty("PORT", String.valueOf(ne.getLocalPort()));
        SocketConnection c = new SocketConnection();
        char[] buf = new char[64];
        for (int i = 0; i < 2; i++) {
            c.doConnect("S", "NE1", p);
            c.write("X\n", 0, 2);
            assertEquals("OK X", new String(buf, 0, c.read(buf, 0, buf.length)).trim());
            c.doDisconnect();
        }
    }
}

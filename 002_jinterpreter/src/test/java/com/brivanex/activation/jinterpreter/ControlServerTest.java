/*
 * Starts a second server, XJT4, that reaches its control database by the name CTRL4, then checks
 * three things against it. It checks secure data and the event log through ControlCartridge,
 * cartridges read from tbl_nep_jprogram, and credentials taken from secure data for SSH terminals.
 * It also runs the jedd_utils tool in a process of its own. The setup seeds the shared database,
 * writes interfaces and an appended ASAP.cfg section into the work folder, and connects CTRL_DEV
 * once. The tests then reuse that connection through the od4 distributor. Each helper reads or
 * writes the database directly over JDBC so that tests can check what the server stored.
 */
package com.brivanex.activation.jinterpreter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivanex.activation.protocol.du.CDU;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import javax.tools.ToolProvider;

import sshpeer.SshPeer;

import org.apache.sshd.server.SshServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A second JInterp (XJT4) started with "-c CTRL4": the control server is the stand-in in
 * stubs/sybase over the control schema, reached through $SYBASE/interfaces, and cartridge
 * classes come from tbl_nep_jprogram (LOAD_JCLASS_FROM_DB in slice [JT4]). Also jedd_utils.
 */
public class ControlServerTest extends JInterpTestBase {
    static final int JT4_PORT = 47420;
    /**
     * The property name carries the host and port that the CTRL4 entry of the interfaces file
     * lists, and its value is the JDBC URL of the test database. Both XJT4 and jedd_utils get it,
     * so they reach the same schema.
     */
    static final String CTRL_SETTING = "-DSYBASE_STUB_localhost_47421=jdbc:postgresql://localhost:" + DB_PORT
        + "/asap?user=asap&password=asap";

    /**
     * Closed and killed in stopControlledServer; od4 is created lazily by send4 and shared by
     * every test of this class.
     */
    static Process jt4;
    static Distributor od4;

    @BeforeClass
    public static void startControlledServer() throws Exception {
        // The deletes clear rows left from earlier runs, so the counts asserted later start from
        // zero. The class A row is upserted because the name may already exist. The class B value
        // inserted here is what the secure test expects back as OLD.
        sql("delete from tbl_nep_jprogram", "delete from tbl_ctrl_exit_handler", "delete from tbl_event_log",
            "delete from tbl_classB_secu where name = 'NE1@-@CTRL_DEV'", "delete from tbl_ctrl_security where srv_name = 'JT4'",
            "insert into tbl_listeners values ('JT4', 'JT4_jlistener', 'localhost', " + JT4_PORT + ")",
            "insert into tbl_classA_secu values ('asap', 'asap') on conflict (name) do update set value = 'asap'",
            "insert into tbl_classB_secu values ('NE1@-@CTRL_DEV', 'ne@-@old@-@none', 'SSH login')",
            "insert into tbl_ctrl_security values ('JT4', 'jt4', 1, 0, 2)");
        // The comment right after the port must not cut the port.
        Files.write(work.resolve("interfaces"), Arrays.asList("CTRL4", "\tquery tcp ether localhost 47421# no listener: a stand-in"));
        // APPEND keeps the settings the base class wrote and adds a [JT4] section after them.
        Files.write(work.resolve("ASAP.cfg"), Arrays.asList("[JT4]", "LOAD_JCLASS_FROM_DB = 1"), StandardOpenOption.APPEND);
        Files.copy(ROOT.resolve("002_jinterpreter/src/test/resources/cartridges/ControlCartridge.java"), cartridges.resolve("ControlCartridge.java"));
        compile(cartridges.resolve("ControlCartridge.java"));

        // -DSYBASE points at the work folder, where the interfaces file written above is read; "-c
        // CTRL4" selects that entry.
        jt4 = start("XJT4", Arrays.asList("-c", "CTRL4"), "-DSYBASE=" + work, CTRL_SETTING);
        // Both checks are needed: the diag line shows the port was read from tbl_listeners, and
        // canConnect shows the socket accepts; waitFor polls up to about 30 s.
        waitFor(() -> diag("XJT4").contains("PORT_NO " + JT4_PORT) && canConnect(JT4_PORT), "XJT4 listener up");
        // Opens CTRL_DEV of NE1 on the test NE with the loopback flag "1", as connectSocket does;
        // every RUN below with DEVICE=CTRL_DEV depends on this connection.
        assertEquals(100, send4("CONNECT", "com.brivanex.activation.jinterpreter.SocketConnection", "S", "CTRL_DEV", "1",
            "NE1", "NULL", "NULL", "c:HOST_NAME=localhost", "c:PORT=" + ne.getLocalPort()).intData(0));
    }

    @AfterClass
    public static void stopControlledServer() throws Exception {
        // The shared socket is closed before the process is killed, so the client side is not left
        // pending.
        if (od4 != null)
            od4.sock.close();
        if (jt4 != null)
            jt4.destroyForcibly().waitFor();
    }

    @Test
    public void controlServerServesSecureDataAndEvents() throws Exception {
        assertTrue(diag("XJT4").contains("Connection established"));
        // JInterp registers no exit handler row, whereas jedd_utils registers one (see
        // jeddUtilsAddsListsAndDeletesClasses).
        assertEquals("no exit handler from JInterp", "0", query("select count(*) from tbl_ctrl_exit_handler where appl_name = 'XJT4'"));

        // Reply layout: CDU 1 holds the exit type, and from CDU 4 on each CDU is one return
        // parameter, read with param.
        CDU reply = send4("RUN", "ControlCartridge", "secure", "NE1", "NULL", "NULL", "DEVICE=CTRL_DEV", "SERVER=JT4",
            "NEW_VALUE=ne@-@new@-@none");
        assertEquals("SUCCEED", reply.getCDU(1).data(0));
        assertEquals("2", param(reply, "AUDIT_LEVEL"));
        assertEquals("ne@-@old@-@none", param(reply, "OLD"));
        assertEquals("ne@-@new@-@none", param(reply, "NEW"));
        // The description column is rewritten, so the cartridge's call changes the stored row and
        // does not just read it.
        assertEquals("rotated", query("select description from tbl_classB_secu where name = 'NE1@-@CTRL_DEV'"));
        // The event row appears later than the reply, hence the polling; tbl_event_log was emptied
        // in setup, so "1" means exactly this event.
        waitFor(() -> query("select count(*) from tbl_event_log").equals("1"), "event logged");
        // "ControlCartridge" has 16 characters, but the class name is stored as its first 14,
        // "ControlCartrid".
        assertEquals("XJT4|ControlCartrid|SECURE|secure data of NE1@-@CTRL_DEV rotated",
            query("select appl_name || '|' || class_name || '|' || event_type || '|' || reason from tbl_event_log"));
    }

    @Test
    public void runLoadsCartridgeFromDatabaseAndFlushReloadsIt() throws Exception {
        // A second handle on the same database, used to insert and delete rows of the cartridge
        // table directly.
        JStateTableDBIf store = new JStateTableDBIf(DriverManager.getConnection("jdbc:oracle:thin:@localhost:" + DB_PORT + ":asap", "asap", "asap"));
        // toRealPath resolves links in the temp path, so it can be compared with the canonical
        // paths of /proc/self/fd below.
        Path v1 = compileVersion("1").toRealPath();
        store.insertJStateTable("DbCartridge", v1.toString());
        // Walks this JVM's open descriptors; inserting the class must not leave its file open.
        // This works only where /proc exists.
        for (File fd : new File("/proc/self/fd").listFiles())
            assertFalse("class file left open", fd.getCanonicalPath().equals(v1.toString()));
        assertEquals("1", param(send4("RUN", "DbCartridge", "version", "NE1", "NULL", "NULL", "DEVICE=CTRL_DEV"), "VERSION"));

        // The row now names version 2, but the next RUN still returns 1, because the class loaded
        // before stays in use until FLUSH.
        store.deleteJStateTable("DbCartridge");
        store.insertJStateTable("DbCartridge", compileVersion("2").toString());
        assertEquals("1", param(send4("RUN", "DbCartridge", "version", "NE1", "NULL", "NULL", "DEVICE=CTRL_DEV"), "VERSION"));
        assertEquals("SUCCEED", send4("FLUSH", "DbCartridge").getCDU(1).data(0));
        assertEquals("2", param(send4("RUN", "DbCartridge", "version", "NE1", "NULL", "NULL", "DEVICE=CTRL_DEV"), "VERSION"));
    }

    /**
     * Runs jedd_utils through the same launcher with the same control setting; input comes through
     * stdin and output is read back from stdout.
     */
    @Test
    public void jeddUtilsAddsListsAndDeletesClasses() throws Exception {
        Process p = new ProcessBuilder("java", "-DASAP_BASE=" + work, "-DASAP_CFG=" + work, "-DLOGDIR=" + work.resolve("log"),
            "-DSYBASE=" + work, CTRL_SETTING, "-cp", System.getProperty("java.class.path"), "com.brivanex.activation.server.ASCAppl",
            "com.brivanex.activation.jinterpreter.utils.jedd_utils", "XJE1", "-l", "LOW", "-c", "CTRL4")
            .directory(work.toFile()).redirectError(work.resolve("XJE1.err").toFile()).start();
        try (OutputStream in = p.getOutputStream()) {
            // The scripted input adds UtilCartridge from the sample class file, lists, deletes it,
            // lists again and then quits; the asserts below read the two listings in that order.
            in.write(("1\nUtilCartridge\n" + cartridges.resolve("SampleCartridge.class") + "\n3\n2\nUtilCartridge\n3\nQ\n")
                .getBytes(StandardCharsets.UTF_8));
        }
        // Reading to the end before waitFor keeps the child from stalling on a full output pipe;
        // stderr goes to XJE1.err.
        String out = read(p.getInputStream());
        assertEquals(0, p.waitFor());

        // Splitting on the listing header gives the text before the first header plus one piece
        // per listing, so two listings give three pieces.
        String[] lists = out.split("Program name\n\\*+\n");
        assertEquals(out, 3, lists.length);
        assertTrue(lists[1].contains("\nUtilCartridge\n"));
        assertFalse(lists[2].contains("UtilCartridge"));
        assertTrue(diag("XJE1").contains("Successfully retrieved secured data."));
        // One exit handler row for XJE1, unlike the zero that JInterp leaves for XJT4.
        assertEquals("1", query("select count(*) from tbl_ctrl_exit_handler where appl_name = 'XJE1'"));
    }

    @Test
    public void sshTerminalTakesCredentialsFromSecureData() throws Exception {
        // An SSH peer on port 47603 that accepts only neuser with nepass.
        SshServer peer = SshPeer.start(47603, "neuser", "nepass", Files.createDirectories(work.resolve("ssh-root")).toFile());
        try {
            Files.copy(ROOT.resolve("002_jinterpreter/src/test/resources/cartridges/TelnetCartridge.java"), cartridges.resolve("TelnetCartridge.java"),
                StandardCopyOption.REPLACE_EXISTING);
            compile(cartridges.resolve("TelnetCartridge.java"));
            // Rows are keyed NE1@-@<device>: SSH_DEV carries the peer's credentials and SSH_BAD a
            // wrong password.
            sql("delete from tbl_classB_secu where name like 'NE1@-@SSH_%'",
                "insert into tbl_classB_secu values ('NE1@-@SSH_DEV', 'neuser@-@nepass', 'SSH login')",
                "insert into tbl_classB_secu values ('NE1@-@SSH_BAD', 'neuser@-@wrong', 'SSH login')");
            assertEquals(100, connectSsh("SSH_DEV").intData(0));
            CDU reply = send4("RUN", "TelnetCartridge", "command", "NE1", "NULL", "NULL", "DEVICE=SSH_DEV", "COMMAND=SHOW PORT 1");
            assertEquals("OK SHOW PORT 1", param(reply, "ANSWER"));
            // With the wrong password the CONNECT fails, and the reply names NE1 with exit
            // CONNECTION.
            assertEquals(Arrays.asList("CONNECTION", "NE1"), atoms(connectSsh("SSH_BAD").getCDU(1)));
        } finally {
            // Stopped in finally, so port 47603 is released even when an assert fails.
            peer.stop(true);
        }
    }

    static CDU connectSsh(String device) throws Exception {
        // No user or password is passed among the c: parameters, so a login can only work with
        // credentials taken from the secure data rows.
        return send4("CONNECT", "com.brivanex.activation.jinterpreter.TelnetConnection", "T", device, "0", "NE1", "NULL", "NULL",
            "c:SSH_SUPPORT=YES", "c:HOST_IPADDR=127.0.0.1", "c:PORT=47603", "c:PROMPT=> ", "c:READ_TIMEOUT=3");
    }

    /** Compiles a DbCartridge returning VERSION=version into a folder of its own, off every class path. */
    static Path compileVersion(String version) throws Exception {
        // Each version gets its own db<version> folder, so compiling version 2 does not overwrite
        // the class file of version 1 stored earlier.
        Path dir = Files.createDirectories(work.resolve("db" + version));
        Path src = dir.resolve("DbCartridge.java");
        Files.write(src, Arrays.asList("public class DbCartridge extends com.brivanex.activation.jinterpreter.JProcessor {",
            "    public void version() {",
            "        addReturnParam(new com.brivanex.activation.jinterpreter.ReturnGlobalParam(\"VERSION\", \"" + version + "\"));",
            "    }", "}"));
        // The system compiler returns 0 on success; the test class path is passed so JProcessor
        // and ReturnGlobalParam resolve.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
            "-cp", System.getProperty("java.class.path"), "-d", dir.toString(), src.toString()));
        return dir.resolve("DbCartridge.class");
    }

    static CDU send4(String... args) throws Exception {
        // Opened on first use and then kept for every later request to XJT4, separate from the
        // base server's od.
        if (od4 == null)
            od4 = new Distributor(JT4_PORT);
        return od4.send(args);
    }

    static String query(String select) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:oracle:thin:@localhost:" + DB_PORT + ":asap", "asap", "asap");
             Statement st = c.createStatement(); ResultSet rs = st.executeQuery(select)) {
            // Only the first column of the first row is returned; if the query yields no row,
            // getString throws and the test fails.
            rs.next();
            return rs.getString(1);
        }
    }

    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reads until the stream ends, when read returns -1, and decodes the bytes as UTF-8.
        for (int n; (n = in.read(buf)) > 0; )
            b.write(buf, 0, n);
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    public void cacheModeReadsSecureDataNotSetHereFromTheServer() throws Exception {
        // JT4C differs from the JT4 row only in its fourth value, 1 instead of 0.
        sql("delete from tbl_ctrl_security where srv_name = 'JT4C'", "insert into tbl_ctrl_security values ('JT4C', 'jt4', 1, 1, 2)");
        String stored = query("select value from tbl_classB_secu where name = 'NE1@-@CTRL_DEV'");
        // NEW_VALUE equals the stored value, so the assert holds whether or not the secure test
        // rotated the row first.
        CDU reply = send4("RUN", "ControlCartridge", "secure", "NE1", "NULL", "NULL", "DEVICE=CTRL_DEV", "SERVER=JT4C",
            "NEW_VALUE=" + stored);
        assertEquals(stored, param(reply, "OLD"));
    }
}

package com.brivanex.activation.jinterpreter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivanex.activation.protocol.du.CDU;

import distributor.OrderDistributor;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts JInterp through the ASCAppl launcher against the PostgreSQL stand-in and sends it
 * requests as the order distributor does.
 */
public class JInterpServerTest {
    static final int DB_PORT = 55433;
    static final int PORT = 47311;
    static final Path ROOT = Paths.get(System.getProperty("user.dir")).getParent();

    static Path work;
    static Path cartridges;
    static Process server;
    static ServerSocket ne;

    @BeforeClass
    public static void startServer() throws Exception {
        Process db = new ProcessBuilder("sh", ROOT.resolve("db/start.sh").toString(), String.valueOf(DB_PORT)).inheritIO().start();
        assertEquals(0, db.waitFor());
        sql("delete from tbl_listeners", "delete from tbl_user_exit_type", "delete from tbl_exit_type_compat",
            "insert into tbl_listeners values ('JT1', 'JT1_jlistener', 'localhost', " + PORT + ")",
            "insert into tbl_user_exit_type (ne_vendor, user_type, base_type, description, search_pattern) values ('ACME', 'NE_BUSY', 'RETRY', 'NE is busy', 'ERR 42')",
            "insert into tbl_exit_type_compat values ('MY_FAIL', null, 'SOFT_FAIL', 'compatible fail')");

        work = Files.createTempDirectory("jinterp");
        cartridges = Files.createDirectories(work.resolve("cartridges"));
        Files.createDirectories(work.resolve("log"));
        Files.write(work.resolve("ASAP.properties"), Arrays.asList("DB_CONNECT=localhost:" + DB_PORT + ":asap",
            "SARM_USER=asap", "NEP_USER=asap", "CTRL_USER=asap", "MAX_CON=5"));
        Files.write(work.resolve("ASAP.cfg"), Arrays.asList("LOOPBACK_DELAY = 0", "RPC_RETRY_COUNT = 2"));
        Files.copy(Paths.get("src/test/resources/cartridges/SampleCartridge.java"), cartridges.resolve("SampleCartridge.java"));
        compile(cartridges.resolve("SampleCartridge.java"));

        ne = new ServerSocket(0);
        Thread peer = new Thread(JInterpServerTest::serveNE);
        peer.setDaemon(true);
        peer.start();

        server = start("XJT1");
        waitFor(() -> diag("XJT1").contains("PORT_NO " + PORT) && canConnect(PORT), "listener up");
    }

    @AfterClass
    public static void stopServer() {
        if (server != null)
            server.destroyForcibly();
    }

    static Process start(String serverName) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList("java",
            "-Djava.library.path=" + ROOT.resolve("stubs/csf/target"),
            "-DASAP_BASE=" + work, "-DASAP_CFG=" + work, "-DLOGDIR=" + work.resolve("log"),
            "-DJINTERP_CLASSPATH=file:" + cartridges + "/",
            "-cp", System.getProperty("java.class.path"),
            "com.brivanex.activation.server.ASCAppl", "com.brivanex.activation.jinterpreter.JInterp", serverName, "-l", "LOW"));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(work.toFile()).redirectErrorStream(true)
            .redirectOutput(work.resolve(serverName + ".out").toFile());
        pb.environment().put("CSF_PASSWORD_FILE", ROOT.resolve("db/passwords").toString());
        return pb.start();
    }

    static void sql(String... statements) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:oracle:thin:@localhost:" + DB_PORT + ":asap", "asap", "asap");
             Statement st = c.createStatement()) {
            for (String s : statements)
                st.execute(s);
        }
    }

    static void compile(Path source) {
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
            "-cp", System.getProperty("java.class.path"), "-d", cartridges.toString(), source.toString()));
    }

    /** The NE: answers each line "BUSY" with "ERR 42 busy", any other with "OK <line>". */
    static void serveNE() {
        while (true) {
            try (Socket s = ne.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                for (String line; (line = in.readLine()) != null; )
                    out.println(line.equals("BUSY") ? "ERR 42 busy" : "OK " + line);
            } catch (Exception e) {
                return;
            }
        }
    }

    static String diag(String serverName) {
        File f = work.resolve("log").resolve(new SimpleDateFormat("yyyyMMdd").format(new Date())).resolve(serverName + ".diag").toFile();
        try {
            return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
        } catch (Exception e) {
            return "";
        }
    }

    static boolean canConnect(int port) {
        try (Socket s = new Socket("localhost", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    interface Condition { boolean met() throws Exception; }

    static void waitFor(Condition c, String what) throws Exception {
        for (int i = 0; i < 300 && !c.met(); i++)
            Thread.sleep(100);
        assertTrue(what, c.met());
    }

    static CDU send(String... args) throws Exception {
        String[] all = new String[args.length + 2];
        all[0] = "localhost";
        all[1] = String.valueOf(PORT);
        System.arraycopy(args, 0, all, 2, args.length);
        return (CDU) OrderDistributor.send("localhost", PORT, OrderDistributor.buildRequest(all, 2));
    }

    static CDU connectSocket(String device, boolean loopback) throws Exception {
        return send("CONNECT", "com.brivanex.activation.jinterpreter.SocketConnection", "S", device, loopback ? "1" : "0",
            "NE1", "NULL", "NULL", "c:HOST_NAME=localhost", "c:PORT=" + ne.getLocalPort());
    }

    static CDU run(String className, String method, String device, String... orderParams) throws Exception {
        List<String> args = new ArrayList<String>(Arrays.asList("RUN", className, method, "NE1", "NULL", "NULL", "DEVICE=" + device));
        args.addAll(Arrays.asList(orderParams));
        return send(args.toArray(new String[0]));
    }

    static String param(CDU reply, String name) {
        for (int i = 4; i < reply.size(); i++)
            if (reply.getCDU(i).data(1).equals(name))
                return reply.getCDU(i).data(2);
        return null;
    }

    @Test
    public void startReadsPoolsAndListenerPortFromDatabase() throws Exception {
        String diag = diag("XJT1");
        assertTrue(diag.contains("SARM server database connection pool created"));
        assertTrue(diag.contains("NEP server database connection pool created"));
        assertTrue(diag.contains("Control server database connection pool created"));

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
        CDU reply = run("SampleCartridge", "params", "RUN_DEV");
        assertEquals(100, reply.intData(0));
        assertEquals("SUCCEED", reply.getCDU(1).data(0));
        assertEquals("N", reply.getCDU(2).data(0));
        assertEquals("SUCCEED", reply.getCDU(3).data(0));
        assertEquals(Arrays.asList("G", "G_PARAM", "global value", "N"), atoms(reply.getCDU(4)));
        assertEquals(Arrays.asList("R", "R_PARAM", "rollback value", "N"), atoms(reply.getCDU(5)));
        assertEquals(Arrays.asList("I", "I_PARAM", "info value", "N", "INFO_GROUP"), atoms(reply.getCDU(6)));

        reply = run("NoSuchCartridge", "params", "RUN_DEV");
        assertEquals(Arrays.asList("CLASSNOTFOUND", "NoSuchCartridge"), atoms(reply.getCDU(1)));
        reply = run("SampleCartridge", "noSuchMethod", "RUN_DEV");
        assertEquals(Arrays.asList("METHODNOTFOUND", "noSuchMethod"), atoms(reply.getCDU(1)));
        reply = run("SampleCartridge", "params", "NOT_CONNECTED");
        assertEquals(Arrays.asList("CONNECTION", "NE1"), atoms(reply.getCDU(1)));
    }

    static List<String> atoms(CDU cdu) {
        List<String> l = new ArrayList<String>();
        for (int i = 0; i < cdu.size(); i++)
            l.add(cdu.data(i));
        return l;
    }

    @Test
    public void socketConnectionCarriesCommandsUntilDisconnect() throws Exception {
        assertEquals(100, connectSocket("SOCK_DEV", false).intData(0));
        CDU reply = run("SampleCartridge", "command", "SOCK_DEV", "COMMAND=SHOW PORT");
        assertEquals("OK SHOW PORT", param(reply, "ANSWER"));
        assertEquals(Arrays.asList("SUCCEED", ""), atoms(send("DISCONNECT", "SOCK_DEV", "NE1").getCDU(1)));
        assertEquals("CONNECTION", run("SampleCartridge", "command", "SOCK_DEV", "COMMAND=X").getCDU(1).data(0));

        assertEquals(100, connectSocket("LOOP_DEV", true).intData(0));
        reply = run("SampleCartridge", "command", "LOOP_DEV", "COMMAND=SHOW PORT");
        assertEquals("SUCCEED", reply.getCDU(1).data(0));
        assertEquals("", param(reply, "ANSWER"));

        CDU refused = send("CONNECT", "com.brivanex.activation.jinterpreter.SocketConnection", "S", "BAD_DEV", "0",
            "NE1", "NULL", "NULL", "c:HOST_NAME=localhost");
        assertEquals(Arrays.asList("CONNECTION", "NE1"), atoms(refused.getCDU(1)));
    }

    @Test
    public void exitTypesComeFromUserDefinedAndCompatibleMaps() throws Exception {
        assertEquals(100, connectSocket("EXIT_DEV", false).intData(0));
        CDU reply = run("SampleCartridge", "command", "EXIT_DEV", "COMMAND=BUSY", "NE_VENDOR=ACME");
        assertEquals(Arrays.asList("RETRY", "NE is busy"), atoms(reply.getCDU(1)));
        assertEquals("NE_BUSY", reply.getCDU(3).data(0));

        reply = run("SampleCartridge", "command", "EXIT_DEV", "COMMAND=BUSY", "NE_VENDOR=OTHER");
        assertEquals("SUCCEED", reply.getCDU(1).data(0));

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
        String code = "public class FlushCartridge extends com.brivanex.activation.jinterpreter.JProcessor {"
            + " public void version() { addReturnParam(new com.brivanex.activation.jinterpreter.ReturnGlobalParam(\"VERSION\", \"%s\")); } }";
        Files.write(src, String.format(code, "1").getBytes());
        compile(src);
        assertEquals("1", param(run("FlushCartridge", "version", "FLUSH_DEV"), "VERSION"));

        Files.write(src, String.format(code, "2").getBytes());
        compile(src);
        assertEquals("1", param(run("FlushCartridge", "version", "FLUSH_DEV"), "VERSION"));
        assertEquals(Arrays.asList("SUCCEED", "FlushCartridge"), atoms(send("FLUSH", "FlushCartridge").getCDU(1)));
        assertEquals("2", param(run("FlushCartridge", "version", "FLUSH_DEV"), "VERSION"));
    }

    @Test
    public void changeDiagLevelChangesWhatIsLogged() throws Exception {
        CDU reply = send("CHANGE_DIAG_LEVEL", "SANE");
        assertEquals(4, reply.intData(0));
        assertEquals(Arrays.asList("SUCCEED", "SANE"), atoms(reply.getCDU(1)));
        send("FLUSH", "MARK_SANE");
        send("CHANGE_DIAG_LEVEL", "LOW");
        send("FLUSH", "MARK_LOW");
        waitFor(() -> diag("XJT1").contains("Unloaded class MARK_LOW"), "flush logged");
        String diag = diag("XJT1");
        String sane = diag.substring(diag.indexOf("Changed the diag level as SANE"), diag.indexOf("Unloaded class MARK_SANE"));
        String low = diag.substring(diag.indexOf("Changed the diag level as LOW"), diag.indexOf("Unloaded class MARK_LOW"));
        assertTrue(!sane.contains("Message read"));
        assertTrue(low.contains("Message read"));
    }
}

/*
 * Shared setup for the server tests. It starts the test database and seeds it, writes config files
 * into a fresh temp folder, compiles the sample cartridge, and runs an NE that answers each line
 * over TCP. It then launches JInterp as XJT1 and waits for its listener. Static helpers send
 * requests built as the order distributor builds them, read replies by position, query the
 * database and wait on the daily diag file. Subclasses reuse work, cartridges, ne and the shared
 * connection.
 */
package com.brivanex.activation.jinterpreter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivanex.activation.protocol.du.CDU;
import com.brivanex.activation.protocol.du.DUInputStream;

import distributor.OrderDistributor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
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

/**
 * Starts JInterp (server XJT1) through the ASCAppl launcher against the PostgreSQL stand-in, with
 * a TCP network element and the sample cartridge, and sends it requests as the order
 * distributor does.
 */
public abstract class JInterpTestBase {
    /**
     * Ports can be overridden by system properties; 55433 and 47311 are the defaults.
     */
    static final int DB_PORT = Integer.getInteger("db.port", 55433);
    static final int PORT = Integer.getInteger("jinterp.port", 47311);
    /**
     * The parent of the working directory, the module folder, so paths such as db/start.sh and
     * stubs resolve from the project root.
     */
    static final Path ROOT = Paths.get(System.getProperty("user.dir")).getParent();

    static Path work;
    static Path cartridges;
    static Process server;
    static ServerSocket ne;
    static Distributor od;

    @BeforeClass
    public static void startServer() throws Exception {
        // The start script takes the port and must exit with 0 before any SQL runs.
        Process db = new ProcessBuilder("sh", ROOT.resolve("db/start.sh").toString(), String.valueOf(DB_PORT)).inheritIO().start();
        assertEquals(0, db.waitFor());
        // The ACME row maps any NE answer containing "ERR 42" to NE_BUSY with base type RETRY;
        // JInterpServerTest relies on both seeded rows.
        sql("delete from tbl_listeners", "delete from tbl_user_exit_type", "delete from tbl_exit_type_compat",
            "insert into tbl_listeners values ('JT1', 'JT1_jlistener', 'localhost', " + PORT + ")",
            "insert into tbl_user_exit_type (ne_vendor, user_type, base_type, description, search_pattern) values ('ACME', 'NE_BUSY', 'RETRY', 'NE is busy', 'ERR 42')",
            "insert into tbl_exit_type_compat values ('MY_FAIL', null, 'SOFT_FAIL', 'compatible fail')");

        // @BeforeClass runs once per test class, so each class gets its own temp folder and
        // server.
        work = Files.createTempDirectory("jinterp");
        cartridges = Files.createDirectories(work.resolve("cartridges"));
        Files.createDirectories(work.resolve("log"));
        Files.write(work.resolve("ASAP.properties"), Arrays.asList("DB_CONNECT=localhost:" + DB_PORT + ":asap",
            "SARM_USER=asap", "NEP_USER=asap", "CTRL_USER=asap", "MAX_CON=5"));
        Files.write(work.resolve("ASAP.cfg"), Arrays.asList("LOOPBACK_DELAY = 0", "RPC_RETRY_COUNT = 2"));
        Files.copy(Paths.get("src/test/resources/cartridges/SampleCartridge.java"), cartridges.resolve("SampleCartridge.java"));
        compile(cartridges.resolve("SampleCartridge.java"));

        // Port 0 lets the system pick a free port; connect requests read it back with
        // getLocalPort.
        ne = new ServerSocket(0);
        Thread peer = new Thread(JInterpTestBase::serveNE);
        // As a daemon, the accept loop does not keep the test JVM alive.
        peer.setDaemon(true);
        peer.start();

        // the ORB of CORBA connections needs this option on JDK 17, as the README's start line gives it
        server = start("XJT1", "-Dorg.glassfish.gmbal.no.multipleUpperBoundsException=true");
        // Polls until the diag line shows the port and the socket accepts, up to about 30 s.
        waitFor(() -> diag("XJT1").contains("PORT_NO " + PORT) && canConnect(PORT), "listener up");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        if (od != null)
            od.sock.close();
        // Cleared so that the next test class opens a new connection to its own server.
        od = null;
        if (server != null)
            server.destroyForcibly().waitFor();
    }

    static Process start(String serverName, String... jvmArgs) throws Exception {
        return start(serverName, new ArrayList<String>(), jvmArgs);
    }

    /** Starts JInterp with further program arguments (e.g. "-c", control server) after "-l LOW". */
    static Process start(String serverName, List<String> programArgs, String... jvmArgs) throws Exception {
        // JVM options given by callers come before the fixed ones, and program arguments follow
        // "-l LOW".
        List<String> cmd = new ArrayList<String>(Arrays.asList("java"));
        cmd.addAll(Arrays.asList(jvmArgs));
        cmd.addAll(Arrays.asList(
            "-Djava.library.path=" + ROOT.resolve("stubs/csf/target"),
            "-DASAP_BASE=" + work, "-DASAP_CFG=" + work, "-DLOGDIR=" + work.resolve("log"),
            "-DJINTERP_CLASSPATH=file:" + cartridges + "/",
            "-cp", System.getProperty("java.class.path"),
            "com.brivanex.activation.server.ASCAppl", "com.brivanex.activation.jinterpreter.JInterp", serverName, "-l", "LOW"));
        cmd.addAll(programArgs);
        // stdout and stderr both go to <serverName>.out in the work folder.
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(work.toFile()).redirectErrorStream(true)
            .redirectOutput(work.resolve(serverName + ".out").toFile());
        pb.environment().put("CSF_PASSWORD_FILE", ROOT.resolve("db/passwords").toString());
        return pb.start();
    }

    /**
     * Runs the statements in order over one connection; the first failure throws and skips the
     * rest.
     */
    static void sql(String... statements) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:oracle:thin:@localhost:" + DB_PORT + ":asap", "asap", "asap");
             Statement st = c.createStatement()) {
            for (String s : statements)
                st.execute(s);
        }
    }

    static void compile(Path source) {
        // Class files go to cartridges, the folder JINTERP_CLASSPATH names; the test class path is
        // passed so JProcessor resolves.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
            "-cp", System.getProperty("java.class.path"), "-d", cartridges.toString(), source.toString()));
    }

    /** The NE: answers each line "BUSY" with "ERR 42 busy", any other with "OK <line>". */
    static void serveNE() {
        // Accepts until accept throws, for instance when ne is closed, then ends the thread.
        while (true) {
            try {
                Socket s = ne.accept();
                // One thread per connection, so several devices can stay connected at once.
                new Thread(() -> answer(s)).start();
            } catch (Exception e) {
                return;
            }
        }
    }

    static void answer(Socket s) {
        try (Socket sock = s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
            // Auto-flush sends each answer as soon as println writes it.
            PrintWriter out = new PrintWriter(sock.getOutputStream(), true);
            for (String line; (line = in.readLine()) != null; )
                out.println(line.equals("BUSY") ? "ERR 42 busy" : "OK " + line);
        } catch (Exception e) {
        }
    }

    static String diag(String serverName) {
        // The file is log/<today as yyyyMMdd>/<server>.diag; a missing or unreadable file gives
        // "", so waitFor keeps polling.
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
        // Up to 300 checks 100 ms apart, about 30 s; the condition is checked once more for the
        // assert.
        for (int i = 0; i < 300 && !c.met(); i++)
            Thread.sleep(100);
        assertTrue(what, c.met());
    }

    /** A connection to a server that all requests of the tests share, as the order distributor keeps it. */
    static class Distributor {
        /**
         * One socket for all requests, read through a single DUInputStream, so each send must read
         * its reply before the next request goes out.
         */
        final Socket sock;
        final DUInputStream in;

        Distributor(int port) throws Exception {
            sock = new Socket("localhost", port);
            in = new DUInputStream(new BufferedInputStream(sock.getInputStream()));
        }

        CDU send(String... args) throws Exception {
            OutputStream out = new BufferedOutputStream(sock.getOutputStream());
            // Each request is encoded and flushed, then exactly one reply is decoded.
            request(args).encode(out);
            out.flush();
            return (CDU) in.decode();
        }
    }

    /** The request that the order distributor builds from these arguments. */
    static CDU request(String... args) {
        // Two empty slots are placed in front because buildRequest is given start index 2 and
        // reads the arguments from there.
        String[] all = new String[args.length + 2];
        System.arraycopy(args, 0, all, 2, args.length);
        return OrderDistributor.buildRequest(all, 2);
    }

    /** Sends one request to the base server over the shared connection. */
    static CDU send(String... args) throws Exception {
        if (od == null)
            od = new Distributor(PORT);
        return od.send(args);
    }

    /** Sends one request over a connection of its own to the server listening on port, as the order distributor does. */
    static CDU send(int port, String... args) throws Exception {
        // Unlike send(String...), this opens a connection per request through
        // OrderDistributor.send.
        return (CDU) OrderDistributor.send("localhost", port, request(args));
    }

    static CDU connectSocket(String device, boolean loopback) throws Exception {
        // Argument order: command, connection class, type, device, loopback "1" or "0", NE, two
        // NULLs, then c: parameters for the connection.
        return send("CONNECT", "com.brivanex.activation.jinterpreter.SocketConnection", "S", device, loopback ? "1" : "0",
            "NE1", "NULL", "NULL", "c:HOST_NAME=localhost", "c:PORT=" + ne.getLocalPort());
    }

    static CDU run(String className, String method, String device, String... orderParams) throws Exception {
        // DEVICE is always the first order parameter; callers' parameters follow it.
        List<String> args = new ArrayList<String>(Arrays.asList("RUN", className, method, "NE1", "NULL", "NULL", "DEVICE=" + device));
        args.addAll(Arrays.asList(orderParams));
        return send(args.toArray(new String[0]));
    }

    static String param(CDU reply, String name) {
        // Return parameters start at CDU 4; the value of the first one whose name matches is
        // returned, or null if none does.
        for (int i = 4; i < reply.size(); i++)
            if (reply.getCDU(i).data(1).equals(name))
                return reply.getCDU(i).data(2);
        return null;
    }

    static List<String> atoms(CDU cdu) {
        List<String> l = new ArrayList<String>();
        for (int i = 0; i < cdu.size(); i++)
            l.add(cdu.data(i));
        return l;
    }

}

package com.brivanex.activation.config;

import static org.junit.Assert.assertEquals;

import adminserver.AdminServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;

/**
 * Starts the application-server stand-in in this JVM, seeded from stubs/weblogic/domain.properties
 * (t3 on 47500, t3s on 47501), and runs the tools as their users do: a java process with the
 * flags or arguments, in a folder holding ASAPConfiguration.properties.
 */
public abstract class AdminServerTestBase {
    protected static final Path ROOT = Paths.get(System.getProperty("user.dir")).getParent();
    protected static final String URL = "t3://localhost:47500";
    protected static final String[] LOGIN = { "-c", URL, "-u", "weblogic", "-p", "welcome1" };
    protected static Path work;

    @BeforeClass
    public static void startAdminServer() throws Exception {
        AdminServer.start(ROOT.resolve("stubs/weblogic/domain.properties").toString());
        work = Files.createTempDirectory("wlsconfig");
        List<String> props = new ArrayList<String>();
        for (String db : new String[] { "ADMDB", "SARMDB", "CTRLDB", "NEPDB", "SRPDB" })
            props.addAll(Arrays.asList(db + "_USER=" + db.toLowerCase(), db + "_PASSWORD=pw", db + "_SERVER_NAME=dbhost:1521:ORCL"));
        Files.write(work.resolve("ASAPConfiguration.properties"), props);
    }

    /** Runs the main of a tool class with empty stdin; returns its output, after checking its exit code. */
    protected static String run(int exit, Class<?> tool, String... args) throws Exception {
        return run(exit, new String[0], tool, args);
    }

    protected static String run(int exit, String[] jvmArgs, Class<?> tool, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))));
        cmd.addAll(Arrays.asList(jvmArgs));
        cmd.add(tool.getName());
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(work.toFile()).redirectErrorStream(true)
            .redirectInput(new File("/dev/null")).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, exit, p.waitFor());
        return out;
    }

    protected static String[] flags(String... more) {
        List<String> l = new ArrayList<String>(Arrays.asList(LOGIN));
        l.addAll(Arrays.asList(more));
        return l.toArray(new String[0]);
    }
}

/*
 * Hosts the XML tasks and the upload task in Ant projects built from a generated build.xml, runs
 * one target per call, and checks files, log text and failures. The files are written once per
 * class into a temp directory. Every ant() call parses build.xml into a new Project but logs into
 * one shared buffer, so log checks see the output of all earlier runs. The prompt and substenv
 * targets write the same out.xml, which out() reads after each run. The last tests drive the task
 * classes directly.
 */
package org.apache.tools.ant.taskdefs.optional;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivanex.activation.info.EnvProperties;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.taskdefs.optional.xml.AbstractXMLTask;
import org.apache.tools.ant.taskdefs.optional.xml.SubsitutePromptTask;
import org.apache.tools.ant.taskdefs.optional.xml.SubstitutueEnvironmentVariableTask;
import org.apache.tools.ant.taskdefs.optional.xml.ui.vt100;
import org.junit.BeforeClass;
import org.junit.Test;

import upload.UploadServlet;

/** The XML and upload tasks, hosted by Ant from a build file that declares them with taskdef. */
public class AntTasksTest {
    static Path dir;
    /**
     * Shared across runs and never reset, so a message from any earlier target stays findable.
     */
    static ByteArrayOutputStream log = new ByteArrayOutputStream();

    @BeforeClass
    public static void buildFile() throws Exception {
        dir = Files.createTempDirectory("ant");
        // The schema wants a server with a string host and an int port, so bad.xml's non-numeric
        // port fails it.
        Files.write(dir.resolve("config.xsd"), Arrays.asList("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">",
            "<xs:element name=\"server\"><xs:complexType><xs:sequence><xs:element name=\"host\" type=\"xs:string\"/>",
            "<xs:element name=\"port\" type=\"xs:int\"/></xs:sequence></xs:complexType></xs:element></xs:schema>"));
        Files.write(dir.resolve("good.xml"), "<server><host>db1</host><port>1521</port></server>".getBytes());
        Files.write(dir.resolve("bad.xml"), "<server><host>db1</host><port>many</port></server>".getBytes());
        // %NAME placeholders take typed answers or the defaultValue attribute; %HOST appears twice
        // and \%X is a literal.
        Files.write(dir.resolve("prompt.xml"), ("<server><host defaultValue=\"localhost\">%HOST</host><port defaultValue=\"1521\">%PORT</port>"
            + "<again>%HOST</again><lit>\\%X</lit></server>").getBytes());
        // $NAME placeholders come from the environment, and the missing variable falls back to
        // defaultValue.
        Files.write(dir.resolve("env.xml"), "<server><home>$HOME</home><id defaultValue=\"none\">$NO_SUCH_VARIABLE</id></server>".getBytes());
        String d = dir + "/";
        // The taskdefs map element names to task classes; targets warn and invalid differ only in
        // failonerror, and the upload url lists two host:port pairs with the password taken from
        // the pw property.
        Files.write(dir.resolve("build.xml"), Arrays.asList("<project name=\"t\">",
            "<taskdef name=\"validatexml\" classname=\"org.apache.tools.ant.taskdefs.optional.xml.ValidateXMLTask\"/>",
            "<taskdef name=\"prompt\" classname=\"org.apache.tools.ant.taskdefs.optional.xml.SubsitutePromptTask\"/>",
            "<taskdef name=\"substenv\" classname=\"org.apache.tools.ant.taskdefs.optional.xml.SubstitutueEnvironmentVariableTask\"/>",
            "<taskdef name=\"uploadxml\" classname=\"org.apache.tools.ant.taskdefs.optional.net.uploadXMLTask\"/>",
            "<target name=\"valid\"><validatexml xmlfilename=\"" + d + "good.xml\" xmlschemafilename=\"" + d + "config.xsd\" failonerror=\"true\"/></target>",
            "<target name=\"warn\"><validatexml xmlfilename=\"" + d + "bad.xml\" xmlschemafilename=\"" + d + "config.xsd\"/></target>",
            "<target name=\"invalid\"><validatexml xmlfilename=\"" + d + "bad.xml\" xmlschemafilename=\"" + d + "config.xsd\" failonerror=\"true\"/></target>",
            "<target name=\"prompt\"><prompt xmlfilename=\"" + d + "prompt.xml\" newxmlfilename=\"" + d + "out.xml\"/></target>",
            "<target name=\"silent\"><prompt xmlfilename=\"" + d + "prompt.xml\" newxmlfilename=\"" + d + "out.xml\" silent=\"true\"/></target>",
            "<target name=\"env\"><substenv xmlfilename=\"" + d + "env.xml\" newxmlfilename=\"" + d + "out.xml\"/></target>",
            "<target name=\"upload\"><uploadxml xmlfilename=\"" + d + "good.xml\" url=\"127.0.0.1:47520,127.0.0.1:47521\""
                + " user=\"deployer\" password=\"${pw}\" failonerror=\"true\"/></target>",
            "</project>"));
    }

    /**
     * Properties are name-value pairs, set as user properties before the build file is parsed, so
     * ${pw} in the upload target expands.
     */
    static void ant(String target, String... properties) {
        Project project = new Project();
        DefaultLogger logger = new DefaultLogger();
        logger.setMessageOutputLevel(Project.MSG_INFO);
        logger.setOutputPrintStream(new PrintStream(log, true));
        logger.setErrorPrintStream(new PrintStream(log, true));
        project.addBuildListener(logger);
        project.init();
        for (int i = 0; i < properties.length; i += 2) {
            project.setUserProperty(properties[i], properties[i + 1]);
        }
        ProjectHelper.configureProject(project, dir.resolve("build.xml").toFile());
        // A failing target throws BuildException out of executeTarget to the test.
        project.executeTarget(target);
    }

    static String out() throws Exception {
        return new String(Files.readAllBytes(dir.resolve("out.xml"))).trim();
    }

    @Test
    public void validateXmlPassesAValidFileAndFailsOrWarnsOnAnInvalidOne() {
        ant("valid");
        // warn lacks failonerror, so a schema failure is logged as a warning instead of thrown.
        ant("warn");
        assertTrue(log.toString(), log.toString().contains("Warning! XML file: " + dir + "/bad.xml did not validate"));
        try {
            ant("invalid");
            fail();
        } catch (BuildException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("did not validate"));
        }
    }

    @Test
    public void promptFillsPlaceholdersFromAnswersOrDefaults() throws Exception {
        // Answers come from vt100's input in the order the placeholders are first met: db9 for
        // HOST, then 1600 for PORT; the prompt text goes to a discarded stream.
        vt100.setOutputStream(new PrintStream(new ByteArrayOutputStream()));
        vt100.setInputStream(new ByteArrayInputStream("db9\n1600\n".getBytes()));
        ant("prompt");
        // The second %HOST reuses the first answer, \%X becomes %X, and the output is re-indented
        // with four spaces.
        assertEquals("<server>\n    <host defaultValue=\"localhost\">db9</host>\n    <port defaultValue=\"1521\">1600</port>\n"
            + "    <again>db9</again>\n    <lit>%X</lit>\n</server>", out());
        // Silent mode asks nothing and takes each defaultValue.
        ant("silent");
        assertTrue(out(), out().contains("<host defaultValue=\"localhost\">localhost</host>\n    <port defaultValue=\"1521\">1521</port>"));
    }

    @Test
    public void substEnvFillsPlaceholdersFromTheEnvironment() throws Exception {
        // The shell environment is captured before the target runs; HOME is expected to come
        // through from it.
        new EnvProperties();
        ant("env");
        assertEquals("<server>\n    <home>" + System.getenv("HOME") + "</home>\n    <id defaultValue=\"none\">none</id>\n</server>", out());
    }

    @Test
    public void uploadXmlPutsTheFileToTheUploadServlet() throws Exception {
        new EnvProperties();
        EnvProperties.setProperty("ENV_ID", "env1");
        // Only the first url pair has a server listening; the default HTTPS socket factory is set
        // from the servlet's client context so the upload connects to it.
        HttpServer server = UploadServlet.start(47520, "deployer", "s3cret", dir.resolve("store").toFile());
        HttpsURLConnection.setDefaultSSLSocketFactory(UploadServlet.clientContext().getSocketFactory());
        try {
            ant("upload", "pw", "s3cret");
            // The stored copy must equal the source byte for byte.
            assertArrayEquals(Files.readAllBytes(dir.resolve("good.xml")), Files.readAllBytes(dir.resolve("store/good.xml")));
            try {
                ant("upload", "pw", "wrong");
                fail();
            } catch (BuildException e) {
                // A wrong password gives HTTP 401, carried in the BuildException message.
                assertTrue(e.getMessage(), e.getMessage().contains("401"));
            }
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void rootNameVarTakesNoDefaultAndTheOutputIsClosedOrItsFailureFails() throws Exception {
        new EnvProperties();
        SubsitutePromptTask prompt = new SubsitutePromptTask();
        prompt.setSilent(true);
        prompt.setNewXMLFileName(dir + "/out.xml");
        SubstitutueEnvironmentVariableTask env = new SubstitutueEnvironmentVariableTask();
        env.setNewXMLFileName(dir + "/out.xml");
        for (AbstractXMLTask task : new AbstractXMLTask[] {prompt, env}) {
            // The root attribute's placeholder has no defaultValue; with a silent prompt and a
            // missing variable, both tasks are expected to write an empty attribute.
            Files.write(dir.resolve("root.xml"), ("<server name=\"" + (task == prompt ? "%SRV" : "$NO_SUCH_VARIABLE") + "\"/>").getBytes());
            task.setProject(new Project());
            task.setXmlFileName(dir + "/root.xml");
            task.setFailOnError(true);
            task.execute();
            assertEquals("<server name=\"\"/>", out());
        }
        // /proc/self/fd lists this process's open descriptors on Linux; none may resolve to
        // out.xml, which shows both tasks closed their output.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(dir.resolve("out.xml").toRealPath().toString(), fd.getCanonicalPath());
        }
        // The directory no doesn't exist, so opening the output fails; with failOnError set, each
        // task must turn this into a BuildException that names FileNotFoundException.
        prompt.setNewXMLFileName(dir + "/no/out.xml");
        env.setNewXMLFileName(dir + "/no/out.xml");
        for (AbstractXMLTask task : new AbstractXMLTask[] {prompt, env}) {
            try {
                task.execute();
                fail();
            } catch (BuildException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("FileNotFoundException"));
            }
        }
    }

    @Test
    public void toggleEchoSendsWholeSequences() {
        ByteArrayOutputStream term = new ByteArrayOutputStream();
        vt100.setOutputStream(new PrintStream(term, true));
        // Two toggles are expected to write ESC[12l and then ESC[12h, each as a complete sequence.
        vt100.toggleEcho();
        vt100.toggleEcho();
        assertEquals("\u001B[12l\u001B[12h", term.toString());
    }
}

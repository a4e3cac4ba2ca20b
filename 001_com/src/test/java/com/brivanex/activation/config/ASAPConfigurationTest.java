/*
 * Drives the ASAP configuration tool as its users do, one java process per action, and reads its
 * printed output. Each test installs resources under its own system ID (S228, R1, W1Q), so the
 * tests do not share state in the application server. installCheckAddTargetUninstall and
 * racInstallOverT3s follow a fixed order of install, then check, then uninstall, then check again,
 * and the last check proves removal. The last test builds ASAPConfigMenu in this JVM to see how
 * its prompts read standard input.
 */
package com.brivanex.activation.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** Install, check, addAppTarget and uninstall of the ASAP resources on the stand-in. */
public class ASAPConfigurationTest extends AdminServerTestBase {

    @Test
    public void installCheckAddTargetUninstall() throws Exception {
        String out = run(0, ASAPConfiguration.class, flags("-a", "install", "-i", "S228", "-s", "AdminServer"));
        assertTrue(out, out.contains("configureDataSource(SARMDataSource) : jdbc:oracle:thin:@dbhost:1521:ORCL"));
        assertTrue(out, out.contains("Created JMS Module: S228.asap_jms_module, targeted to: AdminServer"));

        out = run(0, ASAPConfiguration.class, flags("-a", "check", "-i", "S228", "-s", "AdminServer"));
        assertTrue(out, out.contains("JMS queue S228.ErrorQueue exists."));
        assertTrue(out, out.contains("JDBC datasource S228.NEPDataSource userName is nepdb"));
        // The only resource that check may still report missing here is S228.RPCDataSource, so
        // removing that one sentence first makes any other "does not exist" fail the test.
        assertFalse(out, out.replace("S228.RPCDataSource does not exist.", "").contains("does not exist"));

        // An unknown application still exits with 0, so the failure shows only in the printed
        // message.
        out = run(0, ASAPConfiguration.class, flags("-a", "addAppTarget", "-i", "S228", "-s", "AdminServer", "-d", "nosuchapp"));
        assertTrue(out, out.contains("Unable to find application: nosuchapp"));
        out = run(0, ASAPConfiguration.class, flags("-a", "addAppTarget", "-i", "S228", "-s", "AdminServer", "-d", "SecurityServices"));
        assertTrue(out, out.contains("Successfully added target AdminServer to SecurityServices"));

        // The uninstall output is not checked, and the next check proves the resources are gone.
        run(0, ASAPConfiguration.class, flags("-a", "uninstall", "-i", "S228", "-s", "AdminServer"));
        out = run(0, ASAPConfiguration.class, flags("-a", "check", "-i", "S228", "-s", "AdminServer"));
        assertTrue(out, out.contains("JMS server S228.JMSServer does not exist."));
        assertTrue(out, out.contains("JDBC datasource S228.ADMDataSource does not exist."));
    }

    /** RAC member and multi data sources, over t3s with the trust store that ASAPSSLContext loads. */
    @Test
    public void racInstallOverT3s() throws Exception {
        // The file is written into the working folder of the tool process, so "-f rac.properties"
        // finds it there, and it lists two members as host:port:service.
        Files.write(work.resolve("rac.properties"), Arrays.asList("RAC_DB_CONN_STR=h1:1521:svc,h2:1521:svc"));
        String[] ssl = { "-Djavax.net.ssl.trustStore=" + ROOT.resolve("stubs/weblogic/target/adminserver.jks"),
            "-Djavax.net.ssl.trustStorePassword=changeit" };
        String[] login = { "-c", "t3s://localhost:47501", "-u", "weblogic", "-p", "welcome1", "-i", "R1", "-s", "AdminServer" };
        String out = run(0, ssl, ASAPConfiguration.class, concat(login, "-a", "install", "-f", "rac.properties"));
        // Each member gets its own data source, numbered from 1, and h2:1521:svc becomes the URL
        // form //h2:1521/svc.
        assertTrue(out, out.contains("configureDataSource(CTRLDataSource-2) : jdbc:oracle:thin:@//h2:1521/svc"));
        // The multi data source joins its members, prefixed with the system ID, in member order
        // and separated by commas.
        assertTrue(out, out.contains("DataSourceList = R1.CTRLDataSource-1,R1.CTRLDataSource-2"));

        // The uninstall takes the same member list with -r so it can find the numbered data
        // sources.
        run(0, ssl, ASAPConfiguration.class, concat(login, "-a", "uninstall", "-r", "h1:1521:svc,h2:1521:svc"));
        out = run(0, ssl, ASAPConfiguration.class, concat(login, "-a", "check"));
        assertTrue(out, out.contains("JDBC datasource R1.CTRLDataSource does not exist."));

        // Without the trust-store properties the t3s connection fails, and the tool exits with 1
        // and prints Main:Exception.
        out = run(1, ASAPConfiguration.class, concat(login, "-a", "check"));
        assertTrue(out, out.contains("Main:Exception"));
    }

    /**
     * Returns a new array holding a and then b, leaving both inputs as they were.
     */
    static String[] concat(String[] a, String... b) {
        String[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    @Test
    public void webServiceQueueBoundUnderJndiName() throws Exception {
        run(0, ASAPConfiguration.class, flags("-a", "install", "-i", "W1Q", "-s", "AdminServer"));
        ASAPConfiguration wls = new ASAPConfiguration(URL, "weblogic", "welcome1");
        wls.setSystemID("W1Q");
        // The queue is found by its module-qualified name, and its JNDIName attribute must equal
        // the name that buildJNDIName derives from the bare queue name.
        assertEquals(wls.buildJNDIName("WebServiceQueue"), wls.getDomainRuntimeServiceConnection()
            .getAttribute(wls.getJMSQueueDestinationMBean("W1Q.WebServiceQueue"), "JNDIName"));
        wls.close();
    }

    /** Answers piped together go one a line to their prompts; at the end of input a missing value stops the prompts. */
    @Test(timeout = 10000)
    public void promptsReadPipedAnswersAndStopAtEnd() throws Exception {
        // The input is replaced in this JVM, not in a child process, so ASAPConfigMenu reads the
        // two lines as answers: first the URL, then the environment ID.
        System.setIn(new ByteArrayInputStream((URL + "\nS228\n").getBytes()));
        ASAPConfigMenu menu = new ASAPConfigMenu(new String[] { "-a", "check", "-u", "weblogic", "-p", "welcome1" });
        assertTrue(menu.checkParameters());
        assertEquals(URL + " S228", menu.getWLS_url() + " " + menu.getEnvId());
        // The input is already used up, so the URL prompt gets no value and checkParameters
        // returns false; the timeout catches a prompt that would block instead.
        assertFalse(new ASAPConfigMenu(new String[] { "-a", "check" }).checkParameters());
    }
}

/*
 * Runs the info tools in-process against temporary files and a control database, and checks what
 * they print, return or write. A temp directory made once per class holds a tnsnames.ora alias
 * file. environment() rewrites env.xml there and reloads EnvProperties from it, so each test that
 * reads settings calls it first and sees only the pairs it passed. secuRows() resets the security
 * table before the password tests, and out() captures standard output around a tool's main or
 * method. All tests share the static directory and the global EnvProperties state.
 */
package com.brivanex.activation.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivanex.activation.TestDatabase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The information tools, run in-process through their own classes and mains. */
public class InfoToolsTest {
    /**
     * Port of the local database; it is also written into the asap alias, so host lookups and JDBC
     * URLs reach the same server.
     */
    static final int DB_PORT = TestDatabase.PORT;
    static Path dir;

    @BeforeClass
    public static void files() throws Exception {
        dir = Files.createTempDirectory("info");
        // The alias file lives under network/admin, so passing this directory as ORACLE_HOME lets
        // the lookups find it.
        Files.createDirectories(dir.resolve("network/admin"));
        // The file opens with a comment line and an OTHER entry, so a lookup of asap must skip to
        // the second alias; Host and Port are written in mixed case.
        Files.write(dir.resolve("network/admin/tnsnames.ora"), Arrays.asList("# aliases",
            "OTHER =", "  (DESCRIPTION = (ADDRESS = (PROTOCOL = TCP)(Host=10.0.0.9)(Port=1)))", "",
            "asap =", "  (DESCRIPTION = (ADDRESS = (PROTOCOL = TCP)(Host=127.0.0.1)(Port=" + DB_PORT + "))"));
    }

    /** Loads the given settings the way a site's environment XML file gives them. */
    static void environment(String... nameValues) throws Exception {
        // The inline DTD declares the env elements and fixes the namespace attribute, so the
        // document needs no external schema.
        StringBuilder xml = new StringBuilder("<!DOCTYPE env:environment [<!ELEMENT env:environment (env:property*)>"
            + "<!ATTLIST env:environment xmlns:env CDATA #FIXED 'urn:asap-env'><!ELEMENT env:property (env:name, env:value)>"
            + "<!ELEMENT env:name (#PCDATA)><!ELEMENT env:value (#PCDATA)>]><env:environment xmlns:env=\"urn:asap-env\">");
        // Pairs are name then value, and an odd count throws ArrayIndexOutOfBoundsException on the
        // last name; names and values go in unescaped, so they must hold no XML markup characters.
        for (int i = 0; i < nameValues.length; i += 2) {
            xml.append("<env:property><env:name>").append(nameValues[i]).append("</env:name><env:value>")
                .append(nameValues[i + 1]).append("</env:value></env:property>");
        }
        // Every call overwrites the same env.xml, so settings from an earlier call don't carry
        // over through the file.
        Path file = dir.resolve("env.xml");
        Files.write(file, xml.append("</env:environment>").toString().getBytes());
        // After this reload a key missing from the file reads as null, as the first test shows for
        // HOME even though the shell environment was captured before.
        EnvProperties.initializeWith(file.toString());
        // Built after every load; the host and port test reads DatabaseHostInfo's static values
        // only after this call.
        new DatabaseHostInfo();
    }

    /** The control database with three role passwords in tbl_classA_secu. */
    static void secuRows() throws Exception {
        // The database is started before connecting; the connection and statement close when the
        // block ends.
        TestDatabase.start();
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:" + DB_PORT + "/asap", "asap", "asap");
             Statement st = c.createStatement()) {
            // Deleting first keeps exactly three rows however many times the tests call this.
            st.execute("delete from tbl_classA_secu");
            // One name-value row for each role user that the security test configures.
            st.execute("insert into tbl_classA_secu values ('asap', 'ctrlpw'), ('sarm1', 'sarmpw'), ('adm1', 'admpw')");
        }
    }

    /**
     * Swaps a buffer in for System.out while r runs and restores the old stream in finally, so a
     * tool that throws still leaves standard output in place; the exception then propagates and no
     * text is returned.
     */
    static String out(ThrowingRunnable r) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            r.run();
        } finally {
            System.setOut(old);
        }
        return buf.toString();
    }

    /**
     * Lets the lambdas passed to out() throw checked exceptions, which Runnable.run cannot.
     */
    interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void envPropertiesCapturesTheShellEnvironmentOrReadsAnXmlFile() throws Exception {
        // Captures the shell environment before main prints it as NAME = value lines.
        new EnvProperties();
        String printed = out(() -> EnvProperties.main(new String[0]));
        assertTrue(printed, printed.contains("HOME = " + System.getenv("HOME")));
        // When CTRL_USER is unset, the printed control user is expected to be abc.
        assertTrue(printed, printed.contains("Control User = " + System.getenv().getOrDefault("CTRL_USER", "abc")));

        // Switches to XML settings; RDBMS_TYPE and DSQUERY come back through dbType() and
        // dsQuery().
        environment("RDBMS_TYPE", "ORACLE", "DSQUERY", "asap");
        assertEquals("ORACLE", EnvProperties.dbType());
        assertEquals("asap", EnvProperties.dsQuery());
        assertEquals(null, EnvProperties.getProperty("HOME"));
    }

    @Test
    public void databaseHostInfoTakesHostAndPortOfTheDsqueryEntry() throws Exception {
        // DSQUERY names the alias asap; with ORACLE_HOME set to the temp directory, the lookup
        // reads the alias file, passes over OTHER and takes the Host and Port of the asap entry.
        environment("DSQUERY", "asap", "ORACLE_HOME", dir.toString());
        assertEquals("127.0.0.1", DatabaseHostInfo.dbHost());
        assertEquals(String.valueOf(DB_PORT), DatabaseHostInfo.dbPort());
    }

    @Test
    public void asapSecurityInfoReadsRolePasswordsFromTheControlDatabase() throws Exception {
        // Rows first, then settings naming the three role users; main("asap") is expected to print
        // one role, tab, user, comma, tab, password line per role, with ADM_USER reported under
        // AIMS.
        secuRows();
        environment("RDBMS_TYPE", "ORACLE", "DSQUERY", "asap", "ORACLE_HOME", dir.toString(),
            "CTRL_USER", "asap", "SARM_USER", "sarm1", "ADM_USER", "adm1");
        String printed = out(() -> AsapSecurityInfo.main(new String[] {"asap"}));
        assertTrue(printed, printed.contains("CTRL:\tasap,\tctrlpw"));
        assertTrue(printed, printed.contains("SARM:\tsarm1,\tsarmpw"));
        assertTrue(printed, printed.contains("AIMS:\tadm1,\tadmpw"));

        // A control user that has no row makes init return false instead of throwing.
        environment("RDBMS_TYPE", "ORACLE", "DSQUERY", "asap", "ORACLE_HOME", dir.toString(), "CTRL_USER", "nosuchlogin");
        assertFalse(AsapSecurityInfo.init("asap"));
    }

    @Test
    public void oracleTnsPingInfoPrintsHostAndPort() throws Exception {
        Path file = dir.resolve("tnsping.out");
        // Host and port sit inside an ADDRESS clause with spaces around the equals signs, and they
        // are printed separated by one space.
        Files.write(file, Arrays.asList("TNS Ping Utility", "", "Used parameter files:",
            "Attempting to contact (DESCRIPTION = (ADDRESS = (PROTOCOL = TCP)(HOST = db1.example)(PORT = 1521)))", "OK (0 msec)"));
        assertEquals("db1.example 1521", out(() -> new OracleTNSPingInfo(file.toString()).displayHostPort()).trim());
        // A lowercase host key is still found, but the expected output shows that a PORT on the
        // following line is not picked up, so the port prints as (none).
        Files.write(file, Arrays.asList("(ADDRESS=(host=db2)", "(PORT=1522))"));
        assertEquals("db2 (none)", out(() -> new OracleTNSPingInfo(file.toString()).displayHostPort()).trim());
    }

    @Test
    public void sybaseInterfaceInfoExportsXmlAndEditsTheFile() throws Exception {
        Path file = dir.resolve("interfaces");
        // The entries name the local host name, and CTRLSRV's XML is expected to give it the
        // hostname type.
        String host = InetAddress.getLocalHost().getHostName();
        // Covers a header comment, a server line with trailing text, tcp master and query lines, a
        // tli line whose hex address is expected to export as an IPaddress host and port, an
        // hafailover line and a trailing comment.
        Files.write(file, Arrays.asList("## header", "CTRLSRV control server", "\tmaster tcp ether " + host + " 47521",
            "\tquery tcp ether " + host + " 47521", "SARMSRV", "\tmaster tli tcp /dev/tcp \\x00021388c0a80a050000000000000000",
            "\thafailover CTRLSRV", "# after sarm"));
        SybaseInterfaceInfo info = new SybaseInterfaceInfo(file.toString());
        info.exportToFileInXML(dir.resolve("if.xml").toString(), false);
        String xml = new String(Files.readAllBytes(dir.resolve("if.xml")));
        assertTrue(xml, xml.contains("<SERVER>CTRLSRV</SERVER>\n\t<HOST_INFO_TYPE>hostname</HOST_INFO_TYPE>\n\t<HOST>" + host + "</HOST>\n\t<PORT>47521</PORT>"));
        assertTrue(xml, xml.contains("<SERVER>SARMSRV</SERVER>\n\t<HOST_INFO_TYPE>IPaddress</HOST_INFO_TYPE>\n\t<HOST>192.168.10.5</HOST>\n\t<PORT>5000</PORT>"));
        // containPort matches a port number taken from the tcp lines.
        assertTrue(info.containPort(47521));

        // Adding, deleting and then update() write the edited entries back to the same file; a
        // fresh reader then finds NEPSRV's port and no CTRLSRV.
        info.addServerEntry("NEPSRV", host, "47522");
        info.deleteServerEntry("CTRLSRV");
        info.update();
        SybaseInterfaceInfo again = new SybaseInterfaceInfo(file.toString());
        assertFalse(again.containServer("CTRLSRV"));
        assertTrue(again.containServer("SARMSRV") && again.containPort(47522));
        String text = new String(Files.readAllBytes(file));
        // The new entry stands where CTRLSRV was, after the header and a blank line, with master
        // and query lines built from the given host and port.
        assertTrue(text, text.startsWith("## header\n\nNEPSRV\n\tmaster tcp ether " + host + " 47522\n\tquery tcp ether " + host + " 47522\nSARMSRV"));
        // The hafailover line still names CTRLSRV after the delete, and a blank line comes before
        // the trailing comment.
        assertTrue(text, text.contains("\thafailover CTRLSRV\n\n# after sarm"));
    }

    @Test
    public void asapExportUtilTransformsAFileAndExportsRowsThroughItsPools() throws Exception {
        // With three arguments, main transforms the input file through the stylesheet into the
        // output file; the text output method gives name=port; for each server.
        Path in = dir.resolve("in.xml"), xsl = dir.resolve("list.xsl"), out = dir.resolve("out.txt");
        Files.write(in, "<servers><server name=\"CTRLSRV\" port=\"47521\"/><server name=\"SARMSRV\" port=\"5000\"/></servers>".getBytes());
        Files.write(xsl, Arrays.asList("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">",
            "<xsl:output method=\"text\"/><xsl:template match=\"/\"><xsl:for-each select=\"servers/server\">",
            "<xsl:value-of select=\"@name\"/>=<xsl:value-of select=\"@port\"/>;</xsl:for-each></xsl:template></xsl:stylesheet>"));
        AsapExportUtil.main(new String[] {xsl.toString(), out.toString(), in.toString()});
        assertEquals("CTRLSRV=47521;SARMSRV=5000;", new String(Files.readAllBytes(out)).trim());

        // Five arguments instead give a JDBC driver class, a pool name and a URL; the stylesheet
        // opens that pool by the name ctrldb through the Xalan SQL extension and writes one USER
        // element per row, ordered by name.
        secuRows();
        Files.write(xsl, Arrays.asList("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"",
            " xmlns:sql=\"http://xml.apache.org/xalan/sql\" extension-element-prefixes=\"sql\"><xsl:template match=\"/\">",
            "<xsl:variable name=\"db\" select=\"sql:new('ctrldb')\"/><xsl:value-of select=\"sql:disableStreamingMode($db)\"/>",
            "<SECU><xsl:for-each select=\"sql:query($db, 'select name, value from tbl_classA_secu order by name')/sql/row-set/row\">",
            "<USER name=\"{col[1]}\"><xsl:value-of select=\"col[2]\"/></USER></xsl:for-each></SECU>",
            "<xsl:value-of select=\"sql:close($db)\"/></xsl:template></xsl:stylesheet>"));
        AsapExportUtil.main(new String[] {xsl.toString(), out.toString(), "oracle.jdbc.driver.OracleDriver",
            "ctrldb", "jdbc:oracle:thin:asap/asap@localhost:" + DB_PORT + ":asap"});
        // Rows come out in name order, adm1, asap, sarm1, each as a USER element holding the value
        // column.
        assertTrue(new String(Files.readAllBytes(out)).contains("<SECU><USER name=\"adm1\">admpw</USER><USER name=\"asap\">ctrlpw</USER><USER name=\"sarm1\">sarmpw</USER></SECU>"));
    }

    @Test
    public void envPropertiesCaptureTakesAUserNameWithASpace() throws Exception {
        String user = System.getProperty("user.name");
        // A user name containing a space; it is restored in finally so later tests see the real
        // name.
        System.setProperty("user.name", user + " x");
        try {
            new EnvProperties();
            // The capture still yields HOME unchanged.
            assertEquals(System.getenv("HOME"), EnvProperties.getProperty("HOME"));
        } finally {
            System.setProperty("user.name", user);
        }
    }

    @Test
    public void sybaseInterfaceInfoReportsAMissingFileAndAFailedWrite() throws Exception {
        try {
            // A missing file makes the constructor throw IOException to the caller.
            new SybaseInterfaceInfo(dir.resolve("nosuch").toString());
            fail();
        } catch (IOException e) {
            // reaches the caller
        }
        Path file = dir.resolve("interfaces.full");
        Files.write(file, Arrays.asList("CTRLSRV", "\tquery tcp ether localhost 47521"));
        try {
            // On Linux every write to /dev/full fails for lack of space, so writeToFile is
            // expected to raise IOException instead of returning.
            new SybaseInterfaceInfo(file.toString()).writeToFile("/dev/full", false);
            fail();
        } catch (IOException e) {
            // the disk is full
        }
    }
}

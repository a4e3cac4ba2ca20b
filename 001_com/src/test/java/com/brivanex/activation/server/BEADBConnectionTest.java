/*
 * Points the deployments system property at a temporary file that defines a JDBC pool and binds
 * one data source to it. BEADBConnection is then built from a map of logical names to JNDI names.
 * getDBConnection looks up the logical name in that map and then the JNDI name, and the tests
 * cover three cases: a working name, a name missing from the map, and a name mapped to a data
 * source that is not bound.
 */
package com.brivanex.activation.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivanex.activation.TestDatabase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;

import javax.naming.NameNotFoundException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Connections from data sources bound in the application-server stand-in's JNDI. */
public class BEADBConnectionTest {
    static final int DB_PORT = TestDatabase.PORT;

    @BeforeClass
    public static void deploy() throws Exception {
        TestDatabase.start();
        Path deployments = Files.createTempFile("deployments", ".properties");
        // A pool line gives the URL, user and password; a datasource line binds a JNDI name to a
        // pool.
        Files.write(deployments, Arrays.asList(
            "pool.sarmPool = jdbc:oracle:thin:@localhost:" + DB_PORT + ":asap asap asap",
            "datasource.S.SARMDataSource = sarmPool"));
        System.setProperty("weblogic.deployments", deployments.toString());
        HashMap<String, String> props = new HashMap<String, String>();
        props.put("INITIAL_CONTEXT_FACTORY", "weblogic.jndi.WLInitialContextFactory");
        props.put("SARM", "S.SARMDataSource");
        props.put("NEP", "S.NEPDataSource");
        // Built only after the property is set; the tests then call getDBConnection statically.
        new BEADBConnection(props);
    }

    @AfterClass
    public static void undeploy() {
        // Cleared so that later test classes don't pick up this file.
        System.clearProperty("weblogic.deployments");
    }

    @Test
    public void connectionFromTheDataSourceTheMapNames() throws Exception {
        try (Connection c = BEADBConnection.getDBConnection("SARM");
             ResultSet rs = c.createStatement().executeQuery("select current_user")) {
            assertTrue(rs.next());
            // The user given in the pool line.
            assertEquals("asap", rs.getString(1));
        }
    }

    @Test
    public void unknownNamesGiveSQLException() {
        try {
            // CTRL has no map entry, which gives SQLException with the message checked below.
            BEADBConnection.getDBConnection("CTRL");
            fail();
        } catch (SQLException e) {
            assertEquals("JNDI name for DATASOURCE[CTRL] not provided.", e.getMessage());
        }
        try {
            // NEP is mapped, but nothing binds S.NEPDataSource, so the failure's cause is the JNDI
            // NameNotFoundException.
            BEADBConnection.getDBConnection("NEP");
            fail();
        } catch (SQLException e) {
            assertTrue(e.getCause() instanceof NameNotFoundException);
        }
    }
}

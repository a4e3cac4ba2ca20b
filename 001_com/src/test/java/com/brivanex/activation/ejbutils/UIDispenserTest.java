/*
 * Gets IDs from UIDispenser, which looks up the UIDHighKeyGenerator bean by JNDI name and turns
 * each number into text with FORMAT. The bean is deployed from a properties file and takes its
 * high keys from tbl_uniqueid in the PostgreSQL database. Each high key gives 1000 IDs, high×1000
 * up to high×1000+999, before the next key is taken. The tests for failure check what the cause of
 * UIDispenserException is: a name that is not bound, or a failure in the database.
 */
package com.brivanex.activation.ejbutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivanex.activation.TestDatabase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.Arrays;

import javax.naming.Context;
import javax.naming.NameNotFoundException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * IDs from UIDispenser with the UIDHighKeyGenerator bean deployed in the application-server
 * stand-in, its pool on the PostgreSQL database.
 */
public class UIDispenserTest {
    static final int DB_PORT = TestDatabase.PORT;
    /**
     * The pattern # prints the number with no grouping separators, so 42000 becomes ORD42000.
     */
    static final MessageFormat FORMAT = new MessageFormat("ORD{0,number,#}");

    @BeforeClass
    public static void deploy() throws Exception {
        TestDatabase.start();
        // The pool line gives URL, user and password; the ejb line gives the home and bean class;
        // the env lines name the pool and the ORDER key type.
        Path deployments = Files.createTempFile("deployments", ".properties");
        Files.write(deployments, Arrays.asList(
            "pool.asapPool = jdbc:oracle:thin:@localhost:" + DB_PORT + ":asap asap asap",
            "ejb.UIDHighKeyGenerator = " + UIDHighKeyGeneratorHome.class.getName() + " " + UIDHighKeyGeneratorBean.class.getName(),
            "ejb.UIDHighKeyGenerator.env.DB-Connection = asapPool",
            "ejb.UIDHighKeyGenerator.env.UnidType = ORDER"));
        // Both properties are set for the whole JVM, so every test in the class sees the
        // deployment, and undeploy clears them.
        System.setProperty("weblogic.deployments", deployments.toString());
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "weblogic.jndi.WLInitialContextFactory");
    }

    @AfterClass
    public static void undeploy() {
        System.clearProperty("weblogic.deployments");
        System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
    }

    /**
     * Goes straight to PostgreSQL, not through the bean, to set up or break the table.
     */
    static void sql(String... statements) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:" + DB_PORT + "/asap", "asap", "asap");
             Statement s = c.createStatement()) {
            for (String q : statements)
                s.execute(q);
        }
    }

    @Test
    public void idsRunThroughTheLowKeysThenTakeANewHighKey() throws Exception {
        // The ORDER row starts at high key 42, whatever earlier runs left in the table.
        sql("delete from tbl_uniqueid", "insert into tbl_uniqueid values ('ORDER', 42)");
        UIDispenser dispenser = new UIDispenser(UIDHighKeyGeneratorHome.LOCAL_JNDI_NAME, FORMAT);
        // The first ID uses low key 0: 42×1000+0 = 42000.
        assertEquals("ORD42000", dispenser.getNextID());
        // The loop makes 998 more calls, using low keys 1 to 998.
        for (int i = 1; i < 999; i++)
            dispenser.getNextID();
        assertEquals("ORD42999", dispenser.getNextID());
        // After low key 999 the dispenser takes a new high key, 43, and starts again at 43000.
        assertEquals("ORD43000", dispenser.getNextID());
    }

    @Test
    public void unboundNameGivesUIDispenserException() {
        try {
            // The name is not bound, so the lookup fails and the cause is NameNotFoundException.
            new UIDispenser("NoSuchGenerator", FORMAT).getNextID();
            fail();
        } catch (UIDispenserException e) {
            assertTrue(e.getCause() instanceof NameNotFoundException);
        }
    }

    @Test
    public void databaseFailureGivesNoId() throws Exception {
        // With the table renamed, the bean's database call fails, and the EJBException becomes the
        // cause.
        sql("alter table tbl_uniqueid rename to tbl_uniqueid_away");
        try {
            new UIDispenser(UIDHighKeyGeneratorHome.LOCAL_JNDI_NAME, FORMAT).getNextID();
            fail();
        } catch (UIDispenserException e) {
            assertTrue(e.getCause() instanceof javax.ejb.EJBException);
        } finally {
            // The table gets its name back even when an assertion fails, so the other tests still
            // find tbl_uniqueid.
            sql("alter table tbl_uniqueid_away rename to tbl_uniqueid");
        }
    }
}

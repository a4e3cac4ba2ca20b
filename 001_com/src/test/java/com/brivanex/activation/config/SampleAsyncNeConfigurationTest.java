/*
 * Checks that the sample asynchronous NE tool configures, queries and unconfigures its resources
 * under system NE3. It does not need an ASAP install first.
 */
package com.brivanex.activation.config;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Data source, store, JMS server, module, queue and factory of the sample asynchronous NE. */
public class SampleAsyncNeConfigurationTest extends AdminServerTestBase {

    /**
     * The arguments are positional: action, URL, user, password, server, system ID, queue,
     * factory, data source, database host:port:SID, database user and password.
     */
    static String run(String action) throws Exception {
        return run(0, SampleAsyncNeConfiguration.class, action, URL, "weblogic", "welcome1", "AdminServer", "NE3",
            "NeQueue", "NeFactory", "NeDS", "dbhost:1521:ORCL", "ne", "pw");
    }

    @Test
    public void configureQueryUnconfigure() throws Exception {
        String out = run("configure");
        assertTrue(out, out.contains("NeFactory created successfully."));
        out = run("query");
        assertTrue(out, out.contains("JMS Queue NeQueue exists."));
        assertTrue(out, out.contains("JDBC datasource NeDS exists."));
        // The query after removal exits with 0 and reports both the JMS module and the data source
        // as missing.
        run("unconfigure");
        out = run("query");
        assertTrue(out, out.contains("JMS Module NE3.jms_module does not exist."));
        assertTrue(out, out.contains("JDBC datasource NeDS does not exist."));
    }
}

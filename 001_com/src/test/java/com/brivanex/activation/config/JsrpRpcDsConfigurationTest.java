/*
 * Checks that JsrpRpcDsConfiguration adds, checks and removes the RPC data source of system W4.
 * ASAPConfiguration is run first and is then used again to see the new data source from outside.
 */
package com.brivanex.activation.config;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The RPC data source beside the SARM data source of an ASAP install. */
public class JsrpRpcDsConfigurationTest extends AdminServerTestBase {

    /**
     * This hides the inherited run(String...) for a single action; here -s takes SARMDB instead of
     * a server name, -m takes the host and -l the port.
     */
    static String run(String action) throws Exception {
        return run(0, JsrpRpcDsConfiguration.class, flags("-a", action, "-i", "W4", "-s", "SARMDB", "-m", "sybhost", "-l", "4100"));
    }

    @Test
    public void installCheckUninstall() throws Exception {
        // The ASAP install must come first, because the RPC data source goes beside the resources
        // it creates.
        run(0, ASAPConfiguration.class, flags("-a", "install", "-i", "W4", "-s", "AdminServer"));
        assertTrue(run("install").contains("RPC datasource created successfully."));
        String out = run(0, ASAPConfiguration.class, flags("-a", "check", "-i", "W4", "-s", "AdminServer"));
        // The general check of ASAPConfiguration also sees W4.RPCDataSource and prints its full
        // JNDI name.
        assertTrue(out, out.contains("JDBC datasource W4.RPCDataSource JNDI is System.W4.ApplicationType.ServiceActivation.Application.1-0;7-3;ASAP.Comp.RPCDataSource"));
        assertTrue(run("check").contains("RPC datasource check completed successfully."));
        assertTrue(run("uninstall").contains("RPC datasource deleted successfully."));
        // A failed check still exits with 0, because the helper asserts 0, so only the message
        // shows the data source is gone.
        assertTrue(run("check").contains("RPC datasource check failed."));
    }
}

/*
 * Checks that SRTConfiguration adds, queries and removes the SRT queues of system W2. The tool
 * takes positional arguments: action, URL, user, password, server and system ID. It needs the JMS
 * server that the ASAP install creates.
 */
package com.brivanex.activation.config;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The SRT queues in the JMS module of an ASAP install. */
public class SRTConfigurationTest extends AdminServerTestBase {

    @Test
    public void configureQueryUnconfigure() throws Exception {
        // Before the install there is no W2.JMSServer, so the query exits with 1.
        String out = run(1, SRTConfiguration.class, "query", URL, "weblogic", "welcome1", "AdminServer", "W2");
        assertTrue(out, out.contains("JMS Server W2.JMSServer does not exist."));

        // This install creates W2.JMSServer and the module that the SRT queues go into.
        run(0, ASAPConfiguration.class, flags("-a", "install", "-i", "W2", "-s", "AdminServer"));
        out = run(0, SRTConfiguration.class, "configure", URL, "weblogic", "welcome1", "AdminServer", "W2");
        assertTrue(out, out.contains("SRT.JSRPResponseQueue created successfully."));
        out = run(0, SRTConfiguration.class, "query", URL, "weblogic", "welcome1", "AdminServer", "W2");
        assertTrue(out, out.contains("SRT.EventErrorQueue exists."));
        // After the unconfigure, the query still exits with 0 but reports the queues as missing.
        run(0, SRTConfiguration.class, "unconfigure", URL, "weblogic", "welcome1", "AdminServer", "W2");
        out = run(0, SRTConfiguration.class, "query", URL, "weblogic", "welcome1", "AdminServer", "W2");
        assertTrue(out, out.contains("SRT.EventErrorQueue does not exist."));
    }
}

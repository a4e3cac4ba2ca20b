package com.brivanex.activation.util;

import static org.junit.Assert.assertTrue;

import com.brivanex.activation.config.ASAPConfiguration;

import org.junit.Test;

/** W5: CleanJMS deletes the persistent messages that the stand-in's seed holds in the S228 queues. */
public class CleanJMSTest extends com.brivanex.activation.config.AdminServerTestBase {

    @Test
    public void deletesPersistentMessages() throws Exception {
        run(0, ASAPConfiguration.class, flags("-a", "install", "-i", "S228", "-s", "AdminServer"));
        String out = run(0, CleanJMS.class, "weblogic", "welcome1", URL, "S228", "AdminServer");
        assertTrue(out, out.contains("Runtime Queue[S228.asap_jms_module!S228.MessageQueue] *** 2 *** messages deleted from it."));
        assertTrue(out, out.contains("Runtime Error Queue[S228.asap_jms_module!S228.ErrorQueue] *** 1 *** messages deleted from it."));
        out = run(1, CleanJMS.class, "weblogic", "welcome1", URL, "S229", "AdminServer");
        assertTrue(out, out.contains("ERROR: The JMS runtime server S229.JMSServer is null..."));
        run(0, ASAPConfiguration.class, flags("-a", "uninstall", "-i", "S228", "-s", "AdminServer"));
    }
}

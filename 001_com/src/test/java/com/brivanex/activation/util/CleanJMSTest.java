/*
 * Runs ASAPConfiguration and CleanJMS through the base class's run, which takes a leading number,
 * then the class and its arguments, and returns the printed text. The S229 error run passes 1,
 * while every other run passes 0. CleanJMS takes a user, password, server URL, instance name and a
 * server or cluster name.
 */
package com.brivanex.activation.util;

import static org.junit.Assert.assertTrue;

import com.brivanex.activation.config.ASAPConfiguration;

import org.junit.Test;

/** CleanJMS deletes the persistent messages that the stand-in's seed holds in the S228 queues, on one server or on each cluster member. */
public class CleanJMSTest extends com.brivanex.activation.config.AdminServerTestBase {

    @Test
    public void deletesPersistentMessages() throws Exception {
        // S228 is installed on AdminServer first; the uninstall at the end removes it again.
        run(0, ASAPConfiguration.class, flags("-a", "install", "-i", "S228", "-s", "AdminServer"));
        String out = run(0, CleanJMS.class, "weblogic", "welcome1", URL, "S228", "AdminServer");
        assertTrue(out, out.contains("Runtime Queue[S228.asap_jms_module!S228.MessageQueue] *** 2 *** messages deleted from it."));
        assertTrue(out, out.contains("Runtime Error Queue[S228.asap_jms_module!S228.ErrorQueue] *** 1 *** messages deleted from it."));
        // S229 was never installed, so its JMS server runtime is null and the run reports an
        // error.
        out = run(1, CleanJMS.class, "weblogic", "welcome1", URL, "S229", "AdminServer");
        assertTrue(out, out.contains("ERROR: The JMS runtime server S229.JMSServer is null..."));
        run(0, ASAPConfiguration.class, flags("-a", "uninstall", "-i", "S228", "-s", "AdminServer"));
    }

    @Test
    public void deletesPersistentMessagesOfEveryClusterMember() throws Exception {
        String out = run(0, CleanJMS.class, "weblogic", "welcome1", URL, "S228", "asap_cluster");
        assertTrue(out, out.contains("asap_cluster is a cluster."));
        // Queue, member and the expected count for each: 2 and 1 on the first member, 1 and 3 on
        // the second.
        String[][] deleted = { { "MessageQueue", "ManagedServer1", "2" }, { "ErrorQueue", "ManagedServer1", "1" },
            { "MessageQueue", "ManagedServer2", "1" }, { "ErrorQueue", "ManagedServer2", "3" } };
        for (String[] d : deleted) {
            String queue = "S228." + d[0] + "@S228.JMSServer_" + d[1];
            assertTrue(out, out.contains("Queue[" + queue + "] *** " + d[2] + " *** messages deleted from it."));
            assertTrue(out, out.contains("Resuming consuption on the queue " + queue + "..."));
        }
        out = run(0, CleanJMS.class, "weblogic", "welcome1", URL, "S228", "asap_cluster");
        // The second run finds the queues empty; splitting on the zero-count text into 5 pieces
        // means four zero-count lines, one per queue.
        assertTrue(out, out.split("\\*\\*\\* 0 \\*\\*\\* messages deleted").length == 5);
    }
}

/*
 * Command-line tool that checks, creates or removes five SRT JMS queues on a WebLogic server
 * through ASAPConfiguration. main requires exactly six arguments, connects and initializes the
 * shared asapWLBean, and confirms that the named server, the environment's JMS server and its JMS
 * module exist, exiting with status 1 on any failure. By action it then creates the queues in an
 * edit session, removes them in an edit session, or reports whether each exists at runtime; any
 * other action prints usage. Both editing actions acquire the lock, make the changes, call
 * saveAndActivate, and release the lock in finally when no exit intervenes.
 */
package com.brivanex.activation.config;

import javax.management.ObjectName;

/**
 * WebLogic resource configuration for ASAP SRT
 * 
**/

public class SRTConfiguration {

    /**
     * Set once in main before any action; the two static helpers do not use it.
     */
    private static ASAPConfiguration asapWLBean;

    /**
     * Printed when the argument count is not six or the action is not recognised.
     */
    private final static String usage = "    Name : SRTConfiguration \n" +
                                        "    Description : This class file configures, unconfigures and queries Weblogic server \n" +
                                        "                  for resources needed for SRT. \n" +
                                        "    Invocation  : java -cp $ASAP_BASE/lib/asaplibcommon.jar:$ASAP_BASE/lib/weblogic.jar \n" +
                                        "                  com.brivanex.activation.config.SRTConfiguration \n" +
                                        "                  <configure|unconfigure|query> <wls_url> <wls_user> <wls_password> \n" +
                                        "                  <wls_server> <asap_envid> \n" +
                                        "    Example invocation: \n" +
                                        "                  java -cp $ASAP_BASE/lib/asaplibcommon.jar:$ASAP_BASE/lib/weblogic.jar \n" +
                                        "                  com.brivanex.activation.config.SRTConfiguration \n" +
                                        "                  query t3://localhost:7001 weblogic weblogic1 \n" +
                                        "                  ManagedServer H710 \n";

    /**
     * Treats any non-null object as existing; it prints the outcome and returns it without
     * exiting, so callers decide whether to stop.
     */
    private static boolean checkExists(Object object, String objectName) {

        if (object == null) {
            System.out.println(objectName + " does not exist.");
            return false;
        }
        else {
            System.out.println(objectName + " exists.");
        }

        return true;
    }

    /**
     * Same null test as checkExists with creation wording, used after each configureJMSQueue call.
     */
    private static boolean checkCreated(Object object, String objectName) {

        if (object == null) {
            System.out.println(objectName + " could not be created.");
            return false;
        }
        else {
            System.out.println(objectName + " created successfully.");
        }

        return true;
    }

    public static void main(String args[])
    {

        // The default is always replaced by args[0], because a wrong argument count exits before
        // that assignment.
        String action = "query";
        String url = null;
        String usr = null;
        String password = null;
        String wls_server = null;
        String asap_envid = null;
        // Fixed version embedded in every JNDI name built from jndiPrefix.
        String asap_jndi_version = "7-3";
        String jndiPrefix = null;

        ObjectName asapJmsModule = null;
        ObjectName server_mbean = null;
        ObjectName jms_server_rtmbean = null;

        boolean result = false;

        try {

            // Check the command line parameters first
            if (args.length != 6) {
                // Exiting here prevents the positional reads below from going past the array.
                System.out.println(usage);
                System.exit(1);
            }

            // Retrieve the command line parameters
            action = args[0];
            // Arguments are strictly positional, matching the order shown in usage.
            url = args[1];
            usr = args[2];
            password = args[3];
            wls_server = args[4];
            asap_envid = args[5];

            // The password is read but is not among the echoed values.
            System.out.println("action=" + action);
            System.out.println("url=" + url);  
            System.out.println("usr=" + usr);  
            System.out.println("wls_server=" + wls_server);
            System.out.println("asap_envid=" + asap_envid);
            System.out.println("asap_jndi_version=" + asap_jndi_version);

            // Determine the JNDI prefix for the JMS queue lookup names
            jndiPrefix = "System." + asap_envid + ".ApplicationType.ServiceActivation.Application.1-0;" + asap_jndi_version + ";ASAP.Comp.";

            // Setup an instance of ASAPConfiguration class 
            asapWLBean = new ASAPConfiguration(url, usr, password);
            // Ensure target server and environment ID are set
            asapWLBean.setServerName(wls_server);
            // Every resource name below is built from asap_envid: the JMS server is
            // "<envid>.JMSServer" and the module "<envid>.asap_jms_module".
            asapWLBean.setSystemID(asap_envid);
            // Initialise the configuration subsystem
            asapWLBean.initialize();

            // Check if the WebLogic Managed server exists
            server_mbean = asapWLBean.getServerMBean(wls_server);

            // The three prechecks run in order and each stops the program at the first missing
            // resource, so later checks never run.
            result = checkExists(server_mbean, "WebLogic Server " + wls_server);

            if (! result) {
                System.exit(1);
            }

            // Check if the ASAP JMS Server exists
            jms_server_rtmbean = asapWLBean.getJMSServerRuntimeMBean(asap_envid + ".JMSServer");

            result = checkExists(jms_server_rtmbean, "JMS Server " + asap_envid + ".JMSServer");

            if (! result) {
                System.exit(1);
            }

            // Check the JMS module for ASAP exists
            asapJmsModule = asapWLBean.getJMSRuntimeModule(asap_envid + ".asap_jms_module");

            // The module is checked here through the runtime lookup, while unconfigure later
            // fetches it again with getJMSModule inside its edit session.
            result = checkExists(asapJmsModule, asap_envid + ".asap_jms_module");

            if (! result) {
                System.exit(1);
            }
        }
        catch (Exception e)
        {
            // Any exception during setup, including from the constructor or initialize, exits
            // before an action runs, so asapWLBean is non-null below.
            e.printStackTrace();
            System.exit(1);
        }

        Boolean status = true;

        // Action names are matched case-sensitively; "Configure" falls through to the usage
        // branch.
        if (action.equals("configure"))
        {
            ObjectName queue_mbean = null;

            try {
                // Acquire edit lock on the session
                status = asapWLBean.startEditSession();

                // System.exit inside this try ends the JVM without running the finally block, so
                // each exit that still holds the edit lock first calls close(), which cancels the
                // edit. A failed saveAndActivate has already cancelled it.
                if (! status) {
                    System.out.println("Unable to lock session for editing. Terminating the application.");
                    System.exit(1);
                }                

                // Create the following queues: 
                // SRT.MessageErrorQueue, SRT.ResponseQueue, SRT.MessageQueue, SRT.JSRPResponseQueue, SRT.EventErrorQueue
                queue_mbean = asapWLBean.configureJMSQueue("SRT.MessageErrorQueue", jndiPrefix + "SRT.MessageErrorQueue", 
                    asap_envid + ".asap_jms_module",  asap_envid + ".JMSServer");

                // Worked name: with envid H710 the JNDI name passed above is
                // "System.H710.ApplicationType.ServiceActivation.Application.1-0;7-3;ASAP.Comp.SRT.MessageErrorQueue".
                result = checkCreated(queue_mbean, "SRT.MessageErrorQueue");

                if (! result) {
                    asapWLBean.close();
                    System.exit(1);
                }

                // Queues are created in a fixed order; a failed creation stops the sequence, so
                // later queues are never attempted.
                queue_mbean = asapWLBean.configureJMSQueue("SRT.ResponseQueue", jndiPrefix + "SRT.ResponseQueue", 
                    asap_envid + ".asap_jms_module",  asap_envid + ".JMSServer");

                result = checkCreated(queue_mbean, "SRT.ResponseQueue");

                if (! result) {
                    asapWLBean.close();
                    System.exit(1);
                }

                queue_mbean = asapWLBean.configureJMSQueue("SRT.MessageQueue", jndiPrefix + "SRT.MessageQueue", 
                    asap_envid + ".asap_jms_module", asap_envid + ".JMSServer");

                result = checkCreated(queue_mbean, "SRT.MessageQueue");

                if (! result) {
                    asapWLBean.close();
                    System.exit(1);
                }

                queue_mbean = asapWLBean.configureJMSQueue("SRT.JSRPResponseQueue", jndiPrefix + "SRT.JSRPResponseQueue", 
                    asap_envid + ".asap_jms_module", asap_envid + ".JMSServer");

                result = checkCreated(queue_mbean, "SRT.JSRPResponseQueue");

                if (! result) {
                    asapWLBean.close();
                    System.exit(1);
                }

                queue_mbean = asapWLBean.configureJMSQueue("SRT.EventErrorQueue", jndiPrefix + "SRT.EventErrorQueue", 
                    asap_envid + ".asap_jms_module",  asap_envid + ".JMSServer");

                result = checkCreated(queue_mbean, "SRT.EventErrorQueue");

                if (! result) {
                    asapWLBean.close();
                    System.exit(1);
                }

                // Save and activate the changes
                status = asapWLBean.saveAndActivate();

                if (! status) {
                    System.out.println("SRT WebLogic resource configuration failed.");
                    System.exit(1);
                }
                else {
                    // On success the finally block releases the lock and main returns normally
                    // with exit status 0.
                    System.out.println("SRT WebLogic resource configuration completed successfully.");
                }
            }
            catch (Exception e)
            {
                // Covers exceptions from any configureJMSQueue or saveAndActivate call.
                e.printStackTrace();
                asapWLBean.close();
                System.exit(1);
            }
            finally {
                // Release edit lock on the session
                status = asapWLBean.stopEditSession();
            }
        }
        else if (action.equals("unconfigure"))
        {
            try {
                // Acquire edit lock on the session
                status = asapWLBean.startEditSession();

                // As in configure, exiting here or below skips the finally block that releases the
                // lock, so the exit after an exception first calls close().
                if (! status) {
                    System.out.println("Unable to lock session for editing. Terminating the application.");
                    System.exit(1);
                }

                // The module handle used for the removals comes from this lookup made inside the
                // edit session.
                asapJmsModule = asapWLBean.getJMSModule(asap_envid + ".asap_jms_module");

                // Remove the following queues: 
                // SRT.MessageErrorQueue, SRT.ResponseQueue, SRT.MessageQueue, SRT.JSRPResponseQueue, SRT.EventErrorQueue
                asapWLBean.removeJMSQueue("SRT.MessageErrorQueue", asapJmsModule);
                // Removals follow the creation order; their results are not checked, and only an
                // exception stops the sequence.
                asapWLBean.removeJMSQueue("SRT.ResponseQueue", asapJmsModule);
                asapWLBean.removeJMSQueue("SRT.MessageQueue", asapJmsModule);
                asapWLBean.removeJMSQueue("SRT.JSRPResponseQueue", asapJmsModule);
                asapWLBean.removeJMSQueue("SRT.EventErrorQueue", asapJmsModule);

                // Save and activate the changes
                status = asapWLBean.saveAndActivate();

                if (! status) {
                    System.out.println("SRT WebLogic resource unconfiguration failed.");
                    System.exit(1);
                }
                else {
                    // Reached only when saveAndActivate returned true; the finally block then
                    // releases the lock.
                    System.out.println("SRT WebLogic resource unconfiguration completed successfully.");
                }

            }
            catch (Exception e) {
                e.printStackTrace();
                asapWLBean.close();
                System.exit(1);
            }
            finally {
                // Release edit lock on the session
                status = asapWLBean.stopEditSession();
            }
        }
        else if (action.equals("query"))
        {
            // Query opens no edit session and makes no changes.
            ObjectName queue_mbean = null;

            try {
                // Retrieve the JMS server instance
                jms_server_rtmbean = asapWLBean.getJMSServerRuntimeMBean(asap_envid + ".JMSServer");

                // A null runtime bean here ends the query with status 1 rather than reporting each
                // queue.
                if (jms_server_rtmbean != null) {

                    queue_mbean = asapWLBean.getJMSDestinationRuntimeMBean(jms_server_rtmbean, "SRT.MessageErrorQueue");
                    // A missing queue is only printed; it does not change the exit status.
                    checkExists(queue_mbean, "SRT.MessageErrorQueue");

                    queue_mbean = asapWLBean.getJMSDestinationRuntimeMBean(jms_server_rtmbean, "SRT.ResponseQueue");
                    checkExists(queue_mbean, "SRT.ResponseQueue");

                    queue_mbean = asapWLBean.getJMSDestinationRuntimeMBean(jms_server_rtmbean, "SRT.MessageQueue");
                    checkExists(queue_mbean, "SRT.MessageQueue");

                    queue_mbean = asapWLBean.getJMSDestinationRuntimeMBean(jms_server_rtmbean, "SRT.JSRPResponseQueue");
                    checkExists(queue_mbean, "SRT.JSRPResponseQueue");

                    queue_mbean = asapWLBean.getJMSDestinationRuntimeMBean(jms_server_rtmbean, "SRT.EventErrorQueue");
                    // After the last check main returns normally, even if some queues were
                    // reported missing.
                    checkExists(queue_mbean, "SRT.EventErrorQueue");
                }
                else {
                    System.out.println(asap_envid + ".JMSServer does not exist.");
                    System.exit(1);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                System.exit(1);
            }
        }
        else {
            // Unknown actions are only detected after the connection and the three prechecks have
            // already run.
            System.out.println(usage);
            System.exit(1);
        }
    }
}

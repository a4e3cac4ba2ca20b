/*
 * Starts JInterp JNEP8 as a separate process with remote JMX enabled, then drives its LogManager
 * MBean over JMX while a local socket server collects the log4j events it streams. FLUSH requests
 * sent to the listener produce log messages, so their presence or absence in received shows
 * whether the socket appender is attached and which level is in force. receive runs on a daemon
 * thread and fills received, and has reads it under the list's lock. The listener row is written
 * before the process starts, and the finally block kills the process and closes the log socket.
 */
package com.brivanex.activation.jinterpreter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.BufferedInputStream;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

/** JInterp JNEP8, started with the JMX properties, streams its log to a log4j socket server. */
public class LogManagerTest extends JInterpTestBase {
    /**
     * Three separate ports: the JInterp listener, JMX registry and RMI (one shared port), and the
     * log4j socket the appender is pointed at.
     */
    static final int JN_PORT = 47485;
    static final int JMX_PORT = 47486;
    static final int LOG_PORT = 47487;
    static final String LOGGER = "com.brivanex.activation";

    /** What a log4j SimpleSocketServer receives: the messages of the LoggingEvents sent to LOG_PORT. */
    final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    @Test
    public void mbeanAddsSocketAppenderSetsLevelAndRemovesIt() throws Exception {
        // Registers NEP8's listener at JN_PORT before the start, replacing any earlier row. The
        // test then waits until diag shows that port.
        sql("delete from tbl_listeners where srv_name = 'NEP8'", "insert into tbl_listeners values ('NEP8', 'NEP8_jlistener', 'localhost', " + JN_PORT + ")");
        // Bound to the loopback address with a backlog of 5, and opened before the MBean adds the
        // appender, so its first connection can be accepted.
        ServerSocket logServer = new ServerSocket(LOG_PORT, 5, InetAddress.getLoopbackAddress());
        // A daemon thread, so a blocked accept cannot keep the JVM alive. Closing logServer in
        // finally makes accept throw and the loop return.
        Thread t = new Thread(() -> receive(logServer));
        t.setDaemon(true);
        t.start();
        // Registry and RMI share JMX_PORT, and authentication and SSL are off, so the plain rmi
        // URL below connects without credentials.
        Process jn = start("JNEP8", "-Dcom.sun.management.jmxremote.port=" + JMX_PORT, "-Dcom.sun.management.jmxremote.rmi.port=" + JMX_PORT,
            "-Dcom.sun.management.jmxremote.host=localhost", "-Djava.rmi.server.hostname=localhost",
            "-Dcom.sun.management.jmxremote.authenticate=false", "-Dcom.sun.management.jmxremote.ssl=false");
        try {
            waitFor(() -> diag("JNEP8").contains("PORT_NO " + JN_PORT) && canConnect(JN_PORT), "listener up");
            try (JMXConnector jmx = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + JMX_PORT + "/jmxrmi"))) {
                MBeanServerConnection mbs = jmx.getMBeanServerConnection();
                ObjectName name = new ObjectName("com.brivanex.activation.jinterpreter.config:type=Mslv.JNEP.LogManagerMBean-JNEP8");

                // The appender is attached to the com.brivanex.activation logger. The flush
                // message for A1 must then be received, showing that events reach LOG_PORT.
                invoke(mbs, name, "addSocketAppender", LOGGER, "localhost", LOG_PORT);
                send(JN_PORT, "FLUSH", "A1");
                waitFor(() -> has("Received flush request for A1"), "events arrive");

                // 20000 and 10000 are log4j's INFO and DEBUG levels. The flush message for A2,
                // sent at INFO, is not received, while A3, sent after DEBUG is restored, is.
                invoke(mbs, name, "setLogLevel", LOGGER, 20000);
                send(JN_PORT, "FLUSH", "A2");
                invoke(mbs, name, "setLogLevel", LOGGER, 10000);
                send(JN_PORT, "FLUSH", "A3");
                waitFor(() -> has("Received flush request for A3"), "debug events arrive again");
                // Checked only after A3 has arrived, and A3 was sent later through the same
                // appender.
                assertFalse(has("Received flush request for A2"));

                invoke(mbs, name, "removeSocketAppender", LOGGER, "localhost", LOG_PORT);
                send(JN_PORT, "FLUSH", "A4");
                // Absence cannot be awaited, so a fixed half-second pause gives a stray A4 event
                // time to arrive before asserting it did not.
                Thread.sleep(500);
                assertFalse(has("Received flush request for A4"));

                // An unknown logger name makes the operation fail. JMX wraps the server's
                // exception, so the loop walks getCause down to the innermost one and checks its
                // message.
                try {
                    invoke(mbs, name, "addSocketAppender", "no.such.logger", "localhost", LOG_PORT);
                    fail();
                } catch (MBeanException e) {
                    Throwable cause = e;
                    while (cause.getCause() != null)
                        cause = cause.getCause();
                    assertEquals("No logger defined for name:no.such.logger", cause.getMessage());
                }
            }
        } finally {
            // destroyForcibly followed by waitFor ensures the process has ended before the log
            // socket is closed.
            jn.destroyForcibly().waitFor();
            logServer.close();
        }
    }

    /**
     * Builds the JMX signature from the values: the logger name is always the first String, each
     * Integer becomes primitive int, and every other value is typed as String. For example,
     * addSocketAppender(LOGGER, "localhost", 47487) gives types String, String, int.
     */
    static void invoke(MBeanServerConnection mbs, ObjectName name, String op, String logger, Object... args) throws Exception {
        Object[] params = new Object[args.length + 1];
        String[] types = new String[params.length];
        params[0] = logger;
        types[0] = String.class.getName();
        for (int i = 0; i < args.length; i++) {
            params[i + 1] = args[i];
            types[i + 1] = args[i] instanceof Integer ? "int" : String.class.getName();
        }
        mbs.invoke(name, op, params, types);
    }

    /**
     * Accepts connections until logServer is closed. Each connection gets its own daemon reader
     * that deserializes LoggingEvent objects and stores their rendered messages.
     */
    void receive(ServerSocket logServer) {
        while (true) {
            try {
                Socket s = logServer.accept();
                Thread t = new Thread(() -> {
                    // Reads until the stream ends or an object fails to read. The exception is
                    // swallowed and ends only that reader.
                    try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(s.getInputStream()))) {
                        while (true)
                            received.add(((LoggingEvent) in.readObject()).getRenderedMessage());
                    } catch (Exception e) {
                    }
                });
                t.setDaemon(true);
                t.start();
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Holds the list's lock while iterating, since a synchronized list guards only single calls
     * and reader threads may add at the same time. Returns true on the first message containing
     * text.
     */
    boolean has(String text) {
        synchronized (received) {
            for (String m : received)
                if (m.contains(text))
                    return true;
        }
        return false;
    }
}

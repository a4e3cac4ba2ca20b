/*
 * Starts JInterp XJH1 as its own process and, through HandlerCartridge, starts and stops
 * SampleResponseHandler instances that listen on their own ports and answer lines sent as if by an
 * NE. The order table is seeded with one free held order and one held order locked by another
 * owner, and the test checks how each is treated after a handler answers it. ne() plays the NE
 * side, order() reads back the order row, and handler() builds the RUN request. A handler made to
 * fail must be restarted by the monitor, whose interval is set to one second at start.
 */
package com.brivanex.activation.jinterpreter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivanex.activation.protocol.du.CDU;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;

/** A cartridge runs SampleResponseHandler in JInterp XJH1, whose monitor looks every second. */
public class ResponseHandlerTest extends JInterpTestBase {
    static final int JH_PORT = 47480;
    static final int H1_PORT = 47481;
    static final int H2_PORT = 47482;

    @Test
    public void cartridgeRunsHandlerThatResumesOrdersAndIsRestartedAfterFailure() throws Exception {
        // WO1 is held and unlocked, WO2 is held and locked by OTHER, and WO9 has no row. Deleting
        // all work orders first makes these the only rows.
        sql("delete from tbl_listeners where srv_name = 'JH1'", "insert into tbl_listeners values ('JH1', 'JH1_jlistener', 'localhost', " + JH_PORT + ")",
            "delete from tbl_wrk_ord", "insert into tbl_wrk_ord (wo_id, wo_stat) values ('WO1', 'HELD')",
            "insert into tbl_wrk_ord (wo_id, wo_stat, locked_by) values ('WO2', 'HELD', 'OTHER')");
        for (String c : new String[] {"HandlerCartridge.java", "SampleResponseHandler.java"}) {
            Files.copy(Paths.get("src/test/resources/cartridges", c), cartridges.resolve(c));
            compile(cartridges.resolve(c));
        }
        // A monitor interval of 1 lets the failed handler be restarted soon enough for the waits
        // below.
        Process jh = start("XJH1", "-Dcom.brivanex.activation.jinterpreter.ResponseHandlerManager.response_manager_monitor_interval=1");
        try {
            waitFor(() -> diag("XJH1").contains("PORT_NO " + JH_PORT) && canConnect(JH_PORT), "listener up");
            // Connects H_DEV with loopback flag 1 to the port of ne. The handler cartridge runs
            // against this device.
            assertEquals(100, send(JH_PORT, "CONNECT", "com.brivanex.activation.jinterpreter.SocketConnection", "S", "H_DEV", "1", "NE1", "NULL", "NULL",
                "c:HOST_NAME=localhost", "c:PORT=" + ne.getLocalPort()).intData(0));
            assertEquals(100, handler("start", "H1", "NE_PORT=" + H1_PORT).intData(0));

            // WO1 is answered and released: its status becomes RELEASED, and locked_by stays null,
            // which order() shows as "null".
            waitFor(() -> "DONE WO1".equals(ne(H1_PORT, "WO1")), "WO1 resumed");
            assertEquals("RELEASED null", order("WO1"));
            // WO2 is still answered, but its row keeps HELD and the lock by OTHER. WO9, which has
            // no row, is answered too.
            assertEquals("DONE WO2", ne(H1_PORT, "WO2"));
            assertEquals("HELD OTHER", order("WO2"));
            assertEquals("DONE WO9", ne(H1_PORT, "WO9"));

            // A second handler on H2_PORT is started before H1 fails, so H2 still answers after H1
            // is stopped.
            assertEquals(100, handler("start", "H2", "NE_PORT=" + H2_PORT).intData(0));
            // FAIL gets no answer line, so ne() returns null, and the monitor must then log the
            // restart of H1.
            assertNull(ne(H1_PORT, "FAIL"));
            waitFor(() -> diag("XJH1").contains("Restarting response handler H1"), "monitor restarts H1");
            // The diagnostic log records that WO2 could not be locked and has no success message
            // for WO9.
            String diag = diag("XJH1");
            assertTrue(diag.contains("Order[WO2] can not be locked!"));
            assertFalse(diag.contains("Order[WO9] successfully locked!"));
            // After the restart, H1 listens on H1_PORT again, and the wait retries until WO1 is
            // answered there.
            waitFor(() -> "DONE WO1".equals(ne(H1_PORT, "WO1")), "H1 back on its own port");

            // Stopping H1 reports STATE NONE and closes its port, while H2, started separately,
            // keeps answering.
            assertEquals("NONE", param(handler("stop", "H1"), "STATE"));
            assertFalse(canConnect(H1_PORT));
            assertEquals("DONE WO1", ne(H2_PORT, "WO1"));
        } finally {
            jh.destroyForcibly().waitFor();
        }
    }

    /** Runs a HandlerCartridge method on handler name of class SampleResponseHandler. */
    static CDU handler(String method, String name, String... params) throws Exception {
        // Nine fixed atoms (RUN, cartridge, method, NE, two NULLs, device, handler class, handler
        // name), followed by the caller's params. For example, handler("start", "H1",
        // "NE_PORT=47481") yields ten atoms.
        String[] args = new String[9 + params.length];
        System.arraycopy(new String[] {"RUN", "HandlerCartridge", method, "NE1", "NULL", "NULL", "DEVICE=H_DEV",
            "HANDLER_CLASS=SampleResponseHandler", "HANDLER=" + name}, 0, args, 0, 9);
        System.arraycopy(params, 0, args, 9, params.length);
        return send(JH_PORT, args);
    }

    /** Sends one line to the handler as an NE does; its answer, or null when there is none. */
    static String ne(int port, String line) {
        // Each call uses a fresh connection that sends one line with autoflush and reads one line.
        // A refused connection or any I/O error returns null, and readLine returns null when the
        // handler closes without answering.
        try (Socket s = new Socket("localhost", port)) {
            new PrintWriter(s.getOutputStream(), true).println(line);
            return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns wo_stat and locked_by joined by a space, with a SQL null shown as "null", e.g.
     * "RELEASED null". Only the first row is read.
     */
    static String order(String wo) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:oracle:thin:@localhost:" + DB_PORT + ":asap", "asap", "asap");
             ResultSet rs = c.createStatement().executeQuery("select wo_stat, locked_by from tbl_wrk_ord where wo_id = '" + wo + "'")) {
            rs.next();
            return rs.getString(1) + " " + rs.getString(2);
        }
    }
}

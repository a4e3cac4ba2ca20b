/*
 * Stores, reads, lists, finds and deletes rows of tbl_large_data through LargeDataDAO, over a JDBC
 * connection opened with an Oracle thin URL on the PostgreSQL port of TestDatabase. Each statement
 * the DAO runs is passed to log::add, so the test can check the call text at the end. The rows
 * found by work order are set up with direct SQL between the DAO calls.
 */
package com.brivanex.activation.dao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivanex.activation.TestDatabase;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** LargeDataDAO against the SARM schema in PostgreSQL, reached through the Oracle stand-in driver. */
public class LargeDataDAOTest {
    static final int DB_PORT = TestDatabase.PORT;

    @Test
    public void storesReadsListsFindsByWorkOrderAndDeletes() throws Exception {
        TestDatabase.start();
        // A 100000-character value is stored beside a short one, so both sizes go through the same
        // calls.
        char[] big = new char[100000];
        Arrays.fill(big, 'x');
        List<String> log = new ArrayList<String>();
        try (Connection conn = DriverManager.getConnection("jdbc:oracle:thin:@localhost:" + DB_PORT + ":asap", "asap", "asap")) {
            LargeDataDAO dao = new LargeDataDAO(conn, log::add);
            // One ID comes back for each string, in the same order as the input.
            BigDecimal[] ids = dao.newLargeData(new String[] {"first item", new String(big)});
            assertEquals(2, ids.length);

            // Results come back in the order the IDs were requested, as bytes; the unknown ID -1
            // gives null in its place instead of an error.
            Object[] data = dao.getLargeData(new BigDecimal[] {ids[1], new BigDecimal(-1), ids[0]});
            assertArrayEquals(new String(big).getBytes(), (byte[]) data[0]);
            assertNull(data[1]);
            assertArrayEquals("first item".getBytes(), (byte[]) data[2]);
            assertTrue(Arrays.asList(dao.getLargeDataIDS()).containsAll(Arrays.asList(ids)));

            try (Statement st = conn.createStatement()) {
                // Sets the work order WO-7 and request 7 directly on the first row, which is what
                // the lookups below search by.
                st.execute("update tbl_large_data set wo_id = 'WO-7', srq_id = 7 where ref_id = " + ids[0]);
            }
            // A null request ID matches on the work order alone.
            assertEquals(Arrays.asList(ids[0]), Arrays.asList(dao.getLargeDataIDsByWorkOrderID("WO-7", null)));
            assertEquals(Arrays.asList(ids[0]), Arrays.asList(dao.getLargeDataIDsByWorkOrderID("WO-7", new BigDecimal(7))));
            // A request ID that does not match gives an empty array, not null.
            assertEquals(0, dao.getLargeDataIDsByWorkOrderID("WO-7", new BigDecimal(8)).length);

            dao.deleteLargeData(ids);
            assertFalse(Arrays.asList(dao.getLargeDataIDS()).contains(ids[0]));
            // After the delete, each deleted ID reads back as null.
            assertEquals(Arrays.asList(null, null), Arrays.asList(dao.getLargeData(ids)));
            assertTrue(log.contains("SSP_list_large_data_id()"));
        }
    }
}

/*
 * Checks that ASAPLogManager sets log4j levels from the LOGJ rows of tbl_code_list when it starts,
 * and writes a row when a level is set. A level is stored as the first four characters of its
 * name, as the assertions show: DEBUG becomes DEBU and TRACE becomes TRAC.
 */
package com.brivanex.activation.config;

import static org.junit.Assert.assertEquals;

import com.brivanex.activation.TestDatabase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Test;
import org.postgresql.ds.PGSimpleDataSource;

/** log4j levels kept in TBL_CODE_LIST, loaded at start and stored when set. */
public class ASAPLogManagerTest {
    static final int DB_PORT = TestDatabase.PORT;

    @Test
    public void levelsLoadedAndStored() throws Exception {
        TestDatabase.start();
        PGSimpleDataSource ds = new PGSimpleDataSource();
        ds.setUrl("jdbc:postgresql://localhost:" + DB_PORT + "/asap");
        ds.setUser("asap");
        ds.setPassword("asap");
        try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
            // Removing the w7 rows first lets the test run again against the same database.
            s.executeUpdate("delete from tbl_code_list where code_type = 'LOGJ' and code like 'w7.%'");
            s.executeUpdate("insert into tbl_code_list values ('LOGJ', 'w7.stored', 'ERRO')");
        }

        // getInstance reads the rows when it starts, so the stored row ERRO must already hold the
        // logger at ERROR.
        ASAPLogManager manager = ASAPLogManager.getInstance(ds);
        assertEquals(Level.ERROR, Logger.getLogger("w7.stored").getLevel());

        // w7.set has no row and w7.stored has one, so the test covers both writing a new row and
        // replacing an old one.
        manager.setLogLevel("w7.set", Level.DEBUG);
        manager.setLogLevel("w7.stored", Level.TRACE);
        assertEquals(Level.DEBUG, Logger.getLogger("w7.set").getLevel());
        assertEquals(Level.TRACE, Logger.getLogger("w7.stored").getLevel());
        try (Connection c = ds.getConnection(); Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("select code, value from tbl_code_list where code like 'w7.%' order by code")) {
            // The rows are ordered by code, so w7.set comes before w7.stored.
            rs.next();
            assertEquals("w7.set=DEBU", rs.getString(1) + "=" + rs.getString(2));
            rs.next();
            assertEquals("w7.stored=TRAC", rs.getString(1) + "=" + rs.getString(2));
        }
    }
}

package com.brivanex.activation;

import static org.junit.Assert.assertEquals;

/**
 * The PostgreSQL cluster the tests run against: db/start.sh on port db.port (55433).
 */
public class TestDatabase {
    public static final int PORT = Integer.getInteger("db.port", 55433);

    /** Starts the cluster and loads the schema unless it already runs. */
    public static void start() throws Exception {
        Process db = new ProcessBuilder("sh", "../db/start.sh", String.valueOf(PORT)).inheritIO().start();
        assertEquals(0, db.waitFor());
    }
}

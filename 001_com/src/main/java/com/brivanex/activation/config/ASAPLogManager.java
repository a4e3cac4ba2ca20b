package com.brivanex.activation.config;

import com.brivanex.activation.db.JDBCUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;

import javax.sql.DataSource;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 *The <code>ASAPLogManager</code> is singletone class that controls logging throughout ASAP
 * system.
 */
public class ASAPLogManager {



    /**
     * Singleton. The no-argument getInstance returns null until getInstance(DataSource) has run.
     * The first DataSource given is kept, and later ones are ignored.
     */
    private DataSource ds = null;

    private static ASAPLogManager s_instance = null;

    /** This holds all ASAP specific loglevels
     */
    private static Hashtable logTable = null;

    public static ASAPLogManager getInstance() {
        return s_instance;
    }

    public static ASAPLogManager getInstance(DataSource ds) {
        if (s_instance == null) {
            s_instance = new ASAPLogManager(ds);
        }
        return s_instance;
    }

    private ASAPLogManager(DataSource ds) {
        this.ds = ds;
        loadLogLevel();
    }

    /** Set new level to className, this will take affect on current running 
     * instance and store Level to Database so any new created intances will
     * have same level as defined here.
     * @param className Class name for which new level will take affect
     * @param level new Level for given className
     */    
    public void setLogLevel(String className, Level level) {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            if (logTable == null) loadLogLevel();
            conn = ds.getConnection();
            // Insert or update is decided by the table filled at load time, which is not re-read
            // from the database once loaded. The update branch leaves the stored Level unchanged,
            // so the table only records which names have rows.
            if (!logTable.containsKey(className)) {
                stmt = conn.prepareStatement("INSERT INTO TBL_CODE_LIST (CODE_TYPE,CODE,VALUE) VALUES" +
                                   " ('LOGJ',?,?)");
                stmt.setString(1, className);
                stmt.setString(2, getLevelAsString(level));
                stmt.executeUpdate();
                logTable.put(className, level);
            }
            else {
                stmt = conn.prepareStatement("UPDATE TBL_CODE_LIST SET VALUE=? " +
                                   "WHERE CODE_TYPE='LOGJ' AND CODE=?");
                stmt.setString(1, getLevelAsString(level));
                stmt.setString(2, className);
                stmt.executeUpdate();
            }
            // The running logger changes only after the database write succeeds. On failure, the
            // stack trace is printed and the level stays as it was.
            Logger logger = LogManager.getLogger(className);
            logger.setLevel(level);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            JDBCUtil.close(conn, stmt, rs);
        }
    }

    private void loadLogLevel() {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = ds.getConnection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery("SELECT CODE,VALUE FROM TBL_CODE_LIST where CODE_TYPE='LOGJ'");
            logTable = new Hashtable();
            while (rs.next()) {
                String name = rs.getString(1);
                String level = rs.getString(2);
                // Levels are stored as the short codes written by getLevelAsString, and the two
                // mappings must stay inverse. An unknown code leaves the logger unchanged, but its
                // effective level (inherited when it has none of its own) is still recorded.
                if ("DEBU".equals(level)) {
                    LogManager.getLogger(name).setLevel(Level.DEBUG);
                }
                else if ("ALL".equals(level)) {
                    LogManager.getLogger(name).setLevel(Level.ALL);
                }
                else if ("ERRO".equals(level)) {
                    LogManager.getLogger(name).setLevel(Level.ERROR);
                }
                else if ("FATA".equals(level)) {
                    LogManager.getLogger(name).setLevel(Level.FATAL);
                }
                else if ("INFO".equals(level)) {
                    LogManager.getLogger(name).setLevel(Level.INFO);
                }
                else if ("OFF".equals(level)) {
                    LogManager.getLogger(name).setLevel(Level.OFF);
                }
                else if ("TRAC".equals(level)) {
                    LogManager.getLogger(name).setLevel(Level.TRACE);
                }
                else if ("WARN".equals(level)) {
                    LogManager.getLogger(name).setLevel(Level.WARN);
                }
                logTable.put(name, LogManager.getLogger(name).getEffectiveLevel());
            }
        }
        catch (Exception ex) {
            // A failed load keeps no table, so the next setLogLevel loads it again.
            logTable = null;
            ex.printStackTrace();
        } finally {
            JDBCUtil.close(conn, stmt, rs);
        }
    }

    private String getLevelAsString(Level level) {
        if (level.equals(Level.DEBUG))
            return "DEBU";
        if (level.equals(Level.ALL))
            return "ALL";
        if (level.equals(Level.ERROR))
            return "ERRO";
        if (level.equals(Level.FATAL))
            return "FATA";
        if (level.equals(Level.INFO))
            return "INFO";
        if (level.equals(Level.OFF))
            return "OFF";
        if (level.equals(Level.TRACE))
            return "TRAC";
        if (level.equals(Level.WARN))
            return "WARN";
        // Any level not listed is stored as "INFO".
        return "INFO";
    }
}

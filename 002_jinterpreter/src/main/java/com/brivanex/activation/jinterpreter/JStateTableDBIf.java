package com.brivanex.activation.jinterpreter;

import com.brivanex.activation.db.DatabaseOracleConnection;
import com.brivanex.activation.server.Diagnostic;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 *
 * This class manages JAVA state table in the Oracle Database.
 * 
 */
public class JStateTableDBIf
{

    /**
     * Table rows hold compiled class bytes keyed by program name.
     */
    private static final String INSERT_STATEMENT =
        "insert into tbl_nep_jprogram (program, jclass) values(?, ?)";

    private static final String DELETE_STATEMENT = "delete tbl_nep_jprogram where program = ?";

    private static final String SELECT_CLASS_STATEMENT =
        "select jclass from tbl_nep_jprogram where program = ?";

    private static final String LIST_CLASS_STATEMENT = "select program from tbl_nep_jprogram";

    private Connection conn;

    /**
     * Statements are prepared lazily on first use and then reused for every later call on this
     * instance.
     */
    private PreparedStatement ps_select;
    private PreparedStatement ps_insert;
    private PreparedStatement ps_delete;
    private Statement s_list;

    /***************************************************************************
    * Class Constructor
    * @param		user	String containing the user name for the database
    * @param		connection	String containing the connection url for  the database
    * @param		passwd	String containing the password for the database
    */
    public JStateTableDBIf(String user, String connection, String passwd) 
        throws InstantiationException   
    {
        // Opens its own connection. A SQLException is reported as InstantiationException carrying
        // only its message.
        try 
	{
            DatabaseOracleConnection dbconn = new DatabaseOracleConnection(user, passwd, connection);
            conn = dbconn.getConnection();
        } 
	catch (SQLException sqle)
        {
            Diagnostic.diag(Diagnostic.PROG, this, "Failed to retrieve database connection ["+sqle+"]");
            Diagnostic.diag(Diagnostic.PROG, this, sqle);
            throw new InstantiationException(sqle.getMessage());
        }
    }

    /***************************************************************************
     * Class Constructor
     * @param		conn	Object of Connection class
     */
    public JStateTableDBIf(Connection conn) 
        throws SQLException 
    {
        // finalize() also closes this connection, including one supplied by the caller.
        this.conn = conn;
    }


    /***************************************************************************
     * Destructor
     */
    protected void finalize() 
        throws  Throwable
    {
        // Closes the statements first, then the connection.
        if ( ps_select != null ) 
	    ps_select.close();
        if ( ps_insert != null ) 
	    ps_insert.close();
        if ( ps_delete != null ) 
	    ps_delete.close();
        if ( s_list != null ) 
	    s_list.close();
        if (conn != null) 
	    conn.close();
    }

    /**
     * insertJStateTable method inserts a program
     * into the Oracle table.
     *
     * @return boolean returns status of operation
     */
    public boolean insertJStateTable(String name, String classFile)
        throws SQLException
    {
        InputStream is;
        // The length is passed to the driver as an int, so the file must be under 2 GB.
        File file = new File(classFile);
        try
        {
            is = new FileInputStream(file);
        }
        catch (FileNotFoundException ex)
        {
            Diagnostic.diag(Diagnostic.PROG, this,
               "failed to insert JStateTable[" + name + "], because class file[" + classFile + "] not found");
            // A missing file returns false. SQL errors propagate to the caller.
            return false;
        }

        try
        {
            if (ps_insert == null)
                ps_insert = conn.prepareStatement(INSERT_STATEMENT);

            ps_insert.setString(1, name);
            ps_insert.setBinaryStream(2, is, (int) file.length());
            ps_insert.execute();
        }
        finally
        {
            try
            {
                is.close();
            }
            catch (IOException ex)
            {
            }
        }
        return true;
    }

    /**
     * deleteJStateTable method deletes a
     * program from the Oracle table.
     *
     * @return boolean returns status of operation
     */
    public boolean deleteJStateTable(String name)
        throws SQLException
    {
        if (ps_delete == null)
            ps_delete = conn.prepareStatement(DELETE_STATEMENT);
        ps_delete.setString(1, name);
        ps_delete.execute();
        // Returns true even when no row matched the name.
        return true;
    }


    /**
     * getJClass method is called from JProcessorDBClassLoader
     * when program is being executed. It is a binary
     * class which represents JavaStateTable service program.
     *
     * @return byte[] returns binary class represented
     * by the byte array, if success.
     */
    public byte[] getJClass(String name)
        throws IOException, SQLException, ClassNotFoundException
    {
        byte[] classBuffer = null;
        Blob classBlob = null;
        InputStream is = null;
        ResultSet rs = null;


        if (ps_select == null)
            ps_select = conn.prepareStatement(SELECT_CLASS_STATEMENT);
        ps_select.setString(1, name);
        try
        {
            rs = ps_select.executeQuery();
            if (rs.next())
            {
                classBlob = rs.getBlob(1);
                // The buffer is sized from the Blob length.
                classBuffer = new byte[(int) classBlob.length()];
                is = classBlob.getBinaryStream();
                // A single read may return fewer bytes than requested
                int off = 0;
                // A single read may return fewer bytes than requested. If the stream ends early,
                // the remaining bytes stay zero.
                while (off < classBuffer.length)
                {
                    int n = is.read(classBuffer, off, classBuffer.length - off);
                    if (n == -1)
                        break;
                    off += n;
                }
            }
            else
            {
                // JProcessorDBClassLoader treats this like any other failure and falls back to the
                // file loader.
                throw new ClassNotFoundException("No matching program name "
                                                 + name + " found in database.");
            }
        }
        finally
        {
            // Close errors are ignored so they cannot replace the result or the exception already
            // being thrown.
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (SQLException ex)
                {
                }
            }
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException ex)
                {
                }
            }
        }

        return classBuffer;
    }

    /**
     * listClasses method lists all
     * stored programs in the Oracle table.
     *
     * @return String[] returns list of programs
     */
    public String[] listClasses()
        throws SQLException
    {
        ResultSet rs = null;
        ArrayList aList = new ArrayList();

        if (s_list == null)
            s_list = conn.createStatement();

        try
        {
            rs = s_list.executeQuery(LIST_CLASS_STATEMENT);
            while (rs.next())
                aList.add(rs.getString(1));
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                    }
                catch (SQLException ex)
                {
                }
            }
        }

        // An empty table yields an empty array, not null.
        return (String[]) aList.toArray(new String[0]);
    }
}

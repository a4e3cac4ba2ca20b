/*
 * Stores, reads, lists and deletes binary items in the database through stored functions, each
 * called as "? = call ..." with a return value in parameter 1. Every public method is synchronized
 * and gets its connection from getConnection, which reuses a caller-supplied connection or draws
 * one from the DataSource, and on first use builds the ID array descriptor needed to pass ID
 * lists. Node and String inputs become bytes and go through the private Object[] newLargeData,
 * which binds each one as a BLOBData. Each finally block closes the connection only when it came
 * from the DataSource, always closes the statement, then passes a line to the optional logger.
 */
package com.brivanex.activation.dao;

import com.brivanex.activation.db.JDBCUtil;
import com.brivanex.activation.db.SQLLogicException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.Types;
import java.util.HashMap;

import javax.sql.DataSource;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.jdbc.OracleTypes;
import oracle.jdbc.driver.OracleDriver;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.NUMBER;

import org.w3c.dom.Node;

/**
 *	Utility class that handles storing/retrieving of large DATA items to/from
 *	S-ARM database. 
 *	
 */
public class LargeDataDAO {

    /**
     * Receives one text line after each stored-function call, whether the call succeeded or threw.
     */
    public static interface LargeDataDAOLogger
    {
        void log(String message);
    } 
    
	/**
	 * Database collection type name, used both to build the descriptor for ID arrays passed in and
	 * to register ID arrays returned as OUT parameters.
	 */
	private static final String LD_REF_ID_ARRAY = "LD_REF_ID_ARRAY";

    private DataSource SARM_DS = null;

    private Connection connection = null;
    /**
     * True only for the DataSource constructor; finally blocks use it to decide whether the
     * connection belongs to this object and must be closed.
     */
    private boolean closeConnection = true;
    
    private TransformerFactory transformerFactory = null;
    /**
     * Created once and then reused; it is only used from the synchronized newLargeData(Node[]), so
     * the instance lock serializes every use.
     */
    private Transformer transformer = null;
    
	/**
	 * Set by getConnection on its first successful call and kept afterwards; getLargeData and
	 * deleteLargeData need it to build the ARRAY of IDs.
	 */
	private ArrayDescriptor idArrayDesc = null;
    
    private LargeDataDAOLogger logger = null;   
	
    /**
     * Returns null for a null node, otherwise the node as XML text with no declaration and no
     * indentation; transformer exceptions propagate unchanged.
     */
    private String serializeNode(Node node) 
		throws TransformerConfigurationException, 
		TransformerException
	{			
		if (node == null) return null;
		
		try{					
			if (transformerFactory == null)
				transformerFactory = TransformerFactory.newInstance();
			if (transformer == null && transformerFactory != null) {		
				transformer = transformerFactory.newTransformer();
 				transformer.setOutputProperty(OutputKeys.INDENT, "no");
				transformer.setOutputProperty(OutputKeys.METHOD, "xml");
				transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			}
			DOMSource source = new DOMSource(node);
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			transformer.transform(source, result);
			return writer.getBuffer().toString();
		} catch(TransformerConfigurationException tce) {
			throw tce;
		} catch(TransformerException te) {
			throw te;
		}	
	}
    
	/**
	 * Creates LargeDataDAO object
	 */
	public LargeDataDAO(DataSource sarmDs, LargeDataDAOLogger log) {
        SARM_DS = sarmDs;
		connection = null; 
        closeConnection = true;
		logger = log;
	}

	/**
	 * Creates LargeDataDAO object
	 */
	public LargeDataDAO(Connection conn, LargeDataDAOLogger log) {
        connection = conn;
		SARM_DS = null;
        closeConnection = false;
		logger = log;
	}
    
    private Connection getConnection() throws SQLException
    {
        Connection conn = null;
        // A caller-supplied connection takes precedence; the DataSource is consulted only when
        // none was given.
        if(connection!=null)
            conn = connection;
        else
            conn = SARM_DS.getConnection();
		if (idArrayDesc == null) {
			try {
				idArrayDesc = ArrayDescriptor.createDescriptor( LD_REF_ID_ARRAY, conn );
			} catch (SQLException ex) {
				// If the descriptor cannot be built, a pooled connection is closed so it does not
				// leak, while a caller-owned connection is left open.
				if (closeConnection) conn.close();
				throw ex;
			}
		}
        return conn;
    }

	/**
	 *	Serializes Node and stores the resulting XML document in 
	 *	S-ARM large DATA storage.
	 *	Returns corresponding IDs of large DATA item.
	 *
	 *	@throws SQLException							 
	 *  JDBC/SQL error accessing the backend database.
	 */
	public synchronized BigDecimal[] newLargeData( Node [] data )
		throws SQLException
	{
		// Each node is serialized and encoded with the platform default charset; a null element
		// yields a null string, so getBytes throws NullPointerException.
		try{
			Object [] oData = new Object[ data.length ];
			for (int i=0; i<data.length; i++){
				String xmlDocument = serializeNode( data[i] );
				oData[i] = xmlDocument.getBytes();
			}
			// Calling the synchronized private overload while holding the lock is allowed because
			// Java monitors are reentrant.
			return newLargeData( oData );
		}
		catch(TransformerConfigurationException ex){
			SQLLogicException exp = new SQLLogicException(ex.getMessage());
			exp.initCause(ex);
			throw exp;
		}
		catch(TransformerException ex){
			SQLLogicException exp = new SQLLogicException(ex.getMessage());
			exp.initCause(ex);
			throw exp;
		}		
	}

	/**
	 *	Stores large DATA string items into S-ARM large DATA storage.
	 *	Returns corresponding IDs of large DATA item.
	 *
	 *	@throws SQLException
	 */
	public synchronized BigDecimal[] newLargeData( String [] data )
		throws SQLException
	{
		// Encodes each string with the platform default charset; a null element throws
		// NullPointerException before any database call.
		Object [] oData = new Object[ data.length ];
		for (int i=0; i<data.length; i++)
			oData[i] = data[i].getBytes();

		return newLargeData( oData );
	}

	/**
	 *	Stores large DATA items into S-ARM large DATA storage.
	 *	Returns corresponding IDs of large DATA item.
	 *
	 *	@throws SQLException							 
	 *  JDBC/SQL error accessing the backend database.
	 */
	private synchronized BigDecimal[] newLargeData( Object [] data )
		throws SQLException
	{
		Connection conn = null;
		CallableStatement cs = null;

		try
		{
			conn = getConnection();
			// One prepared call is reused for every item; for three items it runs three times,
			// filling refIds[0], refIds[1] and refIds[2] in input order.
			cs = conn.prepareCall("{ ? = call SSP_new_large_data(?,?) }");

			BigDecimal refIds[] = new BigDecimal[data.length];
			for (int i=0; i<data.length; i++){
				cs.registerOutParameter( 1, Types.INTEGER );
				
				BigDecimal refId = new BigDecimal(0);
				cs.registerOutParameter( 2, Types.NUMERIC );
				// Parameter 2 is IN/OUT: zero goes in and the function's new ID comes back through
				// it.
				cs.setBigDecimal( 2, refId );

                BLOBData blobData = new BLOBData( (byte []) data[i] );
                cs.setObject(3, blobData);

                cs.execute();
            
				int result = cs.getInt(1);
				// Only the values 203 and -100 count as failures; any other return value is
				// accepted and the ID is read. A failure stops the loop, and IDs obtained for
				// earlier items are not returned.
				if (result == 203)
					throw new SQLLogicException("SSP_new_large_data: Invalid data specified.");
				if (result == -100)
					throw new SQLLogicException("SSP_new_large_data: failed.");
			
				refIds[i] = cs.getBigDecimal(2);
			}
			
			return refIds;
		}
		catch(SQLRecoverableException ex)
		{
			throw ex;
		}
		catch(SQLException ex)
		{
			SQLLogicException exp = new SQLLogicException(ex.getMessage());
			exp.initCause(ex);
			throw exp;
		}
		finally
		{
            // The logged array goes through the default array toString, so the log shows its type
            // and identity hash, not its items.
            if(closeConnection)
                JDBCUtil.close(conn, cs, null);
            else
                JDBCUtil.close(cs);
			if(logger!=null)
				logger.log("SSP_new_large_data(" + data + ")");
		}
		
	}

	/**
	 *	Retrieves large DATA items from S-ARM large DATA storage.
	 *	Returns the data of each item as a byte array.
	 *
	 *	@throws SQLException							 
	 *  JDBC/SQL error accessing the backend database.
	 */
	public synchronized Object [] getLargeData( BigDecimal [] ids )
		throws SQLException
	{
		Connection conn = null;
		CallableStatement cs = null;
		ResultSet resultSet = null;
		try
		{
			conn = getConnection();
			cs = conn.prepareCall( "{ ? = call SSP_get_large_data(?,?) }");
            Object [] results = new Object[ids.length];
			cs.registerOutParameter( 1, Types.INTEGER );
            // The IDs are converted to NUMBER values and passed as one collection, so a single
            // call fetches every item.
            NUMBER []idArray = new NUMBER[ids.length];
            HashMap largeDataMap = new HashMap(ids.length);
            for (int i = 0; i < ids.length; i++)
                idArray[i] = new NUMBER(ids[i]);
			ARRAY sIdArray = new ARRAY( idArrayDesc, conn, idArray );
			cs.setArray( 2, sIdArray );
            cs.registerOutParameter(3, OracleTypes.CURSOR);
            cs.execute();
			int result = cs.getInt(1);
			if (result == 203)
				throw new SQLLogicException("SSP_get_large_data: Invalid ref_id_arr specified in argument.");
			if (result == -100)
				throw new SQLLogicException("SSP_get_large_data: failed.");
            // Parameter 3 is a cursor with ref_id and data columns; each BLOB is read fully into a
            // byte array keyed by its ID.
            resultSet = (ResultSet) cs.getObject(3);
            int id_col = resultSet.findColumn("ref_id");
            int data_col = resultSet.findColumn("data");
            while(resultSet.next())
            {
                BigDecimal id = resultSet.getBigDecimal(id_col);
                Blob data = resultSet.getBlob(data_col);
                // The BLOB length sets the initial buffer size; the loop below still reads until
                // the stream ends.
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream((int)data.length());
                InputStream inputStream = data.getBinaryStream();
			    byte[] buf = new byte[4096];
                int byteRead =0;
                while((byteRead = inputStream.read(buf))!=-1)
                    outputStream.write(buf, 0, byteRead);
                inputStream.close();
                largeDataMap.put(id, outputStream.toByteArray());
            }
            // With no rows every entry stays null; otherwise results follow the order of ids, and
            // an ID with no row leaves null, so for ids [5, 7] and a single row for 7 the result
            // is [null, bytes of 7].
            if(!largeDataMap.isEmpty())
            {
                // The lookup uses BigDecimal.equals, which also compares scale, so an ID passed as
                // 7.0 does not match a row returned as 7.
                for(int i=0; i<ids.length; i++)
                    results[i] = largeDataMap.get(ids[i]);
            }
            return results;
            
		}
		catch(SQLRecoverableException ex)
		{
			throw ex;
		}
		catch(SQLException ex)
		{
			SQLLogicException exp = new SQLLogicException(ex.getMessage());
			exp.initCause(ex);
			throw exp;
		}
		catch(IOException ex)
		{
			SQLLogicException exp = new SQLLogicException(ex.getMessage());
			exp.initCause(ex);
			throw exp;
		}
		finally
		{
            if(closeConnection)
            {
                JDBCUtil.close(conn, cs, resultSet);
            }
            else
            {
                // A null connection makes the close step skip it, leaving a caller-owned
                // connection open.
                JDBCUtil.close(null, cs, resultSet);
            }
			if(logger!=null)
				logger.log("SSP_get_large_data(" + ids + ")");
		}
	}

	/**
	 *	Retrieves ids/references to all large DATA items from S-ARM 
	 * 	large DATA storage.
	 *
	 *	@throws SQLException							 
	 *  JDBC/SQL error accessing the backend database.
	 */
	public synchronized BigDecimal [] getLargeDataIDS()
		throws SQLException
	{
		Connection conn = null;
		CallableStatement cs = null;
		try
		{
            conn = getConnection();
			// The return value is not checked here; the IDs come back as an array OUT parameter.
			cs = conn.prepareCall( "{ ? = call SSP_list_large_data_id(?) }");
			cs.registerOutParameter( 1, Types.INTEGER );
			cs.registerOutParameter( 2, Types.ARRAY, LD_REF_ID_ARRAY );
			cs.execute();
			
			Array array = cs.getArray(2);
			// The cast relies on the driver returning a BigDecimal[] for this collection; any
			// other element type throws ClassCastException.
			return (BigDecimal[])array.getArray();
		}
		catch(SQLException ex)
		{
			SQLLogicException exp = new SQLLogicException(ex.getMessage());
			exp.initCause(ex);
			throw exp;
		}
		finally
		{
            if(closeConnection)
            {
                JDBCUtil.close(conn, cs, null);
            }
            else
            {
                JDBCUtil.close(cs);
            }
			if(logger!=null)
				logger.log("SSP_list_large_data_id()");
		}
	}

	/**
	 *	Deletes large DATA items from S-ARM database.
	 *
	 *	@throws SQLException							 
	 *  JDBC/SQL error accessing the backend database.
	 */
	public synchronized void deleteLargeData( BigDecimal [] ids )
		throws SQLException
	{
		Connection conn = null;
		CallableStatement cs = null;
		try
		{
			conn = getConnection();
			cs = conn.prepareCall( "{ ? = call SSP_del_large_data(?) }");
			cs.registerOutParameter( 1, Types.INTEGER );
            NUMBER []idArray = new NUMBER[ids.length];
            for (int i = 0; i < ids.length; i++)
                idArray[i] = new NUMBER(ids[i]);
			ARRAY sIdArray = new ARRAY( idArrayDesc, conn, idArray );
			cs.setArray( 2, sIdArray );
			cs.execute();
			int result = cs.getInt(1);
			// Only a return value of 203 raises an error; any other value, including -100, is
			// treated as success.
			if (result == 203)
				throw new SQLLogicException("SSP_del_large_data: Invalid ref_id_arr specified in argument.");
		}
		catch(SQLException ex)
		{
			SQLLogicException exp = new SQLLogicException(ex.getMessage());
			exp.initCause(ex);
			throw exp;
		}
		finally
		{
            if(closeConnection)
            {
                JDBCUtil.close(conn, cs, null);
            }
            else
            {
                JDBCUtil.close(cs);
            }
			if(logger!=null)
				logger.log("SSP_del_large_data(" + ids + ")");
		}
		
	}
	
	/**
	 * Retrieves ids/references to large DATA items stored for given WorkOrderID and SRQ id (if provided).
	 *
	 *       @param workOrderID
	 *       @param srqID
	 *       @return array of references to large DATA items
	 *
	 *	@throws SQLException							 
	 *  JDBC/SQL error accessing the backend database.
	 */
	public synchronized BigDecimal [] getLargeDataIDsByWorkOrderID (
        String workOrderID, 
        BigDecimal srqID)
		throws SQLException
	{
		Connection conn = null;
		CallableStatement cs = null;
		try
		{
			conn = getConnection();
			// The call text gets a fourth placeholder only when srqID is given, so with srqID null
			// it is "{ ? = call SSP_get_ref_id_by_wo_srq(?,?) }" and parameter 4 is never bound.
			StringBuffer sCall = new StringBuffer( "{ ? = call SSP_get_ref_id_by_wo_srq(?,?" );
			if (srqID != null)
				sCall.append( ",?" );
			sCall.append( ") }" );
			cs = conn.prepareCall( sCall.toString() );
			cs.registerOutParameter( 1, Types.INTEGER );
			cs.registerOutParameter( 2, Types.ARRAY, LD_REF_ID_ARRAY );
			cs.setString( 3, workOrderID );
			if ( srqID != null )
				cs.setBigDecimal( 4, srqID );
			cs.execute();
			
			Array array = cs.getArray(2);
			// The return value in parameter 1 is registered but not checked; the IDs are read from
			// the array in parameter 2.
			return (BigDecimal[])array.getArray();
		}
		catch(SQLException ex)
		{
			SQLLogicException exp = new SQLLogicException(ex.getMessage());
			exp.initCause(ex);
			throw exp;
		}
		finally
		{
            if(closeConnection)
            {
                JDBCUtil.close(conn, cs, null);
            }
            else
            {
                JDBCUtil.close(cs);
            }
			if(logger!=null)
				logger.log("SSP_get_ref_id_by_wo_srq(" + workOrderID + ", " + (srqID == null ? "-1" : srqID.toString()) + ")");
		}
	}
	
	/**
	 * Manual test: connects through the thin driver, stores ten copies of a 240-character string
	 * (24 characters repeated ten times), then fetches them 1000 times with 30 ms pauses, so about
	 * 30 seconds, ignoring errors. It then deletes every ID the store lists, not only the test
	 * items, and prints the first fetched item.
	 */
	public static void main (String args[])			  
	{
		if (args.length < 3)
		{
			System.out.println( "Usage: java LargeDATADAO DSN User Password" );
			return ;
		}

		Connection conn = null;
		try
		{
			//Only thin-driver is supported
			DriverManager.setLogWriter( new PrintWriter( System.out ) );
			DriverManager.registerDriver( new OracleDriver() );
			// args[0] is appended to the thin-driver prefix, so it supplies the rest of the
			// connection URL.
			String db = "jdbc:oracle:thin:@" + args[0];
			String user = args[1];
			String password = args[2];

			conn = DriverManager.getConnection( db, user, password );

			//Testing
			try
			{
				int num = 10;
				LargeDataDAO ldDAO = new LargeDataDAO(conn, new LargeDataDAOLogger()
                                                                    {
                                                                        public void log(String message)
                                                                        {
                                                                            System.out.println(message);
                                                                        }
                                                                    }
                                                    );
				StringBuffer tstBuffer = new StringBuffer();
				for(int l =0; l<10; l++)
					tstBuffer.append("I am a very long string ");
				String [] tstb = new String[10];
				String temp = tstBuffer.toString();
				for(int l =0; l<10; l++)
					tstb[l] = temp;

				BigDecimal []r = ldDAO.newLargeData( tstb );
				for(int i=0; i<1000; i++)
				{
					try
					{
						Thread.sleep(30);
						ldDAO.getLargeData(r);
					}
					catch( Exception exx)
					{
						;
					}
				}
				// Items are fetched before the deletion, so the first one can still be printed
				// after the store is emptied.
				Object []items = ldDAO.getLargeData(r);
				BigDecimal[] allIds = ldDAO.getLargeDataIDS();
				if( allIds != null)
				{
					System.out.println( allIds.length );
					ldDAO.deleteLargeData( allIds );
				}
				if( items != null)
				{
					if( items.length > 0)
					{
						byte[] firstItem = (byte[]) items[0];
						System.out.println(new String(firstItem));
					}
				}
			}
			catch( SQLException ex )
			{
				ex.printStackTrace( System.out );
			}
		}
		catch( SQLException ex )
		{
			ex.printStackTrace( System.out );
		}
		finally
		{
			try
			{
				if( conn != null )
					conn.close();
			}
			catch( SQLException ex )
			{
			}
		}
	}
	
};

/*
 * Wraps binary content as an Oracle custom datum so the driver can bind it as a BLOB parameter:
 * toDatum copies the held stream into a temporary BLOB created on the given connection and returns
 * that BLOB. The stream is read to its end, so a second call on an instance built from a byte
 * array writes no bytes.
 */
package com.brivanex.activation.dao;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

import oracle.jdbc.driver.OracleConnection;
import oracle.sql.BLOB;
import oracle.sql.CustomDatum;
import oracle.sql.Datum;

public class BLOBData implements CustomDatum {
    
    private InputStream binaryData = null;
    
    public BLOBData(InputStream data)
    {
        binaryData = data;
    }
    
    public BLOBData(byte [] data)
    {
        binaryData = new ByteArrayInputStream(data);
    }
    
    public Datum toDatum(OracleConnection conn) throws SQLException
    {
        BLOB tempBlob = null;
        try
        {
            
            // Creating an empty temporary BLOB
            tempBlob = BLOB.createTemporary(conn,true,10);
            
            // Opening the BLOB
            tempBlob.open(BLOB.MODE_READWRITE);
            
            // Writing the data into the BLOB
            OutputStream ostream = tempBlob.setBinaryStream(1L);
            // Copies in 4096-byte chunks and writes only byteRead bytes each time, so the last
            // partial chunk adds no padding; for example, 10000 bytes arrive as 4096, 4096 and
            // 1808.
            byte[] buf = new byte[4096];
            int byteRead = 0;
            while((byteRead = binaryData.read(buf))!=-1)
                    ostream.write(buf,0,byteRead);
            ostream.flush();
            ostream.close();
            
            // Closing the BLOB
            tempBlob.close();
            return tempBlob;
        }
        catch(IOException exp)
        {
            // Frees the temporary BLOB before failing so it is not left allocated on the session;
            // the IOException is wrapped because toDatum may only throw SQLException.
            if(tempBlob!=null)
                tempBlob.freeTemporary();
            SQLException exx = new SQLException(exp.getMessage());
            exx.initCause(exp);
            throw exx;
        }
        catch(SQLException se)
        {
            if(tempBlob!=null)
                tempBlob.freeTemporary();
            throw se;
        }
    }
}

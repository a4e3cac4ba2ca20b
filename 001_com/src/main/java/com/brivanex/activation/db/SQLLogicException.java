/*
 * SQLException subtype built from a message alone, so it passes through existing SQLException
 * handlers.
 */
package com.brivanex.activation.db;

import java.sql.SQLException;

public class SQLLogicException extends SQLException {

        private static final long serialVersionUID = -672725337807237611L;
        
        public SQLLogicException (String msg) {
                super(msg);
        }
        
       
}

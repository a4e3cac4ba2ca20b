/*
 * Sends a work order's info-type return parameters to the database in a single stored-procedure
 * call. sendReturnParameters filters the enumeration into four parallel lists and binds them as
 * Oracle arrays. It retries after a recoverable connection error, refreshing the "SARM" connection
 * between attempts. Any other failure is logged and ends the call. The private helpers get and
 * close a connection from JInterp's "SARM" source.
 */
package com.brivanex.activation.jinterpreter;

import com.brivanex.activation.server.Diagnostic;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

public class ParamHelper {

    /**
     * The private constructor blocks instances, because every member is static.
     */
    private ParamHelper() {
    }

    /**
     * The lists are filled in step, so index k in all four arrays describes the same parameter. If
     * no element qualifies, the method returns before any database access.
     */
    public static void sendReturnParameters(Enumeration returnParameters,
            String wo_id, int srq_id, int csdl_seq_no) {
        ReturnParam par;
        ArrayList infoParameterLabels = new ArrayList();
        ArrayList infoParameterValues = new ArrayList();
        ArrayList infoParameterGroups = new ArrayList();
        ArrayList infoParameterValueHints = new ArrayList();

        while (returnParameters.hasMoreElements()) {
            // Every element must be a ReturnParam, or the cast throws ClassCastException.
            par = (ReturnParam) returnParameters.nextElement();
            // Only type "I" is sent, and such an element must also be a ReturnInfoParam for the
            // group cast to succeed.
            if (par.getParamType().equals("I")) {
                infoParameterLabels.add(par.getParamName());
                infoParameterValues.add(par.getParamValue());
                infoParameterGroups.add(((ReturnInfoParam) par).getParamGroup());
                infoParameterValueHints.add(par.getParamValueHint());
            }
        }
        if (infoParameterLabels.size() < 1) {
            return;
        }

        Connection db_conn = null;

        CallableStatement cs = null;
        int retryCount = 0;
        // The post-increment makes the body run at most getDBRetryCount() times; with a count of
        // 3, attempts run at counter values 0, 1 and 2. A count of zero or less sends nothing.
        while (retryCount++ < JInterp.getDBRetryCount()) {
            try {
                db_conn = getConnection();
                cs = db_conn.prepareCall(
                        "begin ? := SSP_ins_info_parms_array(?,?,?,?,?,?,?); end;");
                cs.registerOutParameter(1, Types.INTEGER);
                cs.setString(2, wo_id);
                cs.setInt(3, srq_id);
                cs.setInt(4, csdl_seq_no);
                // The zero-length array only gives toArray its element type, so each call returns
                // a String[] sized to its list.
                String[] stringArrayType = new String[0];
                // The descriptors resolve the named SQL collection types on this particular
                // connection. They are rebuilt on each attempt because the connection may be new
                // after a refresh.
                ArrayDescriptor desc_lbl = ArrayDescriptor.createDescriptor("PARM_LBL_ARRAY", db_conn);
                ArrayDescriptor desc_vlu = ArrayDescriptor.createDescriptor("PARM_VLU_ARRAY", db_conn);
                ArrayDescriptor desc_grp = ArrayDescriptor.createDescriptor("PARM_GRP_ARRAY", db_conn);
                ArrayDescriptor desc_vlu_hint = ArrayDescriptor.createDescriptor("VLU_HINT_ARRAY", db_conn);

                ARRAY lblArray = new ARRAY(desc_lbl, db_conn, infoParameterLabels.toArray(stringArrayType));
                ARRAY vluArray = new ARRAY(desc_vlu, db_conn, infoParameterValues.toArray(stringArrayType));
                ARRAY grpArray = new ARRAY(desc_grp, db_conn, infoParameterGroups.toArray(stringArrayType));
                ARRAY vluHintArray = new ARRAY(desc_vlu_hint, db_conn, infoParameterValueHints.toArray(stringArrayType));
                cs.setArray(5, lblArray);
                cs.setArray(6, vluArray);
                cs.setArray(7, grpArray);
                cs.setArray(8, vluHintArray);
                cs.execute();
                // Out parameter 1 is the procedure's return code. A nonzero code is only logged;
                // it neither retries nor throws.
                int erc = cs.getInt(1);
                if (erc != 0) {
                    Diagnostic.diag(Diagnostic.PROG, null,
                            "Error returned from executing SSP_ins_info_parms for SRQ_ID " +
                            srq_id);
                } else {
                    Diagnostic.diag(Diagnostic.LOW, null,
                            "Successfully executed SSP_ins_info_parms_array for " +
                            infoParameterLabels.toString());
                }

                // This return still runs the finally block, so the statement and connection are
                // closed on success too.
                return;
            } catch (SQLRecoverableException e) {
                Diagnostic.diag(Diagnostic.PROG, null, e);
            } catch (Exception sqle) {
                Diagnostic.diag(Diagnostic.PROG, null,
                        "Failed to execute SSP_ins_info_parms for SRQ_ID " +
                        srq_id + ", " + sqle.getMessage());
                sqle.printStackTrace();
                return;
            } finally {
                try {
                    cs.close();
                } catch (Throwable ex) {
                    Diagnostic.diag(Diagnostic.PROG, null,
                            "Failed to execute SSP_ins_info_parms for SRQ_ID " +
                            srq_id + ", " + ex.getMessage());
                }
                // Each attempt closes its own connection, whatever the outcome.
                closeConnection(db_conn);
            }
            // only reached after a recoverable connection error
            JInterp.refreshDBConnection("SARM");
        }
    }

    private static Connection getConnection() throws SQLException {

        return JInterp.getDBConnection("SARM");
    }

    private static void closeConnection(Connection conn) {
        try {
            conn.close();
        } catch (Exception e) {
            Diagnostic.diag(Diagnostic.PROG, null,
                    "Exception caught: " +
                    e.getMessage());
            Diagnostic.diag(Diagnostic.PROG, null, e);
        }
    }
}

package com.brivanex.activation.jinterpreter;

import com.brivanex.activation.dao.LargeDataDAO;
import com.brivanex.activation.db.JDBCUtil;
import com.brivanex.activation.server.Diagnostic;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Base class of the cartridges that JInterp runs. A RUN request creates an instance of a
 * subclass, hands it the order and communication parameters and the pooled NE connection, and
 * invokes one of its public no-argument methods. The method talks to the NE through
 * getConnection(), adds return parameters and sets the exit type.
 *
 * Order parameters read here: SRQ_ID, ASDL_UNID, WO_ID, CSDL_SEQ_NO (SRQ logging to SARM) and
 * CSDL_CMD, ASDL_CMD, NE_VENDOR, TECH_TYPE, SFTWR_LOAD (user-defined exit types and NE string
 * substitutions).
 */
public class JProcessor implements ExitType {

    private Properties orderParams = new Properties();
    private Properties orderParamHints = new Properties();
    private Properties commParams = new Properties();
    private NEConnection conn = null;
    private Vector returnParams = new Vector();

    private String asdlExitType = SUCCEED;
    private String userExitType = SUCCEED;
    private String errorText = "";
    private String description = "";
    private Pattern searchPattern = null;

    public JProcessor() {
    }

    void prepareOrderParmsForInvocation(Properties orderParamHints) {
        this.orderParamHints = orderParamHints;
    }

    /**
     * conn is null when no connection is pooled for the NE and device.
     */
    void prepareForInvocation(Properties orderParams, Properties commParams, NEConnection conn) {
        this.orderParams = orderParams;
        this.commParams = commParams;
        this.conn = conn;
        if (conn == null)
            return;
        String srq_id = getOrderParam("SRQ_ID");
        if (srq_id == null) {
            conn.setLog(null);
            return;
        }
        conn.setLog(new LogObject(srq_id, getOrderParam("ASDL_UNID"), getOrderParam("WO_ID"), getOrderParam("CSDL_SEQ_NO")));
        conn.getLog().setNEStrSub(JInterp.getUserDefinedNEStringSubstitutionCollection(getOrderParam("CSDL_CMD"),
                getOrderParam("ASDL_CMD"), getOrderParam("NE_VENDOR"), getOrderParam("TECH_TYPE"), getOrderParam("SFTWR_LOAD"), this));
        // The response log of a virtual screen is kept in LOGDIR/ne_logs until it is returned to SARM.
        VirtualScreen vs = conn.getVirtualScreen();
        if (vs != null) {
            File respFile = new File(System.getProperty("LOGDIR", "."), "ne_logs/" + srq_id + "_" + getOrderParam("ASDL_UNID") + ".resp");
            respFile.getParentFile().mkdirs();
            vs.setResponseFileParams(respFile.getPath(), srq_id, getOrderParam("ASDL_UNID"));
        }
    }

    public String getOrderParam(String name) {
        return orderParams.getProperty(name);
    }

    public String getOrderParamHint(String name) {
        return orderParamHints.getProperty(name);
    }

    public Properties getOrderParams() {
        return orderParams;
    }

    public String getCommParam(String name) {
        return commParams.getProperty(name);
    }

    public NEConnection getConnection() {
        return conn;
    }

    public void addReturnParam(ReturnParam param) {
        returnParams.addElement(param);
    }

    Enumeration getReturnParams() {
        return returnParams.elements();
    }

    //------------------------------------------
    //  EXIT TYPES
    //------------------------------------------

    public String getASDLExitType() {
        return asdlExitType;
    }

    public String getUserExitType() {
        return userExitType;
    }

    public String getErrorText() {
        return errorText;
    }

    /**
     * Sets the exit by a user exit name; the ASDL exit type is its base type from the compatible
     * exit map (a base exit name maps to itself).
     */
    public void setASDLExitType(String userExit, String errorText) {
        JInterp.CompatUserDefinedExitType exit = JInterp.getExitMap(userExit, getOrderParam("ASDL_CMD"), this);
        if (exit == null) {
            Diagnostic.diag(Diagnostic.PROG, this, "Unknown exit type " + userExit);
            setExit(FAIL, FAIL, "", null, errorText);
        } else {
            setExit(exit.userType, exit.baseType, exit.description, null, errorText);
        }
    }

    /**
     * Matches an NE response against the user-defined exit types of the order's context. On a
     * match the exit is set to that type and its user type returned; otherwise null.
     */
    public String matchNEResponse(String response) {
        List types = JInterp.getUserDefinedExitMapCollection(getOrderParam("CSDL_CMD"), getOrderParam("ASDL_CMD"),
                getOrderParam("NE_VENDOR"), getOrderParam("TECH_TYPE"), getOrderParam("SFTWR_LOAD"), this);
        if (types == null || response == null)
            return null;
        for (Iterator i = types.iterator(); i.hasNext(); ) {
            JInterp.UserDefinedExitType type = (JInterp.UserDefinedExitType) i.next();
            if (type.searchPattern.matcher(response).find()) {
                setExit(type.userType, type.baseType, type.description, type.searchPattern, type.description);
                return type.userType;
            }
        }
        return null;
    }

    private void setExit(String userType, String baseType, String description, Pattern pattern, String errorText) {
        this.userExitType = userType;
        this.asdlExitType = baseType;
        this.description = description;
        this.searchPattern = pattern;
        this.errorText = (errorText == null) ? "" : errorText;
    }

    public String getBaseType() {
        return asdlExitType;
    }

    public String getDescription() {
        return description;
    }

    public Pattern getSearchPattern() {
        return searchPattern;
    }

    //------------------------------------------
    //  LOGGING AND RESULTS
    //------------------------------------------

    public boolean log(String msg, String eventType) {
        return conn != null && conn.log(msg, eventType);
    }

    String getPortEnableDisableStatus() {
        return (conn == null) ? "N" : conn.getPortEnableDisableStatus();
    }

    /**
     * Writes the buffered SRQ events of the connection together with the info parameters.
     */
    void flushLogsWithInfoParams() {
        if (conn == null)
            return;
        List labels = new ArrayList(), values = new ArrayList(), groups = new ArrayList(), hints = new ArrayList();
        for (Enumeration e = getReturnParams(); e.hasMoreElements(); ) {
            ReturnParam par = (ReturnParam) e.nextElement();
            if (par instanceof ReturnInfoParam) {
                labels.add(par.getParamName());
                values.add(par.getParamValue());
                groups.add(((ReturnInfoParam) par).getParamGroup());
                hints.add(par.getParamValueHint());
            }
        }
        conn.flushLogWithInfoParams((String[]) labels.toArray(new String[0]), (String[]) values.toArray(new String[0]),
                (String[]) groups.toArray(new String[0]), (String[]) hints.toArray(new String[0]));
    }

    /**
     * Stores the values of the return parameters marked LARGE_DATA_REFERENCE in SARM and
     * replaces each value by its reference.
     */
    void saveLargeReturnData() throws SQLException {
        List large = new ArrayList();
        for (Enumeration e = getReturnParams(); e.hasMoreElements(); ) {
            ReturnParam par = (ReturnParam) e.nextElement();
            if (ReturnParam.LARGE_DATA_REFERENCE.equals(par.getParamValueHint()))
                large.add(par);
        }
        if (large.isEmpty())
            return;
        String[] data = new String[large.size()];
        for (int i = 0; i < data.length; i++)
            data[i] = ((ReturnParam) large.get(i)).getParamValue();
        Connection db = JInterp.getDBConnection("SARM");
        try {
            BigDecimal[] ids = new LargeDataDAO(db, new LargeDataDAO.LargeDataDAOLogger() {
                public void log(String message) {
                    Diagnostic.diag(Diagnostic.LOW, JProcessor.this, message);
                }
            }).newLargeData(data);
            for (int i = 0; i < ids.length; i++)
                ((ReturnParam) large.get(i)).setParamValue(ids[i].toString());
        } finally {
            JDBCUtil.close(db, null, null);
        }
    }

    void cleanup() {
        if (conn != null && conn.getVirtualScreen() != null)
            conn.getVirtualScreen().removeResponseFile();
        conn = null;
    }
}

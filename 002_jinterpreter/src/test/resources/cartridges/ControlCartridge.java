import com.brivanex.activation.jinterpreter.JProcessor;
import com.brivanex.activation.jinterpreter.NEConnection;
import com.brivanex.activation.jinterpreter.ReturnGlobalParam;
import com.brivanex.activation.server.ASCAppl;
import com.brivanex.activation.server.EventLog;
import com.brivanex.activation.server.Security;

import java.sql.SQLException;

/**
 * Example cartridge using the control server of a JInterp started with -c: secure data of the
 * NE and the server's security settings, and a system event.
 */
public class ControlCartridge extends JProcessor {

    /**
     * Loads the security settings of order parameter SERVER, returns the NE's class B data
     * (key NE@-@DEVICE) before and after setting it to order parameter NEW_VALUE, logs an event.
     */
    public void secure() throws SQLException {
        Security security = ASCAppl.getSecurity();
        NEConnection ne = getConnection();
        String key = ne.getNE() + "@-@" + ne.getDevice();
        security.loadSecurityData(getOrderParam("SERVER"));
        addReturnParam(new ReturnGlobalParam("AUDIT_LEVEL", String.valueOf(security.getAuditLevel())));
        addReturnParam(new ReturnGlobalParam("OLD", security.getSecureData(key, Security.CLASS_B_DATA)));
        security.setSecureData(key, getOrderParam("NEW_VALUE"), "rotated");
        addReturnParam(new ReturnGlobalParam("NEW", security.getSecureData(key, Security.CLASS_B_DATA)));
        EventLog.event("SECURE", this, "secure data of " + key + " rotated");
    }
}

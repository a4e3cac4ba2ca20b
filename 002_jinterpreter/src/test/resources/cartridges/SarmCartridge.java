import com.brivanex.activation.jinterpreter.EventType;
import com.brivanex.activation.jinterpreter.JProcessor;
import com.brivanex.activation.jinterpreter.ParamHelper;
import com.brivanex.activation.jinterpreter.ReturnGlobalParam;
import com.brivanex.activation.jinterpreter.ReturnInfoParam;
import com.brivanex.activation.jinterpreter.ReturnParam;
import com.brivanex.activation.jinterpreter.SocketConnection;

import java.io.IOException;
import java.util.Vector;

/**
 * Example cartridge for the SARM data of an order: the SRQ log, info parameters and large
 * return values. The order parameters SRQ_ID, ASDL_UNID, WO_ID and CSDL_SEQ_NO name the order.
 */
public class SarmCartridge extends JProcessor {

    /**
     * Sends order parameter COMMAND to the NE (REPEAT times, default once), logs each command and
     * answer as SRQ events and returns the last answer as an info parameter.
     */
    public void logged() throws IOException {
        SocketConnection ne = (SocketConnection) getConnection();
        String cmd = getOrderParam("COMMAND");
        String answer = "";
        for (int i = Integer.parseInt(getOrderParams().getProperty("REPEAT", "1")); i > 0; i--) {
            log(cmd, EventType.NE_CMD_EVENT);
            ne.write(cmd + "\n", 0, cmd.length() + 1);
            char[] buf = new char[256];
            int n = ne.read(buf, 0, buf.length);
            answer = new String(buf, 0, Math.max(n, 0)).trim();
            log(answer, EventType.NE_RESP_EVENT);
        }
        addReturnParam(new ReturnInfoParam("ANSWER", answer, "NE"));
        addReturnParam(new ReturnInfoParam("PORT_XML", "<port/>", "PORTS", ReturnParam.XML_REFERENCE));
    }

    /** Returns TEXT repeated COUNT times, stored in SARM as large data: the reply carries its reference. */
    public void large() {
        StringBuffer value = new StringBuffer();
        for (int i = Integer.parseInt(getOrderParam("COUNT")); i > 0; i--)
            value.append(getOrderParam("TEXT"));
        addReturnParam(new ReturnGlobalParam("REPORT", value.toString(), ReturnParam.LARGE_DATA_REFERENCE));
    }

    /** Writes info parameters to SARM without SRQ events. */
    public void infoOnly() {
        Vector<ReturnParam> params = new Vector<ReturnParam>();
        params.add(new ReturnInfoParam("STATE", "ACTIVE", "LINE"));
        params.add(new ReturnGlobalParam("NOT_INFO", "skipped"));
        ParamHelper.sendReturnParameters(params.elements(), getOrderParam("WO_ID"),
                Integer.parseInt(getOrderParam("SRQ_ID")), Integer.parseInt(getOrderParam("CSDL_SEQ_NO")));
    }
}

import com.brivanex.activation.jinterpreter.JProcessor;
import com.brivanex.activation.jinterpreter.ReturnGlobalParam;
import com.brivanex.activation.jinterpreter.ReturnInfoParam;
import com.brivanex.activation.jinterpreter.ReturnRollbackParam;
import com.brivanex.activation.jinterpreter.SocketConnection;

import java.io.IOException;

/**
 * Example cartridge. JInterp loads it from JINTERP_CLASSPATH and a RUN request names one of
 * its methods.
 */
public class SampleCartridge extends JProcessor {

    /** Returns one parameter of each type. */
    public void params() {
        addReturnParam(new ReturnGlobalParam("G_PARAM", "global value"));
        addReturnParam(new ReturnRollbackParam("R_PARAM", "rollback value"));
        addReturnParam(new ReturnInfoParam("I_PARAM", "info value", "INFO_GROUP"));
    }

    /**
     * Sends order parameter COMMAND to the NE over the socket connection, returns the answer
     * and matches it against the user-defined exit types.
     */
    public void command() throws IOException {
        SocketConnection ne = (SocketConnection) getConnection();
        String cmd = getOrderParam("COMMAND") + "\n";
        ne.write(cmd, 0, cmd.length());
        char[] buf = new char[256];
        int n = ne.read(buf, 0, buf.length);
        String answer = new String(buf, 0, Math.max(n, 0)).trim();
        matchNEResponse(answer);
        addReturnParam(new ReturnGlobalParam("ANSWER", answer));
    }

    /** Sets the exit by the user exit name in order parameter EXIT. */
    public void exit() {
        setASDLExitType(getOrderParam("EXIT"), "exit " + getOrderParam("EXIT"));
    }
}

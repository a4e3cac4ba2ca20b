import com.brivanex.activation.jinterpreter.JProcessor;
import com.brivanex.activation.jinterpreter.ReturnGlobalParam;
import com.brivanex.activation.jinterpreter.TelnetConnection;
import com.brivanex.activation.jinterpreter.VirtualScreen;
import com.brivanex.activation.protocol.telnet.TelnetException;
import com.brivanex.activation.protocol.virtualscreen.VirtualScreenImpl;

/**
 * Example cartridge for a telnet NE (the stand-in in stubs/telnet-ne): a command at the prompt,
 * and the full-screen port table read through the virtual screen.
 */
public class TelnetCartridge extends JProcessor {

    /**
     * Sends order parameter COMMAND and returns the answer, cut before the prompt where it holds
     * one. With order parameter WAIT, that text is waited for 2 s instead of the prompt.
     */
    public void command() throws Exception {
        TelnetConnection ne = (TelnetConnection) getConnection();
        String prompt = ne.getCommParam("PROMPT", ">");
        ne.sendln(getOrderParam("COMMAND"));
        try {
            String answer = getOrderParam("WAIT") == null ? ne.waitfor(prompt) : ne.waitfor(getOrderParam("WAIT"), 2);
            int end = answer.lastIndexOf(prompt);
            addReturnParam(new ReturnGlobalParam("ANSWER", (end < 0 ? answer : answer.substring(0, end)).trim()));
        } catch (TelnetException e) {
            setASDLExitType(FAIL, e.getMessage());
        }
    }

    /**
     * Opens the port table, reads port 1 by position, selects port 2 with the down key, toggles
     * it with ENTER, leaves with Q and returns the rows read and the response log.
     */
    public void screen() throws Exception {
        TelnetConnection ne = (TelnetConnection) getConnection();
        VirtualScreen vs = ne.getVirtualScreen();
        vs.startResponseLog();
        ne.sendln("SCREEN");
        addReturnParam(new ReturnGlobalParam("TITLE", vs.get("PORT CONFIGURATION", 10, 1)));
        vs.get(22, "3", "UP/DOWN", 10, 1);
        addReturnParam(new ReturnGlobalParam("PORT1", vs.get(5, 3, 22)));
        vs.sendKey(VirtualScreenImpl.KEY_DOWN, 0);
        vs.get("C", "C", ">", 10, 1);
        vs.sendKey(VirtualScreenImpl.KEY_ENTER, 0);
        vs.get(6, "9", "ENABLED", 10, 1);
        addReturnParam(new ReturnGlobalParam("PORT2", vs.get(6, 3, 22)));
        addReturnParam(new ReturnGlobalParam("CURSOR", vs.getCursorRow() + "," + vs.getCursorColumn()));
        vs.sendKey('q', 0);
        ne.waitfor(ne.getCommParam("PROMPT", ">"));
        vs.returnResponseLog();
    }
}

import com.brivanex.activation.jinterpreter.ConnectionException;
import com.brivanex.activation.jinterpreter.JProcessor;
import com.brivanex.activation.jinterpreter.ResponseHandler;
import com.brivanex.activation.jinterpreter.ResponseHandlerManager;
import com.brivanex.activation.jinterpreter.ReturnGlobalParam;

/**
 * Example cartridge that runs a response handler for asynchronous NE responses. Order parameter
 * HANDLER names the handler instance.
 */
public class HandlerCartridge extends JProcessor {

    /** Creates a handler of class HANDLER_CLASS listening on NE_PORT and starts it. */
    public void start() throws ConnectionException {
        ResponseHandler handler = ResponseHandlerManager.createResponseHandler(getOrderParam("HANDLER_CLASS"),
            getOrderParam("HANDLER"));
        handler.setParam("PORT", getOrderParam("NE_PORT"));
        ResponseHandlerManager.startResponseHandler(handler);
        state();
    }

    /** Stops the handler and removes it from the manager. */
    public void stop() {
        ResponseHandlerManager.stopResponseHandler(getOrderParam("HANDLER"));
        ResponseHandlerManager.destroyResponseHandler(getOrderParam("HANDLER"));
        state();
    }

    /** Returns the handler's state, or NONE when the manager does not have it. */
    public void state() {
        ResponseHandler handler = ResponseHandlerManager.getResponseHandler(getOrderParam("HANDLER"));
        addReturnParam(new ReturnGlobalParam("STATE", handler == null ? "NONE" : handler.getState(handler.getState())));
    }
}

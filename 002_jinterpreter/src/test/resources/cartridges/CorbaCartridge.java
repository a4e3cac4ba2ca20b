import com.brivanex.activation.jinterpreter.CORBAConnection;
import com.brivanex.activation.jinterpreter.JProcessor;
import com.brivanex.activation.jinterpreter.ReturnGlobalParam;

import org.omg.CORBA.Request;
import org.omg.CORBA.TCKind;

/**
 * Example cartridge for a CORBA NE: calls string greet(in string name) of a Greeter object
 * (IDL:nepeers/Greeter:1.0) through the dynamic invocation interface and returns the answer.
 */
public class CorbaCartridge extends JProcessor {

    /** The object bound under NAME (components separated by '/') in the name service. */
    public void greetByName() {
        CORBAConnection ne = (CORBAConnection) getConnection();
        greet(ne, ne.getObjectByName(getOrderParam("NAME").split("/")), getOrderParam("NAME"));
    }

    /** The object whose stringified reference is IOR. */
    public void greetByIOR() {
        CORBAConnection ne = (CORBAConnection) getConnection();
        greet(ne, ne.getObjectByIOR(getOrderParam("IOR")), "IOR");
    }

    private void greet(CORBAConnection ne, org.omg.CORBA.Object greeter, String what) {
        if (greeter == null) {
            setASDLExitType(FAIL, "no object " + what);
            return;
        }
        Request req = greeter._request("greet");
        req.add_in_arg().insert_string(getOrderParam("WHO"));
        req.set_return_type(ne.getORB().get_primitive_tc(TCKind.tk_string));
        req.invoke();
        addReturnParam(new ReturnGlobalParam("ANSWER", req.return_value().extract_string()));
    }
}

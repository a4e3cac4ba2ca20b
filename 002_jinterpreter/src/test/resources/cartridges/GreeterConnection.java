import com.brivanex.activation.jinterpreter.CORBAConnection;

/**
 * Example CORBA connection class, named by CONNECT: the ORB of CORBAConnection, destroyed on
 * DISCONNECT.
 */
public class GreeterConnection extends CORBAConnection {

    protected void disconnect() {
        getORB().destroy();
    }
}

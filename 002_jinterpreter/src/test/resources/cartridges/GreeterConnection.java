import com.brivanex.activation.jinterpreter.CORBAConnection;

/**
 * Example CORBA connection class, named by CONNECT: the ORB of CORBAConnection, destroyed on
 * DISCONNECT.
 */
public class GreeterConnection extends CORBAConnection {

    static {
        // glassfish-corba 4.2's MBean library stops ORB.init on JDK 17 unless told to skip this check
        System.setProperty("org.glassfish.gmbal.no.multipleUpperBoundsException", "true");
    }

    protected void disconnect() {
        getORB().destroy();
    }
}

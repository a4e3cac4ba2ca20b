package nepeers;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

/**
 * Stand-in for the object a CORBA network element serves: interface IDL:nepeers/Greeter:1.0 with
 * one operation, string greet(in string name), answering "Hello, " + name.
 */
public class GreeterServant extends Servant implements InvokeHandler {
	static final String[] IDS = { "IDL:nepeers/Greeter:1.0" };

	public String[] _all_interfaces(POA poa, byte[] objectId) {
		return IDS;
	}

	public OutputStream _invoke(String method, InputStream in, ResponseHandler rh) {
		if ( !method.equals("greet") )
			throw new BAD_OPERATION(method);
		String name = in.read_string();
		OutputStream out = rh.createReply();
		out.write_string("Hello, " + name);
		return out;
	}
}

package nepeers;

import com.sun.corba.ee.impl.naming.cosnaming.TransientNameService;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Properties;

import org.omg.CORBA.ORB;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextHelper;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

/**
 * Stand-in for the CORBA network element and its name service that CORBAConnection talks to:
 * glassfish-corba's transient CosNaming service on localhost, its root context IOR written as the
 * first line of the NSIORFILE file, with a GreeterServant bound under the name "Greeter".
 *
 * NamingService port nsIorFile
 */
public class NamingService {

	/** Starts the ORB and the name service, binds the servant; returns the servant's IOR. */
	public static String start(int port, String iorFile) throws Exception {
		// glassfish-corba 4.2's MBean library stops ORB.init on JDK 17 unless told to skip this check
		System.setProperty("org.glassfish.gmbal.no.multipleUpperBoundsException", "true");
		Properties props = new Properties();
		props.setProperty("com.sun.corba.ee.ORBServerHost", "localhost");
		props.setProperty("com.sun.corba.ee.ORBServerPort", String.valueOf(port));
		ORB orb = ORB.init(new String[0], props);
		NamingContext root = NamingContextHelper.narrow(new TransientNameService((com.sun.corba.ee.spi.orb.ORB) orb).initialNamingContext());
		try (PrintWriter w = new PrintWriter(new FileWriter(iorFile))) {
			w.println(orb.object_to_string(root));
		}
		POA poa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
		poa.the_POAManager().activate();
		org.omg.CORBA.Object greeter = poa.servant_to_reference(new GreeterServant());
		root.rebind(new NameComponent[] { new NameComponent("Greeter", "") }, greeter);
		return orb.object_to_string(greeter);
	}

	public static void main(String[] args) throws Exception {
		if ( args.length != 2 ) {
			System.err.println("usage: NamingService port nsIorFile");
			System.exit(2);
		}
		String ior = start(Integer.parseInt(args[0]), args[1]);
		System.out.println("Name service on localhost:" + args[0] + ", root IOR in " + args[1] + "; Greeter bound, IOR:");
		System.out.println(ior);
		// serve until the process is stopped
		Thread.currentThread().join();
	}
}

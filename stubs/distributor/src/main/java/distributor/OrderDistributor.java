package distributor;

import com.brivanex.activation.protocol.du.CDU;
import com.brivanex.activation.protocol.du.DU;
import com.brivanex.activation.protocol.du.DUInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Stand-in for the order distributor that sends requests to JInterp: builds one request from
 * its arguments with the CDU classes, sends it, prints the reply.
 *
 * OrderDistributor host port RUN class method ne lineDiag screenDiag [c:KEY=VALUE]... [KEY=VALUE[=HINT]]...
 * OrderDistributor host port CONNECT connClass devType device loopback ne lineDiag screenDiag [c:KEY=VALUE]...
 * OrderDistributor host port DISCONNECT device ne
 * OrderDistributor host port FLUSH className|ALL
 * OrderDistributor host port CHANGE_DIAG_LEVEL KERN|LOW|SANE|PROG
 */
public class OrderDistributor {
	static final String[] TYPES = { "RUN", "CONNECT", "DISCONNECT", "FLUSH", "CHANGE_DIAG_LEVEL" };

	public static CDU buildRequest(String[] args, int from) {
		CDU req = new CDU();
		int type = java.util.Arrays.asList(TYPES).indexOf(args[from]);
		if ( type < 0 )
			throw new IllegalArgumentException("Unknown request " + args[from]);
		req.addADU(type);
		if ( type == 3 || type == 4 ) {
			req.addADUTuple(args[from], args[from + 1]);
			return req;
		}
		int fixed = (type == 0) ? 5 : (type == 1) ? 7 : 2;
		for (int i = from + 1; i <= from + fixed; i++)
			req.addADU(args[i]);
		if ( type == 2 )
			return req;
		CDU comm = new CDU();
		CDU order = new CDU();
		for (int i = from + fixed + 1; i < args.length; i++) {
			boolean isComm = args[i].startsWith("c:");
			String[] kv = (isComm ? args[i].substring(2) : args[i]).split("=", isComm ? 2 : 3);
			CDU pair = new CDU();
			for (String s : kv)
				pair.addADU(s);
			if ( kv.length == 1 )
				pair.addADU("");
			(isComm ? comm : order).add(pair);
		}
		req.add(comm);
		if ( type == 0 )
			req.add(order);
		return req;
	}

	public static DU send(String host, int port, CDU req) throws IOException {
		try (Socket sock = new Socket(host, port)) {
			BufferedOutputStream out = new BufferedOutputStream(sock.getOutputStream());
			req.encode(out);
			out.flush();
			return new DUInputStream(new BufferedInputStream(sock.getInputStream())).decode();
		}
	}

	public static void main(String[] args) throws IOException {
		if ( args.length < 4 ) {
			System.err.println("Usage: OrderDistributor host port RUN|CONNECT|DISCONNECT|FLUSH|CHANGE_DIAG_LEVEL fields...");
			System.exit(1);
		}
		CDU req = buildRequest(args, 2);
		System.out.println("Request: " + req);
		System.out.println("Reply: " + send(args[0], Integer.parseInt(args[1]), req));
	}
}

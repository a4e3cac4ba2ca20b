import com.brivanex.activation.jinterpreter.ResponseHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Example response handler: takes asynchronous NE responses on localhost port PORT, one line per
 * connection. A line names a work order, which is resumed in SARM and answered "DONE <order>";
 * the line FAIL makes the handler fail.
 */
public class SampleResponseHandler extends ResponseHandler {
    private ServerSocket server;

    public void preRun() throws Exception {
        server = new ServerSocket(Integer.parseInt((String) getParam("PORT")), 5, InetAddress.getLoopbackAddress());
        server.setSoTimeout(200);
    }

    /** Waits at most 200 ms for an NE, so that a stop is seen between calls. */
    public void process() throws Exception {
        Socket ne;
        try {
            ne = server.accept();
        } catch (SocketTimeoutException e) {
            return;
        }
        try (Socket s = ne) {
            String order = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
            if ("FAIL".equals(order))
                throw new Exception("NE reported a failure");
            resumeWorkOrder(order);
            new PrintWriter(s.getOutputStream(), true).println("DONE " + order);
        }
    }

    public void postRun() throws Exception {
        server.close();
    }
}

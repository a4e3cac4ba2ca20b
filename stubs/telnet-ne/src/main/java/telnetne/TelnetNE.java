package telnetne;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for a network element reached by telnet (RFC 854): negotiates SGA, terminal type and
 * window size, asks for login and password, then answers commands at the prompt "NAME> ". The
 * NE keeps a table of eight ports that the commands read and change:
 *
 *   SHOW PORT n            PORT n ENABLED|DISABLED description
 *   ENABLE PORT n, DISABLE PORT n
 *   SHOW TERMINAL          TERMINAL type columnsxrows, as negotiated
 *   SCREEN                 the port table as a full VT100 screen: UP/DOWN select a port,
 *                          ENTER toggles it, Q returns to the prompt
 *   LOGOUT
 *
 * TelnetNE port user password [name]   (listens on the loopback address)
 */
public class TelnetNE {

	static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250, SE = 240;
	static final int SGA = 3, TTYPE = 24, NAWS = 31;
	static final int PORTS = 8;

	static boolean[] enabled = new boolean[PORTS + 1];
	static String user;
	static String password;
	static String name;

	public static void main(String[] args) throws IOException {
		if (args.length < 3) {
			System.err.println("usage: TelnetNE port user password [name]");
			System.exit(2);
		}
		user = args[1];
		password = args[2];
		name = args.length > 3 ? args[3] : "NE1";
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("telnet NE " + name + " listening on " + server.getLocalPort());
		while (true) {
			final Socket s = server.accept();
			new Thread(new Runnable() {
				public void run() {
					new Session(s).run();
				}
			}).start();
		}
	}

	static synchronized String port(int n) {
		return enabled[n] ? "ENABLED" : "DISABLED";
	}

	static synchronized void setPort(int n, boolean on) {
		enabled[n] = on;
	}

	static class Session {
		Socket socket;
		InputStream in;
		OutputStream out;
		boolean[] requested = new boolean[256];
		boolean[] remote = new boolean[256];
		boolean[] local = new boolean[256];
		boolean afterCR = false;
		String terminal = "unknown";
		int width = 0, height = 0;

		Session(Socket s) {
			socket = s;
		}

		void run() {
			try {
				in = socket.getInputStream();
				out = socket.getOutputStream();
				local[SGA] = requested[SGA] = true;
				requested[TTYPE] = requested[NAWS] = true;
				out.write(new byte[] { (byte) IAC, (byte) WILL, SGA, (byte) IAC, (byte) DO, TTYPE, (byte) IAC, (byte) DO, NAWS });
				print("\r\n" + name + " telnet service\r\n\r\n");
				if (!login())
					return;
				print("\r\n" + name + "> ");
				for (String line; (line = readLine()) != null; ) {
					if (!command(line.trim()))
						return;
					print(name + "> ");
				}
			} catch (IOException e) {
			} finally {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}

		boolean login() throws IOException {
			for (int attempt = 0; attempt < 3; attempt++) {
				print("login: ");
				String u = readLine();
				print("Password: ");
				String p = readLine();
				if (u == null || p == null)
					return false;
				if (u.equals(user) && p.equals(password))
					return true;
				print("\r\nLogin incorrect\r\n");
			}
			return false;
		}

		boolean command(String line) throws IOException {
			String[] w = line.toUpperCase().split("\\s+");
			if (line.length() == 0)
				return true;
			if (w[0].equals("LOGOUT") || w[0].equals("EXIT")) {
				print("bye\r\n");
				return false;
			}
			if (w.length == 2 && w[0].equals("SHOW") && w[1].equals("TERMINAL")) {
				print("TERMINAL " + terminal + " " + width + "x" + height + "\r\n");
			} else if (w.length == 1 && w[0].equals("SCREEN")) {
				screen();
			} else if (w.length == 3 && w[1].equals("PORT") && (w[0].equals("SHOW") || w[0].equals("ENABLE") || w[0].equals("DISABLE"))) {
				int n = portNumber(w[2]);
				if (n == 0) {
					print("ERR 12 no such port " + w[2] + "\r\n");
				} else {
					if (!w[0].equals("SHOW"))
						setPort(n, w[0].equals("ENABLE"));
					print("PORT " + n + " " + port(n) + " port " + n + "\r\n");
				}
			} else {
				print("ERR 1 unknown command " + line + "\r\n");
			}
			return true;
		}

		int portNumber(String s) {
			try {
				int n = Integer.parseInt(s);
				return (n >= 1 && n <= PORTS) ? n : 0;
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		/**
		 * The port table drawn with cursor addressing; port n is on row n+4.
		 */
		void screen() throws IOException {
			StringBuffer sb = new StringBuffer("\033[2J\033[1;28HPORT CONFIGURATION " + name + "\033[3;3HPORT  STATUS    DESCRIPTION");
			for (int n = 1; n <= PORTS; n++)
				sb.append(at(n + 4, 3)).append(n).append("     ").append(pad(port(n))).append("  port ").append(n);
			sb.append(at(22, 3)).append("UP/DOWN select  ENTER toggle  Q quit");
			int sel = 1;
			sb.append(at(5, 1)).append('>').append(at(5, 1));
			print(sb.toString());
			while (true) {
				int c = readByte();
				if (c == -1)
					return;
				if (c == 'q' || c == 'Q') {
					print("\033[2J\033[H");
					return;
				}
				if (c == '\r' || c == '\n') {
					setPort(sel, port(sel).equals("DISABLED"));
					print(at(sel + 4, 9) + pad(port(sel)) + at(sel + 4, 1));
				} else if (c == 27) {
					int b = readByte();
					if (b == '[' || b == 'O') {
						b = readByte();
						int next = (b == 'A') ? Math.max(1, sel - 1) : (b == 'B') ? Math.min(PORTS, sel + 1) : sel;
						print(at(sel + 4, 1) + " " + at(next + 4, 1) + ">" + at(next + 4, 1));
						sel = next;
					}
				}
			}
		}

		String at(int row, int col) {
			return "\033[" + row + ";" + col + "H";
		}

		String pad(String s) {
			return (s + "        ").substring(0, 8);
		}

		void print(String s) throws IOException {
			out.write(s.getBytes("ISO-8859-1"));
			out.flush();
		}

		/**
		 * A line ends at CR or LF; the LF or NUL that follows a CR is dropped.
		 */
		String readLine() throws IOException {
			StringBuffer sb = new StringBuffer();
			while (true) {
				int c = readByte();
				if (c == -1)
					return sb.length() > 0 ? sb.toString() : null;
				if (c == '\r' || c == '\n')
					return sb.toString();
				sb.append((char) c);
			}
		}

		/**
		 * The next data byte, with telnet commands carried out on the way.
		 */
		int readByte() throws IOException {
			while (true) {
				int b = in.read();
				if (afterCR) {
					afterCR = false;
					if (b == 0 || b == '\n')
						continue;
				}
				if (b == '\r')
					afterCR = true;
				if (b != IAC)
					return b;
				int cmd = in.read();
				if (cmd == IAC)
					return IAC;
				if (cmd == WILL || cmd == WONT || cmd == DO || cmd == DONT)
					option(cmd, in.read());
				else if (cmd == SB)
					subnegotiation();
				else if (cmd == -1)
					return -1;
			}
		}

		/**
		 * Answers an option command; an answer to an own request is not answered again.
		 */
		void option(int cmd, int opt) throws IOException {
			if (opt < 0)
				return;
			boolean ack = requested[opt];
			requested[opt] = false;
			if (cmd == WILL) {
				if (opt == TTYPE || opt == NAWS) {
					if (!ack && !remote[opt])
						send(DO, opt);
					remote[opt] = true;
					if (opt == TTYPE)
						out.write(new byte[] { (byte) IAC, (byte) SB, TTYPE, 1, (byte) IAC, (byte) SE });
				} else if (!ack) {
					send(DONT, opt);
				}
			} else if (cmd == WONT) {
				if (remote[opt] && !ack)
					send(DONT, opt);
				remote[opt] = false;
			} else if (cmd == DO) {
				if (opt == SGA) {
					if (!ack && !local[opt])
						send(WILL, opt);
					local[opt] = true;
				} else {
					send(WONT, opt);
				}
			} else {
				if (local[opt] && !ack)
					send(WONT, opt);
				local[opt] = false;
			}
		}

		void send(int cmd, int opt) throws IOException {
			out.write(new byte[] { (byte) IAC, (byte) cmd, (byte) opt });
			out.flush();
		}

		void subnegotiation() throws IOException {
			StringBuffer data = new StringBuffer();
			while (true) {
				int b = in.read();
				if (b == -1)
					return;
				if (b == IAC) {
					b = in.read();
					if (b != IAC)
						break;
				}
				data.append((char) b);
			}
			if (data.length() > 1 && data.charAt(0) == TTYPE && data.charAt(1) == 0)
				terminal = data.substring(2);
			else if (data.length() == 5 && data.charAt(0) == NAWS) {
				width = data.charAt(1) << 8 | data.charAt(2);
				height = data.charAt(3) << 8 | data.charAt(4);
			}
		}
	}
}

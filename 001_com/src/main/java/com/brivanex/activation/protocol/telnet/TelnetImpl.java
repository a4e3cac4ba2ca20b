/*
 * Client side of a telnet connection. connect reads host, port and timeouts from properties, opens
 * a socket (through TimedSocket when the open timeout is nonzero) and keeps its raw streams. read
 * pulls raw bytes into data_buf, then negotiate feeds them one at a time through a state machine
 * held in neg_state, which survives between calls; it writes replies to DO, DONT, WILL, WONT and
 * terminal-type requests straight to the socket and hands plain data back. send escapes outgoing
 * bytes before writing, and the virtual screen supplies terminal type, window size and local echo.
 */
package com.brivanex.activation.protocol.telnet;

import com.brivanex.activation.protocol.socket.TimedSocket;
import com.brivanex.activation.protocol.virtualscreen.VirtualScreenInterface;
import com.brivanex.activation.server.Diagnostic;

import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Properties;

public class TelnetImpl implements TelnetInterface {

	/**
	 * States of the negotiate parser: plain data, after IAC, after IAC with DO, DONT, WILL or
	 * WONT, and inside a subnegotiation, with separate states for an IAC seen there.
	 */
	private static final byte TS_DATA = 0;
	private static final byte TS_IAC = 1;
	private static final byte TS_DO = 2;
	private static final byte TS_DONT = 3;
	private static final byte TS_WILL = 4;
	private static final byte TS_WONT = 5;
	private static final byte TS_SB = 6;
	private static final byte TS_SBIAC = 7;
	private static final byte TS_SBDATA = 8;
	private static final byte TS_SBDATAIAC = 9;

	private static final char CR = '\r';
	private static final char LF = '\n';

	/**
	 * Command bytes as signed Java bytes, so 255 becomes -1 and compares directly with bytes read
	 * off the wire.
	 */
	private static final byte IAC = (byte) 255;
	private static final byte DO = (byte) 253;
	private static final byte DONT = (byte) 254;
	private static final byte WILL = (byte) 251;
	private static final byte WONT = (byte) 252;
	private static final byte SB = (byte) 250;
	private static final byte SE = (byte) 240;
	private static final byte EOR = (byte) 239;

	private static final byte[] IAC_DO = { IAC, DO };
	private static final byte[] IAC_DONT = { IAC, DONT };
	private static final byte[] IAC_WILL = { IAC, WILL };
	private static final byte[] IAC_WONT = { IAC, WONT };
	private static final byte[] IAC_SB = { IAC, SB };
	private static final byte[] IAC_SE = { IAC, SE };

	/**
	 * Options this client recognises; every other option is refused.
	 */
	private static final byte TELOPT_ECHO = (byte) 1;
	private static final byte TELOPT_SGA = (byte) 3;
	private static final byte TELOPT_TTYPE = (byte) 24;
	private static final byte TELOPT_EOR = (byte) 25;
	private static final byte TELOPT_NAWS = (byte) 31;

	private static final byte TELQUAL_IS = (byte) 0;
	private static final byte TELQUAL_SEND = (byte) 1;

	/* class variables */
	private byte neg_state = TS_DATA;
	/**
	 * The subnegotiation being gathered; kept across read calls like neg_state.
	 */
	private byte cur_sb = 0;
	/**
	 * Count of bytes gathered in sb_buf for the current subnegotiation; it stops at 256, and bytes
	 * beyond that are dropped.
	 */
	private int sb_count = 0;
	private byte[] sb_buf = new byte[256];
	/**
	 * Raw bytes waiting for negotiate; empty means nothing is pending. negotiate consumes all of
	 * it and resets it to empty.
	 */
	private byte[] data_buf = new byte[0];
	/**
	 * Reused one-byte array, so write(byte) allocates nothing.
	 */
	private byte ob[] = new byte[1];
	/**
	 * Filled by init_neg with CR LF and CR NUL, which send puts in place of LF and CR.
	 */
	private byte cr_lf[] = new byte[2];
	private byte cr[] = new byte[2];

	protected Socket socket;
	protected InputStream in = null;
	protected OutputStream out = null;
	protected TelnetInputStream telnetInputStream = null;
	protected TelnetOutputStream telnetOutputStream = null;
	protected VirtualScreenInterface vs = null;

	/**
	 * Milliseconds; 0 makes connect open a plain blocking Socket.
	 */
	private int openTimeout = 5000;
	private String hostName = null;
	private String hostIpaddr = null;
	/**
	 * Default telnet port, replaced by a valid PORT property.
	 */
	private int port = 23;

	// ** constructors and finalizers **

	public TelnetImpl() {
		// Sets up the parser state and the line-ending arrays; connect repeats this so each new
		// connection starts in TS_DATA.
		init_neg();
	}

	public Socket getSocket() {
		return socket;
	}

	/*
	 * Connect to telnet host.
	 * 
	 * If an IP address is specified as well as a host name, the IP address
	 * takes precedence.
	 */
	public void connect(Properties conProps, // Properties File for connectivity
			Properties secProps // Security properties file for storing ids and passwords
	) throws IOException {
		// PORT must be 1..65535. OPEN_TIMEOUT is in seconds, for example 30 becomes 30000 ms. A
		// negative value keeps the current timeout, and a non-numeric one resets it to 5000.
		// READ_TIMEOUT is in seconds too; without a valid one reads wait without limit.
		String temp_str = null;
		int temp_int = 0;
		int readTimeout = 0;
		if (conProps == null) {
			Diagnostic.diag(Diagnostic.PROG,this,"Error: Connection failed: Connection parameters not provided.");
			throw new IOException("Error: Connection failed: Connection parameters not provided.");
		}
		// Properties
		hostName = conProps.getProperty("HOST_NAME");
		hostIpaddr = conProps.getProperty("HOST_IPADDR");
		// Neither host name, nor ipaddr are defined. Can't connect.
		if (hostName == null && hostIpaddr == null) {
			Diagnostic.diag(Diagnostic.PROG,this,"Error: Connection failed: host name or ipaddr not provided.");
			throw new IOException("Can not connect when host name or ipaddr not provided.");
		}
		// If hostIpaddr is defined, it takes precedence in connecting.
		if (hostIpaddr != null) {
			// From here on hostName holds whichever value is used to connect.
			hostName = hostIpaddr;
			Diagnostic.diag(Diagnostic.LOW, this,"Using IP address in establishing connection.");
		}
		// Check listening port
		temp_str = conProps.getProperty("PORT");
		if (temp_str == null) {
			Diagnostic.diag(Diagnostic.LOW, this,"Using default port number 23.");
		} else { // Check if it's numeric
			try {
				temp_int = Integer.valueOf(temp_str).intValue();
				if (temp_int > 0 && temp_int < 65536) {
					this.port = temp_int;
				} else { // Invalid port
					Diagnostic.diag(Diagnostic.PROG, this,"Error: Socket port invalid: [" + temp_str + "].");
					throw new IOException("Telnet port invalid: [" + temp_str + "].");
				}
			} catch (NumberFormatException ex) {
				Diagnostic.diag(Diagnostic.PROG, this,"Error: Telnet port number invalid: [" + temp_str + "].");
				IOException exx = new IOException("Telnet port number invalid: [" + temp_str + "].");
				// Keeps the parse failure as the cause.
				exx.initCause(ex);
				throw exx;
			}
		}
		temp_str = conProps.getProperty("OPEN_TIMEOUT");
		if (temp_str != null) {
			try {
				temp_int = Integer.valueOf(temp_str).intValue();
				// A value of 0 selects the untimed connect below.
				if (temp_int >= 0) {
					// convert seconds to milliseconds
					this.openTimeout = temp_int * 1000;
				}
			} catch (NumberFormatException ex) {
				this.openTimeout = 5000;
			}
		}
		temp_str = conProps.getProperty("READ_TIMEOUT");
		if (temp_str != null) {
			try {
				temp_int = Integer.valueOf(temp_str).intValue();
				if (temp_int >= 0) {
					// An explicit 0 also means no limit, since setSoTimeout treats 0 as infinite.
					readTimeout = temp_int * 1000;
				}
			} catch (NumberFormatException ex) {
			}
		}
		try {
			if (openTimeout == 0) {
				this.socket = new Socket(hostName, port);
			} else {
				// If no connection is made within openTimeout this throws InterruptedIOException,
				// which is an IOException and reaches the catch below like any other failure.
				this.socket = TimedSocket.getSocket(hostName, port,
						openTimeout);
			}
			socket.setSoTimeout(readTimeout);
			in = socket.getInputStream();
			out = socket.getOutputStream();
			// Initialize input and output streams.
			telnetOutputStream = new TelnetOutputStream(this);
			telnetInputStream = new TelnetInputStream(this);
			init_neg();
		} catch (IOException e) {
			// Closes any socket already opened and clears every stream field before rethrowing, so
			// a failed connect leaves nothing half set.
			disconnect();
			throw e;
		}
	}

	/*
	 * Disconnect the connection
	 */
	public void disconnect() throws IOException {
		// The finally clears the fields even when close throws. vs is cleared too, so
		// setVirtualScreen has to be called again after reconnecting to keep reporting terminal
		// type and size.
		try {
			if (socket != null) {
				socket.close();
			}
		} finally {
			in = null;
			out = null;
			telnetInputStream = null;
			telnetOutputStream = null;
			vs = null;
			this.socket = null;
		}
	}

	/*
	 * read timeout in milliseconds
	 */
	public void setReadTimeout(int timeout) throws SocketException {
		// Without a socket this does nothing, and the value is not kept for a later connect.
		if (socket != null) {
			this.socket.setSoTimeout(timeout);
		}
	}

	// write byte array to OutputStream
	public void write(byte b[]) throws IOException {
		// Writes raw bytes with no escaping; out is null before connect and after disconnect, so a
		// write then throws NullPointerException.
		out.write(b);
	}

	// write one byte to OutputStream
	private void write(byte b) throws IOException {
		ob[0] = b;
		out.write(ob);
	}

	/*
	 * Send data on telnet connection
	 */
	public void send(byte buf[]) throws IOException {
		int bpos = 0;
		// Each input byte becomes at most two output bytes, so three times the length always fits;
		// for example a, LF becomes a, CR, LF.
		byte tempbuf[] = new byte[buf.length * 3];

		for (int i = 0; i < buf.length; i++) {
			switch (buf[i]) {
			case (byte) LF:
				for (int j = 0; j < cr_lf.length; j++)
					tempbuf[bpos++] = cr_lf[j];
				break;

			case (byte) CR:
				for (int j = 0; j < cr.length; j++)
					tempbuf[bpos++] = cr[j];
				break;

			// A 0xFF data byte would be read as IAC, so it is sent doubled.
			case (byte) 0xff:
				tempbuf[bpos++] = (byte) 0xff;
				tempbuf[bpos++] = (byte) 0xff;
				break;

			default:
				tempbuf[bpos++] = buf[i];
			}
		}

		// Trimmed copy, so only the escaped bytes are written.
		byte newbuf[] = new byte[bpos];

		System.arraycopy(tempbuf, 0, newbuf, 0, bpos);

		write(newbuf);
	}

	/*
	 * Read data from telnet connection
	 */
	public int read(byte[] b) throws java.io.IOException {
		// Raw bytes are read into b, copied to data_buf, and then negotiate writes the plain data
		// back into b; the output is never longer than the input, so it fits. A chunk made only of
		// negotiation yields 0, and the loop reads again instead of returning 0.
		int n = 0;
		do {
			n = negotiate(b);
			if (n > 0) {
				return n;
			}
			if (in == null) {
				return -1;
			}
			// A read timeout set through setSoTimeout shows up here as SocketTimeoutException.
			n = in.read(b);
			if (n < 0) {
				return n;
			}
			load_buffer(b, n);
		} while (true);
	}

	/**
	 * Accepts any option and value and changes nothing.
	 */
	public void setOption(int option, String value) 
		throws TelnetException {
	}

	/*
	 * SetVirtual Screen that will be used for emulation
	 */
	public void setVirtualScreen(VirtualScreenInterface vs) {
		this.vs = vs;
	}

	/*
	 * Return terminal type implemented by the virtual screen mainted by the
	 * implementation
	 */
	public String getTerminalType() {
		if (vs != null) {
			return vs.getTerminalID();
		} else {
			return null;
		}
	}

	/**
	 * Width holds the columns and height holds the rows, in that order.
	 */
	public Dimension getWindowSize() {
		if (vs != null) {
			return new Dimension(vs.getColumns(), vs.getRows());
		} else {
			return null;
		}
	}

	/**
	 * Has no effect until a virtual screen is set.
	 */
	protected void setLocalEcho(boolean echo) {
		if (vs != null) {
			vs.setLocalEcho(echo);
		}
	}

	@Override
	public InputStream getInputStream() throws IOException {
		// Created on first use, so this works before connect; connect then installs a new
		// instance.
		if (this.telnetInputStream == null) {
			this.telnetInputStream = new TelnetInputStream(this);
		}
		return this.telnetInputStream;
	}
	
	@Override
	public OutputStream getOutputStream() throws IOException {
		if (this.telnetOutputStream == null) {
			this.telnetOutputStream = new TelnetOutputStream(this);
		}
		return this.telnetOutputStream;
	}

	/*
	 * Send a telnet command code preceded by IAC
	 * */
	public void sendTelnetCommand(byte code) 
		throws IOException {
		// The code byte is sent as given, so passing IAC itself produces IAC IAC.
		byte[] command = new byte[2];
		command[0]= IAC;
		command[1]= code;
		write(command);
	}

	protected void finalize() throws Throwable {
		// Closes the socket at garbage collection if disconnect was never called.
		disconnect();
	}

	// ** internal methods **

	// initialize negotiator

	private void init_neg() {
		neg_state = TS_DATA;

		cr_lf[0] = (byte) CR;
		cr_lf[1] = (byte) LF;

		cr[0] = (byte) CR;
		cr[1] = (byte) 0;
	}

	/*
	 * Process buffer of data, performing telnet negotiation
	 */

	private int negotiate(byte[] new_buf) throws java.io.IOException {
		// Works through all of data_buf in one pass, writing plain bytes into new_buf from index 0
		// and replies straight to out. It returns -1 when nothing is pending, and otherwise the
		// data count, which is 0 when the chunk held only negotiation. A command split across two
		// reads is finished on the next call because the state is kept.
		byte cur_byte, reply;
		byte[] send_buf = new byte[3];
		int neg_offset = 0, data_offset = 0;

		if (data_buf.length == 0) {
			return -1;
		}

		do {
			if (neg_offset >= data_buf.length)
				break;

			cur_byte = data_buf[neg_offset++];

			switch (neg_state) {
			case TS_DATA:
				if (cur_byte == IAC) {
					neg_state = TS_IAC;
				} else {
					new_buf[data_offset++] = cur_byte;
				}
				break;

			case TS_IAC:
				switch (cur_byte) {
				case DO:
					neg_state = TS_DO;
					break;

				case DONT:
					neg_state = TS_DONT;
					break;

				case WILL:
					neg_state = TS_WILL;
					break;

				case WONT:
					neg_state = TS_WONT;
					break;

				case SB:
					neg_state = TS_SB;
					sb_count = 0;
					break;

				// IAC IAC stands for one 255 data byte.
				case IAC:
					new_buf[data_offset++] = IAC;
					neg_state = TS_DATA;
					break;

				// Any other command byte after IAC, EOR included, is dropped.
				default:
					neg_state = TS_DATA;
					break;
				}
				break;

			// Every DO gets a three-byte reply: WILL for TTYPE, EOR, SGA, ECHO and NAWS (with a
			// virtual screen), WONT for anything else.
			case TS_DO:
				reply = WONT;

				switch (cur_byte) {
				case TELOPT_TTYPE:
					reply = WILL;
					break;

				case TELOPT_EOR:
					reply = WILL;
					break;

				case TELOPT_SGA:
					reply = WILL;
					break;

				case TELOPT_ECHO:
					reply = WILL;
					setLocalEcho(true);
					break;

				// For example, 80 columns by 24 rows sends IAC WILL NAWS, then IAC SB NAWS 0 80 0
				// 24 IAC SE. Each size is two bytes, high byte first.
				case TELOPT_NAWS:
					// The size is read from the virtual screen; without one NAWS is refused.
					Dimension wsize = getWindowSize();
					if (wsize == null)
						break;
					reply = WILL;
					this.write(IAC_WILL);
					this.write(TELOPT_NAWS);
					this.write(IAC_SB);
					this.write(TELOPT_NAWS);
					this.write((byte) (wsize.width >> 8));
					this.write((byte) (wsize.width));
					this.write((byte) (wsize.height >> 8));
					this.write((byte) (wsize.height));
					this.write(IAC_SE);
					break;
				default:
					break;
				}
				send_buf[0] = IAC;
				send_buf[1] = reply;
				send_buf[2] = cur_byte;

				// An accepted NAWS has had its WILL above, before the size.
				if (cur_byte != TELOPT_NAWS || reply == WONT)
					this.write(send_buf);

				neg_state = TS_DATA;
				break;

			// Always answers IAC WONT with the option, whatever it is; DONT ECHO also turns local
			// echo off.
			case TS_DONT:
				reply = WONT;
				switch (cur_byte) {
				case TELOPT_ECHO:
					setLocalEcho(false);
					break;
				default:
					break;
				}

				this.write(IAC_WONT);
				this.write(cur_byte);

				neg_state = TS_DATA;
				break;

			// Agrees with DO for SGA, ECHO and EOR and refuses the rest with DONT; when the server
			// will echo, local echo is turned off.
			case TS_WILL:
				switch (cur_byte) {
				case TELOPT_SGA:
					reply = DO;
					break;

				case TELOPT_ECHO:
					reply = DO;
					setLocalEcho(false);
					break;

				case TELOPT_EOR:
					reply = DO;
					break;

				default:
					reply = DONT;
					break;
				}

				send_buf[0] = IAC;
				send_buf[1] = reply;
				send_buf[2] = cur_byte;

				this.write(send_buf);

				neg_state = TS_DATA;
				break;

			// Always acknowledged with IAC DONT; when the server won't echo, local echo is turned
			// on.
			case TS_WONT:
				reply = DONT;
				switch (cur_byte) {
				case TELOPT_ECHO:
					setLocalEcho(true);
					break;
				default:
					// Action not necessary
				}
				this.write(IAC_DONT);
				this.write(cur_byte);

				neg_state = TS_DATA;
				break;

			// The first byte after IAC SB is the option code, and an IAC there moves to TS_SBIAC.
			case TS_SB:
				switch (cur_byte) {
				case IAC:
					neg_state = TS_SBIAC;
					break;
				default:
					cur_sb = cur_byte;
					sb_count = 0;
					neg_state = TS_SBDATA;
					break;
				}
				break;

			// IAC IAC in the option position takes 255 as the option; any other byte abandons the
			// subnegotiation.
			case TS_SBIAC:
				if (cur_byte == IAC) {
					sb_count = 0;
					cur_sb = cur_byte;
					neg_state = TS_SBDATA;
				} else {
					neg_state = TS_DATA;
				}

				break;

			// Gathers option data; the parser stays here until an IAC, even after sb_buf is full.
			case TS_SBDATA:
				switch (cur_byte) {
				case IAC:
					neg_state = TS_SBDATAIAC;
					break;
				default:
					if (sb_count < sb_buf.length)
						sb_buf[sb_count++] = cur_byte;
				}
				break;

			case TS_SBDATAIAC:
				// Set first, so any byte not handled below ends the subnegotiation and returns to
				// data.
				neg_state = TS_DATA;

				switch (cur_byte) {
				case SE:
					// Only TTYPE SEND is answered: IAC SB TTYPE SEND IAC SE gets IAC SB TTYPE IS,
					// then the terminal type (dumb when there is no screen), then IAC SE.
					if ((cur_sb == TELOPT_TTYPE) && (sb_count > 0)
							&& (sb_buf[0] == TELQUAL_SEND)) {
						this.write(IAC_SB);
						this.write(TELOPT_TTYPE);
						this.write(TELQUAL_IS);
						String ttype = getTerminalType();
						if (ttype == null)
							ttype = "dumb";
						this.write(ttype.getBytes());
						this.write(IAC_SE);
					}
					cur_sb = 0;
					break;

				// IAC SB inside a subnegotiation gives the same reply as IAC SE and then starts a
				// new one at TS_SB, where the next byte replaces cur_sb.
				case SB:
					if ((cur_sb == TELOPT_TTYPE) && (sb_count > 0)
							&& (sb_buf[0] == TELQUAL_SEND)) {
						this.write(IAC_SB);
						this.write(TELOPT_TTYPE);
						this.write(TELQUAL_IS);
						String ttype = getTerminalType();
						if (ttype == null)
							ttype = "dumb";
						this.write(ttype.getBytes());
						this.write(IAC_SE);
					}

					neg_state = TS_SB;
					break;

				// IAC IAC inside subnegotiation data stores one 255 byte.
				case IAC:
					neg_state = TS_SBDATA;
					if (sb_count < sb_buf.length)
						sb_buf[sb_count++] = IAC;
					break;
				}
				break;
			default:
				neg_state = TS_DATA;
				break;
			}
		} while (true);

		// Everything pending has been consumed, so the next call needs fresh input.
		data_buf = new byte[0];
		return data_offset;
	}

	/*
	 * Initialize data buffer
	 */
	private void load_buffer(byte[] b, int len) {
		// Copies exactly len bytes, so negotiate sees only what this read returned.
		data_buf = new byte[len];
		System.arraycopy(b, 0, data_buf, 0, len);
	}

}

/*
 * Implements both ends of a byte-level request and reply protocol with a daemon, over streams
 * taken either from a connector connection supplied by an ASAPDataSource or from a plain Socket.
 * The data-source path needs openConnection before any read or write. The socket constructor and
 * setSocket set up the streams at once. All encode and decode helpers share the m_is and m_os
 * fields. A message is a one-byte request code followed by big-endian ints and longs and by
 * length-prefixed strings. Paths travel with a base byte, which formPath resolves against the
 * directories given to setPathBases.
 */
package com.brivanex.activation.daemon.utils;

import com.brivanex.activation.connector.resource.spi.ASAPConnection;
import com.brivanex.activation.connector.resource.spi.ASAPDataSource;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketException;

import javax.resource.ResourceException;

public class RemoteAccess {
//-----------------------------------------------------------------------
	public static final byte REM_REQ_NONE			     = 0;
	/**
	 * Codes 11 to 17 form the file-request range, which analyseEntryRequest checks inclusively, so
	 * a new file request code has to lie between REM_REQ_OPEN_FILE and REM_REQ_MAKE_DIRS to be
	 * classified as IS_FILE_REQUEST.
	 */
	public static final byte REM_REQ_OPEN_FILE           = 11;
	public static final byte REM_REQ_LOAD_FILE           = 12; 
	public static final byte REM_REQ_SAVE_FILE           = 13; 
	public static final byte REM_REQ_DELETE_FILE         = 14; 
	public static final byte REM_REQ_RENAME_FILE         = 15; 
	public static final byte REM_REQ_MAKE_DIR            = 16; 
	public static final byte REM_REQ_MAKE_DIRS           = 17; 

	/**
	 * analyseEntryRequest places no code from 30 to 39 in any range, so receiving one of these
	 * bytes as an entry request yields IS_WRONG_REQUEST.
	 */
	public static final byte REM_FEED_FILE_INFO          = 30; 
	public static final byte REM_SAVE_FILE_START         = 31;
	public static final byte REM_FILE_DEF_END            = 39;

	/**
	 * Command codes run from 41 up to but excluding REM_CMD_DEF_END, so any byte from 41 to 88
	 * counts as a command; for example 45 gives IS_CMD_REQUEST.
	 */
	public static final byte REM_REQ_COPY_FILE           = 41;
	public static final byte REM_REQ_MOVE_FILE           = 42;
	public static final byte REM_REQ_EXTRACT_JFILE       = 43;
	public static final byte REM_REQ_COMMON_COMMAND      = 44;
	public static final byte REM_REQ_GET_PASSWORD        = 45;

	public static final byte REM_CMD_DEF_END             = 89;

	/**
	 * First byte of every state reply written by sendSuccessState, sendWarningMessage and
	 * sendErrorMessage; waitState throws if the first byte it reads differs.
	 */
	public static final byte REM_NOTIFY_STATE            = 91;

	public static final byte REM_REQ_STOP_DAEMON         = 99;

	/**
	 * State byte that follows REM_NOTIFY_STATE; in the shown send methods and in waitState, only
	 * STATE_SUCCESS is sent or read without a message.
	 */
	public static final byte STATE_SUCCESS			     = 0;
	public static final byte STATE_WARNING			     = 1;
	public static final byte STATE_ERROR			     = 2;

	/**
	 * Results of analyseEntryRequest, one for each range of request codes plus IS_WRONG_REQUEST
	 * for everything else.
	 */
	public static final int IS_NONE_REQUEST = 0;
	public static final int IS_FILE_REQUEST = 1;
	public static final int IS_CMD_REQUEST  = 2;
	public static final int IS_STOP_REQUEST = 3;
	public static final int IS_WRONG_REQUEST= 4;

	/**
	 * Base byte sent ahead of each path; formPath keeps a path with base 0 unchanged, prefixes
	 * _asap for 1 and _sybase for 2, and throws for any other value.
	 */
	public static final byte ROOT_BASED	 = 0;
	public static final byte ASAP_BASED	 = 1;
	public static final byte SYBASE_BASED = 2;

	public static final byte BYTE_0      = 0;
	public static final byte BYTE_1      = 1;

	/**
	 * Read timeout in milliseconds used by setNormalSoTimeout, so 60000 is one minute; the value 0
	 * makes socket reads wait with no limit.
	 */
	public static final int READ_TIMEOUT = 60000;
	public static final int NO_TIMEOUT   = 0;
	public static final int FILE_BUFF_LEN= 10240;

	public static final String TEMP_SUFFIX = ".temp";

//-----------------------------------------------------------------------
	protected Socket m_sock;
	/**
	 * Only the data-source constructor sets this field; openConnection asks it for wls_con.
	 */
	protected ASAPDataSource wls_ds = null;
	/**
	 * Connector connection whose streams become m_is and m_os; closeConnection disconnects it and
	 * clears it to null.
	 */
	protected ASAPConnection wls_con = null;
	protected String         ctrl_pswd = null;
	protected InputStream       m_is;
	protected OutputStream      m_os;
	protected InputStreamReader m_isr;
	protected OutputStreamWriter m_osw;
	protected boolean m_printOut = true;

	protected String _asap;
	protected String _sybase;

	/**
	 * Message text from the last doResponse call; getReply returns the same field.
	 */
	public String reply;

	public String getReply() { return reply; }
//-----------------------------------------------------------------------
	public RemoteAccess() {
		m_sock		= null;
		m_is        = null;
		m_os        = null;
		}
//-----------------------------------------------------------------------
	public RemoteAccess(ASAPDataSource _ds) {
		// Rejecting null here leaves openConnection able to reach the data source; the four stream
		// fields stay null until openConnection runs.
		if (_ds == null) {
			throw new IllegalArgumentException("RemoteAccess: ASAPDataSource is null."); 
			}
		wls_ds         = _ds;
		wls_con        = null;
		m_is           = null;
		m_os           = null;
		m_isr          = null;
		m_osw          = null;
		}
//-----------------------------------------------------------------------
	public void closeConnection() {
		// Each close has its own try block, so a failure on one stream still lets the others
		// close. m_sock itself stays set after this method.
		try {
			if (m_isr != null) { m_isr.close(); }
			} catch (IOException ex) {}
		try {
			if (m_osw != null) { m_osw.close(); }
			} catch (IOException ex) {}
		try {
			if (m_is != null) { m_is.close(); }
			} catch (IOException ex) {}
		try {
			if (m_os != null) { m_os.close(); }
			} catch (IOException ex) {}
		// The connection is disconnected only after its streams are closed, and all fields are
		// then nulled so a later openConnection starts fresh.
		if (wls_con != null) {
			wls_con.disconnect();
			}
		wls_con = null;
		m_isr   = null;
		m_osw   = null;
		m_is    = null;
		m_os    = null;
		}
//-----------------------------------------------------------------------
	public void openConnection() throws IOException {
		// A ResourceException, or a null data source after socket construction, leaves wls_con
		// null, so control falls through to the socket branch.
		try {
			wls_con = wls_ds.getConnection();
			} 
		catch (ResourceException ex) {
			wls_con = null;
			}
		catch (NullPointerException ex) { // wls_ds is null
			wls_con = null;
			}
		if (wls_con != null) {	// have a connection to server
			try {
					// get streams
				m_is = wls_con.getInputStream();
				m_os = wls_con.getOutputStream();
				} 
			catch (ResourceException ex) {
				// The ResourceException is wrapped with its cause so that callers need handle only
				// IOException.
				IOException exx = new IOException(ex.getMessage());
				exx.initCause(ex);
				throw exx;
				}
			}
		else if (m_sock != null) { 	// have a socket instance
			// Streams already set up by the socket constructor or setSocket are reused; only
			// missing ones are fetched from the socket.
			if (m_is == null) { m_is = m_sock.getInputStream(); }
			if (m_os == null) { m_os = m_sock.getOutputStream(); }
			}
		// Both streams must exist, or the method throws the same IOException; a new reader and
		// writer are made on each successful call.
		if (m_is != null) {
			m_isr = new InputStreamReader(m_is);
			if (m_os != null) {
				m_osw = new OutputStreamWriter(m_os);
				}
			else {
				throw new IOException("Cannot connect to Daemon server");
				}
			}
		else {
			throw new IOException("Cannot connect to Daemon server");
			}
		}
//-----------------------------------------------------------------------
	protected void doResponse(byte type) {
		// The caller has already read the state byte. The message is read with decodeString(), a
		// four-byte length followed by that many bytes, so a length of zero or less sets reply to
		// null. A read failure stores a fixed fallback text, and a type outside the three states
		// leaves reply unchanged.
		if (type == STATE_SUCCESS) {
			try {
				reply = decodeString();
				} catch (IOException ex) { reply = "success"; }
			} 
		else if (type == STATE_WARNING) {
			try {
				reply = decodeString();
				} catch (IOException ex) { reply = "Warning: but can't get message."; }
			} 
		else if (type == STATE_ERROR) {
			try {
				reply = decodeString();
				} catch (IOException ex) { reply = "Error : but can't get message."; }
			}
		}
//-----------------------------------------------------------------------
	public RemoteAccess(Socket socket) throws IOException {
		// Unlike the data-source constructor, this one has the streams, reader and writer ready at
		// once; calling openConnection later reuses them.
		if (socket == null) {
			throw new IllegalArgumentException("RemoteAccess: socket is null."); 
			}
		m_sock = socket;
		m_is = m_sock.getInputStream();
		m_os = m_sock.getOutputStream();

		m_isr = new InputStreamReader(m_is);
		m_osw = new OutputStreamWriter(m_os);
		}

//-----------------------------------------------------------------------
	public void setSocket(Socket socket) throws IOException {
		if (socket == null) {
			throw new IllegalArgumentException("setSocket: socket is null."); 
			}
		// The previous socket is closed before the new one replaces it, and all four stream fields
		// are rebuilt from the new socket.
		if (m_sock != null) {
			m_sock.close();
			}
		m_sock = socket;
		m_is = m_sock.getInputStream();
		m_os = m_sock.getOutputStream();
		m_isr = new InputStreamReader(m_is);
		m_osw = new OutputStreamWriter(m_os);
		}
//-----------------------------------------------------------------------
	public void setSoTimeout(int timeout) throws SocketException {
		// These timeout methods need a socket; after the data-source constructor m_sock is null
		// and the call throws NullPointerException.
		m_sock.setSoTimeout(timeout);
		}
//-----------------------------------------------------------------------
	public int getSoTimeout() throws SocketException {
		return m_sock.getSoTimeout();
		}
//-----------------------------------------------------------------------
	public void setNormalSoTimeout() throws SocketException {
		m_sock.setSoTimeout(READ_TIMEOUT);
		}
//-----------------------------------------------------------------------
	public void setInfiniteSoTimeout() throws SocketException {
		m_sock.setSoTimeout(NO_TIMEOUT);
		}
//-----------------------------------------------------------------------
	public Socket getSocket() {
		return m_sock;
		}
//-----------------------------------------------------------------------
	public InputStream getInputStream() {
		return m_is;
		}
//-----------------------------------------------------------------------
	public OutputStream getOutputStream() {
		return m_os;
		}
//-----------------------------------------------------------------------
	public InputStreamReader getInputStreamReader() {
		return m_isr;
		}
//-----------------------------------------------------------------------
	public OutputStreamWriter getOutputStreamWriter() {
		return m_osw;
		}
//-----------------------------------------------------------------------
	public void setPathBases(String asap_base, String syb_base) {
		_asap = asap_base;	_sybase = syb_base;
		}
//-----------------------------------------------------------------------
	public int analyseEntryRequest(byte entry_req) {

		// Example: byte 13 falls in 11 to 17 and gives IS_FILE_REQUEST, 99 gives IS_STOP_REQUEST,
		// and 90 gives IS_WRONG_REQUEST.
		if (entry_req == REM_REQ_NONE) {
			return IS_NONE_REQUEST;
			}
		else if ((entry_req >= REM_REQ_OPEN_FILE) && (entry_req <= REM_REQ_MAKE_DIRS)) {
			return IS_FILE_REQUEST;
			}
		else if ((entry_req >= REM_REQ_COPY_FILE) && (entry_req < REM_CMD_DEF_END)) {
			return IS_CMD_REQUEST;
			}
		else if (entry_req == REM_REQ_STOP_DAEMON) {
			return IS_STOP_REQUEST;
			}
		else {
			return IS_WRONG_REQUEST;
			}
		}
//-----------------------------------------------------------------------
	public String waitCtrlPassword() throws IOException {		
		// The length counts the terminating zero byte, so a password of three bytes arrives as
		// length 4 followed by four bytes.
		int len = decodeInt();
		return decodeString(len);
		}
//-----------------------------------------------------------------------
	public void reportFailure(String msg) throws IOException {
		sendErrorMessage(msg);
		}
//-----------------------------------------------------------------------
	public void reportSuccess() throws IOException {
		sendSuccessState();
		}
//-----------------------------------------------------------------------
	public byte waitEntryRequest() throws IOException {
		return waitRequest();
		}
//-----------------------------------------------------------------------
	public void stopDeamonServer(String pswd) throws IOException {
		// Only the stop code byte is written, and no flush follows, so a buffered output stream
		// holds it until flushed.
		writeByte(REM_REQ_STOP_DAEMON);
		}
//-----------------------------------------------------------------------
	public void process(byte entry_req) throws IOException {
		}
//-----------------------------------------------------------------------
	protected void sendCtrlPassword() throws IOException {
		}
//-----------------------------------------------------------------------
	protected void authenticate() throws IOException {
		}
//-----------------------------------------------------------------------
	protected void waitInputStream() throws IOException {
		// ready() never blocks, so this loop keeps polling; the socket read timeout does not end
		// the wait.
		while (!m_isr.ready()) {/* do nothing */}
		}
//-----------------------------------------------------------------------
	protected InputStreamReader waitInputStreamReader() throws IOException {
		while (!m_isr.ready()) {/* do nothing */}
		return m_isr;
		}
//-----------------------------------------------------------------------
	protected byte waitRequest() throws IOException {
		// The raw read result is cast, so end of stream (-1) becomes byte -1, which
		// analyseEntryRequest classifies as IS_WRONG_REQUEST.
		return (byte) m_is.read();		
		}
//-----------------------------------------------------------------------
	protected byte waitResponse() throws IOException {
		return (byte) m_is.read();		
		}
//-----------------------------------------------------------------------
	protected void sendSuccessState() throws IOException {
		// The success reply is just these two bytes; unlike the warning and error replies, no
		// message and no flush follow.
		writeByte(REM_NOTIFY_STATE);
		writeByte(STATE_SUCCESS);
		}
//-----------------------------------------------------------------------
	protected void sendWarningMessage(String warn) throws IOException {
		writeByte(REM_NOTIFY_STATE);
		writeByte(STATE_WARNING);
		// encode warning message
		int len = warn.getBytes().length;
		encodeInt(len+1);
		encodeString(warn);
		flush();
		}
//-----------------------------------------------------------------------
	protected void sendErrorMessage(String error) throws IOException {
		writeByte(REM_NOTIFY_STATE);
		writeByte(STATE_ERROR);
		// encode error message
		int len = error.getBytes().length;
		encodeInt(len + 1);
		encodeString(error);
		flush();
		}
//-----------------------------------------------------------------------
	protected byte waitState(StringBuffer ret_msg) throws IOException {
		// Success returns without reading further. For a warning or an error, the length and
		// zero-terminated text written by the send methods above are read and appended to ret_msg.
		byte res = (byte) m_is.read();		
		if (res != REM_NOTIFY_STATE) {
			throw new IOException("waitState: response is not REM_NOTIFY_STATE"); 
			}
		// readByte is used here so that end of stream after the marker throws instead of being
		// read as a state value.
		byte state = readByte();
		if (state == STATE_SUCCESS) {
			return state;
			}
		int len = decodeInt();
		String msg = decodeString(len);
		ret_msg.append(msg);
		return state;
		}
//-----------------------------------------------------------------------
	class PathInfo {
		/**
		 * Pairs a path with its base byte; the three is...Based checks compare that byte against
		 * the base constants.
		 */
		private String _path;
		private byte   _base;

		public PathInfo() { _path = null; _base = 0; }

		public PathInfo(String path, byte base) { _path = path; _base = base; }

		public void setPath(String path) { _path = path; }
		public void setBase(byte base)   { _base = base; }

		public String getPath() { return _path; }
		public byte   getBase() { return _base; }

		public boolean isRootBased()   { return _base == ROOT_BASED; };
		public boolean isAsapBased()   { return _base == ASAP_BASED; };
		public boolean isSybaseBased() { return _base == SYBASE_BASED; };
		}
//-----------------------------------------------------------------------
	protected void sendPathInfo(String path, byte base) throws IOException {
		// The wire layout is the base byte, the byte length plus one, the path bytes and a zero;
		// for example "logs/a.txt" sends base, 11, ten bytes, 0.
		writeByte(base);
		int len = path.getBytes().length;
		encodeInt(len+1);
		encodeString(path);
		flush();
		}
//-----------------------------------------------------------------------
	protected PathInfo readPathInfo() throws IOException {
		// Reads fields in the order sendPathInfo writes them; the base byte is taken raw and
		// checked only later by formPath.
		byte base = (byte) m_is.read();
		int len = decodeInt();
		String path = decodeString(len);
		return new PathInfo(path, base);
		}
//-----------------------------------------------------------------------
	protected String formPath(PathInfo pi) throws IOException {
		String path = null;

		// For the ASAP and Sybase bases, setPathBases must have been called first. With _asap set
		// to "/opt/asap" and path "conf/x", the ASAP base yields "/opt/asap/conf/x" where the
		// separator is '/'.
		if(pi.isRootBased()) {
			path = pi.getPath();
			}
		else if (pi.isAsapBased()) {
			path = _asap + File.separatorChar +pi.getPath();
			}
		else if (pi.isSybaseBased()) {
			path = _sybase + File.separatorChar +pi.getPath();
			}
		else {
			throw new IOException("Unknown path base specified."); 
			}
		
		return path;
		}
//-----------------------------------------------------------------------
	protected String formPath(String remPath, byte pathBase) throws IOException {
		// Wraps the pair in a PathInfo so that both overloads share one resolution rule.
		PathInfo temp = new PathInfo(remPath, pathBase);

		return formPath(temp);
		}
//-----------------------------------------------------------------------
	protected void writeByte(byte b) throws IOException {
		// OutputStream.write(int) writes only the low eight bits, so negative codes keep their
		// byte pattern.
		m_os.write(b);
		}
//-----------------------------------------------------------------------
	protected byte readByte() throws IOException {
		// Unlike waitRequest, which casts -1 to a byte, this method throws at end of stream.
		int ch = m_is.read(); 

		if (ch == -1) {
			throw new IOException("The stream has been reached. Nothing read."); 
			}

		return (byte) ch;
		}
//-----------------------------------------------------------------------
	protected void encodeInt(int i) throws IOException 
		{
//  MSB first, LSB last
	    m_os.write((i>>>24)&0xFF);	//MSB
	    // Example: 266 (0x0000010A) is written as bytes 00 00 01 0A; decodeInt rebuilds it in the
	    // same order.
	    m_os.write((i>>>16)&0xFF);
	    m_os.write((i>>> 8)&0xFF);
	    m_os.write((i>>> 0)&0xFF);	//LSB
	    }
//-----------------------------------------------------------------------
	protected void encodeLong(long l) throws IOException 
		{
//  MSB first, LSB last
	    m_os.write((int)(l>>>56)&0xFF);	//MSB
	    // Writes the eight bytes of the long most significant first, matching decodeLong.
	    m_os.write((int)(l>>>48)&0xFF);
	    m_os.write((int)(l>>>40)&0xFF);
	    m_os.write((int)(l>>>32)&0xFF);
	    m_os.write((int)(l>>>24)&0xFF);
	    m_os.write((int)(l>>>16)&0xFF);
	    m_os.write((int)(l>>> 8)&0xFF);
	    m_os.write((int)(l>>> 0)&0xFF);	//LSB
		}
//-----------------------------------------------------------------------
	protected void encodeString(String s) throws IOException {
		// Uses the platform default charset and ends the text with a zero byte; the length prefix
		// is written separately by the caller.
		byte[] bytes = s.getBytes();
		m_os.write(bytes);
		m_os.write(0);
		}
//-----------------------------------------------------------------------
	protected void encodeString(String s, int length) throws IOException {
		// Writes the given length and then the raw bytes with no zero byte, the layout that
		// decodeString() reads back exactly, so length should equal the byte count.
		encodeInt(length);
		byte[] bytes = s.getBytes();
		m_os.write(bytes);
		}
//-----------------------------------------------------------------------
	protected int decodeInt() throws IOException {
		int i = 0;
		int ch1 = m_is.read(); // MSB read first
	    int ch2 = m_is.read();
	    int ch3 = m_is.read();
	    int ch4 = m_is.read(); // LSB
	    // Valid byte reads lie in 0 to 255, so the OR is negative only when some read returned -1
	    // for end of stream.
	    if ((ch1 | ch2 | ch3 | ch4) < 0) throw new EOFException();

	    // Example: bytes 00 00 01 0A give 256 + 10 = 266; a first byte of 0x80 or more gives a
	    // negative int.
	    i = (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
	    return i;
		}
//-----------------------------------------------------------------------
	protected long decodeLong() throws IOException {
		long l = 0;
		long ch1 = m_is.read(); // MSB read first
	    long ch2 = m_is.read();
	    long ch3 = m_is.read();
	    long ch4 = m_is.read();
	    long ch5 = m_is.read();
	    long ch6 = m_is.read();
	    long ch7 = m_is.read();
	    long ch8 = m_is.read(); // LSB
	    // As in decodeInt, the OR turns negative only when some read hit end of stream.
	    if ((ch1 | ch2 | ch3 | ch4 | ch5 | ch6 | ch7 | ch8) < 0) throw new EOFException();

	    // The parts are longs, so the shifts by 32 to 56 keep all their bits, which shifting an
	    // int would not.
	    l = (ch1 << 56) + (ch2 << 48) + (ch3 << 40) + (ch4 << 32) 
	    			   + (ch5 << 24) + (ch6 << 16) + (ch7 << 8) + (ch8 << 0);
	    return l;
		}
//-----------------------------------------------------------------------
	protected String decodeString(int len) throws IOException {
		// len includes the terminator, so len 1 yields an empty string, and len 0 makes a negative
		// array size and throws NegativeArraySizeException.
		byte[] bytes = new byte[len-1];
		// readFully blocks until the whole array is filled or throws EOFException, unlike a single
		// read, which may return fewer bytes.
		new DataInputStream(m_is).readFully(bytes);
		String s = new String(bytes);
		// The terminator is consumed without its value being checked, so the next read starts at
		// the following field.
		m_is.read(); // eat Null
		return s;
		}
//-----------------------------------------------------------------------
	protected String decodeString() throws IOException {
		// This layout has no terminator: exactly len bytes follow, and any length of zero or less
		// returns null without reading more.
		int len = decodeInt();
		if (len > 0) {
			byte[] bytes = new byte[len];
			new DataInputStream(m_is).readFully(bytes);
			return new String(bytes);
			}
		else {
			return null;
			}
		}
//-----------------------------------------------------------------------
	protected void flush() {
		// Flush failures are dropped here, so the send methods that call this never report them.
		try {
			m_os.flush();
			} catch (IOException ex) { /* nothing to do */ }
		}
//-----------------------------------------------------------------------
	class FileInfo {
		/**
		 * The flag fields hold bytes, and booleanOf treats only 1 as true; 0 or any other value
		 * reads as false.
		 */
		public String fullPath;
		public byte  exists;
		public byte  isFile;
		public byte  isDirectory;
		public byte  canRead;
		public byte  canWrite;
		public byte  isHidden;
		public byte  isAbsolute;
		public long time_stamp;
		public long length;

		public FileInfo() {
			fullPath= "";
			exists = isFile = isDirectory = canRead = canWrite = isHidden = isAbsolute = 0;
			}
 
		private boolean booleanOf(byte b) {
			if (b == 1) return true;
			else return false;
			}

		public boolean canRead() {
			return booleanOf(canRead);
			}

		public boolean canWrite() {
			return booleanOf(canWrite);
			}

		public boolean exists() {
			return booleanOf(exists);
			}

		public boolean isAbsolute() {
			return booleanOf(isAbsolute);
			}

		public boolean isHidden() {
			return booleanOf(isHidden);
			}

		public boolean isDirectory() {
			return booleanOf(isDirectory);
			}

		public boolean isFile() {
			return booleanOf(isFile);
			}

		public long lastModified() {
			return time_stamp;
			}

		public long length() {
			return length;
			}

		public String getPath() {
			return fullPath;
			}
		}
//-----------------------------------------------------------------------
	class CommandInfo {
		/**
		 * Describes a copy, move or extract command: a command code plus a source and a
		 * destination, each a base byte and a path.
		 */
		public byte command;
		public byte src_base;
		public String src_path;
		public byte dest_base;
		public String dest_path;

		public CommandInfo() {}

		public CommandInfo(String _command, String _src_base, String _src_path, String _dest_base, String _dest_path) {
			init(_command, _src_base, _src_path, _dest_base, _dest_path);
			}

		public CommandInfo(byte _command, byte _src_base, String _src_path, byte _dest_base, String _dest_path) {
			init(_command, _src_base, _src_path, _dest_base, _dest_path);
			}

		public byte getCommand() {
			return command;
			}

		public void setCommand(byte _command) {
			command = _command;
			}

		public byte getSRC_BASE() {
			return src_base;
			}

		public void setSRC_BASE(byte _src_base) {
			src_base = _src_base;
			}

		public String getSRC_PATH() {
			return src_path;
			}

		public void setSRC_PATH(String _src_path) {
			src_path = _src_path;
			}

		public byte getDEST_BASE() {
			return dest_base;
			}

		public void setDEST_BASE(byte _dest_base) {
			dest_base = _dest_base;
			}

		public String getDEST_PATH() {
			return dest_path;
			}

		public void setDEST_PATH(String _dest_path) {
			dest_path = _dest_path;
			}

		private void init(String _command, String _srcbasedir, String _srcpath, String _destbasedir, String _destpath) {

			// Unmatched names leave a field at its byte default of 0, so an unknown command reads
			// as REM_REQ_NONE and an unknown base as ROOT_BASED; a null command or base name
			// throws NullPointerException.
			if (_command.equals("copy")) command = REM_REQ_COPY_FILE; else
			if (_command.equals("move")) command = REM_REQ_MOVE_FILE; else
			if (_command.equals("unjar")) command = REM_REQ_EXTRACT_JFILE;

			if (_srcbasedir.equals("root")) src_base = ROOT_BASED; else
			if (_srcbasedir.equals("asap")) src_base = ASAP_BASED; else
			if (_srcbasedir.equals("sybase")) src_base = SYBASE_BASED;

			// An empty or null source path becomes ".", which names the base directory itself.
			if ((_srcpath == null) || (_srcpath.length() == 0)) src_path = "."; else
				src_path = _srcpath;
	
			if (_destbasedir.equals("root")) dest_base = ROOT_BASED; else
			if (_destbasedir.equals("asap")) dest_base = ASAP_BASED; else
			if (_destbasedir.equals("sybase")) dest_base = SYBASE_BASED;

			if ((_destpath == null) || (_destpath.length() == 0)) dest_path = _srcpath; else
				dest_path = _destpath;
	
			}

		private void init(byte _command, byte _srcbasedir, String _srcpath, byte _destbasedir, String _destpath) {
			// In this overload, an empty or null source becomes "*". The destination falls back to
			// the already-defaulted src_path, so two empty paths give "*" and "*".
			command = _command;
			src_base = _srcbasedir;
			dest_base = _destbasedir;
			if ((_srcpath == null) || (_srcpath.length() == 0)) src_path = "*"; else
				src_path = _srcpath;
			if ((_destpath == null) || (_destpath.length() == 0)) dest_path = src_path; else
				dest_path = _destpath;
			}
		}
}

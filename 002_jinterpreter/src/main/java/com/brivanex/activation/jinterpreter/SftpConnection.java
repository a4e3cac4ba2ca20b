/*
 * Wraps an FtpInterface, by default an SftpImpl, as an NEConnection whose host, credentials and
 * directory settings come from the communication parameters read in connect(). Every file
 * operation first checks the loopback flag. In loopback it logs and returns a neutral value
 * without touching the network. Otherwise it checks that a backend exists and that connect
 * succeeded, returning false, null, 0 or an empty array when either is missing. Most operations
 * delegate straight to the FtpInterface, but getProcessTime, fileExists and getTimestamp call the
 * SftpClient inside an SftpImpl so they can map SFTP status codes, and fall back to the
 * interface's stat for other backends. Outside loopback, quit() drops the backend, so the next
 * connect() builds a new one unless setFtpImpl supplied one.
 */
package com.brivanex.activation.jinterpreter;

import com.maverick.sftp.SftpFile;
import com.maverick.sftp.SftpFileAttributes;
import com.maverick.sftp.SftpStatusException;
import com.maverick.ssh.SshException;
import com.brivanex.activation.protocol.ftp.FtpInterface;
import com.brivanex.activation.protocol.ftp.SftpImpl;
import com.brivanex.activation.server.Diagnostic;
import com.sshtools.sftp.SftpClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

public class SftpConnection extends NEConnection{

	/**
	 * Names of the communication parameters that connect() looks up; all six are mandatory, and a
	 * missing one aborts the connection.
	 */
	public static final String LOCAL_DIR_REQUEST_FILE="LOCAL_DIR_REQUEST_FILE";
	public static final String REMOTE_DIR_REQUEST_FILE="REMOTE_DIR_REQUEST_FILE";
	public static final String REMOTE_DIR_REQUEST_OK="REMOTE_DIR_REQUEST_OK";
	public static final String REMOTE_DIR_REQUEST_ERR="REMOTE_DIR_REQUEST_ERR";
	public static final String LOCAL_DIR_ERR_FILE="LOCAL_DIR_ERR_FILE";
	public static final String LOCAL_DIR_QRY_RESP_FILE="LOCAL_DIR_QRY_RESP_FILE";

	// Maximum number of try to send request file
	public static final String MAX_NUM_OF_TRY_TO_SEND_REQUEST="MAX_NUM_OF_TRY_TO_SEND_REQUEST";

	/**
	 * Used by getNumberOfFiles and listFiles to split a pattern at its first star into a directory
	 * and a name suffix.
	 */
	protected static final String S_STAR="*";
	protected static final String S_COMMA=",";
	protected static final String S_COLON=":";
	protected static final String S_SLASH="/";

	protected static final String S_TM="TM";
	protected static final String S_SUCCEED="SUCCEED";
	protected static final String S_RETRY="RETRY";
	protected static final String S_MAX_TRIES="_MAX_ENTRIES";
    protected static final String S_FAIL_TO_SEND_FILE="FAIL_TO_SEND_FILE";
	protected static final String S_ERR_FILE_NAME="errors";
    protected static final String S_ERROR_CODE_NOT_FOUND = "ERROR_CODE_NOT_FOUND";
    protected static final String S_TMP_FILE_EXT=".tmp";
    protected static final String S_REQUEST_FILE_EXT=".emm";
    protected static final String S_CONAX_INTERNAL_QUEUE="CONAX_INTERNAL_QUEUE";

	public long m_timeout=60000;
	/**
	 * Backend for every remote operation; connect() creates one only outside loopback and only
	 * when none was injected.
	 */
	private FtpInterface ftp=null;

	/**
	 * Set true only after ftp.connect returned normally outside loopback; while it is false,
	 * operations return their neutral value, and while it is true, setFtpImpl ignores new
	 * backends.
	 */
	private boolean connected = false;
	
	private String username;
	private String password;
	private String ip;
	/**
	 * Defaults of 22 and 60 apply when the PORT or MAX_NUM_OF_TRY_TO_SEND_REQUEST parameter is
	 * absent.
	 */
	private int port=22;
	private int maxNumOfTrySendReq=60;
	/**
	 * Set by connect() from LOOPBACK_ON, where "1" enables it and any other value disables it;
	 * operations test it before connected, so in loopback they never take the not-connected path.
	 */
	private boolean inLoopback=true;
	
	private String knownHostFile = null;
	
	/**
	 * Filled by connect() from the parameters named by the constants above.
	 */
	private String localRequstFilePath=null;
	private String remoteRequestFilePath=null;
	private String remoteOkPath=null;
	private String remoteErrPath=null;
	private String localErrPath=null;
	private String localQryResponsePath=null;
	
	public SftpConnection() {
		ftp = null;
		knownHostFile = null;
		connected = false;
	}
	
	public void setFtpImpl(FtpInterface ftpinf) {
		if ( connected == false )
			ftp = ftpinf;
	}
	public FtpInterface getFtpImpl() {
		return ftp;
	}
	public void setFtpTimeout(long timeout) {
		m_timeout = timeout;
	}

	/**
	 * Read only when connect() has to create the SftpImpl itself, so it has no effect while a
	 * backend already exists.
	 */
	public void setKnownHostFile(String hostFile) {
		knownHostFile = hostFile;
	}
	
	/**
	 * Establishes the SFTP connection to the host
	 */
	@Override
	public void connect() throws ConnectionException {
		boolean retVal = true;
		// Carries just the user ID and password, passed to ftp.connect alongside the full
		// parameter set.
		Properties secParams = new Properties();

		// Every failure in this block, including the ConnectionExceptions for missing parameters
		// and a NumberFormatException from a non-numeric PORT, lands in the catch below and is
		// rethrown as a new ConnectionException that embeds the original.
		try {
			// Extract mandatory connection params
			ip=getCommParam("HOST_IPADDR");
			if(ip==null) {
				throw new ConnectionException("HOST_IPADDR not defined...");
			}
			Diagnostic.diag(Diagnostic.LOW, null, "IP Address = ["+ip+"]");
			String portInStr=getCommParam("PORT");
			if(portInStr==null) {
				Diagnostic.diag(Diagnostic.LOW, null, "PORT not defined... Use default value "+port);
			}
			else {
				// For example, "2222" sets port 2222, while "abc" throws and aborts connect.
				port=Integer.parseInt(portInStr);
			}
			Diagnostic.diag(Diagnostic.LOW, null, "Port = ["+port+"]");

			username=getCommParam("HOST_USERID");
			if(username==null) {
				throw new ConnectionException("HOST_USERID not defined...");
			}
			Diagnostic.diag(Diagnostic.LOW, null, "Username = ["+username+"]");
			secParams.put("HOST_USERID", username);
			
			password=getCommParam("HOST_PASSWORD");
			if(password==null) {
				throw new ConnectionException("HOST_PASSWORD not defined...");
			}
			Diagnostic.diag(Diagnostic.LOW, null, "Password = [****]");
			secParams.put("HOST_PASSWORD", password);
			
			localRequstFilePath=getCommParam(LOCAL_DIR_REQUEST_FILE);
			if(localRequstFilePath==null) {
				throw new ConnectionException(LOCAL_DIR_REQUEST_FILE+" not defined...");
			}
			Diagnostic.diag(Diagnostic.LOW, null, "Local Request File Path = ["+localRequstFilePath+"]");

			remoteRequestFilePath=getCommParam(REMOTE_DIR_REQUEST_FILE);
			if(remoteRequestFilePath==null) {
				throw new ConnectionException(REMOTE_DIR_REQUEST_FILE+" not defined...");
			}
			Diagnostic.diag(Diagnostic.LOW, null, "Remote Request File Path = ["+remoteRequestFilePath+"]");

			remoteOkPath=getCommParam(REMOTE_DIR_REQUEST_OK);
			if(remoteOkPath==null) {
				throw new ConnectionException(REMOTE_DIR_REQUEST_OK+" not defined...");
			}
			Diagnostic.diag(Diagnostic.LOW, null, "Remote Ok Path = ["+remoteOkPath+"]");
			
			remoteErrPath=getCommParam(REMOTE_DIR_REQUEST_ERR);
			if(remoteErrPath==null) {
				throw new ConnectionException(REMOTE_DIR_REQUEST_ERR+" not defined...");
			}
			Diagnostic.diag(Diagnostic.LOW, null, "Remote Error Path = ["+remoteErrPath+"]");
			
			localErrPath=getCommParam(LOCAL_DIR_ERR_FILE);
			if(localErrPath==null) {
				throw new ConnectionException(LOCAL_DIR_ERR_FILE+" not defined...");
			}
			Diagnostic.diag(Diagnostic.LOW, null, "Local Error Path = ["+localErrPath+"]");
			
			localQryResponsePath=getCommParam(LOCAL_DIR_QRY_RESP_FILE);
			if(localQryResponsePath==null) {
				throw new ConnectionException(LOCAL_DIR_QRY_RESP_FILE+" not defined...");
			}
			Diagnostic.diag(Diagnostic.LOW, null, "Local Query Response file Path = ["+localQryResponsePath+"]");
			
			String maxNumOfTrySendReqInStr=getCommParam(MAX_NUM_OF_TRY_TO_SEND_REQUEST);
			if(maxNumOfTrySendReqInStr==null) {
				Diagnostic.diag(Diagnostic.LOW, null, MAX_NUM_OF_TRY_TO_SEND_REQUEST+" not defined... Use default value "+maxNumOfTrySendReq);
			}
			else {
				maxNumOfTrySendReq=Integer.parseInt(maxNumOfTrySendReqInStr);
			}
			Diagnostic.diag(Diagnostic.LOW, null, "Maximum number of try to send requst file = ["+maxNumOfTrySendReq+"]");
			
			String loopback = getCommParam("LOOPBACK_ON");
            if (loopback.equals("1"))
            	inLoopback = true;
            else
            	inLoopback = false;
            	
			// Connect to the host			
			if ( inLoopback ) {
				Diagnostic.diag(Diagnostic.SANE, this, "Loopback: Connected to the host.");
				return;
			}

			// Reuses an injected backend; otherwise builds an SftpImpl, passing the known-hosts
			// file when one was set.
			if ( ftp == null) {
				if (knownHostFile == null )
					ftp = new SftpImpl();
				else
					ftp = new SftpImpl(knownHostFile);
			}	
			try {
				ftp.connect(this.getAllCommParams(), secParams);
				Diagnostic.diag(Diagnostic.LOW, this, "Successfully connected to the host.");
			}
			catch ( IOException e)	{
				Diagnostic.diag(Diagnostic.SANE, this, "Connection failed to the host.");
				throw new ConnectionException(e.getMessage());
			}
			
			connected = true;
		}
		catch(Exception e){
			e.printStackTrace();
			Diagnostic.diag(Diagnostic.LOW, null,"Error initializing SSH transport for host "+ip+": "+e);
			throw new ConnectionException("Error while establishing SSH connection: "+e);
		}
	
		return;
	}

	/**
	 * Disconnects the server
	 */
	@Override
	public void disconnect() throws DisconnectException {
		// Clearing the flag first means later calls return neutral values even if the backend's
		// disconnect fails; unlike quit(), ftp is kept, so a later connect reuses it.
		connected = false;
		try{
			if ( inLoopback ) {
				Diagnostic.diag(Diagnostic.LOW, this, "Loopback: Disconnection done.");
				return;
			}
			if ( ftp != null )
				ftp.disconnect();
		}
		catch (Exception e){
			throw new DisconnectException("Error disconnecting SSH server: "+e);
		}
	}

    /**
     * The finally block clears ftp even when the backend's quit throws, so the exception still
     * propagates but the next connect() starts with a new backend.
     */
    public void quit() throws IOException {
    	connected = false;

    	if ( inLoopback ) {
    		Diagnostic.diag(Diagnostic.LOW, this, "Loopback: quit().");
    		return;
    	}

    	try {
    		if ( ftp != null )
    			ftp.quit();
    	}
    	finally {
    		ftp = null;
    	}
    }
    
    /**
     * Same as quit() outside loopback; in loopback it only clears the flag and logs.
     */
    public void bye() throws IOException {
    	connected = false;
    	
    	if ( inLoopback ) {
    		Diagnostic.diag(Diagnostic.LOW, this, "Loopback: bye().");
    		return;
    	}
    	
    	quit();
    }

    /**
     * Returns false, not an exception, in loopback or when not connected, so that return value
     * looks the same as a failed transfer.
     */
    public boolean get( String localFile, String remoteFile ) throws IOException {

    	if ( inLoopback ) {
    		Diagnostic.diag(Diagnostic.LOW, this, "Loopback: get().");
    		return false;
    	}
    	if ( ftp == null || connected == false )
    		return false;

    	return ftp.get(localFile, remoteFile);
    }
    
    public boolean put( String localFile, String remoteFile ) throws IOException {

    	if ( inLoopback ) {
    		Diagnostic.diag(Diagnostic.LOW, this, "Loopback: put().");
    		return false;
    	}

    	if ( ftp == null || connected == false )
    		return false;

    	return ftp.put(localFile, remoteFile);
    }
    
    public boolean delete( String fileName ) throws IOException {

    	if ( inLoopback ) {
    		Diagnostic.diag(Diagnostic.LOW, this, "Loopback: delete().");
    		return false;
    	}

    	if ( ftp == null || connected == false )
    		return false;

    	return ftp.delete(fileName);
    }
    
    /**
     * Loopback yields an empty string, while a missing connection yields null.
     */
    public String pwd() throws IOException {

    	if ( inLoopback ) {
    		Diagnostic.diag(Diagnostic.LOW, this, "Loopback: pwd().");
    		return "";
    	}

    	if ( ftp == null || connected == false )
    		return null;

    	return ftp.pwd();
    }
    /**
     * Exposes the SftpClient held by an SftpImpl; any other FtpInterface gives null, which sends
     * the stat-based methods to their fallback path.
     */
    private SftpClient getDefaultSftpClient() {
    	if ( ftp instanceof SftpImpl )
    		return ((SftpImpl)ftp).sftpClient;
    	return null; 
    }
    /**
     * Returns the raw modified time from the file attributes, 0 in loopback or when not connected,
     * and -1 when stat gives no attributes or fails with status 2 or any status other than 5, 6 or
     * 7; those three statuses and any SshException become an IOException.
     */
    public long getProcessTime(String remotePath) throws IOException {
		if ( inLoopback ) {
		    Diagnostic.diag(Diagnostic.LOW, this, "Loopback: getProcessTime().");
		    return 0;
		}
		
		if ( ftp == null || connected == false )
		    return 0;

		long time = -1;
		SftpFileAttributes sa = null;
		
		SftpClient sftpClient = getDefaultSftpClient();
		if (sftpClient != null ) {
		    try {
		    	sa= sftpClient.stat(remotePath);
		    	if(sa!=null) {
					time = sa.getModifiedTime().longValue();
		        }
		    	else {
		    		time = -1;
		    	}
		    }
		    catch(SftpStatusException sse){
		    	switch(sse.getStatus()) {
		    	case 2:		/** No such file */
		    		return -1;
		    	case 5:		/** Bad message */
		    	case 6:		/** No connection */
		    	case 7:		/** Connection lost */
		    		throw new IOException();
		    	default:
		    		return -1;
		    	}
		    }
		    catch(SshException sshe) {
		    	throw new IOException();
		    }
		}
		else  { // no SFTP client, go through the FTP interface
			// Unlike fileExists, an IOException from the fallback stat propagates here.
			sa = stat_internal(remotePath);
			if(sa!=null) {
				time = sa.getModifiedTime().longValue();
		    }
		    else {
		    	time = -1;
		    }
        }
		return time;
    }

    /**
     * The result starts true and is cleared by each failure that is not rethrown: status 2, an
     * unlisted status, an IOException in the fallback, or null attributes; only statuses 5, 6, 7
     * and SshException reach the caller as IOException.
     */
    public boolean fileExists(String remotePath) throws IOException {
		if ( inLoopback ) {
		    Diagnostic.diag(Diagnostic.LOW, this, "Loopback: fileExists().");
		    return false;
		}
		
		if ( ftp == null || connected == false )
		    return false;

		boolean retVal = true;
		
		SftpFileAttributes sa = null;
		
		SftpClient sftpClient = getDefaultSftpClient();
		if (sftpClient != null ) {
		    try {
		    	sa= sftpClient.stat(remotePath);
		    }
		    catch(SftpStatusException sse){
		    	switch(sse.getStatus()) {
		    	case 2:		/** No such file */
		    		retVal = false;
		    		break;
		    	case 5:		/** Bad message */
		    	case 6:		/** No connection */
		    	case 7:		/** Connection lost */
		    		throw new IOException();
		    	default:
		    		retVal = false;
		    	}
		    }
		    catch(SshException sshe){
		    	throw new IOException();
		    }
		}
		else  { // no SFTP client, go through the FTP interface
		    try {
		    	sa = stat_internal(remotePath);
		    }
		    catch (IOException ioe) {
		    	retVal = false;
		    }
		}

		// sa stays null after any caught exception, so this check also covers those paths.
		if( sa==null) {
			retVal = false;
		}
		return retVal;
    }
    public boolean cd( String remotePath ) throws IOException {

    	if ( inLoopback ) {
    		Diagnostic.diag(Diagnostic.LOW, this, "Loopback: cd().");
    		return false;
    	}

    	if ( ftp == null || connected == false )
    		return false;

    	return ftp.cd(remotePath);
    }
    
    /**
     * Each remote absolute path is wrapped in a java.io.File only as a path holder, and File
     * methods on it act on the local file system; the result is an empty array in loopback, when
     * not connected, or for a null listing.
     */
    public File[] ls(String remotePath) throws IOException {
    	File[] jfiles = new File[0];

		if ( inLoopback ) {
		    Diagnostic.diag(Diagnostic.LOW, this, "Loopback: ls().");
		    return jfiles;
		}
		
		if ( ftp == null || connected == false )
		    return jfiles;

		SftpFile[] sfiles = ls_internal(remotePath);
		if ( sfiles == null )
			return jfiles;
	    jfiles = new File[sfiles.length];
	    for(int i=0;i<sfiles.length;i++) {
	    	jfiles[i] = new File(sfiles[i].getAbsolutePath());		
		}
	    return jfiles;
	}
    
    /**
     * With an SftpImpl, any exception propagates, including a ClassCastException if the listing is
     * not an SftpFile array; with other backends, IOException is rethrown and any other exception,
     * such as that cast failing, yields null, which callers treat as nothing listed.
     */
    protected SftpFile[] ls_internal(String remotePath) throws IOException {
    	SftpFile[] files = null;
    	if ( ftp instanceof SftpImpl ) {
    		return (SftpFile[])ftp.ls(remotePath);
    	}
    	try {
    		files = (SftpFile[]) ftp.ls(remotePath);
    	}
    	catch(IOException ioe) {
    		throw ioe;
    	}
    	catch(Exception e) {
    		return null;
    	}
		return files;
    }
    /**
     * Follows the same rules as ls_internal: an SftpImpl propagates everything, while other
     * backends rethrow IOException and turn any other exception into null.
     */
    protected SftpFileAttributes stat_internal(String remotePath) throws IOException {
    	SftpFileAttributes sa = null;
    	if ( ftp instanceof SftpImpl ) {
    		return (SftpFileAttributes)ftp.stat(remotePath);
    	}
    	try {
    		sa = (SftpFileAttributes) ftp.stat(remotePath);
    	}
    	catch(IOException ioe) {
    		throw ioe;
    	}
    	catch(Exception e) {
    		return null;
    	}
		return sa;
    }

    /**
     * Copies each wrapper number into a primitive with longValue; null input gives null, and if
     * serialising the attributes fails, byteArray becomes an empty array instead of failing the
     * whole conversion.
     */
    protected FileAttributes convertFileAttributes(SftpFileAttributes sa) {
    	if (sa==null) {
    		return null;
    	}
    	
    	FileAttributes fa =  new FileAttributes();
		fa.accessedTime=sa.getAccessedTime().longValue();
		fa.modifiedTime=sa.getModifiedTime().longValue();
		fa.permissions=sa.getPermissions().longValue();
		fa.permissionsString=sa.getPermissionsString();
		fa.maskString=sa.getMaskString();
		fa.size=sa.getSize().longValue();
		fa.GID=sa.getGID().longValue();
		fa.UID=sa.getUID().longValue();
		fa.isBlock=sa.isBlock();
		fa.isCharacter=sa.isCharacter();
		fa.isDirectory=sa.isDirectory();
		fa.isFifo=sa.isFifo();
		fa.isFile=sa.isFile();
		fa.isLink=sa.isLink();
		fa.isSocket=sa.isSocket();
		try {
		fa.byteArray=sa.toByteArray();
		}
		catch(IOException ioe) {
			fa.byteArray = new byte[0];
		}
		
		return fa;
    }
    /**
     * Holder returned by stat() and filled only by convertFileAttributes; as a non-static inner
     * class, each instance is bound to an SftpConnection.
     */
    class FileAttributes {
		public long accessedTime;
		public long modifiedTime;
		public long permissions;
		public String permissionsString;
		public String maskString;
		public long size;
		public long GID;
		public long UID;
		public boolean isBlock;
		public boolean isCharacter;
		public boolean isDirectory;
		public boolean isFifo;
		public boolean isFile;
		public boolean isLink;
		public boolean isSocket;
		public byte[] byteArray;
    }
    
    /**
     * Returns null in loopback, when not connected, or when stat_internal yields null; an
     * IOException from the backend propagates.
     */
    public FileAttributes stat(String remotePath) throws IOException {
    	if ( inLoopback ) {
		    Diagnostic.diag(Diagnostic.LOW, this, "Loopback: stat().");
		    return null;
		}
		
		if ( ftp == null || connected == false )
		    return null;

		SftpFileAttributes sa = stat_internal(remotePath);
		return convertFileAttributes(sa);
    }

    public int getNumberOfFiles(String remotePath) throws IOException {

		if ( inLoopback ) {
		    Diagnostic.diag(Diagnostic.LOW, this, "Loopback: getNumberOfFiles().");
		    return 0;
		}
		
		if ( ftp == null || connected == false )
		    return 0;

		int count = 0;
		int pos = remotePath.indexOf(S_STAR);
		String path = remotePath.substring(0, pos);
		String extension = remotePath.substring(pos+1, remotePath.length());

		SftpFile[] rawlist = ls_internal(path);
		if(rawlist == null)
			return 0;
		
		if(rawlist.length>0) {
		for(int i=0; i<rawlist.length; i++){
			String fileName = rawlist[i].getFilename();
			if( fileName.endsWith(extension) ){
			    count++;
			}
		    }
		}
		
		return count;
    }
 
    
    public String[] listFiles(String remotePath) throws IOException {
    	String[] list = new String[0];

    	if ( inLoopback ) {
		    Diagnostic.diag(Diagnostic.LOW, this, "Loopback: listFiles().");
		    return list;
		}
		
		if ( ftp == null || connected == false )
		    return list;

		String[] filelist = null;
		SftpFile[] rawlist = null;
		
		getDefaultSftpClient();

		// Split remote path into directory and wildcard suffix
		int pos = remotePath.indexOf(S_STAR);
		String path = remotePath.substring(0, pos);
		String extension = remotePath.substring(pos+1, remotePath.length());

		rawlist = ls_internal(path);
		if(rawlist == null)
			return null;
		
		if(rawlist.length>0) {
			// Only the matching names are kept. The result is null for an empty listing, but an
			// empty array when not connected.
			ArrayList<String> names = new ArrayList<String>();
			for(int i=0; i<rawlist.length; i++){
				String fileName = rawlist[i].getFilename();
				Diagnostic.diag(Diagnostic.LOW, null, "filename: " + fileName);
				if( fileName.indexOf(extension) != -1 ){
					Diagnostic.diag(Diagnostic.LOW, null,"contain : " + extension);
					names.add(fileName);
					Diagnostic.diag(Diagnostic.LOW, null,"filename: " + fileName + " added");
				}
			}
			filelist = names.toArray(new String[names.size()]);
		}	    
	return filelist;
    }   

    
    
    
    /**
     * Returns absolute paths of the entries that are directories, null when the listing is null or
     * holds no directories, and an empty array in loopback or when not connected; an entry whose
     * isDirectory check throws is skipped.
     */
    public String[] listDirectories(String remotePath) throws IOException{
    	String[] list = new String[0];

    	if ( inLoopback ) {
		    Diagnostic.diag(Diagnostic.LOW, this, "Loopback: listDirectories().");
		    return list;
		}
		
		if ( ftp == null || connected == false )
		    return list;

		String dirNames[] = null;
		
		ArrayList<String> dirArray = new ArrayList<String>();
		
		SftpFile[] rawlist = ls_internal(remotePath);
		if(rawlist == null)
			return null;

		for(int i=0;i<rawlist.length;i++){
		    try {
	 		if( rawlist[i].isDirectory() ){
	 		    dirArray.add(rawlist[i].getAbsolutePath());
	 		}
		    }
		    catch(Exception e) {}
	    }
		
		if(dirArray.size()>0) {
	    dirNames = new String[dirArray.size()];
	    for(int i=0;i<dirNames.length;i++){
	 		dirNames[i] = dirArray.get(i);
	    }
		}
	
		return dirNames;
	}

	/**
	 * The modified time is multiplied by 1000 because Date takes milliseconds, so a stored value
	 * of 1000 gives a Date of 1,000,000 ms; statuses 2, 5, 6, 7 and any SshException become an
	 * IOException.
	 */
	public Date getTimestamp(String remotePath) throws IOException{
    	
		if ( inLoopback ) {
		    Diagnostic.diag(Diagnostic.LOW, this, "Loopback: getTimestamp().");
		    return null;
		}
		
		if ( ftp == null || connected == false )
		    return null;
			Date timestamp = null;
			SftpFileAttributes sa = null;
			
			SftpClient sftpClient = getDefaultSftpClient();
			if (sftpClient != null ) {
			    try {
			    	sa= sftpClient.stat(remotePath);
				System.out.println(
							"\tgetTimestamp: permissions:["+sa.getPermissionsString()+"]"+
							" accessTime:["+sa.getAccessedTime()+"]"+
							" modifiedTime:["+sa.getModifiedTime()+"]"+
							" size:["+sa.getSize()+"]");
			    	timestamp = new Date((sa.getModifiedTime().longValue())*1000);
			    }
			    catch(SftpStatusException sse){
				System.out.println("getTimestamp: SftpStatusException:["+sse.getMessage()+"]");
			    	// There is no default branch, so any other status falls out of the switch and
			    	// the method returns a null timestamp.
			    	switch(sse.getStatus()) {
			    	case 2:		/** No such file */
			    	case 6:		/** No connection */
			    	case 7:		/** Connection lost */
			    	case 5:		/** Bad message */
			    		throw new IOException();
			    	}
			    }
			    catch(SshException sshe){
			    	System.out.println("getTimestamp: sshException:["+sshe.getMessage()+"]");
			    	throw new IOException();
			    }
			}
			else  { // no SFTP client, go through the FTP interface
				// In the fallback, missing attributes give null, and an IOException from
				// stat_internal propagates.
				sa = stat_internal(remotePath);
				if(sa!=null) {
					timestamp = new Date((sa.getModifiedTime().longValue())*1000);   
			    }
			    else {
			    	timestamp = null;
			    }
			}
			
			return timestamp;		
	}
    
	/**
	 * Delegates to the backend, returning false in loopback or when not connected.
	 */
	public boolean rename(String from, String to) throws IOException {
    	if ( inLoopback ) {
		    Diagnostic.diag(Diagnostic.LOW, this, "Loopback: rename().");
		    return false;
		}
		
		if ( ftp == null || connected == false )
		    return false;

		return ftp.rename(from, to);
	}
}

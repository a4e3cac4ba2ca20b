/*
 * Moves files over SFTP. connect opens an SSH session with password authentication, starts an SFTP
 * channel and records the starting remote folder as cwd. Each file method then resolves relative
 * names against cwd through remote() and calls the channel, so connect must come first, since sftp
 * and cwd stay null until then. cd keeps cwd and the attribute client's folder in step. disconnect
 * closes the channel, the session and the client in that order, and can be called on a half-open
 * connection.
 */
package com.brivanex.activation.protocol.ftp;

import com.brivanex.activation.server.Diagnostic;
import com.maverick.sftp.SftpFile;
import com.maverick.sftp.SftpFileAttributes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.keyverifier.KnownHostsServerKeyVerifier;
import org.apache.sshd.client.keyverifier.RejectAllServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.client.SftpClientFactory;

/**
 * SFTP connection over Apache MINA sshd's client. Remote paths without a leading "/" are taken
 * from the current remote folder that cd sets.
 */
public class SftpImpl implements FtpInterface {

	/**
	 * The client for the attribute queries of the SFTP connection; set by connect.
	 */
	public com.sshtools.sftp.SftpClient sftpClient = null;

	/**
	 * Null makes connect accept any host key; otherwise a host whose key is not in the file is
	 * rejected.
	 */
	private String knownHostsFile = null;
	private SshClient client = null;
	private ClientSession session = null;
	private SftpClient sftp = null;
	/**
	 * Absolute remote folder, set at connect and by cd; relative paths are joined onto it.
	 */
	private String cwd = null;

	public SftpImpl() {
	}

	/**
	 * Host keys are checked against this known hosts file.
	 */
	public SftpImpl(String knownHostsFile) {
		this.knownHostsFile = knownHostsFile;
	}

	public void connect(Properties comm, Properties sec) throws IOException {
		String host = comm.getProperty("HOST_IPADDR");
		int port = Integer.parseInt(comm.getProperty("PORT", "22"));
		client = SshClient.setUpDefaultClient();
		client.setServerKeyVerifier(knownHostsFile == null ? AcceptAllServerKeyVerifier.INSTANCE
			: new KnownHostsServerKeyVerifier(RejectAllServerKeyVerifier.INSTANCE, Paths.get(knownHostsFile)));
		client.start();
		try {
			session = client.connect(sec.getProperty("HOST_USERID"), host, port).verify(30, TimeUnit.SECONDS).getSession();
			session.addPasswordIdentity(sec.getProperty("HOST_PASSWORD"));
			session.auth().verify(30, TimeUnit.SECONDS);
			sftp = SftpClientFactory.instance().createSftpClient(session);
			// canonicalPath(".") turns the server's starting folder into an absolute path that
			// remote() can join onto.
			cwd = sftp.canonicalPath(".");
			sftpClient = new com.sshtools.sftp.SftpClient(sftp);
			Diagnostic.diag(Diagnostic.LOW, this, "SFTP connected to " + host + ":" + port);
		} catch (IOException e) {
			// Closing here releases the started client and any session before the error reaches
			// the caller.
			disconnect();
			throw e;
		}
	}

	public void disconnect() throws IOException {
		quit();
		if (session != null)
			session.close();
		if (client != null)
			client.stop();
		session = null;
		client = null;
	}

	public void quit() throws IOException {
		if (sftp != null)
			sftp.close();
		sftp = null;
		sftpClient = null;
	}

	private String remote(String path) {
		// Example: with cwd "/home/u", "a.txt" becomes "/home/u/a.txt"; "/tmp/x" is kept as it is.
		return path.startsWith("/") ? path : join(cwd, path);
	}

	private static String join(String dir, String name) {
		// A slash is added only when dir lacks one, so "/" plus "x" gives "/x", not "//x".
		return dir + (dir.endsWith("/") ? "" : "/") + name;
	}

	public boolean get(String localFile, String remoteFile) throws IOException {
		try (InputStream in = sftp.read(remote(remoteFile))) {
			// An existing local file is overwritten; a failure throws rather than returning false,
			// so the result is always true.
			Files.copy(in, Paths.get(localFile), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		return true;
	}

	public boolean put(String localFile, String remoteFile) throws IOException {
		try (OutputStream out = sftp.write(remote(remoteFile))) {
			Files.copy(Paths.get(localFile), out);
		}
		return true;
	}

	public boolean delete(String file) throws IOException {
		sftp.remove(remote(file));
		return true;
	}

	public String pwd() throws IOException {
		return cwd;
	}

	public boolean cd(String path) throws IOException {
		String dir = sftp.canonicalPath(remote(path));
		// canonicalPath may name a plain file; only a folder becomes cwd, otherwise false is
		// returned and cwd stays.
		if (!sftp.stat(dir).isDirectory())
			return false;
		cwd = dir;
		sftpClient.cd(dir);
		return true;
	}

	/**
	 * The entries of a remote folder, "." and ".." left out, as SftpFile[].
	 */
	public Object[] ls(String path) throws IOException {
		String dir = remote(path);
		List<SftpFile> files = new ArrayList<SftpFile>();
		for (SftpClient.DirEntry e : sftp.readDir(dir)) {
			// Names are joined to the resolved dir, so a relative path argument still yields
			// absolute entry names.
			if (!e.getFilename().equals(".") && !e.getFilename().equals(".."))
				files.add(new SftpFile(join(dir, e.getFilename()), new SftpFileAttributes(e.getAttributes())));
		}
		return files.toArray(new SftpFile[0]);
	}

	public Object stat(String path) throws IOException {
		return new SftpFileAttributes(sftp.stat(remote(path)));
	}

	public boolean rename(String from, String to) throws IOException {
		sftp.rename(remote(from), remote(to));
		return true;
	}
}

/*
 * Runs a terminal session over SSH. connect opens the session, authenticates with a password, a
 * private key file or both, then opens a shell channel whose pseudo terminal takes its type and
 * size from the virtual screen. setVirtualScreen must therefore come before connect for the screen
 * size to reach the pty. Reads poll the channel's input until data arrives, the channel closes or
 * the read timeout passes; writes flush each buffer at once. disconnect closes channel, session
 * and client, and also cleans up after a failed connect.
 */
package com.brivanex.activation.protocol.telnet;

import com.brivanex.activation.protocol.virtualscreen.VirtualScreenInterface;
import com.brivanex.activation.server.Diagnostic;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ChannelShell;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.channel.PtyChannelConfiguration;
import org.apache.sshd.common.util.security.SecurityUtils;

/**
 * A terminal connection over an SSH shell channel with a pseudo terminal, on Apache MINA sshd's
 * client. Bytes pass unchanged in both directions; there are no telnet commands.
 */
public class SshTelnetImpl implements TelnetInterface {
	private SshClient client = null;
	private ClientSession session = null;
	private ChannelShell channel = null;
	private InputStream in = null;
	private OutputStream out = null;
	private VirtualScreenInterface vs = null;
	/**
	 * Milliseconds; 0 makes read wait without a limit.
	 */
	private int readTimeout = 0;

	/**
	 * conProps: HOST_IPADDR or HOST_NAME, PORT (22), OPEN_TIMEOUT (seconds, 5). secProps:
	 * HOST_USERID, HOST_PASSWORD, PRIV_KEY_FILE; when empty, the user and password are taken
	 * from conProps.
	 */
	public void connect(Properties conProps, Properties secProps) throws IOException {
		String host = conProps.getProperty("HOST_IPADDR", conProps.getProperty("HOST_NAME"));
		int port = Integer.parseInt(conProps.getProperty("PORT", "22"));
		long timeout = Long.parseLong(conProps.getProperty("OPEN_TIMEOUT", "5"));
		// An OPEN_TIMEOUT of 0 or less is replaced by a bound so large that the waits do not end
		// in practice.
		if (timeout <= 0)
			timeout = Long.MAX_VALUE / 1000;
		// Each credential comes from secProps first and falls back to conProps only when the key
		// is absent from secProps.
		String user = secProps.getProperty("HOST_USERID", conProps.getProperty("HOST_USERID"));
		String password = secProps.getProperty("HOST_PASSWORD", conProps.getProperty("HOST_PASSWORD"));
		String keyFile = secProps.getProperty("PRIV_KEY_FILE");

		client = SshClient.setUpDefaultClient();
		client.setServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE);
		client.start();
		try {
			session = client.connect(user, host, port).verify(timeout, TimeUnit.SECONDS).getSession();
			// A missing or empty password adds no password identity, leaving authentication to the
			// key file.
			if (password != null && password.length() > 0)
				session.addPasswordIdentity(password);
			if (keyFile != null && keyFile.length() > 0) {
				try (InputStream key = Files.newInputStream(Paths.get(keyFile))) {
					// Every key pair read from the file is offered as a public key identity.
					for (KeyPair kp : SecurityUtils.loadKeyPairIdentities(session, NamedResource.ofName(keyFile), key, null))
						session.addPublicKeyIdentity(kp);
				} catch (java.security.GeneralSecurityException e) {
					// Key parse errors become IOException so the outer catch still tears the
					// connection down.
					throw new IOException("Cannot read key file " + keyFile + ": " + e.getMessage());
				}
			}
			session.auth().verify(timeout, TimeUnit.SECONDS);

			PtyChannelConfiguration pty = new PtyChannelConfiguration();
			// Without a virtual screen the pty keeps the library's default type and size.
			if (vs != null) {
				pty.setPtyType(vs.getTerminalID());
				pty.setPtyColumns(vs.getColumns());
				pty.setPtyLines(vs.getRows());
			}
			channel = session.createShellChannel(pty, Collections.<String, Object>emptyMap());
			channel.open().verify(timeout, TimeUnit.SECONDS);
			in = channel.getInvertedOut();
			// The inverted streams are the client side: getInvertedOut yields what the shell
			// prints, getInvertedIn feeds the shell's input.
			out = channel.getInvertedIn();
			Diagnostic.diag(Diagnostic.LOW, this, "SSH shell open to " + host + ":" + port);
		} catch (IOException | RuntimeException e) {
			// Runtime failures are caught as well, so a half-built connection does not stay open.
			disconnect();
			throw e;
		}
	}

	public void disconnect() throws IOException {
		if (channel != null)
			channel.close(true);
		if (session != null)
			session.close(true);
		if (client != null)
			client.stop();
		channel = null;
		session = null;
		client = null;
	}

	public void setReadTimeout(int timeout) throws SocketException {
		readTimeout = timeout;
	}

	public void write(byte[] b) throws IOException {
		// Flushing each write sends keystrokes to the shell at once instead of waiting for a
		// buffer to fill.
		out.write(b);
		out.flush();
	}

	public void send(byte[] b) throws IOException {
		write(b);
	}

	/**
	 * Waits up to the read timeout for data; SocketTimeoutException when none came, -1 at the end
	 * of the channel.
	 */
	public int read(byte[] b) throws IOException {
		// Example: with readTimeout 2000 and no data, SocketTimeoutException comes after about 2
		// s; with readTimeout 0 the loop runs until data arrives or the channel closes.
		long end = System.currentTimeMillis() + readTimeout;
		// Polling available() every 10 ms lets the deadline be checked between waits.
		while (in.available() == 0 && !channel.isClosing() && !channel.isClosed()) {
			if (readTimeout > 0 && System.currentTimeMillis() >= end)
				throw new SocketTimeoutException("No data in " + readTimeout + " ms");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new java.io.InterruptedIOException();
			}
		}
		// Returns the bytes that are ready, which may be fewer than b.length.
		return in.read(b);
	}

	public void setVirtualScreen(VirtualScreenInterface v) {
		vs = v;
	}

	public InputStream getInputStream() throws IOException {
		return in;
	}

	/**
	 * Each write is sent at once, unchanged.
	 */
	public OutputStream getOutputStream() throws IOException {
		return new TelnetOutputStream(this);
	}

	/**
	 * Interrupt process (244) is sent as Ctrl-C; other telnet commands have no SSH form.
	 */
	public void sendTelnetCommand(byte cmd) throws IOException {
		if (cmd == (byte) 244)
			write(new byte[] { 3 });
	}

	/**
	 * Telnet options have no SSH meaning, so nothing is done.
	 */
	public void setOption(int option, String val) throws TelnetException {
	}
}

package sshpeer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Collections;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * Stand-in for an SSH network element, on Apache MINA sshd: password login, an SFTP subsystem on
 * a folder, and a shell that prints the prompt "> " and answers each line "BUSY" with
 * "ERR 42 busy" and any other with "OK <line>".
 *
 * SshPeer port user password folder
 */
public class SshPeer {

	public static SshServer start(int port, final String user, final String password, File folder) throws IOException {
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("localhost");
		sshd.setPort(port);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(folder.getParentFile(), "ssh-peer-hostkey.ser").toPath()));
		sshd.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(folder.getAbsoluteFile().toPath()));
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		sshd.setShellFactory(channel -> new LineShell());
		sshd.start();
		return sshd;
	}

	static class LineShell implements Command, Runnable {
		private java.io.InputStream in;
		private OutputStream out;
		private org.apache.sshd.server.ExitCallback exit;

		public void setInputStream(java.io.InputStream in) { this.in = in; }
		public void setOutputStream(OutputStream out) { this.out = out; }
		public void setErrorStream(OutputStream err) { }
		public void setExitCallback(org.apache.sshd.server.ExitCallback exit) { this.exit = exit; }

		public void start(org.apache.sshd.server.channel.ChannelSession channel, org.apache.sshd.server.Environment env) {
			new Thread(this).start();
		}

		public void destroy(org.apache.sshd.server.channel.ChannelSession channel) { }

		public void run() {
			try {
				BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
				write("> ");
				for (String line; (line = r.readLine()) != null; ) {
					line = line.trim();
					if (line.equals("exit"))
						break;
					write((line.equals("BUSY") ? "ERR 42 busy" : "OK " + line) + "\r\n> ");
				}
			} catch (IOException e) {
			}
			exit.onExit(0);
		}

		private void write(String s) throws IOException {
			out.write(s.getBytes(StandardCharsets.UTF_8));
			out.flush();
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.err.println("Usage: SshPeer port user password folder");
			System.exit(1);
		}
		start(Integer.parseInt(args[0]), args[1], args[2], new File(args[3]));
		System.out.println("SSH peer on localhost:" + args[0] + ", SFTP root " + Paths.get(args[3]).toAbsolutePath());
		Thread.currentThread().join();
	}
}

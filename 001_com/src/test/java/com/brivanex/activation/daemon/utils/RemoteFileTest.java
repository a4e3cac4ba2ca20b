/*
 * Runs a file daemon thread on loopback that serves one connection at a time with
 * RemoteFile.process, and client RemoteFile objects working on files under a temporary ASAP base.
 * Clients reach it through SocketDataSource, through a plain Socket, or by writing raw protocol
 * bytes with RemoteAccess. Every test shares the one daemon and the one base folder, so each test
 * uses its own file names. Each assertion on the file system reads asapBase directly to check what
 * the daemon wrote.
 */
package com.brivanex.activation.daemon.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivanex.activation.connector.resource.spi.ASAPConnection;
import com.brivanex.activation.connector.resource.spi.ASAPDataSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.resource.ResourceException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A file daemon on loopback built on RemoteFile(Socket) and process, and clients reaching it over
 * a socket and over a socket-backed ASAPDataSource.
 */
public class RemoteFileTest {
    /**
     * This fixed port must be free on loopback, or startDaemon fails.
     */
    static final int PORT = 47540;
    static ServerSocket daemon;
    /**
     * Every ASAP_BASED path from a client resolves under this folder on the daemon side.
     */
    static Path asapBase;

    @BeforeClass
    public static void startDaemon() throws Exception {
        asapBase = Files.createTempDirectory("asap");
        // The socket listens only on loopback, with a backlog of 50 waiting connections.
        daemon = new ServerSocket(PORT, 50, java.net.InetAddress.getLoopbackAddress());
        // Connections are served one after another on this single thread, so a client that keeps
        // its socket open holds up every other client.
        Thread loop = new Thread(() -> {
            while (!daemon.isClosed()) {
                try (Socket sock = daemon.accept()) {
                    RemoteFile rf = new RemoteFile(sock);
                    // Only the ASAP base is given; the second base is null.
                    rf.setPathBases(asapBase.toString(), null);
                    byte b;
                    // LOAD ends with the close; the socket client sends OPEN and one more request
                    while (rf.analyseEntryRequest(b = rf.waitEntryRequest()) == RemoteAccess.IS_FILE_REQUEST) {
                        rf.process(b);
                        // After a load the loop stops and the try-with-resources closes the
                        // socket, which marks the end of the file for the reader.
                        if (b == RemoteAccess.REM_REQ_LOAD_FILE) break;
                    }
                } catch (Exception e) {
                    // next connection
                }
            }
        });
        // As a daemon thread it does not keep the JVM alive once the tests are done.
        loop.setDaemon(true);
        loop.start();
    }

    @AfterClass
    public static void stopDaemon() throws Exception {
        // Closing the socket makes the blocked accept throw, and isClosed then ends the loop.
        daemon.close();
    }

    /** The example data source: one loopback socket per connection, its raw streams. */
    static class SocketDataSource implements ASAPDataSource {
        /**
         * With no arguments it connects to the test daemon on localhost and PORT.
         */
        public ASAPConnection getConnection() throws ResourceException {
            return getConnection("localhost", String.valueOf(PORT));
        }
        /**
         * A bad port number or a refused connection both become a ResourceException that keeps
         * only the message.
         */
        public ASAPConnection getConnection(String host, String port) throws ResourceException {
            SocketConnection con = new SocketConnection();
            try {
                con.connect(host, Integer.parseInt(port));
            } catch (Exception e) {
                throw new ResourceException(e.getMessage());
            }
            return con;
        }
        /**
         * Timeouts and log writers are not used; the getters return 0 and null.
         */
        public int getLoginTimeout() { return 0; }
        public void setLoginTimeout(int seconds) {}
        public PrintWriter getLogWriter() { return null; }
        public void setLogWriter(PrintWriter out) {}
    }

    /**
     * Hands out the raw streams of a single socket; sendRPC always throws, because the file daemon
     * has no RPC.
     */
    static class SocketConnection implements ASAPConnection {
        Socket sock;
        public boolean connect(String host, int port) throws java.io.IOException {
            sock = new Socket(host, port);
            return true;
        }
        public InputStream getInputStream() throws ResourceException {
            try { return sock.getInputStream(); } catch (java.io.IOException e) { throw new ResourceException(e.getMessage()); }
        }
        public OutputStream getOutputStream() throws ResourceException {
            try { return sock.getOutputStream(); } catch (java.io.IOException e) { throw new ResourceException(e.getMessage()); }
        }
        public int sendRPC(int ids) throws ResourceException { throw new ResourceException("no RPC on the file daemon"); }
        public int sendRPC(Object rpc, int numRetries) throws ResourceException { throw new ResourceException("no RPC on the file daemon"); }
        /**
         * disconnect and close both close the socket and ignore any IOException.
         */
        public void disconnect() { close(); }
        public void close() {
            try { sock.close(); } catch (java.io.IOException e) {}
        }
    }

    /**
     * Reads until the end of the stream, so it returns only after the daemon closes the socket
     * that follows a load.
     */
    static byte[] read(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    @Test(timeout = 20000)
    public void clientManagesFilesUnderTheAsapBase() throws Exception {
        ASAPDataSource ds = new SocketDataSource();
        byte[] content = "line 1\nline 2\n".getBytes();

        // mkdirs creates both cfg and cfg/nep, and mkdir then needs only the last level because
        // its parent exists.
        assertTrue(new RemoteFile(ds, "cfg/nep", RemoteAccess.ASAP_BASED).mkdirs());
        assertTrue(new RemoteFile(ds, "cfg/nep/old", RemoteAccess.ASAP_BASED).mkdir());
        RemoteFile file = new RemoteFile(ds, "cfg/nep/a.txt", RemoteAccess.ASAP_BASED);
        assertFalse(file.exists());
        file.put(content);
        RemoteFile opened = new RemoteFile(ds, "cfg/nep/a.txt", RemoteAccess.ASAP_BASED);
        assertTrue(opened.isFile());
        assertEquals(content.length, opened.length());
        // getPath gives the full path on the daemon side, with the base in front of the relative
        // name.
        assertEquals(asapBase + "/cfg/nep/a.txt", opened.getPath());
        assertArrayEquals(content, read(opened.get()));
        // The stream from get has been read to its end, so closing the connection now frees the
        // client.
        opened.closeConnection();
        // The target is also ASAP_BASED, so the file moves into the subfolder made by mkdir.
        assertTrue(opened.renameTo("cfg/nep/old/b.txt", RemoteAccess.ASAP_BASED));
        assertArrayEquals(content, Files.readAllBytes(asapBase.resolve("cfg/nep/old/b.txt")));
        assertTrue(new RemoteFile(ds, "cfg/nep/old/b.txt", RemoteAccess.ASAP_BASED).delete());
        assertFalse(Files.exists(asapBase.resolve("cfg/nep/old/b.txt")));
        // A second delete of the same file returns false.
        assertFalse(new RemoteFile(ds, "cfg/nep/old/b.txt", RemoteAccess.ASAP_BASED).delete());

        // The same client operations work over a plain Socket, without a data source.
        RemoteFile viaSocket = new RemoteFile(new Socket("localhost", PORT), "s.txt", RemoteAccess.ASAP_BASED);
        assertFalse(viaSocket.exists());
        viaSocket.put(content);
        assertArrayEquals(content, Files.readAllBytes(asapBase.resolve("s.txt")));
    }

    @Test(timeout = 20000)
    public void emptyContentIsSavedAndLoaded() throws Exception {
        RemoteFile file = new RemoteFile(new SocketDataSource(), "empty.txt", RemoteAccess.ASAP_BASED);
        // A length of zero still creates the file, and loading it gives an empty stream.
        file.put(new byte[0]);
        assertEquals(0, Files.size(asapBase.resolve("empty.txt")));
        assertEquals(0, read(file.get()).length);
        file.closeConnection();
    }

    @Test(timeout = 20000)
    public void pathLengthsCountBytes() throws Exception {
        byte[] content = "x".getBytes();
        // Written with a UTF-8 charset, é takes two bytes, so "café.txt" has 8 characters but 9
        // bytes; the path length has to count the bytes for the name to arrive whole.
        RemoteFile file = new RemoteFile(new SocketDataSource(), "café.txt", RemoteAccess.ASAP_BASED);
        file.put(content);
        RemoteFile opened = new RemoteFile(new SocketDataSource(), "café.txt", RemoteAccess.ASAP_BASED);
        assertTrue(opened.exists());
        assertEquals("café.txt", opened.getName());
        assertArrayEquals(content, Files.readAllBytes(asapBase.resolve("café.txt")));
    }

    @Test
    public void stringsAreReadWholeAcrossReadsAndEndOfStreamIsAnIOException() throws Exception {
        RemoteAccess ra = new RemoteAccess();
        // The length 0,0,0,6 is big-endian, so 6 bytes follow: a b c d e and a zero byte that is
        // dropped. Splitting the bytes across two streams forces more than one read.
        ra.m_is = new java.io.SequenceInputStream(new java.io.ByteArrayInputStream(new byte[] {0, 0, 0, 6, 'a', 'b'}),
            new java.io.ByteArrayInputStream(new byte[] {'c', 'd', 'e', 0}));
        assertEquals("abcde", ra.waitCtrlPassword());
        try {
            // At the end of the stream there are no length bytes left, so the read must throw
            // rather than return.
            ra.waitCtrlPassword();
            fail();
        } catch (java.io.IOException e) {
            // the peer closed before sending a length
        }
    }

    @Test(timeout = 20000)
    public void windowsDaemonRenamesOntoAnExistingFile() throws Exception {
        Files.write(asapBase.resolve("w1.txt"), "new".getBytes());
        Files.write(asapBase.resolve("w2.txt"), "old".getBytes());
        String os = System.getProperty("os.name");
        // The daemon thread runs in this JVM, so it sees the changed os.name and takes its Windows
        // rename path, where the target w2.txt already exists.
        System.setProperty("os.name", "Windows XP");
        try {
            assertTrue(new RemoteFile(new SocketDataSource(), "w1.txt", RemoteAccess.ASAP_BASED).renameTo("w2.txt", RemoteAccess.ASAP_BASED));
        } finally {
            // os.name is restored even when the rename fails, so later tests see the real system.
            System.setProperty("os.name", os);
        }
        assertEquals("new", new String(Files.readAllBytes(asapBase.resolve("w2.txt"))));
    }

    @Test(timeout = 20000)
    public void saveCutShortKeepsTheFile() throws Exception {
        Files.write(asapBase.resolve("k.txt"), "keep".getBytes());
        try (Socket sock = new Socket("localhost", PORT)) {
            // The request is written byte by byte: the save code, the path, a length of 10, then
            // only 1 byte before the socket closes.
            RemoteAccess ra = new RemoteAccess(sock);
            ra.writeByte(RemoteAccess.REM_REQ_SAVE_FILE);
            ra.sendPathInfo("k.txt", RemoteAccess.ASAP_BASED);
            ra.encodeLong(10);
            ra.writeByte((byte) 'x');
            // The daemon answers the save with its start code before the data ends.
            assertEquals(RemoteAccess.REM_SAVE_FILE_START, ra.waitResponse());
        }
        // The file still has the 4 bytes of "keep", so a save that is cut short leaves the old
        // file in place.
        assertEquals(4, new RemoteFile(new SocketDataSource(), "k.txt", RemoteAccess.ASAP_BASED).length());
    }
}

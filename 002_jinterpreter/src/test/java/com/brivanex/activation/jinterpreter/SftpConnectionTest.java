/*
 * Starts an SSH server serving SFTP from a work directory, compiles a cartridge from the source
 * string CARTRIDGE, and checks SftpConnection through it. The transfer method runs put, listing,
 * stat, timestamps, cd, rename, get, existence checks and delete in a fixed order, and returns
 * each result as a string parameter. Later steps depend on earlier ones, since rename and get use
 * paths relative to the directory set by cd. The missing method probes a file that does not exist.
 * The peer runs for the whole class and is stopped after it.
 */
package com.brivanex.activation.jinterpreter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivanex.activation.protocol.du.CDU;

import java.util.Arrays;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.sshd.server.SshServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import sshpeer.SshPeer;

public class SftpConnectionTest extends JInterpTestBase {
    static final int SSH_PORT = 47601;
    static SshServer peer;
    static Path remoteRoot;

    /**
     * ret passes each value through String.valueOf, so booleans come back as "true" or "false" and
     * counts as digits. In transfer, /in.txt is uploaded to the server root, then cd("sub") makes
     * moved.txt resolve to /sub/moved.txt, which get, fileExists and delete use before EXISTS
     * checks the absolute path. missing records getProcessTime for an absent file and then calls
     * getTimestamp on it.
     */
    static final String CARTRIDGE = "import java.io.File; import java.nio.file.*;"
        + "public class SftpCartridge extends com.brivanex.activation.jinterpreter.JProcessor {"
        + "  com.brivanex.activation.jinterpreter.SftpConnection c() { return (com.brivanex.activation.jinterpreter.SftpConnection) getConnection(); }"
        + "  void ret(String n, Object v) { addReturnParam(new com.brivanex.activation.jinterpreter.ReturnGlobalParam(n, String.valueOf(v))); }"
        + "  public void transfer() throws Exception {"
        + "    String local = getOrderParam(\"LOCAL\");"
        + "    ret(\"PUT\", c().put(local, \"/in.txt\"));"
        + "    ret(\"LIST\", java.util.Arrays.asList(c().listFiles(\"/*.txt\")).contains(\"in.txt\"));"
        + "    ret(\"NAMES\", String.join(\",\", c().listFiles(\"/*.txt\")));"
        + "    ret(\"FILES\", c().getNumberOfFiles(\"/*.txt\"));"
        + "    ret(\"DIRS\", String.join(\",\", c().listDirectories(\"/\")));"
        + "    ret(\"STAT\", c().stat(\"/in.txt\") != null);"
        + "    ret(\"TIME\", c().getTimestamp(\"/in.txt\").getTime() > 0);"
        + "    ret(\"PTIME\", c().getProcessTime(\"/in.txt\") > 0);"
        + "    ret(\"CD\", c().cd(\"sub\") + \" \" + c().pwd());"
        + "    ret(\"RENAME\", c().rename(\"/in.txt\", \"moved.txt\"));"
        + "    ret(\"GET\", c().get(local + \".back\", \"moved.txt\"));"
        + "    ret(\"RELATIVE\", c().fileExists(\"moved.txt\"));"
        + "    ret(\"BACK\", new String(Files.readAllBytes(Paths.get(local + \".back\"))));"
        + "    ret(\"DELETE\", c().delete(\"moved.txt\"));"
        + "    ret(\"EXISTS\", c().fileExists(\"/sub/moved.txt\"));"
        + "  }"
        + "  public void missing() throws Exception {"
        + "    ret(\"MISSING_TIME\", c().getProcessTime(\"/nothing.txt\"));"
        + "    c().getTimestamp(\"/nothing.txt\");"
        + "  } }";

    @BeforeClass
    public static void startPeer() throws Exception {
        // Creates sftp-root/sub and serves its parent, so the server's / is sftp-root and /sub is
        // remoteRoot.
        remoteRoot = Files.createDirectories(work.resolve("sftp-root/sub"));
        peer = SshPeer.start(SSH_PORT, "neuser", "nepass", remoteRoot.getParent().toFile());
        Path src = cartridges.resolve("SftpCartridge.java");
        Files.write(src, CARTRIDGE.getBytes());
        compile(src);
    }

    @AfterClass
    public static void stopPeer() throws Exception {
        peer.stop(true);
    }

    static CDU connect(String device, String password) throws Exception {
        // Connects to the peer on SSH_PORT as neuser with the given password. The six directory
        // attributes are passed along with the host settings.
        return send("CONNECT", "com.brivanex.activation.jinterpreter.SftpConnection", "F", device, "0", "NE1", "NULL", "NULL",
            "c:HOST_IPADDR=127.0.0.1", "c:PORT=" + SSH_PORT, "c:HOST_USERID=neuser", "c:HOST_PASSWORD=" + password,
            "c:LOCAL_DIR_REQUEST_FILE=a", "c:REMOTE_DIR_REQUEST_FILE=b", "c:REMOTE_DIR_REQUEST_OK=c",
            "c:REMOTE_DIR_REQUEST_ERR=d", "c:LOCAL_DIR_ERR_FILE=e", "c:LOCAL_DIR_QRY_RESP_FILE=f");
    }

    @Test
    public void cartridgeMovesFilesOverSftp() throws Exception {
        // A wrong password makes CONNECT answer CONNECTION in the second CDU. SFTP_DEV is then
        // connected with the right one.
        assertEquals("CONNECTION", connect("BAD_SFTP", "wrong").getCDU(1).data(0));
        assertEquals(100, connect("SFTP_DEV", "nepass").intData(0));
        Path local = work.resolve("local.txt");
        Files.write(local, "file body".getBytes());

        CDU reply = run("SftpCartridge", "transfer", "SFTP_DEV", "LOCAL=" + local);
        assertEquals("SUCCEED", reply.getCDU(1).data(0));
        assertEquals("true", param(reply, "PUT"));
        assertEquals("true", param(reply, "LIST"));
        assertEquals("in.txt", param(reply, "NAMES"));
        assertEquals("1", param(reply, "FILES"));
        // Only sub exists under the root, so listDirectories("/") yields /sub. in.txt is the only
        // .txt file, which gives FILES 1.
        assertEquals("/sub", param(reply, "DIRS"));
        assertEquals("true", param(reply, "STAT"));
        assertEquals("true", param(reply, "TIME"));
        assertEquals("true", param(reply, "PTIME"));
        // cd returns true, and pwd then reports /sub, the directory that the relative paths below
        // resolve against.
        assertEquals("true /sub", param(reply, "CD"));
        // The file fetched back with get holds the uploaded text, so the rename moved the file
        // intact.
        assertEquals("file body", param(reply, "BACK"));
        assertEquals("true", param(reply, "RELATIVE"));
        assertEquals("true", param(reply, "DELETE"));
        assertEquals("false", param(reply, "EXISTS"));
        // The file was moved into sub and deleted there, so it must not exist under remoteRoot on
        // disk either.
        assertTrue(!Files.exists(remoteRoot.resolve("moved.txt")));

        reply = run("SftpCartridge", "missing", "SFTP_DEV");
        // missing ends with INVOCATIONERROR. Its last call asks for the timestamp of /nothing.txt.
        assertEquals("INVOCATIONERROR", reply.getCDU(1).data(0));
        assertEquals(Arrays.asList("SUCCEED", ""), atoms(send("DISCONNECT", "SFTP_DEV", "NE1").getCDU(1)));
    }
}

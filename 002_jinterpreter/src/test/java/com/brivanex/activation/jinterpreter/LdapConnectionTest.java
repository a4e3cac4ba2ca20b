/*
 * Runs an in-memory LDAP directory for the whole class and drives it through JInterp requests.
 * CONNECT opens an LdapConnection device, and RUN calls methods of LdapCartridge, which startPeer
 * compiles once. The first test walks one entry through add, search, modify, compare, rename and
 * delete, checking reply parameters after each step. The second shows a wrong bind password
 * failing CONNECT, and a loopback device accepting requests without touching the directory.
 */
package com.brivanex.activation.jinterpreter;

import static org.junit.Assert.assertEquals;

import com.brivanex.activation.protocol.du.CDU;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import nepeers.LdapPeer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LdapConnectionTest extends JInterpTestBase {
    /**
     * Port of the in-memory directory. The loopback test connects to 47479 instead, where no peer
     * is started.
     */
    static final int LDAP_PORT = 47460;
    static final String BASE = "dc=example,dc=com";
    static final String ADMIN = "cn=admin,dc=example,dc=com";
    static InMemoryDirectoryServer peer;

    @BeforeClass
    public static void startPeer() throws Exception {
        // The directory is started with BASE as suffix and ADMIN as bind DN, so connect() can bind
        // with the same values. The cartridge source is then copied into the cartridge directory
        // and compiled before any test runs it.
        peer = LdapPeer.start(LDAP_PORT, BASE, ADMIN, "secret");
        Files.copy(Paths.get("src/test/resources/cartridges/LdapCartridge.java"), cartridges.resolve("LdapCartridge.java"));
        compile(cartridges.resolve("LdapCartridge.java"));
    }

    @AfterClass
    public static void stopPeer() {
        // shutDown(true) also closes client connections that are still open.
        peer.shutDown(true);
    }

    /**
     * Builds a CONNECT request whose c: attributes carry host, port, protocol version 3, bind DN,
     * password and base DN. The loopback argument is the fifth atom, and "1" connects without a
     * reachable directory.
     */
    static CDU connect(String device, String loopback, int port, String password) throws Exception {
        return send("CONNECT", "com.brivanex.activation.jinterpreter.LdapConnection", "L", device, loopback, "NE1", "NULL", "NULL",
            "c:HOST_NAME=localhost", "c:PORT=" + port, "c:LDAP_VERSION=3", "c:HOST_USERID=" + ADMIN,
            "c:HOST_PASSWORD=" + password, "c:BASE_DN=" + BASE);
    }

    @Test
    public void cartridgeAddsSearchesModifiesComparesRenamesAndDeletesAnEntry() throws Exception {
        // Every later RUN names LDAP_DEV, so this connect must succeed first.
        assertEquals(100, connect("LDAP_DEV", "0", LDAP_PORT, "secret").intData(0));
        assertEquals("SUCCEED", run("LdapCartridge", "add", "LDAP_DEV", "CN=Ann Lee", "SN=Lee", "PHONE=555 0100").getCDU(1).data(0));
        CDU reply = run("LdapCartridge", "search", "LDAP_DEV", "SN=Lee");
        assertEquals(Arrays.asList("1", "Ann Lee", "555 0100"), Arrays.asList(param(reply, "COUNT"), param(reply, "CN_1"), param(reply, "PHONE_1")));

        run("LdapCartridge", "modify", "LDAP_DEV", "CN=Ann Lee", "ATTR=telephoneNumber", "VALUE=555 0199");
        assertEquals("true", param(run("LdapCartridge", "compare", "LDAP_DEV", "CN=Ann Lee", "ATTR=telephoneNumber", "VALUE=555 0199"), "MATCH"));
        assertEquals("false", param(run("LdapCartridge", "compare", "LDAP_DEV", "CN=Ann Lee", "ATTR=telephoneNumber", "VALUE=555 0100"), "MATCH"));

        // After the rename, the search on SN=Lee still finds one entry, now with CN Ann Smith, and
        // it keeps the telephone number set by modify.
        run("LdapCartridge", "rename", "LDAP_DEV", "CN=Ann Lee", "NEW_CN=Ann Smith");
        reply = run("LdapCartridge", "search", "LDAP_DEV", "SN=Lee");
        assertEquals(Arrays.asList("1", "Ann Smith", "555 0199"), Arrays.asList(param(reply, "COUNT"), param(reply, "CN_1"), param(reply, "PHONE_1")));

        assertEquals("SUCCEED", run("LdapCartridge", "delete", "LDAP_DEV", "CN=Ann Smith").getCDU(1).data(0));
        assertEquals("0", param(run("LdapCartridge", "search", "LDAP_DEV", "SN=Lee"), "COUNT"));
        assertEquals(Arrays.asList("SUCCEED", ""), atoms(send("DISCONNECT", "LDAP_DEV", "NE1").getCDU(1)));
    }

    @Test
    public void wrongPasswordFailsConnectAndLoopbackNeedsNoPeer() throws Exception {
        // A bad password makes CONNECT answer with atoms CONNECTION and NE1 in the second CDU.
        assertEquals(Arrays.asList("CONNECTION", "NE1"), atoms(connect("LDAP_BAD", "0", LDAP_PORT, "wrong").getCDU(1)));

        // Loopback flag 1 with port 47479, where no directory listens. Connect still succeeds and
        // the add reports SUCCEED, yet the search gives COUNT 0 and the directory holds no such
        // entry, so this add never reached the peer.
        assertEquals(100, connect("LDAP_LOOP", "1", 47479, "any").intData(0));
        assertEquals("SUCCEED", run("LdapCartridge", "add", "LDAP_LOOP", "CN=Bob Loop", "SN=Loop", "PHONE=1").getCDU(1).data(0));
        assertEquals("0", param(run("LdapCartridge", "search", "LDAP_LOOP", "SN=Loop"), "COUNT"));
        assertEquals(null, peer.getEntry("cn=Bob Loop," + BASE));
    }
}

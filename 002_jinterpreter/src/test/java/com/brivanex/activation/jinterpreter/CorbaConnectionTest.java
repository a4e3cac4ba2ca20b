/*
 * Checks CORBA connections. Setup starts a naming service, writes its IOR to ns.ior, and compiles
 * a connection class and a cartridge into the cartridges folder. The test connects through the IOR
 * file, calls the servant by name and by IOR, checks the failure for an unknown name, and
 * disconnects.
 */
package com.brivanex.activation.jinterpreter;

import static org.junit.Assert.assertEquals;

import com.brivanex.activation.protocol.du.CDU;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import nepeers.NamingService;

import org.junit.BeforeClass;
import org.junit.Test;

public class CorbaConnectionTest extends JInterpTestBase {
    static String greeterIOR;

    @BeforeClass
    public static void startNamingService() throws Exception {
        // Returns the servant's IOR, which greetByIOR uses directly, and writes the naming
        // service's IOR file.
        greeterIOR = NamingService.start(47461, work.resolve("ns.ior").toString());
        for (String c : new String[] { "GreeterConnection", "CorbaCartridge" }) {
            // The path is relative to the working directory, the module folder.
            Files.copy(Paths.get("src/test/resources/cartridges/" + c + ".java"), cartridges.resolve(c + ".java"));
            compile(cartridges.resolve(c + ".java"));
        }
    }

    @Test
    public void cartridgeCallsTheServantByNameAndByIOR() throws Exception {
        // The connection finds the naming service through the IOR file given as NSIORFILE.
        assertEquals(100, send("CONNECT", "GreeterConnection", "C", "CORBA_DEV", "0", "NE1", "NULL", "NULL",
            "c:NSIORFILE=" + work.resolve("ns.ior")).intData(0));
        CDU reply = run("CorbaCartridge", "greetByName", "CORBA_DEV", "NAME=Greeter", "WHO=Ann");
        assertEquals("Hello, Ann", param(reply, "ANSWER"));
        reply = run("CorbaCartridge", "greetByIOR", "CORBA_DEV", "IOR=" + greeterIOR, "WHO=Bob");
        assertEquals("Hello, Bob", param(reply, "ANSWER"));

        // An unknown name yields exit FAIL, with the error text naming the object.
        reply = run("CorbaCartridge", "greetByName", "CORBA_DEV", "NAME=NoSuchObject", "WHO=Ann");
        assertEquals(Arrays.asList("FAIL", "no object NoSuchObject"), atoms(reply.getCDU(1)));
        // A clean DISCONNECT returns SUCCEED with empty error text.
        assertEquals(Arrays.asList("SUCCEED", ""), atoms(send("DISCONNECT", "CORBA_DEV", "NE1").getCDU(1)));
    }
}

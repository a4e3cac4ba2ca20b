package nepeers;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.DN;

import java.net.InetAddress;

/**
 * Stand-in for a directory-based network element that LdapConnection talks to: UnboundID's
 * in-memory directory server on localhost with one bind user and a base entry (dc=...).
 *
 * LdapPeer port baseDN bindDN password
 */
public class LdapPeer {

	public static InMemoryDirectoryServer start(int port, String baseDN, String bindDN, String password) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDN);
		config.addAdditionalBindCredentials(bindDN, password);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("localhost"), port, null));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.add("dn: " + baseDN, "objectClass: top", "objectClass: domain", "dc: " + new DN(baseDN).getRDN().getAttributeValues()[0]);
		server.startListening();
		return server;
	}

	public static void main(String[] args) throws Exception {
		if ( args.length != 4 ) {
			System.err.println("usage: LdapPeer port baseDN bindDN password");
			System.exit(2);
		}
		start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
		System.out.println("LDAP peer on localhost:" + args[0] + ", base " + args[1] + ", bind user " + args[2]);
	}
}

import com.brivanex.activation.jinterpreter.JProcessor;
import com.brivanex.activation.jinterpreter.LdapConnection;
import com.brivanex.activation.jinterpreter.ReturnGlobalParam;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPModification;
import netscape.ldap.LDAPSearchResults;

/**
 * Example cartridge for a directory NE reached through LdapConnection. Entries are people
 * cn=CN under the base DN that the connection's comm parameter BASE_DN names.
 */
public class LdapCartridge extends JProcessor {

    private LdapConnection ne() {
        return (LdapConnection) getConnection();
    }

    private String dn(String cn) {
        return "cn=" + cn + "," + ne().getCommParam("BASE_DN");
    }

    /** Adds person CN with surname SN and telephone number PHONE. */
    public void add() throws LDAPException {
        LDAPAttributeSet attrs = new LDAPAttributeSet();
        attrs.add(new LDAPAttribute("objectClass", new String[] { "top", "person" }));
        attrs.add(new LDAPAttribute("cn", getOrderParam("CN")));
        attrs.add(new LDAPAttribute("sn", getOrderParam("SN")));
        attrs.add(new LDAPAttribute("telephoneNumber", getOrderParam("PHONE")));
        ne().add(new LDAPEntry(dn(getOrderParam("CN")), attrs));
    }

    /** Returns COUNT and, per person with surname SN, CN_n and PHONE_n. */
    public void search() throws LDAPException {
        LDAPSearchResults res = ne().search(ne().getCommParam("BASE_DN"), LDAPConnection.SCOPE_SUB,
            "(sn=" + getOrderParam("SN") + ")", new String[] { "cn", "telephoneNumber" }, false);
        int n = 0;
        while (res != null && res.hasMoreElements()) {
            LDAPEntry e = res.next();
            n++;
            addReturnParam(new ReturnGlobalParam("CN_" + n, (String) e.getAttribute("cn").getStringValues().nextElement()));
            addReturnParam(new ReturnGlobalParam("PHONE_" + n, (String) e.getAttribute("telephoneNumber").getStringValues().nextElement()));
        }
        addReturnParam(new ReturnGlobalParam("COUNT", String.valueOf(n)));
    }

    /** Replaces attribute ATTR of person CN by VALUE. */
    public void modify() throws LDAPException {
        ne().modify(dn(getOrderParam("CN")), new LDAPModification(LDAPModification.REPLACE,
            new LDAPAttribute(getOrderParam("ATTR"), getOrderParam("VALUE"))));
    }

    /** Returns MATCH true when attribute ATTR of person CN holds VALUE. */
    public void compare() throws LDAPException {
        boolean match = ne().compare(dn(getOrderParam("CN")), new LDAPAttribute(getOrderParam("ATTR"), getOrderParam("VALUE")));
        addReturnParam(new ReturnGlobalParam("MATCH", String.valueOf(match)));
    }

    /** Renames person CN to NEW_CN. */
    public void rename() throws LDAPException {
        ne().rename(dn(getOrderParam("CN")), "cn=" + getOrderParam("NEW_CN"), true);
    }

    /** Deletes person CN. */
    public void delete() throws LDAPException {
        ne().delete(dn(getOrderParam("CN")));
    }
}

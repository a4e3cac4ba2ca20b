package com.brivanex.activation.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Users, groups and memberships committed to the default realm of the stand-in. */
public class ConfigureSecurityTest extends AdminServerTestBase {

    @Test
    public void commitsUsersGroupsAndMemberships() throws Exception {
        ASAPConfiguration wls = new ASAPConfiguration(URL, "weblogic", "welcome1");
        try {
            ConfigureSecurity security = new ConfigureSecurity(wls.getEditServiceConnection(), wls.getDomainRuntimeServiceConnection());
            security.addUser("asapuser", "asappw01", "ASAP user");
            security.addGroup("ASAPOperators", "ASAP operators");
            security.addAssociation("asapuser", "ASAPOperators");
            assertTrue(security.commit());
            // a rerun finds the user and group and adds the membership again
            assertTrue(security.commit());

            ConfigureSecurity unknownGroup = new ConfigureSecurity(wls.getEditServiceConnection(), wls.getDomainRuntimeServiceConnection());
            unknownGroup.addAssociation("asapuser", "NoSuchGroup");
            assertFalse(unknownGroup.commit());
        } finally {
            wls.close();
        }
    }
}

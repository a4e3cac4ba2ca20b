/*
 * Collects users, groups and user-to-group memberships in memory, then applies them to a WebLogic
 * security realm over JMX in one edit session. Callers queue entries with the add methods and then
 * call commit. commit starts an edit session on the edit connection and walks from the domain to
 * the default realm's authentication providers to find the user and group editors. Through the
 * domain runtime connection it then creates users, then groups, then memberships, and finally
 * saves and activates. Object names found early are kept in fields that the later steps read, so
 * the steps must run in that order.
 */
package com.brivanex.activation.config;

import java.util.ArrayList;
import java.util.List;

import javax.management.Descriptor;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.ServiceNotFoundException;
import javax.management.modelmbean.ModelMBeanInfo;

import weblogic.management.utils.AlreadyExistsException;

public class ConfigureSecurity {

    /**
     * The three lists keep insertion order and commit processes them in that order; nothing clears
     * them, so a second commit replays every queued entry.
     */
    private List<User> userList;
    private List<Group> groupList;
    private List<Association> associationList;
    /**
     * editConnection drives the edit session and reads configuration MBeans, while
     * domainRuntimeConnection carries the createUser, createGroup and addMemberToGroup calls.
     */
    private MBeanServerConnection editConnection;
    private MBeanServerConnection domainRuntimeConnection;
    /**
     * Null until startEdit reads it from the EditService; saveAndActivate and cancelChanges both
     * invoke on it.
     */
    private ObjectName cfgManagerBean;
    private ObjectName domainBean;
    /**
     * Both editor names are filled by findRequiredBeans, which must run before any create step.
     */
    private ObjectName groupEditorBean;
    private ObjectName userEditorBean;

    public ConfigureSecurity(MBeanServerConnection edit, MBeanServerConnection domainRuntime)
    {
        editConnection = edit;
        domainRuntimeConnection = domainRuntime;
        userList = new ArrayList<ConfigureSecurity.User>();
        groupList = new ArrayList<ConfigureSecurity.Group>();
        associationList = new ArrayList<ConfigureSecurity.Association>();
    }

    /**
     * Nothing reaches the server here; the entry is only sent when commit runs createUsers.
     */
    public void addUser(String name, String password, String description)
    {
        userList.add(new User(name, password, description));
    }

    public void addGroup(String name, String description)
    {
        groupList.add(new Group(name, description));
    }

    /**
     * The names are not checked against queued users or groups; whether they exist is decided by
     * the server call in createAssociations.
     */
    public void addAssociation(String member, String group)
    {
        associationList.add(new Association(member, group));
    }

    /**
     * Returns true only if every step finishes without an exception; on any exception it prints
     * the stack trace, cancels the edit session and returns false.
     */
    public boolean commit()
    {
        boolean retVal = true;

        try
        {

            // startEdit sets cfgManagerBean and domainBean, findRequiredBeans needs domainBean,
            // and associations come after users and groups so both sides exist when members are
            // added.
            startEdit();
            findRequiredBeans();
            createUsers();
            createGroups();
            createAssociations();
            saveAndActivate();
            
        } catch (Exception e)
        {
            retVal = false;
            e.printStackTrace();
            // Cancel any changes made to the current edit session
            cancelChanges();
        }

        return retVal;

    }

    private void log(String msg)
    {
        System.out.println(msg);
    }

    private void startEdit() throws Exception
    {
        // Get references to the Edit Service and Configuration Manager Mbeans
        ObjectName editService = new ObjectName(
            "com.bea:Name=EditService,Type=weblogic.management.mbeanservers.edit.EditServiceMBean");
        cfgManagerBean = (ObjectName) editConnection.getAttribute(editService,
            "ConfigurationManager");
        
        // Start an edit session using the Configuration Manager
        Object[] startEditParams = new Object[2];
        // These two Integers are startEdit's wait and timeout arguments; they must stay in step
        // with the two-entry signature array below.
        startEditParams[0] = new Integer(-1);
        startEditParams[1] = new Integer(-1);

        // startEdit returns the editable domain MBean's name, kept as domainBean so
        // findRequiredBeans can start its walk from it.
        domainBean = (ObjectName) editConnection.invoke(cfgManagerBean,
            "startEdit", startEditParams, new String[]
            { "java.lang.Integer", "java.lang.Integer" });

        // Save the configuration
        editConnection.invoke(cfgManagerBean, "save", null, null);
    }



    /**
     * Perform a series of intermediate lookups to find the specific beans we are going to work with.
     * This is based on the JMX modelling -- basically we're just walking the hierarchy of the modelled
     * MBeans
     */
    private boolean findRequiredBeans() throws Exception {

        // Get the SecurityConfiguration and DefaultRealm beans
        ObjectName securityConfigBean = (ObjectName) editConnection.getAttribute(domainBean,  "SecurityConfiguration");
        // Each lookup reads an attribute holding the next ObjectName: domain to
        // SecurityConfiguration to DefaultRealm to its AuthenticationProviders array.
        ObjectName defaultRealmName  = (ObjectName) editConnection.getAttribute(securityConfigBean, "DefaultRealm");
        ObjectName[] authProviders  = (ObjectName[]) editConnection.getAttribute(defaultRealmName, "AuthenticationProviders");

        // Search the authentication providers for the user and group editors
        userEditorBean = findMatchingBean(authProviders, "weblogic.management.security.authentication.UserEditorMBean");
        // Both searches scan the same provider array, so one provider can serve as both editors;
        // if either is missing, ServiceNotFoundException aborts commit.
        groupEditorBean = findMatchingBean(authProviders, "weblogic.management.security.authentication.GroupEditorMBean");

        // The result is always true and commit does not read it; failure is signalled only by
        // exceptions.
        return true;
    }


    /**
     * Returns the first of the given beans whose interface class is a
     * sub-type of the specified type
     */
    private ObjectName findMatchingBean(ObjectName[] beans, String type) throws Exception {
        ModelMBeanInfo info;
        Descriptor desc;
        String interfaceClassName;
        String [] subTypes;

        // first, get the sub-types who implement the type based on the type names
        ObjectName typeService = new ObjectName( "com.bea:Name=MBeanTypeService,Type=weblogic.management.mbeanservers.MBeanTypeService" );
        // Asks the MBeanTypeService for the type names that are subtypes of the requested
        // interface, so a provider matches through any of those names.
        subTypes = (String [])
            editConnection.invoke( typeService, "getSubtypes", new Object[] { type },new String[] { new String("java.lang.String") } );

        // Providers are checked in array order and the first match is returned; with providers [A,
        // B] that both match, A is chosen.
        for( int i = 0; i < beans.length; i++ ) {
            info = (ModelMBeanInfo) editConnection.getMBeanInfo( beans[ i ] );

            desc = info.getMBeanDescriptor();
            // The provider's interface name comes from the interfaceClassName field of its model
            // MBean descriptor.
            interfaceClassName = (String) desc.getFieldValue("interfaceClassName");

            for( int j = 0; j < subTypes.length; j++ ) {
                // The comparison ignores case, so a name differing only in letter case still
                // matches.
                if ( interfaceClassName.equalsIgnoreCase( subTypes[j] ) ) {
                    log(type + " found: " + beans[i]);
                    return beans[ i ];
                }
            }
        }

        // Reached when no provider matches, including when the provider array is empty.
        throw new ServiceNotFoundException("Couldn't find a matching " + type);
    }



    private void createUsers() throws Exception
    {

        for (User user : userList)
        { 
            // create the users
            try {
                domainRuntimeConnection.invoke(this.userEditorBean, "createUser", new Object[] {user.name, user.password, user.description}, 
                    new String[] {"java.lang.String", "java.lang.String", "java.lang.String"});

                log("User: " + user.name + " created successfully");
            }
            catch (MBeanException e) {
                // A wrapped AlreadyExistsException is logged and skipped, so existing users do not
                // fail commit; any other MBeanException is rethrown and aborts the whole commit.
                if (e.getTargetException() instanceof AlreadyExistsException) {
                    log("User: " + user.name + " already exists" );
                } else {
                    throw e;
                }
            }
        }
    }



    private void createGroups() throws Exception
    {

        for (Group group : groupList)
        {
            // create the group
            try {
                domainRuntimeConnection.invoke(this.groupEditorBean, "createGroup", new Object[] {group.name, group.description}, 
                    new String[] {"java.lang.String", "java.lang.String"});

                log("Group: " + group.name + " created successfully");
            }
            catch (MBeanException e) {
                // Same rule as for users: an existing group is skipped, any other MBeanException
                // aborts commit.
                if (e.getTargetException() instanceof AlreadyExistsException) {
                    log("Group: " + group.name + " already exists" );
                } else {
                    throw e;
                }
            }
        }
    }




    /**
     * Creates associations between users and group
     */
    private void createAssociations() throws Exception {

        // Unlike users and groups there is no AlreadyExists handling, so the first failing
        // addMemberToGroup stops the loop and cancels the session; note the call takes the group
        // first, then the member.
        for (Association association : associationList)
        {
            // Associate the user with the group
            domainRuntimeConnection.invoke(this.groupEditorBean, "addMemberToGroup",
                    new Object[] { association.group, association.member }, new String[] {
                    "java.lang.String", "java.lang.String" });

            log("Added " + association.member + " to group " + association.group);
        }
    }


    /**
     * Finalize and activate edit session
     */
    private void saveAndActivate() throws Exception 
    {

        // Save the configuration
        editConnection.invoke(cfgManagerBean, "save", null, null);
        // The next call activates the saved changes, passing 120000 as its Long timeout argument.
        log("Saved successfully");

        // Activate the changes
        editConnection.invoke(cfgManagerBean, "activate", new Object[] { new Long(120000) }, new String[] { "java.lang.Long" });
        log("Changes activated successfully");
    }


    /**
     * Cancels an edit session -- for example in the case of error
     */
    private void cancelChanges() {

        try {
            log("Cancelling the current edit session.");
            // Failures here are only printed, so a cancel error does not hide the original one and
            // commit still returns false.
            editConnection.invoke(cfgManagerBean, "cancelEdit", null, null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Simple holder class
     */
    private class User 
    {
        /**
         * Fields are private but read directly by the outer class's create methods.
         */
        private User(String name, String password, String description)
        {
            this.name = name;
            this.password = password;
            this.description = description;
        }

        private String name;
        private String password;
        private String description;
    }


    /**
     * Simple holder class
     */
    private class Group {

        /**
         * Name and description are passed to createGroup in that order.
         */
        private Group(String name, String description)
        {
            this.name = name;
            this.description = description;
        }

        private String name;
        private String description;
    }


    /**
     * Simple holder class
     */
    private class Association 
    {
        /**
         * member and group are names passed to addMemberToGroup, with group first.
         */
        private Association(String member, String group)
        {
            this.member = member;
            this.group = group;
        }

        private String member;
        private String group;
    }

}

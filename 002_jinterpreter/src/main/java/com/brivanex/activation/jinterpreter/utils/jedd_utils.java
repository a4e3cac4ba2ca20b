/*
 * Runs an interactive console tool that adds, deletes and lists provisioning class entries through
 * a JStateTableDBIf. initialize() must run first: it loads ASAP.properties into the system
 * properties, resolves the database password, and opens the database interface and a reader on
 * standard input. applMain() then loops, showing the menu and passing each reply to handle(),
 * which dispatches on its first character. Each operation takes its values from an argument array
 * when one of the right length is given, and otherwise prompts for them on the console.
 */
package com.brivanex.activation.jinterpreter.utils;

import com.brivanex.activation.jinterpreter.JStateTableDBIf;
import com.brivanex.activation.server.ASCAppl;
import com.brivanex.activation.server.Diagnostic;
import com.brivanex.activation.server.Security;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.Properties;

/**
 *
 * This class is used to add, delete and show the provisioning classes.
 *
 * @see JStateTableDBIf
 * @see ASCAppl
 *
 */
public class jedd_utils extends ASCAppl {
    
    /**
     * Printed again on every pass of the applMain loop, before each prompt.
     */
    private final static String MENU = "\n\n***** ASAP Utility Script for Java EDD *****\n\n" +
                                       "[1] Add provisioning class\n" + 
                                       "[2] Delete provisioning class\n" + 
                                       "[3] List provisioning classes\n" +
                                       "\n[Q] Quit\n";
    
    /**
     * Null until initialize() succeeds, and all three menu operations call it.
     */
    private JStateTableDBIf _dbIf;
    private BufferedReader rdr;       // console reader
    
    public String getVersion() {
        
        return "jedd_utils version 0.1";
        
    }
    
    /**
     * Make sure reader is closed.
     *
     */
    protected void finalize() throws Throwable {
        if (getReader() != null) {
            getReader().close();
        }
    }
    
    /**
     * Initialize environment.
     *
     */
    public void initialize() {
        
        super.initialize();
        
        try {
            // read info from properties file
            Properties prop = System.getProperties();
            // Built as ASAP_BASE, then the platform separator, then ASAP.properties; an unset
            // ASAP_BASE concatenates as the text "null".
            String propFileName = System.getProperty("ASAP_BASE") + 
                                       System.getProperty("file.separator") + 
                                       "ASAP.properties";
            // Loads into the live system properties object, so the System.getProperty calls below
            // see the file's values, and file keys replace existing ones.
            prop.load(new FileInputStream(propFileName));
            String userId = System.getProperty("SARM_USER", "");
            String dsquery = System.getProperty("DSQUERY", "");
            String db_connect = System.getProperty("DB_CONNECT", "");

            // Get password via the ASAP security file
            String passwd = userId;
            try {
                // password needed.
                passwd = getSecurity().getSecureData(userId, Security.CLASS_A_DATA);
                passwd = passwd.trim();
            }
            catch (Exception e) {
                // security information not available
                Diagnostic.diag(Diagnostic.LOW, this, 
                                "Failed to retrieve security information for userId " + userId);
            }
            
            _dbIf = new JStateTableDBIf(userId, db_connect, passwd);
            
            // initialize reader from console
            rdr = new BufferedReader(new InputStreamReader(System.in));
        }
        catch (Exception ex) {
            // Any failure while setting up, including a missing properties file, ends the process
            // with status 1.
            System.err.println("Encountered error " + ex);
            System.exit(1);
        }
    }
    
    /**
     * Main body of application.
     *
     */
    public void applMain() {
        String response = null;
        try {
            // The first pass calls handle(null), which returns at once, so the menu appears before
            // any option runs; later passes act on the reply read in the previous pass.
            do {
                handle(response);
                // echo menu, prompt
                System.out.println(MENU);
                System.out.print("Enter an option: "); 
                // readLine returns null at end of input, which ends the loop just as Q or q does,
                // so neither is ever dispatched.
                response = getReader().readLine();
            } while (response != null && !response.equalsIgnoreCase("Q"));
        }
        catch (IOException ex) {
            System.err.println(ex);
        }
        // quit
        System.exit(0);
    }
    
    /**
     * Get reader.
     *
     */
    public BufferedReader getReader() {
        return rdr;
    }
    
    // first element is the option, the rest are its arguments
    private void handle(String[] args) {
        try {

            // For {"1","prog","Cls"} this yields subArgs {"prog","Cls"} and dispatches option '1';
            // an empty array gives a negative size and a null array throws, and both are caught
            // below.
            String[] subArgs = new String[args.length - 1];
            System.arraycopy(args, 1, subArgs, 0, args.length - 1); 
            handle(args[0], subArgs);
        }
        catch (Exception ex) {
            System.err.println("Error in handling request " + ex);
        }
    }
    
    private void handle(String response) {
        handle(response, null);
    }
    
    private void handle(String response, String[] args) {
        if (response == null || response.isEmpty()) {
            return;
        }
        
        // Only the first character counts, so "12" runs option 1 and unknown input is ignored.
        char resp = response.charAt(0);
        
        switch (resp) {
            case '1':
                addProvisioningClass(args);
                break;
            case '2':
                deleteProvisioningClass(args);
                break;
            case '3':
                listProvisioningClasses();
                break;
            default:
                break;
        }
    }
    
    private void addProvisioningClass(String[] args) {
        try {
            String progName;
            String classFile;
            // The menu path passes null args, so it always prompts; only an exact two-element
            // array skips the prompts.
            if (args == null || args.length != 2) {
                System.out.print("Program name: ");
                progName = getReader().readLine();
                System.out.print("Class file name: ");
                classFile = getReader().readLine();
                // The input ended before both values were read.
                if (classFile == null)
                    return;
            }
            else {
                progName = args[0];
                classFile = args[1];
            }
            // A false return is reported and the menu loop continues.
            if (!_dbIf.insertJStateTable(progName, classFile)) {
                System.out.println("Failed to insert program " + progName);
            }
        }
        catch (IOException ex) {
            System.err.println("Encountered IO exception: " + ex);
        }
        catch (SQLException ex) {
            System.err.println("Encountered SQL exception: " + ex);
        }
    }
    
    private void deleteProvisioningClass(String[] args) {
        try {
            String progName;
            // Prompts unless exactly one argument is supplied.
            if (args == null || args.length != 1) {
                System.out.print("Program name: ");
                progName = getReader().readLine();
            }
            else {
                progName = args[0];
            }
            if (!_dbIf.deleteJStateTable(progName)) {
                System.out.println("Failed to delete program " + progName);
            }
        }
        catch (IOException ex) {
            System.err.println("Encountered IO exception: " + ex);
        }
        catch (SQLException ex) {
            System.err.println("Encountered SQL exception: " + ex);
        }
    }
    
    private void listProvisioningClasses() {
        try {
            // Each returned program name is printed on its own line under the header.
            String[] list = _dbIf.listClasses();
            System.out.println("\n\nProgram name");
            System.out.println( "***************************************\n");
            for (int i = 0; i < list.length; i++) {
                System.out.println(list[i]);
            }
        }
        catch (SQLException ex) {
            System.err.println("Encountered SQL exception: " + ex);
        }
    }
    
}

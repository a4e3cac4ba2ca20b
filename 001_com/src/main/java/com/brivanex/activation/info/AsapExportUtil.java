/*
 * Runs an XSLT stylesheet and writes the result to a file, either over a given input document or,
 * for the database form, over a one-element placeholder document so the stylesheet supplies all
 * content. The database form first registers named connection pools with Xalan's SQL-extension
 * pool manager, each a DataSourcePool built from the driver class and a URL. main picks the form
 * from the argument count: three arguments run the file-to-file transform, and five or seven
 * register one or two pools before the placeholder transform.
 */
package com.brivanex.activation.info;

import java.io.FileOutputStream;
import java.io.StringReader;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xalan.lib.sql.ConnectionPoolManager;

public class AsapExportUtil {

    /**
     * Null unless the driver constructor is used; createPool needs it, so only that constructor's
     * instances can register pools.
     */
    private ConnectionPoolManager pm = null;
    private String dbDriver = "oracle.jdbc.driver.OracleDriver";
	
    public AsapExportUtil(String dbDriver) {
	pm = new ConnectionPoolManager();
	this.dbDriver = dbDriver;
    }

    public AsapExportUtil() {
    }
    
    private void createPool(String poolName, String dbUrl) {
	DataSourcePool dcp = 
	    new DataSourcePool(this.dbDriver);
	
	dcp.setURL(dbUrl);

	pm.registerPool(poolName, dcp);

	System.out.println("Register pool: " + poolName + " with URL: " + dbUrl );
    }	
        
    public void export(String translator, String target) 
	throws Exception {

	TransformerFactory tFactory = TransformerFactory.newInstance();

        Transformer transformer =
	    tFactory.newTransformer
	    (new StreamSource(translator));      


	// The placeholder input only gives the transform a root node to start from.
	StringReader reader = new StringReader("<?xml version=\"1.0\"?> <doc/>");
	
	try (FileOutputStream out = new FileOutputStream(target)) {
	transformer.transform(new StreamSource(reader),
			      new StreamResult
		(out));
	}
    }
    
    public void export(String source, String translator, String target) 
	throws Exception {

	TransformerFactory tFactory = TransformerFactory.newInstance();

        Transformer transformer =
	    tFactory.newTransformer
	    (new StreamSource(translator));
		
	// Only this form drops the XML declaration; the placeholder form keeps it.
	transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

	try (FileOutputStream out = new FileOutputStream(target)) {
	transformer.transform(new StreamSource(source),
			      new StreamResult
		(out));
	}
    }

    public static void main (String args []) {

	try {
	    
	    // Accepts 3 arguments (stylesheet, output, input), or 5 or 7 (stylesheet, output, driver,
	    // then one or two pool name/URL pairs). Any other count prints the usage text and exits
	    // with status 0.
	    if (args.length == 3 ||
		args.length == 5 ||
		args.length == 7)
		;
	    else {
		System.out.println("usage: java AsapExportUtil inputxslt outxml inputxml |driverName {sarmdb,ctrldb} dbUrl [{sarmdb,ctrldb} dbUrl]");
		System.exit(0);
	    }
	    
	    if (args.length == 3) {
		AsapExportUtil aeu = new AsapExportUtil();
		// Argument order differs from the export signature: args[2] is the input, args[0] the
		// stylesheet, args[1] the output.
		aeu.export (args[2], args [0], args [1]);
	    }
	    else {
		AsapExportUtil aeu = new AsapExportUtil(args [2]);
		
		if (args.length >= 5)
		    aeu.createPool(args [3], args [4]);

		if (args.length == 7)
		    aeu.createPool(args [5], args [6]);
		
		aeu.export(args [0], args [1]);
	    }
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
	
    }
}

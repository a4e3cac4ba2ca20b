package org.apache.tools.ant.taskdefs.optional.xml;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.w3c.dom.Document;

/**
 * Base ANT task that parses an XML file into a DOM
 * and hands it to the concrete subclass for processing.
 */
public abstract class AbstractXMLTask extends Task {
    
    // private member attributes. 
    private String xmlFileName;
    /**
     * Set by execute before the subclass hook runs, so getXmlDocument returns the parsed tree
     * there; it is null before any run.
     */
    private Document doc;
    /**
     * Defaults to false, so failures are only logged unless the build sets it.
     */
    private boolean failOnError;
        

    /**
    * Does the work.
    * 
    * @exception BuildException thrown in unrecoverable error.
    */   
    public void execute() throws BuildException {
        // Every exception below, including a BuildException thrown by the subclass hook, lands in
        // the one catch; whether the build stops depends only on failOnError.
        try {
            File theXMLFile = new File( getXmlFileName() );
            // setFeature throws if the parser in use does not support a feature, and that failure
            // is handled by the same catch.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities from the parsed file.
            factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            // The file is parsed through its URL form; a null file name fails earlier, in the File
            // constructor, with a NullPointerException.
            doc = factory.newDocumentBuilder()
                                  .parse( theXMLFile.toURL().toString() );
            
            execute( doc );
        } catch (Exception e) {
            if ( getFailOnError() ){
                e.printStackTrace();
                throw new BuildException( "Error! " + e.getMessage(), e);
            }
            else {
                // With failOnError false the task ends normally and the build goes on.
                log("Warning! " + e, Project.MSG_WARN);
            }

        }

    }

    /**
    * This must be implmented by the concrete subclasses are where all of the actual work is done!
    * 
    * @param doc DOM of XML file to process.
    * @exception BuildException thrown in unrecoverable error.
    */   
    abstract protected void execute( Document doc )throws BuildException;

    /**
    * Get de filename of XML file. 
    * 
    *@return XML filename. 
    */
    public String getXmlFileName() {
        return xmlFileName;
    }
    
    /**
    * Set XML file name. 
    * @param xmlFileName XML filename. 
    */

    public void setXmlFileName(String xmlFileName) {
        this.xmlFileName = xmlFileName;
    }


    /**
    * Get DOM of XML file.
    * @return DOM of XML file.
    */
    protected Document getXmlDocument() {
        return doc;
    }

    /**
    * Set DOM of XML file.
    * @param doc DOM of XML file.
    */
    protected void setXmlDocument( Document doc) {
        this.doc = doc;
    }

    /**
     * If true, throws BuildException upon error. 
     * @param failOnError Set true if want an exception throwed upon error. 
     */
    public void setFailOnError( boolean failOnError ) {
        this.failOnError = failOnError;
    }
    

    /**
     * Get state of fail on err. If true, throws BuildException upon error. 
     * @return true if an exception is thrown upon error. 
     */

    protected boolean getFailOnError() {
        return this.failOnError;
    }
}

package org.apache.tools.ant.taskdefs.optional.xml;

import com.brivanex.activation.xml.ValidateSchema;

import org.apache.tools.ant.BuildException;
import org.w3c.dom.Document;

/**
 * ANT XML task that validates an XML file against a schema file.
 */
public class ValidateXMLTask extends AbstractXMLTask {

   // private members  
   private String xmlSchemaFileName;
   private ValidateSchema validator = new ValidateSchema();

   /**
    * Validates the XML file against the schema file.
    *
    * @exception BuildException thrown in unrecoverable error.
    */
   protected void execute( Document doc )throws BuildException
   {
       // The BuildException thrown here is caught by the base execute, so with failOnError false a
       // failed validation is only logged as a warning.
       try { 
           System.out.println( "XML file: " + getXmlFileName() + " Schema file: " + getXmlSchemaFileName() );
           // Validation works from the file names, not the parsed tree. The base class has already
           // parsed the file, so a file that is not well formed fails before this call.
           validator.validate( getXmlSchemaFileName(), getXmlFileName() ); 
       }catch( Exception ex ){

           // Error in Validation process, stopping the execution!
           throw new BuildException( "XML file: " + getXmlFileName() + " did not validate with Schema file: " + getXmlSchemaFileName(), ex );
       }
   }

 

  /**
   * This method will return the XML Schema filename. 
   *
   * @return String of XML Schema filename.
   */
  public String getXmlSchemaFileName() {
        return xmlSchemaFileName;
  }

  /**
   * This method will set the XML Schema filename.
   *
   * @param xmlSchemaFileName XML Schema filename.
   */
  public void setXmlSchemaFileName( String xmlSchemaFileName ) {
        this.xmlSchemaFileName = xmlSchemaFileName;
  }


}

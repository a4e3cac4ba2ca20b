package org.apache.tools.ant.taskdefs.optional.xml;

import com.brivanex.activation.info.EnvProperties;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.tools.ant.BuildException;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import weblogic.apache.xml.serialize.OutputFormat;
import weblogic.apache.xml.serialize.XMLSerializer;

/**
 * Writes the document to the new file with each VAR, a text node or name attribute starting with
 * "$", replaced by the property of that name. When the property is empty or unset, the default
 * value is used instead.
 */
public class SubstitutueEnvironmentVariableTask extends AbstractXMLTask {	

    // private members. 
    ArrayList theNodes = new ArrayList();
    private static final String environmentDelim = "$";
    private String newXMLFile;

   /**
     * Creates an Array which contain all DOM nodes.
     * @param theDoc 
     */
    private void putNodesinArray( Document theDoc){
         // Rebuilt on every run, holding only the direct children of the document element.
         theNodes = new ArrayList();

         for ( Node CurrentLevelNode = theDoc.getDocumentElement().getFirstChild(); CurrentLevelNode != null; CurrentLevelNode = CurrentLevelNode.getNextSibling() )
             theNodes.add( CurrentLevelNode ); 	
    } 

    protected void execute( Document doc ) throws BuildException {
       try{ 
           putNodesinArray( doc );
           writeXML();

       }
       catch(Exception e){
           throw new BuildException(e);
       }
    }


    private void writeXML(){
      try {

        // Format options: indent, omit document type and XML declaration.    
        OutputFormat of = new OutputFormat( getXmlDocument() );
        of.setIndenting( true );
        of.setOmitDocumentType( true );
        of.setOmitXMLDeclaration( true );
        // Same order as the prompt task: the file is opened, the tree is changed in place, then it
        // is serialized. An IOException is printed and rethrown.
        FileWriter theWriter = new FileWriter( getNewXMLFileName() );
        XMLSerializer theXMLSerializer = new XMLSerializer( theWriter, of );

        try {
            substitueVars( getXmlDocument() );

            // Serialize the tree into the new XML file.
            theXMLSerializer.serialize( getXmlDocument() );
        } finally {
            theWriter.close();
        }

       } catch (IOException ie3) {
         ie3.printStackTrace();
         throw new BuildException( ie3 );
     }
   }

   /**
    * Returns the string without the first character if it starts with an escaped delimiter.
    */
   private String clearReserved( String theString){
       if ( theString.startsWith( "\\" + environmentDelim ) )
           return theString.substring( 1 );
       else
           return theString;
   }
     
   /**
    * Returns the parent's element "defaultValue", or "" if there is none.
    */
   private String getTheDefalutValue( Node theNode ){
       if ( theNode.getParentNode() instanceof Element ) {
           return ( (Element)theNode.getParentNode() ).getAttribute( "defaultValue" ); 
       }
       else {
           return "";
       }
   }

   /**
    * Returns true if the string is a VAR.
    */
   private boolean isEnvironmentVariable( String theString ){
    if ( theString != null ) {
        if ( theString.startsWith( String.valueOf( environmentDelim ) ) ) {
            return true;
        }
        else {
            return false;
        }
    }
    else {
        return false;
    }
   }

   /**
    * Returns the environment variable, or null if it is not set or empty.
    */
   private String getEnvironmentVariable ( String thePrompt ){
       // The delimiter is dropped before the lookup: "$HOME" reads property "HOME". An empty
       // property counts as unset, so the default applies.
       String tempString = EnvProperties.getProperty( thePrompt.substring( 1 ), "" );

       if ( tempString.equalsIgnoreCase( "" )  ) {
           return null;
       }
       else {
           return tempString;
       }
   }

    /**
     * Drives the subistute process from the begining to the last node.
     */

    private void substitueVars( Node theNode ){
	
        if ( theNode != null ) {

            // If the node is a text node and it has a VAR, substitute the environment value
            // if there is one, otherwise substitute the default value
            if( theNode.getNodeType( )  == Node.TEXT_NODE ) {
                if ( isEnvironmentVariable( theNode.getNodeValue() ) ) {
                   if ( getEnvironmentVariable(theNode.getNodeValue() ) != null ){
                        theNode.setNodeValue( getEnvironmentVariable( theNode.getNodeValue() ) );
                   }
                   else {
                        theNode.setNodeValue( getTheDefalutValue( theNode ) );
                   }
                } 
                // Runs after substitution: "\$HOME" becomes the literal "$HOME", and a substituted
                // value starting with "\$" also loses its backslash.
                theNode.setNodeValue( clearReserved( theNode.getNodeValue() ) );
            }

            // If the element's name attribute has a VAR, substitute the environment value
            // if there is one, otherwise substitute the default value
            if( theNode.getNodeType() == Node.ELEMENT_NODE ) {
                Attr attrNode = ( (Element) theNode ).getAttributeNode( "name" );

                if ( attrNode != null )  {
                    if ( isEnvironmentVariable( attrNode.getValue() ) ) {
                        if ( getEnvironmentVariable( attrNode.getValue() ) != null ) {
                            attrNode.setValue( getEnvironmentVariable( attrNode.getValue() ) );
                        }
                        else {
                            // The element itself is passed, so the default comes from the
                            // defaultValue attribute of the element's parent.
                            attrNode.setValue( getTheDefalutValue( theNode ) );
                        }
                    }

                    attrNode.setValue( clearReserved( attrNode.getValue() ) ); 
                }
            }

            // If the node has a child then Dive in the tree and substitute vars! 
            if ( theNode.hasChildNodes() ) {
                for ( Node CurrentLevelNode = theNode.getFirstChild(); CurrentLevelNode != null; CurrentLevelNode = CurrentLevelNode.getNextSibling() ) {
                     substitueVars( CurrentLevelNode );
                }
            }
       }
   }

   /**
    * Sets the name of the new file.
    */

   public void setNewXMLFileName( String newXMLFileName ){
       newXMLFile=newXMLFileName;
   }

   /**
    * Gets the name of the new file to be created.
    */
   public String getNewXMLFileName(){
       return newXMLFile;
   }
    
	
}

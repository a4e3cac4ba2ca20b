package org.apache.tools.ant.taskdefs.optional.xml;

import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.optional.xml.ui.vt100;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import weblogic.apache.xml.serialize.OutputFormat;
import weblogic.apache.xml.serialize.XMLSerializer;

/**
 * Asks on the console for a value for each VAR, a text node or name attribute whose value starts
 * with "%", then writes the document with those values to the new file. Each name is asked once;
 * later uses of the same name reuse the stored value.
 */
public class SubsitutePromptTask extends AbstractXMLTask {
    
    // private members 
    private boolean silent;
    /**
     * Keyed by the VAR without its delimiter: "%HOST" is stored under "HOST".
     */
    private HashMap propmtHashMap = new HashMap();
    private static final String promptDelim = "%";
    private String newXMLFile;
    
    protected void execute( Document doc )throws BuildException {

        try{
            // In silent mode nothing is asked, so every VAR takes its default value.
            if ( !getSilent() )
               getAllPrompts();

            writeXML();
        }
        catch( Exception e)
        {
             throw new BuildException(e);
        }
    }

    /**
     * Returns the value entered for this prompt variable, or null if none was entered.
     */

    private String getPrompt(String thePrompt){
        if ( propmtHashMap.containsKey( thePrompt.substring( 1 ) ) )
            return (String)propmtHashMap.get( thePrompt.substring( 1 ) );
        else    
            return null;
    }

    /**
     * Returns true if the string is a VAR.
     */
 
    private boolean isPrompt(String theString){
        if (theString!=null && theString.startsWith( String.valueOf( promptDelim ) ) )
            return true;
        else
            return false;
    }

    /**
     * Returns true if the node have a VAR.
     */

    public boolean isNodePromptable(Node theNode, boolean isParentTrue){
        try{
            // Once a VAR is found, later siblings are not visited. The recursive call is only made
            // while hasChild is false, so it always passes false.
            boolean hasChild =  isParentTrue ;
            
            // Nothing to evaluate for a null node.
            if ( theNode == null )
                return false;
            
            // Return true if the current node value is a VAR.
            if ( ( theNode.getNodeType() == Node.TEXT_NODE ) && isPrompt( theNode.getNodeValue() )  && ( getPrompt( theNode.getNodeValue() ) == null ) )
                return true;
            
            // Return true if the current node attribute is a VAR, that is name="%SERVER_HOST"
            if ( theNode.getNodeType() == Node.ELEMENT_NODE ) {
                Attr attrNode = ((Element) theNode).getAttributeNode( "name" );
                if ( ( attrNode != null ) && ( isPrompt( attrNode.getValue() ) ) && ( getPrompt( attrNode.getValue() ) == null ) ) {
                    return true;
                }
            }
            
            // If the current node doesn't have a child there is nothing more to check.
            if( theNode.getFirstChild() == null )
                return false;
 
            // Navigate the tree looking for VARs.
            for ( Node CurrentLevelNode = theNode.getFirstChild(); CurrentLevelNode != null; CurrentLevelNode = CurrentLevelNode.getNextSibling() ) {
                if ( !hasChild) {
                    hasChild = isNodePromptable( CurrentLevelNode, hasChild );    
                }
            }
            
            // Check if we found a VAR.
            return hasChild;
        }
        catch ( Exception e ) {
            e.printStackTrace();
            // A failure while walking counts as no VAR, so that subtree is not prompted.
            return false;
        }
    }

    /**
     * Updates HashMap with prompt from STDIN.
     */

    private void updateValue( Node theNode){
        try{
            vt100.type( ":?" );
            propmtHashMap.put(theNode.getNodeValue().substring( 1 ),vt100.getLine() ); 
            
        }
        catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Updates HashMap with prompt from STDIN.
     */

   private void updateAttributeValue(String theAttribute){
        try {
            vt100.type( ":?" );
            propmtHashMap.put(theAttribute.substring( 1 ) ,vt100.getLine() );

        }
        catch ( Exception e ) {
            e.printStackTrace();
        }
    }


    /**
     * Helper method that prints one indentation per level.
     */

    private void printSpaces( int numSpace){
       for(int i = 0; i < numSpace; i++)
           vt100.indent();
    }

    /**
     * Does the actual prompting.
     */
  
    public void promptNode( Node theNode,int theLevel) {

        try{
            if ( theNode != null ) {

                if( theNode.getNodeType() == Node.ELEMENT_NODE ){
                      printSpaces( theLevel );
                      boolean isPrompt = false;
                      vt100.type( theNode.getNodeName() );
                      // getAttribute returns "" for a missing attribute, so only elements with a
                      // non-empty name show it.
                      if( theNode.hasAttributes() &&  !( (Element) theNode ).getAttribute( "name" ).equals( "" ) ){
                          // A VAR name with no value yet is asked for. One that already has a
                          // value shows the stored value. Any other name is shown as written.
                          if ( ( (Element) theNode ).getAttribute( "name" ).startsWith( promptDelim ) &&  ( getPrompt( ( (Element) theNode ).getAttribute( "name" ) ) == null ) ){
                              vt100.space();
                              vt100.type( "(name=" );
                              updateAttributeValue( ( (Element) theNode ).getAttribute( "name" ) );
                              vt100.type( ")" );
                          }
                          else if ( ( (Element) theNode ).getAttribute( "name" ).startsWith( promptDelim ) &&  ( getPrompt( ( (Element) theNode ).getAttribute( "name" ) ) != null ) ){
                              vt100.space();
                              vt100.type( "(name=" );
                              vt100.type( getPrompt( ( (Element) theNode ).getAttribute( "name" ) ) );
                              vt100.type( ")" );
                          }
                          else{
                              vt100.space();
                              vt100.type( "(name=" );
                              vt100.type( ( (Element) theNode ).getAttribute( "name" ) );  
                              vt100.type( ")" );
                          }
                      }

                      // If the tag have children node!
                      if ( theNode.getFirstChild() != null ) {
   
                          // Check if all children node are prompot-able and stop if all are done !
                          for ( Node CurrentLevelNode = theNode.getFirstChild(); CurrentLevelNode != null; CurrentLevelNode = CurrentLevelNode.getNextSibling() ) {  
                               // Only text children are asked for here, on the same line as their
                               // element.
                               if ( CurrentLevelNode.getNodeType()  == Node.TEXT_NODE ){
                                   if ( isPrompt( CurrentLevelNode.getNodeValue() ) &&  ( getPrompt( CurrentLevelNode.getNodeValue() ) == null ) ){
                                       vt100.space();
                                       vt100.type( "=" );
                                       vt100.space();
                                       updateValue( CurrentLevelNode );
                                       // Set once a line has been read, so no further line feed is
                                       // written below. Asking for a name attribute does not set
                                       // it.
                                       isPrompt = true; 
                                   }
                                   else if ( isPrompt( CurrentLevelNode.getNodeValue() ) && ( getPrompt( CurrentLevelNode.getNodeValue() ) != null ) ){
                                       vt100.space();
                                       vt100.type( "=" );
                                       vt100.space();
                                       vt100.type( getPrompt( CurrentLevelNode.getNodeValue() ) );
                                   }
                                   else if ( !CurrentLevelNode.getNodeValue().trim().equalsIgnoreCase( "" ) ){
                                       vt100.space();
                                       vt100.type( "="  );
                                       vt100.space();
                                       vt100.type( CurrentLevelNode.getNodeValue() );
                                   }
                               }

                               if( CurrentLevelNode.getNodeType()   == Node.ATTRIBUTE_NODE ){
                                   if ( isPrompt( ( (Attr) CurrentLevelNode ).getValue() ) &&  ( getPrompt( ( (Attr) CurrentLevelNode ).getValue() ) == null ) ){
                                       vt100.space();
                                       vt100.type( "="  );
                                       vt100.space();
                                       updateValue( CurrentLevelNode );
                                       isPrompt = true;
                                   }
                                   else if ( isPrompt( ( (Attr) CurrentLevelNode ).getValue() ) && ( getPrompt( ( (Attr) CurrentLevelNode ).getValue() ) != null ) ){
                                       vt100.space();
                                       vt100.type( "="  );
                                       vt100.space();
                                       vt100.type( getPrompt( ( (Attr) CurrentLevelNode ).getValue() ) );
                                   }
                                   else if ( !( (Attr) CurrentLevelNode ).getValue().trim().equalsIgnoreCase( "" ) ){
                                       vt100.space();
                                       vt100.type( "="  );
                                       vt100.space();
                                       vt100.type( CurrentLevelNode.getNodeValue() );
                                       
                                   } 
                               }
                          } 
                      }
 
                     if(  !isPrompt ) 
                          vt100.lineFeed();
                  }

                  // Every child is visited one level deeper. Only elements print anything, and
                  // VARs already answered are shown rather than asked again.
                  if ( theNode.hasChildNodes() ) {
                      for ( Node CurrentLevelNode = theNode.getFirstChild(); CurrentLevelNode != null; CurrentLevelNode = CurrentLevelNode.getNextSibling())
                           promptNode( CurrentLevelNode, theLevel+1);
                  }
            }
        }   
        catch ( Exception e ) {
            e.printStackTrace();
        }
}

/**
 * Returns the parent's element "defaultValue", or "" if there is none.
 */
private String getTheDefalutValue (Node theNode){
    // For a text node this reads the defaultValue of its element. For a name attribute the element
    // itself is passed, so the default comes from the element's parent. Example: in <a
    // defaultValue="x"><b name="%V"/></a> with no value for V, b's name becomes "x". A missing
    // defaultValue gives "", and so does the document above the root element.
    if ( theNode.getParentNode() instanceof Element )
        return ( (Element)theNode.getParentNode() ).getAttribute( "defaultValue" ); 
    else
        return "";
    
}

/**
 * Returns the string without the first character if it starts with an escaped delimiter.
 */
private String clearReserved(String theString){
    // An escaped delimiter such as "\%HOST" is written out as the literal "%HOST". isPrompt does
    // not match it, because it starts with a backslash.
    if ( theString.startsWith( "\\" + promptDelim ) )
        return theString.substring( 1 );
    else
        return theString;
}

/**
 * Drives the subistute process from the begining to the last node.
 */
private void substitueVars( Node theNode ){

    if ( theNode != null ) {

        // If the node is a text node and it has a VAR, substitute the prompted value
        // if there is one, otherwise substitute the default value
        if( theNode.getNodeType() == Node.TEXT_NODE){
               if ( isPrompt(theNode.getNodeValue() ) ){
                   if ( getPrompt( theNode.getNodeValue() ) != null )
                        theNode.setNodeValue( getPrompt( theNode.getNodeValue() ) );
                   else
                        theNode.setNodeValue( getTheDefalutValue( theNode ) );
               }   
                   
                // Runs after substitution, so a substituted value that starts with "\%" also loses
                // its backslash.
                theNode.setNodeValue( clearReserved( theNode.getNodeValue() ) );
         }

         // If the element's name attribute has a VAR, substitute the prompted value
         // if there is one, otherwise substitute the default value
         if( theNode.getNodeType() == Node.ELEMENT_NODE) {
             Attr theAttrNode = ( (Element)theNode ).getAttributeNode( "name" );
             if ( theAttrNode != null)  {
                 if ( isPrompt( theAttrNode.getValue() ) ){
                     if ( getPrompt( theAttrNode.getValue() ) != null )
                          theAttrNode.setValue( getPrompt( theAttrNode.getValue() ) );
                     else
                          theAttrNode.setValue( getTheDefalutValue( theNode ) );
                  }  
                  theAttrNode.setValue( clearReserved( theAttrNode.getValue() ) ); 
              }
          }
          

          // If the node has a child then Dive in the tree and substitute vars! 
          if ( theNode.hasChildNodes() ) {
                for ( Node CurrentLevelNode = theNode.getFirstChild(); CurrentLevelNode != null; CurrentLevelNode = CurrentLevelNode.getNextSibling() )
                     substitueVars(CurrentLevelNode);
          }

          
   }

}

/**
 * Writes the XML to the new file.
 */
private void writeXML(){
  try {
     
    // Format options: indent, omit document type and XML declaration.    
    OutputFormat of = new OutputFormat( getXmlDocument() );
    of.setIndenting( true );
    of.setOmitDocumentType( true );
    of.setOmitXMLDeclaration( true );
    // The output file is opened first. Substitution then changes the parsed document in place, and
    // that same tree is serialized.
    FileWriter theWriter = new FileWriter( getNewXMLFileName() );
    XMLSerializer theXMLSerializer = new XMLSerializer( theWriter, of );

    try {
        substitueVars( getXmlDocument()) ;
 
        // Serialize the tree into the new XML file.
        theXMLSerializer.serialize( getXmlDocument() );
    } finally {
        theWriter.close();
    }

   } catch (IOException ie3) {
   // A write failure is printed and rethrown, so the task fails like any other failure.
   ie3.printStackTrace();
   throw new BuildException( ie3 );
 }
}

/**
 * Iterates the whole tree looking for VARs. 
 * Returns when prompots are finshed.
 */
public void getAllPrompts(){
    
     try {
         // Only the document's top-level children are checked. Each one holding an unanswered VAR
         // is then walked and prompted in full.
         for ( Node CurrentLevelNode = getXmlDocument().getFirstChild(); CurrentLevelNode != null; CurrentLevelNode = CurrentLevelNode.getNextSibling() ) {
             if ( isNodePromptable( CurrentLevelNode, false ) ) {
                 promptNode( CurrentLevelNode, 0 );
                 vt100.lineFeed();
             }
         }
     }
     catch ( Exception e ){
         e.printStackTrace();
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

/**
 * Gets silent mode activation.
 */
public boolean getSilent(){
    return silent;
}

/**
 * Sets silent mode activation.
 */
public void setSilent( boolean silent ){
    this.silent = silent   ;
}
    

}

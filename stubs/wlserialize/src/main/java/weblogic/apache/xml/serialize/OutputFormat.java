// Stand-in for the application server's weblogic.apache.xml.serialize.OutputFormat, handing on to Xerces.
package weblogic.apache.xml.serialize;

import org.w3c.dom.Document;

/** The Xerces output format under the application server's package name. */
public class OutputFormat extends org.apache.xml.serialize.OutputFormat {

    public OutputFormat(Document doc) {
        super(doc);
    }
}

// Stand-in for the application server's weblogic.apache.xml.serialize.XMLSerializer, handing on to Xerces.
package weblogic.apache.xml.serialize;

import java.io.Writer;

/** The Xerces XML serializer under the application server's package name. */
public class XMLSerializer extends org.apache.xml.serialize.XMLSerializer {

    public XMLSerializer(Writer writer, OutputFormat format) {
        super(writer, format);
    }
}

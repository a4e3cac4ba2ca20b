package com.brivanex.activation.xml;

import java.io.File;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

/**
 * Validates an XML file against a W3C XML Schema file.
 */
public class ValidateSchema {

	public ValidateSchema() {
	}

	/**
	 * Returns normally when the file is valid; throws a SAXException on the first error, or an
	 * IOException when a file cannot be read.
	 */
	public void validate(String schemaFileName, String xmlFileName) throws Exception {
		SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		factory.newSchema(new File(schemaFileName)).newValidator()
			.validate(new StreamSource(new File(xmlFileName)));
	}
}

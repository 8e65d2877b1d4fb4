package de.albetia.diplomacy.diptool;

import java.util.Collection;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A simple SAX event handler which collects the names of the
 * maps stored in the configuration.
 */
class MapsParser extends DefaultHandler {

	// Where we collect the names
	private Collection Maps;

	/**
	 * The "Name" attribute of each map gets added to the given collection.
	 */
	MapsParser(Collection maps) {
		Maps = maps;
	}

	/**
	 * Adds the "Name" attribute of every "MAP" element.
	 */
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		// Matches on the qualified name, so a prefixed MAP element is not counted. A MAP element
		// without Name adds null.
		if ( qName.equals("MAP") ) {
			Maps.add(atts.getValue("Name"));
		}
	}

	// Errors and warnings abort the parsing.

	public void error(SAXParseException e) throws SAXParseException {
		// Parsing stops here, and the names gathered so far stay in the collection.
		throw e;
	}

	public void warning(SAXParseException e) throws SAXParseException {
		throw e;
	}

}

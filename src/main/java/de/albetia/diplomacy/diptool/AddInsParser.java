/*
 * SAX handler that turns each MENUADDIN element into an AddIn and appends it to the caller's list.
 * An AddIn the constructor rejects is recorded as a text line in the caller's error collection, so
 * one bad entry does not stop the parse. Parser errors and warnings are rethrown, so any XML
 * problem aborts the whole parse.
 */
package de.albetia.diplomacy.diptool;

import de.albetia.helper.StringHelper;

import java.util.Collection;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

class AddInsParser extends DefaultHandler
{
  private List AddIns;
  private Collection Errors;
  
  AddInsParser(List addins, Collection errors)
  {
    AddIns = addins;
    Errors = errors;
  }
  
  public void startElement(String nsURI, String localName, String qName, Attributes attrs) throws SAXException
  {
    try {
      if (qName.equals("MENUADDIN")) {
        String name = attrs.getValue("Name");
        String type = attrs.getValue("Type");
        String classname = attrs.getValue("ClassName");
        // A missing or non-numeric Version throws NumberFormatException outside the inner try. The
        // outer catch wraps it in a SAXException, which ends the parse instead of being collected.
        int version = Integer.parseInt(attrs.getValue("Version"));
        try {
          AddIns.add(new AddIn(name, type, classname, version));
        } catch(Exception e) {
          // For example, "Foo (Turn) AddIn: " followed by the exception message.
          Errors.add(name + " (" + type + ") AddIn: " + StringHelper.getMessage(e));
        }
      }
    } catch(RuntimeException e) {
      throw new SAXException(e);
    }
  }

  public void error(SAXParseException e) throws SAXParseException 
  {
    throw e;
  }
  
  public void warning(SAXParseException e) throws SAXParseException 
  {
    throw e;
  }
}

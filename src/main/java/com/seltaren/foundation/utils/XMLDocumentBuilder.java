/*
 * Builds one JAXP DocumentBuilder that drops comments and merges CDATA into text nodes, then uses
 * it to create empty documents and parse input sources.
 */
package com.seltaren.foundation.utils;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLDocumentBuilder
{
  DocumentBuilder         _documentBuilder;

  XMLDocumentBuilder ()
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setIgnoringComments (true);
    factory.setIgnoringElementContentWhitespace (true);
    factory.setCoalescing (true);  // Convert CDATA nodes to Text nodes

    // Do not resolve external entities, where the parser supports it.
    try {
      // A parser without these features throws ParserConfigurationException, which is ignored so
      // the builder is still created with its defaults.
      factory.setFeature ("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
    }
    catch (ParserConfigurationException e) {
    }

    try {
      // If creation fails, the trace is printed and the field stays null, so both methods below
      // then throw NullPointerException.
      _documentBuilder = factory.newDocumentBuilder();
    }
    catch (ParserConfigurationException e) {
      e.printStackTrace();
    }

  }

  public Document newDocument ()
  {
    return _documentBuilder.newDocument();
  }

  public Document parse (InputSource in) throws SAXException, IOException
  {
    // Trees returned here carry no comment nodes, per the factory settings above.
    return _documentBuilder.parse (in);
  }
}

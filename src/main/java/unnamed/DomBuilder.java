/*
 * Creates empty DOM documents and parses InputSource data into documents for XmlStruct.
 */
package unnamed;

import java.io.IOException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public interface DomBuilder {
	public Document newDocument();
	public Document parseDocument(InputSource is) throws SAXException, IOException;
}

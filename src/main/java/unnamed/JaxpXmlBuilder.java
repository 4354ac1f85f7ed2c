package unnamed;

import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Holds one JAXP DocumentBuilder. DocumentBuilder is not guaranteed thread safe, so each user gets
 * its own instance.
 */
public class JaxpXmlBuilder implements DomBuilder {

	DocumentBuilder builder;
	
	JaxpXmlBuilder() {
		DocumentBuilderFactory factory =
			DocumentBuilderFactory.newInstance();
			
		// Set parser features to improve readability of DOM trees.
		/* The (DocumentBuilderFactory[tm]) method setIgnoringComments allows an application to request that the parser ignore comments.
		 * The default value is false */
		factory.setIgnoringComments(true);
		
		/* The (DocumentBuilderFactory[tm]) method setIgnoringElementContentWhitespace allows an application to request that 
		 * the parser ignore element content whitespace while parsing a document. */
		factory.setIgnoringElementContentWhitespace(true);
		
		/* The (DocumentBuilderFactory[tm]) method setCoalescing allows application to request that the parser converts CDATASection
		 * nodes into text. The default value is false. */
		factory.setCoalescing(true);
		
		// Do not resolve external entities or DTDs in received documents.
		try {
			// Features are set in order. If one throws, the remaining ones in this block are
			// skipped, but the builder is still created.
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
			
		try {
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public Document newDocument() {
		return builder.newDocument();
	}

	@Override
	public Document parseDocument(InputSource inputSource) throws SAXException, IOException {
		return builder.parse(inputSource);
	}

}

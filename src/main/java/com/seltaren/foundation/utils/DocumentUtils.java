package com.seltaren.foundation.utils;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * A collection of common DOM utilities
 */
public class DocumentUtils {
    
    /**
     * Converts an instance of Document to a String.
     * @return a string representation of an XML document
     */
    public static String toString(Object o) {
        // Anything that is not a Document, including null, gives the empty string.
        String xml = "";

        if (o instanceof Document) {
            xml = domToString((Document)o);
        }
        
        return xml;
    }

    /**
     * Converts a Document to a String.
     * @return a string representation of an XML document
     */
    public static String domToString(Document domDocument) {
        
        Node root = domDocument.getDocumentElement();
        // Merges adjacent text nodes, so each run of text is written out as one piece.
        root.normalize();
        
        // Use a Transformer for output
        TransformerFactory tFactory = TransformerFactory.newInstance();
        Transformer transformer;
        StringWriter writer = new StringWriter();
        try {
            transformer = tFactory.newTransformer();
            // The output starts directly with the root element, with no <?xml ...?> declaration.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            // Only the document element is serialized. Nodes that sit beside it at document level
            // are not written.
            DOMSource source = new DOMSource(root);
            StreamResult result = new StreamResult(writer);
            transformer.transform(source, result);
        } catch (TransformerException e) {
            // The error is only printed. The method goes on and returns whatever the writer holds,
            // which may be empty.
            System.err.println("DocumentUtils.domToString Transformer Exception");
        }

        // Remove the empty space between empty tags:
        // Replace <  any alphanumeric characters  /   >
        // with <  any alphanumeric from atlier group   ></
        // and the alphanumeric from the first group that we previously saw.
        String emptyTagParser = "<([a-zA-Z]+)/>";
        // The pattern matches only tag names made of letters, with nothing else before "/>". For
        // example "<a><b/></a>" becomes "<a><b></b></a>". "<b x='1'/>", "<b />" and "<h1/>" are
        // left as they are.
        String encodedXml = writer.toString();
        String newXml = encodedXml.replaceAll(emptyTagParser,"<$1></$1>");
        
        return newXml;
    }
    

    /**
     * DEBUG method: write out the hierarchy of an xml document
     * with pretty indentation.
     * eg:
     *    printNodeHierarchy(elem);
     * assumes already normalized via
     *        doc.getDocumentElement().normalize();
     *
     *@param elem - an element whose parent's children are written out
     */
    public static void printNodeHierarchy (Element elem) {
                
       // Writes elem and all of its siblings to System.out, so elem must have a parent node.
       Node n1 = elem.getParentNode();
       
       NodeList nl = n1.getChildNodes();
       int i;
       for (i = 0; i < nl.getLength(); i++) {
               _writeNode(nl.item(i), "");
       }
    }

    /**
     * Recursive. Each nesting level adds four spaces to the prefix, text is trimmed, and
     * whitespace-only text prints nothing.
     */
    private static void _writeNode (Node node, String prefix) {
       switch (node.getNodeType()) {
           case Node.DOCUMENT_NODE: {
               Document doc = (Document)node;
               System.out.println(prefix + "<?xml version='1.0'?>");
               NodeList children = doc.getChildNodes();
               for (int i = 0; i < children.getLength(); i++)
                   _writeNode(children.item(i), prefix);
               break;
           }
                
           case Node.ELEMENT_NODE: {
               Element e = (Element)node;
               System.out.print(prefix + "<" + e.getTagName());
               NamedNodeMap attrs = e.getAttributes();
               for (int i = 0; i < attrs.getLength(); i++) {
                   Node a = attrs.item(i);
                   System.out.print(" " + a.getNodeName() +
                                    "='" + a.getNodeValue() + "'");
               }
               System.out.println(">");
                    
               String newline = prefix + "    ";
               NodeList children = e.getChildNodes();
               for (int i = 0; i < children.getLength(); i++)
                   _writeNode(children.item(i), newline);
                    
               System.out.println(prefix + "</" +e.getTagName() + ">");
               break;
           }
                
           case Node.TEXT_NODE: {
               Text t = (Text)node;
               String text = t.getData().trim();
               if ((text != null) && text.length() > 0)
                   System.out.println(prefix + text);
               // else ignore it.
               break;
           }
                
           case Node.ENTITY_REFERENCE_NODE:
               System.out.println(prefix + "&" + node.getNodeName() + ";");
               break;
                
           default:
               // Ignore any node types we don't know about.
               System.err.println("Ignoring node: " +
                                  node.getClass().getName());
       }
    }

    /**
     * Escape a string for use in an XML document.
     */
    public static String escape(String o) {
        // "&" must be replaced first. Otherwise the "&" in each inserted entity would be escaped
        // again, so "<" would end up as "&amp;lt;". For example a<"b" becomes a&lt;&quot;b&quot;.
        return o.replaceAll("&","&amp;").replaceAll("<","&lt;").replaceAll(">","&gt;").replaceAll("\"","&quot;").replaceAll("'", "&apos;");
    }


}

/*
 * A typed name/value record kept as a DOM tree under a struct element. Each entry is a member
 * holding a name element, then a value element. The value wraps one typed child such as int or
 * string, or an array with type and data children. Setters build a member and append it to the
 * root struct after removing any root-level member of the same name. Getters find the name element
 * through findMemberOfType and read the typed text beside it. Nested structs and struct sets are
 * deep-copied into this document by copyNode. parseXml swaps in a whole new document, and
 * XmlWriter serializes it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlStruct {
	/**
	 * Reused for every XmlStruct this one creates in getStruct and readStructSet, and for parsing
	 * in parseXml.
	 */
	private BuilderFactory factory;
	/**
	 * Replaced as a whole by parseXml. Every lookup searches this whole tree, so members of nested
	 * structs are visible to findMember too.
	 */
	private Document document;

	/**
	 * Starts with an empty document whose only element is the struct root, which getRootStruct
	 * then returns.
	 */
	public XmlStruct(BuilderFactory factory) {
		this.factory = factory;
		DomBuilder documentBuilder = factory.getBuilder();
		document = documentBuilder.newDocument();
		Element root = document.createElement("struct");
		document.appendChild(root);
	}

	/**
	 * Encodes the XmlWriter output with the platform default charset, the same charset
	 * parseXml(byte[]) decodes with.
	 */
	public byte[] toBytes() {
		document.getDocumentElement();
		return XmlWriter.write(document).getBytes();
	}

	public String toXmlString() {
		return XmlWriter.write(document);
	}

	/**
	 * If the text does not end with '>', every occurrence of its last character, not only the
	 * final one, becomes a space before parsing. For example, a trailing newline turns every
	 * newline into a space. The text is then encoded with the platform default charset.
	 */
	public void parseXml(String xml_rpc) throws IOException, SAXException {
		DomBuilder documentBuilder = factory.getBuilder();
		// An empty string throws StringIndexOutOfBoundsException here.
		char badChar = xml_rpc.charAt(xml_rpc.length() - 1);
		if (badChar != '>') {
			xml_rpc = xml_rpc.replace(badChar, ' ');
			xml_rpc.trim();
		}
		InputSource is = new InputSource(new ByteArrayInputStream(
				xml_rpc.getBytes()));
		// The parsed tree replaces the current one, so members set earlier are dropped.
		// getRootStruct becomes the first struct element of the new text.
		document = documentBuilder.parseDocument(is);
	}

	/**
	 * Decodes with the platform default charset. A SAXException reaches the caller as a
	 * SetException.
	 */
	public void parseXml(byte[] xmlByteArray) throws IOException {
		try {
			parseXml(new String(xmlByteArray));
		} catch (SAXException e) {
			e.printStackTrace();
			throw new SetException(this, "SAXException");
		}
	}

	public void setBoolean(String memberName, boolean value) {
		addMember(memberName, value ? "1" : "0", "boolean");
	}

	/**
	 * True only when the stored text is exactly 1. A missing member, or one without a boolean
	 * element, throws SetException.
	 */
	public boolean getBoolean(String memberName) {
		return getItemValue(memberName, "boolean").equals(String.valueOf("1"));
	}

	public void setInt(String memberName, int value) {
		addMember(memberName, Integer.toString(value), "int");
	}

	/**
	 * getItemValue takes the first int element at any depth inside the member, so an int array
	 * member also satisfies this and yields its first element. Text that is not a decimal int
	 * throws NumberFormatException.
	 */
	public int getInt(String memberName) throws NumberFormatException {
		return Integer.parseInt(getItemValue(memberName, "int"));
	}

	public void setLong(String memberName, long value) {
		addMember(memberName, Long.toString(value), "long");
	}

	public long getLong(String memberName) throws NumberFormatException {
		return Long.parseLong(getItemValue(memberName, "long"));
	}

	/**
	 * Stored as an array member whose type element says int and whose data holds one value/int
	 * pair per element.
	 */
	public void setIntegerSet(String memberName, IntSet value) {
		putIntegerSet("array", memberName, value);
	}

	/**
	 * Matches any member of array type, then parses every int element under it, so an array of
	 * strings yields an empty IntSet.
	 */
	public IntSet getIntegerSet(String memberName) {
		return readIntegerSet("array", memberName);
	}

	public void setStringSet(String memberName, Set<String> value) {
		putStringSet("array", memberName, value);
	}
	
	/**
	 * Each struct in the set is deep-copied now, so later changes to those structs are not
	 * reflected here.
	 */
	public void setStructSet(String memberName, Set<XmlStruct> value) {
		putStructSet("array", memberName, value);
	}
	
	
	public Set<XmlStruct> getStructSet(String memberName){
		return readStructSet("array", memberName);
	}

	/**
	 * A null value throws SetException from buildMember.
	 */
	public void setString(String memberName, String value) {
		addMember(memberName, value, "string");
	}

	public String getString(String memberName) {
		return getItemValue(memberName, "string");
	}

	public void setBase64(String memberName, String value) {
		addMember(memberName, value, "base64");
	}

	public String getBase64(String memberName) {
		return getItemValue(memberName, "base64");
	}

	/**
	 * Stores a deep copy of the container's root struct inside a new value element, so later edits
	 * to the container do not show up here.
	 */
	public void setStruct(String memberName, XmlStruct container) {
		checkNotNull(memberName, "Member name");
		// Only a member directly under this root is removed; a nested member with the same name is
		// left alone.
		if (hasMember(memberName)
				&& findMember(memberName).getParentNode().getParentNode() == getRootStruct()) {
			// avoid double putting
			Element ele = findMember(memberName);
			Element parent = (Element) ele.getParentNode();
			parent.getParentNode().removeChild(parent);
		}

		// create the member
		Element member = newElement("member");

		// Passing true also runs removeMember, a second pass at the same de-duplication.
		Element name = createValueElement("name", memberName, true);

		Element value = newElement("value");

		member.appendChild(name);
		member.appendChild(value);

		// add the member to this struct
		Element root = getRootStruct();
		root.appendChild(member);

		// copy the given struct into the value element
		Element parent = container.getRootStruct();
		// copyNode builds fresh nodes in this document, which is needed because DOM nodes owned by
		// another Document cannot be appended directly.
		copyNode(value, parent);
	}

	/**
	 * Rebuilds the nested struct as a standalone XmlStruct sharing this factory. A missing or
	 * non-struct member throws SetException.
	 */
	public XmlStruct getStruct(String memberName) {
		XmlStruct embeddedContainer = new XmlStruct(factory);
		Element secParent = findMemberOfType(memberName, "struct");
		if (secParent == null) {
			throw new SetException(this, memberName
					+ " is not of type container");
		}

		Element root = embeddedContainer.getRootStruct();
		Element parent = (Element) secParent.getParentNode();
		NodeList nodeList = getMembers(parent);
		for (int i = 0; i < nodeList.getLength(); i++) {
			// Keeps only members one level down, whose struct's value's parent is the outer
			// member. Deeper members come along inside their copied ancestor.
			if (nodeList.item(i).getParentNode().getParentNode().getParentNode() == parent) {
				// copyNode returns the root it was given, so root keeps pointing at the new
				// container's struct element.
				root = (Element) embeddedContainer.copyNode(root, nodeList.item(i));
			}
		}
		return embeddedContainer;
	}

	/**
	 * Returns the text of the first name element under the member in document order, which is its
	 * own name. Returns null for a null member or when no name element has text.
	 */
	public String readName(Element memberElement) {
		String result = null;
		if (memberElement == null) {
			return null;
		}
		NodeList nodeList = memberElement.getElementsByTagName("name");
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i).getFirstChild();
			if (node != null) {
				return node.getNodeValue();
			}
		}
		return result;
	}

	/**
	 * Accepts a member of any type, nested or not, and prefers one directly under the root.
	 */
	public Element findMember(String memberName) {
		return findMemberOfType(memberName, null);
	}

	/**
	 * Searches every name element in the document, including ones in nested structs. A member
	 * directly under the root wins; otherwise the first match in document order does. A null type
	 * matches any type. A name element with no text throws NullPointerException.
	 */
	public Element findMemberOfType(String memberName, String type) {
		checkNotNull(memberName, "Member name");

		// obtain all name elements
		NodeList nodeList = document.getElementsByTagName("name");
		Element firstMatch = null;
		for (int i = 0; i < nodeList.getLength(); i++) {
			// get every name
			Element element = (Element) nodeList.item(i);
			Node node = nodeList.item(i).getFirstChild();

			// check if a name matches with memberName
			if (memberName.compareTo(node.getNodeValue()) == 0) {
				String elementType = (type == null) ? null : typeOf(element);
				if (type == null || (elementType != null && elementType.compareTo(type) == 0)) {
					// we found a match name!
					if (element.getParentNode().getParentNode() == getRootStruct()) {
						return element;
					}
					if (firstMatch == null) {
						firstMatch = element;
					}
				}
			}
		}

		return firstMatch;
	}

	/**
	 * Returns member elements at every depth below root, not only its children.
	 */
	public NodeList getMembers(Element root) {
		return root.getElementsByTagName("member");
	}

	/**
	 * Takes a name element and reports the tag of the first child of the member's second child
	 * node. For example, it returns int for
	 * <member><name>a</name><value><int>5</int></value></member>. It returns null when the member
	 * has only one child node or that node has no child.
	 */
	public String typeOf(Element element) {
		Node doc = element.getParentNode();
		if (doc == null)
			return null;
		Node child = doc.getFirstChild();
		if (child == null)
			return null;
		NodeList childNodes = doc.getChildNodes();
		if (childNodes.getLength() > 1) {
			child = childNodes.item(1);
			if (child != null) {
				Node typeNode = child.getFirstChild();
				if (typeNode != null) {
					return typeNode.getNodeName();
				}
			}
		}
		return null;
	}

	/**
	 * True also when the name occurs only inside a nested struct.
	 */
	public boolean hasMember(String memberName) {
		return findMember(memberName) != null;
	}

	/**
	 * Lists only members that are direct children of the root struct, in document order.
	 */
	public String[] getMemberNames() {
		Vector members = new Vector();

		NodeList memberElements = document.getElementsByTagName("member");
		for (int i = 0; i < memberElements.getLength(); i++) {
			Element memberElement = (Element) memberElements.item(i);
			if (memberElement.getParentNode() == getRootStruct()) {
				members.addElement(readName(memberElement));
			}
		}

		String[] memberArray = new String[members.size()];
		for (int i = 0; i < members.size(); i++) {
			memberArray[i] = (String) members.elementAt(i);
		}
		return memberArray;
	}

	/**
	 * Removes root-level children whose first child's text equals memberName. For a member, that
	 * first child is the name element.
	 */
	public void removeMember(String memberName) throws DOMException {
		Element root = getRootStruct();
		NodeList nodeList = root.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			if ((nodeList.item(i)).getFirstChild() != null
					&& (nodeList.item(i)).getFirstChild().getTextContent().equals(
					memberName)) {
				root.removeChild(nodeList.item(i));
			}
		}
	}

	/**
	 * Appends directly; the same-name removal happens inside buildIntegerSetMember through
	 * createValueElement.
	 */
	private void putIntegerSet(String collectionType, String memberName,
			IntSet value) {
		Element member = buildIntegerSetMember(memberName, collectionType,
				value);
		Element root = getRootStruct();
		root.appendChild(member);
	}

	private IntSet readIntegerSet(String collectionType, String memberName) {
		Element memberElement = findMemberOfType(memberName, collectionType);
		if (memberElement == null) {
			throw new SetException(this, memberName + " is not of type IntegerSet");
		}
		Element parent = (Element) memberElement.getParentNode();
		// Searches the whole member, so int elements at any depth are parsed. An empty int element
		// has no text node and fails with NullPointerException.
		NodeList nodeList = parent.getElementsByTagName("int");
		IntSet result = new IntSet();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i).getFirstChild();
			result.add(Integer.parseInt(node.getNodeValue()));
		}
		return result;
	}

	private void putStringSet(String collectionType, String memberName,
			Set<String> value) {
		Element member = buildStringSetMember(memberName, collectionType, value);
		Element root = getRootStruct();
		root.appendChild(member);
	}

	private void putStructSet(String collectionType, String memberName,
			Set<XmlStruct> value) {
		Element member = buildStructSetMember(memberName, collectionType, value);
		Element root = getRootStruct();
		root.appendChild(member);

	}

	private Set<XmlStruct> readStructSet(String collectionType, String memberName) {
		// A missing member leaves this null, and the resulting NullPointerException is turned into
		// SetException below.
		Element memberElement = findMemberOfType(memberName, collectionType);
		try {
			Element parent = (Element) memberElement.getParentNode();
			// Finds struct elements at any depth, including ones nested inside the set's own
			// structs.
			NodeList nodeList = parent.getElementsByTagName("struct");
			Set<XmlStruct> result = new HashSet<XmlStruct>();
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				// copy the children of each struct belonging to this member into a new container
				XmlStruct container = new XmlStruct(this.factory);
				NodeList nodeChildren = node.getChildNodes();
				// Five parents up from a set element (value, data, array, value, member) is the
				// owning member, whose first child is its name. Comparing that name skips structs
				// nested deeper inside the set's elements.
				String parentName=node.getParentNode().getParentNode().getParentNode().getParentNode().getParentNode().getFirstChild().getTextContent();
				if ((parentName.equals(memberName))){
						for (int j =0; j < nodeChildren.getLength(); j++){
							// Copies the struct's children, not the struct element itself, into
							// the new container's root.
							container.copyNode(container.getRootStruct(), nodeChildren.item(j));
						}
				result.add(container);
				}
			}
			return result;
		} catch (NullPointerException e) {
			throw new SetException(this, memberName + " is not of type ContainerSet");
		}
	}

	private Element newElement(String name) {
		return document.createElement(name);
	}

	/**
	 * With deDup set, any root-level member named value is removed first. Every setter passes true
	 * for its name element, so a repeated set replaces the old entry. For example, setInt(a, 1)
	 * then setInt(a, 2) leaves one member a, moved to the end and reading 2.
	 */
	private Element createValueElement(String name, String value, boolean deDup)
			throws SetException {
		if (deDup) {
			removeMember(value);
		}
		Element element = document.createElement(name);
		Text text = document.createTextNode(value);
		element.appendChild(text);
		return element;
	}

	/**
	 * Builds <member><name>n</name><value><t>v</t></value></member>, with the tag t taken from
	 * elementType. Any null argument throws SetException.
	 */
	private Element buildMember(String memberName, String elementValue,
			String elementType) {
		checkNotNull(memberName, "Member name");
		checkNotNull(elementValue, "value");
		checkNotNull(elementType, "type");

		Element member = newElement("member");

		Element name = createValueElement("name", memberName, true);

		// construct the <value> element
		Element value = newElement("value");

		// build the node, e.g. <boolean>0</boolean> (using the type
		// passed in)
		Element type = createValueElement(elementType, elementValue, false);

		member.appendChild(name);
		value.appendChild(type);
		member.appendChild(value);

		return member;
	}

	private Element buildIntegerSetMember(String memberName,
			String collectionTypeVal, IntSet set) {
		checkNotNull(memberName, "Member name");
		checkNotNull(collectionTypeVal, "value");

		Element member = newElement("member");
		Element name = createValueElement("name", memberName, true);
		Element value = newElement("value");
		Element collectionType = newElement(collectionTypeVal);
		Element type = createValueElement("type", "int", false);
		Element data = newElement("data");

		member.appendChild(name);
		value.appendChild(collectionType);
		collectionType.appendChild(type);
		collectionType.appendChild(data);

		// Elements appear in the order IntSet's iterator returns them; a null set fails here with
		// NullPointerException.
		IntSet.IntIterator iter = set.iterator();
		while (iter.hasNext()) {
			int i = iter.next();
			Element collection = newElement("value");
			Element intVal = createValueElement("int", Integer.toString(i),
					false);
			collection.appendChild(intVal);
			data.appendChild(collection);
		}
		member.appendChild(value);
		return member;
	}

	private Element buildStringSetMember(String memberName,
			String collectionTypeVal, Set<String> set) {
		checkNotNull(memberName, "Member name");
		checkNotNull(collectionTypeVal, "value");

		Element member = newElement("member");
		Element name = createValueElement("name", memberName, true);
		Element value = newElement("value");
		Element collectionType = newElement(collectionTypeVal);
		Element type = createValueElement("type", "string", false);
		Element data = newElement("data");

		member.appendChild(name);
		value.appendChild(collectionType);
		collectionType.appendChild(type);
		collectionType.appendChild(data);

		for (Iterator<String> iterator = set.iterator(); iterator.hasNext();) {
			String string = (String) iterator.next();
			Element collection = newElement("value");
			Element val = createValueElement("string", string, false);
			collection.appendChild(val);
			data.appendChild(collection);
		}
		member.appendChild(value);
		return member;
	}
	
	private Element buildStructSetMember(String memberName,
			String collectionTypeVal, Set<XmlStruct> set) {
		checkNotNull(memberName, "Member name");
		checkNotNull(collectionTypeVal, "value");

		Element member = newElement("member");
		Element name = createValueElement("name", memberName, true);
		Element value = newElement("value");
		Element collectionType = newElement(collectionTypeVal);
		Element type = createValueElement("type", "struct", false);
		Element data = newElement("data");

		// Each struct is copied into its own value element under data.
		for (Iterator<XmlStruct> iterator = set.iterator(); iterator.hasNext();) {
			XmlStruct container = (XmlStruct) iterator.next();
			Element collection = newElement("value");
			copyNode(collection, container.getRootStruct());
			data.appendChild(collection);
		}
		collectionType.appendChild(type);
		collectionType.appendChild(data);
		value.appendChild(collectionType);
		// The name must go in before the value, since typeOf reads the value as the member's
		// second child.
		member.appendChild(name);
		member.appendChild(value);
		return member;
	}
	
	private void addMember(String memberName, String elementValue,
			String elementType) {
		Element member = buildMember(memberName, elementValue, elementType);
		Element root = getRootStruct();
		root.appendChild(member);
	}

	/**
	 * The first struct element in document order. After the constructor this is the document
	 * element; after parseXml it is whichever struct comes first in the parsed text.
	 */
	private Element getRootStruct() {
		return (Element) document.getElementsByTagName("struct").item(0);
	}

	private void checkNotNull(Object obj, String name) throws SetException {
		if (obj == null) {
			throw new SetException(this, name + " cannot be null.");
			
		}
	}

	/**
	 * Finds the member by name alone, then takes the first element tagged itemType anywhere inside
	 * it. Every failure, including a missing member or type, becomes a SetException whose message
	 * carries the whole document's XML.
	 */
	private String getItemValue(String memberName, String itemType) {
		try {
			Element element = findMember(memberName);
			if (element == null) {
				throw new Exception(memberName + " is not a member");
			}
			Element parentElement = (Element) element.getParentNode();
			if (parentElement == null) {
				throw new Exception("ECContainer corrupt, getParentNode() failed; memberName " + memberName);
			}

			// get the node for the type we
			// expect (<string> say)
			Node typeNode = parentElement.getElementsByTagName(itemType).item(0);

			if (typeNode == null) {
				throw new Exception(memberName + " is not of type " + itemType);
			}
			Node valueNode = typeNode.getFirstChild();

			String s;
			// An element with no text reads as empty only for getString; other types throw.
			if (valueNode == null) {
				/*
				 * attempt to handle the case where the value
				 * is blank and they're using a String
				 */
				if (itemType != "string")
					throw new Exception("No value for " + memberName);
				s = "";
			} else {
				s = valueNode.getNodeValue();
			}
			return s;
		} catch (Exception e) {
			throw new SetException(this, "_getItemValue()\n\t" + toXmlString() + "\n", e);
		}
	}
	
	/**
	 * Recreates nodeToAppend inside this document under newRoot and returns newRoot. Node types
	 * other than element, text and document, such as comments or CDATA, are skipped.
	 */
	private Node copyNode(Node newRoot,Node nodeToAppend){
		switch (nodeToAppend.getNodeType()) {
		case Node.ELEMENT_NODE:
			Element elt=(Element)nodeToAppend;
			Element element = document.createElement(nodeToAppend.getNodeName()); 
	        element.setNodeValue(nodeToAppend.getNodeValue());

			// copy the attributes, then append all the child nodes to the element
			NamedNodeMap attrs = elt.getAttributes();
			// Attributes are copied by name and value before the children.
			for (int i = 0; i < attrs.getLength(); i++) {
				Node attr = attrs.item(i);
				element.setAttribute(attr.getNodeName(), attr
						.getNodeValue());
			}
			NodeList childNodes = elt.getChildNodes();
			int length = childNodes.getLength();
			for (int i = 0; i < length; i++) {
				// Children are built under the detached copy, so the finished subtree is attached
				// to newRoot in one step.
				copyNode(element,childNodes.item(i));
			}
			newRoot.appendChild(element);
			break;
		case Node.TEXT_NODE:
			Text textNode = (Text) nodeToAppend;
			// Text is trimmed and blank text is dropped, so indentation never reaches the copy;
			// for example, " 42\n" becomes "42".
			String text = textNode.getData().trim();
			if (text != null && text.length() > 0) {
				Text newTextNode = document.createTextNode(text);
				newRoot.appendChild(newTextNode);
			}
			break;
		// A whole Document copies each of its top-level children under newRoot.
		case Node.DOCUMENT_NODE:
			Document doc = (Document) nodeToAppend;
			childNodes = doc.getChildNodes();
			length = childNodes.getLength();
			for (int i = 0; i < length; i++) {
				newRoot=copyNode(newRoot,childNodes.item(i));
			}

			break;
		}
		return newRoot;
	}
}

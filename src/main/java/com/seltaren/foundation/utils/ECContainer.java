/*
 * Stores named, typed values in a DOM tree and moves them to and from XML text. Each setter builds
 * a complete <member> in this container's document and appends it to the root. Before that, the
 * <name> builder unSets any top-level member of the same name, so setting a name again replaces
 * its value and moves it to the end. Getters find the <name> through getNamedElement, then read
 * the typed child or the collection entries below its <member>. Nested containers go in and out as
 * node-by-node copies made by _appendNode. Serialization goes through DocumentUtils.domToString
 * and the shared documentBuilder.
 */
package com.seltaren.foundation.utils;

import com.seltaren.foundation.colException.COLException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;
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

/**
 * XML-backed named values. Each member is a <member> under the root <struct>, holding <name>
 * followed by <value>. For example setInt("x", 5) adds
 * <member><name>x</name><value><int>5</int></value></member>. Name lookups search the whole
 * document, nested containers included, and a member directly under the root comes first.
 */
public class ECContainer {
   public static final String ePrepend = "_ePrepend";
   public static final String eRaw = "_eRaw";

   // Members are stored under a root "struct" element as
   //  <member><name>...</name><value><type>...</type></value></member>

   private Document _dataStore;

   public static final String MEM_NAME = "Member name";
   public static final String CONTAINER = "struct";
   public static final String LIST = "array";
   public static final String SET = "set";
   public static final String MEMBER = "member";
   public static final String DATA = "data";
   public static final String NAME = "name";
   public static final String TYPE = "type";
   public static final String VALUE = "value";
   public static final String BOOL = "boolean";
   public static final String INT32 = "int";
   public static final String LONG = "long";
   public static final String STRING = "string";
   public static final String BASE64 = "base64";
   /**
    * One builder is shared by every instance. It both creates new documents and parses serialized
    * ones.
    */
   public static final XMLDocumentBuilder documentBuilder = new XMLDocumentBuilder();

   /**
    * Starts with a single empty <struct> root. _getRootElement later finds it as the first
    * <struct> in document order, which it is because it precedes all its descendants.
    */
   public ECContainer() {
      _dataStore = documentBuilder.newDocument();
      Element root = _createElement(ECContainer.CONTAINER);
      _dataStore.appendChild(root);
   }

   public byte[] serializeToByteArray() {
      _dataStore.getDocumentElement();
      String xml = DocumentUtils.domToString(_dataStore);
      // getBytes uses the platform default charset, as does new String(data) in
      // unserializeFromByteArray, so the byte form round-trips on the same platform.
      byte[] protocolResult = xml.getBytes();
      return protocolResult;
   }

   public String serializeToString() {
      return DocumentUtils.domToString(_dataStore);
   }

   /**
    * Rebuilds the container from its XML string form.
    */
   public void unserializeFromString(String data) throws IOException {
      // An empty string throws StringIndexOutOfBoundsException. If the last character is not '>',
      // that trailing character is dropped and the rest is trimmed.
      char last = data.charAt(data.length() - 1);
      if (last != '>') {
         data = data.substring(0, data.length() - 1);
         data = data.trim();
      }
      InputSource tmpSource = new InputSource(
            new StringReader(data)
         );
      // On a parse error _dataStore is not reassigned, so the container keeps its previous
      // contents, and the SAXException is rethrown as an IOException.
      try {
         _dataStore = ECContainer.documentBuilder.parse(tmpSource);
      } catch (SAXException e) {
         e.printStackTrace();
         throw new IOException(e.toString());
      }
   }

   public void unserializeFromByteArray (byte[] data) throws IOException {
      String xmlData = new String(data);
      this.unserializeFromString(xmlData);
   }

   public void setBool(String mem_name, boolean o) {
      _setValue(mem_name, o ? "1" : "0", ECContainer.BOOL);
   }

   public boolean getBool(String mem_name) {
      String temp = _getItemValue(mem_name, ECContainer.BOOL);
      // Only the text "1" reads as true; any other text, such as "0" or "true", gives false.
      return temp.equals(String.valueOf("1"));
   }

   public void setInt(String mem_name, int o) {
      _setValue(mem_name, Integer.toString(o), ECContainer.INT32);
   }

   public int getInt(String mem_name) throws NumberFormatException {
      // A missing member, or one without an <int> child, throws COLException from _getItemValue.
      // Text that is not a valid int throws NumberFormatException.
      return Integer.parseInt(_getItemValue(mem_name, ECContainer.INT32));
   }

   public void setInt64(String mem_name, long o) {
      _setValue(mem_name, Long.toString(o), ECContainer.LONG);
   }

   public long getInt64(String mem_name) throws NumberFormatException {
      return Long.parseLong(_getItemValue(mem_name, ECContainer.LONG));
   }

   public void setIntegerSetAsList(String mem_name, IntegerSet set) {
      // LIST and SET only change the collection element, <array> or <set>. The getter must ask for
      // the same one, because getNamedElement checks that element's name as the type.
      _setIntegerSet(ECContainer.LIST, mem_name, set);
   }

   public IntegerSet getIntegerSetFromList(String mem_name) {
      return _getIntegerSet(ECContainer.LIST, mem_name);
   }

   public void setIntegerSetAsSet(String mem_name, IntegerSet set) {
      _setIntegerSet(ECContainer.SET, mem_name, set);
   }

   public IntegerSet getIntegerSetFromSet(String mem_name) {
      return _getIntegerSet(ECContainer.SET, mem_name);
   }

   public void setStringSetAsList(String mem_name, Set<String> set) {
      _setStringSet(ECContainer.LIST, mem_name, set);
   }

   public Set<String> getStringSetFromList(String mem_name) {
      return _getStringSet(ECContainer.LIST, mem_name);
   }

   public void setContainerSetAsList(String mem_name, Set<ECContainer> set) {
      _setContainerSet(ECContainer.LIST, mem_name, set);
   }

   public Set<ECContainer> getContainerSetFromList(String mem_name) {
      return _getContainerSet(ECContainer.LIST, mem_name);
   }

   public void setString(String mem_name, String o) {
      _setValue(mem_name, o, ECContainer.STRING);
   }

   public String getString(String mem_name) {
      return _getItemValue(mem_name, ECContainer.STRING);
   }

   public void setBase64(String mem_name, String o) {
      _setValue(mem_name, o, ECContainer.BASE64);
   }

   public String getBase64(String mem_name) {
      return _getItemValue(mem_name, ECContainer.BASE64);
   }

   public void setContainer(String mem_name, ECContainer o) {
      _nullCheck(mem_name, ECContainer.MEM_NAME);
      // getNamedElement prefers a member directly under the root, but with none it returns a
      // nested <name> with this text. The whole <member> around it is removed only when it is a
      // direct child of the root.
      if (this.isMember(mem_name)) {
         Element oldElement = this.getNamedElement(mem_name);
         Element parent = (Element) oldElement.getParentNode();
         if (parent.getParentNode() == this._getRootElement())
            parent.getParentNode().removeChild(parent);
      }
      Element member = _createElement(ECContainer.MEMBER);
      Element name = _createElementWithValue(ECContainer.NAME, mem_name, true);
      Element value = _createElement(ECContainer.VALUE);
      member.appendChild(name);
      member.appendChild(value);
      this._getRootElement().appendChild(member);
      // _appendNode builds fresh copies, in this document, of o's root and everything below it, so
      // later changes to o are not seen here.
      this._appendNode(value, o._getRootElement());
   }

   public ECContainer getContainer(String mem_name) {
      ECContainer newValue = new ECContainer();
      Element parent = this.getNamedElement(mem_name, ECContainer.CONTAINER);
      // Also reached when the name exists but its <value> holds something other than a <struct>.
      if (parent == null) {
         throw new COLException(this, mem_name + " is not of type container");
      }
      Element root = newValue._getRootElement();
      // Copies each <member> directly below the nested <struct> into a fresh container, so the result
      // shares no nodes with this one.
      NodeList nl = this.getContainer((Element) parent.getParentNode());
      Element tmpRoot = root;
      for (int i = 0; i < nl.getLength(); i++) {
         // Keeps only direct members of the nested <struct>. For a copied member A, the chain is
         // A's <struct>, then <value>, then the named <member>. A member nested one container
         // deeper sits three levels further down, so it is skipped here and copied along inside
         // its parent instead.
         if (nl.item(i).getParentNode().getParentNode().getParentNode() != parent.getParentNode())
            continue;
         // _appendNode returns the node it was given, so tmpRoot stays the new container's root.
         tmpRoot = (Element) newValue._appendNode(tmpRoot, nl.item(i));
      }
      return newValue;
   }

   // note: should have been named assumeElementHasNameOrReturnNullIfNot
   public String getMemberName(Element o) {
      // <name> elements are visited in document order, so for a <member> its own <name> comes
      // first. A null element, or one with no filled-in <name>, gives null.
      String names = null;
      if (o != null) {
         NodeList nl = o.getElementsByTagName(ECContainer.NAME);
         for (int i = 0; i < nl.getLength(); i++) {
            Node name = nl.item(i).getFirstChild();
            if (name != null) {
               names = name.getNodeValue();
               break;
            }
         }
      }
      return names;
   }

   public Element getNamedElement(String mem_name) {
      // Untyped lookup: any <name> with this text matches, whatever its value holds.
      return getNamedElement(mem_name, null);
   }

   /**
    * Scans every <name> element in document order, nested ones included. A member directly under
    * the root wins; otherwise the first match in document order is returned. Each must have a
    * child node for getFirstChild().getNodeValue() to be read.
    */
   public Element getNamedElement(String mem_name, String type) {
      _nullCheck(mem_name, ECContainer.MEM_NAME);
      NodeList nl = _dataStore.getElementsByTagName(ECContainer.NAME);
      Element firstMatch = null;
      int listlength = nl.getLength();
      for (int i = 0; i < listlength; i++) {
         Element temp_node = (Element)nl.item(i);
         String name = nl.item(i).getFirstChild().getNodeValue();
         if (mem_name.compareTo(name) == 0) {
            // The type is only read when filtering, since getType walks the member's child nodes.
            String tmpType = (type == null) ? null : getType(temp_node);
            if ((type == null) || ((tmpType != null) && (tmpType.compareTo(type) == 0))) {
               // The chain <name>, <member>, root <struct> means a top-level member, so the search
               // ends at once.
               if (temp_node.getParentNode().getParentNode() == this._getRootElement())
                  return temp_node;
               if (firstMatch == null)
                  firstMatch = temp_node;
            }
         }
      }
      return firstMatch;
   }

   public NodeList getContainer(Element root) {
      // Returns all <member> descendants at every depth, not just direct ones.
      return root.getElementsByTagName(ECContainer.MEMBER);
   }

   /**
    * o is expected to be a <name>. The type is the tag of the first child of its parent's second
    * child, the <value>. That gives "int" for setInt, "array" or "set" for collections, and
    * "struct" for a nested container. The result is null when the parent has fewer than two child
    * nodes or the second one is empty.
    */
   public String getType(Element o) {
      String type = null;
         Node parent = o.getParentNode();
         if (parent != null) {
            if (parent.getFirstChild() != null) {
               NodeList children = parent.getChildNodes();
               if (children.getLength() >= 2) {
                  Node typeElement = children.item(1);
                  if (typeElement != null)
                     if (typeElement.getFirstChild() != null)
                        type = typeElement.getFirstChild().getNodeName();
               }
            }
         }
      return type;
   }

   public boolean isMember(String mem_name) {
      // Also true when the name occurs only inside a nested container, because getNamedElement
      // falls back to nested matches.
      Element tmp = getNamedElement(mem_name);
      return tmp != null;
   }

   public String[] getMembers() {
      Vector memberNames = new Vector();
      // Only members whose parent is the root are counted, so members of nested containers are not
      // listed. The order is document order, which is the order in which each name was last set.
      NodeList nl = _dataStore.getElementsByTagName(ECContainer.MEMBER);
      for (int i = 0; i < nl.getLength(); i++) {
         Element temp_node = (Element)nl.item(i);
         if (temp_node.getParentNode() == this._getRootElement()) {
            memberNames.addElement(getMemberName(temp_node));
         }
      }
      String[] result = new String[memberNames.size()];
      for (int i = 0; i < memberNames.size(); i++) {
         result[i] = (String) memberNames.elementAt(i);
      }
      return result;
   }


   /**
    * Only direct children of the root are checked; one without a first child, such as whitespace
    * text, is skipped. A name that is not present changes nothing.
    */
   public void unSet(String memberToDelete) throws DOMException {
      Element root = this._getRootElement();
      NodeList tmp = root.getChildNodes();
      for (int i = 0; i< tmp.getLength(); i++){
         if (tmp.item(i).getFirstChild() == null)
            continue;
         // For a <member> the first child is <name>, so its text content is the member name, and
         // the whole text must equal memberToDelete.
         String memberName = tmp.item(i).getFirstChild().getTextContent();
         if (memberName.equals(memberToDelete)){
            root.removeChild(tmp.item(i));
         }
      }
   }

   public int getNumberOfMembers() {
      // Counts top-level members only, the same ones getMembers lists.
      return getMembers().length;
   }

   private void _setIntegerSet(String collectionType, String mem_name, IntegerSet set) {
      Element example = _integerSetToElement(mem_name, collectionType, set);
      this._getRootElement().appendChild(example);
   }

   private IntegerSet _getIntegerSet(String collectionType, String mem_name) {
      Element parent = this.getNamedElement(mem_name, collectionType);
      if (parent == null) {
         // should be MemberNotFound, not COL;
         throw new COLException(this, mem_name + " is not of type IntegerSet");
      }
      // Collects every <int> descendant of the <member>, one per <value> inside <data>. The <type>
      // element holds the text "int" rather than an <int> element, so it is not counted. An empty
      // set yields an empty IntegerSet.
      NodeList nl = ((Element)parent.getParentNode()).getElementsByTagName(ECContainer.INT32);
      IntegerSet retSet = new IntegerSet();
      for (int i = 0; i < nl.getLength(); i++) {
         Node temp_node = nl.item(i).getFirstChild();
         String tmpVal = temp_node.getNodeValue();
         int tmpInt = Integer.parseInt(tmpVal);
         retSet.add(tmpInt);
      }
      return retSet;
   }

   private void _setStringSet(String listtype, String mem_name, Set<String> set) {
      Element example = _stringSetToElement(mem_name, listtype, set);
      this._getRootElement().appendChild(example);
   }

   private Set<String> _getStringSet(String listtype, String mem_name) {
      Element parent = this.getNamedElement(mem_name, listtype);
      if (parent == null) {
         throw new COLException(this, mem_name + " is not of type StringSet");
      }
      NodeList nl = ((Element)parent.getParentNode()).getElementsByTagName(ECContainer.STRING);
      // A HashSet, so element order is not kept and equal strings read back only once.
      Set<String> retSet = new HashSet<String>();
      for (int i = 0; i < nl.getLength(); i++) {
         String temp_node = nl.item(i).getFirstChild().getNodeValue();
         retSet.add(temp_node);
      }
      return retSet;
   }

   private void _setContainerSet(String collectionType, String mem_name, Set<ECContainer> set) {
      Element example = _containerSetToElement(mem_name, collectionType, set);
      this._getRootElement().appendChild(example);
   }

   private Set<ECContainer> _getContainerSet(String collectionType, String mem_name) {
      Element parent = this.getNamedElement(mem_name, collectionType);
      try{
         // parent is null when no member of that name and collection type exists. The resulting
         // NullPointerException is turned into a COLException below.
         NodeList nl = ((Element)parent.getParentNode()).getElementsByTagName(ECContainer.CONTAINER);
         Set<ECContainer> retSet = new HashSet<ECContainer>();
         for (int i = 0; i < nl.getLength(); i++) {
            Node uhOh = nl.item(i);
            ECContainer newValue = new ECContainer();
            NodeList containerNodes = uhOh.getChildNodes();
            //this line checks to see if the containers parent is previsouly specified mem_name
            String name = uhOh.getParentNode().getParentNode().getParentNode().getParentNode().getParentNode().getFirstChild().getTextContent();
            if (name.equals(mem_name)){ //only allow containers with the correct mem_name
               for (int index = 0; index < containerNodes.getLength(); index++){
                  // Each child of the entry <struct> is copied into the new container's root, so
                  // the result shares no nodes with this container.
                  newValue._appendNode(newValue._getRootElement(), containerNodes.item(index));
               }
               retSet.add(newValue);
            }
         }
         return retSet;
      }catch(NullPointerException e){
         throw new COLException(this, mem_name + " is not of type ContainerSet");
      }
   }

   private Element _createElement(String name) {
      return _dataStore.createElement(name);
   }

   private Element _createElementWithValue(String name,
         String value,
         boolean useUnset)
   throws COLException {
      if (useUnset == true) {
         // For <name> elements this removes any top-level member already using the name. It runs
         // before the new member is appended, so the new member is not removed.
         this.unSet(value);
      }
      Element retElement = _dataStore.createElement(name);
      Node tmp = _dataStore.createTextNode(value);
      retElement.appendChild(tmp);
      return retElement;
   }

   private Element _createMember(String mem_name,
         String value,
         String type) {
      // A null argument throws COLException; for example, setString("x", null) fails with "value
      // cannot be null."
      _nullCheck(mem_name, ECContainer.MEM_NAME);
      _nullCheck(value, ECContainer.VALUE);
      _nullCheck(type, ECContainer.TYPE);
      Element retElement = _createElement(ECContainer.MEMBER);
      Element name = _createElementWithValue(ECContainer.NAME, mem_name, true);
      Element midValue = _createElement(ECContainer.VALUE);
      Element typedValue = _createElementWithValue(type, value, false);
      retElement.appendChild(name);
      midValue.appendChild(typedValue);
      retElement.appendChild(midValue);
      return retElement;
   }

   /**
    * For setIntegerSetAsList("n", {1, 2}) this builds
    * <member><name>n</name><value><array><type>int</type><data><value><int>1</int></value><value><int>2</int></value></data></array></value></member>.
    * The entries follow the IntegerSet iterator's order.
    */
   private Element _integerSetToElement(String mem_name, String listType, IntegerSet set) {
      _nullCheck(mem_name, ECContainer.MEM_NAME);
      _nullCheck(listType, ECContainer.VALUE);
      Element retElement = _createElement(ECContainer.MEMBER);
      Element name = _createElementWithValue(ECContainer.NAME, mem_name, true);
      Element value = _createElement(ECContainer.VALUE);
      Element listElement = _createElement(listType);
      Element type = _createElementWithValue(ECContainer.TYPE, ECContainer.INT32, false);
      Element data = _createElement(ECContainer.DATA);
      retElement.appendChild(name);
      value.appendChild(listElement);
      listElement.appendChild(type);
      listElement.appendChild(data);
      IntegerSet.Iterator i = set.getIterator();
      while (i.hasNext()) {
         int temp = i.next();
         Element tmpvalue = _createElement(ECContainer.VALUE);
         Element typedValue = _createElementWithValue(ECContainer.INT32, Integer.toString(temp), false);
         tmpvalue.appendChild(typedValue);
         data.appendChild(tmpvalue);
      }
      retElement.appendChild(value);
      return retElement;
   }

   private Element _stringSetToElement(String mem_name, String listType, Set<String> set) {
      _nullCheck(mem_name, ECContainer.MEM_NAME);
      _nullCheck(listType, ECContainer.VALUE);
      Element retElement = _createElement(ECContainer.MEMBER);
      Element name = _createElementWithValue(ECContainer.NAME, mem_name, true);
      Element value = _createElement(ECContainer.VALUE);
      Element listElement = _createElement(listType);
      Element type = _createElementWithValue(ECContainer.TYPE, ECContainer.STRING, false);
      Element data = _createElement(ECContainer.DATA);
      retElement.appendChild(name);
      value.appendChild(listElement);
      listElement.appendChild(type);
      listElement.appendChild(data);
      for (String temp: set) {
         Element tmpvalue = _createElement(ECContainer.VALUE);
         Element typedValue = _createElementWithValue(ECContainer.STRING, temp, false);
         tmpvalue.appendChild(typedValue);
         data.appendChild(tmpvalue);
      }
      retElement.appendChild(value);
      return retElement;
   }

   private Element _containerSetToElement(String mem_name, String collectionType, Set<ECContainer> set) {
      _nullCheck(mem_name, ECContainer.MEM_NAME);
      _nullCheck(collectionType, ECContainer.VALUE);
      Element retElement = _createElement(ECContainer.MEMBER);
      Element name = _createElementWithValue(ECContainer.NAME, mem_name, true);
      Element value = _createElement(ECContainer.VALUE);
      Element listElement = _createElement(collectionType);
      Element type = _createElementWithValue(ECContainer.TYPE, ECContainer.CONTAINER, false);
      Element data = _createElement(ECContainer.DATA);
      for (ECContainer tmp: set) {
         Element eContainer = _createElement(ECContainer.VALUE);
         // _appendNode returns the <value> it was given, which now holds a copy of the container's
         // <struct>.
         eContainer = (Element) _appendNode(eContainer, tmp._getRootElement());
         data.appendChild(eContainer);
      }
      listElement.appendChild(type);
      listElement.appendChild(data);
      value.appendChild(listElement);
      retElement.appendChild(name);
      retElement.appendChild(value);
      return retElement;
   }

   private void _setValue(String mem_name,
         String value,
         String type) {

      Element retElement = _createMember(mem_name, value, type);
      this._getRootElement().appendChild(retElement);
   }

   private Element _getRootElement() {
      NodeList nl = _dataStore.getElementsByTagName(ECContainer.CONTAINER);
      return (Element)nl.item(0);
   }

   private void _nullCheck(Object o, String if_null) throws COLException {
      if (o == null) {
         throw new COLException(this, if_null + " cannot be null.");
      }
   }

   private String _getItemValue(String mem_name, String type) {
      try {
         // Looks the name up without a type, then searches below its <member> for the first
         // element named type. A member of another type therefore fails with "is not of type".
         Element parent = this.getNamedElement(mem_name);
         if (parent == null) {
            throw new Exception(mem_name + " is not a member");
         }
         Element grandParent = (Element) parent.getParentNode();
         if (grandParent == null) {
            throw new Exception("ECContainer corrupt, getParentNode() failed; memberName " + mem_name);
         }

         NodeList nl = grandParent.getElementsByTagName(type);
         Node item = nl.item(0);
         if (item == null) {
            throw new Exception(mem_name + " is not of type " + type);
         }
         item = item.getFirstChild();
         String result;
         if (item == null) {
            // Compares references, which works because getString passes the ECContainer.STRING
            // constant itself. An empty <string/> with no text child reads as "", while other
            // empty types throw.
            if (type == ECContainer.STRING) {
               // A common case to not set a string to anything.
               // Convert null to the empty string.
               result = "";
            } else {
               throw new Exception("No value for " + mem_name);
            }
         } else {
            result = item.getNodeValue();
         }
         return result;
      } catch (Exception e) {
         // Every failure above, including the plain Exceptions, becomes a COLException whose
         // message carries the whole serialized container.
         throw new COLException(this,
                  "_getItemValue()\n\t" +
                  serializeToString() + "\n"
                  , e);
      }
   }


   // assume source is not null because it's an already built structure.
   private Node _appendNode(Node destinationNode, Node source) {
      switch (source.getNodeType()) {
         case Node.DOCUMENT_NODE: {
            Document doc = (Document)source;
            NodeList children = doc.getChildNodes();
            for (int i = 0; i < children.getLength(); i++)
               destinationNode = _appendNode(destinationNode, children.item(i));
            break;
         }
               
         case Node.ELEMENT_NODE: {
            Element e0 = (Element)source;
            // copy the element into this container's document
            Element e1 = _dataStore.createElement(source.getNodeName());
            String nodeValue = source.getNodeValue();
            if (nodeValue != null) {
               e1.setNodeValue(nodeValue);
            }
            NamedNodeMap attrs = e0.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
               Node a = attrs.item(i);
               e1.setAttribute(a.getNodeName(), a.getNodeValue());
            }
                    
            NodeList children = e0.getChildNodes();
            for (int i = 0; i < children.getLength(); i++)
               _appendNode(e1, children.item(i));
                    
            destinationNode.appendChild(e1);
            break;
         }
               
         case Node.TEXT_NODE: {
            Text t = (Text)source;
            String text = t.getData();
            // Dropping whitespace-only text keeps <name> and <value> as a copied member's first
            // and second children, the positions that getType and unSet read.
            if ((text != null) && text.trim().length() > 0) {
               // whitespace-only text is dropped
               destinationNode.appendChild(_dataStore.createTextNode(text));
            }
            break;
         }
                
         default:
            // Ignore any node types we don't know about.
      }
      // The element and text cases return destinationNode unchanged. getContainer relies on this
      // to keep appending to the same root.
      return destinationNode;
   }
}

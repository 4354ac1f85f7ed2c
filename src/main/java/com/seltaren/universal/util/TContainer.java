/*
 * Keeps an insertion-ordered map of named values and converts it to and from XML under an ecxml
 * root, with each entry written as a member holding a name and a typed value element. Writing
 * recurses: nested containers become struct elements, Vectors become array elements with type and
 * data parts, and other values become an element named after their type that holds their toString
 * text. Reading parses a DOM and mirrors this, rebuilding values through a lazily filled table
 * that maps element names to classes. The static ByteBuffer string helpers stand apart from the
 * XML code.
 */
package com.seltaren.universal.util;

import com.seltaren.sharedlib.shared.ExceptionLogger;
import com.seltaren.universal.foundation.debugging.ECError;
import com.seltaren.universal.foundation.debugging.ECResult;
import com.seltaren.foundation.basicLogger.Log;

import java.io.Reader;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Ordered key/value container that is serialized to and from ecxml.
 */
public class TContainer {
	private static final long serialVersionUID = 0L;

	public static final Boolean FALSE = new Boolean(false);
	public static final Boolean TRUE = new Boolean(true);

	private static final String TAG = TContainer.class.getName();

	private static final String MEMBER_TAG = "member";
	private static final String TYPE_TAG = "type";
	private static final String NAME_TAG = "name";
	private static final String VALUE_TAG = "value";
	private static final String ARRAY_TAG = "array";
	private static final String DATA_TAG = "data";
	private static final String STRUCT_TAG = "struct";
	private static final String ROOT_TAG = "ecxml";
	private static final String BASE64_TAG = "base64";
	private static final String NS = "";

	/**
	 * Reads a 4-byte length that counts the trailing zero byte, then the text, then that byte; for
	 * "abc" the length is 4. Returns null when the final byte is not zero, and decodes with the
	 * platform default charset.
	 */
	public static String getString(ByteBuffer buffer) {
		int sz = buffer.getInt();
		byte buf[] = new byte[sz - 1];
		buffer.get(buf);
		byte terminator = buffer.get();
		if (terminator != 0) {
			return null;
		}
		return new String(buf);
	}

	/**
	 * Writes the layout getString reads: the encoded byte count plus one, the bytes, then a zero
	 * byte.
	 */
	public static void putString(ByteBuffer buffer, String str) {
		byte[] bytes = str.getBytes();
		buffer.putInt(bytes.length + 1);
		buffer.put(bytes, 0, bytes.length);
		buffer.put((byte) 0);
	}

	/**
	 * Maps lowercase element names to the classes used to rebuild values; it is filled on the
	 * first decode and shared by all instances.
	 */
	private static HashMap<String, Class<?>> _nodeTypes = null;

	/**
	 * Holds a LinkedHashMap, so members are written in the order they were first set; setting an
	 * existing key again replaces its value without moving it.
	 */
	private HashMap<String, Object> _dataTable = new LinkedHashMap<String, Object>();

	/**
	 * Returns null for a missing or childless node, an unknown element name or a failed
	 * constructor, and the callers treat null as a decoding failure.
	 */
	private Object _getValue(Node node) {
		Object value = null;
		if (node != null && node.hasChildNodes()) {
			if (_nodeTypes == null) {
				_populateNodeTypes();
			}

			Class<?> nodeClass = _nodeTypes.get(node.getNodeName().toLowerCase());
			if (nodeClass != null) {
				if (nodeClass == TContainer.class) {
					value = _unserializeMContainer(node);
				}
				else if (nodeClass == Vector.class) {
					value = _unserializeVector(node);
				}
				else if (nodeClass == Character.class) {
					// Only the first character of the text is kept.
					value = Character.valueOf(node.getFirstChild().getNodeValue().charAt(0));
				}
				else {
					// Other types are built from their text through a String constructor, so
					// <int>42</int> becomes an Integer of 42 and <boolean>0</boolean> becomes the
					// nested Boolean holding false.
					try {
						Constructor<?> constructor = nodeClass.getConstructor(String.class);
						
						value = constructor.newInstance(node.getFirstChild().getNodeValue());
					}
					catch (Exception error) {
						ExceptionLogger.log(TAG, error);
					}
				}
			}
		}
		return value;
	}

	private static void _populateNodeTypes() {
		_nodeTypes = new HashMap<String, Class<?>>();
		_nodeTypes.put("array", Vector.class);
		_nodeTypes.put("struct", TContainer.class);
		_nodeTypes.put("string", String.class);
		_nodeTypes.put("int", Integer.class);
		_nodeTypes.put("long", Long.class);
		_nodeTypes.put("short", Short.class);
		_nodeTypes.put("byte", Byte.class);
		_nodeTypes.put("char", Character.class);
		_nodeTypes.put("boolean", Boolean.class);
		// Boolean.class here resolves to the nested class, whose String constructor treats only
		// "0" as false.
		_nodeTypes.put("base64", Base64.class);
	}

	private void _serialize(XmlSerializer serializer) throws Exception {
		serializer.startTag(NS, STRUCT_TAG);
		for (Map.Entry<String, Object> member : _dataTable.entrySet()) {
			_serialize(serializer, member.getKey(), member.getValue());
		}
		serializer.endTag(NS, STRUCT_TAG);
	}

	/**
	 * The element name is the simple class name passed through _transformType and lowercased, so
	 * Integer gives int and Long gives long; the text is toString, so the nested Boolean writes 1
	 * or 0.
	 */
	private <T> void _serialize(XmlSerializer serializer, T value) throws Exception {
		String tag = _transformType(value.getClass().getSimpleName()).toLowerCase();
		serializer.startTag(NS, tag);
		serializer.text(value.toString());
		serializer.endTag(NS, tag);
	}

	private void _serialize(XmlSerializer serializer, String name, Object value) throws Exception {
		serializer.startTag(NS, MEMBER_TAG);
		serializer.startTag(NS, NAME_TAG);
		serializer.text(name);
		serializer.endTag(NS, NAME_TAG);
		serializer.startTag(NS, VALUE_TAG);
		_serializeValue(serializer, value);
		serializer.endTag(NS, VALUE_TAG);
		serializer.endTag(NS, MEMBER_TAG);
	}

	private void _serializeValue(XmlSerializer serializer, Object value) throws Exception {
		if (value instanceof TContainer) {
			((TContainer) value)._serialize(serializer);
		} else if (value instanceof Vector) {
			_serializeVector(serializer, (Vector<?>) value);
		} else if (value instanceof java.lang.Boolean) {
			// A java.lang.Boolean is wrapped so that it is written as 1 or 0 rather than true or
			// false.
			_serialize(serializer, new Boolean((java.lang.Boolean) value));
		} else {
			_serialize(serializer, value);
		}
	}

	private <T> void _serializeVector(XmlSerializer serializer, Vector<T> vector) throws Exception {
		serializer.startTag(NS, ARRAY_TAG);
		serializer.startTag(NS, TYPE_TAG);

		// The type element comes from the first element alone; an empty vector writes it empty.
		// Its text keeps its case, e.g. "String".
		String tag = vector.isEmpty() ? "" : _transformType(vector.elementAt(0).getClass().getSimpleName());
		serializer.text(tag);
		serializer.endTag(NS, TYPE_TAG);
		serializer.startTag(NS, DATA_TAG);
		for (T object : vector) {
			serializer.startTag(NS, VALUE_TAG);
			_serializeValue(serializer, object);
			serializer.endTag(NS, VALUE_TAG);
		}
		serializer.endTag(NS, DATA_TAG);
		serializer.endTag(NS, ARRAY_TAG);
	}

	/**
	 * Maps class simple names to element names where the two differ; any other name passes through
	 * unchanged.
	 */
	private String _transformType(String type) {
		if (type.equals(Character.class.getSimpleName())) {
			type = "char";
		} else if (type.equals(Integer.class.getSimpleName())) {
			type = "int";
		} else if (type.equals(TContainer.class.getSimpleName())) {
			type = STRUCT_TAG;
		}
		return type;
	}

	private Object _unserializeMContainer(Node node) {
		TContainer dict = new TContainer();

		dict._unserializeStruct(node);
		return dict;
	}

	/**
	 * Expects the name element first and the value element last; the name is the text of the name
	 * element, and the value is decoded from the first child of the value element.
	 */
	private ECResult _unserializeMember(Node member) {
		ECResult result = null;
		if (!member.hasChildNodes()) {
			result = ECError.eBadParameter;
		} else if (!member.getFirstChild().getNodeName().equals(NAME_TAG)
				|| !member.getLastChild().getNodeName().equals(VALUE_TAG)) {
			result = ECError.eBadParameter;
		} else {
			String name = member.getFirstChild().getFirstChild().getNodeValue();
			Object value = _getValue(member.getLastChild().getFirstChild());

			if (value != null) {
				_dataTable.put(name, value);
				result = ECError.eNoError;
			} else {
				result = ECError.eBadParameter;
			}
		}
		return result;
	}

	private ECResult _unserializeStruct(Node structNode) {
		// A struct with no members returns eNoError, because the result only changes inside
		// the loop.
		ECResult result = ECError.eNoError;
		NodeList members = structNode.getChildNodes();

		// Every child must be a member element, so whitespace text between elements also ends
		// decoding with eBadParameter; the first failing member stops the loop, but earlier
		// members stay stored.
		for (int i = 0; i < members.getLength(); i++) {
			Node member = members.item(i);
			if (!member.getNodeName().equals(MEMBER_TAG)) {
				result = ECError.eBadParameter;
				break;
			}

			result = _unserializeMember(member);
			if (result != ECError.eNoError) {
				break;
			}
		}
		return result;
	}

	/**
	 * The text of the type element is never read, since each element's type comes from its own
	 * value element. Returns null when the first child is not type or the last child is not data.
	 */
	private Object _unserializeVector(Node array) {
		Vector<Object> vector = null;
		Vector<Object> value = new Vector<Object>();
		Node type = array.getFirstChild();

		if (!type.getNodeName().equals(TYPE_TAG)) {
			Log.error(TAG + ": Expecting type tag, got " + type.getNodeName());
		} else {
			Node data = array.getLastChild();

			if (!data.getNodeName().equals(DATA_TAG)) {
				Log.error(TAG + ": Expecting data tag, got " + data.getNodeName());
			} else {
				NodeList values = data.getChildNodes();

				for (int i = 0; i < values.getLength(); i++) {
					Node valueNode = values.item(i);

					// An element that fails to decode is added as null, so indices stay aligned
					// with the input.
					value.add(_getValue(valueNode.getFirstChild()));
				}
				vector = value;
			}
		}

		return vector;
	}

	public TContainer() {
	}

	@SuppressWarnings("unchecked")
	public <T> T get(String key) {
		return (T) _dataTable.get(key);
	}

	public boolean has(String key) {
		return _dataTable.containsKey(key);
	}

	/**
	 * Serializer errors are logged, not thrown, and can leave partial output in the writer.
	 */
	public void serialize(StringWriter writer) {
		XmlSerializer xmlSerializer = null;
		try {
			XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
			xmlSerializer = parserFactory.newSerializer();
		} catch (Exception error) {
			ExceptionLogger.log(TAG, error);
		}

		if (xmlSerializer != null) {
			try {
				xmlSerializer.setOutput(writer);
				xmlSerializer.startDocument(null, null);
				xmlSerializer.startTag(NS, ROOT_TAG);
				_serialize(xmlSerializer);
				xmlSerializer.endTag(NS, ROOT_TAG);
				xmlSerializer.endDocument();
			} catch (Exception e) {
				ExceptionLogger.log(TAG, e);
			}
			String xmlDecl = "<?xml version=\"1.0\"?>";
			int xmlLength = 22; // length of the declaration written by the serializer
			// Replaces the first 22 characters of the writer's whole buffer with a fixed
			// declaration, so the writer is expected to start empty.
			writer.getBuffer().replace(0, xmlLength, xmlDecl);
		}
	}

	public <T> void set(String key, T value) {
		_dataTable.put(key, value);
	}

	@Override
	public String toString() {
		StringWriter writer = new StringWriter();

		this.serialize(writer);
		return writer.toString();
	}

	/**
	 * Stored members are not cleared first, so decoded members are added to any already set.
	 * Accepts a bare struct root or an ecxml root whose first child is the struct, and returns
	 * eBadParameter for parse errors, an unexpected root or any bad member.
	 */
	public ECResult unserialize(Reader reader) {
		ECResult result = ECError.eBadParameter;

		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setValidating(false);
			try {
				// External entities are turned off where the parser supports these features;
				// otherwise parsing goes on without these settings.
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException ignored) {
				// parser does not support these features
			}

			DocumentBuilder documentBuilder = dbFactory.newDocumentBuilder();
			Element rootNode = documentBuilder.parse(new InputSource(reader)).getDocumentElement();

			if (rootNode != null) {
				if (rootNode.getNodeName().equals(STRUCT_TAG)) {
					result = _unserializeStruct(rootNode);
				} else if (rootNode.getNodeName().equals(ROOT_TAG)) {
					result = _unserializeStruct(rootNode.getFirstChild());
				} else {
					Log.error(TAG + ": Unexpected root node name: " + rootNode.getNodeName());
					result = ECError.eBadParameter;
				}
			}
		} catch (Exception error) {
			ExceptionLogger.log(TAG, error);
			result = ECError.eBadParameter;
		}
		return result;
	}

	@SuppressWarnings("hiding")
	public static class Base64 {
		private String _encoding;

		public Base64(String encoding) {
			_encoding = encoding;
		}

		@Override
		public String toString() {
			return _encoding;
		}
	}

	@SuppressWarnings("hiding")
	public static class Boolean {
		private boolean _bool;

		public Boolean(int i) {
			_bool = i == 0 ? false : true;
		}

		/**
		 * Boxed version of Boolean.
		 * 
		 * @param b
		 *            must not be null.
		 */
		public Boolean(java.lang.Boolean b) {
			_bool = b.booleanValue();
		}

		public Boolean(String value) {
			_bool = value.equals("0") ? false : true;
		}

		public Boolean(boolean b) {
			_bool = b;
		}

		@Override
		public String toString() {
			return _bool ? "1" : "0";
		}
	}
}

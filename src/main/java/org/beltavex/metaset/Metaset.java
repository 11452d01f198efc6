/*
 * Builds an in-memory tree from an XML DOM and answers backslash-path queries over it. create
 * parses a file or stream with a parser that rejects any DOCTYPE, then copies each element
 * recursively into a node: its name without prefix, its attributes except namespace declarations,
 * its element children, and its joined text unless that is only whitespace. find resolves a path
 * level by level, and filter, selector, add(path, child) and remove(path) are built on it. add
 * sets the father link that remove(path) and ThrowImpl's upward walk rely on, and toXML writes the
 * tree back out, with a nameless node writing only its content.
 */
package org.beltavex.metaset;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The tree that every file and message is read into. Paths are split on '\':
 * '.' is this node, a first segment other than '.' names this node itself,
 * '*' is any name.
 */
public class Metaset implements Cloneable {

	private String name;
	private String value;
	/**
	 * Insertion order is kept, so toXML writes attributes in the order they were read or set.
	 */
	private Map attributes = new LinkedHashMap();
	/**
	 * Document order, which find and filter preserve and car and cdr treat as the head of a list.
	 */
	private List childs = new ArrayList();
	/**
	 * Set only by add, so it is null for a root, for a filter result and for the top of a clone.
	 */
	private Metaset father;

	public Metaset() {
	}

	public Metaset(String name) {
		this.name = name;
	}

	public static Metaset create(String file) throws Exception {
		return create(builder().parse(new File(file)).getDocumentElement());
	}

	public static Metaset create(InputStream in) throws Exception {
		return create(builder().parse(in).getDocumentElement());
	}

	/**
	 * a parser that refuses a DOCTYPE, so no entity reads another file or URL.
	 */
	private static DocumentBuilder builder() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// setFeature throws ParserConfigurationException if the factory's parser does not support
		// this feature, so a parser that cannot refuse a DOCTYPE is never built.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory.newDocumentBuilder();
	}

	private static Metaset create(Element e) {
		Metaset m = new Metaset(localName(e.getNodeName()));
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Node a = attrs.item(i);
			// Namespace declarations are dropped so that toXML never writes them back, while other
			// prefixed attributes such as "xsi:type" keep their full name.
			if (!a.getNodeName().equals("xmlns") && !a.getNodeName().startsWith("xmlns:"))
				m.setAttribute(a.getNodeName(), a.getNodeValue());
		}
		// Only direct text and CDATA pieces of this element are joined, and comments and
		// processing instructions are skipped.
		StringBuffer text = new StringBuffer();
		NodeList nodes = e.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE)
				m.add(create((Element) n));
			else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
				text.append(n.getNodeValue());
		}
		// Whitespace between child elements leaves value null, so toXML can still write "<x/>" for
		// such a node, whereas real text is kept untrimmed.
		if (text.toString().trim().length() > 0)
			m.value = text.toString();
		return m;
	}

	private static String localName(String name) {
		// indexOf gives -1 when there is no colon, so substring(0) keeps the whole name, while
		// "b:pick" becomes "pick".
		return name.substring(name.indexOf(':') + 1);
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getAttribute(String attr) {
		return (String) attributes.get(attr);
	}

	public void setAttribute(String attr, String value) {
		attributes.put(attr, value);
	}

	public List getChilds() {
		return childs;
	}

	public Metaset getFather() {
		return father;
	}

	public boolean isEmpty() {
		return childs.isEmpty();
	}

	/**
	 * the nodes that the path names, in document order.
	 */
	private List find(String path) {
		// Splits on a single backslash, so "pick\onMessage" gives ["pick", "onMessage"], and ".\"
		// gives just ["."] because split drops the trailing empty segment, which selects this node
		// alone.
		String[] segs = path.split("\\\\");
		List found = new ArrayList();
		// The first segment is matched against this node only, so "sequence\onMessage" on a pick
		// node yields an empty list without looking at any child.
		if (!segs[0].equals(".") && !segs[0].equals("*") && !segs[0].equals(name))
			return found;
		found.add(this);
		// Each further segment replaces found with the matching children of every node in it, so
		// the result is breadth-first per level and in document order within each parent.
		for (int i = 1; i < segs.length; i++) {
			List next = new ArrayList();
			for (int j = 0; j < found.size(); j++) {
				Iterator iter = ((Metaset) found.get(j)).childs.iterator();
				while (iter.hasNext()) {
					Metaset child = (Metaset) iter.next();
					if (segs[i].equals("*") || segs[i].equals(child.name))
						next.add(child);
				}
			}
			found = next;
		}
		return found;
	}

	public Metaset filter(String path) {
		return filter(path, null, null);
	}

	/**
	 * @return a nameless Metaset holding the matching nodes themselves, null
	 *         when nothing matches.
	 */
	public Metaset filter(String path, String attr, String value) {
		// The matches go into result.childs directly rather than through add, so each match keeps
		// its real father and the nameless result stays outside the tree.
		Metaset result = new Metaset();
		Iterator iter = find(path).iterator();
		while (iter.hasNext()) {
			Metaset m = (Metaset) iter.next();
			// With attr null every match is kept, and with attr set a null value keeps none.
			if (attr == null || (value != null && value.equals(m.getAttribute(attr))))
				result.childs.add(m);
		}
		// Null rather than an empty set, so callers must check before calling car.
		return result.isEmpty() ? null : result;
	}

	public String selector(String path, String attr) {
		List found = find(path);
		// Reads the attribute of the first match only, so ".\" with an attribute name reads this
		// node's own attribute, and the result is null for no match or no such attribute.
		return found.isEmpty() ? null : ((Metaset) found.get(0)).getAttribute(attr);
	}

	public Metaset car() {
		return childs.isEmpty() ? null : (Metaset) childs.get(0);
	}

	public void cdr() {
		if (!childs.isEmpty())
			childs.remove(0);
	}

	public void add(Metaset child) {
		childs.add(child);
		child.father = this;
	}

	public void add(String path, Metaset child) {
		// Only the first match receives the child, and nothing happens when the path matches
		// nothing.
		List found = find(path);
		if (!found.isEmpty())
			((Metaset) found.get(0)).add(child);
	}

	public void remove(Metaset child) {
		childs.remove(child);
	}

	public void remove(String path) {
		Iterator iter = find(path).iterator();
		while (iter.hasNext()) {
			Metaset m = (Metaset) iter.next();
			// A match without a father, such as this node itself under ".", is left in place.
			if (m.father != null)
				m.father.remove(m);
		}
	}

	public Object clone() throws CloneNotSupportedException {
		// super.clone copies name and value, then attributes and childs are replaced, so the copy
		// shares no container, and each child is cloned and attached through add so its father
		// points at the copy.
		Metaset copy = (Metaset) super.clone();
		copy.father = null;
		copy.attributes = new LinkedHashMap(attributes);
		copy.childs = new ArrayList();
		for (int i = 0; i < childs.size(); i++)
			copy.add((Metaset) ((Metaset) childs.get(i)).clone());
		return copy;
	}

	public String toXML() {
		StringBuffer sb = new StringBuffer();
		// A nameless node such as a filter result writes no tag of its own, only its value and
		// children.
		if (name != null) {
			sb.append('<').append(name);
			Iterator iter = attributes.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry e = (Map.Entry) iter.next();
				sb.append(' ').append(e.getKey()).append("=\"").append(escape((String) e.getValue())).append('"');
			}
			if (value == null && childs.isEmpty())
				return sb.append("/>").toString();
			sb.append('>');
		}
		if (value != null)
			sb.append(escape(value));
		for (int i = 0; i < childs.size(); i++)
			sb.append(((Metaset) childs.get(i)).toXML());
		if (name != null)
			sb.append("</").append(name).append('>');
		return sb.toString();
	}

	private static String escape(String s) {
		// "&" is replaced first so the entities made by the later replacements are not escaped
		// twice; for example "a<b" becomes "a&lt;b".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public String toString() {
		return toXML();
	}
}

// Stands in for the XMPP server's telnolor.xml.Element: an XML element whose attribute values
// and text are held escaped, as they are written.
package telnolor.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class Element {

	private final String name;
	private final Map<String, String> attributes = new LinkedHashMap<>();
	// Child elements and escaped text, in document order.
	private final List<Object> nodes = new ArrayList<>();

	public Element(String name) {
		// Interned: callers compare names with ==.
		this.name = name.intern();
	}

	public String getName() {
		return name;
	}

	public void setAttribute(String key, String escapedValue) {
		attributes.put(key, escapedValue);
	}

	public String getAttributeStaticStr(String key) {
		return attributes.get(key);
	}

	public void addChild(Element child) {
		nodes.add(child);
	}

	public void addCData(String escapedText) {
		nodes.add(escapedText);
	}

	public Element getChild(String childName) {
		return findChild(child -> child.getName().equals(childName));
	}

	public Element findChild(Predicate<Element> predicate) {
		for (Object node : nodes) {
			if (node instanceof Element && predicate.test((Element) node)) {
				return (Element) node;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("<").append(name);
		attributes.forEach((key, value) -> sb.append(' ').append(key).append("=\"").append(value).append('"'));
		if (nodes.isEmpty()) {
			return sb.append("/>").toString();
		}
		sb.append('>');
		nodes.forEach(sb::append);
		return sb.append("</").append(name).append('>').toString();
	}
}

// Stands in for the XMPP server's telnolor.xml.DomBuilderHandler: builds Elements from the
// parser's events.
package telnolor.xml;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Queue;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class DomBuilderHandler
		extends DefaultHandler {

	private final Queue<Element> parsed = new ArrayDeque<>();
	private final Deque<Element> open = new ArrayDeque<>();

	public Queue<Element> getParsedElements() {
		return parsed;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		Element element = new Element(qName);
		for (int i = 0; i < attributes.getLength(); i++) {
			element.setAttribute(attributes.getQName(i), escape(attributes.getValue(i)));
		}
		if (!open.isEmpty()) {
			open.peek().addChild(element);
		}
		open.push(element);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		Element element = open.pop();
		if (open.isEmpty()) {
			parsed.add(element);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (!open.isEmpty()) {
			open.peek().addCData(escape(new String(ch, start, length)));
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}
}

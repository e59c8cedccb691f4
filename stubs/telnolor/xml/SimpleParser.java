// Stands in for the XMPP server's telnolor.xml.SimpleParser: hands parsing on to the JDK's SAX
// parser, without namespace processing, so xmlns declarations stay attributes.
package telnolor.xml;

import java.io.CharArrayReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class SimpleParser {

	private static final Logger LOG = Logger.getLogger(SimpleParser.class.getCanonicalName());

	// Elements completed before an error stay in the handler; the error is logged.
	public void parse(DomBuilderHandler handler, char[] data, int off, int len) {
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new CharArrayReader(data, off, len)), handler);
		} catch (Exception e) {
			LOG.log(Level.WARNING, "failed to parse XML", e);
		}
	}
}

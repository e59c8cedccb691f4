// Stands in for the XMPP server's telnolor.xml.SingletonFactory: hands out the shared parser.
package telnolor.xml;

public class SingletonFactory {

	private static final SimpleParser PARSER = new SimpleParser();

	public static SimpleParser getParserInstance() {
		return PARSER;
	}
}

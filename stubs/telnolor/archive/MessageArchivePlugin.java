// Stands in for the XMPP server's telnolor.archive.MessageArchivePlugin: the archiving session
// plugin, with its element paths and namespaces as parallel arrays.
package telnolor.archive;

import java.util.Map;

import telnolor.db.TelnolorDBException;

public class MessageArchivePlugin {

	private final String[][] elementNamePaths = {{"message"}, {"iq", "query"}};
	private final String[] namespaces = {"jabber:client", "urn:xmpp:mam:2"};
	private String componentJid;

	public String id() {
		return "message-archive";
	}

	public String[][] supElementNamePaths() {
		return elementNamePaths;
	}

	public String[] supNamespaces() {
		return namespaces;
	}

	public void init(Map<String, Object> settings) throws TelnolorDBException {
		componentJid = (String) settings.get("component-jid");
	}
}

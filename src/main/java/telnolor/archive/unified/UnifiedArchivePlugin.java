/*
 * Adds recent-items support to the parent message archive plugin: it reports the "unified-archive"
 * id and accepts the iq/query path and the urn:xmpp:telnolor:recent namespace on top of the
 * parent's lists. The constructor builds both extended arrays once, and the getters return those
 * same arrays.
 */
package telnolor.archive.unified;

import java.util.Arrays;
import java.util.Map;

import telnolor.archive.MessageArchivePlugin;
import telnolor.db.TelnolorDBException;
import telnolor.util.DNSResolverFactory;
import telnolor.xmpp.JID;

/**
 * Message archive plugin registered under the "unified-archive" id. On top of everything the
 * parent accepts, it also accepts iq/query stanzas in the urn:xmpp:telnolor:recent namespace.
 */
public class UnifiedArchivePlugin
		extends MessageArchivePlugin {

	private static final String COMPONENT_NAME = "unified-archive";

	private final String[][] elementNamePaths;
	private final String[] namespaces;

	public UnifiedArchivePlugin() {
		super();

		// Each parent array is copied with one extra slot, and the new entry goes in the last
		// index.
		String[][] paths = super.supElementNamePaths();
		elementNamePaths = Arrays.copyOf(paths, paths.length + 1);
		elementNamePaths[paths.length] = new String[]{"iq", "query"};

		String[] supported = super.supNamespaces();
		namespaces = Arrays.copyOf(supported, supported.length + 1);
		namespaces[supported.length] = "urn:xmpp:telnolor:recent";
	}

	@Override
	public void init(Map<String, Object> settings) throws TelnolorDBException {
		String componentJid = (String) settings.get("component-jid");
		if (componentJid == null) {
			componentJid = JID.jidInstanceNS(COMPONENT_NAME, DNSResolverFactory.getInstance().getDefaultHost(), null)
					.toString();
		}
		// Writing back into the caller's map is how the fallback JID, built from the plugin id and
		// the default host, reaches super.init.
		settings.put("component-jid", componentJid);
		super.init(settings);
	}

	@Override
	public String id() {
		return COMPONENT_NAME;
	}

	@Override
	public String[][] supElementNamePaths() {
		return elementNamePaths;
	}

	@Override
	public String[] supNamespaces() {
		return namespaces;
	}
}

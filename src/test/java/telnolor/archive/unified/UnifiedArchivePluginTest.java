/*
 * Checks three things about the unified archive plugin: its id, the component JID init writes into
 * the settings when none is given, and that a configured JID is left as it was. It also checks
 * that the plugin accepts everything its parent accepts, with iq/query in the recent namespace
 * appended as the last entry of both parallel arrays.
 */
package telnolor.archive.unified;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

import telnolor.archive.MessageArchivePlugin;
import telnolor.util.DNSResolverFactory;

public class UnifiedArchivePluginTest {

	@Test
	public void initBuildsComponentJidAndRecentsQueryIsLast() throws Exception {
		UnifiedArchivePlugin plugin = new UnifiedArchivePlugin();
		Map<String, Object> settings = new HashMap<>();
		plugin.init(settings);

		Assert.assertEquals("unified-archive", plugin.id());
		Assert.assertEquals("unified-archive@" + DNSResolverFactory.getInstance().getDefaultHost(),
							settings.get("component-jid"));

		// A fresh parent shows whether building the plugin changed the parent's arrays.
		MessageArchivePlugin parent = new MessageArchivePlugin();
		// One more slot than the parent holds, so array equality shows that exactly one path is
		// appended at the end.
		String[][] paths = Arrays.copyOf(parent.supElementNamePaths(), parent.supElementNamePaths().length + 1);
		paths[paths.length - 1] = new String[]{"iq", "query"};
		Assert.assertArrayEquals(paths, plugin.supElementNamePaths());
		String[] namespaces = Arrays.copyOf(parent.supNamespaces(), parent.supNamespaces().length + 1);
		namespaces[namespaces.length - 1] = "urn:xmpp:telnolor:recent";
		Assert.assertArrayEquals(namespaces, plugin.supNamespaces());
	}

	@Test
	public void configuredComponentJidIsKept() throws Exception {
		Map<String, Object> settings = new HashMap<>();
		settings.put("component-jid", "archive.example.org");
		// The map already holds a component-jid, so init must leave that value in place.
		new UnifiedArchivePlugin().init(settings);

		Assert.assertEquals("archive.example.org", settings.get("component-jid"));
	}
}

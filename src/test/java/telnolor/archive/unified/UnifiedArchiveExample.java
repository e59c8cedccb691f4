/*
 * Runs the archive end to end against the database given as the first argument. It first prints
 * the plugin's id, component JID and accepted element paths. It then writes a chat, a groupchat
 * and one answered call for a fresh user, and stores a call for a second, offline user. Finally it
 * delivers that waiting message and prints the recents query result for both users. Both
 * repositories are opened on the same URI, so the delivered offline call also appears in the
 * second user's recents.
 */
package telnolor.archive.unified;

import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import telnolor.archive.db.MessageArchiveRepository.Direction;
import telnolor.archive.unified.db.JDBCFlexibleOfflineMessageRetrievalRepositoryWithRecents;
import telnolor.archive.unified.db.JDBCUnifiedArchiveRepositoryWithRecents;
import telnolor.xml.DomBuilderHandler;
import telnolor.xml.Element;
import telnolor.xml.SingletonFactory;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;
import telnolor.xmpp.RSM;

/**
 * Plays the XMPP server's part on the database whose JDBC URI is the first argument: loads the
 * plugin and both repositories, archives a chat, a groupchat and an answered call, stores a call
 * for an offline user, delivers it, and prints what the server reads back.
 */
public class UnifiedArchiveExample {

	private static final long MINUTE = 60_000;

	public static void main(String[] args) throws Exception {
		UnifiedArchivePlugin plugin = new UnifiedArchivePlugin();
		Map<String, Object> settings = new HashMap<>();
		// init writes the default component-jid into the given map when none is set, which the
		// next line prints.
		plugin.init(settings);
		System.out.println("plugin " + plugin.id() + ", component " + settings.get("component-jid"));
		// Paths and namespaces are parallel arrays, so index i of one matches index i of the
		// other.
		for (int i = 0; i < plugin.supElementNamePaths().length; i++) {
			System.out.println("  accepts " + String.join("/", plugin.supElementNamePaths()[i]) + " in " +
									   plugin.supNamespaces()[i]);
		}

		JDBCUnifiedArchiveRepositoryWithRecents archive = new JDBCUnifiedArchiveRepositoryWithRecents();
		archive.initRepository(args[0], new HashMap<>());
		JDBCFlexibleOfflineMessageRetrievalRepositoryWithRecents offline = new JDBCFlexibleOfflineMessageRetrievalRepositoryWithRecents();
		offline.initRepository(args[0], new HashMap<>());

		// Fresh users on every run.
		String run = Long.toString(System.currentTimeMillis());
		// The run's millisecond time in the local part gives fresh owners, so rows from earlier
		// runs do not show up in this run's lists.
		BareJID alice = JID.jidInstanceNS("alice-" + run, "example.org", null).getBareJID();
		JID erin = JID.jidInstanceNS("erin-" + run, "example.org", null);
		JID bob = JID.jidInstanceNS("bob", "example.org", "phone");
		JID room = JID.jidInstanceNS("team", "conference.example.org", "bob");
		JID carol = JID.jidInstanceNS("carol", "example.org", "phone");
		// Starting ten minutes back keeps every timestamp, the latest at t plus five minutes, in
		// the past.
		long t = System.currentTimeMillis() - 10 * MINUTE;

		archive.archiveMessage(alice, bob, Direction.incoming, new Date(t),
							   parse("<message from='" + bob + "' type='chat'><body>lunch?</body></message>"));
		archive.archiveMessage(alice, room, Direction.incoming, new Date(t + MINUTE),
							   parse("<message from='" + room + "' type='groupchat'><body>standup now</body></message>"));
		// Initiate, accept and terminate share one sid, built in jingle from the caller's bare
		// JID, so they belong to one call.
		archive.archiveMessage(alice, carol, Direction.incoming, new Date(t + 2 * MINUTE), jingle(carol, "session-initiate", ""));
		archive.archiveMessage(alice, carol, Direction.outgoing, new Date(t + 3 * MINUTE), jingle(carol, "session-accept", ""));
		// The repository test expects a duration of 60 s when accept and terminate are one minute
		// apart; here they are two minutes apart.
		archive.archiveMessage(alice, carol, Direction.incoming, new Date(t + 5 * MINUTE),
							   jingle(carol, "session-terminate", "<reason><success/></reason>"));

		// Carol is the sender and erin the recipient whose waiting list gets the call.
		offline.storeMessage(carol, erin, jingle(carol, "session-initiate", ""));
		System.out.println("offline messages of " + erin + ": " + offline.getMessagesList(erin.getBareJID()));
		// A null node list takes every waiting message, and delete only clears the waiting flag,
		// so the call stays in erin's archive.
		System.out.println("delivered: " + offline.loadMessages(erin.getBareJID(), null, true));

		printRecents(archive, alice);
		printRecents(archive, erin.getBareJID());
	}

	private static void printRecents(JDBCUnifiedArchiveRepositoryWithRecents archive, BareJID owner) throws Exception {
		// At most ten items per page; the query fills in the total count printed below.
		RSM rsm = new RSM(10);
		System.out.println("recents of " + owner + ":");
		// Passing every type and every call condition applies no filter.
		archive.queryRecents(owner, null, null, EnumSet.allOf(UnifiedArchiveRepositoryWithTelnolorQuery.Type.class),
							 EnumSet.allOf(UnifiedArchiveRepositoryWithTelnolorQuery.CallCondition.class), rsm)
				.forEach(item -> System.out.println(
						"  " + item.getWith() + " " + item.getItemType() + " " + item.getDirection() +
								(item.getCondition() == null ? "" : " " + item.getCondition()) +
								(item.getDuration() == null ? "" : ", " + item.getDuration() + " s")));
		System.out.println("  count " + rsm.getCount());
	}

	private static Element jingle(JID from, String action, String reason) {
		// The reason text is placed inside the jingle element unchanged, so it must already be
		// valid XML.
		return parse("<iq type='set' from='" + from + "'><jingle xmlns='urn:xmpp:jingle:1' action='" + action +
							 "' sid='call-" + from.getBareJID() + "'>" + reason + "</jingle></iq>");
	}

	private static Element parse(String xml) {
		DomBuilderHandler handler = new DomBuilderHandler();
		SingletonFactory.getParserInstance().parse(handler, xml.toCharArray(), 0, xml.length());
		// Only the first top-level element is returned; this is null if the text contained none.
		return handler.getParsedElements().poll();
	}
}

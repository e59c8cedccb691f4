/*
 * Archives one fixed history for a randomly named Alice once per class, and the tests then check
 * the recents query on it. The history is two chat stanzas with bob, one groupchat from a room, an
 * answered call with carol and a canceled call with dave, placed at minutes 0 to 7 after T. One
 * test checks the newest-entry-per-buddy result and the paging fields it fills in; the other
 * checks type, condition and date filters and page offsets. Every test is skipped when db.uri is
 * not set.
 */
package telnolor.archive.unified.db;

import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.Assert;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import telnolor.archive.db.MessageArchiveRepository.Direction;
import telnolor.archive.unified.UnifiedArchiveRepositoryWithTelnolorQuery.CallCondition;
import telnolor.archive.unified.UnifiedArchiveRepositoryWithTelnolorQuery.Item;
import telnolor.archive.unified.UnifiedArchiveRepositoryWithTelnolorQuery.Type;
import telnolor.xml.DomBuilderHandler;
import telnolor.xml.Element;
import telnolor.xml.SingletonFactory;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;
import telnolor.xmpp.RSM;

/**
 * Needs the system property db.uri; skipped without it.
 */
public class JDBCUnifiedArchiveRepositoryWithRecentsTest {

	private static final long MINUTE = 60_000;
	/**
	 * A random local part keeps rows from other runs and from the offline test out of Alice's
	 * queries.
	 */
	private static final JID ALICE = JID.jidInstanceNS("alice-" + UUID.randomUUID(), "example.org", "phone");
	private static final JID BOB = JID.jidInstanceNS("bob", "example.org", "phone");
	private static final JID ROOM = JID.jidInstanceNS("room", "conference.example.org", "bob");
	private static final JID CAROL = JID.jidInstanceNS("carol", "example.org", "phone");
	private static final JID DAVE = JID.jidInstanceNS("dave", "example.org", "phone");

	/**
	 * One hour back, so minute 7 is still in the past.
	 */
	private static final Date T = new Date(System.currentTimeMillis() - 60 * MINUTE);
	/**
	 * Kept as a constant so the returned message can be compared with it by text.
	 */
	private static final Element HELLO = parse(
			"<message from='" + ALICE + "' to='" + BOB + "' type='chat'><body>hello</body></message>");

	private static JDBCUnifiedArchiveRepositoryWithRecents repo;

	static Element parse(String xml) {
		DomBuilderHandler handler = new DomBuilderHandler();
		SingletonFactory.getParserInstance().parse(handler, xml.toCharArray(), 0, xml.length());
		return handler.getParsedElements().poll();
	}

	static Element jingle(JID from, String action, String sid, String reason) {
		return parse("<iq type='set' from='" + from + "'><jingle xmlns='urn:xmpp:jingle:1' action='" + action +
							 "' sid='" + sid + "'>" + reason + "</jingle></iq>");
	}

	static List<String> withs(List<? extends Item> items) {
		return items.stream().map(Item::getWith).collect(Collectors.toList());
	}

	@BeforeClass
	public static void archiveConversations() throws Exception {
		String uri = System.getProperty("db.uri");
		// A failed assumption in the class setup skips every test of the class.
		Assume.assumeTrue("db.uri is not set", uri != null && !uri.isEmpty());
		repo = new JDBCUnifiedArchiveRepositoryWithRecents();
		repo.initRepository(uri, Map.of());

		// Bob has entries at minutes 0 and 1, the room at 2, carol's call at 3 to 5 and dave's
		// call at 6 and 7.
		archive(0, BOB, Direction.incoming, parse("<message from='" + BOB + "' type='chat'><body>hi</body></message>"));
		archive(1, BOB, Direction.outgoing, HELLO);
		archive(2, ROOM, Direction.incoming, parse("<message from='" + ROOM + "' type='groupchat'><body>hey</body></message>"));
		archive(3, CAROL, Direction.incoming, jingle(CAROL, "session-initiate", "s1", ""));
		// The accept is sent by Alice but filed under carol's buddy with an outgoing direction.
		archive(4, CAROL, Direction.outgoing, jingle(ALICE, "session-accept", "s1", ""));
		archive(5, CAROL, Direction.incoming,
				jingle(CAROL, "session-terminate", "s1", "<reason><success/><text>bye</text></reason>"));
		archive(6, DAVE, Direction.incoming, jingle(DAVE, "session-initiate", "s2", ""));
		// A terminate with a cancel reason and no accept is what the first test expects to be
		// reported as canceled.
		archive(7, DAVE, Direction.incoming, jingle(DAVE, "session-terminate", "s2", "<reason><cancel/></reason>"));
	}

	static void archive(int minute, JID buddy, Direction direction, Element msg) {
		repo.archiveMessage(ALICE.getBareJID(), buddy, direction, at(minute), msg);
	}

	static Date at(int minute) {
		// The int minute is widened to long when multiplied by MINUTE, so at(5) is T plus 300000
		// ms.
		return new Date(T.getTime() + minute * MINUTE);
	}

	static List<? extends Item> query(Date start, Date end, Set<Type> types, Set<CallCondition> conditions, RSM rsm)
			throws Exception {
		return repo.queryRecents(ALICE.getBareJID(), start, end, types, conditions, rsm).collect(Collectors.toList());
	}

	@Test
	public void recentsGiveNewestEntryOfEachBuddyWithCallOutcomes() throws Exception {
		RSM rsm = new RSM(10);
		// One item per buddy, newest first by that buddy's last entry: dave at 7, carol at 5, the
		// room at 2 and bob at 1.
		List<? extends Item> items = query(null, null, EnumSet.allOf(Type.class), EnumSet.allOf(CallCondition.class), rsm);

		Assert.assertEquals(List.of("dave@example.org", "carol@example.org", "room@conference.example.org", "bob@example.org"),
							withs(items));
		Assert.assertEquals(List.of("call", "call", "groupchat", "chat"),
							items.stream().map(Item::getItemType).collect(Collectors.toList()));
		Assert.assertEquals("canceled", items.get(0).getCondition());
		Assert.assertEquals("success", items.get(1).getCondition());
		// 60 s equals the span from the accept at minute 4 to the terminate at minute 5.
		Assert.assertEquals(Long.valueOf(60), items.get(1).getDuration());
		// The call item carries the time of its terminate, its last entry.
		Assert.assertEquals(at(5), items.get(1).getTimestamp());
		Item bob = items.get(3);
		// Bob's newest entry is HELLO at minute 1, which Alice sent, not his own chat at minute 0.
		Assert.assertEquals(Direction.outgoing, bob.getDirection());
		Assert.assertEquals(HELLO.toString(), bob.getMessage().toString());

		// The count is the total number of matches; first, last and index describe the page
		// actually returned.
		Assert.assertEquals(Integer.valueOf(4), rsm.getCount());
		Assert.assertEquals(items.get(0).getId(), rsm.getFirst());
		Assert.assertEquals(bob.getId(), rsm.getLast());
		Assert.assertEquals(Integer.valueOf(0), rsm.getIndex());
	}

	@Test
	public void recentsAreFilteredAndPaged() throws Exception {
		Set<Type> allTypes = EnumSet.allOf(Type.class);
		Set<CallCondition> allConditions = EnumSet.allOf(CallCondition.class);

		// Only bob's conversation is of type chat; the room's is counted as groupchat.
		Assert.assertEquals(List.of("bob@example.org"), withs(query(null, null, EnumSet.of(Type.chat), allConditions, new RSM(10))));
		// The success condition drops dave's canceled call.
		Assert.assertEquals(List.of("carol@example.org"),
							withs(query(null, null, EnumSet.of(Type.call), EnumSet.of(CallCondition.success), new RSM(10))));
		// Dave's entries at 6 and 7 and bob's at 0 and 1 fall outside; the room, whose only entry
		// is at minute 2, shows that the start bound is inclusive.
		Assert.assertEquals(List.of("carol@example.org", "room@conference.example.org"),
							withs(query(at(2), at(5), allTypes, allConditions, new RSM(10))));

		// A page of two starting at index 1 skips dave and returns the next two buddies.
		RSM page = new RSM(2);
		page.setIndex(1);
		Assert.assertEquals(List.of("carol@example.org", "room@conference.example.org"),
							withs(query(null, null, allTypes, allConditions, page)));
		Assert.assertEquals(Integer.valueOf(4), page.getCount());

		// An index past the last item gives an empty page while the count still reports all four
		// matches.
		RSM beyond = new RSM(10);
		beyond.setIndex(10);
		Assert.assertEquals(List.of(), query(null, null, allTypes, allConditions, beyond));
		Assert.assertEquals(Integer.valueOf(4), beyond.getCount());
	}
}

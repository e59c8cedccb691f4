/*
 * Stores a chat and then a call for a user with a random name and walks them through the waiting
 * list. Loading one message without delete changes nothing, while loading all with delete empties
 * the list. Afterwards the archive still holds both messages, and its recents report the
 * undelivered call as missed. The test is skipped when db.uri is not set.
 */
package telnolor.archive.unified.db;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.Assert;
import org.junit.Assume;
import org.junit.Test;

import telnolor.archive.unified.UnifiedArchiveRepositoryWithTelnolorQuery.CallCondition;
import telnolor.archive.unified.UnifiedArchiveRepositoryWithTelnolorQuery.Item;
import telnolor.archive.unified.UnifiedArchiveRepositoryWithTelnolorQuery.Type;
import telnolor.xml.Element;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;
import telnolor.xmpp.RSM;

/**
 * Needs the system property db.uri; skipped without it.
 */
public class JDBCFlexibleOfflineMessageRetrievalRepositoryWithRecentsTest {

	/**
	 * Elements are compared by their rendered XML, since the test only needs text equality.
	 */
	static List<String> strings(List<?> values) {
		return values.stream().map(Object::toString).collect(Collectors.toList());
	}

	@Test
	public void messagesWaitUntilLoadedAndAnOfflineCallIsMissed() throws Exception {
		String uri = System.getProperty("db.uri");
		Assume.assumeTrue("db.uri is not set", uri != null && !uri.isEmpty());
		JDBCFlexibleOfflineMessageRetrievalRepositoryWithRecents offline = new JDBCFlexibleOfflineMessageRetrievalRepositoryWithRecents();
		offline.initRepository(uri, Map.of());

		// A random local part keeps waiting messages left by other runs out of this user's list.
		JID erinJid = JID.jidInstanceNS("erin-" + UUID.randomUUID(), "example.org", null);
		BareJID erin = erinJid.getBareJID();
		JID bob = JID.jidInstanceNS("bob", "example.org", "phone");
		JID frank = JID.jidInstanceNS("frank", "example.org", "phone");
		Element chat = JDBCUnifiedArchiveRepositoryWithRecentsTest.parse(
				"<message from='" + bob + "' to='" + erin + "' type='chat'><body>are you there?</body></message>");
		Element call = JDBCUnifiedArchiveRepositoryWithRecentsTest.jingle(frank, "session-initiate", "s3", "");
		offline.storeMessage(bob, erinJid, chat);
		// Messages stored within the same millisecond have no order between them.
		Thread.sleep(5);
		offline.storeMessage(frank, erinJid, call);

		// Keys are stable ids and values are bare senders, ordered by timestamp, so bob's chat
		// comes before frank's call.
		Map<String, String> waiting = offline.getMessagesList(erin);
		Assert.assertEquals(List.of("bob@example.org", "frank@example.org"), new ArrayList<>(waiting.values()));
		// The second key is the call, which relies on the pause giving the two rows different
		// timestamps.
		String callNode = new ArrayList<>(waiting.keySet()).get(1);
		// Without delete only the call whose node is listed is returned, and the next assertion
		// shows that nothing stopped waiting.
		Assert.assertEquals(List.of(call.toString()), strings(offline.loadMessages(erin, List.of(callNode), false)));
		Assert.assertEquals(waiting, offline.getMessagesList(erin));
		// Null nodes with delete returns both messages oldest first and clears them from the
		// waiting list.
		Assert.assertEquals(List.of(chat.toString(), call.toString()), strings(offline.loadMessages(erin, null, true)));
		Assert.assertEquals(Map.of(), offline.getMessagesList(erin));

		// A separate repository on the same database still finds the delivered messages, because
		// delivery only clears their offline flag.
		JDBCUnifiedArchiveRepositoryWithRecents archive = new JDBCUnifiedArchiveRepositoryWithRecents();
		archive.initRepository(uri, Map.of());
		List<? extends Item> recents = archive.queryRecents(erin, null, null, EnumSet.allOf(Type.class),
															EnumSet.allOf(CallCondition.class), new RSM(10))
				.collect(Collectors.toList());
		// Recents are ordered newest first, so frank's call comes ahead of bob's earlier chat.
		Assert.assertEquals(List.of("frank@example.org", "bob@example.org"),
							JDBCUnifiedArchiveRepositoryWithRecentsTest.withs(recents));
		Assert.assertEquals(List.of("call", "chat"), recents.stream().map(Item::getItemType).collect(Collectors.toList()));
		// The call was only initiated and never answered, which is reported as missed.
		Assert.assertEquals("missed", recents.get(0).getCondition());
	}
}

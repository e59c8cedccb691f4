/*
 * Declares the recents query. queryRecents returns items for one owner within an optional date
 * range, filtered by item Type and call CallCondition, with paging carried in the RSM argument.
 * Each Item exposes one stored entry's message element, direction, peer, type, call duration and
 * condition.
 */
package telnolor.archive.unified;

import java.util.Date;
import java.util.Set;
import java.util.stream.Stream;

import telnolor.archive.db.MessageArchiveRepository;
import telnolor.db.TelnolorDBException;
import telnolor.xml.Element;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.RSM;

public interface UnifiedArchiveRepositoryWithTelnolorQuery {

	Stream<? extends UnifiedArchiveRepositoryWithTelnolorQuery.Item> queryRecents(BareJID ownerJid, Date start, Date end,
																				Set<Type> types,
																				Set<CallCondition> callConditions,
																				RSM rsm) throws TelnolorDBException;

	enum Type {
		chat,
		call,
		groupchat,
	}

	enum CallCondition {
		success,
		missed,
		canceled,
	}

	interface Item {

		String getId();

		Element getMessage();

		Date getTimestamp();

		MessageArchiveRepository.Direction getDirection();

		String getWith();

		String getItemType();

		Long getDuration();

		String getCondition();
	}
}

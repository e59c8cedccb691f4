package telnolor.archive.unified.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import telnolor.archive.db.MessageArchiveRepository;
import telnolor.db.DataRepository;
import telnolor.db.TelnolorDBException;
import telnolor.xml.DomBuilderHandler;
import telnolor.xml.Element;
import telnolor.xml.SingletonFactory;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;

/**
 * Offline message storage kept in the archive: a message stored for an offline user is archived
 * with its offline flag set, and waits until it is loaded with removal.
 */
public class JDBCFlexibleOfflineMessageRetrievalRepository {

	private static final String WAITING_MESSAGES = "select stable_id, buddy, msg from ua_messages where owner = ? and offline = 1 order by ts";
	private static final String MESSAGE_DELIVERED = "update ua_messages set offline = 0 where owner = ? and stable_id = ?";

	private final JDBCUnifiedArchiveRepository repo;

	public JDBCFlexibleOfflineMessageRetrievalRepository(JDBCUnifiedArchiveRepository repo) {
		this.repo = repo;
	}

	public void initRepository(String jdbcUri, Map<String, String> params) throws TelnolorDBException {
		repo.initRepository(jdbcUri, params);
		try {
			repo.getDataRepository().initPreparedStatement(WAITING_MESSAGES, WAITING_MESSAGES);
			repo.getDataRepository().initPreparedStatement(MESSAGE_DELIVERED, MESSAGE_DELIVERED);
		} catch (SQLException e) {
			throw new TelnolorDBException("Failed to initialize the offline message repository", e);
		}
	}

	public void storeMessage(JID from, JID to, Element msg) {
		Map<String, Object> additionalData = new HashMap<>();
		additionalData.put("telnolor-offline", true);
		repo.archiveMessage(to.getBareJID(), from, MessageArchiveRepository.Direction.incoming, new Date(), msg, null,
							additionalData);
	}

	/**
	 * Node (stable id) to sender of each waiting message, oldest first.
	 */
	public Map<String, String> getMessagesList(BareJID to) throws TelnolorDBException {
		Map<String, String> list = new LinkedHashMap<>();
		for (String[] row : waitingMessages(to)) {
			list.put(row[0], row[1]);
		}
		return list;
	}

	/**
	 * The waiting messages with the given nodes, or all of them when nodes is null, oldest first.
	 * With delete they stop waiting; the archive keeps them.
	 */
	public List<Element> loadMessages(BareJID to, List<String> nodes, boolean delete) throws TelnolorDBException {
		List<Element> messages = new ArrayList<>();
		try {
			for (String[] row : waitingMessages(to)) {
				if (nodes != null && !nodes.contains(row[0])) {
					continue;
				}
				DomBuilderHandler domHandler = new DomBuilderHandler();
				SingletonFactory.getParserInstance().parse(domHandler, row[2].toCharArray(), 0, row[2].length());
				messages.add(domHandler.getParsedElements().poll());
				if (delete) {
					PreparedStatement stmt = repo.getDataRepository().getPreparedStatement(to, MESSAGE_DELIVERED);
					synchronized (stmt) {
						stmt.setString(1, to.toString());
						stmt.setString(2, row[0]);
						stmt.executeUpdate();
					}
				}
			}
		} catch (SQLException e) {
			throw new TelnolorDBException("Failed to remove offline messages of " + to, e);
		}
		return messages;
	}

	/**
	 * Rows of node, sender and stanza XML, oldest first.
	 */
	private List<String[]> waitingMessages(BareJID to) throws TelnolorDBException {
		DataRepository dataRepo = repo.getDataRepository();
		List<String[]> rows = new ArrayList<>();
		ResultSet rs = null;
		PreparedStatement stmt = dataRepo.getPreparedStatement(to, WAITING_MESSAGES);
		synchronized (stmt) {
			try {
				stmt.setString(1, to.toString());
				rs = stmt.executeQuery();
				while (rs.next()) {
					rows.add(new String[]{rs.getString(1), rs.getString(2), rs.getString(3)});
				}
			} catch (SQLException e) {
				throw new TelnolorDBException("Failed to read offline messages of " + to, e);
			} finally {
				dataRepo.release(null, rs);
			}
		}
		return rows;
	}
}

/*
 * Stores Jingle call details with archived messages and serves paged recent-item queries.
 * Statement setup rewrites the inherited ADD_MESSAGE insert per dialect to add four jingle
 * columns, then loads the recent queries from classpath SQL resources. On write, archiveMessage
 * copies sid, action and reason from an iq's jingle child into additionalData, and
 * addMessageAdditionalInfo binds them with the offline flag. On read, queryRecents puts the
 * countItems total into the RSM, runs the paged query and turns each row into an Item.
 */
package telnolor.archive.unified.db;

import java.io.InputStreamReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import telnolor.archive.db.MessageArchiveRepository;
import telnolor.archive.unified.UnifiedArchiveRepositoryWithTelnolorQuery;
import telnolor.db.DataRepository;
import telnolor.db.TelnolorDBException;
import telnolor.xml.DomBuilderHandler;
import telnolor.xml.Element;
import telnolor.xml.SimpleParser;
import telnolor.xml.SingletonFactory;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;
import telnolor.xmpp.RSM;

public class JDBCUnifiedArchiveRepositoryWithRecents
		extends JDBCUnifiedArchiveRepository
		implements UnifiedArchiveRepositoryWithTelnolorQuery {

	private static final Logger LOG = Logger.getLogger(JDBCUnifiedArchiveRepositoryWithRecents.class.getCanonicalName());

	/**
	 * Column names spliced into the insert. Their order (sid, action, reason, offline) is the
	 * order addMessageAdditionalInfo binds values in.
	 */
	private static final String JINGLE_SID = "jingle_sid";
	private static final String JINGLE_REASON = "jingle_reason";
	private static final String JINGLE_ACTION = "jingle_action";
	private static final String JINGLE_OFFLINE = "jingle_offline";

	/**
	 * SQL text loaded at init. The same text is also the key under which each statement is
	 * prepared and later fetched.
	 */
	private String queryRecentCount;
	private String queryRecent;

	/**
	 * The rewritten insert is stored in ADD_MESSAGE before the parent's setup runs, so anything
	 * the parent prepares from it carries the jingle columns. The first rewrite turns ") select"
	 * into the four column names plus ") select", which extends the insert's column list.
	 */
	@Override
	protected void initPreparedStatements(Map<String, String> params) throws SQLException {
		// extend the insert query with the jingle columns, depending on the database dialect
		String withJingleColumns = ADD_MESSAGE.replaceAll("\\)\\s+select", ", " + JINGLE_SID + ", " + JINGLE_ACTION + ", " + JINGLE_REASON + ", " + JINGLE_OFFLINE + "\\) select ");
		String modifiedQuery;
		// Each dialect gets placeholders where its insert form takes values. MySQL also extends a
		// column list ending in stanza_hash and adds four ? before "on duplicate". PostgreSQL
		// turns "? where" into five placeholders. The others add tmp.<column> to the select list
		// and "? as <column>" aliases inside the tmp subquery.
		switch (data_repo.getDatabaseType()) {
			case mysql:
				modifiedQuery = withJingleColumns.replaceAll(",\\s+stanza_hash\\)", ", stanza_hash, " + JINGLE_SID + ", " + JINGLE_ACTION + ", " + JINGLE_REASON + ", " + JINGLE_OFFLINE + "\\)").replaceAll("\\)\\s+on\\s+duplicate", ",?,?,?,?\\) on duplicate");
				break;
			case postgresql:
				modifiedQuery = withJingleColumns.replaceAll("\\?\\s+where", "\\?, \\?, \\?, \\?, \\? where");
				break;
			case jtds:
			case sqlserver:
			case derby:
			default:
				modifiedQuery = withJingleColumns.replaceAll("\\s+from \\(select \\?", ", tmp." + JINGLE_SID + ", tmp." + JINGLE_ACTION + ", tmp." + JINGLE_REASON + ", tmp." + JINGLE_OFFLINE + " from \\(select \\?").replaceAll("\\) as tmp",
									", \\? as " + JINGLE_SID + ", \\? as " + JINGLE_ACTION + ", \\? as " + JINGLE_REASON + ", \\? as " + JINGLE_OFFLINE + "\\) as tmp");
				break;
		}
		if (LOG.isLoggable(Level.CONFIG)) {
			LOG.log(Level.CONFIG, "modified ADD_MESSAGE query from = " + ADD_MESSAGE + " to = " + modifiedQuery);
		}
		ADD_MESSAGE = modifiedQuery;

		super.initPreparedStatements(params);

		DataRepository.dbTypes databaseType = getDataRepository().getDatabaseType();
		queryRecent = loadQuery(databaseType, "query-recent");
		queryRecentCount = loadQuery(databaseType, "query-recent-count");

		getDataRepository().initPreparedStatement(queryRecent, queryRecent);
		getDataRepository().initPreparedStatement(queryRecentCount, queryRecentCount);
	}

	/**
	 * Runs the parent schema setup, then each statement in the dialect's recent-schema resource.
	 * Only lines between a line starting "-- QUERY START:" and one starting "-- QUERY END:" are
	 * kept, joined with single spaces, and then a trailing ";" and a trailing "//" are cut. For
	 * example, "create table t (" and "a int);" run as "create table t ( a int)". An END line with
	 * no open START leaves queryBuilder null and throws NullPointerException.
	 */
	@Override
	protected void initRepositoryDbSchema() throws SQLException {
		super.initRepositoryDbSchema();

		String schema = loadQuery(getDataRepository().getDatabaseType(), "recent-schema");

		Statement stmt = null;
		try {
			stmt = data_repo.createStatement(null);

			StringBuilder queryBuilder = null;
			for (String line : schema.split("\n")) {
				if (line.startsWith("-- QUERY START:")) {
					queryBuilder = new StringBuilder();
				} else if (line.startsWith("-- QUERY END:")) {
					String query = queryBuilder.toString().trim();
					if (query.endsWith(";")) {
						query = query.substring(0, query.length() - 1);
					}
					if (query.endsWith("//")) {
						query = query.substring(0, query.length() - 2);
					}
					queryBuilder = null;
					System.out.println("executing query: " + query);
					// Each statement runs as soon as its END marker is read. An SQLException ends
					// the loop, so later statements don't run, and the finally block still
					// releases the statement.
					stmt.execute(query);
				} else if (queryBuilder != null) {
					if (queryBuilder.length() > 0) {
						queryBuilder.append(" ");
					}
					queryBuilder.append(line);
				}
			}
		} finally {
			data_repo.release(stmt, null);
		}
	}

	/**
	 * Binds the four jingle values from parameter i onward and hands the next index to the parent.
	 * With i = 10 they take 10 to 13, and the parent starts at 14. Keys that archiveMessage did
	 * not set, as for a message with no jingle child, pass null to setString.
	 */
	@Override
	protected int addMessageAdditionalInfo(PreparedStatement stmt, int i, Map<String, Object> additionalData)
			throws SQLException {
		stmt.setString(i++, (String) additionalData.get("jingle-sid"));
		stmt.setString(i++, (String) additionalData.get("jingle-action"));
		stmt.setString(i++, (String) additionalData.get("jingle-reason"));
		// The "telnolor-offline" key must be present. A missing value unboxes null and throws
		// NullPointerException.
		stmt.setShort(i++, (short) ((boolean) additionalData.get("telnolor-offline") ? 1 : 0));
		return super.addMessageAdditionalInfo(stmt, i, additionalData);
	}

	/**
	 * Only an iq with a jingle child adds data. The reason is the name of the first child of
	 * reason not named text, so <reason><success/><text>bye</text></reason> gives "success". With
	 * no reason element, the key is still put with null. additionalData is the caller's map,
	 * changed in place before the parent archives.
	 */
	@Override
	protected void archiveMessage(BareJID owner, JID buddy, MessageArchiveRepository.Direction direction,
								  Date messageTimestamp, Element msg, Set<String> tags,
								  Map<String, Object> additionalData) {
		if (msg.getName() == "iq") {
			Element jingleEl = msg.getChild("jingle");
			if (jingleEl != null) {
				additionalData.put("jingle-sid", jingleEl.getAttributeStaticStr("sid"));
				additionalData.put("jingle-action", jingleEl.getAttributeStaticStr("action"));

				Element reasonEl = jingleEl.getChild("reason");
				String reason = null;
				if (reasonEl != null) {
					Element reasonChild = reasonEl.findChild(el -> el.getName() != "text");
					if (reasonChild != null) {
						reason = reasonChild.getName();
					}
				}
				additionalData.put("jingle-reason", reason);
			}
		}
		super.archiveMessage(owner, buddy, direction, messageTimestamp, msg, tags, additionalData);
	}

	/**
	 * Puts the countItems total into rsm, then runs the paged query from rsm's index, or 0 when
	 * unset. types and callConditions must be non-null, and an empty set binds all its flags to 0.
	 * Rows are copied into a list before the result set is released, and the returned stream reads
	 * that list. With no rows, rsm keeps its count but gets no first, last or index.
	 */
	@Override
	public Stream<? extends UnifiedArchiveRepositoryWithTelnolorQuery.Item> queryRecents(BareJID ownerJid, Date start,
																					   Date end,
																					   Set<UnifiedArchiveRepositoryWithTelnolorQuery.Type> types,
																					   Set<UnifiedArchiveRepositoryWithTelnolorQuery.CallCondition> callConditions,
																					   RSM rsm)
			throws TelnolorDBException {
		try {
			rsm.setCount(countItems(ownerJid, start, end, types, callConditions));

			int index = 0;
			if (rsm.getIndex() != null) {
				index = rsm.getIndex();
			}

			ResultSet rs = null;
			PreparedStatement stmt = getDataRepository().getPreparedStatement(ownerJid, queryRecent);
			// The statement is fetched by owner and key and may be shared. Binding and executing
			// under its lock keeps concurrent callers from mixing parameters.
			synchronized (stmt) {
				try {
					int idx = 1;

					// The bind order must match the query-recent resource: owner (twice on SQL
					// Server and jTDS), start twice, end twice, six 0/1 flags, then the paging
					// pair. A missing bound is a typed NULL in both of its slots.
					stmt.setString(idx++, ownerJid.toString());
					switch (getDataRepository().getDatabaseType()) {
						case jtds:
						case sqlserver:
							stmt.setString(idx++, ownerJid.toString());
							break;
						default:
							break;
					}
					if (start != null) {
						stmt.setTimestamp(idx++, new Timestamp(start.getTime()));
						stmt.setTimestamp(idx++, new Timestamp(start.getTime()));
					} else {
						stmt.setNull(idx++, Types.TIMESTAMP);
						stmt.setNull(idx++, Types.TIMESTAMP);
					}
					if (end != null) {
						stmt.setTimestamp(idx++, new Timestamp(end.getTime()));
						stmt.setTimestamp(idx++, new Timestamp(end.getTime()));
					} else {
						stmt.setNull(idx++, Types.TIMESTAMP);
						stmt.setNull(idx++, Types.TIMESTAMP);
					}
					stmt.setInt(idx++, (types.contains(UnifiedArchiveRepositoryWithTelnolorQuery.Type.chat)) ? 1 : 0);
					stmt.setInt(idx++, (types.contains(UnifiedArchiveRepositoryWithTelnolorQuery.Type.groupchat)) ? 1 : 0);
					stmt.setInt(idx++, (types.contains(UnifiedArchiveRepositoryWithTelnolorQuery.Type.call)) ? 1 : 0);
					stmt.setInt(idx++,
								(callConditions.contains(UnifiedArchiveRepositoryWithTelnolorQuery.CallCondition.success)) ? 1 : 0);
					stmt.setInt(idx++,
								(callConditions.contains(UnifiedArchiveRepositoryWithTelnolorQuery.CallCondition.missed)) ? 1 : 0);
					stmt.setInt(idx++,
								(callConditions.contains(UnifiedArchiveRepositoryWithTelnolorQuery.CallCondition.canceled)) ? 1 : 0);
					// The paging pair differs by dialect. With index 20 and max 10, SQL Server and
					// jTDS get 20 and 30, Derby gets 20 and 10, and the others get 10 and 20.
					switch (getDataRepository().getDatabaseType()) {
						case jtds:
						case sqlserver:
							stmt.setInt(idx++, index);
							stmt.setInt(idx++, index + rsm.getMax());
							break;
						case derby:
							stmt.setInt(idx++, index);
							stmt.setInt(idx++, rsm.getMax());
							break;
						default:
							stmt.setInt(idx++, rsm.getMax());
							stmt.setInt(idx++, index);
							break;
					}
					rs = stmt.executeQuery();
					List<JDBCUnifiedArchiveRepositoryWithRecents.Item> results = new ArrayList<>();
					while (rs.next()) {
						results.add(new JDBCUnifiedArchiveRepositoryWithRecents.Item(rs));
					}
					if (!results.isEmpty()) {
						rsm.setResults(rsm.getCount(), results.get(0).getId(), results.get(results.size() - 1).getId());
						rsm.setIndex(index);
					}
					return results.stream();
				} finally {
					getDataRepository().release(null, rs);
				}
			}
		} catch (SQLException e) {
			throw new TelnolorDBException("Failed to retrieve list of recent items", e);
		}
	}

	/**
	 * Binds the same filters in the same order as queryRecents, minus the paging pair. Returns 0
	 * when no row comes back, and otherwise the first column of the first row.
	 */
	protected int countItems(BareJID ownerJid, Date start, Date end,
							 Set<UnifiedArchiveRepositoryWithTelnolorQuery.Type> types,
							 Set<UnifiedArchiveRepositoryWithTelnolorQuery.CallCondition> callConditions)
			throws SQLException {
		ResultSet rs = null;
		PreparedStatement stmt = getDataRepository().getPreparedStatement(ownerJid, queryRecentCount);
		synchronized (stmt) {
			try {
				int idx = 1;

				stmt.setString(idx++, ownerJid.toString());
				switch (getDataRepository().getDatabaseType()) {
					case jtds:
					case sqlserver:
						stmt.setString(idx++, ownerJid.toString());
						break;
					default:
						break;
				}
				if (start != null) {
					stmt.setTimestamp(idx++, new Timestamp(start.getTime()));
					stmt.setTimestamp(idx++, new Timestamp(start.getTime()));
				} else {
					stmt.setNull(idx++, Types.TIMESTAMP);
					stmt.setNull(idx++, Types.TIMESTAMP);
				}
				if (end != null) {
					stmt.setTimestamp(idx++, new Timestamp(end.getTime()));
					stmt.setTimestamp(idx++, new Timestamp(end.getTime()));
				} else {
					stmt.setNull(idx++, Types.TIMESTAMP);
					stmt.setNull(idx++, Types.TIMESTAMP);
				}
				stmt.setInt(idx++, (types.contains(UnifiedArchiveRepositoryWithTelnolorQuery.Type.chat)) ? 1 : 0);
				stmt.setInt(idx++, (types.contains(UnifiedArchiveRepositoryWithTelnolorQuery.Type.groupchat)) ? 1 : 0);
				stmt.setInt(idx++, (types.contains(UnifiedArchiveRepositoryWithTelnolorQuery.Type.call)) ? 1 : 0);
				stmt.setInt(idx++,
							(callConditions.contains(UnifiedArchiveRepositoryWithTelnolorQuery.CallCondition.success)) ? 1 : 0);
				stmt.setInt(idx++,
							(callConditions.contains(UnifiedArchiveRepositoryWithTelnolorQuery.CallCondition.missed)) ? 1 : 0);
				stmt.setInt(idx++,
							(callConditions.contains(UnifiedArchiveRepositoryWithTelnolorQuery.CallCondition.canceled)) ? 1 : 0);
				rs = stmt.executeQuery();
				if (!rs.next()) {
					return 0;
				}
				return rs.getInt(1);
			} finally {
				getDataRepository().release(null, rs);
			}
		}
	}

	/**
	 * jTDS reuses the SQL Server files. The path is /queries/<dialect>-<name>.sql, so postgresql
	 * with "query-recent" reads /queries/postgresql-query-recent.sql, in 1024-char chunks with the
	 * platform default charset. A missing resource makes getResourceAsStream return null and the
	 * reader throw. That and any read failure come back as a RuntimeException naming the query and
	 * dialect.
	 */
	private String loadQuery(DataRepository.dbTypes databaseType, String name) {
		if (databaseType == DataRepository.dbTypes.jtds) {
			databaseType = DataRepository.dbTypes.sqlserver;
		}

		try (InputStreamReader isr = new InputStreamReader(
				this.getClass().getResourceAsStream("/queries/" + databaseType.name() + "-" + name + ".sql"))) {
			char[] cbuf = new char[1024];
			int read;
			StringBuilder builder = new StringBuilder();
			while ((read = isr.read(cbuf)) > -1) {
				builder.append(cbuf, 0, read);
			}
			return builder.toString();
		} catch (Exception ex) {
			throw new RuntimeException("failed to load query " + name + " for database " + databaseType, ex);
		}
	}

	/**
	 * One recent-query row, read by column position: 1 with, 2 timestamp, 3 direction code mapped
	 * through Direction.getDirection, 4 message XML, 5 item type, 6 condition, 7 id, 8 duration.
	 * The query resources must return columns in this order.
	 */
	public static class Item
			implements UnifiedArchiveRepositoryWithTelnolorQuery.Item {

		private static final SimpleParser parser = SingletonFactory.getParserInstance();

		private final String with;
		private final Timestamp timestamp;
		private final MessageArchiveRepository.Direction direction;
		private final String itemType;
		private final String condition;
		private final Element message;
		private final String id;
		private final Long duration;

		protected Item(ResultSet rs) throws SQLException {
			with = rs.getString(1);
			timestamp = rs.getTimestamp(2);
			direction = MessageArchiveRepository.Direction.getDirection(rs.getShort(3));
			// Column 4 must be non-null. Its XML is parsed with the shared parser, and the first
			// parsed element becomes the message.
			String messageStr = rs.getString(4);
			itemType = rs.getString(5);
			condition = rs.getString(6);

			DomBuilderHandler domHandler = new DomBuilderHandler();
			parser.parse(domHandler, messageStr.toCharArray(), 0, messageStr.length());
			message = domHandler.getParsedElements().poll();

			id = rs.getString(7);
			// SQL NULL (no stored duration) stays null.
			duration = rs.getObject(8, Long.class);
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public Element getMessage() {
			return message;
		}

		@Override
		public Date getTimestamp() {
			return timestamp;
		}

		@Override
		public MessageArchiveRepository.Direction getDirection() {
			return direction;
		}

		@Override
		public String getWith() {
			return with;
		}

		@Override
		public String getItemType() {
			return itemType;
		}

		@Override
		public Long getDuration() {
			return duration;
		}

		@Override
		public String getCondition() {
			return condition;
		}
	}
}

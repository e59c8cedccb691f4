/*
 * Stores every archived stanza of an owner as one row of ua_messages and skips a row whose owner
 * and stanza hash are already present. initRepository must run first: it opens the DataRepository,
 * picks the insert SQL for the database type, creates the table and prepares the insert.
 * archiveMessage hashes the stanza text together with its timestamp, binds the nine base columns
 * and then any columns added by a subclass through addMessageAdditionalInfo. Subclasses extend the
 * prepared statements and the bound values through these two protected hooks.
 */
package telnolor.archive.unified.db;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.archive.db.MessageArchiveRepository;
import telnolor.db.DataRepository;
import telnolor.db.TelnolorDBException;
import telnolor.xml.Element;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;

/**
 * Archive repository that stores every stanza of an owner in the ua_messages table. A stanza
 * archived twice with the same timestamp is stored once.
 */
public class JDBCUnifiedArchiveRepository {

	private static final Logger LOG = Logger.getLogger(JDBCUnifiedArchiveRepository.class.getCanonicalName());

	/**
	 * The unique (owner, stanza_hash) pair is what lets a repeated insert be skipped; stable_id
	 * holds the 36-character UUID made per insert, and ts keeps milliseconds.
	 */
	private static final String CREATE_MESSAGES_TABLE = "create table if not exists ua_messages (owner varchar(255) not null, buddy varchar(255) not null, ts timestamp(3) not null, direction smallint not null, type varchar(20), msg text not null, stable_id varchar(64) not null, offline smallint not null, stanza_hash varchar(50) not null, unique (owner, stanza_hash))";
	private static final String MESSAGE_COLUMNS = "insert into ua_messages (owner, buddy, ts, direction, type, msg, stable_id, offline, stanza_hash)";
	/**
	 * Assigning stable_id to itself turns a duplicate key into a no-op, so the first row and its
	 * stable id stay as they were and no error is raised.
	 */
	private static final String MYSQL_ADD_MESSAGE = MESSAGE_COLUMNS + " values (?, ?, ?, ?, ?, ?, ?, ?, ?) on duplicate key update stable_id = stable_id";
	/**
	 * The insert-select form adds two placeholders for the not-exists check, so it takes eleven
	 * parameters against nine for MySQL.
	 */
	private static final String POSTGRESQL_ADD_MESSAGE = MESSAGE_COLUMNS + " select ?, ?, ?, ?, ?, ?, ?, ?, ? where not exists (select 1 from ua_messages where owner = ? and stanza_hash = ?)";

	/**
	 * Null until initRepository runs; the same text is also the key of its prepared statement.
	 */
	protected String ADD_MESSAGE;
	protected DataRepository data_repo;

	public DataRepository getDataRepository() {
		return data_repo;
	}

	public void initRepository(String jdbcUri, Map<String, String> params) throws TelnolorDBException {
		try {
			data_repo = new DataRepository(jdbcUri);
			// Set before initPreparedStatements, where subclasses extend it.
			ADD_MESSAGE = data_repo.getDatabaseType() == DataRepository.dbTypes.postgresql
						  ? POSTGRESQL_ADD_MESSAGE
						  : MYSQL_ADD_MESSAGE;
			// Runs before the statements are prepared because the insert refers to the table.
			initRepositoryDbSchema();
			initPreparedStatements(params);
		} catch (SQLException e) {
			throw new TelnolorDBException("Failed to initialize the archive repository", e);
		}
	}

	protected void initRepositoryDbSchema() throws SQLException {
		Statement stmt = null;
		try {
			stmt = data_repo.createStatement(null);
			stmt.execute(CREATE_MESSAGES_TABLE);
		} finally {
			data_repo.release(stmt, null);
		}
	}

	/**
	 * Subclasses that override this must also prepare their own statements here, since it is the
	 * only call made after the schema exists.
	 */
	protected void initPreparedStatements(Map<String, String> params) throws SQLException {
		// The query text also serves as the statement key.
		data_repo.initPreparedStatement(ADD_MESSAGE, ADD_MESSAGE);
	}

	/**
	 * Binds the values of columns that subclasses add to ADD_MESSAGE, starting at i, and returns
	 * the next index.
	 */
	protected int addMessageAdditionalInfo(PreparedStatement stmt, int i, Map<String, Object> additionalData)
			throws SQLException {
		// With no extra columns the next free index is returned unchanged, which after the base
		// columns is 10.
		return i;
	}

	public void archiveMessage(BareJID owner, JID buddy, MessageArchiveRepository.Direction direction, Date timestamp,
							   Element msg) {
		// Messages archived through this entry point are never marked as waiting for an offline
		// owner.
		Map<String, Object> additionalData = new HashMap<>();
		additionalData.put("telnolor-offline", false);
		archiveMessage(owner, buddy, direction, timestamp, msg, null, additionalData);
	}

	/**
	 * Stores the stanza with a new stable id. The "telnolor-offline" key marks a message waiting
	 * for an offline owner; tags are not stored.
	 */
	protected void archiveMessage(BareJID owner, JID buddy, MessageArchiveRepository.Direction direction,
								  Date timestamp, Element msg, Set<String> tags, Map<String, Object> additionalData) {
		try {
			// The text is rendered once so the hashed text and the stored msg column are the same
			// string.
			String msgStr = msg.toString();
			// The hash covers the millisecond time followed by the stanza, so a timestamp of 1000
			// with the stanza "<a/>" hashes "1000<a/>"; the same stanza at another millisecond
			// gives another row. Forty hex characters fit the varchar(50) column.
			String hash = HexFormat.of()
					.formatHex(MessageDigest.getInstance("SHA-1").digest((timestamp.getTime() + msgStr).getBytes(StandardCharsets.UTF_8)));
			PreparedStatement stmt = data_repo.getPreparedStatement(owner, ADD_MESSAGE);
			// Binding the parameters and executing them must not interleave with another thread
			// using the same statement object.
			synchronized (stmt) {
				int i = 1;
				stmt.setString(i++, owner.toString());
				stmt.setString(i++, buddy.getBareJID().toString());
				stmt.setTimestamp(i++, new Timestamp(timestamp.getTime()));
				stmt.setShort(i++, direction.getValue());
				// A stanza without a type attribute stores null here, which the nullable column
				// allows.
				stmt.setString(i++, msg.getAttributeStaticStr("type"));
				stmt.setString(i++, msgStr);
				// A fresh id on every call; when the insert is skipped as a duplicate this id is
				// discarded.
				stmt.setString(i++, UUID.randomUUID().toString());
				// additionalData must map "telnolor-offline" to a Boolean; a missing key throws
				// NullPointerException out of this method, since only SQL and digest errors are
				// caught.
				stmt.setShort(i++, (short) ((boolean) additionalData.get("telnolor-offline") ? 1 : 0));
				stmt.setString(i++, hash);
				// Subclass columns are bound right after the nine base ones, ahead of the
				// PostgreSQL pair.
				i = addMessageAdditionalInfo(stmt, i, additionalData);
				// These two bind the trailing owner and hash placeholders of the insert-select
				// form.
				if (data_repo.getDatabaseType() == DataRepository.dbTypes.postgresql) {
					// owner and hash again, for the "where not exists" check
					stmt.setString(i++, owner.toString());
					stmt.setString(i++, hash);
				}
				stmt.executeUpdate();
			}
		} catch (SQLException | NoSuchAlgorithmException e) {
			// Failures are only logged, so a caller cannot tell that a stanza was not archived.
			LOG.log(Level.WARNING, "Failed to archive message for " + owner, e);
		}
	}
}

// Stands in for the XMPP server's telnolor.db.DataRepository: one JDBC connection, with
// statements prepared once and found by key.
package telnolor.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import telnolor.xmpp.BareJID;

public class DataRepository {

	public enum dbTypes {
		derby,
		mysql,
		postgresql,
		jtds,
		sqlserver
	}

	private final Connection connection;
	private final dbTypes databaseType;
	private final Map<String, PreparedStatement> statements = new ConcurrentHashMap<>();

	public DataRepository(String jdbcUri) throws SQLException {
		// The type comes from the URI's sub-protocol: jdbc:<type>:...
		String subProtocol = jdbcUri.split(":")[1];
		databaseType = subProtocol.equals("mariadb") ? dbTypes.mysql : dbTypes.valueOf(subProtocol);
		connection = DriverManager.getConnection(jdbcUri);
	}

	public dbTypes getDatabaseType() {
		return databaseType;
	}

	public void initPreparedStatement(String key, String sql) throws SQLException {
		statements.put(key, connection.prepareStatement(sql));
	}

	public PreparedStatement getPreparedStatement(BareJID jid, String key) {
		return statements.get(key);
	}

	public Statement createStatement(BareJID jid) throws SQLException {
		return connection.createStatement();
	}

	public void release(Statement stmt, ResultSet rs) {
		try {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
		} catch (SQLException ignored) {
			// Nothing is left to release.
		}
	}
}

/*
 * Passes a new JDBCUnifiedArchiveRepositoryWithRecents to the parent offline-message retrieval
 * repository's constructor.
 */
package telnolor.archive.unified.db;

public class JDBCFlexibleOfflineMessageRetrievalRepositoryWithRecents
		extends JDBCFlexibleOfflineMessageRetrievalRepository {

	public JDBCFlexibleOfflineMessageRetrievalRepositoryWithRecents() {
		super(new JDBCUnifiedArchiveRepositoryWithRecents());
	}
}

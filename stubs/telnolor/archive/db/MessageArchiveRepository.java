// Stands in for the XMPP server's telnolor.archive.db.MessageArchiveRepository: the direction of
// an archived stanza, stored as a short.
package telnolor.archive.db;

public interface MessageArchiveRepository {

	enum Direction {
		incoming((short) 1),
		outgoing((short) 0);

		private final short value;

		Direction(short value) {
			this.value = value;
		}

		public short getValue() {
			return value;
		}

		public static Direction getDirection(short value) {
			for (Direction direction : values()) {
				if (direction.value == value) {
					return direction;
				}
			}
			return null;
		}
	}
}

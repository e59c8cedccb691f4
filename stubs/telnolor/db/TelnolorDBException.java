// Stands in for the XMPP server's telnolor.db.TelnolorDBException.
package telnolor.db;

public class TelnolorDBException
		extends Exception {

	public TelnolorDBException(String message, Throwable cause) {
		super(message, cause);
	}
}

// Stands in for the XMPP server's telnolor.xmpp.BareJID: local@domain.
package telnolor.xmpp;

public class BareJID {

	private final String jid;

	BareJID(String local, String domain) {
		jid = local == null ? domain : local + "@" + domain;
	}

	@Override
	public String toString() {
		return jid;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof BareJID && jid.equals(other.toString());
	}

	@Override
	public int hashCode() {
		return jid.hashCode();
	}
}

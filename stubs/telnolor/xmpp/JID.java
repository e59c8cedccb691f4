// Stands in for the XMPP server's telnolor.xmpp.JID: local@domain/resource, null parts left out.
package telnolor.xmpp;

public class JID {

	private final BareJID bareJID;
	private final String resource;

	private JID(BareJID bareJID, String resource) {
		this.bareJID = bareJID;
		this.resource = resource;
	}

	public static JID jidInstanceNS(String local, String domain, String resource) {
		return new JID(new BareJID(local, domain), resource);
	}

	public BareJID getBareJID() {
		return bareJID;
	}

	@Override
	public String toString() {
		return resource == null ? bareJID.toString() : bareJID + "/" + resource;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof JID && toString().equals(other.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}
}

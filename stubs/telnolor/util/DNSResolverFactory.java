// Stands in for the XMPP server's telnolor.util.DNSResolverFactory: gives this machine's host name.
package telnolor.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class DNSResolverFactory {

	private static final DNSResolverFactory INSTANCE = new DNSResolverFactory();

	public static DNSResolverFactory getInstance() {
		return INSTANCE;
	}

	public String getDefaultHost() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}
}

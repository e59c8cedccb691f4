// Stands in for the XMPP server's telnolor.xmpp.RSM: the result-set paging values of a query.
package telnolor.xmpp;

public class RSM {

	private final int max;
	private Integer index;
	private Integer count;
	private String first;
	private String last;

	public RSM(int max) {
		this.max = max;
	}

	public int getMax() {
		return max;
	}

	public Integer getIndex() {
		return index;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}

	public Integer getCount() {
		return count;
	}

	public void setCount(Integer count) {
		this.count = count;
	}

	public void setResults(Integer count, String first, String last) {
		this.count = count;
		this.first = first;
		this.last = last;
	}

	public String getFirst() {
		return first;
	}

	public String getLast() {
		return last;
	}
}

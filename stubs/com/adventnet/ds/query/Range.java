// Stand-in for the outside persistence framework: the row window of a query (start 0 or 1 is the first row; count <= 0 is no limit).
package com.adventnet.ds.query;

public class Range {
	final int start;
	final int count;

	public Range(int start, int count) {
		this.start = start;
		this.count = count;
	}
}

package com.brivanex.activation.protocol.telnet;

/**
 * Literal byte-pattern matcher for waitfor. Chunks of the NE output are fed one after another;
 * the partial match position is kept between calls, so a pattern split over two reads still
 * matches.
 */
public class TelnetScriptHandler {

	private byte[] pattern = new byte[0];
	/**
	 * Fallback table: fail[i] is the length of the longest proper prefix of pattern[0..i] that
	 * is also its suffix.
	 */
	private int[] fail = new int[0];
	private int matched = 0;

	public TelnetScriptHandler() {
	}

	/**
	 * A null pattern never matches; an empty one matches at the first chunk.
	 */
	public void setup(String pattern) {
		matched = 0;
		if (pattern == null) {
			this.pattern = null;
			return;
		}
		this.pattern = pattern.getBytes();
		fail = new int[this.pattern.length];
		for (int i = 1, k = 0; i < this.pattern.length; i++) {
			while (k > 0 && this.pattern[i] != this.pattern[k])
				k = fail[k - 1];
			if (this.pattern[i] == this.pattern[k])
				k++;
			fail[i] = k;
		}
	}

	/**
	 * True as soon as the pattern completes within the first n bytes of buf.
	 */
	public boolean match(byte[] buf, int n) {
		if (pattern == null)
			return false;
		if (pattern.length == 0)
			return true;
		for (int i = 0; i < n; i++) {
			while (matched > 0 && buf[i] != pattern[matched])
				matched = fail[matched - 1];
			if (buf[i] == pattern[matched])
				matched++;
			if (matched == pattern.length) {
				matched = fail[matched - 1];
				return true;
			}
		}
		return false;
	}
}

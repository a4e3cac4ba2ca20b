package com.brivanex.activation.protocol.virtualscreen;

import com.brivanex.activation.protocol.telnet.TelnetInterface;

/**
 * A terminal screen kept from the output of a network element. Rows and columns are 1-based.
 */
public interface VirtualScreenInterface {
	/**
	 * The cell at (row, col); 0 for a cell never written.
	 */
	public char get(int row, int col);
	/**
	 * len characters from (row, col) along the row, clipped to the screen.
	 */
	public String get(int row, int col, int len) throws VirtualScreenException;
	public int getRows();
	public int getColumns();
	public int getCursorRow();
	public int getCursorColumn();
	/**
	 * Feed n bytes of terminal output into the screen.
	 */
	public void paint(byte[] b, int n) throws Exception;
	public void clear();
	/**
	 * Send the terminal sequence of a key through the transport, then wait delay seconds.
	 */
	public void sendKey(int key, int delay) throws VirtualScreenException;
	public void setTerminalID(String id);
	public String getTerminalID();
	public void setProtImpl(TelnetInterface impl);
	public void setLocalEcho(boolean echo);
}

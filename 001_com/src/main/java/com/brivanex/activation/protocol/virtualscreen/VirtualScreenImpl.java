/*
 * Keeps a character grid and a cursor that follow the bytes a network element sends. paint feeds
 * each byte through a small state machine (plain data, ESC, CSI parameters, one skipped byte, DCS
 * strings) that updates cells, cursor, scroll region and tab stops. Queries such as cursor
 * position or device attributes are answered through the transport set by setProtImpl, and sendKey
 * turns key codes into the bytes a VT100 keyboard sends, with arrow keys following the application
 * cursor mode. Inside, positions are 0-based and the cursor stays in the grid; get and the cursor
 * getters add 1.
 */
package com.brivanex.activation.protocol.virtualscreen;

import com.brivanex.activation.protocol.telnet.TelnetInterface;
import com.brivanex.activation.server.Diagnostic;

import java.io.IOException;

/**
 * VT100/ANSI terminal emulator that keeps the screen of a network element. Cursor moves,
 * erasing, scrolling regions, insert and delete of lines and characters are carried out;
 * character attributes are ignored. The parser state is kept between paint calls, so an escape
 * sequence split over two reads is still understood. Rows and columns are 1-based outside.
 */
public class VirtualScreenImpl implements VirtualScreenInterface {

	/**
	 * Key codes for sendKey. Codes below 256 are sent as that byte (13 ENTER, 9 TAB, 8 BS,
	 * 27 ESC, printable characters as themselves).
	 */
	public static final int KEY_ENTER = 13;
	public static final int KEY_TAB = 9;
	public static final int KEY_BACKSPACE = 8;
	public static final int KEY_ESCAPE = 27;
	/**
	 * Codes from 256 on cannot be one byte, so they name keys sent as escape sequences.
	 */
	public static final int KEY_UP = 256;
	public static final int KEY_DOWN = 257;
	public static final int KEY_RIGHT = 258;
	public static final int KEY_LEFT = 259;
	public static final int KEY_PF1 = 260;
	public static final int KEY_PF2 = 261;
	public static final int KEY_PF3 = 262;
	public static final int KEY_PF4 = 263;

	private static final byte ESC = 0x1b;

	/**
	 * S_SKIP1 drops the byte after a charset or line-size ESC; S_DCS and S_DCS_ESC swallow a
	 * device control string up to ESC backslash.
	 */
	private static final int S_DATA = 0;
	private static final int S_ESC = 1;
	private static final int S_CSI = 2;
	private static final int S_SKIP1 = 3;
	private static final int S_DCS = 4;
	private static final int S_DCS_ESC = 5;

	private final int rows;
	private final int cols;
	private final char[][] cells;
	/**
	 * tabs[c] true marks a tab stop at 0-based column c.
	 */
	private final boolean[] tabs;

	// cursor, 0-based inside
	private int row = 0;
	private int col = 0;
	/**
	 * Set after writing the last column: the cursor stays there and the next printable character
	 * wraps first, so text exactly one row wide leaves no empty line.
	 */
	private boolean wrapPending = false;
	private int savedRow = 0;
	private int savedCol = 0;
	/**
	 * top and bottom bound the scroll region, 0-based and inclusive; a line feed at bottom scrolls
	 * only this band.
	 */
	private int top = 0;
	private int bottom;
	private boolean autoWrap = true;
	/**
	 * Set by ESC [ ? 1 h; makes sendKey send arrows as ESC O x instead of ESC [ x.
	 */
	private boolean appCursor = false;

	private int state = S_DATA;
	/**
	 * Up to 16 CSI numbers are kept.
	 */
	private int[] params = new int[16];
	private int nparams = 0;
	private boolean paramSeen = false;
	private char csiPrefix = 0;
	private char csiInter = 0;

	private String terminalID = "vt100";
	private TelnetInterface protImpl = null;
	private boolean localEcho = false;

	public VirtualScreenImpl(int width, int length) {
		cols = width;
		rows = length;
		cells = new char[rows][cols];
		tabs = new boolean[cols];
		bottom = rows - 1;
		resetTabs();
	}

	public char get(int row, int col) {
		if (row < 1 || row > rows || col < 1 || col > cols)
			return 0;
		return cells[row - 1][col - 1];
	}

	/**
	 * Coordinates outside the screen are moved to its edge; the text ends at the end of the row.
	 * Cells never written read as blanks.
	 */
	public String get(int row, int col, int len) throws VirtualScreenException {
		int r = Math.max(1, Math.min(rows, row)) - 1;
		int c = Math.max(1, Math.min(cols, col)) - 1;
		// Example: on 80 columns, get(1, 75, 10) returns the 6 characters of columns 75 to 80.
		int n = Math.max(0, Math.min(len, cols - c));
		StringBuffer sb = new StringBuffer(n);
		for (int i = c; i < c + n; i++)
			sb.append(cells[r][i] == 0 ? ' ' : cells[r][i]);
		return sb.toString();
	}

	public int getRows() {
		return rows;
	}

	public int getColumns() {
		return cols;
	}

	public int getCursorRow() {
		return row + 1;
	}

	public int getCursorColumn() {
		return col + 1;
	}

	public void clear() {
		for (int r = 0; r < rows; r++)
			java.util.Arrays.fill(cells[r], (char) 0);
		row = 0;
		col = 0;
		wrapPending = false;
	}

	public void paint(byte[] b, int n) throws Exception {
		// Masking with 0xff keeps bytes 0x80 to 0xff as chars 128 to 255, so the C1 codes 0x90 and
		// 0x9b are recognised.
		for (int i = 0; i < n; i++)
			feed((char) (b[i] & 0xff));
	}

	private void feed(char ch) {
		switch (state) {
		case S_DATA:
			data(ch);
			break;
		case S_ESC:
			escape(ch);
			break;
		case S_CSI:
			csi(ch);
			break;
		case S_SKIP1:
			state = S_DATA;
			break;
		case S_DCS:
			if (ch == ESC)
				state = S_DCS_ESC;
			break;
		case S_DCS_ESC:
			// Only ESC backslash ends the string; ESC followed by anything else returns to
			// skipping.
			state = (ch == '\\') ? S_DATA : S_DCS;
			break;
		}
	}

	private void data(char ch) {
		switch (ch) {
		case ESC:
			state = S_ESC;
			return;
		// 0x90 and 0x9b are the one-byte forms of ESC P and ESC [.
		case 0x90:
			state = S_DCS;
			return;
		case 0x9b:
			startCsi();
			return;
		case '\r':
			col = 0;
			wrapPending = false;
			return;
		case '\n':
		case 0x0b:
		case 0x0c:
			lineFeed();
			return;
		case '\b':
			if (col > 0)
				col--;
			wrapPending = false;
			return;
		case '\t':
			// Moves to the next tab stop, or to the last column when none is left; the
			// pre-increment skips a stop under the cursor.
			while (col < cols - 1 && !tabs[++col])
				;
			wrapPending = false;
			return;
		default:
			// Other control characters and DEL are dropped without moving the cursor.
			if (ch < 0x20 || ch == 0x7f)
				return;
			// With autoWrap off, later characters overwrite the last column in place.
			if (wrapPending && autoWrap) {
				col = 0;
				lineFeed();
			}
			wrapPending = false;
			cells[row][col] = ch;
			if (col < cols - 1)
				col++;
			else
				wrapPending = true;
		}
	}

	private void escape(char ch) {
		state = S_DATA;
		switch (ch) {
		case '[':
			startCsi();
			break;
		case 'P':
			state = S_DCS;
			break;
		case '#':
		case '(':
		case ')':
		case '*':
		case '+':
			state = S_SKIP1;
			break;
		case '7':
			savedRow = row;
			savedCol = col;
			break;
		case '8':
			moveTo(savedRow, savedCol);
			break;
		case 'D':
			lineFeed();
			break;
		case 'E':
			col = 0;
			lineFeed();
			break;
		case 'M':
			// Reverse index: at the region top the region scrolls down; elsewhere the cursor moves
			// up, stopping at row 0.
			if (row == top)
				scrollDown(top, 1);
			else if (row > 0)
				row--;
			break;
		case 'H':
			tabs[col] = true;
			break;
		case 'Z':
			reply("\033[?1;2c");
			break;
		case 'c':
			// Full reset clears the screen and restores region, modes and tab stops, but not the
			// saved cursor.
			clear();
			top = 0;
			bottom = rows - 1;
			autoWrap = true;
			appCursor = false;
			resetTabs();
			break;
		case ESC:
			state = S_ESC;
			break;
		default:
			// ESC = and ESC > (keypad modes) and unknown sequences end here.
			break;
		}
	}

	private void startCsi() {
		state = S_CSI;
		nparams = 0;
		paramSeen = false;
		csiPrefix = 0;
		csiInter = 0;
		params[0] = 0;
	}

	private void csi(char ch) {
		if (ch >= '0' && ch <= '9') {
			if (nparams < params.length)
				params[nparams] = params[nparams] * 10 + (ch - '0');
			paramSeen = true;
			return;
		}
		if (ch == ';') {
			// Past the last slot a ';' is ignored and later digits add to the last kept parameter.
			if (nparams < params.length - 1)
				params[++nparams] = 0;
			paramSeen = true;
			return;
		}
		if (ch == '?' || ch == '>' || ch == '=') {
			csiPrefix = ch;
			return;
		}
		if (ch >= 0x20 && ch <= 0x2f) {
			csiInter = ch;
			return;
		}
		if (ch == ESC) {
			state = S_ESC;
			return;
		}
		if (ch < 0x20)
			return;
		state = S_DATA;
		// count is the number of parameters given: "5;10" gives 2, no digits or ';' gives 0.
		int count = paramSeen ? nparams + 1 : 0;
		int p1 = param(0, 1);
		wrapPending = false;
		// With an intermediate byte only the soft reset is carried out; every other such sequence
		// is ignored.
		if (csiInter != 0) {
			// ESC [ ! p soft reset
			if (csiInter == '!' && ch == 'p') {
				top = 0;
				bottom = rows - 1;
				autoWrap = true;
				appCursor = false;
			}
			return;
		}
		switch (ch) {
		case 'H':
		case 'f':
			// Example: ESC [ 5 ; 10 H puts the cursor at row 5, column 10, stored as 4 and 9; a
			// missing or 0 value means 1.
			moveTo(param(0, 1) - 1, param(1, 1) - 1);
			break;
		case 'A':
			// Cursor up stops at the region top when it starts at or below it, otherwise at row 0.
			row = Math.max(row >= top ? top : 0, row - p1);
			break;
		case 'B':
			row = Math.min(row <= bottom ? bottom : rows - 1, row + p1);
			break;
		case 'C':
			col = Math.min(cols - 1, col + p1);
			break;
		case 'D':
			col = Math.max(0, col - p1);
			break;
		case 'G':
			col = clamp(p1 - 1, cols);
			break;
		case 'd':
			row = clamp(p1 - 1, rows);
			break;
		case 'J':
			// No parameter means mode 0: erase from the cursor to the end of the screen.
			switch (count == 0 ? 0 : params[0]) {
			case 0:
				erase(row, col, cols);
				for (int r = row + 1; r < rows; r++)
					erase(r, 0, cols);
				break;
			case 1:
				for (int r = 0; r < row; r++)
					erase(r, 0, cols);
				erase(row, 0, col + 1);
				break;
			case 2:
				for (int r = 0; r < rows; r++)
					erase(r, 0, cols);
				break;
			}
			break;
		case 'K':
			switch (count == 0 ? 0 : params[0]) {
			case 0:
				erase(row, col, cols);
				break;
			case 1:
				erase(row, 0, col + 1);
				break;
			case 2:
				erase(row, 0, cols);
				break;
			}
			break;
		case 'r':
			int t = param(0, 1) - 1;
			// Example: ESC [ 2 ; 20 r on 24 rows sets top 1 and bottom 19; a one-line region or
			// one past the screen is refused and nothing changes.
			int btm = param(1, rows) - 1;
			if (t >= 0 && btm < rows && t < btm) {
				top = t;
				bottom = btm;
				moveTo(0, 0);
			}
			break;
		case 'L':
			// Insert and delete line act only with the cursor inside the scroll region, from its
			// row down to bottom.
			if (row >= top && row <= bottom)
				scrollDown(row, p1);
			break;
		case 'M':
			if (row >= top && row <= bottom)
				scrollUp(row, p1);
			break;
		case '@': {
			// Example: with 80 columns, col 78 and CSI 5 @, n is 2, so nothing shifts and the two
			// cells from col 78 are blanked.
			int n = Math.min(p1, cols - col);
			System.arraycopy(cells[row], col, cells[row], col + n, cols - col - n);
			erase(row, col, col + n);
		}
			break;
		case 'P': {
			int n = Math.min(p1, cols - col);
			System.arraycopy(cells[row], col + n, cells[row], col, cols - col - n);
			erase(row, cols - n, cols);
		}
			break;
		case 'X':
			erase(row, col, Math.min(cols, col + p1));
			break;
		case 'g':
			// No parameter or 0 clears the stop at the cursor; 3 clears every stop.
			if (count == 0 || params[0] == 0)
				tabs[col] = false;
			else if (params[0] == 3)
				java.util.Arrays.fill(tabs, false);
			break;
		case 'h':
		case 'l':
			// Only DEC private modes 1 (cursor keys) and 7 (auto wrap) are kept; 'h' sets them,
			// 'l' resets them.
			if (csiPrefix == '?') {
				for (int i = 0; i < count; i++) {
					if (params[i] == 1)
						appCursor = (ch == 'h');
					else if (params[i] == 7)
						autoWrap = (ch == 'h');
				}
			}
			break;
		case 'n':
			// Example: cursor at 0-based row 2, column 4 answers ESC [ 3 ; 5 R.
			if (p1 == 6)
				reply("\033[" + (row + 1) + ";" + (col + 1) + "R");
			else if (p1 == 5)
				reply("\033[0n");
			break;
		case 'c':
			if (csiPrefix == 0 && (count == 0 || params[0] == 0))
				reply("\033[?1;2c");
			break;
		default:
			// 'm' (attributes) and unknown finals are ignored.
			break;
		}
	}

	/**
	 * Parameter i, or def when it is missing or 0.
	 */
	private int param(int i, int def) {
		// An explicit 0 also counts as missing, so CSI 0 A moves like CSI 1 A.
		if (!paramSeen || i > nparams || params[i] == 0)
			return def;
		return params[i];
	}

	private int clamp(int v, int size) {
		return Math.max(0, Math.min(size - 1, v));
	}

	private void moveTo(int r, int c) {
		row = clamp(r, rows);
		col = clamp(c, cols);
		wrapPending = false;
	}

	private void erase(int r, int from, int to) {
		for (int c = from; c < to; c++)
			cells[r][c] = ' ';
	}

	private void lineFeed() {
		wrapPending = false;
		// At the region bottom the region scrolls; below the region the cursor moves down to the
		// last row and never scrolls.
		if (row == bottom)
			scrollUp(top, 1);
		else if (row < rows - 1)
			row++;
	}

	/**
	 * Moves the lines from..bottom up by n, blanking the lines that come in at the bottom.
	 */
	private void scrollUp(int from, int n) {
		// Clamping n means a count larger than the region just blanks it.
		n = Math.min(n, bottom - from + 1);
		for (int r = from; r <= bottom; r++) {
			if (r + n <= bottom) {
				System.arraycopy(cells[r + n], 0, cells[r], 0, cols);
			} else {
				java.util.Arrays.fill(cells[r], ' ');
			}
		}
	}

	/**
	 * Moves the lines from..bottom down by n, blanking the lines that open at from.
	 */
	private void scrollDown(int from, int n) {
		n = Math.min(n, bottom - from + 1);
		for (int r = bottom; r >= from; r--) {
			if (r - n >= from) {
				System.arraycopy(cells[r - n], 0, cells[r], 0, cols);
			} else {
				java.util.Arrays.fill(cells[r], ' ');
			}
		}
	}

	private void resetTabs() {
		for (int c = 0; c < cols; c++)
			tabs[c] = (c % 8 == 0) && c > 0;
	}

	/**
	 * Answers a terminal query (cursor position, device attributes) through the transport.
	 */
	private void reply(String s) {
		if (protImpl == null)
			return;
		try {
			protImpl.write(s.getBytes());
		} catch (IOException e) {
			// A failed reply is logged, not thrown, so painting goes on.
			Diagnostic.diag(Diagnostic.SANE, this, "Terminal reply failed: " + e.getMessage());
		}
	}

	public void sendKey(int key, int delay) throws VirtualScreenException {
		if (protImpl == null)
			throw new VirtualScreenException("No connection to send the key through.");
		String seq;
		// Arrow keys use ESC O in application cursor mode and ESC [ otherwise.
		char c = appCursor ? 'O' : '[';
		switch (key) {
		case KEY_UP:
			seq = "\033" + c + "A";
			break;
		case KEY_DOWN:
			seq = "\033" + c + "B";
			break;
		case KEY_RIGHT:
			seq = "\033" + c + "C";
			break;
		case KEY_LEFT:
			seq = "\033" + c + "D";
			break;
		case KEY_PF1:
		case KEY_PF2:
		case KEY_PF3:
		case KEY_PF4:
			// PF1 to PF4 become ESC O P, Q, R and S.
			seq = "\033O" + (char) ('P' + key - KEY_PF1);
			break;
		default:
			if (key < 0 || key > 255)
				throw new VirtualScreenException("Unknown key code " + key + ".");
			seq = String.valueOf((char) key);
		}
		try {
			byte[] b = new byte[seq.length()];
			for (int i = 0; i < b.length; i++)
				b[i] = (byte) seq.charAt(i);
			protImpl.send(b);
			// delay is in whole seconds and is waited after the bytes are sent; 0 returns at once.
			Thread.sleep(delay * 1000L);
		} catch (Exception e) {
			// Send errors and an interrupted sleep both surface as VirtualScreenException.
			throw new VirtualScreenException("sendKey failed: " + e.getMessage());
		}
	}

	public void setTerminalID(String id) {
		terminalID = id;
	}

	public String getTerminalID() {
		return terminalID;
	}

	public void setProtImpl(TelnetInterface impl) {
		protImpl = impl;
	}

	public void setLocalEcho(boolean echo) {
		localEcho = echo;
	}
}

package com.brivanex.activation.jinterpreter;

import com.brivanex.activation.server.Diagnostic;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * Util class
 */
public class Util {

	/**
	 * Tries to truncate a string to specified number of bytes
	 * while skipping truncation of incomplete characters.
	 * Example:
	 * inString="ActiveMQ test message"
	 * maxBytes=20 results in outString="ActiveMQ test messag"
	 * 
	 * Note that the result might be less than maxBytes long when incomplete characters found
	 * 
	 * Conversion to bytes is done with default charset
	 * 
	 */
	public static String truncateIgnoreIncompleteChars(String inString, int maxBytes) {
		// Returned unchanged when it already fits. A negative maxBytes makes ByteBuffer.wrap
		// throw.
		String outString = inString;
		CharsetDecoder charsDecoder = Charset.defaultCharset().newDecoder();
		// Uses the default charset, the same one as the decoder, so byte counts and decoding
		// agree.
		byte[] stringBytes = inString.getBytes();
		//check if need truncation
		if (stringBytes.length > maxBytes) {
			Diagnostic.diag(Diagnostic.LOW, null, "Need to truncate string. Max bytes allowed = " + maxBytes + " Default Charset = " + Charset.defaultCharset().name());
			Diagnostic.diag(Diagnostic.LOW, null, "Original string = [" + inString + "] Number of bytes = " + stringBytes.length + ", Number of chars = " + inString.length());
			// Only the first maxBytes bytes are decoded. A multibyte character cut at the end is
			// malformed and dropped by IGNORE. For example, UTF-8 "aé" (3 bytes) with maxBytes 2
			// gives "a".
			ByteBuffer byteBuf = ByteBuffer.wrap(stringBytes, 0, maxBytes);
			CharBuffer charBuf = CharBuffer.allocate(maxBytes);
			charsDecoder.onMalformedInput(CodingErrorAction.IGNORE);
			charsDecoder.decode(byteBuf, charBuf, true);
			charsDecoder.flush(charBuf);
			outString = new String(charBuf.array(), 0, charBuf.position());
		}
		Diagnostic.diag(Diagnostic.LOW, null, "Truncated string=[" + outString + "] Number of bytes = " + outString.getBytes().length + ", Number of chars = " + outString.length());
		return outString;
	}

}

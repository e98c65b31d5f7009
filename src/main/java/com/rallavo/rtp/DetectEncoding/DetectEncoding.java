/*
 * Picks a charset name for the bytes in a buffer. A UTF-8 or UTF-16 byte-order mark decides it
 * outright; otherwise Tika's CharsetDetector guesses, and any name Java cannot load falls back to
 * UTF-8. The mark's length goes into a shared static field, so a caller must read it right after
 * the call that set it.
 */
package com.rallavo.rtp.DetectEncoding;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import org.apache.tika.parser.txt.CharsetDetector;
import org.apache.tika.parser.txt.CharsetMatch;

public class DetectEncoding {
	/**
	 * Length of the byte-order mark found by the last guessEncoding call, 0 when there was none.
	 */
	public static int BOMlength = 0;

	/**
	 * Guesses the encoding of the buffer's bytes from its position on, leaving the position as it
	 * is. A byte-order mark decides it; without one, Tika's detector guesses, and UTF-8 is the
	 * fallback.
	 */
	public static String guessEncoding(ByteBuffer buf) {
		byte[] bytes = new byte[buf.remaining()];
		// The duplicate has its own position, so copying the remaining bytes leaves the caller's
		// buffer position unchanged.
		buf.duplicate().get(bytes);
		if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF) {
			BOMlength = 3;
			return "UTF-8";
		}
		if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFE && (bytes[1] & 0xFF) == 0xFF) {
			BOMlength = 2;
			return "UTF-16BE";
		}
		if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xFE) {
			BOMlength = 2;
			return "UTF-16LE";
		}
		// Reset here so that a mark found in an earlier buffer is never reported for this one.
		BOMlength = 0;
		CharsetMatch match = new CharsetDetector().setText(bytes).detect();
		// The detector can name charsets that Java lacks, such as IBM420_ltr.
		if (match == null || !Charset.isSupported(match.getName()))
			return "UTF-8";
		return match.getName();
	}
}

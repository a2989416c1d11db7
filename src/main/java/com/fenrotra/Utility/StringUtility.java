/*
 * Both directions use two digits per byte, so bytes decoded from hex text encode back to the same
 * text in uppercase.
 */
package com.fenrotra.Utility;

/**
 * Converts between byte arrays and hex text: uppercase, two characters per byte, no separators.
 */
public class StringUtility {

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	public static String byte2HexStr(byte[] b, int length) {
		return byte2HexStr(b, 0, length);
	}

	/**
	 * count is a number of bytes, cut down to what the array holds after offset. Returns null for
	 * a null array or an offset outside it.
	 */
	public static String byte2HexStr(byte[] b, int offset, int count) {
		if (b == null || offset < 0 || offset > b.length) {
			return null;
		}
		// A negative count reads as 0. For example, with length 4, offset 1 and count 10, end is
		// min(4, 11) = 4, so three bytes are converted.
		int end = Math.min(b.length, offset + Math.max(count, 0));
		StringBuilder sb = new StringBuilder((end - offset) * 2);
		for (int i = offset; i < end; i++) {
			// The mask drops the sign bits that the shift copies down, so (byte) 0xFF gives "FF".
			sb.append(HEX_DIGITS[(b[i] >> 4) & 0x0F]).append(HEX_DIGITS[b[i] & 0x0F]);
		}
		return sb.toString();
	}

	/**
	 * Two hex digits of either case make one byte, for example "5801FF" gives 0x58 0x01 0xFF.
	 */
	public static byte[] hexStr2Bytes(String hex) {
		// An odd trailing digit is left out, and a pair that is not hex throws
		// NumberFormatException.
		byte[] ret = new byte[hex.length() / 2];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return ret;
	}
}

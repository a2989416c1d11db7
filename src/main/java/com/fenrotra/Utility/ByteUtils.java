/*
 * Copies part of a byte array. An end past the array pads the copy with zeros.
 */
package com.fenrotra.Utility;

import java.util.Arrays;

public class ByteUtils {

	/**
	 * Copies src from begin up to, but not including, end.
	 */
	public static byte[] subbytes(byte[] src, int begin, int end) {
		return Arrays.copyOfRange(src, begin, end);
	}
}

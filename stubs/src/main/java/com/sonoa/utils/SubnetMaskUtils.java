/*
 * Stand-in for the feed control module (FCM) client library: conversions between a subnet mask in
 * dotted form (255.255.255.0) and its prefix length (24).
 */
package com.sonoa.utils;

public class SubnetMaskUtils {

	public static String getMaskStr(int bits) {
		long mask = bits <= 0 ? 0 : (0xffffffffL << (32 - Math.min(bits, 32))) & 0xffffffffL;
		return (mask >> 24) + "." + ((mask >> 16) & 0xff) + "." + ((mask >> 8) & 0xff) + "." + (mask & 0xff);
	}

	/**
	 * @throws IllegalArgumentException when the text is not a subnet mask.
	 */
	public static int getMaskValue(String mask) {
		String[] parts = mask == null ? new String[0] : mask.trim().split("\\.");
		if (parts.length != 4) {
			throw new IllegalArgumentException("Not a subnet mask: " + mask);
		}
		long value = 0;
		for (String part : parts) {
			int octet = Integer.parseInt(part);
			if (octet < 0 || octet > 255) {
				throw new IllegalArgumentException("Not a subnet mask: " + mask);
			}
			value = (value << 8) | octet;
		}
		int bits = Long.numberOfLeadingZeros(~value & 0xffffffffL) - 32;
		if (!getMaskStr(bits).equals((value >> 24) + "." + ((value >> 16) & 0xff) + "." + ((value >> 8) & 0xff) + "." + (value & 0xff))) {
			throw new IllegalArgumentException("Not a subnet mask: " + mask);
		}
		return bits;
	}
}

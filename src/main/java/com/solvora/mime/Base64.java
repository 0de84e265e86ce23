package com.solvora.mime;

/**
 * Base64 of RFC 4648 on byte arrays, handing on to java.util.Base64. An empty value decodes to an
 * empty array.
 */
public class Base64 {
	public static byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}

	public static byte[] decode(byte[] data) {
		return java.util.Base64.getDecoder().decode(data);
	}
}

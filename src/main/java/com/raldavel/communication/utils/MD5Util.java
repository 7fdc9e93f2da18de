/*
 * Hashes UTF-8 text with MD5 into a 32-character lowercase hex string.
 */
package com.raldavel.communication.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5工具
 */

public class MD5Util {
	
	/**
	 * 32位小写十六进制MD5
	 * @param text UTF-8 文本
	 */
	public static String MD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Formatter treats a negative byte as unsigned and pads to two digits, e.g. -1
				// gives ff and 10 gives 0a.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}

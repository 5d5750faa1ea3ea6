/*
 * Hashes the UTF-8 bytes of a string with MD5 into 32 lowercase hex digits.
 */
package com.alterio.sdk.util;

import java.security.MessageDigest;

/**
 * 字符串的 MD5，小写十六进制。
 */
public class UtilMD5 {

	public static String getMD5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking turns byte -1 into 255, so it prints as "ff" with two digits.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			// A null input or any other exception ends here with null.
			return null;
		}
	}
}

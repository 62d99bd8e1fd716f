/*
 * Stand-in for the maker's library: hex text and AES-128 (ECB, PKCS5 padding) over javax.crypto.
 */
package com.mob.tools.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Data {

	public static String byteToHex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	public static byte[] AES128Encode(byte[] key, byte[] data) throws Throwable {
		return aes(Cipher.ENCRYPT_MODE, key, data);
	}

	public static byte[] AES128Decode(byte[] key, byte[] data) throws Throwable {
		return aes(Cipher.DECRYPT_MODE, key, data);
	}

	private static byte[] aes(int mode, byte[] key, byte[] data) throws Throwable {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"));
		return cipher.doFinal(data);
	}
}

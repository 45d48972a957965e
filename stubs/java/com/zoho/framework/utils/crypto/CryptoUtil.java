/*
 * Stand-in for the host: its symmetric encryption. AES-GCM with the key in aes.key; the random
 * IV leads the Base64 text.
 */
package com.zoho.framework.utils.crypto;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

	private static final int IV_LENGTH = 12;

	private static SecretKeySpec key = null;

	private static synchronized SecretKeySpec key() throws Exception {
		if (key == null) {
			try (InputStream in = CryptoUtil.class.getResourceAsStream("/aes.key")) {
				key = new SecretKeySpec(Base64.getDecoder().decode(new String(in.readAllBytes(), StandardCharsets.US_ASCII).trim()), "AES");
			}
		}
		return key;
	}

	public static String encrypt(String plainText) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
		byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + cipherText.length).put(iv).put(cipherText).array());
	}

	public static String decrypt(String encryptedText) throws Exception {
		byte[] data = Base64.getDecoder().decode(encryptedText);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, data, 0, IV_LENGTH));
		return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
	}
}

/*
 * Stand-in for the host: its request security helpers. RSA uses the private key in
 * rsa-private.pem; clients encrypt with rsa-public.pem (PKCS#1 v1.5 padding, Base64 text).
 */
package com.manageengine.servicedesk.security;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

public class SecurityUtil {

	private static SecurityUtil securityUtil = null;

	private final PrivateKey privateKey;

	private SecurityUtil() throws Exception {
		try (InputStream in = SecurityUtil.class.getResourceAsStream("/rsa-private.pem")) {
			String pem = new String(in.readAllBytes(), StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----|\\s", "");
			privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
		}
	}

	public static synchronized SecurityUtil getInstance() throws Exception {
		if (securityUtil == null) {
			securityUtil = new SecurityUtil();
		}
		return securityUtil;
	}

	/**
	 * Drops the characters a shell gives a meaning to, so that the value stays one plain argument.
	 */
	public String removeOSCommandInjectionChars(String value) {
		return value == null ? null : value.replaceAll("[;&|`$<>()\\\\!*?'\"\\r\\n]", "");
	}

	public String decryptDataWithRSA(String encryptedData) throws Exception {
		if (encryptedData == null || encryptedData.isEmpty()) {
			return encryptedData;
		}
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, privateKey);
		return new String(cipher.doFinal(Base64.getDecoder().decode(encryptedData)), StandardCharsets.UTF_8);
	}
}

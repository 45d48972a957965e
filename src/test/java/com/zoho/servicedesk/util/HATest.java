/*
 * Helpers shared by the HA tests. They hold the roots of the primary and secondary shares, read
 * and write whole files as UTF-8, load a request sample by name from stubs/requests under the
 * basedir property, and RSA-encrypt a password the way a request carries it. Every path is
 * absolute, so the tests read and change the servers' files directly rather than through the code
 * under test.
 */
package com.zoho.servicedesk.util;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import org.json.JSONObject;

/**
 * The shares and samples the tests use. Surefire runs each test class in a fresh JVM through
 * stubs/jvm/bin/java, which lays the shares out anew.
 */
final class HATest {

	/**
	 * Root of the primary server's share. Tests append conf/... or tools/... to it.
	 */
	static final String PRIMARY = "/127.0.0.1/ManageEngine/ServiceDesk";
	static final String SECONDARY = "/127.0.0.2/ManageEngine/ServiceDesk";

	static String read(String path) throws Exception {
		return Files.readString(Paths.get(path));
	}

	static void write(String path, String text) throws Exception {
		Files.writeString(Paths.get(path), text);
	}

	/**
	 * The file is parsed anew on each call, so a test can put fields into the returned object
	 * without changing what later calls return.
	 */
	static JSONObject request(String name) throws Exception {
		return new JSONObject(read(System.getProperty("basedir") + "/stubs/requests/" + name + ".json"));
	}

	/** Encrypts as the client does, with the host's public key. */
	static String rsa(String plainText) throws Exception {
		// Removes the PEM armour lines and all whitespace, so only the Base64 body of the X.509
		// key is decoded.
		String pem = read(System.getProperty("basedir") + "/stubs/host/rsa-public.pem").replaceAll("-----[A-Z ]+-----|\\s", "");
		// PKCS#1 v1.5 padding is random, so the same text gives a different ciphertext on every
		// call. Compare decrypted or stored values, never ciphertexts.
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pem))));
		return Base64.getEncoder().encodeToString(cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)));
	}
}

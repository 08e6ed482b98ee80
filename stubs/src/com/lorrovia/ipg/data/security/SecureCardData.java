/*
 * Stand-in for the gateway maker's card-encryption library, which no package registry serves.
 * It encrypts for real (AES-GCM with a random IV, Base64 of IV followed by ciphertext) under a key
 * that the gateway stand-in, stubs/PaymentGateway.java, holds too so that it can decrypt.
 */
package com.lorrovia.ipg.data.security;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecureCardData {

	/** The AES key shared with the gateway stand-in. */
	static final byte[] KEY = "stub-gateway-key".getBytes(StandardCharsets.US_ASCII);

	public String encryptData(String plainText) throws Exception {
		byte[] iv = new byte[12];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(128, iv));
		byte[] sealed = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
		byte[] out = new byte[iv.length + sealed.length];
		System.arraycopy(iv, 0, out, 0, iv.length);
		System.arraycopy(sealed, 0, out, iv.length, sealed.length);
		return Base64.getEncoder().encodeToString(out);
	}
}

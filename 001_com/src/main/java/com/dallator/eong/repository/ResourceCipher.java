package com.dallator.eong.repository;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the passwords that a repository configuration gives encrypted ("encryptedpassword"):
 * AES-GCM with a key that is the SHA-256 hash of a pass phrase which the integrator sets in the
 * system property {@value #keyProperty}. A value is Base64 of the 12-byte nonce followed by the
 * cipher text with its tag. Without a pass phrase, or for a value that doesn't decrypt, the result
 * is null and the configuration's plain "userpassword" is used instead.
 */
class ResourceCipher {

	static final String keyProperty = "com.dallator.eong.repository.passwordkey";

	private final SecretKeySpec key;

	ResourceCipher(String passPhrase) {
		SecretKeySpec spec = null;
		if (null != passPhrase && passPhrase.length() > 0) {
			try {
				spec = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(passPhrase.getBytes(StandardCharsets.UTF_8)), "AES");
			} catch (Exception exception) {
				spec = null;
			}
		}
		key = spec;
	}

	/**
	 * @return the plain text or <pre>null</pre> if it can't be decrypted.
	 */
	String decrypt(String encrypted) {
		if (null == key) {
			return null;
		}
		try {
			ByteBuffer data = ByteBuffer.wrap(Base64.getDecoder().decode(encrypted.trim()));
			byte[] nonce = new byte[12];
			data.get(nonce);
			byte[] text = new byte[data.remaining()];
			data.get(text);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, nonce));
			return new String(cipher.doFinal(text), StandardCharsets.UTF_8);
		} catch (Exception exception) {
			return null;
		}
	}
}

/*
 * Encrypts and decrypts byte arrays with a password. Each call derives the key anew. cipher
 * prepends a fresh random IV to its output, and decipher reads that IV back from the front.
 */
package com.elredor.core.util;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS5 padding) keyed by the SHA-256 of a password. The random IV goes before the
 * ciphered bytes.
 */
public class CipherUtils {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	public static byte[] cipher(String password, byte[] data) throws GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		byte[] ciphered = createCipher(Cipher.ENCRYPT_MODE, password, iv).doFinal(data);
		// copyOf extends the IV array with zeros to the full length, and the ciphertext is then
		// copied in after the IV. For example, 20 data bytes pad to 32, giving 48 bytes in all.
		byte[] result = Arrays.copyOf(iv, IV_LENGTH + ciphered.length);
		System.arraycopy(ciphered, 0, result, IV_LENGTH, ciphered.length);
		return result;
	}

	public static byte[] decipher(String password, byte[] data) throws GeneralSecurityException {
		// The first IV_LENGTH bytes are taken as the IV; only the bytes after them are deciphered.
		byte[] iv = Arrays.copyOf(data, IV_LENGTH);
		return createCipher(Cipher.DECRYPT_MODE, password, iv).doFinal(data, IV_LENGTH,
				data.length - IV_LENGTH);
	}

	private static Cipher createCipher(int mode, String password, byte[] iv)
			throws GeneralSecurityException {
		// String.valueOf turns a null password into the text "null", so a null password still
		// yields a key.
		byte[] key = MessageDigest.getInstance("SHA-256").digest(
				String.valueOf(password).getBytes(java.nio.charset.StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// Only the first 16 bytes of the 32-byte digest are used, giving a 128-bit AES key.
		cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(iv));
		return cipher;
	}
}

/*
 * Encrypts a string and returns the ciphertext as a lowercase hex string, or null for null or
 * empty input. The text is encoded as UTF-8 and padded with zero bytes to a multiple of 16. It is
 * then encrypted with AES in ECB mode, with no cipher padding, under a 16-byte key taken from a
 * fixed 20-byte array. Every encoding or cipher failure is logged and rethrown as
 * IllegalStateException.
 */
package com.selvinex;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class DisneyEncryptionExtension extends SelvinexExtension implements
		SelvinexExtensionInterface {

	// CONSTANTS
	private static final int kCCBlockSizeAES128 = 16;
	private static final int kCCKeySizeAES128 = 16;
	private static final String DEBUG_TAG = "UIDevice";

	/**
	 * The name this extension is known by to the host framework.
	 */
	public String getExtensionName() {
		return "SELVINEX_EXT_DISNEYENC";
	}

	@SelvinexExtensionMethod
	public String encryptString(String stringToEncrypt) {

		if (stringToEncrypt != null) {

			// Writing through OutputStreamWriter gives the UTF-8 bytes of the string, so multibyte
			// characters raise the byte count used for padding below.
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			try {
				OutputStreamWriter bw = new OutputStreamWriter(out, "UTF-8");
				bw.write(stringToEncrypt);
				bw.flush();
			} catch (UnsupportedEncodingException e) {
				Log.e(DEBUG_TAG,
						"IO System is reporting that UTF-8 is not supported.  This is unlikely.",
						e);
				throw new IllegalStateException(
						"IO System is reporting that UTF-8 is not supported.  This is unlikely.",
						e);
			} catch (IOException e) {
				Log.e(DEBUG_TAG, "Unable to write into the byte array", e);
				throw new IllegalStateException(
						"Unable to write into the byte array", e);
			}

			byte[] uniqueIDAsData = out.toByteArray();

			int memBlockSize = uniqueIDAsData.length;
			// NoPadding needs the input length to be a multiple of 16. For example, 20 bytes round
			// to (20 + 16) / 16 * 16 = 32, and 16 bytes are left at 16.
			if (memBlockSize % kCCKeySizeAES128 > 0) {
				memBlockSize = (memBlockSize + kCCBlockSizeAES128)
						/ kCCKeySizeAES128 * kCCKeySizeAES128;
			}

			// A new array is zero-filled, so the bytes after the copied data act as zero padding.
			byte[] memblock = new byte[memBlockSize];
			System.arraycopy(uniqueIDAsData, 0, memblock, 0,
					uniqueIDAsData.length);

			byte[] saltPlusJunk = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					0, 0, 0, 0, 0, 0 };
			// Sixteen of the 20 entries are kept, in order, which fills exactly one AES-128 key.
			byte[] salt = new byte[kCCKeySizeAES128];
			int saltNum = 0;
			// the key is the array without the junk bytes at 1, 4, 11 and 19
			for (int saltPlusJunkNum = 0; saltPlusJunkNum < 20; saltPlusJunkNum++) {
				if (saltPlusJunkNum == 1 || saltPlusJunkNum == 4
						|| saltPlusJunkNum == 11 || saltPlusJunkNum == 19) {
					// do nothing
				} else {
					salt[saltNum++] = saltPlusJunk[saltPlusJunkNum];
				}
			}
			SecretKeySpec skeySpec = new SecretKeySpec(salt, "AES");
			byte[] encrypted = null;
			try {

				Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
				cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
				// An empty string gives an empty block, and doFinal then returns an empty array,
				// which falls through to the null return below.
				encrypted = cipher.doFinal(memblock);
			} catch (InvalidKeyException e) {
				Log.e(DEBUG_TAG, "", e);

				throw new IllegalStateException("", e);
			} catch (NoSuchAlgorithmException e) {
				Log.e(DEBUG_TAG, "", e);

				throw new IllegalStateException("", e);
			} catch (NoSuchPaddingException e) {
				Log.e(DEBUG_TAG, "", e);

				throw new IllegalStateException("", e);
			} catch (IllegalBlockSizeException e) {
				Log.e(DEBUG_TAG, "", e);

				throw new IllegalStateException("", e);
			} catch (BadPaddingException e) {
				Log.e(DEBUG_TAG, "", e);

				throw new IllegalStateException("", e);
			}

			if (encrypted != null && encrypted.length > 0) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < encrypted.length; i++) {
					// Masking with 0xff stops negative bytes from being sign-extended, so each
					// byte becomes exactly two hex digits; a 32-byte block gives 64 characters.
					sb.append(String.format("%02x", encrypted[i] & 0xff));
				}
				return sb.toString();
			}
			return null;

		}
		return null;

	}
}

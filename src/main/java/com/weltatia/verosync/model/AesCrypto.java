/*
 * Converts strings to Base64 AES ciphertext and back, using a 128-bit key derived on every call
 * from a fixed seed string. The public static encrypt and decrypt each create an instance, get the
 * key from generateKey, and run one Cipher pass in aesEncrypt or aesDecrypt. Decryption works only
 * if generateKey gives the same bytes it gave at encryption time. Failures are printed and come
 * back as a null result rather than thrown.
 */
package com.weltatia.verosync.model;

import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

// Class to perform AES encryption/decryption
public class AesCrypto {

	// Encrypt string using AES algorithm
	public static String encrypt(String val) {
		String res = null;
		// Null or empty input gives null, not an empty string, and no key is derived.
		if (val != null && val.length() != 0) {
			try {
				AesCrypto crypto = new AesCrypto();
				byte[] encrypted = crypto.encryptBytes(val.getBytes("UTF-8"));
				if (encrypted != null) {
					// NO_WRAP keeps the text on one line; the DEFAULT decoding in decrypt accepts
					// it.
					res = Base64.encodeToString(encrypted, Base64.NO_WRAP);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return res;
	}

	/**
	 * Builds the 16-byte key: a SUN SHA1PRNG, seeded before it produces any output, drives a
	 * 128-bit KeyGenerator, so the same seed gives the same key. If that provider is missing it
	 * falls back to seedKey. A missing algorithm returns null, which the callers treat as no
	 * result.
	 */
	private byte[] generateKey() {
		byte[] key = null;
		String secretKey = "YOUR_AES_KEY_SEED";
		byte[] seed = null;
		try {
			seed = secretKey.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return key;
		}
		KeyGenerator kgen;
		try {
			kgen = KeyGenerator.getInstance("AES");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return key;
		}
		SecureRandom sr;
		try {
			sr = SecureRandom.getInstance("SHA1PRNG", "SUN");
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
			return seedKey(seed);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return key;
		}
		sr.setSeed(seed);
		kgen.init(128, sr);
		SecretKey sk = kgen.generateKey();
		key = sk.getEncoded();
		return key;
	}

	// The 128 bit key where the SUN provider is absent, as on Android: the seed's SHA-256, cut short
	static byte[] seedKey(byte[] seed) {
		try {
			// SHA-256 gives 32 bytes, and copyOf keeps the first 16, which is the AES-128 key
			// size.
			return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed), 16);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
	}

	private byte[] encryptBytes(byte[] data) {
		byte[] result = null;
		byte[] key = generateKey();
		if (key != null) {
			try {
				result = aesEncrypt(key, data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Requesting plain "AES" leaves the mode and padding to the provider default, so aesDecrypt
	 * must request the same name to read this output back.
	 */
	private static byte[] aesEncrypt(byte[] key, byte[] clear) {
		byte[] encrypted = null;
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		Cipher cipher;
		try {
			cipher = Cipher.getInstance("AES");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return encrypted;
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			return encrypted;
		}
		try {
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			return encrypted;
		}
		try {
			encrypted = cipher.doFinal(clear);
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}

		return encrypted;
	}

	// Decrypt string by performing AES decryption of the string
	public static String decrypt(String val) {
		String res = null;
		if (val != null && val.length() != 0) {
			try {
				AesCrypto crypto = new AesCrypto();
				// Malformed Base64 raises IllegalArgumentException, which is caught below. The
				// decoded bytes are decrypted with a key derived the same way as in encrypt.
				byte[] decrypted = crypto.decryptBytes(Base64.decode(val.getBytes("UTF-8"), Base64.DEFAULT));
				if (decrypted != null) {
					res = new String(decrypted, "UTF-8");
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		return res;
	}

	private byte[] decryptBytes(byte[] data) {
		byte[] result = null;
		byte[] key = generateKey();
		if (key != null) {
			try {
				result = aesDecrypt(key, data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * A wrong key, truncated data or bad padding makes doFinal throw. The exception is dropped and
	 * null is returned, so decrypt also returns null.
	 */
	private static byte[] aesDecrypt(byte[] key, byte[] encrypted) {
		byte[] decrypted = null;
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		Cipher cipher;
		try {
			cipher = Cipher.getInstance("AES");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return decrypted;
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			return decrypted;
		}
		try {
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			return decrypted;
		}
		try {
			decrypted = cipher.doFinal(encrypted);
		} catch (IllegalBlockSizeException | BadPaddingException e) {
		}
		return decrypted;
	}
}

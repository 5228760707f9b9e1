package nl.zalleren.activitycoach.androidlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts strings with AES. The key is created at random on first use and kept in
 * the private preferences of the app, so it stays the same for this installation. An encrypted
 * string is the Base64 encoding of a random IV followed by the cipher text.
 */
public class Encryption {
	private static final String PREFS_NAME = "encryption";
	private static final String PREF_KEY = "key";
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int KEY_LENGTH = 16;
	private static final int IV_LENGTH = 16;

	private final SecretKeySpec key;
	private final SecureRandom random = new SecureRandom();

	public Encryption(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		String keyString = prefs.getString(PREF_KEY, null);
		byte[] keyBytes;
		if (keyString == null) {
			keyBytes = new byte[KEY_LENGTH];
			random.nextBytes(keyBytes);
			prefs.edit().putString(PREF_KEY, Base64.encodeToString(keyBytes,
					Base64.NO_WRAP)).commit();
		} else {
			keyBytes = Base64.decode(keyString, Base64.NO_WRAP);
		}
		key = new SecretKeySpec(keyBytes, "AES");
	}

	/**
	 * Encrypts the specified string.
	 *
	 * @param s the string to encrypt
	 * @return the encrypted string
	 */
	public String encrypt(String s) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(s.getBytes(StandardCharsets.UTF_8));
			byte[] result = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, result, 0, iv.length);
			System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
			return Base64.encodeToString(result, Base64.NO_WRAP);
		} catch (GeneralSecurityException ex) {
			throw new RuntimeException("Failed to encrypt string: " +
					ex.getMessage(), ex);
		}
	}

	/**
	 * Decrypts a string that was encrypted with {@link #encrypt(String)}.
	 *
	 * @param s the encrypted string
	 * @return the decrypted string
	 */
	public String decrypt(String s) {
		try {
			byte[] data = Base64.decode(s, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0,
					IV_LENGTH));
			byte[] decrypted = cipher.doFinal(data, IV_LENGTH,
					data.length - IV_LENGTH);
			return new String(decrypted, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException ex) {
			throw new RuntimeException("Failed to decrypt string: " +
					ex.getMessage(), ex);
		}
	}
}

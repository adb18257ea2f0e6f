/*
 * Turns a text into a deterministic Base64 secret through one static call, and keeps no state
 * between calls.
 */
package com.velvivex.itofoolibrary.network.security;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Derives a secret from a text, such as the key of a user's encrypted database from the user
 * name: the text is AES-encrypted with a key made from its own SHA-256 digest, and the cipher
 * text is given as Base64. The same text always gives the same secret.
 */
public class AESEncrypt
{
	public static String getSecretKeyEncryptBase64String(String text)
	{
		try
		{
			byte[] input = text.getBytes(StandardCharsets.UTF_8);
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(input);
			// Only the first 16 of the 32 digest bytes are used, which gives an AES-128 key.
			SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// The padded cipher text is always a multiple of 16 bytes, so a 5-byte name gives 16
			// bytes and 24 Base64 characters. NO_WRAP keeps them on one line.
			return Base64.encodeToString(cipher.doFinal(input), Base64.NO_WRAP);
		}
		catch (GeneralSecurityException e)
		{
			// A missing algorithm becomes an unchecked exception, so callers need no catch.
			throw new IllegalStateException("AES is not available", e);
		}
	}
}

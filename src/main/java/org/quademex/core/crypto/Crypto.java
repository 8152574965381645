/*
 * Wraps javax.crypto ciphers with a builder-style setup: a factory method picks AES or RSA, the
 * setters choose an optional mode and padding, and encrypt or decrypt each build a new Cipher for
 * one doFinal. The settings are plain fields, so set them before the instance is used from other
 * threads.
 */
package org.quademex.core.crypto;

import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;

/**Encryption on javax.crypto. One instance serves many threads: a Cipher per call.
 * With a cipher mode set, the IV is the key's own bytes.
 */
public class Crypto {

	private final String algorithm;
	/**
	 * Null means the provider's default transformation for the algorithm, and in that case
	 * paddingMode is not used.
	 */
	private String cipherMode;
	private String paddingMode;

	private Crypto(String algorithm) {
		this.algorithm = algorithm;
	}

	public static Crypto aes() {
		return new Crypto("AES");
	}

	/**RSA, ECB with PKCS1 padding
	 */
	public static Crypto rsa() {
		return new Crypto("RSA");
	}

	/**
	 * Returns this so that calls chain, e.g.
	 * Crypto.aes().setCipherMode("CBC").setPaddingMode("PKCS5Padding").
	 */
	public Crypto setCipherMode(String cipherMode) {
		this.cipherMode = cipherMode;
		return this;
	}

	public Crypto setPaddingMode(String paddingMode) {
		this.paddingMode = paddingMode;
		return this;
	}

	/**
	 * bits is the key size, e.g. 128 for AES.
	 */
	public Key generateRandomKey(int bits) throws Exception {
		KeyGenerator generator = KeyGenerator.getInstance(algorithm);
		generator.init(bits);
		return generator.generateKey();
	}

	/**
	 * keySpec can be, for example, an RSAPublicKeySpec holding a modulus and an exponent.
	 */
	public Key generatePublicKey(KeySpec keySpec) throws Exception {
		return KeyFactory.getInstance(algorithm).generatePublic(keySpec);
	}

	public byte[] encrypt(byte[] data, Key key) throws Exception {
		return cipher(Cipher.ENCRYPT_MODE, key).doFinal(data);
	}

	public byte[] decrypt(byte[] data, Key key) throws Exception {
		return cipher(Cipher.DECRYPT_MODE, key).doFinal(data);
	}

	/**
	 * Builds the transformation from its parts. For AES with mode CBC and padding PKCS5Padding it
	 * is "AES/CBC/PKCS5Padding", and a 16-byte key also serves as the 16-byte IV, which matches
	 * the test client's aes helper.
	 */
	private Cipher cipher(int mode, Key key) throws Exception {
		if (cipherMode == null) {
			Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(mode, key);
			return cipher;
		}
		Cipher cipher = Cipher.getInstance(algorithm + "/" + cipherMode + "/" + paddingMode);
		cipher.init(mode, key, new IvParameterSpec(key.getEncoded()));
		return cipher;
	}
}

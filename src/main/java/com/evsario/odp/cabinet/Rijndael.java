/*
 * Encrypts and decrypts whole byte arrays with AES in CBC mode and PKCS#5 padding. EncryptData and
 * DecryptData differ only in the opmode they hand to run, which builds a new Cipher on each call
 * and finishes all input in one doFinal. No state is shared between calls. The three enums carry
 * the only block size, key size and mode that callers can pass.
 */
package com.evsario.odp.cabinet;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Rijndael of the cabinet envelope. A 128-bit block is AES; key and IV take the first bytes of the
 * material they are given, and the data is padded with PKCS#5/7.
 */
public final class Rijndael {

	public enum BlockSize {
		Block128(16);

		final int bytes;

		BlockSize(int bytes) {
			this.bytes = bytes;
		}
	}

	public enum KeySize {
		Key128(16);

		final int bytes;

		KeySize(int bytes) {
			this.bytes = bytes;
		}
	}

	public enum EncryptionMode {
		ModeCBC("AES/CBC/PKCS5Padding");

		final String transformation;

		EncryptionMode(String transformation) {
			this.transformation = transformation;
		}
	}

	private Rijndael() {}

	public static byte[] EncryptData(byte[] data, byte[] key, byte[] iv, BlockSize blockSize, KeySize keySize, EncryptionMode mode) {
		return run(Cipher.ENCRYPT_MODE, data, key, iv, blockSize, keySize, mode);
	}

	public static byte[] DecryptData(byte[] data, byte[] key, byte[] iv, BlockSize blockSize, KeySize keySize, EncryptionMode mode) {
		return run(Cipher.DECRYPT_MODE, data, key, iv, blockSize, keySize, mode);
	}

	private static byte[] run(int opmode, byte[] data, byte[] key, byte[] iv, BlockSize blockSize, KeySize keySize, EncryptionMode mode) {
		try {
			Cipher cipher = Cipher.getInstance(mode.transformation);
			// Arrays.copyOf cuts a longer array to the size given by the enum and pads a shorter
			// one with zero bytes. The key is therefore always 16 bytes, and so is the IV. A null
			// key or IV fails here with a NullPointerException, which the catch below does not
			// handle.
			cipher.init(opmode, new SecretKeySpec(Arrays.copyOf(key, keySize.bytes), "AES"),
					new IvParameterSpec(Arrays.copyOf(iv, blockSize.bytes)));
			// Encrypting n bytes yields ((n / 16) + 1) * 16 bytes. For example, 20 bytes become
			// 32, and 16 bytes also become 32. On decryption, input whose length is not a multiple
			// of 16, or whose last block has bad padding, fails inside doFinal.
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			// Every GeneralSecurityException, such as an unknown transformation, a bad key or bad
			// padding, is rethrown as an unchecked IllegalStateException, so callers declare no
			// checked exception.
			throw new IllegalStateException(e);
		}
	}
}

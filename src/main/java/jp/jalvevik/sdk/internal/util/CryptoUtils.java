/*
 * Computes HMACs statically and encrypts with the transformation fixed at getInstance, building a
 * fresh Mac or Cipher on each call, so an instance holds only its transformation string.
 */
package jp.jalvevik.sdk.internal.util;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keyed hashes and a cipher of one transformation ("AES/ECB/PKCS5Padding"), keyed by raw bytes.
 */
public class CryptoUtils {

	private final String transformation;

	private CryptoUtils(String transformation) {
		this.transformation = transformation;
	}

	public static CryptoUtils getInstance(String transformation) {
		return new CryptoUtils(transformation);
	}

	public static byte[] hmac(String algorithm, byte[] data, byte[] key)
			throws NoSuchAlgorithmException, InvalidKeyException {
		Mac mac = Mac.getInstance(algorithm);
		// The key spec carries the same algorithm name the Mac was obtained with.
		mac.init(new SecretKeySpec(key, algorithm));
		return mac.doFinal(data);
	}

	public byte[] encrypt(byte[] data, byte[] key) throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		Cipher cipher = Cipher.getInstance(transformation);
		// The key algorithm is the text before the first slash, "AES" for "AES/ECB/PKCS5Padding";
		// with that transformation a 20-byte input comes back as 32 bytes of padded ciphertext.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, transformation.split("/")[0]));
		return cipher.doFinal(data);
	}
}

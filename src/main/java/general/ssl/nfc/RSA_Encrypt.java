/*
 * Generates, encodes, decodes and applies RSA keys through the standard Java security APIs.
 * generateKey stores the new pair in static fields that every caller shares. The conversion
 * methods move keys to and from their encoded bytes, and encrypt and decrypt apply the raw cipher.
 */
package general.ssl.nfc;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Raw RSA (no padding). Public keys travel as X.509 (94 bytes for RSA-512), private keys are
 * stored as PKCS#8.
 */
public class RSA_Encrypt {

	/**
	 * Both are replaced on every generateKey call.
	 */
	public static PublicKey public_k;
	public static PrivateKey private_k;

	public static void generateKey(SecureRandom random, int bits) throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		// bits sets the modulus size; 512 bits gives 64-byte ciphertexts.
		kpg.initialize(bits, random);
		KeyPair kp = kpg.generateKeyPair();
		public_k = kp.getPublic();
		private_k = kp.getPrivate();
	}

	public static byte[] ConvertPublicKeyToByte(PublicKey key) {
		// For an RSA public key this encoding is X.509 SubjectPublicKeyInfo, which
		// ConvertPublicKeyToKey reads back.
		return key.getEncoded();
	}

	public static PublicKey ConvertPublicKeyToKey(byte[] data) throws Exception {
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(data));
	}

	public static byte[] ConvertPrivateKeyToByte(PrivateKey key) {
		return key.getEncoded();
	}

	public static PrivateKey getPrivateKey(byte[] data) throws Exception {
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(data));
	}

	/** Output is the modulus length (64 bytes for RSA-512). */
	public static byte[] encrypt(byte[] data, PublicKey key) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		// The input is taken as a big-endian number that must be below the modulus and no longer
		// than it, or doFinal throws.
		return cipher.doFinal(data);
	}

	/** The plain number without its leading zero bytes. */
	public static byte[] decrypt(byte[] data, PrivateKey key) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		byte[] plain = cipher.doFinal(data);
		int i = 0;
		// A 64-byte result starting 00 00 12 comes back as 62 bytes starting 12. Data that itself
		// began with zero bytes loses those too, and an all-zero result becomes empty.
		while (i < plain.length && plain[i] == 0)
			i++;
		return Arrays.copyOfRange(plain, i, plain.length);
	}
}

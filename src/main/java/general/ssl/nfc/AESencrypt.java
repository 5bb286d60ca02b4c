/*
 * Encrypts and decrypts with AES through the Java Cipher API. Encryption rounds the input up to
 * whole blocks; decryption takes the data as it is.
 */
package general.ssl.nfc;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 in ECB mode without padding: the key is 16 bytes; data that is not a multiple of 16 bytes
 * is zero-padded and the result has the padded length. Same convention as
 * NDKactivity.CallAesEncrypt/CallAesDecrypt.
 */
public class AESencrypt {

	public static byte[] AES_encrypt(byte[] data, byte[] key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		// 20 bytes round up to (20+15)/16*16 = 32, with copyOf zero-filling 12 bytes; 32 bytes
		// stay 32, and an empty input gives an empty output.
		return cipher.doFinal(Arrays.copyOf(data, (data.length + 15) / 16 * 16));
	}

	public static byte[] AES_Decrypt(byte[] key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		// The key comes first here. Data that is not a multiple of 16 bytes makes doFinal throw,
		// since no padding is removed.
		return cipher.doFinal(data);
	}
}

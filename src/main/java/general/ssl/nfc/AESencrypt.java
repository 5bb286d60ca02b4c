package general.ssl.nfc;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 in ECB mode without padding: the key is 16 bytes and the data a multiple of 16 bytes,
 * which the callers round up to. Same convention as NDKactivity.CallAesEncrypt/CallAesDecrypt.
 */
public class AESencrypt {

	public static byte[] AES_encrypt(byte[] data, byte[] key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		return cipher.doFinal(data);
	}

	public static byte[] AES_Decrypt(byte[] key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		return cipher.doFinal(data);
	}
}

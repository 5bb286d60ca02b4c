/*
 * Checks that the native AES routine in NDKactivity and the Java AESencrypt give the same result.
 * A single FIPS-197 block is compared with its known ciphertext, then a three-block input is
 * encrypted both ways, and each side decrypts what the other wrote.
 */
package general.ssl.nfc;

import static org.junit.Assert.assertArrayEquals;

import com.melrato.keybutler.KeyButlerTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import nfc.ndk.fun.NDKactivity;

/** AES-128 ECB of the native library against AESencrypt, both ways. */
@RunWith(KeyButlerTestRunner.class)
public class NativeAesInteropTest {

	@Test
	public void nativeAesAndAesEncryptReadEachOther() throws Exception {
		// FIPS-197 example: key 000102..0f, block 00112233..ff
		byte[] key = new byte[16];
		byte[] block = new byte[16];
		for (int i = 0; i < 16; i++) {
			key[i] = (byte) i;
			block[i] = (byte) (i * 0x11);
		}
		byte[] expected = {0x69, (byte) 0xc4, (byte) 0xe0, (byte) 0xd8, 0x6a, 0x7b, 0x04, 0x30,
				(byte) 0xd8, (byte) 0xcd, (byte) 0xb7, (byte) 0x80, 0x70, (byte) 0xb4, (byte) 0xc5, 0x5a};
		// CallAesEncrypt takes the data first and the key second; the decrypt calls below take the
		// key first.
		assertArrayEquals(expected, NDKactivity.CallAesEncrypt(block, key));

		// a 48-byte credential, as the callers exchange
		byte[] plain = new byte[48];
		for (int i = 0; i < plain.length; i++)
			plain[i] = (byte) (i * 7 + 3);
		byte[] nativeCipher = NDKactivity.CallAesEncrypt(plain, key);
		byte[] javaCipher = AESencrypt.AES_encrypt(plain, key);
		assertArrayEquals(javaCipher, nativeCipher);
		assertArrayEquals(plain, AESencrypt.AES_Decrypt(key, nativeCipher));
		assertArrayEquals(plain, NDKactivity.CallAesDecrypt(key, javaCipher));
	}
}

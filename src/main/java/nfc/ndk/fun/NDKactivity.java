/*
 * An activity whose onCreate only calls super. Its static initializer loads the native library
 * when the class is first used, and every method declared here is a static native entry point
 * resolved against that library. The entry points cover card connection and transceive,
 * authentication and pairing responses, HMAC and AES encryption and decryption, CRC, NDEF
 * wrapping, and byte conversions. Calling them needs no instance of the activity.
 */
package nfc.ndk.fun;

import android.app.Activity;
import android.os.Bundle;

public class NDKactivity extends Activity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	static{
		
		// Runs once, before any native method of this class can be called. If the library cannot
		// be loaded, class initialisation fails and none of the native methods are usable.
		System.loadLibrary("KeyButler_1");

	}
	/**
	 * The argument formats and return values of these methods are defined by the native library;
	 * the Java side only fixes their types.
	 */
	public static native String SendString(String s);
	public static native int SendInt(int id1,int id2);
	public static native void CallCardConnect();
	public static native void CallCardTransceive(byte[] bytes);
	public static native void executeMethod();
	public static native byte[] CallSendAuthRequest();
	public static native byte[] CallAuthResponse( byte[] start_random, byte[] id, byte[] finish_random, byte[] data04);
	public static native byte[] CallPairingResponse( byte[] start_random, byte[] id, byte[] finish_random,  byte[] data04, byte[] lockId, byte[] appKey, byte[] mIdx);
	public static native String WrapNDEF();
	/**
	 * The key comes first and the data second, the same order as the AES calls below.
	 */
	public static native byte[] CallEncryptHMAC(byte[] key, byte[] token);
	public static native byte[] CallAesEncrypt(byte[] EncryptKey, byte[] EncryptSource);
	public static native byte[] CallAesDecrypt(byte[] EncryptKey, byte[] EncryptSource);
	public static native String CallSQL();
	public static native byte[] Byte2Desc(byte[] input);
	public static native byte[] Byte2Desc40(byte[] input);
	public static native byte[] Desc2Byte(byte[] input);
	public static native byte[] Desc2Byte40(byte[] input);
	public static native byte[] byteStartEnd(byte[] input, int start, int end);
	public static native String callDSTSummary(int is_enabled, int start_year, int start_month, int start_day, int end_year, String id);


	/**
	 * Takes the key before the data, in the same order as CallEncryptHMAC.
	 */
	public static native byte[] CallHashHMacFix(byte[] key, byte[] data);
	public static native byte[] CombineCode(byte[] HashCode, byte[] CRC);
	public static native byte[] byteWrapNDEF(byte[] input);
	public static native byte[] byteWrapNDEF2nd(byte[] input);
	public static native byte[] CallCRC(byte[] input);
	public static native byte[] CallAuthResponseRegister( byte[] start_random, byte[] id, byte[] finish_random, byte[] data04);
	public static native byte[] CallPairingIn(byte[] appKey, byte[] AdminKey , byte[] adminRolling);
	public static native byte[] CallPairingResponse08( byte[] start_random, byte[] id, byte[] finish_random,  byte[] data04, byte[] lockId, byte[] PairingOut, byte[] mIdx);
	public static native byte[] CallIPAResponse( byte[] start_random, byte[] id, byte[] finish_random,  byte[] data04, byte[] NfcTranstionKey, byte[] adminKey);
	public static native byte[] NoDataCombine(byte[] CardRolling, byte[] IDStatus);
	public static native byte[] bleCallAuthResponseRegister( byte[] start_random, byte[] id, byte[] finish_random, byte[] data04);
	public static native byte[] bleCallAuthResponse( byte[] start_random, byte[] id, byte[] finish_random, byte[] data04);
	public static native byte[] bleCallPairingResponse( byte[] start_random, byte[] id, byte[] finish_random,  byte[] data04, byte[] lockId, byte[] appKey, byte[] mIdx);
	/**
	 * The application key comes first; the remaining arrays are passed to the native side in the
	 * order declared.
	 */
	public static native byte[] NDKPairingStart( byte[] AppKey, byte[] Finish_A, byte[] Start_A, byte[] LockKey, byte[] Mac, byte[] adminRolling, byte[] Beacon_B, byte[] biperator);

}

/*
 * Holds two 16-byte arrays as public non-final statics, so any code that writes into them changes
 * what every later pairing and IPA call uses.
 */
package nfc.api;

/**
 * The app key and app key seed of this build (16 bytes each). The seed goes into the Pairing_In
 * and IPA payloads; the key is handed to the pairing and IPA natives.
 */
public class API_SHA204 {
	public static byte[] App_Key = {
		(byte)0x4b, (byte)0x42, (byte)0x31, (byte)0x7e, (byte)0x09, (byte)0xd3, (byte)0x5a, (byte)0x62,
		(byte)0xc8, (byte)0x14, (byte)0xe7, (byte)0x2f, (byte)0x90, (byte)0x3b, (byte)0x66, (byte)0xa5 };
	public static byte[] App_Key_Seed = {
		(byte)0x53, (byte)0x45, (byte)0x45, (byte)0x44, (byte)0x71, (byte)0x0c, (byte)0xb8, (byte)0x2d,
		(byte)0x5e, (byte)0xf1, (byte)0x83, (byte)0x47, (byte)0x1a, (byte)0xd9, (byte)0x26, (byte)0xbe };
}

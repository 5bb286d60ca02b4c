/*
 * Connects to, then exchanges bytes with, the card held in GlobalVar.myCard. A tag connection must
 * be open before transceive is used.
 */
package nfc.ndk.fun;

import java.io.IOException;

import nfc.api.GlobalVar;
import nfc.api.IdoDep_Access;

public class NDKNdefConnect {

    public static void NdefConnect() throws IOException
    {
        GlobalVar.myCard.connect();
    }

    public static void NdefTransceive(byte[] combine) throws IOException
    {
        IdoDep_Access.TransceiveTag(GlobalVar.myCard, combine, "NDK", "");
    }
}

/*
 * Builds a record header: the byte 0xd2, the MIME type's byte length, the payload length plus two,
 * then the MIME type's bytes.
 */
package nfc.api;

import java.math.BigInteger;

public class MimeTypeWrape
{
  public static byte[] MimeTypePrecode(String MimeType, int data_Len)
  {
    int totalLen = data_Len + 2;
    byte[] data_lenCode = BigInteger.valueOf(totalLen).toByteArray();
    byte[] byte_mimeType = MimeType.getBytes();
    byte[] mimeType_lenCode = BigInteger.valueOf(byte_mimeType.length).toByteArray();
    int Code_len = byte_mimeType.length + 3;

    byte[] NDEF_precode = new byte[Code_len];
    byte[] top_3;
    // Above 127 the length takes two BigInteger bytes, so index 1 is the low byte. For example,
    // "text/x" with data_Len 10 gives [d2 06 0C] and 6 type bytes.
    if (totalLen > 127)
      top_3 = new byte[]{(byte) 0xd2, mimeType_lenCode[0], data_lenCode[1]};
    else
      top_3 = new byte[]{(byte) 0xd2, mimeType_lenCode[0], data_lenCode[0]};

    for (int i = 0; i < NDEF_precode.length; i++)
    {
      if (i < 3)
        NDEF_precode[i] = top_3[i];
      else
        NDEF_precode[i] = byte_mimeType[i - 3];
    }
    return NDEF_precode;
  }
}

/*
 * Builds command frames for an NFC card, exchanges them over IsoDep, and reads or writes NDEF
 * messages through Ndef or NdefFormatable. Frame builders put a header of fixed bytes and a
 * one-byte length in front of payload bytes. Several builders use an in-Java copy when
 * GlobalVar.UseNDK is set or MyApp.NowState is StartFW or KeepUpdate, and call NDKactivity
 * otherwise. The TransceiveTag variants insert the two GlobalVar.Protocol_Version bytes after
 * GlobalVar.MimeType.length() + 10 bytes and raise the length byte at index 4. Exchange failures
 * set the shared GlobalVar.ErrorStatus to "ComError".
 */
package nfc.api;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;

import com.melrato.ble.lime.MyApp;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Arrays;

import nfc.api.general_fun.LogShow;
import nfc.api.general_fun.Ndef_Wite_Read;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.ndk.fun.NDKactivity;

public class IdoDep_Access
{

  // **********************Communication Setting***********************//
  // **********************Communication Setting***********************//
  // **********************Communication Setting***********************//
  public static void Write_General(Intent pass_intent, String inputStr, byte[] modeCode)
          throws IOException
  {
    // inputStr is encoded with the platform default charset and placed after modeCode, so a 3-byte
    // modeCode and "ab" give a 5-byte frame; the card's reply is discarded.
    byte[] Data = inputStr.getBytes();
    int comLength = Data.length + modeCode.length;
    byte[] combineCode = new byte[comLength];
    for (int i = 0; i < combineCode.length; i++)
    {
      if (i < modeCode.length)
        combineCode[i] = modeCode[i];
      else
        combineCode[i] = Data[i - modeCode.length];
    }
    IsoDep_N_Write(combineCode, pass_intent);
  }

  public static byte[] Read_gerneral(Intent pass_Intent, byte[] modeCode)
          throws IOException
  {
    // The write goes through Ndef_Wite_Read.N_Write first, then a separate IsoDep connection reads
    // the reply; both use the tag in the same intent's EXTRA_TAG.
    Ndef_Wite_Read.N_Write(modeCode, pass_Intent);
    byte[] result = IdoDep_Access.IsoDep_N_Read(pass_Intent);
    return result;
  }

  public static void IsoDep_N_Write(byte[] Payload, Intent ndet_intent) throws IOException
  {
    Tag tag = ndet_intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
    IsoDep myCard = IsoDep.get(tag);
    // The finally block closes the connection even when transceive throws.
    myCard.connect();
    try
    {
      myCard.transceive(Payload);
    } finally
    {
      myCard.close();
    }
  }

  public static byte[] IsoDep_N_Read(Intent ndef_intent) throws IOException
  {
    Tag tag = ndef_intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
    IsoDep myCard = IsoDep.get(tag);
    byte[] GetStr = null;
    myCard.connect();
    // The second byte of the first reply becomes the length sent in the second command, and that
    // second reply is returned as received.
    byte[] GetLen = myCard.transceive(Read_NDEF_Len());
    GetStr = myCard.transceive(Read_NDEF_Data(new byte[]{GetLen[1]}));
    return GetStr;
  }

  public static byte[] NDEF_data(byte[] modeCode, byte[] StrData)
  {
    byte[] GetData = null;
    GetData = new byte[modeCode.length+ StrData.length];
    // In the native branch the preallocated array is replaced by NDKactivity.CombineCode's result.
    if (GlobalVar.UseNDK || MyApp.NowState.equals("StartFW") || MyApp.NowState.equals("KeepUpdate"))
    {
      for (int i = 0; i < GetData.length; i++)
      {
        if (i < modeCode.length)
          GetData[i] = modeCode[i];
        else
          GetData[i] = StrData[i - modeCode.length];
      }
    } else
      GetData = NDKactivity.CombineCode(modeCode, StrData);

    return GetData;
  }

  public static byte[] Wrap_NDEF(byte[] InputData) throws UnsupportedEncodingException
  {
    byte[] PrepareCode=null;
    byte[] combineCode = new byte[0];
    if (GlobalVar.UseNDK || MyApp.NowState.equals("StartFW") || MyApp.NowState.equals("KeepUpdate"))
    {
      int total_len = InputData.length + 2;
      // BigInteger.toByteArray is big-endian two's complement: values up to 127 fit in CodeLen[0],
      // and from 128 to 32767 the array has two bytes with CodeLen[1] as the low byte. For
      // example, a 10-byte input gives total_len 12 and the header [00 D6 00 00 0C 00 00], 17
      // bytes in all.
      byte[] CodeLen = BigInteger.valueOf(total_len).toByteArray();
      byte[] IniCode = new byte[4];
      IniCode[1] = (byte) 0xD6;

      // the two trailing zero bytes are the NDEF length field
      if (total_len > 127)
        PrepareCode = new byte[]{IniCode[0], IniCode[1], IniCode[2], IniCode[3], CodeLen[1], 0, 0};
      else
        PrepareCode = new byte[]{IniCode[0], IniCode[1], IniCode[2], IniCode[3], CodeLen[0], 0, 0};


      int comLength = InputData.length + PrepareCode.length;
      combineCode = new byte[comLength];
      for (int i = 0; i < combineCode.length; i++)
      {
        if (i < PrepareCode.length)
          combineCode[i] = PrepareCode[i];
        else
          combineCode[i] = InputData[i - PrepareCode.length];
      }
    } else
    {
      try {
        // If the native wrapper throws, the exception is dropped and the empty array set above is
        // returned.
        combineCode = NDKactivity.byteWrapNDEF(InputData);
      } catch (Exception e) {

      }

    }
    return combineCode;
  }

  public static byte[] Wrap_NDEF_2nd(byte[] InputData)
  {
    byte[] modeCode = null;
    if (GlobalVar.UseNDK || MyApp.NowState.equals("StartFW") || MyApp.NowState.equals("KeepUpdate"))
    {
      int length = InputData.length;
      byte[] CodeLen = IdoDep_Access.intToByteArray(length);
      byte[] IniCode = new byte[6];
      IniCode[1] = (byte) 0xD6;
      IniCode[4] = 2;
      // Only a 7-byte header comes back, without InputData; its last byte is the lowest byte of
      // the length, so 300 (0x0000012C) gives 0x2C.
      modeCode = new byte[]{IniCode[0], IniCode[1], IniCode[2], IniCode[3], IniCode[4], IniCode[5], CodeLen[3]};
    } else
      modeCode = NDKactivity.byteWrapNDEF2nd(InputData);

    return modeCode;
  }

  public static byte[] Read_NDEF_Len()
  {
    // Builds [00 B0 00 00 02], which IsoDep_N_Read sends first.
    byte[] IniCode = new byte[5];
    IniCode[1] = (byte) 0xB0;
    IniCode[4] = 2;
    return IniCode;
  }

  public static byte[] Read_NDEF_Data(byte[] Length)
  {
    byte[] IniCode = new byte[4];
    IniCode[1] = (byte) 0xB0;
    IniCode[3] = 2;
    // Only Length[0] is used, so the requested read length fits in one byte.
    byte[] combineCode = new byte[]{IniCode[0], IniCode[1], IniCode[2], IniCode[3], Length[0]};
    return combineCode;
  }

  public static byte[] TransceiveTag(IsoDep GetCard, byte[] SendCode, String fromObj, String CommType)
  {
    byte[] result;
    try
    {
      // After an earlier failure set "ComError", nothing is sent and null is returned until the
      // global is reset.
      if (!GlobalVar.ErrorStatus.equals("ComError"))
      {
        // Bytes before this index are copied unchanged and the rest shift right by two. For
        // example, a 5-character MimeType gives 15, and a 20-byte frame becomes 22 bytes: 0..14
        // unchanged, 15 and 16 the version, 17..21 the old bytes 15..19.
        int StartProtocolNO = GlobalVar.MimeType.length() + 10;
        if (CommType.equals("write"))
        {
          byte[] combineCode = new byte[SendCode.length + 2];
          boolean Update = false;
          for (int i = 0; i < SendCode.length; i++)
          {
            if (i < StartProtocolNO)
            {
              combineCode[i] = SendCode[i];
            } else
            {
              if (!Update)
              {
                combineCode[i] = GlobalVar.Protocol_Version[0];
                combineCode[i + 1] = GlobalVar.Protocol_Version[1];
                combineCode[i + 2] = SendCode[i];
                Update = true;
              } else
              {
                combineCode[i + 2] = SendCode[i];
              }
            }
          }
          byte[] bs = new byte[2];
          bs[1] = combineCode[4];
          // The length byte at index 4 is read as unsigned and raised by 2 for the two inserted
          // version bytes; the low byte of the sum is written back.
          int total_length = String_Byte.convertByteToInt(bs) + 2;
          byte[] tem = BigInteger.valueOf(total_length).toByteArray();
          combineCode[4] = (byte) total_length;
          SendCode = combineCode;
          result = GetCard.transceive(SendCode);
        } else
        {
          // Any other CommType sends SendCode unchanged.
          result = GetCard.transceive(SendCode);
        }
        // The logged frame is the one actually sent, including the inserted version bytes for
        // writes.
        if (GlobalVar.WriteDebug.equals("true"))
        {
          LogShow.Log_Show("tran: " + fromObj + ": " + "Send Code: ", String_Byte.bytArrayToHex_Split(SendCode));
          LogShow.Log_Show("tran: " + fromObj + ": " + "Transceive_Result: ", String_Byte.bytArrayToHex_Split(result));
          file_stream.writeText_continue("Info", "Input.txt", fromObj + ": " + "Send Code: " + String_Byte.bytArrayToHex_Split(SendCode) + "\n", true);
          file_stream.writeText_continue("Info", "Input.txt", fromObj + ": " + "Transceive_Result: " + String_Byte.bytArrayToHex_Split(result) + "\n", true);
        }
        return result;
      }
    } catch (IOException e)
    {
      file_stream.writeText_continue("Info", "Input.txt", fromObj + ": " + "Transceive_Exception: " + e.toString() + "\n", true);
      e.printStackTrace();
      // Later calls return null at once because of this status.
      GlobalVar.ErrorStatus = "ComError";
    }
    return null;
  }

  /**
   * Applies the same insertion without card I/O and returns only the bytes from index 35 onward,
   * so a 50-byte SendCode grows to 52 and 17 bytes come back. SendCode needs at least 33 bytes, or
   * the array size is negative and the allocation throws.
   */
  public static byte[] TransceiveTag(byte[] SendCode)
  {
    byte[] FinalSendData = null;
    int StartProtocolNO = GlobalVar.MimeType.length() + 10;
    byte[] combineCode = new byte[SendCode.length + 2];
    boolean Update = false;
    for (int i = 0; i < SendCode.length; i++)
    {
      if (i < StartProtocolNO)
      {
        combineCode[i] = SendCode[i];
      } else
      {
        if (!Update)
        {
          combineCode[i] = GlobalVar.Protocol_Version[0];
          combineCode[i + 1] = GlobalVar.Protocol_Version[1];
          combineCode[i + 2] = SendCode[i];
          Update = true;
        } else
        {
          combineCode[i + 2] = SendCode[i];
        }
      }
    }
    byte[] bs = new byte[2];
    bs[1] = combineCode[4];
    int total_length = String_Byte.convertByteToInt(bs) + 2;
    byte[] tem = BigInteger.valueOf(total_length).toByteArray();
    combineCode[4] = tem[0];
    SendCode = combineCode;
    FinalSendData = SendCode;
    byte[] getData = new byte[FinalSendData.length - 35];
    for (int i = 0; i < getData.length; i++)
    {
      getData[i] = FinalSendData[i + 35];
    }
    return getData;
  }

  /**
   * Applies the same insertion and length update as the write path of TransceiveTag, and returns
   * the whole frame without sending it.
   */
  public static byte[] PureTransceiveTag(byte[] SendCode)
  {
    byte[] FinalSendData = null;
    int StartProtocolNO = GlobalVar.MimeType.length() + 10;
    byte[] combineCode = new byte[SendCode.length + 2];
    boolean Update = false;
    for (int i = 0; i < SendCode.length; i++)
    {
      if (i < StartProtocolNO)
      {
        combineCode[i] = SendCode[i];
      } else
      {
        if (!Update)
        {
          combineCode[i] = GlobalVar.Protocol_Version[0];
          combineCode[i + 1] = GlobalVar.Protocol_Version[1];
          combineCode[i + 2] = SendCode[i];
          Update = true;
        } else
        {
          combineCode[i + 2] = SendCode[i];
        }
      }
    }
    byte[] bs = new byte[2];
    bs[1] = combineCode[4];
    int total_length = String_Byte.convertByteToInt(bs) + 2;
    byte[] tem = BigInteger.valueOf(total_length).toByteArray();
    combineCode[4] = (byte) total_length;
    SendCode = combineCode;
    FinalSendData = SendCode;
    return FinalSendData;
  }

  public static byte[] Decap_NDEF(byte[] data)
  {
    byte[] byte_result = null;
    byte[] modeCode = new byte[]{0x01, 0x01, 0x10};
    int comLength = data.length + modeCode.length;
    byte[] combineCode = new byte[comLength];
    for (int i = 0; i < combineCode.length; i++)
    {
      if (i < modeCode.length)
        combineCode[i] = modeCode[i];
      else
        combineCode[i] = data[i - modeCode.length];
    }
    return byte_result;
  }
  // **********************Communication Setting***********************//
  // **********************Communication Setting***********************//
  // **********************Communication Setting***********************//

  public static NdefMessage read_writeTag(NdefMessage message, Tag tag, String Read_Write)
  {
    // message is used before the try, so it must be non-null even for a read. "read" returns the
    // tag's message, "write" returns null, and any other value only connects and closes.
    int size = message.toByteArray().length;
    NdefMessage Read_msg = null;
    try
    {
      Ndef ndef = Ndef.get(tag);
      if (ndef != null)
      {
        ndef.connect();

        if (!ndef.isWritable())
        {

        }
        int getSize = ndef.getMaxSize();
        if (Read_Write.equals("read"))
          Read_msg = ndef.getNdefMessage();
        if (Read_Write.equals("write"))
          ndef.writeNdefMessage(message);
        ndef.close();
      } else
      {
        // For a write, a tag without Ndef support is formatted with message. The caller receives
        // null either way; a failed exchange sets ErrorStatus to "ComError", as TransceiveTag does.
        NdefFormatable format = NdefFormatable.get(tag);
        if (format != null && Read_Write.equals("write"))
        {
          try
          {
            format.connect();
            format.format(message);
            format.close();
          } catch (IOException e) {
            GlobalVar.ErrorStatus = "ComError";
          }
        }
      }
    } catch (Exception e)
    {
      // Read_msg is still null here unless the read finished before the failure.
      GlobalVar.ErrorStatus = "ComError";
    }
    return Read_msg;
  }

  public String StringToAscii(String value)
  {
    byte[] bs = "jsdan".getBytes();
    System.out.println(Arrays.toString(bs));
    int bsLength = bs.length;
    for (int i = 0; i < bsLength; i++)
    {
      int chInt = (int) bs[i];
      System.out.printf(Integer.toHexString(chInt) + " ");
    }
    System.out.println();
    String str = new String(bs);
    return str;
  }

  public static byte[] intToByteArray(int intValue)
  {
    byte[] b = new byte[4];
    for (int i = 0; i < b.length; i++)
    {
      int offset = (b.length - 1 - i) * 8;
      // Big-endian: b[0] holds bits 31..24 and b[3] the lowest byte, so 300 gives {0, 0, 1, 0x2C}.
      b[i] = (byte) ((intValue >>> offset) & 0xFF);
    }
    return b;
  }


}

/*
 * Hands the access-right bytes to NDKactivity.Byte2Desc40, then returns whatever SummaryMake
 * builds, which is an empty string.
 */
package com.melrato.keybutler.accessright.converter;

import nfc.ndk.fun.NDKactivity;

public class AR_Decode_40
{
  public String Byte2Desc40(byte[] AR_byte)
  {
		NDKactivity.Byte2Desc40(AR_byte);
        String Summary= SummaryMake();
		 
		return Summary;
  }

  private String SummaryMake()
  {
	 String summary= "" ;
     return summary;
  }
}

/*
 * Overwrites the given record with the fixed all-time pattern that AllTimeDecoder.canHandle
 * recognises, and returns that same object.
 */
package com.melrato.keybutler.accessright.converter;

import com.melrato.keybutler.accessright.model.AccessData;

@Deprecated
class AllTimeEncoder extends Base
{
  AccessData mResult;

  AllTimeEncoder(AccessData result)
  {
    mResult = result;
  }

  AccessData encode()
  {
    mResult.StartDate = 0;
    mResult.StartTime = 0;
    mResult.Duration = 0;
    mResult.EndDate = getAllTimeEndDate();
    mResult.EndTime = 0;
    mResult.WeekMark = 1;

    // A fresh zero-filled four-byte array replaces any earlier MonthMark; AccessDataEncoder later
    // clears its count bit.
    byte[] monthmark = new byte[4];

    mResult.MonthMark = monthmark;
    return mResult;
  }
}

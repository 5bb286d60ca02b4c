/*
 * Recognises the fixed field pattern that AllTimeEncoder writes, with an end date from
 * getAllTimeEndDate and WeekMark 1. The other fields, including all four MonthMark bytes, must be
 * zero. Only then does decodeTo record Mode.ALL_TIME.
 */
package com.melrato.keybutler.accessright.converter;

import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.accessright.model.Mode;

import java.util.Map;

@Deprecated
public class AllTimeDecoder extends Base
{
  AccessData mData;

  public AllTimeDecoder(AccessData data)
  {
    mData = data;
  }

  boolean canHandle()
  {
    // A set count bit in MonthMark[0], or any extra WeekMark bit, makes this false.
    boolean result = mData.StartDate == 0 && mData.StartTime == 0 && mData.Duration == 0 && mData.EndDate == getAllTimeEndDate() && mData.EndTime == 0 && mData.WeekMark == 1 && mData.MonthMark[0] == 0 && mData.MonthMark[1] == 0 && mData.MonthMark[2] == 0 && mData.MonthMark[3] == 0;
    return result;
  }

  void decodeTo(Map<String, Object> result)
  {
    result.put("MODE", Mode.ALL_TIME);
  }
}

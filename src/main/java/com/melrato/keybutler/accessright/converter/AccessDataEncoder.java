/*
 * Builds an AccessData record from a parameter map keyed like the decoder's output. A
 * mode-specific encoder first fills times and marks. encodeSimplePart then sets the count bit in
 * MonthMark[0], derives PatternNO from MonthMark and sets bit 0 of WeekMark. It also stores the
 * mode as JSON in PrimitiveData so AccessDataDecoder can read it back. asserts checks end-time and
 * end-date ranges only when Java assertions are enabled.
 */
package com.melrato.keybutler.accessright.converter;

import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.accessright.model.Count;
import com.melrato.keybutler.accessright.model.Mode;
import com.melrato.keybutler.util.Dates;
import com.melrato.keybutler.util.Json;

import java.util.HashMap;
import java.util.Map;

public class AccessDataEncoder extends Base
{
  public static final String TAG = AccessDataEncoder.class.getSimpleName();

  public AccessData encode(Map<String, Object> params)
  {
    AccessData result = new AccessData();

    encodeDifficultPart(result, params);
    encodeSimplePart(result, params);
    asserts(result, params);

    return result;
  }

  private void encodeDifficultPart(AccessData result, Map<String, Object> params)
  {
    Mode mode = (Mode) params.get("MODE");

    // A null MODE throws NullPointerException here. ALL_TIME and ONE_TIME encoders ignore params;
    // the other three read them.
    switch (mode)
    {
      case ALL_TIME:
      {
        AllTimeEncoder encoder = new AllTimeEncoder(result);
        encoder.encode();
        break;
      }
      case ONE_TIME:
      {
        OneTimeEncoder encoder = new OneTimeEncoder(result);
        encoder.encode();
        break;
      }
      case BY_DURATION:
      {
        DurationEncoder durationEncoder = new DurationEncoder(result, params);
        durationEncoder.encode();
        break;
      }
      case BY_WEEK:
      {
        WeekEncoder weekEncoder = new WeekEncoder(result, params);
        weekEncoder.encode();
        break;
      }
      case BY_MONTH:
      {
        MonthEncoder monthEncoder = new MonthEncoder(result, params);
        monthEncoder.encode();
        break;
      }
    }
  }

  private void encodeSimplePart(AccessData result, Map<String, Object> params)
  {
    Mode mode = (Mode) params.get("MODE");

    Count count;

    // ALL_TIME and ONE_TIME force their count whatever params hold. Other modes need COUNT,
    // because a null count makes getCount throw IllegalArgumentException.
    if (mode == Mode.ALL_TIME)
    {
      count = Count.NO_LIMIT;
    }
    else if (mode == Mode.ONE_TIME)
    {
      count = Count.ONE_TIME;
    }
    else
    {
      count = (Count) params.get("COUNT");
    }

    result.MonthMark[0] = getCount(count, result.MonthMark[0]);
    // Must run after the count bit is written, since PatternNO is derived from the final
    // MonthMark.
    result.PatternNO = getPatternNo(result.MonthMark);
    result.WeekMark = getGrant(result.WeekMark);
    result.PrimitiveData = getPrimitiveData(mode);
  }

  /**
   * PatternNO is 0 when no month day is selected; otherwise it takes the value of
   * Dates.getGmtOffsetInQuarter.
   */
  private int getPatternNo(byte[] monthMark)
  {
    int patternNo;
    int allSelectedMonthdays = getSelectedMonthdayCount(monthMark);

    if (allSelectedMonthdays == 0)
    {
      patternNo = 0;
    }
    else
    {
      patternNo = Dates.getGmtOffsetInQuarter();
    }

    return patternNo;
  }

  /**
   * ORs in bit 0 and keeps the other bits, e.g. 0x02 becomes 0x03 and 0x01 stays 0x01.
   */
  private byte getGrant(byte weekMark0)
  {
    byte grant_bit = 0b1;
    return (byte) (weekMark0 | grant_bit);
  }

  private byte getCount(Count count, byte monthMark0)
  {
    // index of the count bit in MonthMark[0]
    byte count_bit = 0;

    // Bit 0 is the bit AccessDataDecoder.putCount reads back as the count.
    if (count == Count.NO_LIMIT)
    {
      return unsetBit(monthMark0, count_bit);
    }
    else if (count == Count.ONE_TIME)
    {
      return setBit(monthMark0, count_bit);

    }
    else
    {
      throw new IllegalArgumentException();
    }
  }

  /**
   * The JSON holds only MODE, which AccessDataDecoder.tryGetMode reads back with Mode.valueOf.
   */
  private String getPrimitiveData(Mode mode)
  {
    Map<String, Object> map = new HashMap<>();
    map.put("MODE", mode);
    String primitiveData = Json.toString(map);

    return primitiveData;
  }

  private void asserts(AccessData result, Map<String, Object> params)
  {
    Mode mode = (Mode) params.get("MODE");
    // EndTime must lie in 0 to 1440 inclusive.
    assert (result.EndTime >= 0 && result.EndTime <= 1440);

    if (mode == Mode.ALL_TIME)
    {
      assert (result.EndDate == getAllTimeEndDate());
    }
    else
    {
      assert (result.EndDate <= getMaxEndDate());
    }
  }

}

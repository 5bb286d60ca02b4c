/*
 * Turns an AccessData record into the key/value map that SummaryMaker reads. A mode-specific
 * decoder writes its keys first. After that, COUNT is always added from bit 0 of MonthMark[0].
 * When PrimitiveData holds JSON naming a MODE, that mode picks the decoder. Otherwise each
 * decoder's canHandle is tried in turn, and the first match decodes.
 */
package com.melrato.keybutler.accessright.converter;

import com.google.gson.reflect.TypeToken;
import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.accessright.model.Count;
import com.melrato.keybutler.accessright.model.Mode;
import com.melrato.keybutler.util.Json;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class AccessDataDecoder extends Base
{
  public static final String TAG = AccessDataDecoder.class.getSimpleName();

  public Map<String, Object> decode(AccessData data)
  {
    Map<String, Object> result = new HashMap<>();

    decodeDifficultPart(data, result);
    decodeSimplePart(data, result);

    return result;
  }

  private void decodeDifficultPart(AccessData data, Map<String, Object> result)
  {
    AllTimeDecoder allTimeDecoder = new AllTimeDecoder(data);
    OneTimeDecoder oneTimeDecoder = new OneTimeDecoder(data);
    DurationDecoder durationDecoder = new DurationDecoder(data);
    WeekDecoder weekDecoder = new WeekDecoder(data);
    MonthDecoder monthDecoder = new MonthDecoder(data);
    // Returns null when PrimitiveData is null or empty, which sends control to the canHandle
    // chain.
    Mode mode = tryGetMode(data);

    // In the fallback chain the first matching decoder wins, so the order matters. If none
    // matches, no MODE is put and the map holds only COUNT.
    if (mode != null)
    {
      switch (mode)
      {
        case ALL_TIME:
          allTimeDecoder.decodeTo(result);
          break;
        case ONE_TIME:
          oneTimeDecoder.decodeTo(result);
          break;
        case BY_DURATION:
          durationDecoder.decodeTo(result);
          break;
        case BY_WEEK:
          weekDecoder.decodeTo(result);
          break;
        case BY_MONTH:
          monthDecoder.decodeTo(result);
          break;
        default:
          break;
      }
    }
    // No stored mode: guess it from the raw data
    else if (allTimeDecoder.canHandle())
    {
      allTimeDecoder.decodeTo(result);
    }
    else if (oneTimeDecoder.canHandle())
    {
      oneTimeDecoder.decodeTo(result);
    }
    else if (durationDecoder.canHandle())
    {
      durationDecoder.decodeTo(result);
    }
    else if (weekDecoder.canHandle())
    {
      weekDecoder.decodeTo(result);
    }
    else if (monthDecoder.canHandle())
    {
      monthDecoder.decodeTo(result);
    }
  }

  private void decodeSimplePart(AccessData data, Map<String, Object> result)
  {
    putCount(data, result);
  }

  private void putCount(AccessData data, Map<String, Object> result)
  {
    byte monthMark0 = data.MonthMark[0];
    // Reads the same bit that AccessDataEncoder.getCount writes, e.g. MonthMark[0] 0x05 gives
    // ONE_TIME and 0x04 gives NO_LIMIT.
    byte bit0 = (byte) (monthMark0 & 0b1);

    if (bit0 == 1)
    {
      result.put("COUNT", Count.ONE_TIME);
    }
    else
    {
      result.put("COUNT", Count.NO_LIMIT);
    }
  }

  @SuppressWarnings("unchecked")
  private Mode tryGetMode(AccessData data)
  {
    Mode result;

    if (data.PrimitiveData == null || data.PrimitiveData.equals(""))
    {
      result = null;
    }
    else
    {
      // The anonymous TypeToken subclass keeps the generic Map type for the JSON conversion.
      Type type = new TypeToken<Map<String, Object>>()
      {
      }.getType();
      Map<String, Object> map = (Map<String, Object>) Json.toObject(data.PrimitiveData, type);
      String modeName = (String) map.get("MODE");
      // valueOf throws IllegalArgumentException for an unknown name and NullPointerException when
      // the JSON has no MODE.
      result = Mode.valueOf(modeName);
    }

    return result;
  }
}

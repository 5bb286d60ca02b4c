/*
 * Recognises an AccessData whose schedule fields hold the fixed one-time pattern and marks the
 * decode result as one-time. In that pattern every field is zero except three: the maximum end
 * date, WeekMark 0x01, and a MonthMark of 01 00 00 00.
 */
package com.melrato.keybutler.accessright.converter;

import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.accessright.model.Mode;

import java.util.Map;

@Deprecated
public class OneTimeDecoder extends Base {
    AccessData mData;

    public OneTimeDecoder(AccessData data) {
        mData = data;
    }

    boolean canHandle() {

        return  mData.StartDate == 0 &&
                mData.StartTime == 0 &&
                mData.Duration == 0 &&
                mData.EndDate == getMaxEndDate() &&
                mData.EndTime == 0 &&
                mData.WeekMark == 0x01 &&
                mData.MonthMark[0] == 0x01 &&
                mData.MonthMark[1] == 0x00 &&
                mData.MonthMark[2] == 0x00 &&
                mData.MonthMark[3] == 0x00;

    }

    /**
     * Only MODE is written; other entries already in params stay as they are.
     */
    void decodeTo(Map<String, Object> params) {

        params.put("MODE", Mode.ONE_TIME);

    }

}

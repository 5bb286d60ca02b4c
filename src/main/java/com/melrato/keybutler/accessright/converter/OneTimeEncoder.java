/*
 * Overwrites the given AccessData in place with the fixed one-time schedule that
 * OneTimeDecoder.canHandle matches, and returns that same object.
 */
package com.melrato.keybutler.accessright.converter;

import com.melrato.keybutler.accessright.model.AccessData;

@Deprecated
class OneTimeEncoder extends Base {
    AccessData mResult;

    OneTimeEncoder(AccessData data) {
        mResult = data;
    }

    AccessData encode() {

        mResult.StartDate = 0;
        mResult.StartTime = 0;
        mResult.Duration = 0;
        mResult.EndDate = getMaxEndDate();
        mResult.EndTime = 0;
        mResult.WeekMark = 0x01;

        // A new array is zero-filled, so setting byte 0 alone gives 01 00 00 00.
        byte[] month = new byte[4];

        month[0] = 0x01;

        mResult.MonthMark = month;

        return mResult;

    }

}

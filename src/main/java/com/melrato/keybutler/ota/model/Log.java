/*
 * Lock log entry stored as strings. getDate turns TIME_STAMP into a Date, and isUnlock checks
 * EVENT_CODE against a fixed set of codes.
 */
package com.melrato.keybutler.ota.model;

import java.util.Date;

public class Log {
    public String battery_status;

    public String version;

    public String _ID;

    public String LOG_SERIAL_NUMBER;

    // Time_stamp milliseconds
    public String TIME_STAMP;

    public String DID;

    public String EVENT_CODE;

    public Date getDate() {
        Date date;
        try {
            // Example: "0" gives the epoch start. A null or non-numeric stamp throws, is caught,
            // and null is returned, so callers must check for null.
            date = new Date(Long.parseLong(TIME_STAMP));
        } catch (Exception e) {
            e.printStackTrace();
            date = null;
        }
        return date;
    }

    public boolean isUnlock() {
        try {
            // Codes 1, 9 and 12 count as unlocks. For example, "9" returns true, while "5" or an
            // unparsable code returns false, the latter after the stack trace is printed.
            switch (Integer.parseInt(EVENT_CODE)) {
            case 1:
            case 9:
            case 12:
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}

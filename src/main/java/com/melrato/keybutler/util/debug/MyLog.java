/*
 * Mirrors android.util.Log at five levels behind one switch. Each method forwards tag and message
 * to the matching Log call only when ENABLE is true, otherwise the message is dropped. ENABLE
 * copies Config.ENABLE_LOGGING and is fixed once the class is loaded.
 */
package com.melrato.keybutler.util.debug;

import android.util.Log;

import com.melrato.keybutler.ota.Config;

public class MyLog
{
    static final boolean ENABLE = Config.ENABLE_LOGGING;
    
    
    public static void i(String tag, String message)
    {
        if(ENABLE) Log.i(tag, message);
    }
    
    public static void e(String tag, String message)
    {
        if(ENABLE) Log.e(tag, message);
    }
    
    public static void d(String tag, String message)
    {
        if(ENABLE) Log.d(tag, message);
    }
    
    public static void v(String tag, String message)
    {
        if(ENABLE) Log.v(tag, message);
    }
    
    public static void w(String tag, String message)
    {
        if(ENABLE) Log.w(tag, message);
    }
}

/*
 * Handles uncaught exceptions on the firmware download thread: it may log the exception text with
 * a timestamp to log_monitor1.txt, then ends the process.
 */
package nfc.api;

import com.melrato.ble.lime.MyApp;

import java.util.Date;

import nfc.api.general_fun.file_stream;

class FwDownloadExceptionHandler implements Thread.UncaughtExceptionHandler {

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        String msg = ex.toString();

        // Logging happens only when WriteDebug is exactly "true".
        if( GlobalVar.WriteDebug!=null){
            if( GlobalVar.WriteDebug.equals("true")){
                file_stream.writeText_continue("Info", "log_monitor1.txt", "FW downLoad fail," + MyApp.mSDF.format(new Date(System.currentTimeMillis())) +"\n"+ msg, true);
            }
        }

        // System.exit ends the whole app process, not just the failing thread.
        System.exit(1);
    }

}

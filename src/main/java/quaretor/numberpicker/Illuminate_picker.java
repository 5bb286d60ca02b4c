/*
 * Opens a number_picker dialog wired to a fresh NumberPickerHandler and the stored Context. The
 * dialog reports back through handler messages whose data bundle carries an int under the
 * number_picker.setValue key.
 */
package quaretor.numberpicker;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.melrato.quaretor.showMsg.number_picker;

public class Illuminate_picker {

    private Context mContext;
    private NumberPickerHandler mMsg_picker;

    public Illuminate_picker(Context inputContext) {
        mContext = inputContext;
    }

    private void callPicker(String setDateType) {
        mMsg_picker = new NumberPickerHandler();
        number_picker number_picker_dlg = new number_picker(mMsg_picker,
                setDateType, mContext);
        number_picker_dlg.show();
    }

    /**
     * Created in callPicker with the no-argument Handler constructor, so it binds to the Looper of
     * the thread calling callPicker, and handleMessage runs there.
     */
    class NumberPickerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            int value = msg.getData().getInt(number_picker.setValue);
            switch (msg.what) {
                case 2:
                   value = msg.getData().getInt(number_picker.setValue);
                    break;
            }
            super.handleMessage(msg);
        }

    }


}

/*
 * Polls the tag in GlobalVar.myCard from a background thread, sending a Read_NDEF_Len command
 * through IdoDep_Access.TransceiveTag up to 10000 times. The loop ends early once
 * GlobalVar.CloseTimer is true or ErrorStatus is "ComError". After the loop the thread logs to
 * Timer.txt, closes the card and clears CloseTimer.
 */
package nfc.api.comm;

import java.io.IOException;

import nfc.api.GlobalVar;
import nfc.api.IdoDep_Access;
import nfc.api.general_fun.file_stream;

public class nfc_communication {

    public nfc_communication(){
    }

    /**
     * Only sets the stop flag; the polling loop sees it at the start of its next pass.
     */
    public static Runnable timerRun_Sync_Block = new Runnable() {
        @Override
        public void run() {
            GlobalVar.CloseTimer=true;
        }
    };

    //Reads the tag repeatedly in a background thread until stopped
    public static  void GoRead(){

        Thread timer = new Thread(new Runnable() {
            @Override
            public void run() {
                for(int i=0; i<10000 ; i++)
                {
                    if(GlobalVar.CloseTimer ||GlobalVar.ErrorStatus.equals("ComError") ){ //stop when the timer is closed or on a communication error
                        break;
                    }
                    byte[] command;
                    command= IdoDep_Access.Read_NDEF_Len();
                    IdoDep_Access.TransceiveTag(GlobalVar.myCard, command, "Pure_Read","");
                }

                try {
                    file_stream.writeText_continue("Info","Timer.txt","Edn read\n",true);
                    GlobalVar.myCard.close();
                    // Clearing the flag lets the next GoRead run; if the log write or close
                    // throws, this line is skipped and the flag stays true.
                    GlobalVar.CloseTimer=false;
                } catch (IOException e) {
                    e.printStackTrace();

                }
            }
        });

        timer.start(); //start the timer
    }
}

/*
 * Runs startup diagnostics as a Runnable: each check returns a StatusMessage, the results are
 * folded into one pass/fail flag and one combined message, and the outcome is shown through
 * Utils.prompt. Only the OpenTok native-library check is registered.
 */
package app.android.telemedi.co.telemedico.util;

import app.android.telemedi.co.telemedico.api.Utils;

import java.util.LinkedList;
import java.util.List;

public class SystemCheck implements Runnable {

    /**
     * Created lazily by getInstance; the private constructor keeps other classes from making more.
     */
    private static SystemCheck instance = null;

    public static SystemCheck i(){
        return getInstance();
    }

    public static SystemCheck getInstance(){
        if (instance == null) {
            instance = new SystemCheck();
        }
        return instance;
    }

    private SystemCheck(){}

    @Override
    public void run() {
        boolean status = true;
        String message = "no errors";
        List<StatusMessage> list = new LinkedList<>();
        list.add(checkOpenTok());
        boolean first = true;
        // ln stays empty until the first failure and then holds "\n\n", so every failing message
        // is set off by a blank line; with OpenTok missing, the text is "no errors", a blank line,
        // then "OpenTok cannot be loaded".
        String ln = "";
        for(StatusMessage m : list){
            // status is ANDed with each result, so any single failure makes the whole run false.
            status &= m.getStatus();
            if(!m.getStatus()){
                if(first){
                    first = false;
                    ln = "\n\n";
                }
                message += ln + m.getMessage();
            }
        }

        Utils.prompt( "Test returned " + Boolean.toString(status) + " with message " + message);
    }

    public class StatusMessage{
        private boolean status;
        private String message;

        public boolean getStatus() {
            return status;
        }

        public void setStatus(boolean status) {
            this.status = status;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public StatusMessage(){
            this(true, "");
        }

        public StatusMessage(boolean status, String message){
            this.status = status;
            this.message = message;
        }
    }

    private StatusMessage checkOpenTok(){
        boolean loaded = false;
        try {
            // Throws UnsatisfiedLinkError when the native library is absent; loaded then stays
            // false and the error goes no further.
            System.loadLibrary("opentok");
            loaded = true;
        }catch (UnsatisfiedLinkError ule){
            // The library cannot be loaded
        }
        return new StatusMessage(loaded, "OpenTok " + (loaded ? "can be loaded" : "cannot be loaded"));
    }
}

/*
 * Formats a caught exception for Log3's handler hook: the message, then the exception text and its
 * stack frames, then the same for each cause in the chain, joined with tab indentation into one
 * error-level log entry.
 */
package unnamed;

import com.seltaren.foundation.basicLogger.Log;

public class ExceptionFormatter implements Log3.LogHandler {

    private String formatThrowable(Throwable throwable){
        StringBuilder sb = new StringBuilder();
        
        sb.append("\n\tException: " + throwable.toString());
        for(StackTraceElement frame : throwable.getStackTrace()) {
            sb.append("\n\t\t"+frame.toString());
        }

        return sb.toString();
    }

    @Override
    public void handle(String msg, final Exception throwable) {

        StringBuilder sb = new StringBuilder("*** Caught Exception ***\n\t");

        sb.append(msg);

        sb.append(formatThrowable(throwable));

        Throwable cause = throwable.getCause();

        while (cause != null) {
            sb.append("\n\tCause: ");

            sb.append(formatThrowable(cause));

            cause = cause.getCause();
        }

        Log.error(sb.toString());
    }
}

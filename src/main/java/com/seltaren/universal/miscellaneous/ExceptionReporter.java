/*
 * Installs itself as the default uncaught exception handler. On a crash it first bumps a stored
 * crash counter, then logs a report combining the app version, device build fields and the
 * exception message, and finally passes the exception on to the handler that was installed before.
 * init must run before any crash, since it stores both that earlier handler and the Context used
 * to look up package information.
 */
package com.seltaren.universal.miscellaneous;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.seltaren.sharedlib.shared.ExceptionLogger;
import com.seltaren.universal.helpers.preferences.G2MSharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import com.seltaren.foundation.basicLogger.Log;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private static ExceptionReporter _exceptionReporter;

    /**
     * The handler that was the default before init; every crash is forwarded to it after
     * reporting.
     */
    private Thread.UncaughtExceptionHandler _uncaughtExceptionHandler;
    private Context _currentContext;

    private ExceptionReporter() {

    }

    /**
     * Version and package fall back to the text Not available when the package lookup fails, so a
     * report is still produced.
     */
    private String getBuildInformation() {
        PackageInfo pinfo;
        String result = "";
        String versionName = "Not available ";
        String package_name = "Not available ";
        PackageManager pm = _currentContext.getPackageManager();

        // try to get the Version Information
        try {
            pinfo = pm.getPackageInfo(_currentContext.getPackageName(), 0);
            versionName = pinfo.versionName;
            package_name = pinfo.packageName;
        }
        catch (PackageManager.NameNotFoundException e) {
            // A failed lookup is logged and the fallback values are kept.
            ExceptionLogger.log("ExceptionReporter.getBuildInformation()", e);
        }

        // Get the phone informations
        String phone_model = android.os.Build.MODEL;
        String android_version = android.os.Build.VERSION.RELEASE;
        String board = android.os.Build.BOARD;
        String brand = android.os.Build.BRAND;
        String device = android.os.Build.DEVICE;
        String display = android.os.Build.DISPLAY;
        String finger_print = android.os.Build.FINGERPRINT;
        String host = android.os.Build.HOST;
        String id = android.os.Build.ID;
        String model = android.os.Build.MODEL;
        String product = android.os.Build.PRODUCT;
        String tags = android.os.Build.TAGS;
        long time = android.os.Build.TIME;
        String type = android.os.Build.TYPE;
        String user = android.os.Build.USER;

        // One label-padded line per field, each ending in a newline, for the report body.
        StringBuilder sb = new StringBuilder();
        sb.append("Version         : ").append(versionName).append("\n");
        sb.append("Package         : ").append(package_name).append("\n");
        sb.append("Phone model     : ").append(phone_model).append("\n");
        sb.append("Android Version : ").append(android_version).append("\n");
        sb.append("Board           : ").append(board).append("\n");
        sb.append("Brand           : ").append(brand).append("\n");
        sb.append("Device          : ").append(device).append("\n");
        sb.append("Display         : ").append(display).append("\n");
        sb.append("Finger Print    : ").append(finger_print).append("\n");
        sb.append("Host            : ").append(host).append("\n");
        sb.append("ID              : ").append(id).append("\n");
        sb.append("Model           : ").append(model).append("\n");
        sb.append("Product         : ").append(product).append("\n");
        sb.append("Tags            : ").append(tags).append("\n");
        sb.append("Time            : ").append(time).append("\n");
        sb.append("Type            : ").append(type).append("\n");
        sb.append("User            : ").append(user).append("\n");

        result = sb.toString();
        return result;
    }

    public static ExceptionReporter getInstance() {
        if (_exceptionReporter == null) {
            _exceptionReporter = new ExceptionReporter();

        }

        return _exceptionReporter;
    }

    /**
     * Captures the current default handler before replacing it, so the chain is kept. Should run
     * once, since a second call would record this reporter itself as the handler to forward to.
     */
    public void init(Context ctx) {
        _uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        _currentContext = ctx;
    }

    /**
     * Counts the crash before building the report, so the count is stored even if gathering build
     * information throws.
     */
    @Override
    public void uncaughtException(Thread thrd, Throwable ex) {
        // increment application crash count
        G2MSharedPreferences.setApplicationCrashCount(G2MSharedPreferences.getApplicationCrashCount() + 1);

        // Create the error report
        String timestamp = new SimpleDateFormat(" EEE dd MMM yyyy, HH : mm : ss").format(new Date());
        // The report carries only the exception message; the stack trace reaches ExceptionLogger
        // through the wrapping Exception below, whose cause is ex.
        StringBuilder sb = new StringBuilder();
        sb.append("Error Report collected on : ").append(timestamp).append("\n");
        sb.append("\n");
        sb.append("Informations :").append("\n");
        sb.append("==============").append("\n");
        sb.append("\n");
        sb.append(getBuildInformation());
        sb.append("\n").append("\n");
        sb.append(ex.getMessage());
        sb.append("\n").append("\n");
        sb.append("The stacktrace is logged using the ExceptionLogger");

        // send the error to the log
        String errorReport = sb.toString();
        Log.error(errorReport);

        // hand the report and the stack trace to the ExceptionLogger
        ExceptionLogger.log(errorReport, new Exception(ex));

        // Forwarding last lets the earlier handler finish its usual crash handling after the
        // report is out.
        _uncaughtExceptionHandler.uncaughtException(thrd, ex);
    }
}

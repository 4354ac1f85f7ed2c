/*
 * Installs itself as the default uncaught exception handler. On a crash it increments a stored
 * crash count and builds a text report with the time, the app version and package, the device
 * build fields and the exception message. It logs the report twice and then passes the exception
 * on to the handler that was the default before install. install must run first, because context
 * and previousHandler are set only there.
 */
package unnamed;

import com.seltaren.foundation.basicLogger.Log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
	/**
	 * Single shared instance, created on the first getInstance call.
	 */
	private static ExceptionReporter instance;
	/**
	 * The default handler captured by install; every crash is forwarded to it after logging.
	 */
	private Thread.UncaughtExceptionHandler previousHandler;
	private Context context;

	private ExceptionReporter() {

	}

	public static ExceptionReporter getInstance() {
		if (instance == null)
			instance = new ExceptionReporter();
		return instance;
	}

	/**
	 * Builds a description of the app version and the device build.
	 * 
	 * @return An info description of the App
	 */
	private String buildReport() {
		// Uses the context stored by install.
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packInfo;

		// default values
		String version = "Not available ";
		// These placeholders stay in the report when the package lookup throws
		// NameNotFoundException; the failure is logged through Log3.
		String packageName = "Not available ";
		try {
			packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			version = packInfo.versionName;
			packageName = packInfo.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			Log3.log("ExceptionReporter.getBuildInformation()", e);
		}

		// ANDROID PHONE DATA
		final String model = Build.MODEL;
		final String version1 = Build.VERSION.RELEASE;

		// android build data
		String board = Build.BOARD;
		String brand = Build.BRAND;
		String device = Build.DEVICE;
		String display = Build.DISPLAY;
		String fingerPrint = Build.FINGERPRINT;
		String host = Build.HOST;
		String id = Build.ID;
		// Build.MODEL is read again here, so the model appears under both "Phone model" and
		// "Model".
		String model1 = Build.MODEL;
		String product = Build.PRODUCT;
		String tags = Build.TAGS;
		long time = Build.TIME;
		String type = Build.TYPE;
		String user = Build.USER;

		StringBuilder report = new StringBuilder();
		report.append("Version         : ").append(version).append("\n");
		report.append("Package         : ").append(packageName).append("\n");
		report.append("Phone model     : ").append(model).append("\n");
		report.append("Android Version : ").append(version1).append("\n");
		report.append("Board           : ").append(board).append("\n");
		report.append("Brand           : ").append(brand).append("\n");
		report.append("Device          : ").append(device).append("\n");
		report.append("Display         : ").append(display).append("\n");
		report.append("Finger Print    : ").append(fingerPrint).append("\n");
		report.append("Host            : ").append(host).append("\n");
		report.append("ID              : ").append(id).append("\n");
		report.append("Model           : ").append(model1).append("\n");
		report.append("Product         : ").append(product).append("\n");
		report.append("Tags            : ").append(tags).append("\n");
		report.append("Time            : ").append(time).append("\n");
		report.append("Type            : ").append(type).append("\n");
		report.append("User            : ").append(user).append("\n");
		return report.toString();
	}

	/**
	 * Initialize the Exception Reporter
	 * 
	 * @param context
	 *            the Android application context
	 */
	public void install(final Context context) {
		this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
		this.context = context;
	}

	/**
	 * Logs the exception report and hands the exception to the previous handler.
	 */
	@Override
	public void uncaughtException(Thread t, Throwable e) {

		// The count is bumped before anything else, so it is recorded even if building the report
		// later fails.
		SecurePrefs.setApplicationCrashCount(SecurePrefs
				.getApplicationCrashCount() + 1);
		String title = "Error Report collected on : ";
		// The leading space in the pattern separates the formatted time from the title text.
		SimpleDateFormat sdf = new SimpleDateFormat(
				" EEE dd MMM yyyy, HH : mm : ss");

		StringBuilder report = new StringBuilder();
		report.append(title).append(sdf.format(new Date())).append("\n");
		report.append("\n");
		report.append("Informations :").append("\n");
		report.append("==============").append("\n");
		report.append("\n");

		report.append(buildReport());
		report.append("\n\n");
		// Only the message goes into the text; the stack trace reaches Log3 through the exception
		// wrapped below.
		report.append(e.getMessage());
		report.append("\n\n");
		report.append("The stacktrace is logged using the ExceptionLogger");

		Log.log(50, report.toString());
		// Wraps e as the cause of a new Exception, so the logged trace includes the original.
		Log3.log(report.toString(), new Exception(e));

		// Forwarding keeps whatever the earlier default handler does with the crash.
		previousHandler.uncaughtException(t, e);
	}

}

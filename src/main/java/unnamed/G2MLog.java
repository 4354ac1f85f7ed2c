/*
 * Sets up logging. init creates a file log under the app's files directory when that directory
 * exists, initialises the platform exception reporter, makes a logger tagged "G2M", and installs
 * ExceptionFormatter as Log3's handler. setLevel and getLevelName translate between the names in
 * levelNames and numeric levels. init must run before setLevel, which uses the tag logger without
 * a null check.
 */
package unnamed;

import android.content.Context;

import com.seltaren.universal.miscellaneous.ExceptionReporter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class G2MLog {
    
	private static ExceptionReporter platformLog;
	private static Logger tagLog;
	// File log
	private static FileLogTarget fileLog;
	
    /**
     * An unknown name in setLevel yields null, which fails when unboxed to int, so callers must
     * pass one of these six keys.
     */
    private static final HashMap<String, Integer> levelNames = new HashMap<String, Integer>() {{
        put("All", 1);
        put("Verbose", 5);
        put("Info", 20);
        put("Warn", 30);
        put("Error", 40);
        put("Fatal", 50);        
    }};

    public static HashMap<String, Integer> getLevelNames() {
        return levelNames;
    }
    
    
    public static void init(Context context) {
        if (context.getFilesDir() != null) {
        			final String dir = context.getFilesDir().getAbsolutePath() + File.separator + 
            		"g2m" + File.separator + "log" + File.separator;

            fileLog = new FileLogTarget(dir, "G2MLog_");
        			fileLog.start();
            
        }
        
        // Initialize the platform reporter with the android context object.
        platformLog = ExceptionReporter.getInstance();
        platformLog.init(context);

        // Logger tagged "G2M"
        tagLog = new Logger("G2M");

        Log3.handler = new ExceptionFormatter();
    }

    public static void setLevel(String logLevel) {
        int intValue = levelNames.get(logLevel);

    		if (fileLog != null) {
    			fileLog.setLevel(intValue);
    		}
    		
        tagLog.setLevel(intValue);
    }
    
    public static void flush() {
    		if (fileLog != null) {
    			fileLog.start();
    		}
    }

    public static String getLevelName() {
    		if (fileLog != null) {
	        final int logLevel = fileLog.getLevel();

	        for(Map.Entry<String, Integer> e : levelNames.entrySet()) {
	            // Integer compared with int unboxes, so this compares values rather than
	            // references.
	            if(e.getValue() == logLevel) {
	                return e.getKey();
	            }
	        }
    		}
        
        // "All" is also returned when there is no file log or when its level is not in the table.
        return "All";
    }
}

/*
 * Writes log lines to text files in one directory. Messages accepted by log are queued, and a
 * background LogThread publishes them through a java.util.logging FileHandler whose formatter
 * prints level name, timestamp and text. start prepares the directory, pruning the oldest files,
 * opens a new file named from the prefix and the current time, starts the thread and registers
 * with Log as a sink; stop reverses these steps. The thread and the handler are shared, so the
 * handler is closed only after the thread has been joined.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import com.seltaren.foundation.basicLogger.ILoggingTarget;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.sharedlib.shared.ExceptionLogger;

public class FileLogTarget implements ILoggingTarget
{
    private String directory;
    private String prefix;

    private boolean running;
    private LogThread logThread;
    private FileHandler fileHandler;

    private final String fileExtension = ".txt";

    /**
     * Pruning limit used at start: with 12 files present, the 2 oldest are deleted before the new
     * file is added.
     */
    private short maxFiles = 10;
    /**
     * Minimum level value that log and isWatchingFor accept; with the default 30, values 30, 40
     * and 50 pass and 1, 5 and 20 are dropped.
     */
    private int threshold = 30;

    class LogThread extends Thread
    {
        private boolean stopRequested;
        private SyncEvent wakeup;
        private Queue<LogRecord> queue;

        public LogThread()
        {
            this.wakeup = new SyncEvent();
            this.setName("FileLogThread");
            this.queue = new ConcurrentLinkedQueue<>();
        }

        public void startProcessing()
        {
            this.stopRequested = false;
            this.start();
        }

        /**
         * The numeric level is converted here, so an unmapped value becomes Level.OFF, which
         * levelName prints as an empty string.
         */
        public void enqueue(int levelVal, String msg)
        {
            Level level = levelFromValue(levelVal);
            LogRecord record = new LogRecord(level, msg);
            queue.add(record);
            wakeup.signal();
        }

        /**
         * The signal wakes a waiting run loop; join then blocks until every queued record is
         * written, since run exits only once the queue is empty.
         */
        public void stopProcessing()
        {
            this.stopRequested = true;
            wakeup.signal();
            try
            {
                this.join();
            }
            catch (InterruptedException e)
            {
                ExceptionLogger.log("AndroidLogFileTarget.stopProcessing()", e);
            }
        }

        @Override
        public void run()
        {
            // The queue is polled before the stop flag is checked, so pending records are always
            // written before exit. When the queue is empty and no stop was requested, the thread
            // waits for the next signal and loops.
            while (true)
            {
                LogRecord record = queue.poll();
                if (record == null)
                {
                    if (stopRequested)
                    {
                        return;
                    }
                    else
                    {
                        try {wakeup.await(); continue;}
                        catch (InterruptedException e) {ExceptionLogger.log("AndroidLogFileTarget.run()", e);}
                    }
                }
                try
                {
                    fileHandler.publish(record);
                }
                catch (Exception e) {ExceptionLogger.log("AndroidLogFileTarget.run()", e);}
            }
        }
    }

    public FileLogTarget(String dir, String prefix)
    {
        this.directory = dir;
        this.prefix = prefix;
    }

    /**
     * -1 marks the null that listFiles returns when the path is not a directory or an I/O error
     * occurs, distinct from an empty directory at 0.
     */
    private final int countFiles(File[] files)
    {
        return files == null ? -1 : files.length;
    }

    /**
     * The pattern joins day name, day, month, year, hour, minute and second with underscores,
     * leaving no spaces or colons in file names.
     */
    private String formatDate(Date date)
    {
        return new SimpleDateFormat("EEE_dd_MMM_yyyy_HH_mm_ss").format(date);
    }

    /**
     * SEVERE prints as ERROR, FINE as FATAL (levelFromValue maps 50 to FINE) and FINEST as
     * VERBOSE; any other level, OFF included, gives an empty name.
     */
    private String levelName(Level level)
    {
        String name = "";
        if (level.equals(Level.ALL))
        {
            name = "ALL";
        }
        else if (level.equals(Level.SEVERE))
        {
            name = "ERROR";
        }
        else if (level.equals(Level.FINE))
        {
            name = "FATAL";
        }
        else if (level.equals(Level.INFO))
        {
            name = "INFO";
        }
        else if (level.equals(Level.FINEST))
        {
            name = "VERBOSE";
        }
        else if (level.equals(Level.WARNING))
        {
            name = "WARN";
        }
        return name;
    }

    private SimpleFormatter formatter = new SimpleFormatter()
    {
        String delim = " : ";

        @Override
        public String format(LogRecord record)
        {
            Date now = new Date();
            return levelName(record.getLevel()) + delim +
                   formatDate(now) + delim +
                   record.getMessage() + "\r\n";
        }
    };

    private void createFileHandler(String directory)
    {
        try
        {
            // The true flag appends if a file of that name exists; on failure fileHandler is null,
            // which prepareDirectory reports as a failed start.
            fileHandler = new FileHandler(directory + File.separator + this.createFileName(), true);
            fileHandler.setFormatter(formatter);
        }
        catch (IOException e)
        {
            ExceptionLogger.log("AndroidLogFileTarget._createFileName()", e);
            fileHandler = null;
        }
    }

    class FileAgeComparator implements Comparator
    {
        private FileAgeComparator() {}

        public int compareByModified(File a, File b)
        {
            return (a.lastModified() < b.lastModified() ? -1 :
                   (a.lastModified() > b.lastModified() ?  1 :
                                                           0
            ));
        }

        @Override
        public int compare(Object arg0, Object arg1)
        {
            return compareByModified((File) arg0, (File) arg1);
        }
    }

    /**
     * Files are sorted oldest first by last-modified time. It returns true whenever the count has
     * reached maxFiles, even at exactly 10 files, when the loop deletes none.
     */
    private boolean trimOldFiles(File dir)
    {
        boolean didTrim = false;

        // determine total number of files in folder
        File[] files = dir.listFiles();
        int numFiles = this.countFiles(files);

        // No files and error condition should fall through.
        if (numFiles != -1)
        {
            // Found some files and remove as necessary.
            if (numFiles >= maxFiles)
            {
                // oldest files first
                Arrays.sort(files, new FileAgeComparator());
                for (int i = 0; i < numFiles-maxFiles; i++)
                {
                    files[i].delete();
                }
                didTrim = true;
            }
        }

        return didTrim;
    }

    /**
     * An unlisted value, for example 10, yields Level.OFF.
     */
    private Level levelFromValue(int val)
    {
        Level level = Level.OFF;

        switch (val)
        {
        case 1:
            level = Level.ALL;
            break;
        case 5:
            level = Level.FINEST;
            break;
        case 20:
            level = Level.INFO;
            break;
        case 30:
            level = Level.WARNING;
            break;
        case 40:
            level = Level.SEVERE;
            break;
        case 50:
            level = Level.FINE;
            break;
        default:
            break;
        }

        return level;
    }

    private String createFileName()
    {
        Date now = new Date();

        return prefix + formatDate(now) + fileExtension;
    }

    private boolean prepareDirectory()
    {
        File dir = new File(directory);

        if (!dir.isDirectory())
        {
            dir.mkdirs();
        }

        if (!trimOldFiles(dir))
        {
            Log.log(1, " No files removed. ");
        }

        createFileHandler (dir.toURI().getPath());
        return fileHandler != null;
    }

    public void setLevel(int threshold)
    {
        this.threshold = threshold;
    }

    /**
     * Null messages are dropped. A level-20 message is discarded at the default threshold, while
     * 40 is queued. logThread exists only after a successful start.
     */
    @Override
    public void log(int level, String message)
    {
        if (message == null)
        {
            return;
        }
        if (level >= threshold)
        {
            logThread.enqueue(level, message);
        }
    }

    /**
     * Starting while running first stops the old thread and closes its file, so each start opens a
     * fresh file. If the handler cannot be opened, it returns false without starting a thread or
     * registering with Log.
     */
    public boolean start()
    {
        boolean success = true;

        if (running)
        {
            this.stop();
        }
        if (!prepareDirectory())
        {
            success = false;
        }
        else
        {
            logThread = new LogThread();
            logThread.startProcessing();
            Log.addSink(this);
            running = true;
        }
        return success;
    }

    /**
     * The sink is removed first so no new messages are queued while the thread drains and joins;
     * the handler closes only after join, when nothing can still publish to it.
     */
    public boolean stop()
    {
        boolean stopped = false;
        if (running)
        {
            Log.removeSink(this);
            logThread.stopProcessing();
            logThread = null;
            fileHandler.close();
            running = false;
            stopped = true;
        }
        return stopped;
    }

    @Override
    public int getLevel()
    {
        return this.threshold;
    }

    @Override
    public boolean isWatchingFor(int level)
    {
        return level >= threshold;
    }
}

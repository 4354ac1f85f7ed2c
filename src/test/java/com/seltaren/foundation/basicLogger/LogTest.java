/*
 * Checks that messages reach the targets by level: a string target at level 30 added to the
 * logging hub, and a file target at level 20 that is started rather than added. Debug is below
 * both levels. Info passes 20 but not 30, error passes both, and warn is logged after the string
 * target is removed. That gives one line in the string target and three in the files.
 */
package com.seltaren.foundation.basicLogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import unnamed.FileLogTarget;

/** The logging hub hands each message to the targets whose level it reaches. */
public class LogTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void messagesReachTheTargetsByLevel() throws Exception {
        StringTarget warnings = new StringTarget(30);
        FileLogTarget file = new FileLogTarget(folder.getRoot().getPath() + File.separator, "G2MLog_");
        file.setLevel(20);
        Log.addSink(warnings);
        file.start();
        try {
            Log.debug("not kept");
            Log.info("joined");
            Log.error("dropped");
            // After this removal, the warning reaches only the file target.
            Log.removeSink(warnings);
            Log.warn("late");
        } finally {
            // The removal is repeated here so that a failure does not leave the sink registered in
            // the static hub for later tests.
            Log.removeSink(warnings);
            file.stop();
        }

        assertTrue(warnings.toString().endsWith(" e: dropped\n"));
        assertEquals(1, warnings.toString().split("\n").length);
        List<String> lines = new ArrayList<>();
        // All files in the folder are read together, so a log split across files still yields the
        // three lines.
        for (File f : folder.getRoot().listFiles()) {
            lines.addAll(Files.readAllLines(f.toPath()));
        }
        assertEquals(3, lines.size());
        assertTrue(lines.get(0), lines.get(0).startsWith("INFO : ") && lines.get(0).endsWith(" i: joined"));
        assertTrue(lines.get(1), lines.get(1).startsWith("ERROR : "));
        assertTrue(lines.get(2), lines.get(2).startsWith("WARN : ") && lines.get(2).endsWith(" w: late"));
    }

    @Test
    public void aLogFileThatCannotBeOpenedFailsTheStart() throws Exception {
        // a plain file stands where the log directory should be
        File notADirectory = folder.newFile("log");
        FileLogTarget file = new FileLogTarget(notADirectory.getPath() + File.separator, "G2MLog_");
        // start reports false when the directory path names a plain file, and stop then also
        // reports false for the target that never started.
        assertFalse(file.start());
        assertFalse(file.stop());
    }
}

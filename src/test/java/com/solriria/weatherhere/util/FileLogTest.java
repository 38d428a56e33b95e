/*
 * Tests FileLog, a log kept in a file with static state: entries are accepted only after init,
 * queued WorkManager save work trims them once they pass maxLines + trimMargin, and with upload on
 * the log is kept whole while an upload is queued. The static limits and flags are shared between
 * tests, so restore puts them back and cancels pending work after each one. runSaveWork runs the
 * queued save at once by marking its delay met through the WorkManager test driver.
 */
package com.solriria.weatherhere.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileLogTest {

    @After
    public void restore() {
        // The first test relies on cancelWork leaving FileLog uninitialized.
        if (FileLog.isInitialized())
            FileLog.cancelWork();
        FileLog.maxLines = 1000;
        FileLog.trimMargin = 200;
        FileLog.uploadEnabled = false;
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the pending save work (its upload delay counted as passed) as WorkManager would. */
    private static WorkInfo runSaveWork() throws Exception {
        WorkManager workManager = WorkManager.getInstance(context());
        WorkInfo info = workManager.getWorkInfosForUniqueWork("FileLog").get().get(0);
        WorkManagerTestInitHelper.getTestDriver(context()).setInitialDelayMet(info.getId());
        // Fetched again so the state reflects the run.
        return workManager.getWorkInfoById(info.getId()).get();
    }

    private static String[] lines() {
        return FileLog.readLog().split("\n");
    }

    @Test
    public void writesReadsAndTrimsToTheNewestLines() throws Exception {
        if (FileLog.isInitialized())
            FileLog.cancelWork();
        // Before init writeEntry refuses and returns false.
        assertFalse(FileLog.writeEntry("Tag", "before init"));
        FileLog.init(context());
        assertTrue(FileLog.writeEntry("Tag", "one"));
        assertTrue(FileLog.writeEntry("Tag", "two"));
        assertEquals(2, FileLog.getLineCount());
        assertTrue(lines()[0].endsWith(" Tag: one"));
        assertTrue(lines()[1].endsWith(" Tag: two"));

        // the save work trims only past maxLines + trimMargin, back to the newest maxLines
        FileLog.maxLines = 3;
        FileLog.trimMargin = 1;
        // Two entries plus e3 to e6 make six lines, above 3 + 1, so the save keeps the newest
        // three: e4, e5 and e6.
        for (int i = 3; i <= 6; i++)
            FileLog.writeEntry("Tag", "e" + i);
        assertEquals(WorkInfo.State.SUCCEEDED, runSaveWork().getState());
        assertEquals(3, lines().length);
        assertTrue(lines()[0].endsWith("Tag: e4") && lines()[2].endsWith("Tag: e6"));

        // with upload on, the log is kept whole and an upload is queued instead
        FileLog.uploadEnabled = true;
        // Three lines plus e7 and e8 make five, still above 3 + 1, yet none are dropped.
        FileLog.writeEntry("Tag", "e7");
        FileLog.writeEntry("Tag", "e8");
        runSaveWork();
        assertEquals(5, lines().length);
        List<WorkInfo> upload = WorkManager.getInstance(context()).getWorkInfosForUniqueWork("uploadWork").get();
        assertEquals(1, upload.size());
        assertTrue(upload.get(0).getTags().contains("uploadWork"));
    }

    @Test
    public void initTrimsALongLogLeftByEarlierRuns() throws Exception {
        StringBuilder old = new StringBuilder();
        for (int i = 1; i <= 10; i++)
            old.append(i > 1 ? "\n" : "").append("line ").append(i);
        // Ten lines written straight into the log's file before init.
        Files.write(new File(context().getFilesDir(), "logFile").toPath(), old.toString().getBytes());
        FileLog.maxLines = 4;
        FileLog.trimMargin = 2;
        // 10 is above 4 + 2, so init keeps the newest four.
        FileLog.init(context());
        assertEquals("line 7\nline 8\nline 9\nline 10", FileLog.readLog());
        FileLog.writeEntry("Tag", "new");
        // Five lines are at most 4 + 2, so nothing is dropped.
        assertEquals(5, lines().length);
        assertTrue(lines()[4].endsWith("Tag: new"));
    }
}

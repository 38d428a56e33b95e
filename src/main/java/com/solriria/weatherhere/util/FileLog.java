/*
 * Keeps an app log in a file under the app's files directory, appending timestamped lines and
 * later flushing, trimming or uploading them through WorkManager. init must run first: it builds
 * the two work requests, sets the file reference and trims an oversized log. Each writeEntry
 * queues a delayed save job, which closes the writer and then either trims the file or, when
 * uploading is on, queues a network-bound upload job. The upload job sends the lines after the
 * alerts token and removes those the server accepted. File access is serialized on the logFile
 * object, and lineCount tracks the file's line count.
 */
package com.solriria.weatherhere.util;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.solriria.weatherhere.alerts.AlertRegistration;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Background task that saves a log file and uploads it to the server.
 */
public class FileLog extends Worker {

    /**
     * When true, the save job queues uploads instead of trimming the file.
     */
    public static boolean uploadEnabled = false;
    /**
     * Line count kept after a trim; trimming starts only above maxLines plus trimMargin, e.g.
     * above 1200 lines with the defaults, leaving the newest 1000.
     */
    public static int maxLines = 1000;
    public static int trimMargin = 200;
    /**
     * Initial delay, in minutes, of the save job queued by writeEntry.
     */
    public static int uploadIntervalMinutes = 1;
    private static String logFileName = "logFile";
    /**
     * Lines currently held in the file; readLog and uploads read this many lines.
     */
    private static int lineCount = 0;
    private static WorkManager workManager;
    /**
     * Delayed one-time save job, queued under the unique name FileLog after each written entry.
     */
    private static OneTimeWorkRequest periodicUploadRequest;
    /**
     * One-time job tagged uploadWork that runs only on a connected network; doWork recognises
     * uploads by this tag.
     */
    private static OneTimeWorkRequest oneTimeUploadRequest;
    /**
     * Lazily opened append writer; it is closed before any read or rewrite so that buffered lines
     * reach the file.
     */
    private static BufferedWriter logWriter;
    private static File logFile;
    /**
     * Twelve-hour time with an AM/PM marker and no year.
     */
    private static SimpleDateFormat timestampFormat = new SimpleDateFormat("MM-dd hh:mm:ss a",
            Locale.getDefault());


    public FileLog(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void clearLog() {
        overwriteLog("");
        lineCount = 0;
    }

    /**
     * On a new thread, sends the stored alerts token as the request content to the log URL;
     * nothing is sent when no token is stored.
     */
    public static void sendLogAsync(final Context context) {
        new Thread(() -> {
            String token = getAlertsToken(context);
            if (token != null) sendRequest(getServerUrl(), token, true);
        }).start();
    }

    private static void closeWriter() {
        synchronized (logFile) {
            if (logWriter != null) {
                try {
                    logWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Clearing the field makes the next writeEntry reopen the file in append mode.
                logWriter = null;
            }
        }
    }

    public static boolean writeEntry(String tag, String message) {
        // Copying the field first means the lock is taken on a non-null object even if cancelWork
        // clears logFile meanwhile; isInitialized is then checked again inside the lock.
        File file = logFile;
        if (file == null) return false;
        synchronized (file) {
            if (!isInitialized()) return false;
            if (logWriter == null) openWriter();
            if (logWriter != null) {
                try {
                    String timestamp = timestampFormat.format(new Date());
                    // The separator goes before every line after the first, so the file never ends
                    // with a newline and its line count matches lineCount.
                    if (lineCount > 0) logWriter.newLine();
                    logWriter.write(timestamp + " " + tag + ": " + message);
                    lineCount++;
                    // KEEP leaves an already pending save job in place, so a burst of entries
                    // produces one delayed save instead of one per line.
                    workManager.enqueueUniqueWork("FileLog",
                            ExistingWorkPolicy.KEEP,
                            periodicUploadRequest);
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Cancels both jobs and closes the writer; clearing logFile makes isInitialized false, so
     * writeEntry and the readers stop until init runs again.
     */
    public static synchronized void cancelWork() {
        workManager.cancelUniqueWork("FileLog");
        workManager.cancelUniqueWork("uploadWork");
        File file = logFile;
        if (file != null) {
            synchronized (file) {
                closeWriter();
                logFile = null;
            }
        }
    }

    private static int countFileLines() {
        if (!isInitialized()) return -1;
        int count = 0;
        synchronized (logFile) {
            // A missing file throws FileNotFoundException, which is caught here, so a new log
            // counts 0 lines.
            try (BufferedReader reader = new BufferedReader(new FileReader(logFile))) {
                while (reader.readLine() != null) count++;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return count;
    }

    private static int countLines(String s) {
        if (!isInitialized()) return -1;
        // StringTokenizer skips empty pieces, so blank lines are not counted.
        StringTokenizer tokenizer = new StringTokenizer(s, "\n");
        return tokenizer.countTokens() + 1;
    }

    public static String readLog() {
        return readLines(0, lineCount);
    }

    public static int getLineCount() {
        return lineCount;
    }

    private static String readLines(int start, int end) {
        if (!isInitialized()) return null;
        synchronized (logFile) {
            // Closing the writer first flushes buffered entries so the reader sees them.
            closeWriter();
            StringBuilder sb = new StringBuilder();
            String currentLine;
            try (BufferedReader br = new BufferedReader(new FileReader(logFile))) {
                int currentLineNumber = -1;
                while ((currentLine = br.readLine()) != null) {
                    currentLineNumber++;
                    if (currentLineNumber >= end) break;
                    if (currentLineNumber < start) continue;
                    if (currentLineNumber > start) sb.append("\n");
                    sb.append(currentLine);
                }
                currentLine = sb.toString();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            return currentLine;
        }
    }

    private static String getAlertsToken(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("alertsToken", null);
    }

    private static String getServerUrl() {
        // The log endpoint is derived from the alert registration URL by replacing "register" with
        // "log".
        return AlertRegistration.getRegistrationUrl().replace("register", "log");
    }

    public static synchronized void init(Context context) {
        workManager = WorkManager.getInstance(context);
        // The save job waits uploadIntervalMinutes before it runs.
        periodicUploadRequest = new OneTimeWorkRequest.Builder(FileLog.class)
                .setInitialDelay(uploadIntervalMinutes, TimeUnit.MINUTES)
                .build();
        oneTimeUploadRequest = new OneTimeWorkRequest.Builder(FileLog.class)
                .addTag("uploadWork")
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build();
        logFile = new File(context.getFilesDir(), logFileName);
        // Counting the file here restores lineCount after a process restart.
        lineCount = countFileLines();
        Log.d("FileLog", "init line count: " + lineCount);
        // Keep only the newest maxLines lines once the margin is exceeded.
        if (lineCount > maxLines + trimMargin) {
            Log.d("FileLog", "init: trimming log file");
            // E.g. 1250 lines gives readLines(250, 1250), which keeps the newest 1000.
            String start = readLines(lineCount - maxLines, lineCount);
            overwriteLog(start);
            lineCount = maxLines;
        }
    }

    public static boolean isInitialized() {
        return logFile != null;
    }

    
    /**
     * Append mode keeps the existing lines; if opening fails, logWriter stays null and writeEntry
     * returns false.
     */
    private static void openWriter() {
        synchronized (logFile) {
            try {
                logWriter = new BufferedWriter(new FileWriter(logFile, true));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * KEEP prevents a second upload while one is already pending.
     */
    public static void enqueueUpload() {
        if (workManager != null)
            workManager.enqueueUniqueWork("uploadWork",
                    ExistingWorkPolicy.KEEP,
                    oneTimeUploadRequest);
    }

    private static Response sendToServer2(String url, String content) {
        return sendRequest(url, content, false);
    }


    /**
     * Builds a client with 20-second connect and read timeouts and runs the call through the
     * Firebase Performance OkHttp wrapper. The body is closed before returning, so callers can
     * only check the status; null means the call failed with an IOException.
     */
    private static Response sendRequest(String url, String content, boolean useGet) {
        Log.d("FileLog", "sendToServer() called");
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();

        RequestBody body = RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), content);

        Request request;
        if (useGet) request = new Request.Builder().url(url).put(body).build();
        else request = new Request.Builder().url(url).post(body).build();

        Response response = null;
        try {
            response = FirebasePerfOkHttpClient.execute(client.newCall(request));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (response != null && response.body() != null) response.body().close();
        }
        return response;
    }


    /**
     * Closing the writer first flushes pending lines before the file is truncated and rewritten.
     */
    public static void overwriteLog(String text) {
        if (!isInitialized()) return;
        synchronized (logFile) {
            closeWriter();
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, false))) {
                writer.write(text);
            } catch (IOException e) {
                e.printStackTrace();
            }
            lineCount = countLines(text);
        }
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        // Only oneTimeUploadRequest carries this tag, so it separates an upload run from a save
        // run.
        if (getTags().contains("uploadWork")) {
            Log.d("FileLog", "doWork: uploading to server");
            String token = getAlertsToken(getApplicationContext());
            // Without a token nothing is sent and the work still returns. The uploaded lines are
            // removed only when a response arrives and passes its check.
            if (token != null) {
                String data;
                int sentLines;
                synchronized (logFile) {
                    // The line count is snapshotted under the lock, and the request then runs
                    // without the lock so writeEntry can keep appending during the network call.
                    sentLines = lineCount;
                    data = token + "\n" + readLines(0, sentLines);
                }
                Response response = sendToServer2(getServerUrl(), data);
                if (response != null && response.isSuccessful()) {
                    synchronized (logFile) {
                        if (lineCount > sentLines) {
                            int kept = lineCount - sentLines;
                            overwriteLog(readLines(sentLines, lineCount));
                            lineCount = kept;
                        } else clearLog();
                    }
                } else return ListenableWorker.Result.retry();
            }
            return ListenableWorker.Result.success();
        }

        synchronized (logFile) {
            Log.d("FileLog", "doWork: saving log file");
            // Closing the writer flushes buffered entries to disk; writeEntry reopens it for the
            // next entry.
            closeWriter();
            if (uploadEnabled) {
                // With upload on, the file is never trimmed here; an upload is queued only once
                // the file holds more than maxLines lines.
                if (lineCount > maxLines) enqueueUpload();
            } else {
                // Trim only after trimMargin extra lines have accumulated.
                if (lineCount > maxLines + trimMargin) {
                    Log.d("FileLog", "doWork: trimming log file");
                    String start = readLines(lineCount - maxLines, lineCount);
                    overwriteLog(start);
                    lineCount = maxLines;
                }
            }
            return ListenableWorker.Result.success();
        }
    }

}

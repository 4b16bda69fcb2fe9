/*
 * Writes log lines to one file per day on a single background HandlerThread and hands the
 * directory's .log files to UploadLog for upload. printFile and setLogFileDir only post messages
 * to a Handler that getHandler creates lazily. LogWriterCallback handles those messages on the
 * logger thread: it appends each line to a yyyy-MM-dd.log file in sLogsDirectory, or it runs the
 * upload. DATE_FORMAT serves as the lock that guards creating and dropping the handler.
 * setLogFileDir has to be called first, because lines handled while sLogsDirectory is null are
 * dropped.
 */
package com.lanberio.paassdk.utils.log;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FileLog
{
    /**
     * 1048576 bytes is 1 MiB. Once the day's file reaches this size, the next line truncates the
     * file instead of appending to it.
     */
    private static final long MAX_LOG_FILE_SIZE = 1048576L;

    /**
     * Message codes read by handleMessage: 0 writes msg.obj as one line, and 1 uploads the log
     * directory.
     */
    private static int NORMAL_MSG = 0;
    private static int UPLOAS_MSG = 1;

    private static FileLog instance = null;
    /**
     * Volatile so that the unlocked null check in getHandler sees a handler published by another
     * thread.
     */
    private volatile Handler sHandler = null;
    private File sLogsDirectory = null;
    private final DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

    /**
     * Creates the shared instance lazily, and checks again under the class lock so that concurrent
     * first calls build only one.
     */
    public static FileLog getInstance()
    {
        if (instance == null)
        {
            synchronized (FileLog.class)
            {
                if (instance == null)
                {
                    instance = new FileLog();
                }
            }
        }
        return instance;
    }

    /**
     * Points logging at a directory and ignores null. If a logger thread exists and the directory
     * differs, that thread quits once the lines already queued are written, and the next message
     * starts a fresh one. It then queues an upload of the .log files already in the directory.
     */
    public void setLogFileDir(String logsDir)
    {
        if (logsDir == null)
        {
            return;
        }
        synchronized (this.DATE_FORMAT)
        {
            if (this.sHandler != null)
            {
                // Only matters when a logger thread already exists; with no handler, the new
                // directory is simply stored.
                boolean isChanged = this.sLogsDirectory == null || !new File(logsDir).equals(this.sLogsDirectory);
                if (isChanged)
                {
                    releaseHandler();
                }
            }
        }
        this.sLogsDirectory = new File(logsDir);
        // Goes through getHandler, so if releaseHandler just dropped the old thread this starts a
        // new one; the upload reads sLogsDirectory when it runs.
        uploadFile();
    }

    /**
     * quitSafely lets the looper finish messages already due and then stops the thread. Clearing
     * sHandler makes the next getHandler build a fresh thread. Called under the lock from
     * setLogFileDir, and on the logger thread itself after a write error.
     */
    private void releaseHandler()
    {
        ((HandlerThread) this.sHandler.getLooper().getThread()).quitSafely();
        this.sHandler = null;
    }

    /**
     * The thread is started before getLooper, which waits until the thread's looper exists. The
     * second check under DATE_FORMAT keeps racing callers from starting two threads.
     */
    private Handler getHandler()
    {
        if (this.sHandler == null)
        {
            synchronized (this.DATE_FORMAT)
            {
                if (this.sHandler == null)
                {
                    HandlerThread thread = new HandlerThread("file-logger");
                    thread.start();
                    this.sHandler = new Handler(thread.getLooper(), new LogWriterCallback());
                }
            }
        }
        return this.sHandler;
    }

    public void printFile(String msg)
    {
        // sendToTarget queues the line on the logger thread, so the caller never does file IO.
        Message.obtain(getHandler(), NORMAL_MSG, msg).sendToTarget();
    }


    private void uploadFile()
    {
        Message.obtain(getHandler(), UPLOAS_MSG, null).sendToTarget();
    }

    /**
     * A fresh formatter is made on each call. The name changes at local midnight, so each day's
     * lines go to their own file.
     */
    private static String getFileName()
    {
        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String dateString = formatter.format(date);
        return dateString + ".log";
    }

    /**
     * Runs only on the logger thread, so its fields need no locking. append keeps its last value
     * between messages.
     */
    private class LogWriterCallback implements Handler.Callback
    {
        private String mCurrentFileName = null;
        private boolean append = false;

        public boolean handleMessage(Message msg)
        {
            if (msg.what == FileLog.NORMAL_MSG)
            {
                logFile(msg);
            }

            // Returning true tells the Handler that the message was consumed.
            if (msg.what == FileLog.UPLOAS_MSG)
            {
                UploadLog.updateLocalLogFile(FileLog.this.sLogsDirectory);
            }
            return true;
        }

        /**
         * Opens, writes, flushes and closes the file for every line, so nothing stays buffered if
         * the thread quits. handleMessage ignores the return value.
         */
        private boolean logFile(Message msg)
        {
            PrintWriter fileWriter = null;
            String log = ((String) msg.obj);
            String logFileStr = FileLog.getFileName();
            boolean sameFile = logFileStr.equals(this.mCurrentFileName);
            if (!sameFile)
            {
                closeIo(fileWriter);
            }
            try
            {
                this.mCurrentFileName = logFileStr;
                if (FileLog.this.sLogsDirectory == null)
                {
                    return true;
                }
                // The directory is created on the first write; if mkdirs fails, the line is
                // dropped.
                if ((!FileLog.this.sLogsDirectory.exists()) && (!FileLog.this.sLogsDirectory.mkdirs()))
                {
                    return true;
                }
                File logFile = new File(FileLog.this.sLogsDirectory.getAbsolutePath() + File.separator + logFileStr);
                // Example: a file modified 10 hours ago that holds 200 KB gives append true; a
                // file of 1.2 MB gives false, so the file restarts with this one line. With no
                // file, the old append value is harmless because FileWriter creates the file
                // either way.
                if (logFile.exists()) {
                    Calendar modifiedTime = Calendar.getInstance();
                    modifiedTime.setTimeInMillis(logFile.lastModified());
                    modifiedTime.add(Calendar.HOUR, 24);
                    append = Calendar.getInstance().before(modifiedTime) && logFile.length() < MAX_LOG_FILE_SIZE;
                }
                fileWriter = new PrintWriter(new BufferedWriter(new FileWriter(logFile, append)));

                fileWriter.println(log);
                fileWriter.flush();
                closeIo(fileWriter);
            } catch (IOException e){
                closeIo(fileWriter);
                FileLog.this.releaseHandler();
            }

            return false;
        }

        /**
         * Ignores null and only prints a close failure, so it never throws.
         */
        void closeIo(Closeable c)
        {
            if (c != null){
                try {
                    c.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
           }

        }

    }
}

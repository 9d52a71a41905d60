/*
 * Appends lines to a log file in a given directory and rotates it once it reaches maxFileSize,
 * keeping one backup. The constructor opens the file, which sets enabled, and then writes a header
 * of device details. Each call to write checks for rotation first, so rotation happens just before
 * the line that would follow an oversized file. When the directory is empty or the file cannot be
 * opened, enabled stays false: write and rotate do nothing, and the file getters return null.
 */
package com.weltatia.verosync.model;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.weltatia.verosync.BisApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileLogger
{

    /**
     * Example: a 49,990-byte log still takes the next 100-byte line and grows past 50,000; the
     * write after that rotates first.
     */
    int maxFileSize = 50000; // bytes before the log is rotated
    int logVersion = 1;

    char carriageReturn = '\r';

    String prefix = BisApplication.LOG_FILE_PREFIX;
    String suffix = BisApplication.LOG_FILE_SUFFIX;
    String backupTag = BisApplication.LOG_BACKUP_TAG;
    /**
     * The current log name is prefix plus suffix, and the backup inserts backupTag between them,
     * so both files sit side by side in the directory.
     */
    String logFileName = prefix+ suffix;
    String backupFileName = prefix+ backupTag + suffix;

    BisApplication application;
    String directory;

    boolean enabled = false;

    FileOutputStream outputStream = null;
    PrintStream printStream = null;

    public FileLogger(BisApplication application, String directory)
    {
        this.application = application;
        this.directory = directory;
        initialize();
        writeHeader();
    }

    public String formatDate(Date d) {

        // A new formatter is made on each call, with the US locale so that digits and separators
        // do not vary with the device language.
        SimpleDateFormat formatter = new  SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);

        if (d == null)
            return "Unknown";
        else
            return formatter.format(d);
    }

    void writeHeader()
    {
        if (enabled)
        {

            // Every header line shares this one timestamp, taken once.
            String at = formatDate(new Date()) + ": ";
            String buf = "\n\nLog Date: " + at + ", Log Version: " + logVersion;

            write(buf);
            buf = "Copyright (c) 2014-2018 Example Software Corp.";
            write(buf);

            buf = at + "Verosync Android Client Version: 1.1.1003.00";
            write(buf);
            buf = at + "Device Brand: " + Build.BRAND;
            write(buf);
            buf = at + "Device Model: " + Build.MODEL;
            write(buf);
            buf = at + "Device Manufacturer: " + Build.MANUFACTURER;
            write(buf);
            buf = at + "Device Product: " + Build.PRODUCT;
            write(buf);
            buf = at + "Device OS Version: " + Build.VERSION.RELEASE;
            write(buf);
            buf = at + "Device SDK Version: " + Build.VERSION.SDK_INT;
            write(buf);
            buf = at + "Device perAppMem: " + getMemoryClass() + "MB";
            write(buf);

        }
    }

    public synchronized void write(String s)
    {
        if (enabled)
        {
            if (needsRotation())
                rotate();

            try
            {
                // Each line is the text's bytes in the platform default charset, then a carriage
                // return, then println's line separator, flushed at once so the file length that
                // needsRotation checks stays current.
                printStream.write(s.getBytes());
                printStream.print(carriageReturn);
                printStream.println();
                printStream.flush();
            }
            catch (IOException e) {
            }
        }
    }

    public boolean isUsable(File file) {
        return file != null && file.length() > 0 && file.canRead();
    }

    void initialize() {
        enabled = open();
    }

    void rotate()
    {
        if (enabled)
        {
            // The stream is closed before the file is renamed, and the old backup is deleted first
            // so the rename has a free target.
            close();

            File f = getBackupFile();
            if (f != null)
                f.delete();

            if (getLogFile() != null) {
                File backupFile = new File(directory, backupFileName);
                // If the rename fails, enabled becomes false and logging stops; if it succeeds,
                // open creates a fresh empty log file.
                enabled = getLogFile().renameTo(backupFile);
                if (enabled)
                    enabled = open();
            }
        }
    }


    public String getLogFileName() {
        return logFileName;
    }

    public File getLogFile() {
        return !enabled ? null : new File(new File(directory), logFileName);
    }

    public File getBackupFile() {
        return !enabled ? null : new File(new File(directory), backupFileName);
    }

    public boolean open()
    {
        boolean success = false;

        if (!TextUtils.isEmpty(directory))
        {
            File dir = new File(directory);
            File f = new File(dir, logFileName);

            try
            {
                if (!f.exists())
                    f.createNewFile();
            }
            catch (IOException e){}

            // A failed createNewFile is ignored above and shows up here as this check failing,
            // which leaves success false.
            if (f.canWrite() && f.isFile())
            {
                if (outputStream != null)
                    close();
                try
                {
                    // Append mode keeps earlier content across restarts; any previous stream is
                    // closed first so it is not left open.
                    outputStream = new FileOutputStream(f, true);
                    printStream = new PrintStream(outputStream);
                    success = true;
                }
                catch (FileNotFoundException e){}
            }
        }

        return success;
    }


    public void close() {

        if (printStream != null)
        {
            printStream.close();
            printStream = null;
        }

        if (outputStream != null) {

            try {
                outputStream.close();
            } catch (IOException e) {
            }

            outputStream = null;
        }
    }

    boolean needsRotation()
    {
        // getLogFile is non-null only while enabled, and the enabled test runs first, so length is
        // never called on null.
        return enabled && (getLogFile().length() >= maxFileSize);
    }

    int getMemoryClass()
    {
        final ActivityManager activityManager =
                (ActivityManager)application.getSystemService(
                        Context.ACTIVITY_SERVICE);
        return activityManager.getMemoryClass();

    }

}

/*
 * Writes plain-text log lines to a per-day file named log-yyyy-MM-dd.txt in a folder on external
 * storage, and reads back or deletes the current day's file. log, getCurrentLog and
 * clearCurrentLog each rebuild the name from the date at the moment of the call. clean walks the
 * folder tree and deletes files older than a week. Media-state checks gate writing and reading,
 * and failures are logged or swallowed rather than thrown.
 */
package com.obmelio.android.tracker.storage;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Stack;

/**
 * Despite the name, logs go to a "ObmeLio" folder on external storage, one file per day.
 */
public class InternalStorageLogStorage implements ILogStorage {
    final private String logTag = "InternalStorageLogStorage";
    private File directory;
    private final Context context;
    private Calendar cleanupLastRun;


    public InternalStorageLogStorage(Context context) {
        this.context = context;
        directory = new File(Environment.getExternalStorageDirectory(), "ObmeLio");
    }

    @Override
    public void log(String message) {
        // Only a fully mounted volume allows writing; on a read-only mount the message is dropped
        // silently.
        if (!isMediaWriteable()) return;

        try {
            if(!directory.exists()) {
                // If creation fails, opening the file below throws FileNotFoundException, which is
                // logged.
                directory.mkdirs();
            }

            // Same file name as read by getCurrentLog and deleted by clearCurrentLog
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String date = dateFormat.format(new Date());

            // The true flag opens the file in append mode, so lines from the same day accumulate;
            // the stream is opened and closed on each call. A line logged just after midnight
            // starts the next day's file.
            FileOutputStream f = new FileOutputStream(new File(directory, "log-"+date+".txt"), true);
            f.write((message+System.getProperty("line.separator")).getBytes());
            f.close();
        } catch (FileNotFoundException e) {
            Log.e(logTag, "Failed writing log to storage");
        } catch (IOException e) {
            Log.e(logTag, "Failed writing log to storage");
        }
    }

    @Override
    public void clean() {
        cleanupLastRun = Calendar.getInstance();
        ArrayList<File> files = getAllFilesInDir(directory);
        for (File file : files) {
            if (file.exists()) {
                long diff = (new Date()).getTime() - file.lastModified();
                // The age in whole days is truncated: a file modified 7.9 days ago gives 7 and is
                // kept, while one modified 8.2 days ago gives 8 and is deleted.
                if ((int) (diff / (1000 * 60 * 60 * 24)) > 7) file.delete();
            }
        }
    }

    /*
     * Collects all files below the given directory, descending into subdirectories.
     */
    private ArrayList<File> getAllFilesInDir(File baseDir) {
        File file;

        if(baseDir == null) return null;

        ArrayList<File> allFilesList = new ArrayList<File>();
        // An explicit stack gives an iterative depth-first walk: directories are pushed to be
        // expanded later and plain files are collected, so a deep tree does not grow the call
        // stack.
        Stack<File> stack = new Stack<File>();
        stack.clear();
        file = baseDir;
        stack.push(file);

        while (!stack.isEmpty()) {
            file = stack.pop();
            if(file != null && file.length() > 0){
                File[] fileList = file.listFiles();
                if (fileList != null && fileList.length > 0) {
                    for (File fTemp : fileList) {
                        if (fTemp != null) {
                            if (fTemp.isDirectory()) {
                                stack.push(fTemp);
                            }
                            else {
                                allFilesList.add(fTemp);
                            }
                        }
                    }
                }
            }
        }

        return allFilesList;
    }

    @Override
    public Object getCurrentLog() {
        if (!isMediaReadable()) return null;

        Object result = null;
        try {
            File directory = new File(Environment.getExternalStorageDirectory(), "ObmeLio");
            if(!directory.exists()) {
                return null;
            }

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String date = dateFormat.format(new Date());

            // When nothing has been logged today this throws FileNotFoundException, which is
            // caught below, so the result stays null.
            FileInputStream fileInputStream = new FileInputStream(new File(directory, "log-"+date+".txt"));
            // The log is written as UTF-8 bytes, so it is read back as UTF-8 characters.
            InputStreamReader reader = new InputStreamReader(fileInputStream, "UTF-8");
            StringBuilder builder = new StringBuilder();
            int ch;
            while((ch = reader.read()) != -1){
                // read yields one UTF-16 unit per call; appending the units in order keeps
                // surrogate pairs intact.
                builder.append(Character.toString((char)ch));
            }

            fileInputStream.close();

            result = builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean isMediaWriteable() {

        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public boolean isMediaReadable() {
        boolean readable = false;
        String state = Environment.getExternalStorageState();

        // Reading also works on a read-only mount, unlike writing.
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
        {
            readable = true;
        }
        return readable;
    }

    @Override
    public boolean clearCurrentLog() {
        File directory = new File(Environment.getExternalStorageDirectory(), "ObmeLio");
        if(!directory.exists()) return false;

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String date = dateFormat.format(new Date());

        // Only today's file is removed; the result is false when it does not exist or cannot be
        // deleted, and the media state is not checked here.
        return (new File(directory, "log-"+date+".txt")).delete();
    }
}

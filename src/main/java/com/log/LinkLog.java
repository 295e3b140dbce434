/*
 * Runs logcat filtered to the RALMETRO tag on a background thread and writes each non-empty line,
 * newline-terminated, to Rawdata/debug.txt under the native storage path. Start clears a volatile
 * exit flag and launches the thread. Stop sets the flag, and the thread ends after its next line
 * or when logcat's output ends. createFile builds the path and creates any missing directories and
 * the file before the thread opens it.
 */
package com.log;

import android.util.Log;

import com.ralmetro.jni.RalmetroJNI;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class LinkLog {
    /**
     * Shared instance whose Start and Stop calls drive one exit flag.
     */
    public static LinkLog log = new LinkLog();

    private logcatThread mlogcatThread;
    /**
     * volatile so the logger thread sees Stop's write without further synchronization.
     */
    private volatile boolean mExitThread = false;
    private String TAG = "RALMETRO";

    /**
     * Each call starts a new thread; the flag is reset first so Start works again after Stop.
     */
    public boolean Start() {
        mExitThread = false;
        mlogcatThread = new logcatThread();
        mlogcatThread.start();
        return true;
    }

    /**
     * Returns at once without joining; the thread itself destroys logcat and closes the file in
     * its finally block.
     */
    public void Stop() {
        mExitThread = true;
        if (mlogcatThread != null) {
            mlogcatThread = null;
        }
    }

    // Copies the RALMETRO-tagged logcat output into Rawdata/debug.txt until stopped
    private class logcatThread extends Thread {
        BufferedReader mReader = null;
        Process logcatProc;
        FileOutputStream out = null;
        String filepath;

        public void run() {
            try {
                filepath = createFile("Rawdata/debug.txt");
                String[] command = new String[] { "logcat", "-s", "RALMETRO" };
                // Error output is merged into the same stream, so logcat's own errors are written
                // to the file too.
                logcatProc = new ProcessBuilder(command).redirectErrorStream(true).start();
                mReader = new BufferedReader(new InputStreamReader(logcatProc.getInputStream()), 1024);
                // Opened without append mode, so each Start truncates the previous debug.txt.
                out = new FileOutputStream(new File(filepath));
                while (mExitThread == false) {
                    String line = mReader.readLine();
                    // readLine blocks until logcat prints another RALMETRO line, so a Stop call
                    // takes effect only then; checking the flag again here keeps that late line
                    // out of the file.
                    if (line == null || mExitThread) {
                        break;
                    }
                    if (line.length() == 0) {
                        continue;
                    }

                    if (out != null) {
                        line = line + "\n";
                        out.write(line.getBytes());
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }finally{
                // Runs on normal exit and after an IOException; without destroy, the logcat
                // process would keep running.
                if (null != logcatProc) {
                    logcatProc.destroy();
                    logcatProc = null;
                }
                if (mReader != null) {
                    try {
                        mReader.close();
                        mReader = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    out = null;
                }

            }
        }
    }

    /**
     * The file name is appended with no separator, so a storage path of "/x/" gives
     * "/x/Rawdata/debug.txt"; the path must end with a separator.
     */
    public String createFile(String fileName) throws IOException {
        String path = RalmetroJNI.getStoragePath();
        String saveFilePath = path + fileName;
        File file = new File(saveFilePath);
        File dirs = new File(file.getParent());
        Log.d(TAG, "receive saveFilePath is " + saveFilePath);
        if (!dirs.exists()) {
            dirs.mkdirs();
        }
        if (!file.exists()) {
            file.createNewFile();
        }

        return path + fileName;
    }
}

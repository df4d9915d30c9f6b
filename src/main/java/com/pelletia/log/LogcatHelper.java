/*
 * Copies the log lines of the running process into a file under the app's files folder.
 * getInstance builds one shared helper that fixes the file path and the current pid. start
 * launches logcat in threadtime format and hands its output to a daemon thread. That thread
 * appends each line whose third field is the pid, and destroys the logcat process when reading
 * ends or fails. Each start call launches its own logcat process and thread.
 */
package com.pelletia.log;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Copies this process's log to log/logcat.log under the app's files folder: a thread reads
 * logcat and appends the lines of this pid.
 */
public class LogcatHelper {
	private static final String TAG = "LogcatHelper";
	private static LogcatHelper instance;
	private File logFile;
	private String pid;

	private LogcatHelper(Context context) {
		logFile = new File(new File(context.getFilesDir(), "log"), "logcat.log");
		pid = String.valueOf(android.os.Process.myPid());
	}

	public static LogcatHelper getInstance(Context context) {
		// Not synchronized, and the first context passed decides the file path; contexts given on
		// later calls are ignored.
		if (instance == null)
			instance = new LogcatHelper(context);
		return instance;
	}

	public void start() {
		final Process process;
		try {
			// threadtime lines read "date time pid tid level tag: message"
			process = Runtime.getRuntime().exec(new String[] { "logcat", "-v", "threadtime" });
		} catch (IOException e) {
			Log.e(TAG, "no logcat here, the log is not copied: " + e.getMessage());
			return;
		}
		Thread dumper = new Thread(new Runnable() {
			@Override
			public void run() {
				FileOutputStream out = null;
				try {
					logFile.getParentFile().mkdirs();
					// Opened for appending, so lines from earlier runs stay in the file.
					out = new FileOutputStream(logFile, true);
					BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
					String line;
					while ((line = in.readLine()) != null) {
						// With at most four fields split on runs of spaces, the threadtime layout
						// puts the pid third; lines with fewer than three fields, or whose third
						// field is not this pid, are skipped.
						String[] f = line.trim().split("\\s+", 4);
						if (f.length > 2 && f[2].equals(pid)) {
							out.write((line + "\n").getBytes());
						}
					}
				} catch (IOException e) {
					Log.e(TAG, "log copy stopped: " + e.getMessage());
				} finally {
					process.destroy();
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}, TAG);
		// As a daemon, the copying thread does not keep the process alive.
		dumper.setDaemon(true);
		dumper.start();
	}
}

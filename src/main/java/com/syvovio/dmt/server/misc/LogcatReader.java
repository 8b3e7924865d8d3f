package com.syvovio.dmt.server.misc;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies the output of the logcat program into a file of the data directory. The logcat process
 * writes the file itself, so the copy goes on beside the caller.
 */
public class LogcatReader {
	private final String TAG = "WG_LogcatReader";
	private File mFile;
	private String mFormat;
	private String mFilter;

	/**
	 * format is logcat's -v format and filter its filter spec; an empty one is left out.
	 */
	public LogcatReader(String fileName, String format, String filter) {
		mFile = new File(Environment.getDataDirectory(), fileName);
		mFormat = format;
		mFilter = filter;
	}

	public void writeToFile() {
		List<String> cmd = new ArrayList<String>();
		cmd.add("logcat");
		if (!mFormat.isEmpty()) {
			cmd.add("-v");
			cmd.add(mFormat);
		}
		if (!mFilter.isEmpty())
			cmd.add(mFilter);
		try {
			new ProcessBuilder(cmd).redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.appendTo(mFile)).start();
			Log.i(TAG, "logcat is written to " + mFile);
		} catch (IOException e) {
			Log.w(TAG, "logcat could not start: " + e);
		}
	}
}

/*
 * Reports hardware and system facts. CPU name, RAM and kernel version are parsed from /proc text
 * files, storage sizes come in MB from StatFs on the data and system partitions, and identifiers
 * come from Build, secure settings and the TV SDK. readValue is the shared parser for the key:
 * value files. It gives null when no key matches or the file cannot be read, and each caller turns
 * that null into a fallback.
 */
package com.syvovio.dmt.server.misc;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;

import com.syvovio.tvos.common.TVManager;
import com.syvovio.tvos.common.exception.TVManagerNotInitException;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * System facts: CPU, memory and kernel from /proc, storage from StatFs (in MB), build strings.
 */
public class SystemInfo {
	private final String TAG = "WG_SystemInfo";
	private static SystemInfo sysInfo;
	private static final String SYS_MODEL = "sys_model_string";
	private static final int MB = 1024 * 1024;
	private Context mContext;

	private SystemInfo(Context context) {
		mContext = context;
	}

	public static synchronized SystemInfo getInstance(Context context) {
		if (sysInfo == null)
			sysInfo = new SystemInfo(context);
		return sysInfo;
	}

	/** The value of the first line of the file whose key is one of keys, or null. */
	private String readValue(String file, String... keys) {
		// Lines without a colon are skipped, and keys are trimmed before comparison, so "MemTotal:
		// 2048 kB" matches MemTotal with the value "2048 kB".
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = reader.readLine()) != null) {
				int colon = line.indexOf(':');
				if (colon < 0)
					continue;
				String key = line.substring(0, colon).trim();
				// The keys are tried against each line in turn, so the first matching line in the
				// file wins, not the first key in the list.
				for (String k : keys) {
					if (k.equals(key))
						return line.substring(colon + 1).trim();
				}
			}
		} catch (IOException e) {
			Utils.LogW(TAG, "read " + file + ": " + e);
		}
		return null;
	}

	public String getCpuInfo() {
		// Either key may name the CPU, and Build.HARDWARE is used when the file has neither.
		String cpu = readValue("/proc/cpuinfo", "Hardware", "model name");
		return cpu == null ? Build.HARDWARE : cpu;
	}

	/** A /proc/meminfo value ("12345 kB") in MB. */
	private int getMemoryMB(String key) {
		String value = readValue("/proc/meminfo", key);
		if (value == null)
			return 0;
		// Takes the number before the unit and divides by 1024, so "2048000 kB" becomes 2000 MB.
		return (int) (Long.parseLong(value.split("\\s+")[0]) / 1024);
	}

	public int getRamTotal() {
		return getMemoryMB("MemTotal");
	}

	public int getRamFree() {
		return getMemoryMB("MemFree");
	}

	public String getKernelVersion() {
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/version"))) {
			// /proc/version begins "Linux version" followed by the release, so the third
			// space-separated word is the kernel release.
			String[] words = reader.readLine().split(" ");
			return words.length > 2 ? words[2] : "";
		} catch (IOException e) {
			Utils.LogW(TAG, "getKernelVersion: " + e);
			return "";
		}
	}

	private int getTotalMB(String path) {
		// Long division by MB truncates, so 1572863 bytes counts as 1 MB.
		return (int) (new StatFs(path).getTotalBytes() / MB);
	}

	private int getFreeMB(String path) {
		return (int) (new StatFs(path).getAvailableBytes() / MB);
	}

	public int getUserDataTotal() {
		return getTotalMB(Environment.getDataDirectory().getPath());
	}

	public int getUserDataFree() {
		return getFreeMB(Environment.getDataDirectory().getPath());
	}

	public int getSysDataTotal() {
		return getTotalMB(Environment.getRootDirectory().getPath());
	}

	public int getSysDataFree() {
		return getFreeMB(Environment.getRootDirectory().getPath());
	}

	public int getOboniType() {
		try {
			return TVManager.getInstance(mContext).getMiscManager().getCurrentProductIsCH();
		} catch (TVManagerNotInitException e) {
			Utils.LogW(TAG, "getOboniType: " + e);
			return 0;
		}
	}

	public String getSysModelString() {
		String model = Settings.Secure.getString(mContext.getContentResolver(), SYS_MODEL);
		return model == null ? "" : model;
	}

	public int setSysModelString(String value) {
		// Maps the result of the settings write to 1 on success and 0 on failure.
		return Settings.Secure.putString(mContext.getContentResolver(), SYS_MODEL, value) ? 1 : 0;
	}

	public String getFrameTagString() {
		return Build.ID;
	}
}

package com.lo2.loadmonitor;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads the system load average from /proc/loadavg.
 */
public class LoadAverageReader {

	/**
	 * The first line of /proc/loadavg, e.g. "0.41 0.38 0.33 1/455 12345", or an error text.
	 */
	public static String readLoadAverage() {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/proc/loadavg"));
			return reader.readLine();
		} catch (IOException e) {
			return "load average unavailable: " + e.getMessage();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ignore) {
				}
			}
		}
	}
}

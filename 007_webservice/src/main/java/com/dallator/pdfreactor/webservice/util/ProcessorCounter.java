/*
 * Finds how many processors to use. Inside a container it asks nproc, and otherwise, or when that
 * fails, it falls back to the JVM's count.
 */
package com.dallator.pdfreactor.webservice.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class ProcessorCounter {

	/**
	 * Evaluated once at class load; the cgroup file's presence decides whether nproc is tried.
	 */
	private static final boolean inContainer = new File("/proc/self/cgroup").isFile();

	public static int availableProcessors2() {
		int result = -1; // negative -> fall back to Runtime.availableProcessors()

		if (inContainer) {
			result = readNprocCount();
		}
		if (result < 0) {
			result = Runtime.getRuntime().availableProcessors();
		}
		// Clamps the result to at least 1, even if a value below 1 was read.
		return Math.max(result, 1);

	}

	private static final int readNprocCount() {
		BufferedReader reader = null;
		try {
			Process process = Runtime.getRuntime().exec("nproc");
			reader = new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.forName("UTF-8")));
			// A missing line makes parseInt throw, and any exception, including non-numeric output
			// or a failed exec, yields -1.
			int result = Integer.parseInt(reader.readLine());
			process.waitFor();
			return result;
		} catch (Exception e) {
			return -1;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ignored) {
				}
			}
		}
	}
}

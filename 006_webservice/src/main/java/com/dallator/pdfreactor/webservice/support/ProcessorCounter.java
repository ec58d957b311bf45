/*
 * Reports the processor count for this process, at least 1: if /proc/self/cgroup exists it runs
 * nproc, and otherwise, or on failure, it uses Runtime.availableProcessors.
 */
package com.dallator.pdfreactor.webservice.support;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class ProcessorCounter {

	/**
	 * Evaluated once, when the class loads.
	 */
	private final static boolean cgroupFileExists = new File("/proc/self/cgroup").isFile(); 

	public static int getProcessorCount() {
		int count = -1;
		if (cgroupFileExists) {
			count = countViaNproc();
			
		}
		if (count < 0) {
			count = Runtime.getRuntime().availableProcessors();
		}
		return Math.max(count, 1);
	}

	private final static int countViaNproc() {
		int count=-1;
		BufferedReader r=null;
		try {
			Process exec = Runtime.getRuntime().exec("nproc");
			r = new BufferedReader(new InputStreamReader(exec.getInputStream(),Charset.forName("UTF-8")));
			// Only the first output line is parsed; failure to start nproc, read its output or
			// parse it returns -1.
			count=Integer.parseInt(r.readLine());
			exec.waitFor();
			return count;
		} catch (Exception e) {
			return -1;
		} finally {
			if (r!=null) {
				try {
					r.close();
				} catch (IOException e) {
					// ignore;
				}
			}
		}
	}
}

package com.dallator.util2;

import com.dallator.core.CpuAware;
import com.dallator.core.CpuFlag;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * Utility class to query the number of available CPU cores.
 * 
 */
public class ProcessorCount {

  /**
   * The check runs once at class load, so a cgroup file that appears or disappears later is not
   * seen.
   */
  private static final boolean cgroupFilePresent = new File("/proc/self/cgroup").isFile();

  public static synchronized boolean isCgroupAvailable() {
    return cgroupFilePresent;
  }

  /**
   * Query the number of available processors. Inside a cgroup the result of "nproc" is used; if that is not
   * available, the count reported by the runtime is returned.
   * 
   * @return the number of available processors
   */
  public static int getAvailableProcessors() {
    int processors = -1;
    if (isCgroupAvailable()) {
      processors = queryNprocCount();
    }
    // A negative value means nproc was not run or failed; the runtime count is the fallback.
    if (processors < 0) {
      processors = Runtime.getRuntime().availableProcessors();
    }
    return processors;
  }

  private static final int queryNprocCount() {
    int count = -1;
    BufferedReader bi = null;
    try {
      Process process = Runtime.getRuntime().exec("nproc");
      bi = new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.forName("UTF-8")));
      // Only the first output line is parsed; empty or non-numeric output throws and yields -1.
      count = Integer.parseInt(bi.readLine());
      process.waitFor();
    } catch (Exception e) {
      // Any failure, including a missing nproc binary or interruption while waiting, maps to -1.
      return -1;
    }
    finally {
      if (bi != null) {
        try {
          bi.close();
        } catch (IOException e) {
        }
      }
    }
    return count;
  }

  /**
   * Check if the given instance's class is annotated with any of the given flags.
   * 
   * @param service the instance whose class is checked
   * @param flags the flags to look for
   * @return true if one of the flags is present on the annotation
   */
  public static boolean hasCpuFlag(Object service, CpuFlag... flags) {
    // Null or empty flags always give false, without reading the annotation.
    if (flags != null && flags.length > 0) {
      CpuAware annotation = service.getClass().getAnnotation(CpuAware.class);
      if (annotation != null) {
        // A class without the annotation gives false; one shared flag is enough for true.
        for (CpuFlag af : annotation.flags()) {
          for (CpuFlag df : flags) {
            if (af == df) {
              return true;
            }
          }
        }
      }
    }
    return false;
  }
}

/*
 * Runs each load request on its own thread and keeps at most maxThreads of them running; any
 * further requests wait in a queue. enqueue either starts a thread at once or queues the task.
 * When a task ends, onTaskFinished frees its slot and starts the oldest queued task. Data or
 * errors reach the task's LoadCallback on the loading thread.
 */
package com.dallator.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedList;

/**
 * Loads InputStreams from multiple parallel threads.
 */
public class StreamLoader {
  public static final String DEFAULT_THREAD_NAME = "StreamLoaderThread";
  private String threadName;

  private int activeThreads;
  private int maxThreads = 4;
  private LinkedList<LoaderTask> pendingTasks = new LinkedList<>();

  public StreamLoader() {
  }

  public StreamLoader(int maxThreads) {
    this.maxThreads = maxThreads;
  }

  public synchronized void setMaxThreads(int maxThreads) {
    if (maxThreads < 1) {
      throw new IllegalArgumentException("number of max threads may not be lower than one");
    }
    this.maxThreads = maxThreads;
  }

  public int getMaxThreads() {
    return maxThreads;
  }

  public synchronized void setThreadName(String threadName) {
    this.threadName = threadName;
  }

  public String getThreadName() {
    return threadName != null ? threadName : DEFAULT_THREAD_NAME;
  }

  public void loadUrl(URL url, LoadCallback callback) {
    this.enqueue(url, null, callback);
  }

  public void loadStream(InputStream stream, LoadCallback callback) {
    this.enqueue(null, stream, callback);
  }

  /**
   * Requests with neither a URL nor a stream, or with no callback, are dropped silently.
   */
  private synchronized void enqueue(URL url, InputStream stream, LoadCallback callback) {
    if ((url != null || stream != null) && callback != null) {
      final LoaderTask task = new LoaderTask(url, stream, callback);

      if (activeThreads < this.maxThreads) {
        activeThreads++;
        this.startThread(task);

      } else {
        // Tasks are added at the front and taken from the back in onTaskFinished, so queued tasks
        // start in arrival order.
        pendingTasks.addFirst(task);
      }
    }
  }

  final synchronized void onTaskFinished() {
    activeThreads--;

    // The freed slot goes straight to the next queued task within one lock, so with a cap of 4 and
    // tasks waiting the count stays at 4.
    if (!this.pendingTasks.isEmpty()) {
      activeThreads++;
      this.startThread(pendingTasks.removeLast());
    }
  }

  private synchronized void startThread(LoaderTask task) {
    // The suffix is the active count when the thread starts, so two threads can get the same name.
    new Thread(task, this.getThreadName() + '-' + activeThreads).start();
  }

  final class LoaderTask implements Runnable {
    private URL url;
    private InputStream stream;
    private LoadCallback callback;

    LoaderTask(URL url, InputStream stream, LoadCallback callback) {
      this.url = url;
      this.stream = stream;
      this.callback = callback;
    }

    public void run() {
      try {
        // A given stream takes priority; the URL is opened only when no stream was passed.
        if (this.stream == null) {
          stream = url.openStream();
        }

        byte[] data = this.readAll(stream);
        this.callback.onLoaded(new BytesResult(data));

      } catch (Throwable e) {
        // Because onLoaded is inside the same try, an exception thrown by onLoaded is also passed
        // to onError.
        callback.onError(e);

      } finally {
        // Runs after success and failure alike, so the slot is released either way.
        StreamLoader.this.onTaskFinished();
      }
    }

    /**
     * Copies the stream in 8 KB chunks until read returns -1, then closes it; a null stream gives
     * an empty array.
     */
    private byte[] readAll(InputStream stream) throws IOException {
      ByteArrayOutputStream result = new ByteArrayOutputStream(8192);

      if (stream != null) {
        byte[] buffer = new byte[8192];
        int bytesRead;
        while ((bytesRead = stream.read(buffer)) != -1) {
          result.write(buffer, 0, bytesRead);
        }
        stream.close();
      }

      return result.toByteArray();
    }
  }
}

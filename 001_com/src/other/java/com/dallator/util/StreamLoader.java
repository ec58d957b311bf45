/*
 * Reads the full contents of a URL or an input stream into a byte array on background threads and
 * passes the result to a listener. While fewer than maxThreads tasks are running, a new task gets
 * its own thread at once; otherwise it waits in a queue. When a task ends, its thread calls back
 * into the loader, which frees the slot and starts the oldest waiting task. Listener callbacks run
 * on the worker thread.
 */
package com.dallator.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedList;

public class StreamLoader {

    public static String STREAMLOADERTHREAD_NAME = "StreamLoaderThread";

    private String threadName = null;
    /**
     * Tasks whose threads have started and not yet finished; it is only changed while holding the
     * loader's lock.
     */
    private int activeCount = 0;
    private int maxThreads = 4;
    /**
     * Waiting tasks: new ones are added at the front and taken from the back.
     */
    private LinkedList pending = new LinkedList();

    public StreamLoader() {
    }

    public StreamLoader(int maxThreads) {
        this.maxThreads = maxThreads;
    }

    public String getStreamLoaderThreadName() {
        return this.threadName != null ? this.threadName : StreamLoader.STREAMLOADERTHREAD_NAME;
    }
    public void setStreamLoaderThreadName(String threadName) {
        this.threadName = threadName;
    }

    public void load(URL url, StreamListener listener) {
        submit(url, null, listener);
    }

    public void load(InputStream stream, StreamListener listener) {
        submit(null, stream, listener);
    }

    private synchronized void submit(URL url, InputStream stream, StreamListener listener) {
        // A request with no source or no listener is dropped, so no callback ever fires for it.
        if (url == null && stream == null)
            return;
        if (listener == null)
            return;

        StreamLoaderRunnable runnable = new StreamLoaderRunnable(url, stream, listener);

        // Queued tasks are started in the order they were submitted
        if (this.activeCount < this.maxThreads) {
            this.activeCount++;
            startThread(runnable);
        } else {
            this.pending.addFirst(runnable);
        }
    }

    private synchronized void onTaskFinished() {
        // A queued task takes the freed slot at once, so with four threads busy and one task
        // waiting, the count goes 4, 3, 4 and the queue shrinks by one.
        this.activeCount--;

        if (! pending.isEmpty()) {
            this.activeCount++;
            StreamLoaderRunnable nextRunnable = (StreamLoaderRunnable)this.pending.removeLast();
            startThread(nextRunnable);
        }
    }

    private synchronized void startThread(StreamLoaderRunnable runnable) {
        // Threads are named from the base name and the current count, e.g. "StreamLoaderThread-1"
        // for the first task.
        Thread thread = new Thread(runnable, getStreamLoaderThreadName() + '-' + this.activeCount);
        thread.start();
    }

    private class StreamLoaderRunnable implements Runnable {

        private URL url = null;
        private InputStream stream = null;
        private StreamListener listener = null;

        StreamLoaderRunnable(URL url, InputStream stream, StreamListener listener) {
            this.url = url;
            this.stream = stream;
            this.listener = listener;
        }

        public void run() {
            try {
                // A given stream is used as is; only URL tasks open their own.
                if (this.stream == null) {
                    this.stream = this.url.openStream();
                }
                // Read bytes
                byte[] bytes = readBytes(this.stream);
                // Return bytes as stream event
                this.listener.completed(new StreamEvent(bytes));
            } catch (Throwable e) {
                // Any failure, including one while opening the URL, is reported to the listener
                // instead of ending the thread.
                this.listener.aborted(e);
            } finally {
                // This runs on success and on failure, so the slot is released and queued work can
                // go on.
                StreamLoader.this.onTaskFinished();
            }
        }

        /**
         * Read stream into byte array
         */
        private byte[] readBytes(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream(8192);
            // A null stream gives an empty array; otherwise data is copied in 8192-byte chunks
            // until read returns -1, and then the stream is closed.
            if (in != null) {
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1)
                    out.write(buffer, 0, bytesRead);
                in.close();
            }
            return out.toByteArray();
        }

    }

}

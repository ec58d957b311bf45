/*
 * Measures wall-clock milliseconds between start and stop, and with a positive capacity keeps the
 * most recent lap durations for averaging. elapsed reads the live clock while running and the
 * fixed stop time afterwards. The two format methods render a duration as hh:mm:ss, with hours
 * wrapping at 24.
 */
package com.dallator.util;

import java.util.Deque;
import java.util.LinkedList;
import java.util.stream.Collectors;

public class Stopwatch {

    private long startTime = -1;
    private long stopTime = -1;
    private boolean running = false;
    private final Deque<Long> laps;
    private final int lapCapacity;


    public Stopwatch() {
        this(0);
    }

    /**
     * A capacity of zero or less disables lap recording, and averageLap then returns -1.
     */
    public Stopwatch(int capacity) {
        lapCapacity = capacity;
        laps = capacity > 0 ? new LinkedList<>() : null;
    }

    /**
     * Restarting replaces the start time, so time does not accumulate across runs.
     */
    public void start() {
        startTime = System.currentTimeMillis();
        running = true;
    }

    public void stop() {
        stopTime = System.currentTimeMillis();
        if (laps != null) {
            // Drops the oldest lap when full, so at most lapCapacity laps remain.
            if (laps.size() >= lapCapacity) {
                laps.poll();
            }
            // Measured while running is still true, so the lap is read from the current clock.
            laps.add(elapsed());
        }
        running = false;
    }

    /**
     * Recorded laps survive a reset.
     */
    public void reset() {
        startTime = -1;
        stopTime = -1;
        running = false;
    }

    public long elapsed() {
        if (startTime == -1) {
            return 0;
        }
        if (running) {
            return System.currentTimeMillis() - startTime;
        }
        return stopTime - startTime;
    }

    /**
     * Integer mean, truncated, e.g. laps 10 and 11 give 10.
     */
    public long averageLap() {
        if (laps == null || laps.isEmpty()) {
            return -1;
        }
        final int size = laps.size();
        final long sum = laps.stream().collect(Collectors.summingLong(Long::longValue));
        return sum / size;
    }

    /**
     * 3725 seconds gives "01:02:05"; 90000 seconds gives "01:00:00" because hours wrap at 24.
     */
    public String formatHms(long seconds) {
        final int sec = (int)(seconds % 60);
        final int m = (int)(seconds / 60 % 60);
        final int h = (int)(seconds / 3600 % 24);

        final String ss = (sec < 10 ? "0" : "") + sec;
        final String mm = (m < 10 ? "0" : "") + m;
        final String hh = (h < 10 ? "0" : "") + h;
        final StringBuilder result = new StringBuilder(8);
        result.append(hh);
        result.append(':');
        result.append(mm);
        result.append(':');
        result.append(ss);
        return result.toString();
    }

    /**
     * 3723004 milliseconds gives "01:02:03.004", with milliseconds padded to three digits.
     */
    public String formatHmsMillis(long millis) {
        final int ms = (int)(millis % 1000);
        final int sec = (int)(millis / 1000 % 60);
        final int m = (int)(millis / 60000 % 60);
        final int h = (int)(millis / 3600000 % 24);

        final String mms = (ms < 10 ? "00" : (ms < 100 ? "0" : "")) + ms;
        final String ss = (sec < 10 ? "0" : "") + sec;
        final String mm = (m < 10 ? "0" : "") + m;
        final String hh = (h < 10 ? "0" : "") + h;
        final StringBuilder result = new StringBuilder(13);
        result.append(hh);
        result.append(':');
        result.append(mm);
        result.append(':');
        result.append(ss);
        result.append('.');
        result.append(mms);
        return result.toString();
    }

}

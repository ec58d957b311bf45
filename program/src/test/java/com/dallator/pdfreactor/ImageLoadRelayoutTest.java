package com.dallator.pdfreactor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/**
 * A conversion waits for the size of each image, so a loaded image schedules no relayout on the
 * event thread: run there, it invalidated boxes while the conversion laid them out ("Could not
 * layout page 1" now and then in a JVM that had converted before).
 */
class ImageLoadRelayoutTest {

  /** Notes the events posted to the event thread. */
  static final class RecordingQueue extends EventQueue {
    final List<String> posted = new CopyOnWriteArrayList<>();

    @Override
    public void postEvent(AWTEvent event) {
      posted.add(String.valueOf(event));
      super.postEvent(event);
    }

    void remove() {
      pop();
    }
  }

  @Test
  void aLoadedImageSchedulesNoRelayoutOnTheEventThread() throws Exception {
    String svg = "data:image/svg+xml;utf8,<svg xmlns='http://www.w3.org/2000/svg' width='100' height='100'>"
        + "<rect width='100' height='100' fill='%23ff8000'/></svg>";
    RecordingQueue queue = new RecordingQueue();
    Toolkit.getDefaultToolkit().getSystemEventQueue().push(queue);
    try {
      new PDFreactor().convertAsBinary(new Configuration().setDocument("<html><body><p><img src=\"" + svg + "\" width='120'></p></body></html>"));
    } finally {
      queue.remove();
    }
    assertEquals(0, queue.posted.stream().filter(e -> e.contains("RelayoutTask")).count(), queue.posted.toString());
  }
}

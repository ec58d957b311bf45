/*
 * Builds timeout tasks for a converter, labelled either as a conversion or as JavaScript
 * processing, each carrying the converter's log and a handler. When a task fires, the handler
 * records a TimeoutException, made from the task's message and name, as the converter's abort
 * reason.
 */
package com.dallator.pdfreactor.conversion;

import com.dallator.pdfreactor.Exceptions.TimeoutException;
import com.dallator.util.TimeoutManager;

import java.lang.ref.WeakReference;
import java.util.function.Consumer;

public class ConversionTimeouts {

  private static final String conversionLabel = "Conversion";
  private static final String jsLabel = "JavaScript processing";

  public static TimeoutManager.TimeoutTask createConversionTask(AbstractConverter converter) {
    return createTask(conversionLabel, converter);
  }

  public static TimeoutManager.TimeoutTask createScriptTask(AbstractConverter converter) {
    return createTask(jsLabel, converter);
  }

  private static TimeoutManager.TimeoutTask createTask(String label, AbstractConverter converter) {
    return new TimeoutManager.TimeoutTask(label, converter.getLog(), new WeakTimeoutHandler(converter));
  }

  private static final class WeakTimeoutHandler implements Consumer<TimeoutManager.TimeoutTask> {
    private final WeakReference<AbstractConverter> ownerRef;

    private WeakTimeoutHandler(AbstractConverter converter) {
      // Held weakly, so a pending timeout task does not keep the converter reachable.
      this.ownerRef = new WeakReference<>(converter);
    }

    @Override
    public void accept(TimeoutManager.TimeoutTask task) {
      final AbstractConverter converter = ownerRef.get();
      // A converter that has already been collected gets no abort recorded.
      if (converter != null) {
        converter.recordAbort(toTimeoutException(task));
      }
    }

    private static TimeoutException toTimeoutException(TimeoutManager.TimeoutTask task) {
      return new TimeoutException(task.getExceptionMessage(), task.getName());
    }
  }
}

/*
 * Supplies nanosecond timestamps to the JavaScript engine, either real time shifted by an offset
 * or a simulated clock that moves forward on reads, and installs itself into a realm passed to
 * accept.
 */
package com.dallator.xml.core.javascript;

import com.dallator.oracle.truffle.js.runtime.JSRealm;

import java.util.function.Consumer;
import java.util.function.Supplier;

class NanoTimeSource implements Supplier<Long>, Consumer<Object> {

  private final boolean realTime;
  private final boolean disabled;
  private final boolean largeStep;
  
  private long offset = 0L;
  private long elapsed = 0L;
  
  public NanoTimeSource(boolean realTime, boolean disabled, boolean largeStep) {
    this.realTime = realTime;
    if (!realTime) {
      offset = System.nanoTime();
    }
    this.disabled = disabled;
    this.largeStep = largeStep;
  }

  /**
   * Moves the clock to the given time, skipping at least 1 ns, and returns the total skipped so
   * far; in real-time mode the shift applies to every later read.
   */
  public long advanceTo(long to) {
    if (disabled) {
      return 0;
    }
    final Long time = get();
    offset += Math.max(to - time.longValue(), 1L);
    elapsed += Math.max(to - time.longValue(), 1L);
    return elapsed;
  }
  
  public void advanceOffset(long increment) {
    if (!realTime && !disabled) {
      offset += Math.max(increment, 1L);
    }
  }
  
  @Override
  public Long get() {
    if (realTime) {
      return System.nanoTime() + offset;
    } else {
      // Unless disabled, each simulated read advances the clock by 1 ms, or by 10 s with
      // largeStep, so two reads never return the same value.
      advanceOffset((largeStep ? 10000000000L : 1000000L));
      return offset;
    }
  }
  
  /**
   * Installs this source into a realm that takes one (setNanoTimeSource). The GraalJS release in
   * libs/graal has no such setter and never hands its realm over, so there scripts see real time.
   */
  @Override
  public void accept(Object t) {
    if (t instanceof JSRealm) {
      try {
        t.getClass().getMethod("setNanoTimeSource", Supplier.class).invoke(t, this);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("The JavaScript engine takes no time source", e);
      }
    }
  }
  
}

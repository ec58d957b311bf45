package com.dallator.xml.core.bom.script;

/**
 * Virtual clock of the scripts' timers. Stock Rhino has no time-source hook: see {@link #accept(Object)}.
 */
public class MarthaJsTimeSource {

	private final boolean autoAdvance;
	private final boolean frozen;
  private long virtualOffset = 0;
  private long forwardedTotal = 0;
  /**
   * Each read advances time by 10000000 units of super.getJsTime when auto-advance is on.
   */
  private static final long timeStep = 10*1000*1000; // added to the virtual time on each call when auto-advancing
  
  public MarthaJsTimeSource( boolean autoAdvance, boolean frozen ) {
    this.autoAdvance = autoAdvance;	
    this.frozen = frozen;	
  }
  
  public long getJsTime() {
    if (autoAdvance) {
      advance(timeStep, false);
    }
    return getVirtualTime();
  }
  
  public long getVirtualTime() {
  	long result = getRealTime() + virtualOffset; 
  	return result;
  }
  
  private long getRealTime() {
  	return System.currentTimeMillis(); // the clock stock Rhino's Date reads
  }

  /**
   * Installs this source into an engine context that takes one (setJsTimeSource). Stock Rhino has no
   * such setter, so there the scripts' Date reads the real clock and this source times the task queue.
   */
  public void accept(Object context) {
    for (java.lang.reflect.Method m : context.getClass().getMethods()) {
      if (m.getName().equals("setJsTimeSource") && m.getParameterCount() == 1 && m.getParameterTypes()[0].isInstance(this)) {
        try {
          m.invoke(context, this);
        } catch (ReflectiveOperationException e) {
          throw new IllegalStateException("The JavaScript engine refused the time source", e);
        }
      }
    }
  }
  
  /**
   * A frozen source keeps its offset, but forwarded time is still added to the total.
   */
  private void advance( long dif, boolean vt ) {
  	if (!frozen)
    virtualOffset += dif;
  	if (vt)
  		forwardedTotal += dif;
  }
  
  /**
   * Advance the virtual time to the target, by at least one unit.
   * @return forwarded total
   */
  public long forwardTo( long targt ) {
  	// Forwarding is at least 1 unit, even when the target is already past, so time always moves.
  	long dif = Math.max( 1, targt - getVirtualTime() );
  	advance( dif, true );
  	return forwardedTotal;
  }
}

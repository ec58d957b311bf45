package com.dallator.xml.core.bom.script;

import com.dallator.mozilla.javascript.Context;

public class MarthaJsTimeSource extends Context.JsTimeSource {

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
  
  @Override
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
  	return super.getJsTime();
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

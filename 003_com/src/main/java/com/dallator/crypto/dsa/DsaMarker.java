/*
 * Empty class with only a public no-argument constructor and no state.
 */
package com.dallator.crypto.dsa;

public class DsaMarker {

  public DsaMarker() {
  }

}

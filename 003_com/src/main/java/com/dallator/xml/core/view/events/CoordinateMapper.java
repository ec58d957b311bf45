/*
 * Maps a single coordinate, applied separately to x and y.
 */
package com.dallator.xml.core.view.events;

public interface CoordinateMapper {
  
  int map(int coordiate);

}

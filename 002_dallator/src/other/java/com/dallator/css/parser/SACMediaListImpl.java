package com.dallator.css.parser;

import java.util.ArrayList;

import org.w3c.css.sac.SACMediaList;

/**
 * Media list kept in insertion order; duplicates and null are stored as given.
 */
public class SACMediaListImpl implements SACMediaList {

  private ArrayList mediaItems = new ArrayList(10);

  /**
   * Item count of the media list.
   */
  @Override
  public int getLength() {
    return mediaItems.size();
  }

  /**
   * Returns the medium at <code>index</code>.
   *
   * @param index
   *          The position to get an element from.
   */
  @Override
  public String item(int index) {
    return (String)mediaItems.get(index);
  }

  public void add (String aMedium) {
    mediaItems.add(aMedium);
  }

  @Override
  public String toString(){
    // Joins media with ", " and no trailing separator; an empty list yields an empty string.
    StringBuffer sb = new StringBuffer();
    int l = getLength();
    for (int i =0; i < l; i++){
      sb.append(item(i));
      if (i < l-1)
        sb.append(", ");
    }
    return sb.toString();
  }
  
}

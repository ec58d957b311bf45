/*
 * Keeps spelling-error markers, each an offset and length, for DOM text or CDATA nodes, with one
 * SortedList per node in a weak map. Callers pass either a boundary point, which is moved to its
 * word start by the spell checker's view-sequence tools, or a Word, whose start point is used as
 * is. Adding, replacing or removing a marker sends a MarkerChangeEvent to the registered
 * listeners. shiftMarkers moves, trims or drops markers after an edit and sends changed and
 * removed markers in batches. lastData and lastOffset hold the node and offset last touched
 * through addWrongMarker or updateLastOffset.
 */
package com.dallator.edf.spellcheck;

import com.dallator.edf.marker.MarkerHandlerExt;
import com.dallator.util.SortedList;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.xml.core.view.css.annotate.Annotator;
import com.dallator.xml.core.view.css.annotate.MissSpelledAnnotator;
import com.dallator.xml.core.view.css.marker.MarkerChangeEvent;
import com.dallator.xml.core.view.css.marker.MarkerChangeListener;
import com.dallator.xml.core.view.css.marker.MarkerData;
import com.dallator.xml.core.view.css.text.AbstractViewCharSequence;
import com.dallator.xml.core.view.css.text.ViewCharSequenceTools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.WeakHashMap;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class WrongMarkerHandlerImpl implements MarkerHandlerExt {

  /**
   * Event kinds passed to MarkerChangeEvent; NONE is also the per-marker reset value in
   * shiftMarkers.
   */
  private static final short NONE = 0;
  private static final short ADDED = 1;
  private static final short REMOVED = 2;
  private static final short MOVED = 3;
  private static final short CHANGED = 4;


  private static final boolean DEBUG_ENABLED = false;

  /**
   * Weak keys let a text node's entry go once nothing else refers to the node. Each value is a
   * SortedList of WrongMarkerData ordered by start offset through compareTo. Removal paths drop a
   * node whose list becomes empty, so hasMarkerData reports whether any marker is left.
   */
  private WeakHashMap markersByNode = null;

  private SpellChecker spellChecker;

  /**
   * Node and offset of the last marker placement; addWrongMarker compares them with each new
   * placement.
   */
  private int lastOffset;
  private CharacterData lastData;

  private ArrayList changeListeners = null;

  private Annotator annotator = null;


  public WrongMarkerHandlerImpl(SpellChecker spellChecker) {

    this.spellChecker = spellChecker;
    this.markersByNode = new WeakHashMap();
    this.annotator = new MissSpelledAnnotator();
    
  }

 
  /**
   * Clears every marker through the iterators, so removal during iteration is allowed, and sends
   * one REMOVED event per marker before dropping the node.
   */
  public void removeAllMarker() {
    Iterator keyIter = markersByNode.keySet().iterator();
    while (keyIter.hasNext()) {
      CharacterData nextNode = (CharacterData) keyIter.next();
      Iterator markerIter = getMarkerList(nextNode).iterator();
      while (markerIter.hasNext()) {
        WrongMarkerData marker = (WrongMarkerData) markerIter.next();
        markerIter.remove();
        notifyListenersOfMarker(nextNode, marker, REMOVED);
      }
      keyIter.remove();
    }
  }

  /**
   * The word at point is read once. Then every marker in nodes whose parent element has this
   * language, and whose own word text equals it, is removed with a REMOVED event. The parent is
   * cast to Element, so each marked node must have an element parent. A node is dropped when its
   * list becomes empty.
   */
  public void removeAllMarker(BoundaryPoint point, String language) {
    String word = ((AbstractViewCharSequence) spellChecker.getViewCharSequence()).getTools().getWordAt(point);

    Iterator keyIter = markersByNode.keySet().iterator();
    while (keyIter.hasNext()) {
      CharacterData nextNode = (CharacterData) keyIter.next();

      if (language.equals(spellChecker.getLanguage2((Element) nextNode.getParentNode()))) {
        SortedList list = getMarkerList(nextNode);
        Iterator markerIter = list.iterator();
        while (markerIter.hasNext()) {
          WrongMarkerData marker = (WrongMarkerData) markerIter.next();
          if (word.equals(getWordAtMarker(nextNode, marker))) {
            markerIter.remove();
            notifyListenersOfMarker(nextNode, marker, REMOVED);
          }
        }
        
        if (list.isEmpty()) {
          keyIter.remove();
        }
      }
    }
  }

  /**
   * Same as the single-language form, but the parent's language is looked up once per node and
   * compared with each entry of languages.
   */
  public void removeAllMarker(BoundaryPoint point, String[] languages) {
    String word = ((AbstractViewCharSequence) spellChecker.getViewCharSequence()).getTools().getWordAt(point);

    Iterator keyIter = markersByNode.keySet().iterator();
    while (keyIter.hasNext()) {
      CharacterData nextNode = (CharacterData) keyIter.next();

      String l2 = spellChecker.getLanguage2((Element) nextNode.getParentNode());

      for (int i = 0; i < languages.length; i++) {
        
        if (languages[i].equals(l2)) {
          SortedList list = getMarkerList(nextNode);
          Iterator markerIter = list.iterator();
          while (markerIter.hasNext()) {
            WrongMarkerData marker = (WrongMarkerData) markerIter.next();
            if (word.equals(getWordAtMarker(nextNode, marker))) {
              markerIter.remove();
              notifyListenersOfMarker(nextNode, marker, REMOVED);
            }
          }
          
          if (list.isEmpty()) {
            keyIter.remove();
          }
        }        
      }
    }
  }


  /**
   * When the tools find no word start, the point itself is used. A marker counts only if it starts
   * exactly there, not if it merely covers the point.
   */
  public boolean isMarked(BoundaryPoint point) {
    BoundaryPoint wordStartPoint = ((AbstractViewCharSequence) spellChecker.getViewCharSequence()).getTools().getWordStartPoint(point);
    if (wordStartPoint == null) {
      wordStartPoint = point;
    }
    return hasMarkerAt(wordStartPoint);
  }

  public boolean hasMarkerData() {
    return !markersByNode.isEmpty();
  }  

  public boolean isMarked(Word word) {
    return hasMarkerAt(word.getStartPoint());
  }


  /**
   * Only text or CDATA containers can carry markers; any other container gives false.
   */
  private boolean hasMarkerAt(BoundaryPoint point) {
    CharacterData nextNode = getTextNode(point);
    if (nextNode != null) {
      return (findMarkerAt(nextNode, point.getOffset()) != null);
    }

    return false;
  }


  /**
   * The marker length comes from newWord, not from the text found at the point.
   */
  public void addMarker(BoundaryPoint point, String newWord) {
    ViewCharSequenceTools t = ((AbstractViewCharSequence) spellChecker.getViewCharSequence()).getTools();
    BoundaryPoint startPoint = t.getWordStartPoint(point);
    addWrongMarker(startPoint, newWord.length());
  }

  public void addMarker(Word word) {
    addWrongMarker(word.getStartPoint(), word.getWordString().length());
  }

  /**
   * Creates the node's list on its first marker. If a marker already starts at this offset, it
   * gets the new length, is re-sorted and reported as CHANGED. Otherwise overlapping markers are
   * removed first and the new one is added as ADDED. A length below 1 or a negative offset makes
   * the WrongMarkerData constructor throw IllegalArgumentException, so an empty word cannot be
   * marked.
   */
  private void addWrongMarker(BoundaryPoint point, int markerLength) {
    CharacterData nextNode = getTextNode(point);

    if (nextNode != null) {

      int offset = point.getOffset();
      SortedList list = getMarkerList(nextNode);
      if (list == null) {
        list = new SortedList();
        markersByNode.put(nextNode, list);
      }

      // Same node as last time (or first use): with lastOffset 10 and offset 4, lastOffset drops
      // to 4 and adjustRange is skipped. With offset 15, adjustRange gets (10, 15). Either way
      // lastOffset ends at the new offset. A different node just resets both fields.
      if (lastData == null || (lastData != null && lastData.equals(nextNode))) {
        if (lastOffset > offset) {
          lastOffset = offset;
        }
        if (lastData == null) {
          lastData = nextNode;
        }
        if (lastOffset < offset) {
          adjustRange(nextNode, list, lastOffset, offset);
        }
        lastOffset = offset;
      } else {
        lastData = nextNode;
        lastOffset = offset;
      }

      WrongMarkerData markerData = findMarkerByOffset(list, offset);
      if (markerData == null) {
        WrongMarkerData marker = new WrongMarkerData(offset, markerLength);
        removeOverlappingMarkers(nextNode, list, marker);
        list.add(marker);
        notifyListenersOfMarker(nextNode, marker, ADDED);
      } else {
        replaceMarker(nextNode, list, markerData, offset, markerLength);
        notifyListenersOfMarker(nextNode, markerData, CHANGED);
      }
    }
  }

  /**
   * Returns null in every case, whether or not a marker was removed.
   */
  public Object removeMarker(BoundaryPoint point) {
    ViewCharSequenceTools t = ((AbstractViewCharSequence) spellChecker.getViewCharSequence()).getTools();
    BoundaryPoint startPoint = t.getWordStartPoint(point);
    return removeMarkerAt(startPoint);
  }

  public Object removeMarker(Word word) {
    return removeMarkerAt(word.getStartPoint());
  }

  /**
   * Only a marker starting exactly at the point's offset is removed. The node is dropped from the
   * map once its list is empty.
   */
  private Object removeMarkerAt(BoundaryPoint point) {
    CharacterData nextNode = getTextNode(point);

    if (nextNode != null) {
      WrongMarkerData foundMarker = findMarkerAt(nextNode, point.getOffset());
      if (foundMarker != null) {
        SortedList list = getMarkerList(nextNode);
        list.remove(foundMarker);
        notifyListenersOfMarker(nextNode, foundMarker, REMOVED);
        if (list.isEmpty()) {
          markersByNode.remove(nextNode);
        }
      }
    }
    return null;
  }

  public void updateMarker(BoundaryPoint point, String newWord) {
  }

  public void updateMarker(Word word) {
  }



  public boolean isValidMarked(BoundaryPoint point, String newWord) {
    return isMarkerValidAt(((AbstractViewCharSequence) spellChecker.getViewCharSequence()).getTools().getWordStartPoint(point), newWord.length());
  }

  public boolean isValidMarked(Word word) {
    return isMarkerValidAt(word.getStartPoint(), word.getWordString().length());
  }

  /**
   * A marker is valid only when one starts at the offset with exactly this length, because equals
   * compares both values. For example, a marker (5,4) checked with length 6 gives false.
   */
  private boolean isMarkerValidAt(BoundaryPoint point, int wordLength) {
    CharacterData nextNode = getTextNode(point);
    if (nextNode != null && markersByNode.containsKey(nextNode)) {
      SortedList list = getMarkerList(nextNode);

      WrongMarkerData markerData = findMarkerByOffset(list, point.getOffset());
      if (markerData != null) {
        return markerData.equals(new WrongMarkerData(point.getOffset(), wordLength));
      }
    }
    return false;
  }


  /**
   * The word start is found from the point's word-start index. The word's text length sets the
   * range to clear.
   */
  public void removeMarkerInsideWord(BoundaryPoint point) {
    ViewCharSequenceTools t = ((AbstractViewCharSequence) spellChecker.getViewCharSequence()).getTools();
    BoundaryPoint startPoint =  t.getWordStart(t.getWordStartIndex(point));
    if (startPoint != null) {
      String word = t.getWordAt(startPoint);
      if (word != null) {
        removeMarkersInRange(startPoint, word.length());
      }
    }
  }

  public void removeMarkerInsideWord(Word word) {
    removeMarkersInRange(word.getStartPoint(), word.getWordString().length());
  }


  /**
   * Checks offsets offset+1 through offset+range inclusive, so a marker starting exactly at
   * startPoint is not touched. For example, start 5 and range 3 checks 6, 7 and 8. Each check is a
   * linear scan of the list.
   */
  private void removeMarkersInRange(BoundaryPoint startPoint, int range) {
    if (startPoint != null) {
      CharacterData nextNode = getTextNode(startPoint);
      if (nextNode != null) {
        SortedList list = getMarkerList(nextNode);

        if (list != null) {
          int offset = startPoint.getOffset();
          int endOffset = offset + range;
          for (int i = offset + 1; i <= endOffset; i++) {
            WrongMarkerData data = findMarkerByOffset(list, i);
            if (data != null) {
              if (list.remove(data)) {
                notifyListenersOfMarker(nextNode, data, REMOVED);
              }
            }
          }
          if (list.isEmpty()) {
            markersByNode.remove(nextNode);
          }
        }
      }
    }
  }


  /**
   * Returns a new array in list order (by start offset), or null for non-text nodes and for nodes
   * without markers.
   */
  public MarkerData[] getMarkerData(Node node) {
  	if (DOMToolkit.isTextOrCDATANode(node)) {
  		SortedList list = getMarkerList((CharacterData) node);
  		if (list != null) {
  			return (MarkerData[]) list.toArray(new MarkerData[list.size()]);
  		}
  	}
    return null;
  }

  /**
   * The listener list is created on first registration.
   */
  public void addMarkerChangeListener(MarkerChangeListener listener) {
    if (changeListeners == null) {
      changeListeners = new ArrayList();
    }
    changeListeners.add(listener);
  }

  public void removeMarkerChangeListener(MarkerChangeListener listener) {
    if (changeListeners != null) {
      changeListeners.remove(listener);
    }
  }

  public Annotator getAnnotator() {
    return annotator;
  }

  /**
   * Each listener gets its own event carrying the whole marker list; an empty list sends nothing.
   */
  private void notifyListenersOfMarkers(CharacterData nextNode, ArrayList list, short markerEvent) {
    ArrayList listeners = changeListeners;
    if (listeners != null && !listeners.isEmpty() && !list.isEmpty()) {
      Iterator listenerIter = listeners.iterator();
      while (listenerIter.hasNext()) {
        MarkerChangeListener listener = (MarkerChangeListener) listenerIter.next();
        listener.handleMarkerChange(new MarkerChangeEvent(nextNode, list, this, markerEvent));
      }
    }
  }

  private void notifyListenersOfMarker(CharacterData node, WrongMarkerData data, short markerEvent) {
    ArrayList listeners = changeListeners;
    if (listeners != null && !listeners.isEmpty()) {
  		Iterator listenerIter = listeners.iterator();
  		while (listenerIter.hasNext()) {
  			MarkerChangeListener listener = (MarkerChangeListener) listenerIter.next();
  			listener.handleMarkerChange(new MarkerChangeEvent(node, data, this, markerEvent));
  		}
  	}
  }
  
  
  void checkLastData(CharacterData nextNode) {
    if (nextNode == lastData) {
      SortedList groar = getMarkerList(nextNode);
      if (groar == null) {
        return;
      }
    }
  }

  /**
   * Removes every marker after the one that starts exactly at offset, working from the end so
   * lower indexes stay valid. If no marker starts there, the index is -1 and the whole list is
   * cleared.
   */
  private void removeMarkersFrom(CharacterData node, SortedList list, int offset) {

    int index = findMarkerIndex(list, offset);
    for (int i = list.size() - 1; i > index; i--) {
      WrongMarkerData removedMarker = (WrongMarkerData) list.remove(i);
      notifyListenersOfMarker(node, removedMarker, REMOVED);
    }
  }

  /**
   * Removes each marker whose half-open range [start, end) contains the new marker's start or end.
   * New (5,3) ends at 8, so existing (7,4) covering [7,11) goes, while (2,3) covering [2,5) stays.
   * A marker lying wholly inside the new range, such as [6,7), matches neither test and stays. i--
   * keeps the element that slides into the freed slot from being skipped.
   */
  private void removeOverlappingMarkers(CharacterData node, SortedList list, WrongMarkerData startMarker) {
    int startOffset = startMarker.getStartOffset();
    int endOffset = startOffset + startMarker.getLength();
    for (int i = 0; i < list.size(); i++) {
      WrongMarkerData marker = (WrongMarkerData) list.get(i);
      int markerStartOffset = marker.getStartOffset();
      int markerEndOffset = markerStartOffset + marker.getLength();
      if ((startOffset >= markerStartOffset && startOffset < markerEndOffset) ||
          (endOffset >= markerStartOffset && endOffset < markerEndOffset)) {
        list.remove(i);
        i--;
        notifyListenersOfMarker(node, marker, REMOVED);
      }
    }
  }


  /**
   * Moves lastOffset only when the word start lies in lastData; points in other nodes leave both
   * fields unchanged.
   */
  void updateLastOffsetAt(BoundaryPoint pt) {
    ViewCharSequenceTools t = ((AbstractViewCharSequence) spellChecker.getViewCharSequence()).getTools();
    BoundaryPoint startPoint = t.getWordStartPoint(pt);
    updateLastOffset(startPoint);
  }

  void updateLastOffset(Word word) {
    updateLastOffset(word.getStartPoint());
  }
  
  
  void updateLastOffset(BoundaryPoint point) {
    CharacterData nextNode = getTextNode(point);
    if (nextNode != null && nextNode.equals(lastData)) {
      lastOffset = point.getOffset();
    }
  }

  /**
   * Lists each node's markers with their word text, offset and length, followed by the node
   * itself.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("---------------------------------------------\n");

    buffer.append("marked as wrong: \n\t");
    Iterator keyIter = markersByNode.keySet().iterator();
    while (keyIter.hasNext()) {
      CharacterData nextNode = (CharacterData) keyIter.next();

      Iterator markerIter = getMarkerList(nextNode).iterator();
      while (markerIter.hasNext()) {
        WrongMarkerData nextData = (WrongMarkerData) markerIter.next();
        String word = getWordAtMarker(nextNode, nextData);
        buffer.append(word + "(" + nextData.getStartOffset() + "," + nextData.getLength() + ");   ");
      }

      buffer.append("\n\t\t" + "[" + nextNode.hashCode() + "] " + nextNode + "\n\n\t");
    }

    buffer.append("\n---------------------------------------------\n\n\n");

    return buffer.toString();
  }

  /**
   * Returns null for a null point or a container that is neither text nor CDATA.
   */
  private CharacterData getTextNode(BoundaryPoint point) {
    CharacterData ret = null;
    if (point != null) {
      if (DOMToolkit.isTextOrCDATANode(point.getContainer())) {
        ret = (CharacterData) point.getContainer();
      }
    }
    return ret;
  }


  private SortedList getMarkerList(CharacterData node) {
    return (SortedList) markersByNode.get(node);
  }

  private String getWordAtMarker(CharacterData node, WrongMarkerData data) {
    ViewCharSequenceTools t = ((AbstractViewCharSequence) spellChecker.getViewCharSequence()).getTools();
    return t.getWordAt(new BoundaryPoint(node, data.getStartOffset()));
  }
  

  private void adjustRange(CharacterData node, SortedList list, int lastOffset, int nextOffset) {
  }

  /**
   * Walks in offset order and stops after passing offset. The index comes from indexOf, which
   * matches by equals (offset and length). Returns -1 when no marker starts at offset.
   */
  private int findMarkerIndex(SortedList list, int offset) {
    WrongMarkerData data = null;
    Iterator iter = list.iterator();
    while (iter.hasNext() && (data == null || data.startOffset < offset)) {
      data = (WrongMarkerData) iter.next();
      if (data.startOffset == offset) {
        return list.indexOf(data);
      }
    }
    return -1;
  }

  /**
   * Index of the first marker starting at or after offset, or -1 if every marker starts before it.
   */
  private int findIndexAtOrAfter(SortedList list, int offset) {
    WrongMarkerData data = null;
    Iterator iter = list.iterator();
    while (iter.hasNext()) {
      data = (WrongMarkerData) iter.next();
      if (data.startOffset >= offset) {
        return list.indexOf(data);
      }
    }
    return -1;
  }

  
  /**
   * Looks through the map and returns null for unknown nodes; findMarkerByOffset does the same on
   * a list and allows null.
   */
  private WrongMarkerData findMarkerAt(CharacterData node, int offset) {
    if (markersByNode.containsKey(node)) {
      Iterator markerIter = getMarkerList(node).iterator();
      while (markerIter.hasNext()) {
        WrongMarkerData markerData = (WrongMarkerData) markerIter.next();
        if (markerData.getStartOffset() == offset) {
          return markerData;
        }
      }
    }
    return null;
  }

  private WrongMarkerData findMarkerByOffset(SortedList list, int offset) {
    if (list != null) {
      Iterator listIter = list.iterator();
      while (listIter.hasNext()) {
        WrongMarkerData data = (WrongMarkerData) listIter.next();
        if (data.getStartOffset() == offset) {
          return data;
        }
      }
    }
    return null;
  }

  /**
   * A positive sign inserts sign characters at offset; a negative sign deletes |sign| characters
   * starting at offset. Markers are walked in offset order, and mode only moves forward through
   * the cases, falling through so that one marker can be tested again in the next mode. The list
   * must be non-empty because of the do-while, which the early return ensures. Changed markers are
   * reported first, then removed ones, each as one batch.
   */
  void shiftMarkers(CharacterData node, int offset, int sign, boolean caretAtOffset) {
  	if (sign == 0) {
  		return;
  	}

  	boolean toRight = sign > 0;
  	int change = Math.abs(sign);

  	SortedList list = getMarkerList(node);
  	if (list == null || list.isEmpty()) {
  		return;
  	}

  	WrongMarkerData correctMarker = null;

  	int contentChanged = NONE;
  	Iterator listIter = list.iterator();

  	final int CONTENT_BEFORE = 0;
  	final int CONTENT_AT = 1;
  	final int CONTENT_IN = 2;
  	final int CONTENT_AT_RIGHT = 3;
  	final int CONTENT_AFTER = 4;
  	int mode = CONTENT_BEFORE;

  	ArrayList changedElements = new ArrayList();
  	ArrayList removedElements = new ArrayList();

  	do {
  		WrongMarkerData marker = (WrongMarkerData) listIter.next();
  		int markerOffset = marker.getStartOffset();
  		int markerLength = marker.getLength();

  		switch (mode) {
  			// Markers ending before offset are left untouched.
  			case CONTENT_BEFORE:
  				if (markerOffset + markerLength < offset) {
  					break;
  				}
  				mode = CONTENT_AT;
  			// A marker that starts before offset and reaches it: a deletion ending past the
  			// marker's end cuts it to offset - start and keeps it as correctMarker for a later
  			// merge. Otherwise its length changes by sign, except for an insertion with
  			// caretAtOffset. Deletion at 10 of 4 cuts (6,6) to (6,4). Insertion at 10 of 3 without
  			// the caret grows it to (6,9).
  			case CONTENT_AT:
  				assert(markerOffset + markerLength >= offset);
  				if (markerOffset < offset) {
  					if (!toRight && markerOffset + markerLength < offset + change) {
  						markerLength = offset - markerOffset;
  						mode = CONTENT_IN;
  						correctMarker = marker;
  					} else {
  						if ((toRight && !caretAtOffset) || !toRight) {
  							markerLength += sign;
  						}
  						mode = CONTENT_AFTER;
  					}
  					if (marker.getLength() != markerLength) {
  						marker.changeLength(markerLength);
  						contentChanged = CHANGED;
  					}
  					break;
  				} else {
  					mode = CONTENT_IN;
  				}
  			// Markers starting at or after offset and ending by offset+change move right on
  			// insertion and are removed on deletion.
  			case CONTENT_IN:
  				assert(markerOffset + markerLength >= offset);
  				assert(markerOffset >= offset);
  				if (markerOffset + markerLength <= offset + change) {
  					if (toRight) {
  						marker.changeOffset(markerOffset + sign);
  						contentChanged = CHANGED;
  					} else if (markerOffset + markerLength <= offset + change) {
  						listIter.remove();
  						contentChanged = REMOVED;
  					}
  					break;
  				} else {
  					mode = CONTENT_AT_RIGHT;
  				}
  			// A marker starting inside a deleted range but running past it either merges into
  			// correctMarker or is trimmed to start at offset. With correctMarker (6,4) after
  			// deleting 4 characters at 10, marker (12,5) adds 5 - (14 - 12) = 3, giving (6,7), and
  			// is removed.
  			case CONTENT_AT_RIGHT:
  				assert(markerOffset + markerLength >= offset);
  				assert(markerOffset >= offset);
  				assert(markerOffset + markerLength > offset + change);
  				if (markerOffset < offset + change) {
  					if (toRight) {
  						marker.changeOffset(markerOffset + sign);
  						contentChanged = CHANGED;
  					} else if (correctMarker != null) {
  						correctMarker.changeLength(correctMarker.getLength() + markerLength - ((offset + change) - markerOffset));
  						listIter.remove();
  						contentChanged = REMOVED;
  					} else {
  						int newOffset = offset;
  						int newLength = markerLength - ((offset + change) - markerOffset);
  						marker.changeWhole(newLength, newOffset);
  						contentChanged = CHANGED;
  					}
  					break;
  				} else {
  					mode = CONTENT_AFTER;
  				}
  			// Every later marker moves by sign; the asserts check this only when assertions are
  			// enabled.
  			case CONTENT_AFTER:
  				assert(markerOffset + markerLength >= offset);
  				assert(markerOffset >= offset);
  				assert(markerOffset + markerLength > offset + change);
  				assert(markerOffset >= offset + change);

  				marker.changeOffset(markerOffset + sign);
  				contentChanged = CHANGED;
  				break;
  		}

  		if (contentChanged == CHANGED) {
  			changedElements.add(marker);
  		} else if (contentChanged == REMOVED) {
  			removedElements.add(marker);
  		}

  		contentChanged = NONE;
  	} while (listIter.hasNext());

  	if (!changedElements.isEmpty()) {
  		notifyListenersOfMarkers(node, changedElements, CHANGED);
  	}
  	if (!removedElements.isEmpty()) {
  		notifyListenersOfMarkers(node, removedElements, REMOVED);
  	}

  }


  /**
   * The marker is taken out and added back so the sorted list places it by its new offset;
   * overlaps are cleared before it is added back. Callers send the event.
   */
  private void replaceMarker(CharacterData node, SortedList list, WrongMarkerData oldMarker, int newOffset, int newLength) {
    int index = list.indexOf(oldMarker);
    if (index >= 0) {
      list.remove(index);
      oldMarker.changeWhole(newLength, newOffset);
      removeOverlappingMarkers(node, list, oldMarker);
      list.add(oldMarker);
    }
  }

  /**
   * Gives an empty string when no markers exist, otherwise the toString listing.
   */
  String describeMarkers() {
    if (!markersByNode.isEmpty()) {
      return toString();
    }
    return "";
  }


  /**
   * A marker is created with an offset of 0 or more and a length of 1 or more. Its former values
   * keep one step of history for hasChanged. equals and hashCode use offset and length, while
   * compareTo uses only the offset, so two markers at the same offset sort as equal.
   */
  private class WrongMarkerData implements MarkerData, Comparable {

    private int startOffset;
    private int length;
    private int formerStartOffset;
    private int formerLength;

    public WrongMarkerData(int startOffset, int length) throws IllegalArgumentException {
      if (startOffset < 0) {
        throw new IllegalArgumentException("Illegal wrong marker offset (offset < 0)");
      }
      if (length < 1) {
        throw new IllegalArgumentException("Illegal wrong marker length (length < 0)");
      }
      this.startOffset = startOffset;
      this.length = length;
      this.formerStartOffset = startOffset;
      this.formerLength = length;
    }

    public int getLength() {
      return length;
    }

    public int getStartOffset() {
      return startOffset;
    }

    public int getFormerLength() {
      return formerLength;
    }

    public int getFormerStartOffset() {
      return formerStartOffset;
    }

    public void changeLength(int length) {
      changeWhole(length, startOffset);
    }

    public void changeOffset(int offset) {
      changeWhole(length, offset);
    }

    /**
     * Saves the current values before overwriting them, so only the latest change is remembered.
     * Note the argument order: length first, then offset.
     */
    public void changeWhole(int length, int offset) {
      formerLength = this.length;
      formerStartOffset = this.startOffset;
      this.length = length;
      this.startOffset = offset;
    }

    /**
     * Unlike changeWhole, this leaves the former offset as it was.
     */
    public void setOffset(int offset) throws IllegalArgumentException {
      if (offset < 0) {
        throw new IllegalArgumentException("Illegal wrong marker offset (offset < 0)");
      }
      this.startOffset = offset;
    }

    public boolean hasChanged() {
      return (startOffset != formerStartOffset || length != formerLength);
    }

    public boolean equals(Object obj) {
      if (obj instanceof WrongMarkerData) {
        WrongMarkerData casted = (WrongMarkerData) obj;
        return (casted.getLength() == this.length && casted.getStartOffset() == this.startOffset);
      } else {
        return false;
      }
    }

    public int hashCode() {
      return 31 * startOffset + length;
    }

    public String toString() {
      StringBuffer buffer = new StringBuffer("[");
      buffer.append("o:");
      buffer.append(startOffset);
      buffer.append(", ");
      buffer.append("l:");
      buffer.append(length);
      buffer.append("]-[");
      buffer.append(hashCode());
      buffer.append("]");
      return buffer.toString();
    }

    /**
     * Compares by start offset; any other type compares as 0.
     */
    public int compareTo(Object obj) {
      if ((obj instanceof WrongMarkerData)) {
        int entryOffset = ((WrongMarkerData) obj).getStartOffset();
        if (this.startOffset < entryOffset) {
          return -1;
        } else if (this.startOffset > entryOffset) {
          return 1;
        }
      }
      return 0;
    }
  }


  public void addMarker(BoundaryPoint point, int length) {
  }

  public void removeMarker(BoundaryPoint point, int length) {
  }



}

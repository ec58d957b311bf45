package com.dallator.edf.text2;

import com.dallator.util.StringUtils;
import com.dallator.util.dom.DomUtil;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.MutationEvent;

/**
 * Keeps the marks of a MarkerSet in step with text mutations.
 */
public class DomListener implements EventListener
{
  private MarkerSet handler;

  public DomListener(MarkerSet markerHandler)
  {
    this.handler = markerHandler;
  }

  @Override
  public void handleEvent(Event evt)
  {
    Node n = (Node) evt.getTarget();
    String type = evt.getType();
    if (type.equals("DOMCharacterDataModified"))
    {
      MutationEvent me = (MutationEvent) evt;
      StringUtils.StringDiff d = new StringUtils.StringDiff(me.getPrevValue(), me.getNewValue());
      // A start of -1 means the values do not differ, so nothing is shifted.
      if (d.getStart() > -1)
      {
        // The shift is the new segment length minus the old one. For example, replacing 2
        // characters with 5 shifts by +3.
        handler.shiftMarks(((CharacterData) n), d.getStart(),
          d.getRight().length() - d.getLeft().length(), startsWithSymbol(d.getRight()));
        // The hook runs after the marks have been shifted.
        this.onCharacterDataChanged(((CharacterData) n), d);
      }
    }
    else if (type.equals("DOMNodeRemoved") && DomUtil.isCharacterData(n))
    {
      // A removed text node drops all of its marks.
      handler.removeMarks(((CharacterData) n));
    }
  }

  /**
   * To be overwritten if the body of the listener needs to be customized.
   * 
   * @param characterData
   *          The affected character data
   * @param diff
   *          The string diff
   */
  protected void onCharacterDataChanged(CharacterData characterData,
    StringUtils.StringDiff diff)
  {
    // nothing done here
  }

  /**
   * Checks if a string starts with a character that is neither a letter nor a digit.
   */
  protected boolean startsWithSymbol(String s)
  {
    if (s != null && s.length() > 0)
    {
      return !Character.isLetterOrDigit(s.charAt(0));
    }
    return false;
  }

  /**
   * Returns the markerhandler this listener feeds
   * 
   * @return The markerhandler
   */
  public MarkerSet getHandler()
  {
    return handler;
  }
}

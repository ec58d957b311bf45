/*
 * Window operations offered to scripts: its document and name, closing, stopping, focus, blur and
 * alert dialogs, plus DOM event listening as an EventTarget.
 */
package com.dallator.xml.core.bom.interfaces;

import org.w3c.dom.Document;
import org.w3c.dom.events.EventTarget;

public interface Window extends EventTarget {

  public Document getDocument();

  public void setName( String name );

  public String getName();

  public void close();

  public void stop();

  public void focus();

  public void blur();

  public void alert( String dialogMessage );

}

package com.dallator.edf;

import com.dallator.xml.core.model.style.StyleResolver;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The application values of a component, that style sheets read by name. They are kept across
 * documents: each value goes to the shown document as an application property, and all of them
 * go again to every document the component opens.
 */
public class CSSApplicationValues {

  private final EditorComponent component;
  private final HashMap values = new HashMap();

  public CSSApplicationValues(EditorComponent component) {
    this.component = component;
    component.addPropertyChangeListener("document", new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        for (Iterator it = values.entrySet().iterator(); it.hasNext();) {
          Map.Entry entry = (Map.Entry) it.next();
          apply((String) entry.getKey(), entry.getValue());
        }
      }
    });
  }

  public void putValue(String name, Object value) {
    values.put(name, value);
    apply(name, value);
  }

  public Object getValue(String name) {
    return values.get(name);
  }

  public Object removeValue(String name) {
    Object old = values.remove(name);
    apply(name, null);
    return old;
  }

  private void apply(String name, Object value) {
    StyleResolver document = component.getStyledDocument();
    if (document != null) {
      document.setProperty(name, value);
    }
  }
}

/*
 * A source pane whose editability is exposed as a contentEditable bean property that fires change
 * events only when the value changes, through setEditable. refresh does nothing.
 */
package com.dallator.xml.tools.marthainspector.gui;

import com.dallator.edf.text.SourcePane;
import com.dallator.util.beans.JavaBean;

public class XMLSourceView extends SourcePane implements JavaBean {

  private boolean contentEditable = true;

  public void refresh() {}

  public void setContentEditable(boolean contentEditable) {
    if (contentEditable != this.contentEditable) {
      setEditable(contentEditable);
      this.contentEditable = contentEditable;
      firePropertyChange("contentEditable", !this.contentEditable, this.contentEditable);
    }
  }

  public boolean isContentEditable() {
    return contentEditable;
  }

}

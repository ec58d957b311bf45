/*
 * Declares what a style template view exposes: applying templates to a computed style through a
 * StyleTemplateTools instance, a set of state queries, adding and removing DOM style sheets, and
 * switches for which kinds of template entries are shown.
 */
package com.dallator.edf.styletemplates;

import com.dallator.xml.core.model.style.ComputedStyleView;

import java.util.ArrayList;

import org.w3c.dom.stylesheets.StyleSheet;
import org.w3c.dom.stylesheets.StyleSheetList;

public interface StyleTemplateView {

    public void applyTemplate(ComputedStyleView currentStyle, StyleTemplateTools tools, boolean setSkipProperty);

    public void setReadOnly(boolean view);

    /**
     * Returns a raw ArrayList, so element types are unchecked and callers must cast what they
     * read.
     */
    public ArrayList getTemplates();

    public boolean isUseOwnSheets();

    public boolean isEnabled();

    public boolean isModified();

    public boolean isExpanded();

    public boolean isSelected();

    public boolean isEditable();

    public boolean isFocused();

    public boolean isValid();

    public boolean isLoaded();

    public boolean isDirty();

    public boolean isActive();

    public void addStyleSheet(StyleSheet sheet);

    public void removeStyleSheet(StyleSheet sheet);

    public StyleSheetList getStyleSheets();

    public void setShowAll(boolean val);

    public void setShowGroups(boolean val);

    public void setShowToggles(boolean val);

    public void setShowSetters(boolean val);

    public void setShowDefaults(boolean val);

    public void setShowContexts(boolean val);

    public void setShowNotContexts(boolean val);

    public void setShowInherited(boolean val);

    public void setShowOverrides(boolean val);

    public void setShowHidden(boolean val);

}

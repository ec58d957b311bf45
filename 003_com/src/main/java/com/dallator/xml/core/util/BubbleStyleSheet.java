package com.dallator.xml.core.util;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.util.ClassNames;
import com.dallator.util.beans.BooleanReadOnlyProperty;
import com.dallator.util.beans.Disjunction;
import com.dallator.util.css.RuleToggle;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Applies a style marker for the bubble margins to the style sheet of a
 * user agent style sheet.
 *
 * <p>
 * To use this class, set the user agent style sheet with
 * {@link #setUserAgentSheet(UserAgentStyleSheet)} and add boolean properties
 * using {@link #addProperty(BooleanReadOnlyProperty)}. The class disjuncts all
 * properties added via this method and enables the marker accordingly.
 * </p>
 */
public class BubbleStyleSheet {

  public static final String BUBBLE_MARGIN_ID = "bubble-margin";
  public static final String STYLE_SHEET_TITLE = "roEdfBubbleStyleSheet";
  private UserAgentStyleSheet userAgentSheet;
  private StyleSheetListener sheetListener;
  private CSSStyleSheetImpl styleSheet;

  private Disjunction disjunction;
  private RuleToggle marker;

  /**
   * Sets the user agent stylesheet that this implementation will react on. A
   * {@code styleSheet} property change event on the provided value will cause
   * the stylesheet to be refreshed.
   *
   * @param userAgentSheet the user agent stylesheet to monitor
   */
  public void setUserAgentSheet(UserAgentStyleSheet userAgentSheet) {
    // Setting the same sheet again does nothing. Otherwise the listener moves from the old sheet
    // to the new one, and the style sheet is refreshed even when the new sheet is null.
    if (!ClassNames.areEqual(userAgentSheet,this.userAgentSheet)) {
      UserAgentStyleSheet oldSheet = this.userAgentSheet;
      this.userAgentSheet = userAgentSheet;

      if (oldSheet != null) {
        oldSheet.removePropertyChangeListener(
                "styleSheet",
                this.sheetListener);
        this.sheetListener = null;
      }
      if (userAgentSheet != null) {
        this.sheetListener = new StyleSheetListener();
        userAgentSheet.addPropertyChangeListener(
                "styleSheet",
                this.sheetListener);
      }

      refreshStyleSheet();
    }
  }

  /**
   * Returns the user agent stylesheet that this implementation will react on.
   *
   * @see #setUserAgentSheet(UserAgentStyleSheet)
   */
  public UserAgentStyleSheet getUserAgentSheet() {
    return this.userAgentSheet;
  }

  final void refreshStyleSheet() {
    CSSStyleSheetImpl source = userAgentSheet != null ? userAgentSheet.getStyleSheet() : null;
    applyStyleSheet(source);
  }

  final void applyStyleSheet(CSSStyleSheetImpl source) {
    // Applying the same sheet again is a no-op; the title and marker attribute are set only on a
    // change.
    if (!ClassNames.areEqual(source, this.styleSheet)) {
      CSSStyleSheetImpl old = this.styleSheet;
      this.styleSheet = source;
      // Markings on the previous sheet are cleared before the new one is marked.
      if (old != null && marker != null) {
        marker.clearRules();
      }

      if (source != null) {
        // Overwrites the source sheet's own title.
        source.setTitle(STYLE_SHEET_TITLE);
        if (marker == null) {
          marker = new RuleToggle();
          // A new marker takes the current disjunction state at once; later changes arrive through
          // DisjunctionListener.
          updateMarker();
        }
        marker.setRules(source, CssProperty.RO_ID.toString(), BUBBLE_MARGIN_ID);
      }
    }
  }

  /**
   * Adds a property to the monitored properties. The properties are
   * disjuncted, and the marker is enabled while the disjunction is
   * {@code true}. Null values are ignored.
   *
   * @param property the property to start monitoring, possibly {@code null}
   * @see Disjunction
   */
  public void addProperty(BooleanReadOnlyProperty property) {
    if (property != null) {
      // The listener is registered only once, when the disjunction is created.
      if (disjunction == null) {
        disjunction = new Disjunction();
        disjunction.addPropertyChangeListener(new DisjunctionListener());
      }
      disjunction.addProperty(property);
    }
  }

  public void removeProperty(BooleanReadOnlyProperty property) {
    if (disjunction != null) {
      disjunction.removeProperty(property);
    }
  }

  /**
   * Enables or disables the marker according to the disjunction state.
   */
  final void updateMarker() {
    // Does nothing until a sheet has been applied and a property added.
    if (marker != null && disjunction != null) {
      marker.setEnabled(disjunction.getBooleanValue());
    }
  }

  final class StyleSheetListener implements PropertyChangeListener {
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      BubbleStyleSheet.this.refreshStyleSheet();
    }
  }

  final class DisjunctionListener implements PropertyChangeListener {
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      BubbleStyleSheet.this.updateMarker();
    }
  }
}

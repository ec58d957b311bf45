/*
 * Builds the viewer's HTML fragment as text: style blocks hold the shared and viewer CSS plus
 * @font-face rules, and script blocks hold the document script, JavaScript variables generated
 * from the ViewerPreferences, the component script and two enum lookup maps. Each writer appends
 * to the inherited output buffer, so the order in which callers invoke writeStyles and
 * writeScripts is the order of the result, which is read back with getOutput. While resources are
 * copied, findEnumPlaceholders supplies the ClassNames and LayoutConstants entries whose names
 * appear in a line, so the base class can swap each name for its string value.
 */
package com.dallator.reactor.script;

import com.dallator.viewer.constants.ClassNames;
import com.dallator.viewer.constants.LayoutConstants;
import com.dallator.css.style.ViewerPreferences;
import com.dallator.viewer.registry.Options2;
import com.dallator.resources.CssResourceUtil;
import com.dallator.util.StringUtils;
import com.dallator.xml.core.util.FontFace;

import java.util.ArrayList;

/**
 * Extension of {@link AbstractHtmlBuilder} to build resources needed for viewer. Contains
 * CSS and Javascript.
 */
public class ReactorHtmlBuilder extends AbstractHtmlBuilder {

  private static final String REACTOR_CANVAS_CSS = RESOURCE_BASE + "reactorCanvas.css";
  private static final String REACTOR_DOCUMENT_JS = RESOURCE_BASE + "reactorDocument.js";
  private static final String COMPONENT_SCRIPT_JS = RESOURCE_BASE + "componentScript.js";

  /** Document the viewer is built for */
  private ViewerPreferences document;

  /**
   * Constructor, instantiates {@link StringBuilder} and reference to {@link ViewerPreferences}
   * @param document document the viewer is built for
   */
  public ReactorHtmlBuilder(ViewerPreferences document) {
    super();
    this.document = document;
    // The base class never creates the buffer, so it must exist before any write or appendResource
    // call.
    output = new StringBuilder();
  }

  @Override
  public void writeStyles() {
    writeCoreStyles();
    // Font faces go in their own style block after the core styles; nothing at all is written for
    // them when the document has no options.
    writeFontFaces();
  }

  @Override
  public void writeScripts() {
    writeScriptSection();
  }

  /**
   * Write styles for viewer
   */
  private void writeCoreStyles() {
    output.append("<style>\n");
    appendResource(SHARED_CANVAS_CSS);
    appendResource(REACTOR_CANVAS_CSS);
    output.append("</style>\n");
  }

  /**
   * Write scripts for viewer
   */
  private void writeScriptSection() {
    output.append("<script>\n");
    appendResource(REACTOR_DOCUMENT_JS);
    output.append("</script>\n");
    output.append("<script>\n");
    // The generated variables are emitted ahead of the component script in the same script block,
    // and the two enum maps come after it.
    writeScrollDirectionVar();
    writeBrowserPreferencesVar();
    writeTotalPagesVar();
    appendResource(COMPONENT_SCRIPT_JS);
    writeFirstEnumMap();
    writeSecondEnumMap();
    output.append("</script>\n");
  }

  @Override
  protected ArrayList<Enum<?>> findEnumPlaceholders(String input) {
    // Stays null when no constant name occurs in the line, and appendResource checks for null
    // before replacing; ClassNames entries are added before LayoutConstants entries, and the
    // replacements run in list order.
    ArrayList<Enum<?>> enumEntries = null;
    for (ClassNames classCodes : ClassNames.values()) {
      if (StringUtils.containsString(input, classCodes.name())) {
        if (enumEntries == null) {
          enumEntries = new ArrayList<Enum<?>>();
        }
        enumEntries.add(classCodes);
      }
    }
    for (LayoutConstants layoutConstants : LayoutConstants.values()) {
      if (StringUtils.containsString(input, layoutConstants.name())) {
        if (enumEntries == null) {
          enumEntries = new ArrayList<Enum<?>>();
        }
        enumEntries.add(layoutConstants);
      }
    }

    return enumEntries;
  }

  @Override
  protected void writeFontFaces() {
    Options2 options = document.getOptions();
    if (options == null) {
      return;
    }

    output.append("<style>\n");
    // Each binding yields one @font-face rule; the weight line is added only for a bold face, the
    // style line only for an italic face and the stretch line only when the stretch is not NORMAL.
    for (Options2.Binding binding : options.getEntries()) {
      output.append("@font-face {\n");
      output.append("    font-family: \"");
      output.append(binding.getName());
      output.append("\";\n");
      if (binding.getRef().isBoldFace(binding.getHandler())) {
        output.append("    font-weight: bold;\n");
      }
      if (binding.getRef().isItalicFace(binding.getHandler())) {
        output.append("    font-style: italic;\n");
      }
      if (binding.getHandler().getStretch() != FontFace.FontStretch.NORMAL) {
        output.append("    font-stretch: ");
        output.append(binding.getHandler().getStretch().toString());
        output.append(";\n");
      }

      output.append("    src: url(\"");
      // A data URI reference is always written as the reference name; any other reference uses the
      // reference name unless the viewer is full screen, in which case the binding's URL is
      // written.
      if (CssResourceUtil.isDataUri(binding.getRefName()) || document == null || !document.isFullScreen()) {
        output.append(binding.getRefName());
      } else {
        output.append(binding.getUrl());
      }
      output.append("\");\n");
      output.append("}\n");
    }
    output.append("</style>\n");
  }

  private void writeScrollDirectionVar() {
    output.append("var ");
    output.append(LayoutConstants.SCROLL_DIRECTION_NAME);
    output.append(" = \"");
    output.append(document.getDirection().toString());
    output.append("\";\n");
  }

  private void writeFirstEnumMap() {
    output.append("var ");
    // Builds a JavaScript object keyed by each Direction's string form, so a constant whose
    // toString is X becomes the line     X: "X", and the comma stays after the last entry as well.
    output.append(ViewerPreferences.Direction.class.getSimpleName());
    output.append(" = {\n");
    for (ViewerPreferences.Direction direction : ViewerPreferences.Direction.values()) {
      output.append("    ");
      output.append(direction.toString());
      output.append(": \"");
      output.append(direction.toString());
      output.append("\",\n");
    }
    output.append("};\n");
  }

  private void writeBrowserPreferencesVar() {
    output.append("var ");
    output.append(LayoutConstants.BROWSER_PREFERENCES_NAME.toString());
    // With a null or empty list only "var NAME;" is written, which leaves the variable undefined
    // in JavaScript.
    if (this.document.getPreferenceList() != null && !this.document.getPreferenceList().isEmpty()) {
      String arrayString = "[";

      for (ViewerPreferences.ViewerPreference pref : this.document.getPreferenceList()) {
        arrayString += "\"" + pref.toString() + "\", ";
      }
      // Remove last comma
      arrayString = arrayString.substring(0, arrayString.length() - 2);
      arrayString += "]";

      output.append(" = ");
      output.append(arrayString);
    }
    output.append(";\n");
  }

  private void writeTotalPagesVar() {
    output.append("var totalNumberOfPages = ");
    output.append(document.getRotation());
    output.append(";\n");
  }

  private void writeSecondEnumMap() {
    output.append("var ");
    // Same layout as writeFirstEnumMap, keyed by the ViewerPreference constants.
    output.append(ViewerPreferences.ViewerPreference.class.getSimpleName());
    output.append(" = {\n");
    for (ViewerPreferences.ViewerPreference direction : ViewerPreferences.ViewerPreference.values()) {
      output.append("    ");
      output.append(direction.toString());
      output.append(": \"");
      output.append(direction.toString());
      output.append("\",\n");
    }
    output.append("};\n");
  }

}

package com.dallator.edf.changes;

import com.dallator.editor.XMLDocumentView;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.description.ChangeDescribeRequest;
import com.dallator.edf.description.ChangeDescriber;
import com.dallator.edf.description.ChangeDescription;
import com.dallator.edf.description.ChangeDescriptionBuilder;
import com.dallator.util.GeneralUtils;
import com.dallator.util.dom.Section;
import com.dallator.xml.core.view.changes.ChangeConfig;
import com.dallator.xml.core.view.css.BoxView;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.StringTokenizer;

/**
 * Describes the review changes at a position of a document view.
 */
public class ChangeTooltipProvider implements ChangeDescriber {

  // ===========================================================================
  // Fields


  private final XMLDocumentView view;

  /**
   * DateFormat is not thread-safe; each provider has its own instances.
   */
  private final DateFormat isoFormat = GeneralUtils.createIsoDateFormat();

  private final DateFormat displayFormat = DateFormat.getDateTimeInstance();


  // ===========================================================================
  // Constructors

  /**
   * Creates a change tooltip provider for the specified component.
   *
   * @param component The component for which to provide the change tooltip.
   *
   * @exception IllegalArgumentException if {@code component} is {@code null}.
   */
  public ChangeTooltipProvider(final XMLDocumentView component) {
    super();

    if (component == null) {
      throw new IllegalArgumentException("component may not be null");
    }

    view = component;
  }


  // ===========================================================================
  // Methods

  public XMLDocumentView getView() {
    return view;
  }



  /** {@inheritDoc} */
  @Override
  public ChangeDescription describe(final ChangeDescribeRequest request) {
    if (request != null) {
      final ChangeList changeList = getChangeList();
      final ChangeConfig changeConfig = getChangeConfig();
      final ChangeToolkit toolkit = getToolkit();

      if (changeList != null && changeConfig != null && toolkit != null) {
        final Collection sections = collectChanges(request, changeList);

        return buildDescription(sections, changeConfig, toolkit);
      }
    }

    return null;
  }


  /**
   * Collects all review changes relevant to the specified request from the document view.
   *
   * @param request  The request for which to get the change sections.
   * @param provider The change list from which to extract the change sections.
   * @return A collection of change sections, or <code>null</code> if there are none.
   */
  private Collection collectChanges(final ChangeDescribeRequest request, final ChangeList provider) {
    // A LinkedHashSet keeps insertion order and drops a section that is both the box's own section
    // and in the style range.
    LinkedHashSet change = null;
    final BoxView inner = request.getBoxView();
    final Section section = provider.getSection(inner.getNodeOrAnonymousNode());

    if (section != null) {
      // change section of the box's node
      change = ensureSet(change);
      change.add(section);
    }

    // changes of the change list style range at the box
    final ArrayList changes = (ArrayList)view.getChangeListStyleRange().getChanges(inner, null);

    if (changes != null) {
      // The style-range changes are reversed before they are appended; this reorders the caller's
      // list in place.
      Collections.reverse(changes);
      change = ensureSet(change);
      change.addAll(changes);
    }

    return change;
  }


  /**
   * Makes sure the specified set is not <code>null</code>.
   *
   * @param set The set to initialize if necessary.
   *
   * @return A non-<code>null</code> set. If specified set was <code>null</code>, a new empty set.
   */
  private LinkedHashSet ensureSet(LinkedHashSet set) {
    return (set != null)?set:new LinkedHashSet();
  }


  /**
   * Returns null when no section is of a shown kind, so no tooltip is produced.
   */
  private ChangeDescription buildDescription(final Collection sections, final ChangeConfig config, final ChangeToolkit toolkit) {
    ChangeDescriptionBuilder builder = null;

    if (sections != null && !sections.isEmpty()) {
      Iterator iterator = sections.iterator();

      while (iterator.hasNext()) {
        final Section section = (Section)iterator.next();
        final String type = config.getTypeValue(section);

        if (isShownKind(type, toolkit)) {
          if (builder == null) {
            builder = new ChangeDescriptionBuilder();
          }

          appendSectionDescription(section, type, builder, config, toolkit);

          // A separator is added whenever more sections follow, even if none of them is shown; a
          // trailing line break can result.
          if (iterator.hasNext()) {
            builder.newLine();
          }
        }
      }
    }

    return (builder != null)?new ChangeDescription(builder.getContent()):null;
  }


  /**
   * Checks whether a certain type of change section should be included in the description.
   *
   * @param type      The type of the change section as returned by {@link ChangeConfig#getTypeValue(Section)}.
   * @param provider The change toolkit.
   *
   * @return <code>true</code> if the respective kind of section is shown, <code>false</code> otherwise.
   */
  private boolean isShownKind(final String type, final ChangeToolkit provider) {
    // Display mode 1 hides a kind. Unknown or null types are never shown.
    if (type != null) {
      final ChangeListStyleRange styleProvider = provider.getChangeListStyleRange();

      if (type.equals("ro-edf-insertion")) {
        return (styleProvider.getInsertionDisplayMode() != 1);
      } else if (type.equals("ro-edf-deletion")) {
        return (styleProvider.getDeletionDisplayMode() != 1);
      } else if (type.equals("ro-edf-inline-formatting") || type.equals("ro-edf-block-formatting")) {
        return (styleProvider.getFormattingDisplayMode() != 1);
      } else if (type.equals("ro-edf-change")) {
        return (styleProvider.getChangeDisplayMode() != 1);  
      }
    }

    return false;
  }

  private void appendSectionDescription(
    final Section section, final String type, final ChangeDescriptionBuilder builder,
    final ChangeConfig config, final ChangeToolkit provider) {

    final String typeName = provider.getPresentableType(section);
    final String authorName = config.getAuthor(section);
    final String date = formatDate(config.getDateValue(section));

    builder.appendStyled("b", typeName);
    builder.appendStyled("", " by ");
    builder.appendStyled("c", authorName);
    builder.appendStyled("", " on ");
    builder.append(date);

    // Only formatting changes have a change text, which is appended on a new line after the
    // heading.
    if (type != null && (type.equals("ro-edf-inline-formatting") || type.equals("ro-edf-block-formatting"))) {
      final String name = provider.getChangeText(section);

      if (name != null) {
        builder.append(":");
        builder.newLine();
        builder.append(wrapLongText(name));
      }
    }
  }

  /**
   * Texts of 60 characters or fewer are returned as they are. Longer texts are split at commas,
   * and a line breaks after it passes 60 characters. Every token gets a trailing comma, so the
   * result ends with ','. Example: a 70-character text "a, b, …" is rebuilt token by token, and
   * the newline goes after the token that pushes the running count above 60.
   */
  private String wrapLongText(final String text) {
    if (text.length() > 60) {
      final StringBuilder builder = new StringBuilder();
      final StringTokenizer tokenizer = new StringTokenizer(text, ",");
      int offset = 0;

      while(tokenizer.hasMoreTokens()) {
        String toAppend = tokenizer.nextToken();

        // Only a token that starts a line is trimmed; the others keep their leading space after
        // the comma.
        if (offset == 0) {
          toAppend = toAppend.trim();
        }

        builder.append(toAppend);
        builder.append(",");

        offset += (toAppend.length() + 1);

        if (offset > 60) {
          builder.append('\n');
          offset = 0;
        }
      }

      return builder.toString();
    } else {
      return text;
    }
  }

  /**
   * Retrieves the change list from the view.
   *
   * @return The change list from the view.
   */
  private ChangeList getChangeList() {
    return (ChangeList)view.getChangeListStyleRange().getChangeList();
  }

  /**
   * Retrieves the change config via the change list of the view.
   *
   * @return The change config, or <code>null</code> if no change list is available.
   */
  private ChangeConfig getChangeConfig() {
    final ChangeList list = getChangeList();

    if (list != null) {
      return list.getChangeConfig();
    } else {
      return null;
    }
  }

  /**
   * Retrieves the change toolkit from the view.
   *
   * @return The change toolkit from the XMLEditorKit, or <code>null</code> if there is no editor kit.
   */
  private ChangeToolkit getToolkit() {
    final XMLEditorKit kit = view.getEditorKit();

    if (kit != null) {
      return kit.getChangeToolkit();
    } else {
      return null;
    }
  }

  /**
   * A null or unparsable date gives an empty string instead of an exception, so the tooltip still
   * renders.
   */
  private String formatDate(final String date) {
    try {
      return (date != null)?displayFormat.format(isoFormat.parse(date)):"";
    } catch (ParseException e) {
      return "";
    }
  }

}

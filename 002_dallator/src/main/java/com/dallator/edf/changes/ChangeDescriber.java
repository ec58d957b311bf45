/*
 * Builds a localized, readable description of the formatting changes recorded for a section. It
 * looks up the section's entry list in the toolkit's property list. Each old/new pair then becomes
 * a label for added, removed or changed, followed by a no-break space and the format's own text,
 * and the entries are joined with ", ". appendFormat describes a single format, while appendChange
 * describes the value a changed format ends up with. All text passes through localize, which
 * returns the raw key when there is no localization manager.
 */
package com.dallator.edf.changes;

import com.dallator.editor.StringConverter;
import com.dallator.edf.format.FormatAttribute;
import com.dallator.edf.format.FormatValue;
import com.dallator.edf.format.ListFormat;
import com.dallator.edf.format.NameFormat;
import com.dallator.edf.format.NamedFormat;
import com.dallator.edf.format.NamedStyleSelector;
import com.dallator.util.dom.Section;
import com.dallator.xml.core.view.changes.ChangeTextResolver;

public class ChangeDescriber extends ChangeTextResolver {

  /**
   * These keys are looked up through the localization manager. UNKNOWN_FORMAT_KEY is used only by
   * appendChange for format types it does not list; the other three keys prefix each entry.
   */
  public static final String UNKNOWN_FORMAT_KEY = "L_TRACK_CHANGES_UNKNOWN_FORMAT_DESCRIPTION";
  public static final String FORMAT_ADDED_KEY = "L_TRACK_CHANGES_FORMAT_ADDED";
  public static final String FORMAT_REMOVED_KEY = "L_TRACK_CHANGES_FORMAT_REMOVED";
  public static final String FORMAT_CHANGED_KEY = "L_TRACK_CHANGES_FORMAT_CHANGED";

  /**
   * joinKeys uses this to join an attribute name and its value into one combined key, so "align"
   * and "left" become "align_left".
   */
  public static final char SEPARATOR_CHAR = '_';
  ChangeToolkit toolkit;

  /**
   * The superclass receives the changes manager reached through the toolkit's editor kit,
   * component and CSS renderer, so the toolkit must already have all of them when this object is
   * built.
   */
  public ChangeDescriber(ChangeToolkit toolkit) {
    super(toolkit.getEditorKit().getComponent().getCSSRenderer().getChangesManager());
    this.toolkit = toolkit;
  }

  @Override
  protected String getFormattingText(final Section section) {
    // Stays null rather than empty when there is no property list or the section has no recorded
    // entries.
    String text = null;
    final ChangePropertyList propertyList = propertyList();
    final ChangeEntryList changeEntryList = propertyList != null ? propertyList.getProperty(section) : null;
    if (changeEntryList != null) {
      final StringConverter localizationManager = localizationManager();
      final StringBuilder builder = new StringBuilder();
      // Entries are written in list order with a comma and space between them, so two entries give
      // "A, B" with no trailing separator.
      for (int i = 0; i < changeEntryList.size(); i++) {
        appendEntry(changeEntryList.get(i), builder, localizationManager);
        if (i < changeEntryList.size() - 1) {
          builder.append(',');
          builder.append(' ');
        }
      }
      text = builder.toString();
    }
    return text;
  }

  private void appendEntry(final FormatPair entry, final StringBuilder builder, final StringConverter localizationManager) {
    final FormatValue oldFormat = entry.getOldFormat();
    final FormatValue newFormat = entry.getNewFormat();
    // The old format is tested first, so a pair whose sides are both none is reported as added
    // with the new format.
    if (oldFormat.isNone()) {
      builder.append(localize(localizationManager, FORMAT_ADDED_KEY));
      builder.append('\u00A0');
      appendFormat(newFormat, builder, localizationManager);
    } else if (newFormat.isNone()) {
      builder.append(localize(localizationManager, FORMAT_REMOVED_KEY));
      builder.append('\u00A0');
      appendFormat(oldFormat, builder, localizationManager);
    } else {
      builder.append(localize(localizationManager, FORMAT_CHANGED_KEY));
      builder.append('\u00A0');
      appendChange(oldFormat, newFormat, builder, localizationManager);
    }
  }

  private void appendChange(final FormatValue oldFormat, final FormatValue newFormat, final StringBuilder builder,
      final StringConverter localizationManager) {
    // The type test uses the old format but the text comes from the new one, so a change shows
    // only the resulting value. Named formats are written as "name: value" here, while
    // appendFormat writes "name = value".
    if (oldFormat instanceof ListFormat) {
      appendFormat(newFormat, builder, localizationManager);
    } else if (oldFormat instanceof NamedFormat) {
      final NamedFormat newNamedFormat = (NamedFormat) newFormat;
      builder.append(localize(localizationManager, newNamedFormat.getPropertyName()));
      builder.append(':');
      builder.append('\u00A0');
      builder.append(localize(localizationManager, newNamedFormat.getValueName()));
    } else if (oldFormat instanceof NameFormat) {
      final NameFormat newNameFormat = (NameFormat) newFormat;
      builder.append(localize(localizationManager, newNameFormat.getValueText()));
    } else if (oldFormat instanceof FormatAttribute) {
      final FormatAttribute newFormatAttribute = (FormatAttribute) newFormat;
      final String attributeName = newFormatAttribute.getFormatName();
      builder.append(localize(localizationManager, attributeName));
      builder.append(':');
      builder.append('\u00A0');
      // The combined key is tried first, and if the converter returns null or the key unchanged,
      // the bare value is localized instead. With name "align", value "left" and no converter,
      // "align_left" comes back unchanged, so "left" is used.
      String formatValue = joinKeys(attributeName, newFormatAttribute.getValue());
      String value = localize(localizationManager, formatValue);
      if (value == null || value.equals(formatValue)) {
        value = localize(localizationManager, newFormatAttribute.getValue());
      }
      builder.append(value);
    } else if (oldFormat instanceof NamedStyleSelector) {
      final NamedStyleSelector newNamedStyleSelector = (NamedStyleSelector) newFormat;
      builder.append(localize(localizationManager, newNamedStyleSelector.getValueText()));
    } else {
      builder.append(localize(localizationManager, UNKNOWN_FORMAT_KEY));
    }
  }

  /**
   * Describes one format on its own for added or removed entries. Types not listed here fall back
   * to their value text rather than to the unknown-format key.
   */
  private void appendFormat(final FormatValue format, final StringBuilder builder, final StringConverter localizationManager) {
    if (format instanceof ListFormat) {
      builder.append(localize(localizationManager, format.getValueText()));
    } else if (format instanceof NamedFormat) {
      final NamedFormat newNamedFormat = (NamedFormat) format;
      builder.append(localize(localizationManager, newNamedFormat.getPropertyName()));
      builder.append('\u00A0');
      builder.append('=');
      builder.append('\u00A0');
      builder.append(localize(localizationManager, newNamedFormat.getValueName()));
    } else if (format instanceof NameFormat) {
      final NameFormat nameFormat = (NameFormat) format;
      builder.append(localize(localizationManager, nameFormat.getValueText()));
    } else if (format instanceof FormatAttribute) {
      final FormatAttribute newFormatAttribute = (FormatAttribute) format;
      final String attributeName = newFormatAttribute.getFormatName();
      builder.append(localize(localizationManager, attributeName));
      builder.append(':');
      builder.append('\u00A0');
      String formatValue = joinKeys(attributeName, newFormatAttribute.getValue());
      String value = localize(localizationManager, formatValue);
      if (value == null || value.equals(formatValue)) {
        value = localize(localizationManager, newFormatAttribute.getValue());
      }
      builder.append(value);
    } else if (format instanceof NamedStyleSelector) {
      final NamedStyleSelector newNamedStyleSelector = (NamedStyleSelector) format;
      builder.append(localize(localizationManager, newNamedStyleSelector.getValueText()));
    } else {
      builder.append(localize(localizationManager, format.getValueText()));
    }
  }

  /**
   * With no converter the text comes back as given, which is what makes the attribute branches
   * fall back to the bare value.
   */
  private String localize(final StringConverter converter, final String text) {
    return converter == null ? text : converter.convert(text);
  }

  private StringConverter localizationManager() {
    return toolkit.getEditorKit().getLocalizationManager();
  }

  /**
   * Expects the toolkit to have a change list; getFormattingText only tolerates a null property
   * list.
   */
  private ChangePropertyList propertyList() {
    return toolkit.getChangeList().getPropertyList();
  }

  private String joinKeys(String first, String second) {
    StringBuilder builder = new StringBuilder();
    builder.append(first);
    builder.append(SEPARATOR_CHAR);
    builder.append(second);
    return builder.toString();
  }

}

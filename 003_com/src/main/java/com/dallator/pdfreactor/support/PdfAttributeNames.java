/*
 * Attribute and property names for PDF bookmarks, alternative text, tagging and file attachments,
 * plus the names "document" and "element", shared as constants by any implementing class.
 */
package com.dallator.pdfreactor.support;

import com.dallator.css.CssProperty;

public interface PdfAttributeNames {

  // PDF Bookmark
  String BOOKMARK_LEVEL = CssProperty.BOOKMARK_LEVEL.toString();

  // Alternative text
  String ALT_TEXT = "-ro-alt-text";

  // PDF tagging
  String TAG_TYPE = "-ro-pdf-tag-type";
  String TAG_TABLE_SUMMARY = "-ro-pdf-tag-table-summary";
  String TAG_ACTUAL_TEXT = "-ro-pdf-tag-actual-text";

  // File attachments
  String ATTACHMENT_LOCATION = "-ro-pdf-attachment-location";
  String ATTACHMENT_DESCRIPTION = "-ro-pdf-attachment-description";
  String ATTACHMENT_NAME = "-ro-pdf-attachment-name";
  String ATTACHMENT_URL = "-ro-pdf-attachment-url";

  String DOCUMENT = "document";

  String ELEMENT = "element";

}

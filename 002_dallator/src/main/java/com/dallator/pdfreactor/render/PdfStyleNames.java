/*
 * Constants for PDF-related style property names, each beginning with "-ro-", plus the two values
 * "document" and "element". A class that implements the interface can use the names unqualified.
 */
package com.dallator.pdfreactor.render;

public interface PdfStyleNames {

  public static final String BOOKMARK_LEVEL = "-ro-pdf-bookmark-level";

  public static final String ALT_TEXT = "-ro-alt-text";

  public static final String TAG_TYPE = "-ro-pdf-tag-type";

  public static final String ATTACHMENT_LOCATION = "-ro-pdf-attachment-location";

  public static final String ATTACHMENT_DESCRIPTION = "-ro-pdf-attachment-description";

  public static final String ATTACHMENT_NAME = "-ro-pdf-attachment-name";

  public static final String ATTACHMENT_URL = "-ro-pdf-attachment-url";

  public static final String DOCUMENT = "document";

  public static final String ELEMENT = "element";
}

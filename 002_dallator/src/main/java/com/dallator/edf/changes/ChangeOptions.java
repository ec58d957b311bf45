/*
 * Three switches choose which kinds of change are tracked; the other getters supply author,
 * initials and date.
 */
package com.dallator.edf.changes;

import java.util.Date;

/**
 * Represents the change tracking options.
 */
public interface ChangeOptions {

  boolean getContentChangesEnabled();

  boolean getFormattingChangesEnabled();

  boolean getMiscellaneousChangesEnabled();

  String getAuthor();

  String getInitials();

  Date getDate();
}

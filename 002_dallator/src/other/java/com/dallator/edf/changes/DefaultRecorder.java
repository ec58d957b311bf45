/*
 * Bean holding change recording options: three flags for content, formatting and miscellaneous
 * changes, plus author, initials and date. Each setter fires a property change only when the value
 * actually differs. enabled is derived: it is true while any of the three flags is set, and it
 * fires its own change whenever that result flips. Without an explicit author, the system user
 * name and initials computed from it are used.
 */
package com.dallator.edf.changes;

import com.dallator.util.GeneralUtils;
import com.dallator.util.beans.BeanObject;

import java.util.Date;

public class DefaultRecorder extends BeanObject implements ChangeOptions {
	public static final String contentChangesEnabledProperty = "contentChangesEnabled";
	public static final String formattingChangesEnabledProperty = "formattingChangesEnabled";
	public static final String miscellaneousChangesEnabledProperty = "miscellaneousChangesEnabled";
	public static final String enabledProperty = "enabled";
	public static final String authorProperty = "author";
	public static final String initialsProperty = "initials";
	public static final String dateProperty = "date";

	private boolean contentChangesEnabled;
	private boolean formattingChangesEnabled;
	private boolean miscellaneousChangesEnabled;
	private boolean enabled;
	private String author;
	private String initials;
	private Date date;

	public DefaultRecorder() {
		// Starts with recording off and the system user as author.
		this(false);
	}

	public DefaultRecorder(boolean isEnabled) {
		// All flags start false, so setEnabled(false) fires no flag events. setEnabled(true) fires
		// each flag's change and one enabled change.
		setEnabled(isEnabled);
		setAuthorToSystemUserName();
		setInitialsByAuthor();
	}

	public DefaultRecorder(boolean isEnabled, String authorName, String authorInitials) {
		setEnabled(isEnabled);
		setAuthor(authorName);
		setInitials(authorInitials);
	}

	public void setContentChangesEnabled(boolean enable) {
		if (enable != contentChangesEnabled) {
			boolean old = contentChangesEnabled;
			contentChangesEnabled = enable;
			// updateEnabled runs before this event, so the enabled change, if any, fires before
			// this flag's own event.
			updateEnabled();
			firePropertyChange(contentChangesEnabledProperty, old, enable);
		}
	}

	@Override
	public boolean getContentChangesEnabled() {
		return contentChangesEnabled;
	}

	public void setFormattingChangesEnabled(boolean enable) {
		if (enable != formattingChangesEnabled) {
			boolean old = formattingChangesEnabled;
			formattingChangesEnabled = enable;
			updateEnabled();
			firePropertyChange(formattingChangesEnabledProperty, old, enable);
		}
	}

	@Override
	public boolean getFormattingChangesEnabled() {
		return formattingChangesEnabled;
	}

	public void setMiscellaneousChangesEnabled(boolean enable) {
		if (enable != miscellaneousChangesEnabled) {
			boolean old = miscellaneousChangesEnabled;
			miscellaneousChangesEnabled = enable;
			updateEnabled();
			firePropertyChange(miscellaneousChangesEnabledProperty, old, enable);
		}
	}

	@Override
	public boolean getMiscellaneousChangesEnabled() {
		return miscellaneousChangesEnabled;
	}

	/**
	 * Sets all three flags to the same value, and enabled follows from them; for example, enabling
	 * content fires enabled once, before the content event.
	 */
	public void setEnabled(boolean enable) {
		setContentChangesEnabled(enable);
		setFormattingChangesEnabled(enable);
		setMiscellaneousChangesEnabled(enable);
	}

	private void updateEnabled() {
		// For example, content off, formatting on and miscellaneous off gives true.
		setEnabledState(contentChangesEnabled || formattingChangesEnabled || miscellaneousChangesEnabled);
	}

	private void setEnabledState(boolean enable) {
		if (enable != enabled) {
			boolean old = enabled;
			enabled = enable;
			firePropertyChange(enabledProperty, old, enable);
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setAuthor(String name) {
		if (!GeneralUtils.isEqual(name, author)) {
			String old = author;
			author = name;
			firePropertyChange(authorProperty, old, name);
		}
	}

	public void setAuthorToSystemUserName() {
		setAuthor(GeneralUtils.getUserName());
	}

	@Override
	public String getAuthor() {
		return author;
	}

	public void setInitials(String abbreviation) {
		if (!GeneralUtils.isEqual(abbreviation, initials)) {
			String old = initials;
			initials = abbreviation;
			firePropertyChange(initialsProperty, old, abbreviation);
		}
	}

	public void setInitialsByAuthor() {
		// Initials are computed from the current author. setAuthor does not update them, so call
		// this after changing the author to keep the two in step.
		setInitials(GeneralUtils.getInitials(getAuthor()));
	}

	@Override
	public String getInitials() {
		return initials;
	}

	public void setDate(Date newDate) {
		if (!GeneralUtils.isEqual(newDate, date)) {
			Date old = date;
			date = newDate;
			firePropertyChange(dateProperty, old, newDate);
		}
	}

	@Override
	public Date getDate() {
		// With no date set, each call returns a new Date for the current time, so two calls can
		// differ.
		return date != null ? date : new Date();
	}
}

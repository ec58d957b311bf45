package com.dallator.edf.changes;

import com.dallator.util.SystemToolkit;
import com.dallator.util.beans.BeanObject;

import java.util.Date;

/**
 * A <CODE>DefaultRecorder</CODE> acts as an entity coordinating and providing information
 * about content change by the actual change tracking performed in the context of the <CODE>EditorKit</CODE>.
 */
public class DefaultRecorder extends BeanObject implements Recorder {

    /**
     * The <CODE>enabled</CODE> property name.
     */
    public static final String ENABLED_PROPERTY_NAME = "enabled";

    /**
     * The <CODE>author</CODE> property name.
     */
    public static final String AUTHOR_PROPERTY_NAME = "author";

    /**
     * The <CODE>initials</CODE> property name.
     */
    public static final String INITIALS_PROPERTY_NAME = "initials";

    /**
     * The <CODE>date</CODE> property name.
     */
    public static final String DATE_PROPERTY_NAME = "date";

    // properties

    private boolean enabled;

    private String author;

    private String initials;

    private Date date;

    /**
     * Instantiates a new <CODE>DefaultRecorder</CODE> instance.
     */
    public DefaultRecorder() {
        this(false);
    }

    /**
     * Instantiates a new <CODE>DefaultRecorder</CODE> instance with the specified enabled setting
     * and the current system's author and initials preferences.
     * @param enabled the enabled settings
     */
    public DefaultRecorder(boolean enabled) {
        // Called in the constructor, so subclasses overriding setEnabled see their fields before
        // their own init has run.
        setEnabled(enabled);
        setAuthorToSystemUserName();
        // Initials come from the author just set, so this order is required.
        setInitialsByAuthor();
    }

    /**
     * Instantiates a new <CODE>DefaultRecorder</CODE> with the specified enabled,
     * author and initials settings.
     * @param enabled the enabled setting
     * @param author the author setting
     * @param initials the initials settings
     */
    public DefaultRecorder(boolean enabled, String author, String initials) {
        // Unlike the other constructor, author and initials are used as given, null included.
        setEnabled(enabled);
        setAuthor(author);
        setInitials(initials);
    }

    public void setEnabled(boolean enabled) {
        // Fires only on a real change.
        if (enabled != this.enabled) {
            boolean oldEnabled = this.enabled;
            this.enabled = enabled;

            firePropertyChange(ENABLED_PROPERTY_NAME, oldEnabled, enabled);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets the current author for determining the change source, <CODE>null</CODE> is allowed.
     * @param author the new author
     */
    public void setAuthor(String author) {
        // Events are fired only when the value differs, with null counted as a value.
        if (!SystemToolkit.objectEquals(author, this.author)) {
            String oldAuthor = this.author;
            this.author = author;

            firePropertyChange(AUTHOR_PROPERTY_NAME, oldAuthor, author);
        }
    }

    /**
     * Sets the current author by using the current system's user name.
     * @see #setAuthor
     */
    public void setAuthorToSystemUserName() {
        setAuthor(SystemToolkit.getUserName());
    }

    /**
     * Returns the current author for determining the change source, <CODE>null</CODE> may be returned.
     * @return the current author
     */
    public String getAuthor() {
        return author;
    }

    /**
     * Sets the current initials for determining the change source initials, <CODE>null</CODE> is allowed.
     * @param initials the new initials
     */
    public void setInitials(String initials) {
        if (!SystemToolkit.objectEquals(initials, this.initials)) {
            String oldInitials = this.initials;
            this.initials = initials;

            firePropertyChange(INITIALS_PROPERTY_NAME, oldInitials, initials);
        }
    }

    /**
     * Sets the current initials for determining the change source initials
     * derived from the current author.
     */
    public void setInitialsByAuthor() {
        setInitials(SystemToolkit.getUserInitials(getAuthor()));
    }

    /**
     * Returns the current initials for determining the change source initials, <CODE>null</CODE> may be returned.
     * @return the current initials
     */
    public String getInitials() {
        return initials;
    }

    /**
     * Sets the current date with regard to the author setting.
     * @param date the new date
     */
    public void setDate(Date date) {
        if (!SystemToolkit.objectEquals(date, this.date)) {
            Date oldDate = this.date;
            this.date = date;

            firePropertyChange(DATE_PROPERTY_NAME, oldDate, date);
        }
    }

    /**
     * Returns the current date with regard to the author setting.
     * If <CODE>#setDate</CODE> has been called with a non-<CODE>null</CODE> value,
     * the date returned is the date set, the current system time otherwise.
     * @return the current date
     */
    public Date getDate() {
        // A null date means the current time at each call, so repeated calls give different dates.
        return (date != null) ? date : new Date();
    }

}

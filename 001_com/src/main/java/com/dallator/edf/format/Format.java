package com.dallator.edf.format;

import com.dallator.util.ListenerList;
import com.dallator.util.SystemToolkit;

import org.w3c.dom.Node;

//---------------------------------------------------------------------------

/**
 * Base class for formats.
 */
public abstract class Format {


	/**
	 * Values returned by getType. apply, isEmpty, isValid and toString switch on exactly these.
	 */
	public static final int TYPE_UNDEFINED = 0;
	public static final int TYPE_EMPTY = 1;
	public static final int TYPE_VALID = 2;


	public static final String DEFAULT_VALUE_TEXT = "[Default]";


	private ListenerList listeners;
	private boolean notifying;


	//-----------------------------------------------------------------------
	// Abstract Methods


	/**
	 * Returns the node name handled by this format. The node name may be either
	 * the fully qualified name or the simple name.
	 *
	 * @return the node name
	 */
	public abstract String getNodeName();


	/**
	 * Returns one of the following constants:
	 * {@link #TYPE_UNDEFINED}, {@link #TYPE_EMPTY}, or {@link #TYPE_VALID}.
	 *
	 * @return the format type
	 */
	public abstract int getType();


	/**
	 * Sets the value text. This is a display value for tables and combo
	 * boxes. The value takes precedence over any attributes in the format
	 * object. Setting the value to <code>null</code> means the attributes
	 * define the value.
	 *
	 * @param valueText  the string or <code>null</code>
	 */
	public abstract void setValueText(String valueText);

	/**
	 * Returns the value text. This is a display value for table and combo
	 * boxes. If not set, an empty string should be returned. The value text
	 * takes precedence over any attributes.
	 *
	 * @return the string
	 */
	public abstract String getValueText();


	/**
	 * Checks whether or not the node is formatted with this format.
	 *
	 * @return <code>true</code> if the node is formatted
	 */
	public abstract boolean isFormatted(Node node);

	/**
	 * Adds (sets) the format to the given node. The actual implementation
	 * must operate directly on the node setting the node attributes to
	 * those set in this format.
	 *
	 * @param node  the DOM node to be formatted
	 */
	public abstract void addFormat(Node node);


	/**
	 * Checks whether the format is undefined.
	 *
	 * @return <code>true</code> for an undefined format
	 */
	public boolean isUndefined() {
		// These helpers call getType each time, so subclasses whose type changes are seen live.
		return getType() == TYPE_UNDEFINED;
	}

	/**
	 * Checks whether the format is empty, i.e., removes any formatting for
	 * nodes matching this format.
	 *
	 * @return <code>true</code> for an empty format
	 */
	public boolean isEmpty() {
		return getType() == TYPE_EMPTY;
	}

	/**
	 * Checks whether the format is valid, i.e., if this format is different
	 * from an undefined or empty format.
	 *
	 * @return <code>true</code> for a valid format
	 */
	public boolean isValid() {
		return getType() == TYPE_VALID;
	}

	/**
	 * Returns the format descriptor. In addition to the formats provided by
	 * the format object itself, it provides a set of additional formats.
	 *
	 * @return the format descriptor
	 */
	public FormatDescriptor getFormatDescriptor() {
		// The default null makes every descriptor-based method below a no-op that returns null or
		// false. Subclasses must override it for getFormat, getEmptyFormat and removeFormat to
		// work.
		return null;
	}


	/**
	 * Applies the format to the given node. An empty format removes the
	 * formatting, a valid format adds it and an undefined format does
	 * nothing.
	 *
	 * @param node  the DOM node to be formatted
	 */
	public void apply(Node node) {
		// An undefined or unknown type deliberately falls through with no effect on the node.
		switch (getType()) {
			case TYPE_EMPTY:
				removeFormat(node);
				break;
			case TYPE_VALID:
				addFormat(node);
		}
	}


	/**
	 * Returns the empty format for the format descriptor.
	 */
	public final Format getEmptyFormat() {
		// Final, so the empty format always comes from the descriptor; null if there is no
		// descriptor.
		FormatDescriptor fd = getFormatDescriptor();
		if (fd != null) {
			return fd.getEmptyFormat();
		}
		return null;
	}

	/**
	 * Returns the undefined format for the format descriptor.
	 */
	public final Format getUndefinedFormat() {
		FormatDescriptor fd = getFormatDescriptor();
		if (fd != null) {
			return fd.getUndefinedFormat();
		}
		return null;
	}


	/**
	 * Returns a format object for this format descriptor.
	 *
	 * @return the format
	 */
	public final Format getFormat(Node node) {
		FormatDescriptor fd = getFormatDescriptor();
		if (fd != null) {
			return fd.getFormat(node);
		}
		return null;
	}

	/**
	 * Returns a format object for this format descriptor.
	 *
	 * @param value  the value for the format, e.g., a CSS style string
	 * @return the format
	 */
	public final Format getFormat(String value) {
		FormatDescriptor fd = getFormatDescriptor();
		if (fd != null) {
			return fd.getFormat(value);
		}
		return null;
	}

	/**
	 * Returns whether the format descriptor can handle the given node.
	 *
	 * @return whether the node matches this format descriptor
	 */
	public final boolean isSameFormat(Node node) {
		FormatDescriptor fd = getFormatDescriptor();
		if (fd != null) {
			return fd.isSameFormat(node);
		}
		return false;
	}

	/**
	 * Removes the format from the node using the format descriptor.
	 *
	 * @param node  the node to be modified
	 */
	public final void removeFormat(Node node) {
		FormatDescriptor fd = getFormatDescriptor();
		if (fd != null) {
			fd.removeFormat(node);
		}
	}




	/**
	 * Registers a format change listener. This listener receives change
	 * events whenever <code>fireChangeEvent</code> is invoked.
	 *
	 * @param l  the format change listener
	 *
	 * @see #fireChangeEvent
	 */
	public final void addFormatChangeListener(FormatChangeListener l) {
		// The listener list must not change during notification, because fireChangeEvent iterates
		// over a size captured once.
		if (!notifying) {
			if (listeners == null) {
				listeners = new ListenerList();
			}
			listeners.add(l);
		} else {
			// Fails fast instead of silently changing the list mid-iteration.
			throw new RuntimeException("Adding a listener during event notification is not supported");
		}
	}

	/**
	 * Removes a format change listener. No further change events are sent.
	 *
	 * @param l  the format change listener
	 *
	 * @see #fireChangeEvent
	 */
	public final void removeFormatChangeListener(FormatChangeListener l) {
		if (!notifying) {
			if (listeners != null) {
				listeners.remove(l);
			}
		} else {
			throw new RuntimeException("Removing a listener during event notification is not supported");
		}
	}

	/**
	 * Fires the change event to all listeners.
	 *
	 * @param evt  the format change event
	 *
	 * @see #addFormatChangeListener
	 * @see #removeFormatChangeListener
	 */
	protected final void fireChangeEvent(FormatChangeEvent evt) {
		// The flag blocks re-entrant firing and listener changes from inside formatChanged.
		if (!notifying) {
			notifying = true;
			if (listeners != null) {
				int count = listeners.size();
				if (count > 0) {
					for (int i = 0; i < count; i++) {
						// A throwing listener is logged and skipped so that the remaining
						// listeners still get the event and notifying is reset.
						try {
							((FormatChangeListener)listeners.get(i)).formatChanged(evt);
						} catch (Throwable th) {
							th.printStackTrace();
						}
					}
				}
			}
			// Only reached because each listener's exceptions are caught above; anything escaping
			// the loop would leave notifying true and lock the listener list permanently.
			notifying = false;
		} else {
			throw new RuntimeException("Nested event notifications are not supported");
		}
	}


	/**
	 * Returns the undo/redo presentation name for this format.
	 *
	 * @return the presentation name
	 */
	public String getPresentationName() {
		// Undo and redo both use this name by default; subclasses may override either one
		// separately.
		if (isValid()) {
			return "Added Format";
		} else if (isEmpty()) {
			return "Removed Format";
		} else {
			return "Undefined";
		}
	}

	/**
	 * Returns the undo presentation name for this format.
	 *
	 * @return the presentation name
	 */
	public String getUndoPresentationName() {
		return getPresentationName();
	}

	/**
	 * Returns the redo presentation name for this format.
	 *
	 * @return the presentation name
	 */
	public String getRedoPresentationName() {
		return getPresentationName();
	}


	//-----------------------------------------------------------------------
	// Extensions


	/**
	 * Debug string maker.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(SystemToolkit.getSimpleClassName(getClass()));
		sb.append("[descriptor=");
		sb.append(getFormatDescriptor());
		sb.append(",valueText=\"");
		sb.append(getValueText());
		sb.append("\",type=");
		// Unknown type codes are printed as their number.
		int type = getType();
		switch (type) {
			case TYPE_UNDEFINED:
				sb.append("undefined");
				break;
			case TYPE_EMPTY:
				sb.append("empty");
				break;
			case TYPE_VALID:
				sb.append("valid");
				break;
			default:
				sb.append(type);
		}
		sb.append("]");
		return sb.toString();
	}

}

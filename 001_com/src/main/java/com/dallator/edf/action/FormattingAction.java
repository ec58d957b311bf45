package com.dallator.edf.action;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.FormatSetElementHandler;
import com.dallator.edf.editop.FormattingOperation;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatChangeEvent;
import com.dallator.edf.format.FormatChangeListener;
import com.dallator.edf.format.FormatProvider;
import com.dallator.edf.format.FormatSet;

import java.awt.event.ActionEvent;
import java.util.Set;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Action that applies some formatting operation to the current selection of the
 * document.
 */
public class FormattingAction extends DefaultXMLAction {

	/**
	 * The formatting operation backing this action.
	 */
	private FormattingOperation operation;


	/**
	 * The format this action controls.
	 */
	private Format format;

	/**
	 * The selected format for the selected text components. Used to enhance
	 * the enabled/disabled state and to synchronize toggle buttons.
	 * If &lt;code&gt;null&lt;/code&gt;, this action does not display selection
	 * state.
	 */
	private Format selectedFormat;

	/**
	 * The format change listener attached to the format this action is
	 * controlling.
	 */
	private FormatListener formatListener;

	/**
	 * Describes a requirement for the element list.
	 * If not &lt;code&gt;null&lt;code&gt; then enable/disable states and selected
	 * states do not depend on the content of {@link #format} and {@link
	 * #selectedFormat} but of elements found in {@link #elementList}. This
	 * means that if this variable is not &lt;code&gt;null&lt;/code&gt;, then
	 * {@link #format} and {@link #selectedFormat} are only used for setting
	 * the value in the format.
	 */
	private ElementListRequirement elementListRequirement;

	/**
	 * Indicates if the behavior of the action of a toggle action or not. In
	 * toggle mode, the action will behave depending on the state of the
	 * {@link #selectedFormat}. Note, that the format may be
	 * &lt;code&gt;null&lt;/code&gt; in which case the ActionCommandKey is
	 * applied.
	 */
	private boolean toggleMode;

	/**
	 * The element list this action processes.
	 */
	private ElementList elementList;

	/**
	 * Listener for list data changes.
	 */
	private ElementListListener elementListListener;
	
	
	/**
	 * A flag that indicates if the element list is non-empty.
	 */
	boolean listNonEmpty = true;


	private Set contexts;






	/** Constructs a FormattingAction. */
	public FormattingAction(
		String actionName,
		boolean enabledInitially,
		XMLEditorKit editorKit,
		String actionCommandKey,
		Format format,
		Format selectedFormat,
		boolean toggleMode,
		FormattingOperation formattingOperation,
		ElementList elementList) {

		// The last argument is the action order handed to DefaultXMLAction; every action in these
		// files passes 39 except IntegerPropertyAction, which takes it from its caller.
		super(actionName, enabledInitially, editorKit, actionCommandKey, 39);

		this.format = format;
		this.selectedFormat = selectedFormat;
		this.toggleMode = toggleMode;
		this.operation = formattingOperation;
		this.elementList = elementList;
		
		// The operation receives the element list here, at construction, so it is set before
		// init() ever runs.
		operation.setElementList(elementList);
	}


	/**
	 * Constructs this action with an element list requirement.
	 */
	public FormattingAction(
		String actionName,
		boolean enabledInitially,
		XMLEditorKit editorKit,
		String actionCommandKey,
		Format format,
		Format selectedFormat,
		boolean toggleMode,
		FormattingOperation formattingOperation,
		ElementList elementList,
		FormatProvider formatProvider,	
		FormatSet formatSetToMatch) {

		super(actionName, enabledInitially, editorKit, actionCommandKey, 39);

		this.format = format;
		this.selectedFormat = selectedFormat;
		this.toggleMode = toggleMode;
		this.operation = formattingOperation;
		this.elementList = elementList;
		
		operation.setElementList(elementList);
		
		// Once a requirement exists, the selected state follows the element list; refreshStates()
		// then leaves it alone and the formats are only used to write a value.
		elementListRequirement = new ElementListRequirement();
		elementListRequirement.setElementHandler(
			new FormatSetElementHandler(formatProvider, formatSetToMatch));
		// Registering the requirement makes it take part in the selected state; it is given its
		// element list only later, in init().
		addSelectedStateRequirement(elementListRequirement);
	}







	// PROPERTY ACCESS METHODS

	public void setElementList(ElementList value) {
		throw new RuntimeException("Method not implemented");		
	}
	
	public ElementList getElementList() {
		return elementList;	
	}


	// OVERRIDES

	/**
	 * Invoked, when this Action added to an XMLEditorKit. Assigns the
	 * XMLEditorKit and the format to the formatting operation.
	 */
	protected void init() {
		super.init();
		
		// The operation is told about the kit and format here and has them cleared in release(),
		// so it only holds them while the action belongs to a kit.
		operation.setEditorKit(getEditorKit());
		
		operation.setFormat(getFormat());
		
		if (elementListRequirement != null) {
			elementListRequirement.setElementList(elementList);	
		}
	}

	/**
	 * Invoked, when this XMLAction removed from an XMLEditorKit. Detaches the
	 * formatting operation from the XMLEditorKit and the format.
	 */
	protected void release() {
		// Detaching runs before super.release() so that the operation drops the kit while the base
		// class still has it.
		operation.setEditorKit(null);
			
		operation.setFormat(null);

		if (elementListRequirement != null) {
			elementListRequirement.setElementList(null);	
		}
	
		super.release();
	}
	
	
	protected void initDocument() {
		
		super.initDocument();

		try {
			// The format listener is only registered when no element list requirement exists,
			// because otherwise format changes do not drive the states.
			if (elementListRequirement == null) {
				// In this mode we care about Format changes.
				if (format != null) {
					formatListener = new FormatListener();
					format.addFormatChangeListener(formatListener);
				}
			}
			if (elementList != null) {
				// in this mode we care about the state of the ElementList.
				elementListListener = new ElementListListener();
				elementList.addListDataListener(elementListListener);	
			}
			
			// States are refreshed before the list check so that the enabled state computed below
			// sees the new listNonEmpty value.
			refreshStates();
			
			// listNonEmpty must be updated before getEnabledState(), which ANDs it with the base
			// state.
			listNonEmpty = isElementListNonEmpty();
	
			setEnabled(getEnabledState());
		} catch (Throwable throwable) {
			getEditorKit().getLog().throwable(throwable);
		}
	}

	/**
	 * Releases this operation from the old XMLDocument.
	 * Removes its element list and format listeners.
	 */
	protected void releaseDocument() {
		try {
			if (elementList != null) {
				elementList.removeListDataListener(elementListListener);
				elementListListener = null;				
			}
			// The same condition as in initDocument() decides removal; if the requirement state
			// changed in between, formatListener could be null here.
			if (elementListRequirement == null) {
				// In this mode we care about Format changes.
				if (format != null) {
					format.removeFormatChangeListener(formatListener);
					formatListener = null;
				}
			}

			refreshStates();
		
			listNonEmpty = isElementListNonEmpty();
		
			setEnabled(getEnabledState());
		} catch (Throwable throwable) {
			getEditorKit().getLog().throwable(throwable);
		}
		
		// The base class is released last, after the listeners on this document have been removed.
		super.releaseDocument();
	}


	/**
	 * Applies the Action to the current Document.
	 * @param event       that has caused the action.
	 */
	protected void actionPerformedImpl(ActionEvent event) {
		XMLEditorKit kit = getEditorKit();
		if (kit != null) {
			// Format updates are switched off while the value is written and the operation runs,
			// so the kit does not react to half-applied changes.
			kit.setFormatUpdateEnabled(false);
			try {
				if (format != null) {
					format.setValueText(getValueText(event));
				}
				operation.perform();
			} catch (Throwable throwable) {
				kit.getLog().throwable(throwable);
			}
			// This runs after the catch block, so updates are switched back on even when perform()
			// throws.
			kit.setFormatUpdateEnabled(true);
		}
	}



	
	

	// ACCESSOR METHODS
	
	
	/**
	 * Returns the operation that actually implements 
	 * the application of the action.
	 */	
	public FormattingOperation getFormatting() {
		return operation;
	}

	
	
	/** Returns the controlled Format. */
	public Format getFormat() {
		return format;
	}

	/** Returns the current selected Format. */
	public Format getSelectedFormat() {
		return selectedFormat;
	}

	/** Returns true, if the Action is applied as toggle action. I.e. the Format of
		the text is changed according to the current selection. */
	public boolean isToggleMode() {
		return toggleMode;
	}

	/**
	 * Returns the value text according to the toggle state (if <code>toggleMode
	 * </code>is true), the actionCommandKey of the Action, the Event or 
	 * "[Default]".
	 * @param event  Action event or <code>null</code>.
	 */
	protected String getValueText(ActionEvent event) {
		// In toggle mode a selected state means the format is already applied, so "[Default]" is
		// returned to reset it; otherwise the selected format's value is applied.
		if (toggleMode && (format != null) && (selectedFormat != null)) {
			if (getSelectedState()) {
				return "[Default]";
			} else {
				return selectedFormat.getValueText();
			}
		} else {
			// Without toggle mode the order is the command key, then the event's command, then
			// "[Default]".
			String key = getActionCommandKey();
			if (key != null) {
				return key;
			} else {
				if (event != null) {
					key = event.getActionCommand();
					if (key != null) {
						return key;
					}
				}
			}
		}
		return "[Default]";
	}
	
	




	/**
	 * Sets the Contexts in which this Action is valid. The Contexts have to
	 * be Strings.
	 */
	public void setContexts(Set set) {
		contexts = set;
	}

	/**
	 * Gets the Contexts in which this Action is valid. The Contexts have to
	 * be Strings.
	 */
	public Set getContexts() {
		return contexts;
	}
		
	
	
	

	
		
		
		
	// INNER CLASSES
	
	

	/**
	 * A listener that listens for format change events.
	 * This listener reacts on changes of the format state properties.
	 */
	class FormatListener implements FormatChangeListener {
		
		public void formatChanged(FormatChangeEvent event) {
			// Only the selected and string states are refreshed here; the enabled state follows
			// the element list listener.
			refreshStates();
		}
	}


	
	
	/**
	 * Listens for changes of the associated ElementList.
	 */
	final class ElementListListener implements ListDataListener {
		
		public void contentsChanged(ListDataEvent event) {
			updateEnabled();
		}

		public void intervalAdded(ListDataEvent event) {
			updateEnabled();
		}

		public void intervalRemoved(ListDataEvent event) {
			updateEnabled();
		}
		
		private final void updateEnabled() {
			// Every list change recomputes emptiness, e.g. removing the last element sets
			// listNonEmpty to false and disables the action.
			listNonEmpty = isElementListNonEmpty();
			setEnabled(getEnabledState());	
		}
	}
	






	

	// REQUIREMENT HANDLING
	
	/**
	 * Returns true, if both the controlled format and the
	 * {@link #selectedFormat} exist and are equal.
	 */
	protected boolean determineSelectedState() {
		return format != null
			&& selectedFormat != null
			&& format.equals(selectedFormat);
	}

	
	/**
	 * Determines the string state.
	 */
	protected String determineStringState() {
		if (format != null) {
			return format.getValueText();
		} else {
			return "";
		}
	}
	
	/**
	 * Sets the selected state from the formats, unless the selected state
	 * depends on an element list requirement. Always refreshes the string
	 * state.
	 */
	void refreshStates() {
		if (elementListRequirement == null) {
			setSelectedState(determineSelectedState());
		}
		setStringState(determineStringState());
	}
	
	
	/**
	 * Invoked, whenever a requirement changes.
	 * In addition to the normal enable state, this action is only enabled, 
	 * if the associated element list is not empty
	 */
	protected boolean getEnabledState() {
		// Even with all requirements met, an empty or missing element list keeps the action
		// disabled.
		return listNonEmpty && super.getEnabledState();
	}
	
	
	/**
	 * Checks if the associated element list exists and is non empty.
	 */
	boolean isElementListNonEmpty() {
		// A null list counts as empty, so an action built without a list stays disabled once
		// initDocument() has run.
		return (elementList != null && elementList.getSize() > 0); 
	}
	
}

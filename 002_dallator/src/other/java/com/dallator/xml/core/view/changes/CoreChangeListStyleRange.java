/*
 * Keeps the styling state for tracked changes in a rendered view: a display mode per change type,
 * and a table of colours, border widths and styles keyed by change type and author group.
 * Attaching an owner registers a range styler, a revalidation listener, a bubble visibility
 * property and fifteen colour functions with the owner's renderer, and detaching removes them
 * again. Edits to the wrapped change list only clear a valid flag, and validate later hands the
 * range list to the styler. At paint time the styler and colour functions find the change covering
 * a box, check that its type is visible in the current mode, and read the author group's entry
 * from the table. Modes can be set one by one or through five numbered combinations, and bubble
 * modes also toggle rules in the user agent style sheet.
 */
package com.dallator.xml.core.view.changes;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.GeneralUtils;
import com.dallator.util.GroupAssigner;
import com.dallator.util.StringUtils;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.beans.BooleanProperty;
import com.dallator.util.css.CssRuleToggler;
import com.dallator.util.dom.DomFlags;
import com.dallator.util.dom.DomNodeTypes;
import com.dallator.util.dom.Section;
import com.dallator.util.dom.SectionRangeList;
import com.dallator.xml.core.CSSRenderer;
import com.dallator.xml.core.util.ColorFunctionRegistry;
import com.dallator.xml.core.util.ColorResolver;
import com.dallator.xml.core.util.UserAgentStyleSheet;
import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BooleanHolder;
import com.dallator.xml.core.view.css.FragmentListener;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.textstyle.StyleApplier;
import com.dallator.xml.core.view.css.range.RangeListModel;
import com.dallator.xml.core.view.css.range.RangeStyler;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.List;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * A bean whose property changes (change list and the four display modes) are announced through
 * firePropertyChange; one instance serves one ChangeManager owner at a time.
 */
public class CoreChangeListStyleRange extends BeanObject {

	/**
	 * Integer ids for change kinds, including a fallback id; the per-type styling below is keyed
	 * by the type strings such as "ro-edf-insertion" rather than by these ids.
	 */
	public static final int INSERTION_COLOR_TYPE = 0;
	public static final int DELETION_COLOR_TYPE = 1;
	public static final int INLINE_FORMATTING_COLOR_TYPE = 2;
	public static final int BLOCK_FORMATTING_COLOR_TYPE = 3;
	public static final int CHANGE_COLOR_TYPE = 4;

	public static final int FALLBACK_COLOR_TYPE = 5;

	/**
	 * Property name fired by setChangeList with the old and new list.
	 */
	public static final String CHANGE_LIST_PROPERTY = "changeList";

	/**
	 * Insertion display modes; the setter accepts only 1 to 4, so NONE can be produced by
	 * getInsertionDisplayMode(int) but never stored.
	 */
	public static final int INSERTION_MODE_NONE = 0;
	public static final int INSERTION_MODE_PLAIN	= 1;
	public static final int INSERTION_MODE_UNDERLINE	= 2;
	public static final int INSERTION_MODE_HIGHLIGHT = 3;
	public static final int INSERTION_MODE_BUBBLE	= 4;

	public static final String INSERTION_DISPLAY_MODE_PROPERTY = "insertionDisplayMode";
	/**
	 * Equals INSERTION_MODE_UNDERLINE, the value the field below starts with.
	 */
	public static final int DEFAULT_INSERTION_DISPLAY_MODE = 2;
	private int insertionMode = INSERTION_MODE_UNDERLINE;

	/**
	 * Deletion display modes; only 1 to 4 pass isValidDeletionMode, and only STRIKE makes a
	 * deletion visible to the range styler.
	 */
	public static final int DELETION_MODE_NONE = 0;
	public static final int DELETION_MODE_PLAIN = 1;
	public static final int DELETION_MODE_STRIKE = 2;
	public static final int DELETION_MODE_HIDDEN = 3;
	public static final int DELETION_MODE_BUBBLE = 4;

	public static final String DELETION_DISPLAY_MODE_PROPERTY = "deletionDisplayMode";
	public static final int DEFAULT_DELETION_DISPLAY_MODE = 2;
	private int deletionMode = DELETION_MODE_STRIKE;

	/**
	 * Formatting display modes; there is no constant for 3, yet isValidFormattingMode accepts any
	 * value from 1 to 4.
	 */
	public static final int FORMATTING_MODE_NONE = 0;
	public static final int FORMATTING_MODE_PLAIN = 1;

    public static final int FORMATTING_MODE_BOLD = 2;
    public static final int FORMATTING_MODE_BUBBLE = 4;

	public static final String FORMATTING_DISPLAY_MODE_PROPERTY = "formattingDisplayMode";
	public static final int DEFAULT_FORMATTING_DISPLAY_MODE = 2;
	private int formattingMode = FORMATTING_MODE_BOLD;

	/**
	 * Change display modes; only PLAIN and UNDERLINE can be stored, and there is no bubble mode
	 * for this type.
	 */
	public static final int CHANGE_MODE_NONE = 0;
	public static final int CHANGE_MODE_PLAIN = 1;

	public static final int CHANGE_MODE_UNDERLINE = 2;

	public static final String CHANGE_DISPLAY_MODE_PROPERTY = "changeDisplayMode";
	public static final int DEFAULT_CHANGE_DISPLAY_MODE = 2;
	private int changeMode = CHANGE_MODE_UNDERLINE;

	/**
	 * Default palette; the constructor seeds the colour table from these constants by index 0 to
	 * 7.
	 */
	public static final Color INSERTION_FOREGROUND_COLOR = new Color(0xdc143c);
	public static final Color INSERTION_BACKGROUND_COLOR = new Color(0x228b22);

	public static final Color CHANGE_FOREGROUND_COLOR = new Color(0x4169e1);

	public static final Color BLOCK_FORMATTING_FOREGROUND_COLOR = new Color(0xdaa520);
	public static final Color INLINE_FORMATTING_FOREGROUND_COLOR = new Color(0x9400d3);

	public static final Color DELETION_FOREGROUND_COLOR = new Color(0xff69b4);
	public static final Color DELETION_BACKGROUND_COLOR = new Color(0x00BFFF);

	public static final Color FALLBACK_FOREGROUND_COLOR = new Color(0xd2691e);

	/**
	 * Border defaults applied to every author group for insertions and deletions in the
	 * constructor; the two short values are stored through setLevelForAll as given.
	 */
	private static final float DEFAULT_BORDER_WIDTH = 2;
	private static final float DEFAULT_FORMATTING_BORDER_WIDTH = 2;
	private static final short DEFAULT_BORDER_STYLE = 175;
	private static final short DEFAULT_BORDER_STYLE_ALT = 173;
	public static final Color INSERTION_BORDER_COLOR = new Color(0xf4a6a6);
	public static final Color DELETION_BORDER_COLOR = new Color(0x9acd32);

	public static final Color CHANGE_BORDER_COLOR = new Color(0x8aafd1);
	public static final Color BLOCK_FORMATTING_BORDER_COLOR = new Color(0xddd161);
	public static final Color INLINE_FORMATTING_BORDER_COLOR = new Color(0xda70d6);

	public static final Color FALLBACK_BORDER_COLOR = new Color(0xffb6c1);

	public static final Color DELETION_BORDER_ALT_COLOR = new Color(0x87ceeb);
	public static final Color FORMATTING_BORDER_COLOR = new Color(0xf4a460);

	// Default colors
	public static final Color DEFAULT_INSERTION_COLOR = INSERTION_BACKGROUND_COLOR;
	public static final Color DEFAULT_FOREGROUND_COLOR = INSERTION_FOREGROUND_COLOR;

	public static final Color DEFAULT_CHANGE_COLOR = CHANGE_FOREGROUND_COLOR;
	public static final Color DEFAULT_BLOCK_COLOR = CHANGE_FOREGROUND_COLOR;
	public static final Color DEFAULT_INLINE_COLOR = CHANGE_FOREGROUND_COLOR;

	// Change Mode Bubbles
	public static final String INSERTION_BUBBLE_ID = "change-insertion-bubble";
	/**
	 * Together with the insertion id above, these are the "-ro-id" values that StyleSheetListener
	 * uses to pick bubble rules out of a new user agent sheet.
	 */
	public static final String DELETION_BUBBLE_ID = "change-deletion-bubble";
	public static final String FORMATTING_BUBBLE_ID = "change-formatting-bubble";

	/**
	 * Names of colour functions registered while an owner is attached; each binds one change type
	 * string to the foreground, background or border entry of the table.
	 */
	public static final String INSERTION_COLOR_PROPERTY = "com/dallator/edf/changes/insertion-color";
	public static final String DELETION_COLOR_PROPERTY = "com/dallator/edf/changes/deletion-color";
	public static final String INLINE_FORMATTING_COLOR_PROPERTY = "com/dallator/edf/changes/inline-formatting-color";
	public static final String BLOCK_FORMATTING_COLOR_PROPERTY = "com/dallator/edf/changes/block-formatting-color";
	public static final String CHANGE_COLOR_PROPERTY = "com/dallator/edf/changes/change-color";

	public static final String INSERTION_BACKGROUND_COLOR_PROPERTY = "com/dallator/edf/changes/insertion-background-color";
	public static final String DELETION_BACKGROUND_COLOR_PROPERTY = "com/dallator/edf/changes/deletion-background-color";
	public static final String INLINE_FORMATTING_BACKGROUND_COLOR_PROPERTY = "com/dallator/edf/changes/inline-formatting-background-color";
	public static final String BLOCK_FORMATTING_BACKGROUND_COLOR_PROPERTY = "com/dallator/edf/changes/block-formatting-background-color";
	public static final String CHANGE_BACKGROUND_COLOR_PROPERTY = "com/dallator/edf/changes/change-background-color";

	public static final String INSERTION_BORDER_COLOR_PROPERTY = "com/dallator/edf/changes/insertion-border-color";
	public static final String DELETION_BORDER_COLOR_PROPERTY = "com/dallator/edf/changes/deletion-border-color";
	public static final String INLINE_FORMATTING_BORDER_COLOR_PROPERTY = "com/dallator/edf/changes/inline-formatting-border-color";
	public static final String BLOCK_FORMATTING_BORDER_COLOR_PROPERTY = "com/dallator/edf/changes/block-formatting-border-color";
	public static final String CHANGE_BORDER_COLOR_PROPERTY = "com/dallator/edf/changes/change-border-color";

	/**
	 * Current ChangeManager; getViewRoot2 dereferences it, so view root lookups are only valid
	 * while it is non-null.
	 */
	private ChangeManager owner;
	/**
	 * Styler added to the owner's style range manager; null whenever no owner is attached, which
	 * makes validate a no-op.
	 */
	protected ChangeStyleRangeProvider styleRange;
	/**
	 * Cleared by any change to modes, author groups, the change list or its ranges; set again only
	 * by validate.
	 */
	protected boolean valid;
	private StyleRangeRevalidateListener revalidateListener;

	/**
	 * Range view over the current change list; its data listener invalidates styling on every add,
	 * remove or content change.
	 */
	protected final SectionRangeListExt sectionRanges = new SectionRangeListExt();
	CoreChangeList changeList;
	/**
	 * Helpers built on this instance: one gathers changes for a box, one picks the best change for
	 * a box or range, one matches by type.
	 */
	final SectionCollector.ListCollector changeCollector;
	final SectionCollector.BestPriorityCollector changeLocator;
	final SectionCollector.TypeMatchCollector backgroundStyleProvider;
	/**
	 * Colour, background, decoration, weight, level and style entries per change type and author
	 * group index.
	 */
	final ChangeStyleTable colorTable = new ChangeStyleTable();

	private AuthorGroupMapListener authorGroupListener;
	/**
	 * Registered with the renderer's bubble manager; true while any of insertion, deletion or
	 * formatting mode is a bubble mode.
	 */
	private BooleanProperty bubbleVisible = new BooleanProperty();


	UserAgentStyleSheet userAgentStyleSheet;
	private StyleSheetListener styleSheetListener;
	/**
	 * Toggle the bubble rules found by StyleSheetListener; each is enabled only while its type's
	 * mode is the bubble mode.
	 */
	CssRuleToggler insertionBubbles = new CssRuleToggler();
	CssRuleToggler deletionBubbles = new CssRuleToggler();
	CssRuleToggler formattingBubbles = new CssRuleToggler();


	/**
	 * Wires the range list listener first, so later list changes always invalidate, then attaches
	 * the owner before the collectors are created.
	 */
	public CoreChangeListStyleRange(ChangeManager owner) {
		super();
		sectionRanges.addListDataListener(new ChangeListDataListener());
		// setOwner runs updateAuthorGroups, which resizes the colour table before the default
		// colours below are written into it.
		setOwner(owner);
		changeCollector = new SectionCollector.ListCollector(this);
		changeLocator = new SectionCollector.BestPriorityCollector(this);
		backgroundStyleProvider = new SectionCollector.TypeMatchCollector(this);

		// Colors per author group
		setColorForAllTypes(0, INSERTION_FOREGROUND_COLOR);
		// The int passed here is the first argument to setAllForegrounds, seeded for indices 0 to
		// 7 with the palette constants.
		setColorForAllTypes(1, INSERTION_BACKGROUND_COLOR);
		setColorForAllTypes(2, CHANGE_FOREGROUND_COLOR);
		setColorForAllTypes(3, BLOCK_FORMATTING_FOREGROUND_COLOR);
		setColorForAllTypes(4, INLINE_FORMATTING_FOREGROUND_COLOR);
		setColorForAllTypes(5, DELETION_FOREGROUND_COLOR);
		setColorForAllTypes(6, DELETION_BACKGROUND_COLOR);
		setColorForAllTypes(7, FALLBACK_FOREGROUND_COLOR);

		// Border colors per author group
		setBorderColorForAllTypes(0, INSERTION_BORDER_COLOR);
		// Border colours for the same eight indices, written through setAllDecorations.
		setBorderColorForAllTypes(1, DELETION_BORDER_COLOR);
		setBorderColorForAllTypes(2, CHANGE_BORDER_COLOR);
		setBorderColorForAllTypes(3, BLOCK_FORMATTING_BORDER_COLOR);
		setBorderColorForAllTypes(4, INLINE_FORMATTING_BORDER_COLOR);
		setBorderColorForAllTypes(5, FALLBACK_BORDER_COLOR);
		setBorderColorForAllTypes(6, DELETION_BORDER_ALT_COLOR);
		setBorderColorForAllTypes(7, FORMATTING_BORDER_COLOR);

		// Border defaults
		setBorderWidthForAllUserGroups("ro-edf-insertion", DEFAULT_BORDER_WIDTH);
		// Insertion and deletion share the default width, but get different default styles on the
		// next two lines.
		setBorderWidthForAllUserGroups("ro-edf-deletion", DEFAULT_BORDER_WIDTH);

		setBorderStyleForAllUserGroups("ro-edf-insertion", DEFAULT_BORDER_STYLE);
		setBorderStyleForAllUserGroups("ro-edf-deletion", DEFAULT_BORDER_STYLE_ALT);

		// The highlighter is created for its side effects on the owner and this instance; no
		// reference to it is kept here.
		new ChangeHighlighter(owner, this);
	}

	/**
	 * Does nothing when the owner is unchanged; otherwise tears down every hook on the old owner
	 * in the same order they are added, then attaches to the new one.
	 */
	private void setOwner(ChangeManager owner) {
		if (!GeneralUtils.isEqual(owner, this.owner)) {
			// Cleanup
			if (this.owner != null) {
				// this.owner still points at the old owner here, which getViewRoot2 relies on
				// during cleanup.
				CSSRenderer renderer = this.owner.getRenderer();
				renderer.removePropertyChangeListener("authorGroupMap", authorGroupListener);
				authorGroupListener = null;

				// Removing the styler and revalidate listener before nulling them keeps the old
				// view root from calling back into this instance.
				getViewRoot2().getStyleRangeManager().removeStyleRange(styleRange);
				styleRange = null;
				getViewRoot2().getRevalidateManager().removeRevalidateListener(revalidateListener);
				revalidateListener = null;

				renderer.getBubbleManager().removeVisibilityProperty(bubbleVisible);

				// All fifteen colour function names are unregistered so the old renderer no longer
				// resolves change colours through this instance.
				ColorFunctionRegistry colorRegistry = getViewRoot2().getColorConverter().getFunctionRegistry();
				colorRegistry.unregister(INSERTION_COLOR_PROPERTY);
				colorRegistry.unregister(DELETION_COLOR_PROPERTY);
				colorRegistry.unregister(INLINE_FORMATTING_COLOR_PROPERTY);
				colorRegistry.unregister(BLOCK_FORMATTING_COLOR_PROPERTY);
				colorRegistry.unregister(CHANGE_COLOR_PROPERTY);
				colorRegistry.unregister(INSERTION_BACKGROUND_COLOR_PROPERTY);
				colorRegistry.unregister(DELETION_BACKGROUND_COLOR_PROPERTY);
				colorRegistry.unregister(INLINE_FORMATTING_BACKGROUND_COLOR_PROPERTY);
				colorRegistry.unregister(BLOCK_FORMATTING_BACKGROUND_COLOR_PROPERTY);
				colorRegistry.unregister(CHANGE_BACKGROUND_COLOR_PROPERTY);
				colorRegistry.unregister(INSERTION_BORDER_COLOR_PROPERTY);
				colorRegistry.unregister(DELETION_BORDER_COLOR_PROPERTY);
				colorRegistry.unregister(INLINE_FORMATTING_BORDER_COLOR_PROPERTY);
				colorRegistry.unregister(BLOCK_FORMATTING_BORDER_COLOR_PROPERTY);
				colorRegistry.unregister(CHANGE_BORDER_COLOR_PROPERTY);
			}

			// Init
			this.owner = owner;
			// The field is assigned before this block because getViewRoot2 reads it to reach the
			// new renderer's view root.
			if (this.owner != null) {
				CSSRenderer renderer = this.owner.getRenderer();
				authorGroupListener = new AuthorGroupMapListener();
				renderer.addPropertyChangeListener("authorGroupMap", authorGroupListener);

				styleRange = new ChangeStyleRangeProvider();
				getViewRoot2().getStyleRangeManager().addStyleRange(styleRange);

				revalidateListener = new StyleRangeRevalidateListener();
				getViewRoot2().getRevalidateManager().addRevalidateListener(revalidateListener);

				renderer.getBubbleManager().addVisibilityProperty(bubbleVisible);

				// Five change types times foreground, background and border give the fifteen
				// registrations, mirroring the unregister list above.
				ColorFunctionRegistry colorRegistry = getViewRoot2().getColorConverter().getFunctionRegistry();
				colorRegistry.register(INSERTION_COLOR_PROPERTY, new ForegroundColorProvider("ro-edf-insertion"));
				colorRegistry.register(DELETION_COLOR_PROPERTY, new ForegroundColorProvider("ro-edf-deletion"));
				colorRegistry.register(INLINE_FORMATTING_COLOR_PROPERTY, new ForegroundColorProvider("ro-edf-inline-formatting"));
				colorRegistry.register(BLOCK_FORMATTING_COLOR_PROPERTY, new ForegroundColorProvider("ro-edf-block-formatting"));
				colorRegistry.register(CHANGE_COLOR_PROPERTY, new ForegroundColorProvider("ro-edf-change"));
				colorRegistry.register(INSERTION_BACKGROUND_COLOR_PROPERTY, new BackgroundColorProvider("ro-edf-insertion"));
				colorRegistry.register(DELETION_BACKGROUND_COLOR_PROPERTY, new BackgroundColorProvider("ro-edf-deletion"));
				colorRegistry.register(INLINE_FORMATTING_BACKGROUND_COLOR_PROPERTY, new BackgroundColorProvider("ro-edf-inline-formatting"));
				colorRegistry.register(BLOCK_FORMATTING_BACKGROUND_COLOR_PROPERTY, new BackgroundColorProvider("ro-edf-block-formatting"));
				colorRegistry.register(CHANGE_BACKGROUND_COLOR_PROPERTY, new BackgroundColorProvider("ro-edf-change"));
				colorRegistry.register(INSERTION_BORDER_COLOR_PROPERTY, new BorderColorProvider("ro-edf-insertion"));
				colorRegistry.register(DELETION_BORDER_COLOR_PROPERTY, new BorderColorProvider("ro-edf-deletion"));
				colorRegistry.register(INLINE_FORMATTING_BORDER_COLOR_PROPERTY, new BorderColorProvider("ro-edf-inline-formatting"));
				colorRegistry.register(BLOCK_FORMATTING_BORDER_COLOR_PROPERTY, new BorderColorProvider("ro-edf-block-formatting"));
				colorRegistry.register(CHANGE_BORDER_COLOR_PROPERTY, new BorderColorProvider("ro-edf-change"));
			}

			// Runs for a null owner too: the table is resized to zero groups and, with styleRange
			// null, validate does nothing.
			updateAuthorGroups();

			invalidateStyleRange();
			validate();
		}
	}

	/**
	 * Resizes the colour table to the renderer's author group count, or to 0 when there is no
	 * owner or map; called again whenever "authorGroupMap" changes.
	 */
	final void updateAuthorGroups() {
		GroupAssigner groups = getAuthorGroupMap2();
		colorTable.resize(groups != null ? groups.getGroupCount() : 0);
		invalidateStyleRange();
	}

	/**
	 * Ignores an equal list; otherwise rebinds the range list, clears the valid flag, fires
	 * CHANGE_LIST_PROPERTY and revalidates, so the styler gets the new ranges at once when an
	 * owner is attached.
	 */
	public void setChangeList(CoreChangeList changeList) {
		if (!GeneralUtils.isEqual(changeList, this.changeList)) {
			CoreChangeList oldChangeList = this.changeList;
			this.changeList = changeList;

			// Rebinding the range list may fire list events, which only clear the valid flag
			// again.
			sectionRanges.setSectionList(this.changeList);

			invalidateStyleRange();
			firePropertyChange(CHANGE_LIST_PROPERTY, oldChangeList, changeList);

			validate();
		}
	}

	public final CoreChangeList getChangeList() {
		return changeList;
	}

	// Stylesheet settings
	public void setUserAgentStyleSheet(UserAgentStyleSheet userAgentStyleSheet){
		// Moves the "styleSheet" listener from the old sheet to the new one; bubble filters are
		// applied only when the sheet later fires that property, not during this call.
		if (!GeneralUtils.isEqual(userAgentStyleSheet, this.userAgentStyleSheet)) {
			UserAgentStyleSheet oldUserAgentStyleSheet = this.userAgentStyleSheet;
			this.userAgentStyleSheet = userAgentStyleSheet;

			if (oldUserAgentStyleSheet!=null) {
				oldUserAgentStyleSheet.removePropertyChangeListener("styleSheet",styleSheetListener);
				styleSheetListener=null;
			}
			if (userAgentStyleSheet!=null) {
				styleSheetListener = new StyleSheetListener();
				userAgentStyleSheet.addPropertyChangeListener("styleSheet",styleSheetListener);
			}
		}
	}

	public UserAgentStyleSheet getUserAgentStyleSheet(){
		return userAgentStyleSheet;
	}

	/**
	 * Ignores the current value and anything outside 1 to 4. The mode is stored before the try
	 * block, so an exception while toggling bubbles is printed and the property change event still
	 * fires.
	 */
	public void setInsertionDisplayMode(int mode) {
		if (mode != insertionMode && isValidInsertionMode(mode)) {
			int oldMode = insertionMode;
			insertionMode = mode;
			// Enables the insertion bubble rules only for BUBBLE mode, recomputes overall bubble
			// visibility and clears the valid flag.
			try{
				insertionBubbles.setEnabled(insertionMode==INSERTION_MODE_BUBBLE);
				updateBubbleVisibility();
				invalidateStyleRange();
			}catch (Exception e){
				e.printStackTrace();
			}
			firePropertyChange(INSERTION_DISPLAY_MODE_PROPERTY, oldMode, mode);
		}
	}

	public final int getInsertionDisplayMode() {
		return insertionMode;
	}

	/**
	 * Range check only; 0 (NONE) is rejected, so insertions cannot be switched off through the
	 * setter.
	 */
	private boolean isValidInsertionMode(int mode) {
		return INSERTION_MODE_PLAIN <= mode && mode <= INSERTION_MODE_BUBBLE;
	}

	/**
	 * Maps a combination number from 1 to 5 to an insertion mode; 2 and 3 both give UNDERLINE, and
	 * any other number gives NONE.
	 */
	public static int getInsertionDisplayMode(int combination) {
		switch (combination) {
		case 1:
			return INSERTION_MODE_PLAIN;
		case 2:
			return INSERTION_MODE_UNDERLINE;
		case 3:
			return INSERTION_MODE_UNDERLINE;
		case 4:
			return INSERTION_MODE_BUBBLE;
		case 5:
			return INSERTION_MODE_HIGHLIGHT;
		default:
			return INSERTION_MODE_NONE;
		}
	}

	/**
	 * Same pattern as setInsertionDisplayMode: same or out of range values are ignored, failures
	 * in the try block are printed, and the event still fires.
	 */
	public void setDeletionDisplayMode(int mode) {
		if (mode != deletionMode && isValidDeletionMode(mode)) {
			int oldMode = deletionMode;
			deletionMode = mode;
			try
			{
				deletionBubbles.setEnabled(deletionMode==DELETION_MODE_BUBBLE);
				updateBubbleVisibility();
				invalidateStyleRange();
			} catch (Exception e){
				e.printStackTrace();
			}
			
			firePropertyChange(DELETION_DISPLAY_MODE_PROPERTY, oldMode, mode);
		}
	}

	public final int getDeletionDisplayMode() {
		return deletionMode;
	}

	private boolean isValidDeletionMode(int mode) {
		return DELETION_MODE_PLAIN <= mode && mode <= DELETION_MODE_BUBBLE;
	}

	/**
	 * Deletion part of a combination: 1 hides deletions, 2 uses bubbles, 3 and 4 strike through, 5
	 * is plain, anything else is NONE.
	 */
	public static int getDeletionDisplayMode(int combination) {
		switch (combination) {
		case 1:
			return DELETION_MODE_HIDDEN;
		case 2:
			return DELETION_MODE_BUBBLE;
		case 3:
			return DELETION_MODE_STRIKE;
		case 4:
			return DELETION_MODE_STRIKE;
		case 5:
			return DELETION_MODE_PLAIN;
		default:
			return DELETION_MODE_NONE;
		}
	}

	/**
	 * Same pattern as the other mode setters, with the formatting bubble rules enabled only for
	 * FORMATTING_MODE_BUBBLE.
	 */
	public void setFormattingDisplayMode(int mode) {
		if (mode != formattingMode && isValidFormattingMode(mode)) {
			int oldMode = formattingMode;
			formattingMode = mode;
			try
			{
				formattingBubbles.setEnabled(formattingMode==FORMATTING_MODE_BUBBLE);
				updateBubbleVisibility();
				invalidateStyleRange();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			firePropertyChange(FORMATTING_DISPLAY_MODE_PROPERTY, oldMode, mode);
		}
	}

	public final int getFormattingDisplayMode() {
		return formattingMode;
	}

	private boolean isValidFormattingMode(int mode) {
		return FORMATTING_MODE_PLAIN <= mode && mode <= FORMATTING_MODE_BUBBLE;
	}

	/**
	 * Formatting part of a combination: 1 and 5 give PLAIN, 2 and 4 give BUBBLE, 3 gives BOLD.
	 */
	public static int getFormattingDisplayMode(int combination) {
		switch (combination) {
		case 1:
			return FORMATTING_MODE_PLAIN;
		case 2:
			return FORMATTING_MODE_BUBBLE;
		case 3:
			return FORMATTING_MODE_BOLD;
		case 4:
			return FORMATTING_MODE_BUBBLE;
		case 5:
			return FORMATTING_MODE_PLAIN;
		default:
			return FORMATTING_MODE_NONE;
		}
	}

	/**
	 * Has no bubble rules of its own, but still recomputes bubble visibility and clears the valid
	 * flag like the other setters.
	 */
	public void setChangeDisplayMode(int mode) {
		if (mode != changeMode && isValidChangeMode(mode)) {
			int oldMode = changeMode;
			changeMode = mode;
			try
			{
				updateBubbleVisibility();
				invalidateStyleRange();
			}catch (Exception e){
				e.printStackTrace();
			}
			firePropertyChange(CHANGE_DISPLAY_MODE_PROPERTY, oldMode, mode);
		}
	}

	public final int getChangeDisplayMode() {
		return changeMode;
	}

	/**
	 * Only PLAIN and UNDERLINE are accepted; NONE is rejected like the other types' NONE.
	 */
	private boolean isValidChangeMode(int mode) {
		return CHANGE_MODE_PLAIN <= mode && mode <= CHANGE_MODE_UNDERLINE;
	}

	/**
	 * Change part of a combination: 1 and 5 give PLAIN, 2 to 4 give UNDERLINE.
	 */
	public static int getChangeDisplayMode(int combination) {
		switch (combination) {
		case 1:
			return CHANGE_MODE_PLAIN;
		case 2:
			return CHANGE_MODE_UNDERLINE;
		case 3:
			return CHANGE_MODE_UNDERLINE;
		case 4:
			return CHANGE_MODE_UNDERLINE;
		case 5:
			return CHANGE_MODE_PLAIN;
		default:
			return CHANGE_MODE_NONE;
		}
	}

	/**
	 * Applies the four parts in turn, each firing its own event if it changes. For a number
	 * outside 1 to 5 every part maps to NONE, which each setter rejects, so the current modes
	 * stay.
	 */
	public void setDisplayModeCombination(int combination) {
		setInsertionDisplayMode(getInsertionDisplayMode(combination));
		setDeletionDisplayMode(getDeletionDisplayMode(combination));
		setFormattingDisplayMode(getFormattingDisplayMode(combination));
		setChangeDisplayMode(getChangeDisplayMode(combination));
	}

	/**
	 * Inverse of setDisplayModeCombination for 1 to 5: for example a fresh instance (UNDERLINE,
	 * STRIKE, BOLD, UNDERLINE) reports 3, and after setDisplayModeCombination(4) the modes are
	 * BUBBLE, STRIKE, BUBBLE, UNDERLINE, matching the fourth test.
	 */
	public int getDisplayModeCombination() {
		if (insertionMode == INSERTION_MODE_PLAIN
				&& deletionMode == DELETION_MODE_HIDDEN
				&& formattingMode == FORMATTING_MODE_PLAIN
				&& changeMode == CHANGE_MODE_PLAIN) {
			return 1;
		}
		if (insertionMode == INSERTION_MODE_UNDERLINE
				&& deletionMode == DELETION_MODE_BUBBLE
				&& formattingMode == FORMATTING_MODE_BUBBLE
				&& changeMode == CHANGE_MODE_UNDERLINE) {
			return 2;
		}
		if (insertionMode == INSERTION_MODE_UNDERLINE
				&& deletionMode == DELETION_MODE_STRIKE
				&& formattingMode == FORMATTING_MODE_BOLD
				&& changeMode == CHANGE_MODE_UNDERLINE) {
			return 3;
		}
		if (insertionMode == INSERTION_MODE_BUBBLE
				&& deletionMode == DELETION_MODE_STRIKE
				&& formattingMode == FORMATTING_MODE_BUBBLE
				&& changeMode == CHANGE_MODE_UNDERLINE) {
			return 4;
		}
		if (insertionMode == INSERTION_MODE_HIGHLIGHT
				&& deletionMode == DELETION_MODE_PLAIN
				&& formattingMode == FORMATTING_MODE_PLAIN
				&& changeMode == CHANGE_MODE_PLAIN) {
			return 5;
		}
		// Any mix of modes set individually that matches none of the five patterns, such as
		// insertion HIGHLIGHT with deletion STRIKE, reports 0.
		return 0;
	}

	/**
	 * Decides whether the range styler paints a change: false for a null change, a missing or
	 * unknown type, or a mode other than the listed ones.
	 */
	final boolean isChangeVisible(Section section) {
		if (section != null) {
			String changeType = getChangeTypeKey(section);
			if (changeType != null) {
				if (changeType.equals("ro-edf-insertion")) {
					// Only UNDERLINE counts here, so an insertion in HIGHLIGHT or BUBBLE mode gets
					// no colour from the styler, and bubble or highlight display must come from
					// elsewhere.
					return insertionMode==INSERTION_MODE_UNDERLINE;
				} else if (changeType.equals("ro-edf-deletion")) {
					return deletionMode==DELETION_MODE_STRIKE;
				} else if (changeType.equals("ro-edf-inline-formatting") || changeType.equals("ro-edf-block-formatting")) {
					return formattingMode==FORMATTING_MODE_BOLD || formattingMode==FORMATTING_MODE_BUBBLE;
				} else if (changeType.equals("ro-edf-change")) {
					return changeMode==CHANGE_MODE_UNDERLINE;
				}
			}
		}
		return false;
	}

	// Color API
	public void setColor(String changeType, int authorGroupIndex, Color color) {
		colorTable.setForeground(changeType, authorGroupIndex, color);
	}

	/**
	 * Reads one cell of the table by change type string and author group index.
	 */
	public Color getColor(String changeType, int authorGroupIndex) {
		return colorTable.getForeground(changeType, authorGroupIndex);
	}

	// Background API
	public void setBackgroundColor(String changeType, int authorGroupIndex, Color color) {
		colorTable.setBackground(changeType, authorGroupIndex, color);
	}

	public Color getBackgroundColor(String changeType, int authorGroupIndex) {
		return colorTable.getBackground(changeType, authorGroupIndex);
	}

	// Border Color API
	public void setBorderColor(String changeType, int authorGroupIndex, Color color) {
		colorTable.setDecoration(changeType, authorGroupIndex, color);
	}

	public Color getBorderColor(String changeType, int authorGroupIndex) {
		return colorTable.getDecoration(changeType, authorGroupIndex);
	}

	// Border Style API
	public void setBorderStyle(String changeType, int authorGroupIndex, short style) {
		colorTable.setLevel(changeType, authorGroupIndex, style);
	}

	public short getBorderStyle(String changeType, int authorGroupIndex) {
		return colorTable.getLevel(changeType, authorGroupIndex);
	}

	// Color API Helper - sets the color of one author group for all change types
	public void setColorForAllTypes(int changeTypeId, Color color) {
		// The int is handed straight to setAllForegrounds; the constructor calls this with indices
		// 0 to 7.
		colorTable.setAllForegrounds(changeTypeId, color);
	}

	// Background API Helper
	public void setBackgroundColorForAllTypes(int changeTypeId, Color color) {
		colorTable.setAllBackgrounds(changeTypeId, color);
	}

	// TextDecoration API Helper
	public void setBorderColorForAllTypes(int changeTypeId, Color color) {
		colorTable.setAllDecorations(changeTypeId, color);
	}

	// Helper - Border Width
	private void setBorderWidthForAllUserGroups(String changeType, float borderWith) {
		// Writes the same width into the table for every author group of the given change type
		// string.
		colorTable.setWeightForAll(changeType, borderWith);

	}

	// Helper - Border Style
	private void setBorderStyleForAllUserGroups(String changeType, short style) {
			colorTable.setLevelForAll(changeType, style);
	}

	public void setColorForAllUserGroups(String changeType, Color value) {
		colorTable.setForegroundForAll(changeType, value);

	}

	// Background API Helper
	public void setBackgroundColorForAllUserGroups(String changeType, Color value) {
		colorTable.setBackgroundForAll(changeType, value);
	}

	// TextDecoration API Helper
	public void setBorderColorForAllUserGroups(String changeType, Color value) {
		colorTable.setDecorationForAll(changeType, value);
	}

	public void setAllStyles(CoreChangeListStyleRange prototype) {
		// A null prototype leaves the table unchanged; only the table is copied, not display modes
		// or listeners.
		if (prototype != null) {
			// Copy styles
			colorTable.copyFrom(prototype.colorTable);
		}
	}

	/**
	 * Looks up the change's type string and author group, then reads the foreground cell; a change
	 * whose type or author is unknown is still looked up, with a null type or group -1.
	 */
	public Color getColorByChange(Section change) {
		if (change != null) {
			String changeType = getChangeTypeKey(change);
			return colorTable.getForeground(changeType, getAuthorGroupIndex(change));
		}
		return null;
	}

	public Color getBackgroundColorByChange(Section change) {
		if (change != null) {
			String changeType = getChangeTypeKey(change);
			return colorTable.getBackground(changeType, getAuthorGroupIndex(change));
		}
		return null;
	}

	// Get Border Width
	public float getBorderWidthByChange(Section change) {
		// Width from the table for the change's type and author group; 0 for a null change.
		if (change != null) {
			String changeType = getChangeTypeKey(change);
			return colorTable.getWeight(changeType, getAuthorGroupIndex(change));
		}
		return 0;
	}

	public short getBorderStyleByChange(Section change) {
		if (change != null) {
			String changeType = getChangeTypeKey(change);
			return colorTable.getLevel(changeType, getAuthorGroupIndex(change));
		}
		// 1 is the style returned when there is no change, and matches the styler's fallback in
		// getFillRule.
		return 1;
	}
	
	/**
	 * Prefers the decoration cell and falls back to the foreground cell of the same type and
	 * author group when the decoration is null.
	 */
	public Color getBorderColorByChange(Section change) {
		if(change != null) {
			String changeType = getChangeTypeKey(change);
			int authorId= getAuthorGroupIndex(change);
			Color decoration = colorTable.getDecoration(changeType, authorId);
			if(decoration != null) 
			{
				return decoration;
			}
			return colorTable.getForeground(changeType, authorId);
			
		}
		return null;
	}

	// Get changestylerange for highlighting
	public StyleApplier getAnnotatorByChange(Section change)
	{
		// Returns the per type and per author StyleApplier used by getRangeStyle for highlighting
		// a range.
		if (change != null)
		{
			return colorTable.getStyle(getChangeTypeKey(change), getAuthorGroupIndex(change));
		}
		return null;
	}

	/**
	 * -1 without an author group map; otherwise the map's group for the change's author key, which
	 * is null when the config gives no author.
	 */
	int getAuthorGroupIndex(Section change) {
		GroupAssigner map = getAuthorGroupMap2();
		return map != null ? map.getOrAssignGroup(getChangeAuthorKey(change)) : -1;
	}

	/**
	 * Returns null when there is no change list, no config, or an empty author value, so empty
	 * strings never reach the group map.
	 */
	private String getChangeAuthorKey(Section change) {
		if (changeList != null) {
			ChangeConfig cfg = changeList.getChangeConfig();
			if (cfg != null) {
				String authorKey = cfg.getAuthorValue(change);
				if (StringUtils.isNotEmpty(authorKey)) {
					return authorKey;
				}
			}
		}
		return null;
	}

	/**
	 * Same null rules as getChangeAuthorKey, applied to the type value; all per type lookups in
	 * the table use this key.
	 */
	String getChangeTypeKey(Section change) {
		if (changeList != null) {
			ChangeConfig cfg = changeList.getChangeConfig();
			if (cfg != null) {
				String typeKey = cfg.getTypeValue(change);
				if (StringUtils.isNotEmpty(typeKey)) {
					return typeKey;
				}
			}
		}
		return null;
	}

	/**
	 * Works only when invalid and both the styler and a change list exist; otherwise the flag
	 * stays false and the next fragment change retries.
	 */
	public final void validate() {
		if (!valid && styleRange!=null && changeList!=null) {
			updateBubbleVisibility();
			// Hands the range list to the styler again so it picks up ranges changed since the
			// last validation.
			styleRange.setRangeModel(sectionRanges);
			valid = true;
		}
	}

	/**
	 * Only clears the flag; the styler is updated on the next validate, for example from the
	 * revalidate listener.
	 */
	protected void invalidateStyleRange() {
		if (valid) {
			valid = false;
		}
	}

	public final RangeStyler getStyleRange() {
		return styleRange;
	}

	/**
	 * Finds a change of the given type over the box's range, or null without a change list; the
	 * local changeCollector shadows the field and comes from the change list itself.
	 */
	Section findChangeForKey(BoxView boxView, String changeType) {
		if (changeList != null) {
			ChangeCollector changeCollector = changeList.getChangeCollector();
			ChangeConfig cfg = changeList.getChangeConfig();

			ChangeQuery query = new ChangeQuery();
			// The range relation and return type values are passed to ChangeQuery as given; the
			// type filter limits the result to the requested change type.
			query.setRangeRelation(new DomNodeTypes(2, 4, 2, 4));
			query.setReturnType(1);
			query.addChangeFilter(new ChangeConfig.TypeFilter(cfg, changeType, true));
			return (Section) changeCollector.collect(boxView.getBoxViewRange(), false, query);
		}
		return null;
	}

	/**
	 * Delegates to the list collector, which adds the changes for the box into the given
	 * collection and returns it.
	 */
	public final Collection getChanges(BoxView boxView, Collection restChanges) {
		return changeCollector.collectInto(boxView, restChanges);
	}

	// Returns the change with the highest priority from the list
	public final Section getChangeByChangeList(List sectionList) {
		// A non-empty list needs a change list to be set, since its config is read to rank
		// entries.
		if (sectionList != null) {
			int i = 0;
			int size = sectionList.size();
			if (size > 0) {
				ChangeConfig cfg = changeList.getChangeConfig();

				Section bestChange = (Section) sectionList.get(i);
				int priority = getPriority(bestChange, cfg);
				// Strict greater-than keeps the earliest of equal priorities: for [change,
				// insertion, deletion, insertion] the ranks are 1, 4, 5, 4 and the deletion wins.
				for (i++; i < size; i++) {
					Section curChange = (Section) sectionList.get(i);
					int curPrio = getPriority(curChange, cfg);
					if (curPrio > priority) {
						priority = curPrio;
						bestChange = curChange;
					}
				}
				return bestChange;
			}

		}
		return null;
	}

	/**
	 * Ranks types as deletion 5, insertion 4, inline formatting 3, block formatting 2, change 1; a
	 * missing or other type gets 0. The config must be non-null.
	 */
	public int getPriority(Section change, ChangeConfig cfg) {
		String typeName = cfg.getTypeValue(change);
		if (typeName != null) {
			if (typeName.equals("ro-edf-insertion"))
				return 4;
			if (typeName.equals("ro-edf-deletion"))
				return 5;
			if (typeName.equals("ro-edf-inline-formatting"))
				return 3;
			if (typeName.equals("ro-edf-block-formatting"))
				return 2;
			if (typeName.equals("ro-edf-change"))
				return 1;
		}
		return 0;
	}

	public final Node getContainingChangeNode(Box box) {
		if (changeList != null) {
			final ChangeConfig cfg = changeList.getChangeConfig();
			// Walks from the box up through its parents and returns the first node the config
			// marks as a change node; null when none is found or no change list is set.
			for (; box != null; box = box.getParent()) {
				Node node = box.getNode();
				if (cfg.isChangeNode(node)) {
					return node;
				}
			}
		}
		return null;
	}

	public final boolean isChangeNodeBoxView(Box box, boolean useAnonymous) {
		if (box == null || changeList == null) {
			return false;
		}
		ChangeConfig cfg = changeList.getChangeConfig();
		if (cfg != null) {
			// With useAnonymous the box's node or anonymous node is tested, so anonymous boxes
			// generated for a change node also count.
			return cfg.isChangeNode(useAnonymous ? box.getNodeOrAnonymousNode() : box.getNode());
		}
		return false;
	}

	/**
	 * Requires a non-null owner; every caller in this class reaches it only while an owner is
	 * attached.
	 */
	final ViewRoot getViewRoot2() {
		return owner.getRenderer().getViewRoot();
	}

	/**
	 * Null-safe counterpart used by updateAuthorGroups and getAuthorGroupIndex, which treat null
	 * as no groups.
	 */
	final GroupAssigner getAuthorGroupMap2() {
		return owner != null ? owner.getRenderer().getAuthorGroupMap() : null;
	}

	/**
	 * Change mode is left out because it has no bubble mode.
	 */
	final void updateBubbleVisibility() {
		bubbleVisible.setBooleanValue( (insertionMode==INSERTION_MODE_BUBBLE) ||
									   (deletionMode==DELETION_MODE_BUBBLE)  ||
									   (formattingMode==FORMATTING_MODE_BUBBLE)
		);
	}

	//==================================================================================================================

	final class ForegroundColorProvider implements ColorResolver {
		/**
		 * Change type string this colour function answers for; the CSS value argument of
		 * resolveColor is not used.
		 */
		private final String changeType;

		public ForegroundColorProvider(String changeType) {
			this.changeType = changeType;
		}

		/**
		 * Finds a change of this type over the box and returns its author group's foreground; null
		 * when no such change covers the box.
		 */
		@Override
		public Color resolveColor(CSSValueImpl value, BoxView boxView) {
			Section change = findChangeForKey(boxView, changeType);
			if (change != null) {
				return colorTable.getForeground(changeType, getAuthorGroupIndex(change));
			}
			return null;
		}
	}

	final class BackgroundColorProvider implements ColorResolver {
		private final String changeType;

		public BackgroundColorProvider(String changeType) {
			this.changeType = changeType;
		}

		@Override
		public Color resolveColor(CSSValueImpl value, BoxView boxView) {
			// Same lookup as the foreground function, but reads the background cell.
			Section change = findChangeForKey(boxView, changeType);
			if (change != null) {
				return colorTable.getBackground(changeType, getAuthorGroupIndex(change));
			}
			return null;
		}
	}

	final class BorderColorProvider implements ColorResolver {
		private final String changeType;

		public BorderColorProvider(String changeType) {
			this.changeType = changeType;
		}

		@Override
		public Color resolveColor(CSSValueImpl value, BoxView boxView) {
			// Reads the decoration cell only, without the foreground fallback used by
			// getBorderColorByChange.
			Section change = findChangeForKey(boxView, changeType);
			if (change != null) {
				return colorTable.getDecoration(changeType, getAuthorGroupIndex(change));
			}
			return null;
		}
	}

	/**
	 * Registered with the view root's revalidate manager so each fragment change retries validate.
	 */
	final class StyleRangeRevalidateListener implements FragmentListener {
		@Override
		public void onFragmentChanged(BooleanHolder initValueHolder) {
			validate();
		}
	}

	/**
	 * Registered for the renderer's "authorGroupMap" property; a new map resizes the table and
	 * invalidates styling.
	 */
	final class AuthorGroupMapListener implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			updateAuthorGroups();
		}
	}

	final class StyleSheetListener implements PropertyChangeListener{
		
		@Override
		public void propertyChange(PropertyChangeEvent evt){
			// Both values are cast to CSSStyleSheetImpl, so the "styleSheet" property must carry
			// that type or null.
			CSSStyleSheetImpl oldStyle=(CSSStyleSheetImpl)evt.getOldValue();
			CSSStyleSheetImpl newStyle=(CSSStyleSheetImpl)evt.getNewValue();
			// Resets all three togglers before applying filters to the new sheet, so rules of the
			// old sheet are no longer toggled.
			if (oldStyle!=null){
				insertionBubbles.reset();
				deletionBubbles.reset();
				formattingBubbles.reset();
			}
			if (newStyle!=null){
				insertionBubbles.applyFilter(newStyle,"-ro-id",CoreChangeListStyleRange.INSERTION_BUBBLE_ID);
				deletionBubbles.applyFilter(newStyle, "-ro-id", CoreChangeListStyleRange.DELETION_BUBBLE_ID);
				formattingBubbles.applyFilter(newStyle, "-ro-id", CoreChangeListStyleRange.FORMATTING_BUBBLE_ID);
			}
		}
	}

	/**
	 * Range styler handed to the view root; every override skips boxes that are change nodes
	 * themselves and answers only for a visible best change over the box.
	 */
	final class ChangeStyleRangeProvider extends RangeStyler {
		@Override
		protected Color getPaintColor(BoxView boxView) {
			// Paint colour is the foreground cell of the best visible change; null leaves the box
			// unpainted by this styler.
			if (!isChangeNodeBoxView(boxView, true)) {
				Section change = changeLocator.findBest(boxView, null);
				if (isChangeVisible(change)) {
					return getColorByChange(change);
				}
			}
			return null;
		}

		/**
		 * This returns the background table color, while getForegroundColor returns the foreground
		 * table color.
		 */
		@Override
		public Color getBackgroundColor2(Box box) {
			if (!isChangeNodeBoxView(box, true)) {
				// Casts to BoxView, so the box passed in must be a BoxView.
				Section change = changeLocator.findBest((BoxView) box, null);
				if (isChangeVisible(change)) {
					return getBackgroundColorByChange(change);
				}
			}
			return null;
		}

		@Override
		public Color getForegroundColor(Box box) {
			if (!isChangeNodeBoxView(box, true)) {
				Section change = changeLocator.findBest((BoxView) box, null);
				if (isChangeVisible(change)) {
					return getColorByChange(change);
				}
			}
			return null;
		}

		/**
		 * Returns the border width from the table for the best visible change, and 0 when there is
		 * none.
		 */
		@Override
		public float getOpacity(BoxView boxView) {
			if (!isChangeNodeBoxView(boxView, true)) {
				Section change = changeLocator.findBest(boxView, null);
				if (isChangeVisible(change)) {
					float bw = getBorderWidthByChange(change);
					return bw;
				}
			}
			return 0;
		}

		/**
		 * Returns the border style from the table for the best visible change, and 1 otherwise.
		 */
		@Override
		public short getFillRule(BoxView boxView) {
			if (!isChangeNodeBoxView(boxView, true)) {
				Section change = changeLocator.findBest(boxView, null);
				if (isChangeVisible(change)) {
					return getBorderStyleByChange(change);
				}
			}
			return 1;
		}

		/**
		 * Returns the border colour, falling back to the foreground when no decoration is set.
		 */
		@Override
		public Color getTextColor(BoxView boxView) {
			if (!isChangeNodeBoxView(boxView, true)) {
				Section change = changeLocator.findBest(boxView, null);
				if (isChangeVisible(change)) {
					return getBorderColorByChange(change);
				}
			}
			return null;
		}

		/**
		 * Unlike the other overrides, passes the range to findBest so the best change is chosen
		 * for that range inside the box.
		 */
		@Override
		public StyleApplier getRangeStyle(Box box, Range range)
		{
			if(!isChangeNodeBoxView(box, true)) {
				Section change =  changeLocator.findBest((BoxView)box, range);
				if (isChangeVisible(change))
				{
					return getAnnotatorByChange(change);
				}
			}
			return null;
		}
	}

	/**
	 * Any add, remove or content change in the range list clears the valid flag; validate later
	 * hands the list to the styler again.
	 */
	final class ChangeListDataListener implements ListDataListener {
		@Override
		public void intervalAdded(ListDataEvent e) {
			invalidateStyleRange();
		}

		@Override
		public void intervalRemoved(ListDataEvent e) {
			invalidateStyleRange();
		}

		@Override
		public void contentsChanged(ListDataEvent e) {
			invalidateStyleRange();
		}
	}

	/**
	 * Section range list with default DOM flags that also serves as the RangeListModel passed to
	 * setRangeModel.
	 */
	final class SectionRangeListExt extends SectionRangeList implements RangeListModel {

		public SectionRangeListExt() {
			super(DomFlags.DEFAULT);
		}

	}
}

package com.dallator.xml.core.view.changes;

import com.dallator.css.CssProperty;
import com.dallator.css.CssKeyword;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CssValueExt;
import com.dallator.util.Log;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.beans.BooleanProperty;
import com.dallator.util.GroupCounter;
import com.dallator.util.ClassNames;
import com.dallator.util.TextUtils;
import com.dallator.util.css.RuleToggle;
import com.dallator.util.dom.RangeLocation;
import com.dallator.util.dom.MarkMatcher;
import com.dallator.util.dom.BoundaryRelation;
import com.dallator.util.dom.NodeRange;
import com.dallator.util.dom.SectionRangeList;
import com.dallator.xml.core.util.ColorResolver;
import com.dallator.xml.core.util.ContextColorResolver;
import com.dallator.xml.core.util.UserAgentStyleSheet;
import com.dallator.xml.core.view.caret.Highlighter;
import com.dallator.xml.core.view.inline.InlineTextBox;
import com.dallator.xml.core.view.layout.BoxListener;
import com.dallator.xml.core.view.layout.FlagBits;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.css.textstyle.TextStyle;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * TextStyle range that colors the changes of a change list per change type and
 * user group.
 */
public class CoreChangeListStyleRange extends BeanObject {

    /**
     * This is the index of user group 0 in the color table, paired with DEFAULT_TYPE0_COLOR in the
     * constructor.
     */
    public static final int DEFAULT_TYPE0_COLOR_INDEX = 0;

    public static final int DEFAULT_TYPE1_COLOR_INDEX = 1;

    public static final int DEFAULT_TYPE2_COLOR_INDEX = 2;

    public static final int DEFAULT_TYPE3_COLOR_INDEX = 3;

    public static final int DEFAULT_TYPE4_COLOR_INDEX = 4;

    public static final int DEFAULT_TYPE5_COLOR_INDEX = 5;

    /**
     * The style sheet title
     */
    public static final String STYLE_SHEET_TITLE = "roEdfChangeStyleSheet";

    /**
     * The change list property.
     */
    public static final String CHANGE_LIST_PROPERTY = "changeList";

    /**
     * No insertion display mode.
     */
    public static final int INSERTION_MODE_NONE = 0;

    /**
     * This is the lowest insertion mode the setter accepts; combination 1 maps to it.
     */
    public static final int INSERTION_MODE_1 = 1;

    /**
     * Insertions are shown by coloring the text.
     */
    public static final int INSERTION_MODE_2 = 2;

    /**
     * This is the insertion mode used by combination 5.
     */
    public static final int INSERTION_MODE_3 = 3;

    /**
     * Insertions are shown in bubbles.
     */
    public static final int INSERTION_MODE_4 = 4;

    /**
     * The insertion display mode property.
     */
    public static final String INSERTION_DISPLAY_MODE_PROPERTY = "insertionDisplayMode";

    /**
     * Deletions are shown by coloring the text.
     */
    public static final int DELETION_MODE_2 = 2;

    /**
     * No deletion display mode.
     */
    public static final int DELETION_MODE_0 = 0;

    /**
     * This is the lowest deletion mode the setter accepts; combination 5 maps to it.
     */
    public static final int DELETION_MODE_1 = 1;

    /**
     * Deletions are shown by coloring the text.
     */
    public static final int DELETION_MODE_2_ALT = 2;

    /**
     * This is the deletion mode used by combination 1.
     */
    public static final int DELETION_MODE_3 = 3;

    /**
     * Deletions are shown in bubbles.
     */
    public static final int DELETION_MODE_4 = 4;

    /**
     * The deletion display mode property.
     */
    public static final String DELETION_DISPLAY_MODE_PROPERTY = "deletionDisplayMode";

    /**
     * Formatting changes are shown by coloring the text.
     */
    public static final int FORMATTING_MODE_2 = 2;

    /**
     * No formatting display mode.
     */
    public static final int FORMATTING_MODE_0 = 0;

    /**
     * This is the lowest formatting mode the setter accepts, used by combinations 1 and 5.
     */
    public static final int FORMATTING_MODE_1 = 1;

    /**
     * Formatting changes are shown by coloring the text.
     */
    public static final int FORMATTING_MODE_2_ALT = 2;

    /**
     * Formatting changes are shown in bubbles.
     */
    public static final int FORMATTING_MODE_4 = 4;

    /**
     * The formatting display mode property.
     */
    public static final String FORMATTING_DISPLAY_MODE_PROPERTY = "formattingDisplayMode";

    /**
     * Text in change nodes is shown by coloring the text.
     */
    public static final int CHANGE_MODE_2 = 2;

    /**
     * No change display mode.
     */
    public static final int CHANGE_MODE_0 = 0;

    /**
     * This is the lowest change mode the setter accepts, used by combinations 1 and 5.
     */
    public static final int CHANGE_MODE_1 = 1;

    /**
     * Text in change nodes is shown by coloring the text.
     */
    public static final int CHANGE_MODE_2_ALT = 2;

    /**
     * The change display mode property.
     */
    public static final String CHANGE_DISPLAY_MODE_PROPERTY = "changeDisplayMode";

    /**
     * Insertions are shown by coloring the text, deletions and formatting changes in bubbles. Text in change nodes
     * is shown by coloring the text.
     */
    public static final int COMBINATION_MODE_2 = 2;

    /**
     * Default color of user group 0.
     */
    public static final Color DEFAULT_TYPE0_COLOR = new Color(0xdc143c);

    /**
     * Default color of user group 1.
     */
    public static final Color DEFAULT_TYPE1_COLOR = new Color(0x228b22);

    /**
     * Default color of user group 2.
     */
    public static final Color DEFAULT_TYPE2_COLOR = new Color(0x4169e1);

    /**
     * Default color of user group 3.
     */
    public static final Color DEFAULT_TYPE3_COLOR = new Color(0xdaa520);

    /**
     * Default color of user group 4.
     */
    public static final Color DEFAULT_TYPE4_COLOR = new Color(0x9400d3);

    /**
     * Default color of user group 5.
     */
    public static final Color DEFAULT_TYPE5_COLOR = new Color(0xff69b4);

    /**
     * Default color of user group 6.
     */
    public static final Color DEFAULT_TYPE6_COLOR = new Color(0x00bfff);

    /**
     * Default color of user group 7.
     */
    public static final Color DEFAULT_TYPE7_COLOR = new Color(0xd2691e);

    /**
     * The default border width of insertions.
     */
    private static final float DEFAULT_INSERTION_BORDER_WIDTH = 2.0f;

    /**
     * The default border width of deletions.
     */
    private static final float DEFAULT_DELETION_BORDER_WIDTH = 2.0f;

    /**
     * The style of the insertion border.
     */
    private static final CssKeyword INSERTION_BORDER_STYLE = CssKeyword.SOLID;

    /**
     * The style of the deletion border.
     */
    private static final CssKeyword DELETION_BORDER_STYLE = CssKeyword.DOTTED;

    /**
     * Default border color of user group 0.
     */
    public static final Color BORDER_TYPE0_COLOR = new Color(0xf4a6a6);

    /**
     * Default border color of user group 1.
     */
    public static final Color BORDER_TYPE1_COLOR = new Color(0x9acd32);

    /**
     * Default border color of user group 2.
     */
    public static final Color BORDER_TYPE2_COLOR = new Color(0x8aafd1);

    /**
     * Default border color of user group 3.
     */
    public static final Color BORDER_TYPE3_COLOR = new Color(0xddd161);

    /**
     * Default border color of user group 4.
     */
    public static final Color BORDER_TYPE4_COLOR = new Color(0xda70d6);

    /**
     * Default border color of user group 5.
     */
    public static final Color BORDER_TYPE5_COLOR = new Color(0xffb6c1);

    /**
     * Default border color of user group 6.
     */
    public static final Color BORDER_TYPE6_COLOR = new Color(0x87ceeb);

    /**
     * Default border color of user group 7.
     */
    public static final Color BORDER_TYPE7_COLOR = new Color(0xf4a460);

    /**
     * The insertion background color.
     */
    public final static Color INSERTION_BACKGROUND_COLOR = DEFAULT_TYPE1_COLOR;

    /**
     * The insertion text color.
     */
    public final static Color INSERTION_TEXT_COLOR = DEFAULT_TYPE0_COLOR;

    /**
     * The formatting text color.
     */
    public final static Color FORMATTING_TEXT_COLOR = DEFAULT_TYPE2_COLOR;

    /**
     * The formatting color for inline changes.
     */
    public final static Color INLINE_FORMATTING_COLOR = DEFAULT_TYPE2_COLOR;

    /**
     * The formatting color for block changes.
     */
    public final static Color BLOCK_FORMATTING_COLOR = DEFAULT_TYPE2_COLOR;

    /**
     * The insertion bubble class.
     */
    public static final String INSERTION_BUBBLE_CLASS = "change-insertion-bubble";

    /**
     * The deletion bubble class.
     */
    public static final String DELETION_BUBBLE_CLASS = "change-deletion-bubble";

    /**
     * The formatting bubble class.
     */
    public static final String FORMATTING_BUBBLE_CLASS = "change-formatting-bubble";

    /**
     * The insertion foreground color key.
     */
    public static final String INSERTION_COLOR_KEY = "com/dallator/edf/changes/insertion-color";

    /**
     * The deletion foreground color key.
     */
    public static final String DELETION_COLOR_KEY = "com/dallator/edf/changes/deletion-color";

    /**
     * The inline formatting foreground color key.
     */
    public static final String INLINE_FORMATTING_COLOR_KEY = "com/dallator/edf/changes/inline-formatting-color";

    /**
     * The block formatting foreground color key.
     */
    public static final String BLOCK_FORMATTING_COLOR_KEY = "com/dallator/edf/changes/block-formatting-color";

    /**
     * The change foreground color key.
     */
    public static final String CHANGE_COLOR_KEY = "com/dallator/edf/changes/change-color";

    /**
     * The insertion background color key.
     */
    public static final String INSERTION_BACKGROUND_KEY = "com/dallator/edf/changes/insertion-background-color";

    /**
     * The deletion background color key.
     */
    public static final String DELETION_BACKGROUND_KEY = "com/dallator/edf/changes/deletion-background-color";

    /**
     * The inline formatting background color key.
     */
    public static final String INLINE_FORMATTING_BACKGROUND_KEY = "com/dallator/edf/changes/inline-formatting-background-color";

    /**
     * The block formatting background color key.
     */
    public static final String BLOCK_FORMATTING_BACKGROUND_KEY = "com/dallator/edf/changes/block-formatting-background-color";

    /**
     * The change background color key.
     */
    public static final String CHANGE_BACKGROUND_KEY = "com/dallator/edf/changes/change-background-color";

    /**
     * The border color key for insertions.
     */
    public static final String INSERTION_BORDER_KEY = "com/dallator/edf/changes/insertion-border-color";

    /**
     * The border color key for deletions.
     */
    public static final String DELETION_BORDER_KEY = "com/dallator/edf/changes/deletion-border-color";

    /**
     * The border color key for inline formattings.
     */
    public static final String INLINE_FORMATTING_BORDER_KEY = "com/dallator/edf/changes/inline-formatting-border-color";

    /**
     * The border color key for block formattings.
     */
    public static final String BLOCK_FORMATTING_BORDER_KEY = "com/dallator/edf/changes/block-formatting-border-color";

    /**
     * The border color key for changes.
     */
    public static final String CHANGE_BORDER_KEY = "com/dallator/edf/changes/change-border-color";

    /**
     * The owner.
     */
    private EditDisplayFormatter owner;

    /**
     * The style range.
     */
    protected StyleRangeHighlighter styleRange;

    /**
     * A flag indicating whether the style range is valid.
     */
    protected boolean styleRangeValid;

    /**
     * The change listener.
     */
    private BoxChangeValidator changeListener;

    /**
     * The change list.
     */
    CoreChangeList changeList;

    /**
     * The section ranges.
     */
    protected final SectionRangeListExt sectionRanges = new SectionRangeListExt();

    /**
     * The change collector.
     */
    private final ChangeNodeAccumulator changeCollector = new ChangeNodeAccumulator();

    /**
     * The best change finder.
     */
    private final BestChangeFinder bestChangeFinder = new BestChangeFinder();

    /**
     * The color table.
     */
    final ChangeStyleMap colorTable = new ChangeStyleMap();

    /**
     * The insertion display mode.
     */
    private int insertionDisplayMode = INSERTION_MODE_2;

    /**
     * The deletion display mode.
     */
    private int deletionDisplayMode = DELETION_MODE_2;

    /**
     * The change display mode.
     */
    private int changeDisplayMode = CHANGE_MODE_2;

    /**
     * The formatting display mode.
     */
    private int formattingDisplayMode = FORMATTING_MODE_2;

    /**
     * Whether the insertion, deletion or formatting display mode is 4
     */
    private BooleanProperty anyModeFlag = new BooleanProperty();

    /**
     * The used user-agent style sheet, used for the bubble styles.
     */
    UserAgentStyleSheet userAgentStyleSheet;

    /**
     * The style sheet change listener.
     */
    private StyleSheetChangeListener styleSheetListener;

    /**
     * The insertion bubble colors
     */
    RuleToggle insertionBubbleColors = new RuleToggle();

    /**
     * The deletion bubble colors
     */
    RuleToggle deletionBubbleColors = new RuleToggle();

    /**
     * The formatting bubble colors
     */
    RuleToggle formattingBubbleColors = new RuleToggle();

    /**
     * Creates a new change style range.
     */
    public CoreChangeListStyleRange(EditDisplayFormatter owner) {
        // This is registered before setOwner, so every later change to the section list marks the
        // style range stale.
        sectionRanges.addListDataListener(new ListDataChangeListener());

        // setOwner resizes the color table to the context's group count before the group colors
        // below are written.
        setOwner(owner);

        // Groups 0 to 7 get text and border colors for every change type. Groups 6 and 7 have no
        // index constant and use literal indexes.
        setColorForAllTypes(DEFAULT_TYPE0_COLOR_INDEX, DEFAULT_TYPE0_COLOR);

        setColorForAllTypes(DEFAULT_TYPE1_COLOR_INDEX, DEFAULT_TYPE1_COLOR);

        setColorForAllTypes(DEFAULT_TYPE2_COLOR_INDEX, DEFAULT_TYPE2_COLOR);

        setColorForAllTypes(DEFAULT_TYPE3_COLOR_INDEX, DEFAULT_TYPE3_COLOR);

        setColorForAllTypes(DEFAULT_TYPE4_COLOR_INDEX, DEFAULT_TYPE4_COLOR);

        setColorForAllTypes(DEFAULT_TYPE5_COLOR_INDEX, DEFAULT_TYPE5_COLOR);

        setColorForAllTypes(6, DEFAULT_TYPE6_COLOR);

        setColorForAllTypes(7, DEFAULT_TYPE7_COLOR);

        setBorderColorForAllTypes(DEFAULT_TYPE0_COLOR_INDEX, BORDER_TYPE0_COLOR);

        setBorderColorForAllTypes(DEFAULT_TYPE1_COLOR_INDEX, BORDER_TYPE1_COLOR);

        setBorderColorForAllTypes(DEFAULT_TYPE2_COLOR_INDEX, BORDER_TYPE2_COLOR);

        setBorderColorForAllTypes(DEFAULT_TYPE3_COLOR_INDEX, BORDER_TYPE3_COLOR);

        setBorderColorForAllTypes(DEFAULT_TYPE4_COLOR_INDEX, BORDER_TYPE4_COLOR);

        setBorderColorForAllTypes(DEFAULT_TYPE5_COLOR_INDEX, BORDER_TYPE5_COLOR);

        setBorderColorForAllTypes(6, BORDER_TYPE6_COLOR);

        setBorderColorForAllTypes(7, BORDER_TYPE7_COLOR);

        // Only insertions and deletions get a border width and style here: width 2 solid for
        // insertions, width 2 dotted for deletions.
        setBorderWidth("ro-edf-insertion", DEFAULT_INSERTION_BORDER_WIDTH);
        setBorderWidth("ro-edf-deletion", DEFAULT_DELETION_BORDER_WIDTH);

        setBorderStyleForAllUserGroups("ro-edf-insertion", INSERTION_BORDER_STYLE);
        setBorderStyleForAllUserGroups("ro-edf-deletion", DELETION_BORDER_STYLE);

        // The binding object is not kept in a field here.
        new ChangeListBinding(owner, this);
    }

    /**
     * Sets the owner of this renderer.
     *
     * @param owner the owner
     */
    private void setOwner(EditDisplayFormatter owner) {
        // Teardown must run before this.owner is reassigned, because getOwnerContext reads that
        // field. In the other order, the highlighter, box listener, flag and resolvers would be
        // removed from the new context instead of the old one. Passing the current owner, or null
        // when there is none, changes nothing.
        if (!ClassNames.equalsOrBothNull(owner, this.owner)) {
            if (this.owner != null) {
                getOwnerContext().getCompositeHighlighter().remove(styleRange);
                styleRange = null;

                getOwnerContext().getContextBoxListenerList().removeListener(changeListener);
                changeListener = null;

                getOwnerContext().getContextBubbleStyleSheet().removeProperty(anyModeFlag);

                // This list must match the keys registered below, with one unregister for each
                // register.
                final ContextColorResolver resolver = getOwnerContext().getColorContext().getColorFactory().getHelper();
                resolver.unregister(INSERTION_COLOR_KEY);
                resolver.unregister(DELETION_COLOR_KEY);
                resolver.unregister(INLINE_FORMATTING_COLOR_KEY);
                resolver.unregister(BLOCK_FORMATTING_COLOR_KEY);
                resolver.unregister(CHANGE_COLOR_KEY);
                resolver.unregister(INSERTION_BACKGROUND_KEY);
                resolver.unregister(DELETION_BACKGROUND_KEY);
                resolver.unregister(INLINE_FORMATTING_BACKGROUND_KEY);
                resolver.unregister(BLOCK_FORMATTING_BACKGROUND_KEY);
                resolver.unregister(CHANGE_BACKGROUND_KEY);
                resolver.unregister(INSERTION_BORDER_KEY);
                resolver.unregister(DELETION_BORDER_KEY);
                resolver.unregister(INLINE_FORMATTING_BORDER_KEY);
                resolver.unregister(BLOCK_FORMATTING_BORDER_KEY);
                resolver.unregister(CHANGE_BORDER_KEY);
            }

            this.owner = owner;

            if (this.owner != null) {
                styleRange = new StyleRangeHighlighter();
                getOwnerContext().getCompositeHighlighter().add(styleRange);

                changeListener = new BoxChangeValidator();
                getOwnerContext().getContextBoxListenerList().addListener(changeListener);

                getOwnerContext().getContextBubbleStyleSheet().addProperty(anyModeFlag);

                final ContextColorResolver resolver = getOwnerContext().getColorContext().getColorFactory().getHelper();
                // Each of the five change types gets a foreground, a background and a border
                // resolver, 15 keys in all. The type names must match those used in
                // isVisibleForChange and getChangeRank.
                resolver.register(INSERTION_COLOR_KEY,
                        new ForegroundResolver("ro-edf-insertion"));
                resolver.register(DELETION_COLOR_KEY,
                        new ForegroundResolver("ro-edf-deletion"));
                resolver.register(INLINE_FORMATTING_COLOR_KEY,
                        new ForegroundResolver("ro-edf-inline-formatting"));
                resolver.register(BLOCK_FORMATTING_COLOR_KEY,
                        new ForegroundResolver("ro-edf-block-formatting"));
                resolver.register(CHANGE_COLOR_KEY,
                        new ForegroundResolver("ro-edf-change"));
                resolver.register(INSERTION_BACKGROUND_KEY,
                        new BackgroundResolver("ro-edf-insertion"));
                resolver.register(DELETION_BACKGROUND_KEY,
                        new BackgroundResolver("ro-edf-deletion"));
                resolver.register(INLINE_FORMATTING_BACKGROUND_KEY,
                        new BackgroundResolver("ro-edf-inline-formatting"));
                resolver.register(BLOCK_FORMATTING_BACKGROUND_KEY,
                        new BackgroundResolver("ro-edf-block-formatting"));
                resolver.register(CHANGE_BACKGROUND_KEY,
                        new BackgroundResolver("ro-edf-change"));
                resolver.register(INSERTION_BORDER_KEY,
                        new BorderColorResolver("ro-edf-insertion"));
                resolver.register(DELETION_BORDER_KEY,
                        new BorderColorResolver("ro-edf-deletion"));
                resolver.register(INLINE_FORMATTING_BORDER_KEY,
                        new BorderColorResolver("ro-edf-inline-formatting"));
                resolver.register(BLOCK_FORMATTING_BORDER_KEY,
                        new BorderColorResolver("ro-edf-block-formatting"));
                resolver.register(CHANGE_BORDER_KEY,
                        new BorderColorResolver("ro-edf-change"));
            }

            // This runs after the new owner is stored, so the group count is read from the new
            // context.
            updateColorTable();
            invalidateStyleRange();
            validate();
        }
    }

    /**
     * Updates the color table to the current render context.
     */
    final void updateColorTable() {
        final GroupCounter groupCounter = getDisplaySettings();
        // Without a group counter, the table is resized to zero groups.
        colorTable.resize(groupCounter != null ? groupCounter.getGroupCount() : 0);
        invalidateStyleRange();
    }

    /**
     * Sets the change list to render.
     *
     * @param changeList the change list, or <code>null</code>
     */
    public void setChangeList(CoreChangeList changeList) {
        if (!ClassNames.equalsOrBothNull(changeList, this.changeList)) {
            final CoreChangeList oldChangeList = this.changeList;
            this.changeList = changeList;
            // The section ranges are switched before validate, so the highlighter receives the
            // sections of the new list.
            sectionRanges.setSectionList(this.changeList);
            invalidateStyleRange();
            firePropertyChange(CHANGE_LIST_PROPERTY, oldChangeList, changeList);
            validate();
        }
    }

    /**
     * Returns the change list to render.
     *
     * @return the change list, or <code>null</code>
     */
    public final CoreChangeList getChangeList() {
        return changeList;
    }

    /**
     * Sets the user-agent style sheet. Its bubble styles are adjusted to the
     * display modes.
     *
     * @param userAgentStyleSheet the user-agent style sheet.
     */
    public void setUserAgentStyleSheet(UserAgentStyleSheet userAgentStyleSheet) {
        // Only one style sheet listener exists at a time; the old sheet's listener is detached
        // before a new one is attached. The current sheet is not processed here, and bubble colors
        // are applied only when it next fires a styleSheet change.
        if (!ClassNames.equalsOrBothNull(userAgentStyleSheet, this.userAgentStyleSheet)) {
            final UserAgentStyleSheet oldStyleSheet = this.userAgentStyleSheet;
            this.userAgentStyleSheet = userAgentStyleSheet;

            if (oldStyleSheet != null) {
                oldStyleSheet.removePropertyChangeListener("styleSheet", styleSheetListener);
                styleSheetListener = null;
            }

            if (userAgentStyleSheet != null) {
                styleSheetListener = new StyleSheetChangeListener();
                userAgentStyleSheet.addPropertyChangeListener("styleSheet", styleSheetListener);
            }
        }
    }

    /**
     * Returns the used user-agent style sheet.
     *
     * @return The used user-agent style sheet.
     */
    public UserAgentStyleSheet getUserAgentStyleSheet() {
        return userAgentStyleSheet;
    }

    /**
     * Sets the current insertion display mode.
     *
     * @param mode the new mode
     */
    public void setInsertionDisplayMode(int mode) {
        // Mode 0 is rejected along with other out-of-range values, so this setter cannot switch
        // insertions off. Values outside 1 to 4 are ignored without notice.
        if (mode != insertionDisplayMode && isValidInsertionMode(mode)) {
            final int oldMode = insertionDisplayMode;
            insertionDisplayMode = mode;
            // Failures in the dependent updates are only logged. The new mode stays stored and the
            // property change is still fired, so listeners always see the accepted value.
            try {
                // Bubble colors are enabled only in bubble mode 4 and disabled in every other
                // mode.
                insertionBubbleColors.setEnabled(insertionDisplayMode == INSERTION_MODE_4);
                updateAnyModeFlag();
                // This only marks the ranges stale. They are reapplied on the next validate, for
                // example after a box change or a new change list.
                invalidateStyleRange();
            } catch (Exception e) {
                Log.throwable(getOwnerContext(), e, "Unable to set insertion display mode");
            }
            firePropertyChange(INSERTION_DISPLAY_MODE_PROPERTY, oldMode, mode);
        }
    }

    /**
     * Returns the current insertion display mode.
     *
     * @return the mode
     */
    public final int getInsertionDisplayMode() {
        return insertionDisplayMode;
    }

    /**
     * Returns true if the given insertion mode exists (for validating the
     * set-method), false otherwise.
     *
     * @param mode The insertion mode to check.
     * @return True if the mode is valid, false otherwise.
     */
    private boolean isValidInsertionMode(int mode) {
        return mode >= INSERTION_MODE_1 && mode <= INSERTION_MODE_4;
    }

    /**
     * Returns the insertion display mode for a given combination mode.
     *
     * @param combination the combination mode
     * @return the insertion mode
     */
    public static int getInsertionDisplayMode(int combination) {
        switch (combination) {
            case 1:
                return INSERTION_MODE_1;
            case 2:
                return INSERTION_MODE_2;
            case 3:
                return INSERTION_MODE_2;
            case 4:
                return INSERTION_MODE_4;
            case 5:
                return INSERTION_MODE_3;
            default:
                return INSERTION_MODE_NONE;
        }
    }

    /**
     * Sets the current deletion display mode.
     *
     * @param mode the new mode
     */
    public void setDeletionDisplayMode(int mode) {
        if (mode != deletionDisplayMode && isValidDeletionMode(mode)) {
            final int oldMode = deletionDisplayMode;
            deletionDisplayMode = mode;
            try {
                deletionBubbleColors.setEnabled(deletionDisplayMode == DELETION_MODE_4);
                updateAnyModeFlag();
                invalidateStyleRange();
            } catch (Exception e) {
                Log.throwable(getOwnerContext(), e, "Unable to set deletion display mode");
            }
            firePropertyChange(DELETION_DISPLAY_MODE_PROPERTY, oldMode, mode);
        }
    }

    /**
     * Returns the current deletion display mode.
     *
     * @return the mode
     */
    public final int getDeletionDisplayMode() {
        return deletionDisplayMode;
    }

    /**
     * Returns true if the given deletion mode exists (for validating the
     * set-method), false otherwise.
     *
     * @param mode The deletion mode to check.
     * @return True if the mode is valid, false otherwise.
     */
    private boolean isValidDeletionMode(int mode) {
        // Mode 0 is not accepted, so deletions cannot be switched off through the setter.
        return mode >= DELETION_MODE_1 && mode <= DELETION_MODE_4;
    }

    /**
     * Returns the deletion display mode for a given combination mode.
     *
     * @param combination the combination mode
     * @return the deletion mode
     */
    public static int getDeletionDisplayMode(int combination) {
        switch (combination) {
            case 1:
                return DELETION_MODE_3;
            case 2:
                return DELETION_MODE_4;
            case 3:
                return DELETION_MODE_2;
            case 4:
                return DELETION_MODE_2;
            case 5:
                return DELETION_MODE_1;
            default:
                return DELETION_MODE_0;
        }
    }

    /**
     * Sets the current formatting display mode.
     *
     * @param mode the new mode
     */
    public void setFormattingDisplayMode(int mode) {
        if (mode != formattingDisplayMode && isValidFormattingMode(mode)) {
            final int oldMode = formattingDisplayMode;
            formattingDisplayMode = mode;
            try {
                formattingBubbleColors.setEnabled(formattingDisplayMode == FORMATTING_MODE_4);
                updateAnyModeFlag();
                invalidateStyleRange();
            } catch (Exception e) {
                Log.throwable(getOwnerContext(), e, "Unable to set formatting display mode");
            }
            firePropertyChange(FORMATTING_DISPLAY_MODE_PROPERTY, oldMode, mode);
        }
    }

    /**
     * Returns the current formatting display mode.
     *
     * @return the mode
     */
    public final int getFormattingDisplayMode() {
        return formattingDisplayMode;
    }

    /**
     * Returns true if the given formatting mode exists (for validating the
     * set-method), false otherwise.
     *
     * @param mode The formatting mode to check.
     * @return True if the mode is valid, false otherwise.
     */
    private boolean isValidFormattingMode(int mode) {
        return mode >= FORMATTING_MODE_1 && mode <= FORMATTING_MODE_4;
    }

    /**
     * Returns the formatting display mode for a given combination mode.
     *
     * @param combination the combination mode
     * @return the formatting mode
     */
    public static int getFormattingDisplayMode(int combination) {
        switch (combination) {
            case 1:
                return FORMATTING_MODE_1;
            case 2:
                return FORMATTING_MODE_4;
            case 3:
                return FORMATTING_MODE_2;
            case 4:
                return FORMATTING_MODE_4;
            case 5:
                return FORMATTING_MODE_1;
            default:
                return FORMATTING_MODE_0;
        }
    }

    /**
     * Sets the current change display mode.
     *
     * @param mode the new mode
     */
    public void setChangeDisplayMode(int mode) {
        if (mode != changeDisplayMode && isValidChangeMode(mode)) {
            final int oldMode = changeDisplayMode;
            changeDisplayMode = mode;
            try {
                updateAnyModeFlag();
                invalidateStyleRange();
            } catch (Exception e) {
                Log.throwable(getOwnerContext(), e, "Unable to set change display mode");
            }
            firePropertyChange(CHANGE_DISPLAY_MODE_PROPERTY, oldMode, mode);
        }
    }

    /**
     * Returns the current change display mode.
     *
     * @return the mode
     */
    public final int getChangeDisplayMode() {
        return changeDisplayMode;
    }

    /**
     * Returns true if the given change mode exists (for validating the set-method), false otherwise.
     *
     * @param mode The change mode to check.
     * @return True if the mode is valid, false otherwise.
     */
    private boolean isValidChangeMode(int mode) {
        // Change modes accept only 1 and 2. With no mode 4 here, the change display mode never
        // affects the any-mode flag.
        return mode >= CHANGE_MODE_1 && mode <= CHANGE_MODE_2;
    }

    /**
     * Returns the change display mode for a given combination mode.
     *
     * @param combination the combination mode
     * @return the change mode
     */
    public static int getChangeDisplayMode(int combination) {
        switch (combination) {
            case 1:
                return CHANGE_MODE_1;
            case 2:
                return CHANGE_MODE_2;
            case 3:
                return CHANGE_MODE_2;
            case 4:
                return CHANGE_MODE_2;
            case 5:
                return CHANGE_MODE_1;
            default:
                return CHANGE_MODE_0;
        }
    }

    /**
     * Sets the current display mode based on a given combination mode.
     *
     * @param combination the combination mode
     */
    public void setDisplayModeCombination(int combination) {
        // An unknown combination (0, or anything above 5) maps to 0 in all four getters, and all
        // four setters reject 0, so the current modes stay unchanged. Combination 4, for example,
        // yields insertion 4, deletion 2, formatting 4 and change 2, which enables the insertion
        // and formatting bubble colors.
        setInsertionDisplayMode(getInsertionDisplayMode(combination));
        setDeletionDisplayMode(getDeletionDisplayMode(combination));
        setFormattingDisplayMode(getFormattingDisplayMode(combination));
        setChangeDisplayMode(getChangeDisplayMode(combination));
    }

    /**
     * Returns the combination mode for the current display mode, or 0 if no combination fits the current settings.
     *
     * @return the combination mode
     */
    public int getDisplayModeCombination() {
        // Each branch is the exact inverse of the four getters for combinations 1 to 5, so setting
        // a combination and reading it back gives the same number. Modes set one by one outside
        // these five tuples read back as 0.
        if (insertionDisplayMode == INSERTION_MODE_1
                && deletionDisplayMode == DELETION_MODE_3
                && formattingDisplayMode == FORMATTING_MODE_1
                && changeDisplayMode == CHANGE_MODE_1) {
            return 1;
        } else if (insertionDisplayMode == INSERTION_MODE_2
                && deletionDisplayMode == DELETION_MODE_4
                && formattingDisplayMode == FORMATTING_MODE_4
                && changeDisplayMode == CHANGE_MODE_2) {
            return 2;
        } else if (insertionDisplayMode == INSERTION_MODE_2
                && deletionDisplayMode == DELETION_MODE_2
                && formattingDisplayMode == FORMATTING_MODE_2
                && changeDisplayMode == CHANGE_MODE_2) {
            return 3;
        } else if (insertionDisplayMode == INSERTION_MODE_4
                && deletionDisplayMode == DELETION_MODE_2
                && formattingDisplayMode == FORMATTING_MODE_4
                && changeDisplayMode == CHANGE_MODE_2) {
            return 4;
        } else if (insertionDisplayMode == INSERTION_MODE_3
                && deletionDisplayMode == DELETION_MODE_1
                && formattingDisplayMode == FORMATTING_MODE_1
                && changeDisplayMode == CHANGE_MODE_1) {
            return 5;
        }
        return 0;
    }

    /**
     * Returns true if the given change is visible in the current
     * display settings.
     *
     * @param change The change to check.
     * @return True if the change type is visible.
     */
    final boolean isVisibleForChange(NodeRange change) {
        if (change != null) {
            final String typeName = getChangeTypeName(change);
            if (typeName != null) {
                switch (typeName) {
                    // Only the text-coloring modes show a change inline. Insertions and deletions
                    // in bubble mode 4 are not colored here, while formatting changes are colored
                    // in both mode 2 and mode 4.
                    case "ro-edf-insertion":
                        return insertionDisplayMode == INSERTION_MODE_2;
                    case "ro-edf-deletion":
                        return deletionDisplayMode == DELETION_MODE_2;
                    case "ro-edf-inline-formatting":
                    case "ro-edf-block-formatting":
                        return formattingDisplayMode == FORMATTING_MODE_2
                                || formattingDisplayMode == FORMATTING_MODE_4;
                    case "ro-edf-change":
                        return changeDisplayMode == CHANGE_MODE_2;
                    // Unknown type names, like a null or empty type, fall through to false.
                    default:
                }
            }
        }
        return false;
    }

    /**
     * Sets a table entry, in terms of text color.
     *
     * @param ruleName  the association rule's name
     * @param userGroup the user group index
     * @param color     the new text color
     */
    public void setColor(String ruleName, int userGroup, Color color) {
        colorTable.setForeground(ruleName, userGroup, color);
    }

    /**
     * Returns a table entry, in terms of text color.
     *
     * @param ruleName  the association rule's name
     * @param userGroup the user group index
     * @return the text color, or <code>null</code>
     */
    public Color getColor(String ruleName, int userGroup) {
        return colorTable.getForeground(ruleName, userGroup);
    }

    /**
     * Sets a table entry, in terms of background color.
     *
     * @param ruleName  the association rule's name
     * @param userGroup the user group index
     * @param color     the new background color
     */
    public void setBackgroundColor(String ruleName, int userGroup, Color color) {
        colorTable.setBackground(ruleName, userGroup, color);
    }

    /**
     * Returns a table entry, in terms of background color.
     *
     * @param ruleName  the association rule's name
     * @param userGroup the user group index
     * @return the background color, or <code>null</code>
     */
    public Color getBackgroundColor(String ruleName, int userGroup) {
        return colorTable.getBackground(ruleName, userGroup);
    }

    /**
     * Sets a table entry, in terms of border color.
     *
     * @param ruleName  the association rule's name
     * @param userGroup the user group index
     * @param color     the new border color
     */
    public void setBorderColor(String ruleName, int userGroup, Color color) {
        colorTable.setEmphasis(ruleName, userGroup, color);
    }

    /**
     * Returns a table entry, in terms of border color.
     *
     * @param ruleName  the association rule's name
     * @param userGroup the user group index
     * @return the border color, or <code>null</code>
     */
    public Color getBorderColor(String ruleName, int userGroup) {
        return colorTable.getEmphasis(ruleName, userGroup);
    }

    /**
     * Sets a table entry, in terms of border style.
     *
     * @param ruleName  the association rule's name
     * @param userGroup the user group index
     * @param style     the new border style
     */
    public void setBorderStyle(String ruleName, int userGroup, CssKeyword style) {
        colorTable.setMode(ruleName, userGroup, style);
    }

    /**
     * Returns a table entry, in terms of border style.
     *
     * @param ruleName  the association rule's name
     * @param userGroup the user group index
     * @return the border style, or <code>null</code>
     */
    public CssKeyword getBorderStyle(String ruleName, int userGroup) {
        return colorTable.getMode(ruleName, userGroup);
    }

    /**
     * Initializes a group in the table.
     *
     * @param userGroup the user group index
     * @param color     the text color
     */
    public void setColorForAllTypes(int userGroup, Color color) {
        colorTable.setAllForegrounds(userGroup, color);
    }

    /**
     * Initializes a group in the table.
     *
     * @param userGroup the user group index
     * @param color     the background color
     */
    public void setBackgroundColorForAllTypes(int userGroup, Color color) {
        colorTable.setAllBackgrounds(userGroup, color);
    }

    /**
     * Initializes a group in the table.
     *
     * @param userGroup the user group index
     * @param color     the border color
     */
    public void setBorderColorForAllTypes(int userGroup, Color color) {
        colorTable.setAllEmphases(userGroup, color);
    }

    /**
     * Sets all entries of a rule, in terms of border width.
     *
     * @param ruleName the association rule's name
     * @param width    the new border width
     */
    private void setBorderWidth(String ruleName, float width) {
        colorTable.setAmountInAll(ruleName, width);
    }

    /**
     * Sets all entries of a rule, in terms of border style.
     *
     * @param ruleName the association rule's name
     * @param style    the new border style
     */
    private void setBorderStyleForAllUserGroups(String ruleName, CssKeyword style) {
        colorTable.setModeInAll(ruleName, style);
    }

    /**
     * Sets a row in the table.
     *
     * @param ruleName the association rule's name
     * @param color    the text color
     */
    public void setColorForAllUserGroups(String ruleName, Color color) {
        colorTable.setForegroundInAll(ruleName, color);
    }

    /**
     * Sets a row in the table.
     *
     * @param ruleName the association rule's name
     * @param color    the background color
     */
    public void setBackgroundColorForAllUserGroups(String ruleName, Color color) {
        colorTable.setBackgroundInAll(ruleName, color);
    }

    /**
     * Sets a row in the table.
     *
     * @param ruleName the association rule's name
     * @param color    the border color
     */
    public void setBorderColorForAllUserGroups(String ruleName, Color color) {
        colorTable.setEmphasisInAll(ruleName, color);
    }

    /**
     * Sets the entire color table.
     *
     * @param source the new color table
     */
    public void setAllStyles(CoreChangeListStyleRange source) {
        if (source != null) {
            // A null source leaves the table unchanged.
            colorTable.copyFrom(source.colorTable);
        }
    }

    /**
     * Returns the text color of the given change.
     *
     * @param change the change
     * @return the color
     */
    public Color getColorByChange(NodeRange change) {
        if (change != null) {
            return colorTable.getForeground(getChangeTypeName(change), getChangeIndex(change));
        } else {
            return null;
        }
    }

    /**
     * Returns the background color of the given change.
     *
     * @param change the change
     * @return the color
     */
    public Color getBackgroundColorByChange(NodeRange change) {
        if (change != null) {
            return colorTable.getBackground(getChangeTypeName(change), getChangeIndex(change));
        } else {
            return null;
        }
    }

    /**
     * Returns the border width of the given change.
     *
     * @param change the change
     * @return the width
     */
    public float getBorderWidthByChange(NodeRange change) {
        if (change != null) {
            return colorTable.getAmount(getChangeTypeName(change), getChangeIndex(change));
        } else {
            // A null change has width 0, the same as the highlighter's default.
            return 0;
        }
    }

    /**
     * Returns the border style of the given change.
     *
     * @param change the change
     * @return the style
     */
    public CssKeyword getBorderStyleByChange(NodeRange change) {
        return change != null
                ? colorTable.getMode(getChangeTypeName(change), getChangeIndex(change))
                : CssKeyword.NONE;
    }

    /**
     * Returns the border color of the given change, falling back to its text color.
     *
     * @param change the change
     * @return the color
     */
    public Color getBorderColorByChange(NodeRange change) {
        if (change != null) {
            final String typeName = getChangeTypeName(change);
            final int changeIndex = getChangeIndex(change);
            final Color emphasis = colorTable.getEmphasis(typeName, changeIndex);
            // If no border color is set, the text color is used, so such changes are outlined in
            // their text color.
            return emphasis != null ? emphasis : colorTable.getForeground(typeName, changeIndex);
        } else {
            return null;
        }
    }

    /**
     * Returns the style of the given change.
     *
     * @param change the change
     * @return the style, or <code>null</code>
     */
    public TextStyle getAnnotatorByChange(NodeRange change) {
        if (change != null) {
            return colorTable.getStyle(getChangeTypeName(change), getChangeIndex(change));
        } else {
            return null;
        }
    }

    /**
     * Finds the user group of the specified change.
     *
     * @param change the change
     * @return the user group index, or -1
     */
    int getChangeIndex(NodeRange change) {
        final GroupCounter groupCounter = getDisplaySettings();
        if (groupCounter != null) {
            // The group depends only on the author, so all changes by one author share one color
            // column. A change with an empty or missing author is looked up with a null key.
            return groupCounter.getOrAssignGroup(getChangeConfigKey(change));
        } else {
            // Without a group counter, callers index the color table with -1.
            return -1;
        }
    }

    /**
     * Returns the configuration key of the specified change.
     *
     * @param change the change
     * @return the key, or <code>null</code>
     */
    private String getChangeConfigKey(NodeRange change) {
        if (changeList != null) {
            final ChangeConfig changeConfig = changeList.getChangeConfig();
            if (changeConfig != null) {
                final String author = changeConfig.getAuthor(change);
                // Empty and missing authors are treated alike, as null.
                return TextUtils.isNotEmpty(author) ? author : null;
            }
        }
        return null;
    }

    /**
     * Returns the configuration type name of the specified change.
     *
     * @param change the change
     * @return the key, or <code>null</code>
     */
    String getChangeTypeName(NodeRange change) {
        if (changeList != null) {
            final ChangeConfig changeConfig = changeList.getChangeConfig();
            if (changeConfig != null) {
                final String changeType = changeConfig.getType(change);
                // Empty types are returned as null, which isVisibleForChange treats as not
                // visible.
                return TextUtils.isNotEmpty(changeType) ? changeType : null;
            }
        }
        return null;
    }

    /**
     * Request an update of the color information.
     */
    public final void validate() {
        // This does nothing until an owner has supplied the highlighter and a change list is set,
        // so the call at the end of setOwner has no effect while the list is still null. Once the
        // ranges are valid, further calls return at once until something invalidates them.
        if (!styleRangeValid && styleRange != null && changeList != null) {
            updateAnyModeFlag();
            styleRange.setRanges(sectionRanges);
            styleRangeValid = true;
        }
    }

    /**
     * Invalidates the color information.
     */
    protected void invalidateStyleRange() {
        // This only clears the flag; validate reapplies the ranges lazily.
        if (styleRangeValid) {
            styleRangeValid = false;
        }
    }

    /**
     * Returns the style range used by this renderer.
     *
     * @return the style range
     */
    public final Highlighter getStyleRange() {
        return styleRange;
    }

    /**
     * Returns the change with the specified style key containing the given layout box, if any.
     *
     * @param box      the layout box
     * @param styleKey the style key
     * @return the change, or <code>null</code>
     */
    final NodeRange findChangeByStyleKey(LayoutBox box, String styleKey) {
        if (changeList != null) {
            final ChangeNodeCollector collector = changeList.getChangeCollector();
            final ChangeConfig changeConfig = changeList.getChangeConfig();

            final ChangeFilter filter = new ChangeFilter();
            // A new filter is built on every call. Besides the range relation, it carries a type
            // filter for styleKey, so different resolvers never share a filter.
            filter.setRangeRelation(new BoundaryRelation(2, 4, 2, 4));
            filter.setReturnType(1);
            filter.addFilter(new ChangeConfig.TypeFilter(changeConfig, styleKey, true));

            return (NodeRange) collector.selectRange(box.createRange(), false, filter);
        } else {
            return null;
        }
    }

    /**
     * Returns the change nodes in the range of the layout box, if any.
     *
     * @param box         the layout box
     * @param collector   the collection receiving all change nodes
     * @return the collection containing the change nodes
     */
    public final Collection getChanges(LayoutBox box, Collection collector) {
        if (changeList != null) {
            // The accumulator is a shared field. It is pointed at the caller's collection on every
            // call and keeps that reference afterwards. If the caller passes null, a new ArrayList
            // is created on the first match; when nothing matches, null is returned.
            changeCollector.setCollection(collector);
            changeList.iterate(box.createRange(), changeCollector, false, RangeLocation.BEFORE_AFTER, BoundaryRelation.PRECEDING);
            return changeCollector.changes;
        } else {
            return collector;
        }
    }

    /**
     * Returns the best change in the range of the layout box, if any. The change with the highest type rank is preferred.
     *
     * @param box   the layout box
     * @param range the range to set, or <code>null</code>
     * @return the change, or <code>null</code>
     */
    final NodeRange findChangeInRange(LayoutBox box, Range range) {
        if (changeList != null) {
            // The finder is shared between calls, so it must be reset before each iteration. Reset
            // also reads the change configuration of the current list.
            bestChangeFinder.reset();
            // A given range takes precedence over the box's own range. createEffect passes one;
            // the other highlighter getters pass null.
            changeList.iterate(range != null ? range : box.createRange(), bestChangeFinder, false, RangeLocation.BEFORE_AFTER, BoundaryRelation.PRECEDING);
            return bestChangeFinder.bestChange;
        } else {
            return null;
        }
    }

    /**
     * Returns the color selection rank of the specified change, or 0 if its type is not known.
     *
     * @param change       the change
     * @param changeConfig the change configuration
     * @return the rank
     */
    final int getChangeRank(NodeRange change, ChangeConfig changeConfig) {
        // Deletions outrank insertions, which outrank inline formatting, block formatting and
        // plain changes. Example: a box covered by an insertion (4) and a deletion (5) is colored
        // as the deletion. Its visibility then depends on the deletion display mode, not the
        // insertion one.
        final String changeType = changeConfig.getType(change);
        if (changeType != null) {
            switch (changeType) {
                case "ro-edf-insertion":
                    return 4;
                case "ro-edf-deletion":
                    return 5;
                case "ro-edf-inline-formatting":
                    return 3;
                case "ro-edf-block-formatting":
                    return 2;
                case "ro-edf-change":
                    return 1;
                default:
            }
        }

        return 0;
    }

    /**
     * Returns the change node containing the given layout box, or <code>null</code> if none.
     *
     * @param box the layout box
     * @return the node, or <code>null</code>
     */
    public final Node getContainingChangeNode(LayoutBox box) {
        if (changeList != null) {
            final ChangeConfig changeConfig = changeList.getChangeConfig();
            // This walks from the box up through all its ancestors and returns the first change
            // element found.
            for (; box != null; box = box.getParent()) {
                final Element element = box.getElement();
                if (changeConfig.isStartOrEndNode(element)) {
                    return element;
                }
            }
        }

        return null;
    }

    /**
     * Returns true if the nearest element of the specified layout box is a change element.
     *
     * @param box the layout box
     * @return true if the box belongs to a change node
     */
    public final boolean isChangeRelatedBox(LayoutBox box) {
        if (box != null && changeList != null) {
            final ChangeConfig changeConfig = changeList.getChangeConfig();
            if (changeConfig != null) {
                // Only the nearest element ancestor is checked, unlike getContainingChangeNode,
                // which walks all ancestors.
                return changeConfig.isStartOrEndNode(box.findElementAncestor());
            }
        }
        return false;
    }

    /**
     * Returns the related render context.
     *
     * @return the render context, or <code>null</code>
     */
    final ViewRoot getOwnerContext() {
        // This requires a non-null owner.
        return owner.getContext();
    }


    /**
     * Returns the user group counter of the render context.
     *
     * @return the group counter, or <code>null</code>
     */
    final GroupCounter getDisplaySettings() {
        final ViewRoot context = getOwnerContext();
        return (context != null) ? context.getGroupCounter() : null;
    }


    /**
     * Updates the any mode flag.
     */
    final void updateAnyModeFlag() {
        // The change display mode is not part of the flag because its accepted range ends at 2.
        // Example: insertion 2, deletion 4 and formatting 1 set the flag to true.
        anyModeFlag.setBooleanValue(
                insertionDisplayMode == CoreChangeListStyleRange.INSERTION_MODE_4
                        || deletionDisplayMode == CoreChangeListStyleRange.DELETION_MODE_4
                        || formattingDisplayMode == CoreChangeListStyleRange.FORMATTING_MODE_4);
    }

    /**
     * The style range.
     */
    final class StyleRangeHighlighter extends Highlighter {

        @Override
        public Color getForeground(LayoutBox box) {
            // Boxes whose nearest element is itself a change element are skipped, so only the
            // surrounding content is colored by the overlapping change. Every call searches the
            // change list again.
            if (!isChangeRelatedBox(box)) {
                final NodeRange change = findChangeInRange(box, (Range) null);
                if (isVisibleForChange(change)) {
                    return getColorByChange(change);
                }
            }
            return null;
        }

        @Override
        public Color getBackground(LayoutBox box) {
            if (!isChangeRelatedBox(box)) {
                final NodeRange change = findChangeInRange(box, (Range) null);
                if (isVisibleForChange(change)) {
                    return getBackgroundColorByChange(change);
                }
            }
            return null;
        }

        @Override
        public float getBorderWidth(LayoutBox box) {
            if (!isChangeRelatedBox(box)) {
                final NodeRange change = findChangeInRange(box, (Range) null);
                if (isVisibleForChange(change)) {
                    return getBorderWidthByChange(change);
                }
            }
            return 0;
        }

        @Override
        public CssKeyword getDecoration(LayoutBox box) {
            if (!isChangeRelatedBox(box)) {
                final NodeRange change = findChangeInRange(box, (Range) null);
                if (isVisibleForChange(change)) {
                    return getBorderStyleByChange(change);
                }
            }
            return CssKeyword.NONE;
        }

        @Override
        public Color getBorderColor2(LayoutBox box) {
            if (!isChangeRelatedBox(box)) {
                final NodeRange change = findChangeInRange(box, (Range) null);
                if (isVisibleForChange(change)) {
                    return getBorderColorByChange(change);
                }
            }
            return null;
        }

        @Override
        protected Color getHighlightColor(LayoutBox box) {
            if (!isChangeRelatedBox(box)) {
                final NodeRange change = findChangeInRange(box, (Range) null);
                if (isVisibleForChange(change)) {
                    return getColorByChange(change);
                }
            }
            return null;
        }

        @Override
        public TextStyle createEffect(LayoutBox box, Range range) {
            // This uses the caller's range instead of the whole box range when one is given.
            if (!isChangeRelatedBox(box)) {
                final NodeRange change = findChangeInRange(box, range);
                if (isVisibleForChange(change)) {
                    return getAnnotatorByChange(change);
                }
            }
            return null;
        }

        @Override
        protected boolean isEnabled(LayoutBox box) {
            // Every inline box that reaches this check must be an InlineTextBox, or the cast
            // throws ClassCastException. Non-inline boxes are always enabled; inline text boxes
            // are enabled only while they are not in layout order.
            return !box.isInline() || !((InlineTextBox) box).isInLayoutOrder();
        }
    }

    /**
     * A change node collector.
     */
    final class ChangeNodeAccumulator implements MarkMatcher {

        /**
         * The change nodes.
         */
        Collection changes;

        /**
         * Sets the target change collection.
         *
         * @param changes the change collection, or <code>null</code>
         */
        public void setCollection(Collection changes) {
            this.changes = changes;
        }

        @Override
        public boolean matches(NodeRange change) {
            // A null target collection is replaced by a new ArrayList on the first match.
            if (changes == null) {
                changes = new ArrayList();
            }
            changes.add(change);

            // This always returns false; the match is recorded through the side effect.
            return false;
        }
    }

    /**
     * A change node finder.
     */
    final class BestChangeFinder implements MarkMatcher {

        /**
         * The best change.
         */
        NodeRange bestChange;

        /**
         * The best change rank.
         */
        int bestRank;

        /**
         * The change configuration.
         */
        ChangeConfig changeConfig;

        /**
         * Resets the best change.
         */
        public void reset() {
            bestChange = null;
            bestRank = -1;

            changeConfig = changeList.getChangeConfig();
        }

        @Override
        public boolean matches(NodeRange change) {
            final int changeRank = getChangeRank(change, changeConfig);
            // The strict comparison keeps the first change seen among changes of equal rank.
            // Because reset starts at -1, a change of unknown type (rank 0) is still taken when
            // nothing better overlaps the box.
            if (changeRank > bestRank) {
                bestRank = changeRank;
                bestChange = change;
            }

            // This always returns false; the best change is recorded through the fields.
            return false;
        }
    }

    /**
     * The foreground color resolver.
     */
    final class ForegroundResolver implements ColorResolver {

        /**
         * The style key.
         */
        private final String styleKey;

        /**
         * Creates a new foreground color resolver.
         *
         * @param styleKey the style key
         */
        public ForegroundResolver(String styleKey) {
            this.styleKey = styleKey;
        }

        @Override
        public Color resolveColor(CssValueExt value, LayoutBox box) {
            // The CSS value passed in is not used. The color depends only on the change of this
            // resolver's type that covers the box, and on its author's group. If there is no such
            // change, the result is null.
            final NodeRange change = findChangeByStyleKey(box, styleKey);
            if (change != null) {
                return colorTable.getForeground(styleKey, getChangeIndex(change));
            }
            return null;
        }
    }

    /**
     * The background color resolver.
     */
    final class BackgroundResolver implements ColorResolver {

        /**
         * The style key.
         */
        private final String styleKey;

        /**
         * Creates a new background color resolver.
         *
         * @param styleKey the style key
         */
        public BackgroundResolver(String styleKey) {
            this.styleKey = styleKey;
        }

        @Override
        public Color resolveColor(CssValueExt value, LayoutBox box) {
            // As for the foreground, only the covering change of this type and its author's group
            // decide the color.
            final NodeRange change = findChangeByStyleKey(box, styleKey);
            if (change != null) {
                return colorTable.getBackground(styleKey, getChangeIndex(change));
            }
            return null;
        }
    }

    /**
     * The border color resolver.
     */
    final class BorderColorResolver implements ColorResolver {

        /**
         * The style key.
         */
        private final String styleKey;

        /**
         * Creates a new border color resolver.
         *
         * @param styleKey the style key
         */
        public BorderColorResolver(String styleKey) {
            this.styleKey = styleKey;
        }

        @Override
        public Color resolveColor(CssValueExt value, LayoutBox box) {
            // As for the foreground, only the covering change of this type and its author's group
            // decide the color.
            final NodeRange change = findChangeByStyleKey(box, styleKey);
            if (change != null) {
                return colorTable.getEmphasis(styleKey, getChangeIndex(change));
            }
            return null;
        }
    }

    /**
     * The change listener. It validates the style range on box changes.
     */
    final class BoxChangeValidator implements BoxListener {

        @Override
        public void onChange(FlagBits bits) {
            // Any box change triggers validate, which returns at once while the ranges are still
            // valid.
            validate();
        }
    }

    /**
     * A list of multiple section ranges.
     */
    final class SectionRangeListExt extends SectionRangeList {

        /**
         * Creates a new section range list.
         */
        public SectionRangeListExt() {
            super(RangeLocation.BEFORE_AFTER);
        }
    }

    /**
     * The list change listener.
     */
    final class ListDataChangeListener implements ListDataListener {

        @Override
        public void intervalAdded(ListDataEvent event) {
            // List changes only mark the ranges stale; they are reapplied on the next validate.
            invalidateStyleRange();
        }

        @Override
        public void intervalRemoved(ListDataEvent event) {
            invalidateStyleRange();
        }

        @Override
        public void contentsChanged(ListDataEvent event) {
            invalidateStyleRange();
        }
    }

    /**
     * The style sheet listener.
     */
    final class StyleSheetChangeListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent event) {
            // Both values are cast, so the property must carry CSSStyleSheetImpl instances or
            // null.
            final CSSStyleSheetImpl oldStyleSheet = (CSSStyleSheetImpl) event.getOldValue();
            final CSSStyleSheetImpl newStyleSheet = (CSSStyleSheetImpl) event.getNewValue();

            // Old bubble rules are cleared whenever a previous sheet existed, before anything is
            // applied to the new one.
            if (oldStyleSheet != null) {
                insertionBubbleColors.clearRules();
                deletionBubbleColors.clearRules();
                formattingBubbleColors.clearRules();
            }

            if (newStyleSheet != null) {
                newStyleSheet.setTitle(STYLE_SHEET_TITLE);

                insertionBubbleColors.setRules(newStyleSheet, CssProperty.RO_ID.toString(), INSERTION_BUBBLE_CLASS);
                deletionBubbleColors.setRules(newStyleSheet, CssProperty.RO_ID.toString(), DELETION_BUBBLE_CLASS);
                formattingBubbleColors.setRules(newStyleSheet, CssProperty.RO_ID.toString(), FORMATTING_BUBBLE_CLASS);
            }
        }
    }
}

package com.dallator.xml.core.view.css;

import com.dallator.util.dom.BoundaryPoint;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Represents a line fragment of an inline box view
 * that can be displayed in one line box.
 * <p/>
 */
public interface LineFragment {
	/**
	 * Lays out this line and the next
	 * line fragments.
	 *
	 * @param xPos      current maximum x-value of a line box used to
	 *                  specify the x-start value for this fragment
	 * @param firstLine is first line in line box view
	 * @param lineWidth the internal line width
	 * @return the next line fragment
	 */
	LineFragment computeNextLineFragment(int xPos, boolean firstLine, int lineWidth, byte alignment);

	/**
	 * @return the width of this line fragment.
	 */
	int getWidth();

	/**
	 * @return the height of this fragment without
	 *         line height
	 */
	int getFragmentHeight();

	/**
	 * @return the line height of this fragment
	 */
	int getFragmentLineHeight();

	/**
	 * Set X-offset for the given fragment. Only
	 * positive values are handled.
	 */
	void setXOffset(float xOffset);

	/**
	 * Returns X-Offset for the given fragment.
	 */
	float getXOffset();

	/**
	 * Sets the current x position.
	 */
	void setXPos(int x);

	/**
	 * Gets the current x position.
	 */
	int getXPos();

	/**
	 * Sets the current y position.
	 */
	void setYPos(int y);

	/**
	 * Gets the current y position.
	 */
	int getYPos();

	/**
	 * @return true if fragment is first view fragment
	 *         in the box view tree
	 */
	boolean isFirstViewFragment();

	/**
	 * @return true if fragment is last view fragment
	 *         in the box view tree
	 */
	boolean isLastViewFragment();


	/**
	 * @return true if this is a non leaf inline box view.
	 *         E.g. if a child fragment exists.
	 */
	boolean isInlineBoxView();


	/**
	 * Sets the next line fragment (optimization
	 * not to use recursion).
	 */
	void setNextLineFragment(LineFragment next);

	/**
	 * @return the next line fragment (optimization
	 *         not to use recursion)
	 */
	LineFragment getNextLineFragment();

	/**
	 * Sets the next visual line fragment
	 * for handling bidi text.
	 */
	void setNextVisualLineFragment(LineFragment next);

	/**
	 * @return the next visual line fragment
	 *         for handling bidi text.
	 */
	LineFragment getNextVisualLineFragment();

/**
 * @return the leaf inline box view this fragment
 *         refers to, null if it refers to a fragment
 *         of an inline box view with children (in case
 *         of a bidi text-run)
 */
	InlineBoxView getLeafInlineBoxView();


	/**
	 * @return the line box this line fragment is assigned
	 *         to where its width and line height is added
	 */
	LineBox getLineBox();

	/**
	 * Sets the containing line-box
	 */
	void setLineBox(LineBox lineBox);

	/**
	 * @return the baseline of the line in this
	 *         fragment where (0,0) is top left position of
	 *         fragment
	 */
	int getBaseline();

	/**
	 * Paints this line fragment.
	 */
	void paint(Graphics2D g);

	/**
	 * Get the text for this fragment
	 * that already contains line breaking
	 * white spacing (e.g. new line chars)
	 * where not needed
	 */
	String getFragmentText();

	/**
	 * Set text content of line fragment without changing the formatting
	 * of the fragment.
	 */
	void setFragmentText(int fragmentNumber, String text);

	/**
	 * @return the raw text content of line fragment where spaces
	 *         were collapsed but newline characters are still
	 *         present.
	 */
	String getRawFragmentText();

	/**
	 * Set text content of line fragment.
	 */
	void setRawFragmentText(String text);

	/**
	 * Update text fragment after
	 * an inline element with initial/final
	 * letter option was initally added.
	 * <p/>
	 * This may be set if the font and other data
	 * of this fragment may be become invalid and needs
	 * to be updated.
	 */
	void setFragmentText(int fragmentNumber, String text, boolean forcesNewLine, boolean removeLastWS, boolean removeSoftHyphen, boolean addHyphen, byte bidiLevel);

	/**
	 * Offset start fragment in the joined word token.
	 */
	int getFragmentTextOffset();


	/**
	 * @return attached attributed text for this
	 *         line fragment.
	 */
	AttributedText getAttributedText();

	/**
	 * @return the owning inline box view of this line
	 *         fragment.
	 */
	InlineBoxView getInlineBoxView();

	/**
	 * @return the minimum size that is needed
	 *         to add the next line fragment to
	 *         this line fragment (e.g. the min width
	 *         for now). This is used to break in a word
	 *         and to decide if the next fragment needs to be added as well.
	 */
	int nextFragmentMinSize();



	/**
	 * Returns the formatter used to lay out and measure the text of this fragment.
	 */
	FragmentFormatter getFragmentFormatter();

	/**
	 * True if this fragment ends with a forced line break, so nothing may follow it on the same
	 * line box.
	 */
	boolean getForcesNewLine();

	/**
	 * True if trailing white space of this fragment is dropped when it ends a line.
	 */
	boolean getRemoveLastWS();

	/**
	 * True if soft hyphens are removed from the text of this fragment.
	 */
	boolean getRemoveSoftHyphen();

	/**
	 * True if a hyphen is appended because a word was broken after this fragment.
	 */
	boolean getAddHyphen();

	/**
	 * Offset added to the caret position at the end of this fragment.
	 */
	int getEndCaretPositionOffset();

	/**
	 * True if this fragment has no content to render.
	 */
	boolean hasEmptyContent();

	/**
	 * Maps a point inside this fragment to a caret boundary.
	 */
	BoxViewBoundary getCaretFromFragment(int x, int y);

	/**
	 * Maps the given y coordinate to a caret boundary in the fragment text.
	 */
	BoxViewBoundary getCaretFromFragmentText(int y);

	/**
	 * Maps the given y coordinate to a DOM boundary point in the fragment text.
	 */
	BoundaryPoint getBoundaryPointFromFragmentText(int y);

	/**
	 * Maps the given y coordinate to a caret position within this fragment.
	 */
	Point getCaretPositionFromFragmentText(int y);

	/**
	 * Caret at the visual left edge; with right-to-left text this differs from the start caret.
	 */
	BoxViewBoundary getLeftCaret();

	BoxViewBoundary getRightCaret();

	/**
	 * Caret at the logical start of this fragment, independent of text direction.
	 */
	BoxViewBoundary getStartCaret();

	BoundaryPoint getStartBoundaryPoint();

	/**
	 * Caret at the logical end of this fragment, independent of text direction.
	 */
	BoxViewBoundary getEndCaret();

	BoundaryPoint getEndBoundaryPoint();

	/**
	 * Splits the view tree after this fragment down to the given depth, so that the remainder
	 * continues on the next line.
	 */
	void splitViewTreeAfter(short depth);
	
	/**
	 * @return true if this fragment allows to 
	 * 		   break the line directly after this fragment
	 */
	boolean allowsLineBreakAfter();
	
	/**
	 * True if the fragment that follows may start a new line, which is checked together with
	 * allowsLineBreakAfter.
	 */
	boolean nextFragmentAllowsLineBreakBefore();
	
	/**
	 * True if the fragment has content that takes part in line layout.
	 */
	boolean isNotEmptyFragment();
	
	boolean hasGeneratedLeader();
	
	/**
	 * Sets the size of a generated leader; the width fills the remaining space of the line.
	 */
	void setGeneratedLeaderFragmentWidth(int width, int height);
	
	Rectangle getContentRectangle();
	
	Rectangle getMarginRectangle();
	
	Rectangle getPaddingRectangle();
    
    /**
     * The bidi embedding level; odd levels are laid out right to left.
     */
    void setBidiLevel(byte bidiLevel);
    
	byte getBidiLevel();
    
    boolean isLeftToRightTextDirection();

    /**
     * Font that replaces the formatter font for this fragment, or null if none is set.
     */
    Font getOverrideFont();
    
    void setOverrideFont(Font font);
}

/*
 * Keeps all text, caret, bidi, font and line-box state in a single sub-fragment, so the wrapper
 * holds almost no data of its own. Position setters add the wrapper's offsets before storing into
 * the sub-fragment, and the matching getters subtract them again, so callers see coordinates in
 * the wrapper's own frame. InlineDelegateFormatter assigns the sub-fragment after creating the
 * wrapper; nearly every method dereferences it, so it must be set before the fragment is used.
 */
package com.dallator.xml.core.view.css;

import com.dallator.util.dom.BoundaryPoint;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;

/**
 * Line fragment which forwards its information and mutation calls to its
 * contained LineFragment.
 * 
 * The width of a delegate fragment is the width of its contained fragment
 * widened by toOuterWidth(int); the x position is shifted by the view's left
 * inset for the first fragment and by the relative position offsets.
 */
public class InlineDelegateFragment extends InlineBoxViewFragment {

    /**
     * Can itself be another delegate fragment when a child inline box also delegates, so calls
     * such as getLeafInlineBoxView pass down the chain until they reach a leaf fragment.
     */
    protected LineFragment subFragment;

    public InlineDelegateFragment(InlineBoxView boxView) {
        super(boxView);
        // Stays null until the formatter assigns it; forwarding calls made before that throw
        // NullPointerException.
        subFragment = null;
    }

    public LineFragment getSubFragment() {
        return subFragment;
    }

    public final InlineBoxView getLeafInlineBoxView() {
        return subFragment.getLeafInlineBoxView();
    }

    public final LineBox getLineBox() {
        return subFragment.getLineBox();
    }

    public final void setLineBox(LineBox lb) {
        subFragment.setLineBox(lb);
    }

    public void setNextLineFragment(LineFragment nextLineFragment) {
        super.setNextLineFragment(nextLineFragment);
        // Both the wrapper and its sub-fragment are linked to the same next fragment, so walking
        // either chain continues at that fragment.
        subFragment.setNextLineFragment(nextLineFragment);
    }

    public void setFragmentText(int destIndex, String text) {
        subFragment.setFragmentText(destIndex, text);
    }

    public final void setFragmentText(int destIndex, String text, boolean forceLineBreakAfter,
                                         boolean addLastWS, boolean removeSoftHyphen, boolean addHyphen, byte bidiLevel) {
        subFragment.setFragmentText(destIndex, text, forceLineBreakAfter, addLastWS, removeSoftHyphen, addHyphen, bidiLevel);
    }

    public final int getFragmentTextOffset() {
        return subFragment.getFragmentTextOffset();
    }

    public final String getFragmentText() {
        return subFragment.getFragmentText();
    }

    public String getRawFragmentText() {
        return subFragment.getRawFragmentText();
    }

    public void setRawFragmentText(String raw) {
        subFragment.setRawFragmentText(raw);
    }

    public int getEndCaretPositionOffset() {
        return subFragment.getEndCaretPositionOffset();
    }

    public final AttributedText getAttributedText() {
        return subFragment.getAttributedText();
    }

    public final int getWidth() {
        return toOuterWidth(subFragment.getWidth());
    }

    public final int getFragmentHeight() {
        return subFragment.getFragmentHeight();
    }

    public final int getFragmentLineHeight() {
        return subFragment.getFragmentLineHeight();
    }

    public final void setXPos(int x) {
        // For a first fragment with left inset 5 in a relatively positioned view with left offset
        // 3, setXPos(100) stores 108 in the sub-fragment, and getXPos turns 108 back into 100.
        subFragment.setXPos(x + (firstInView ? view.leftInset : 0)
                + (view.isRelativePositioned() ? view.positionOffsets.left.pixel : 0));
    }

    public final int getXPos() {
        // Uses the current firstInView and positioning state, so the subtraction only undoes
        // setXPos if these have not changed in between.
        return subFragment.getXPos() - (firstInView ? view.leftInset : 0)
                - (view.isRelativePositioned() ? view.positionOffsets.left.pixel : 0);
    }

    public void setXOffset(float offset) {
        subFragment.setXOffset(offset);
    }

    public float getXOffset() {
        return subFragment.getXOffset();
    }

    public final void setYPos(int y) {
        // Only the relative top offset applies vertically: with offset 4, setYPos(20) stores 24
        // and getYPos returns 20.
        subFragment.setYPos(y + (view.isRelativePositioned() ? view.positionOffsets.top.pixel : 0));
    }

    public final int getYPos() {
        return subFragment.getYPos() - (view.isRelativePositioned() ? view.positionOffsets.top.pixel : 0);
    }

    public final int getBaseline() {
        return subFragment.getBaseline();
    }

    final void paintText(Graphics2D g2d) {
    }

    public final boolean hasEmptyContent() {
        return subFragment.hasEmptyContent();
    }

    public final boolean getForcesNewLine() {
        return subFragment.getForcesNewLine();
    }

    public final boolean getRemoveLastWS() {
        return subFragment.getRemoveLastWS();
    }

    public boolean getRemoveSoftHyphen() {
        return subFragment.getRemoveSoftHyphen();
    }

    public final boolean getAddHyphen() {
        return subFragment.getAddHyphen();
    }

    public final boolean allowsLineBreakAfter() {
        return subFragment.allowsLineBreakAfter();
    }

    public final boolean nextFragmentAllowsLineBreakBefore() {
        return subFragment.nextFragmentAllowsLineBreakBefore();
    }

    public final boolean isNotEmptyFragment() {
        return subFragment.isNotEmptyFragment();
    }

    public boolean hasGeneratedLeader() {
        return subFragment.hasGeneratedLeader();
    }

    public void setGeneratedLeaderFragmentWidth(int xPos, int width) {
        subFragment.setGeneratedLeaderFragmentWidth(xPos, width);
    }

    public final Point getCaretPositionFromFragmentText(int index) {
        return subFragment.getCaretPositionFromFragmentText(index);
    }

    public final BoxViewBoundary getCaretFromFragmentText(int index) {
        return subFragment.getCaretFromFragmentText(index);
    }

    public BoundaryPoint getBoundaryPointFromFragmentText(int index) {
        return subFragment.getBoundaryPointFromFragmentText(index);
    }

    public final BoxViewBoundary getCaretFromFragment(int xPos, int yPos) {
        return subFragment.getCaretFromFragment(xPos, yPos);
    }

    public final BoxViewBoundary getLeftCaret() {
        return subFragment.getLeftCaret();
    }

    public final BoxViewBoundary getRightCaret() {
        return subFragment.getRightCaret();
    }

    public final BoxViewBoundary getStartCaret() {
        return subFragment.getStartCaret();
    }

    public BoundaryPoint getStartBoundaryPoint() {
        return subFragment.getStartBoundaryPoint();
    }

    public final BoxViewBoundary getEndCaret() {
        return subFragment.getEndCaret();
    }

    public final BoundaryPoint getEndBoundaryPoint() {
        return subFragment.getEndBoundaryPoint();
    }

    public final void splitViewTreeAfter(short splitAt) {
        // The wrapper's own link to the next inline fragment is cleared before the sub-fragment
        // splits the view tree after its content.
        nextInlineBoxViewFragment = null;
        subFragment.splitViewTreeAfter(splitAt);
    }

    public String toString() {
        // Includes the sub-fragment's own string, so nested delegates print every level down to
        // the leaf fragment.
        return "InlineDelegateFragment " + " xPos: " + getXPos() + ", yPos: " + getYPos() + ", width: " + getWidth() +
                ", height: " + getFragmentLineHeight() + ", \r\n\tsubFragment: " + subFragment;
    }

    public boolean isLeftToRightTextDirection() {
        return subFragment.isLeftToRightTextDirection();
    }

    public byte getBidiLevel() {
        return subFragment.getBidiLevel();
    }

    public void setBidiLevel(byte bidiLevel) {
        subFragment.setBidiLevel(bidiLevel);
    }

    public Font getOverrideFont() {
        return subFragment.getOverrideFont();
    }

    public void setOverrideFont(Font overrideFont) {
        subFragment.setOverrideFont(overrideFont);
    }
}

/*
 * Lays out an inline delegate box by driving its visible children. The fit methods measure the
 * next piece of content for line breaking. createFragment asks inline children in turn to break a
 * line and wraps each result in an InlineDelegateFragment appended to the host. finish must run
 * before createFragment, because it clears the fragment chain and sets layoutState, which
 * resolveBox reads. While lastFragment is null, measuring and fragmenting start from the first
 * child; after that they continue inside the last fragment's sub-fragment. When the children run
 * out, the next twin is merged in so that breaking can carry on across it.
 */
package com.dallator.xml.core.view.inline;

import com.dallator.xml.core.view.layout.BoxType;
import com.dallator.xml.core.view.layout.FlowBox;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.floating.FloatFormatter;

/** Formats content wrapped in inline delegate boxes. */
public final class InlineDelegateFormatter extends FlowBox implements FragmentBuilder {
    /**
     * First fragment appended since the last finish; null until createFragment produces one.
     */
    private InlineDelegateFragment  firstFragment;
    /**
     * Most recent fragment appended; when non-null, fitBest and createFragment continue inside its
     * sub-fragment instead of restarting at the first child.
     */
    private InlineDelegateFragment  lastFragment;
    /**
     * Child being broken into lines, kept across createFragment calls so each call resumes where
     * the previous one stopped.
     */
    private InlineTextBox           currentBox;
    /**
     * Taken from the enclosing scroll box in finish; resolveBox depends on it.
     */
    private InlineLayout            layoutState;

    public InlineDelegateFormatter(InlineTextBox block) {
        super(block);
    }

    @Override
    public BoxType createLayout() {
        return BoxType.INLINE_DELEGATE;
    }

    @Override
    public void setOffset(float offset) {
        InlineTextBox block = (InlineTextBox) getHost();
        getLog().debug("Layout called in InlineDelegateFormatter");

        // Sums the fragment widths, hyphen included, and keeps the tallest height. For example,
        // fragments of 30x12 and 20x16 give a 50x16 box, and a host with no fragments gets 0x0.
        float w = 0f;
        float h = 0f;
        AbstractLayoutBox fragment = block.getFirstFragment();
        while (fragment != null) {
            w += fragment.getWidthWithHyphen();
            h = Math.max(h, fragment.getHeight());

            fragment = fragment.getNextFragment();
        }

        block.setWidth(w);
        block.setHeight(h);
    }

    @Override
    public void finish() {
        InlineTextBox block = (InlineTextBox) getHost();

        LayoutBox inlineParent = block.getParent();
        // A float formatter is started only when the parent exists and is not itself an inline
        // delegate, so nested delegates skip this step.
        if (inlineParent != null && !inlineParent.isInlineDelegate()) {
            FloatFormatter floatBlock = block.getOrCreateFloatFormatter();
            if (floatBlock != null) {
                var bounds = block.getBounds2();
                floatBlock.beginLayout(block, bounds.width);
            }
        }

        var scrollBox = block.findScrollBoxWithin(true);
        // The cast assumes the scroll box's layout node is an InlineLayout.
        layoutState = (InlineLayout) scrollBox.getLayoutNode();
        // Clears the split flag and the fragment chain so that the next createFragment starts
        // again from the first child.
        block.setLineSplitted(false);
        block.setLastFragment((AbstractLayoutBox)null);

        this.firstFragment = null;
        this.lastFragment = null;

        // Only the first visible child is reset, and only when it is inline.
        LayoutBox child = block.getFirstVisibleChild();
        if (child != null && child.isInline()) {
            ((InlineTextBox) child).resetLayout();
        }
    }

    @Override
    public AbstractLayoutBox getState() {
        // Each call builds a new fragment for the host; nothing is cached.
        return new InlineDelegateFragment((InlineTextBox) getHost());
    }

    @Override
    public boolean canBreak() {
        InlineTextBox block = (InlineTextBox) getHost();
        LayoutBox child = block.getFirstVisibleChild();
        // Only the first visible child decides; a missing or non-inline child always allows a
        // break.
        return child == null || !child.isInline() || ((InlineTextBox)child).hasBreakAfter3();
    }

    @Override
    public boolean isEmpty() {
        InlineTextBox block = (InlineTextBox) getHost();
        LayoutBox child = block.getLastVisibleChild();
        // Mirrors canBreak but checks the last visible child and hasBreakBefore3; a missing or
        // non-inline last child counts as empty.
        return child == null || !child.isInline() || ((InlineTextBox)child).hasBreakBefore3();
    }

    @Override
    public FragmentSize fitNext(float availWidth, float emWidth) {
        InlineTextBox block = (InlineTextBox) getHost();
        FragmentSize size;

        LayoutBox firstChild = block.getFirstVisibleChild();
        if (firstChild != null) {
            size = ((InlineTextBox)firstChild).computeBreak(availWidth, emWidth);
            // The child's wrapped flag is kept only when it is the sole visible child, and then
            // the host's effective width is added to the width; with more siblings the size is
            // reported unwrapped.
            if (size.isWrapped() && firstChild.getNextVisibleSibling() == null) {
                // Only child: add the block's own width.
                size.add(block.getEffectiveWidth(false), 0f);
            } else {
                size.setWrapped(false);
            }
        } else {
            // With no visible child the size is deferred: setNext holds a computation of
            // computeBreakAt on the host itself plus the host's effective width.
            size = new FragmentSize().setNext(() -> block.computeBreakAt(availWidth, emWidth).add(block.getEffectiveWidth(false), 0f));
        }

        return size;
    }

    @Override
    public FragmentSize fitBest(float availWidth, float emWidth) {
        InlineTextBox block = (InlineTextBox) getHost();

        FragmentSize size = null;
        // No fragment yet, so measure from the first visible child and return that result
        // directly; this is null when there is no child.
        if (lastFragment == null) {
            LayoutBox child = block.getFirstVisibleChild();
            if (child != null) {
                // Children that are not inline-level are laid out as blocks.
                if (child.isInlineLevel2()) {
                    size = ((InlineTextBox)child).layoutNext(availWidth, emWidth);
                } else {
                    // A block-level child is laid out at its extra width and measured by its outer
                    // box; when it is the last sibling, it is flagged wrapped.
                    getLayoutEngine().layoutBox(child, child.getExtraWidth(), emWidth);
                    size = new FragmentSize(child.getOuterWidth2(), child.getOuterHeight());
                    if (child.getNextVisibleSibling() == null) {
                        size.setWrapped(true);
                    }
                }
            }
            return size;
        } else {
            size = lastFragment.getSubFragment().layoutNext(availWidth, emWidth);
        }

        if (size != null) {
            return size;
        }

        // The current sub-fragment has nothing more to offer, so measure the next sibling, or the
        // next twin when there is none; that result is always wrapped.
        InlineTextBox nextBlock = (InlineTextBox) block.getNextVisibleSibling();
        if (nextBlock == null) {
            nextBlock = (InlineTextBox) block.getNextTwin();
        }
        if (nextBlock == null) {
            return null;
        }

        if (!nextBlock.isInlineLevel2()) {
            getLayoutEngine().layoutBox(nextBlock, nextBlock.getExtraWidth(), emWidth);
            size = new FragmentSize(nextBlock.getOuterWidth2(), nextBlock.getOuterHeight());
        } else {
            size = nextBlock.computeBreak(availWidth, emWidth);
        }
        size.setWrapped(true);
        return size;
    }

    private InlineTextBox resolveBox(LayoutBox box, float emWidth) {
        // May return null when no further inline is found, which ends the walks in createFragment.
        return layoutState.findNextInline(box, emWidth);
    }

    @Override
    public com.dallator.xml.core.view.inline.LayoutBox createFragment(float availWidth, boolean breakAnywhere, int floats, byte floatDirection, float emWidth) {
        InlineTextBox block = (InlineTextBox) getHost();
        com.dallator.xml.core.view.inline.LayoutBox lastLayout = null;
        if (lastFragment == null) {
            // First call after finish: start at the first child, which resolveBox may pass over to
            // reach the next inline.
            currentBox = resolveBox(block.getFirstChild(), emWidth);
            if (currentBox != null) {
                lastLayout = currentBox.breakLine(availWidth, breakAnywhere, floats, floatDirection, emWidth);
            }
        } else {
            lastLayout = lastFragment.getSubFragment().createFragment(availWidth, breakAnywhere, floats, floatDirection, emWidth);
        }

        InlineTextBox lastBox = null;
        // Advances through siblings while the current box yields no fragment.
        while (currentBox != null && lastLayout == null) {
            // Protect against broken layouts.
            if (currentBox == lastBox) {
                return null;
            }

            // lastBox records the box just tried, so a resolveBox that hands back the same box
            // ends the loop instead of repeating it.
            lastBox = currentBox;
            currentBox = resolveBox(currentBox.getNextSibling(), emWidth);
            if (currentBox == null) {
                // No further child: try merging with the next twin and continue from its first
                // visible child.
                var anchor = getFragmentBreaker().getMergeCandidate(block);
                if (anchor != null) {
                    // The twin's first visible child is read before mergeInline runs, and
                    // splitTarget keeps the host's last child from before the merge, so the boxes
                    // moved in after it can be resolved.
                    currentBox = (InlineTextBox)block.getNextTwin().getFirstVisibleChild();
                    var splitTarget = block.getLastChild();
                    getFragmentBreaker().mergeInline(anchor);
                    // If the merge detached that child, fall back to the box just tried; if
                    // breakLine still yields nothing, the next pass hits the guard and returns
                    // null.
                    if (currentBox != null && currentBox.getParent() == null) {
                        currentBox = lastBox;
                    }

                    // Resolve the boxes between the split target and the new current box.
                    if (currentBox != splitTarget) {
                        for (LayoutBox child = splitTarget.getNextSibling(); child != null && child != currentBox; child = child.getNextSibling()) {
                            resolveBox(child, emWidth);
                        }
                    }
                }

                if (currentBox == null) {
                    // Mark last fragment as final.
                    if (lastFragment != null) {
                        lastFragment.markFragmentEnd();
                    }
                    return null;
                }
            }
            // Non-inline boxes are not broken; lastLayout stays null, and the loop moves on to the
            // next sibling.
            if (currentBox.isInline()) {
                lastLayout = currentBox.breakLine(availWidth, breakAnywhere, floats, floatDirection, emWidth);
            }
        }

        if (lastLayout == null) {
            return null;
        }
        var  fragment = (InlineDelegateFragment)block.appendFragment();
        // The sub-fragment is set only when breakLine returned something other than the appended
        // fragment, so a fragment never wraps itself.
        if (fragment != lastLayout) {
            fragment.setSubFragment(lastLayout);
        }
        // The fragment closes the host when the sub-layout reaches the right edge and no visible
        // sibling follows the current box.
        if (lastLayout.isRightEdge() && (currentBox == null || currentBox.getNextVisibleSibling() == null)) {
            fragment.markFragmentEnd();
        }

        if (firstFragment == null) {
            firstFragment = fragment;
        }
        lastFragment = fragment;
        return fragment;
    }

    /**
     * Null until createFragment has produced a fragment since the last finish.
     */
    public InlineDelegateFragment getFirstFragment() {
        return firstFragment;
    }

}

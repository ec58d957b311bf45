/*
 * Keeps marker ranges for one inline view, grouped by StyleApplier. Each group is an IntervalSet,
 * which merges overlapping ranges. addMarker, removeMarker and clear set dirty only when something
 * actually changed. repaintView walks each fragment, or the view itself when it is not fragmented.
 * For each one it resets the BoxPosition and, for block-level boxes, clears underline and
 * strike-through from the break offset onward. It then adds overlay text, applies every marker
 * style and finally the style range manager's ranges, and then repaints the view.
 */
package com.dallator.xml.core.view.css.markers;

import com.dallator.xml.core.view.css.BoxModel;
import com.dallator.xml.core.view.css.BoxPosition;
import com.dallator.xml.core.view.css.InlineBoxView;
import com.dallator.xml.core.view.css.InlineFragment;
import com.dallator.xml.core.view.css.decoration.CharSubstitution;
import com.dallator.xml.core.view.css.decoration.DecorationSettings;
import com.dallator.xml.core.view.css.textstyle.StyleApplier;

import java.awt.font.TextAttribute;
import java.text.AttributedString;
import java.util.HashMap;
import java.util.Map;

public class MarkerLayer
{
    private InlineBoxView view;

    /**
     * Style ranges to be merged with text styling up front.
     */
    private HashMap<StyleApplier, IntervalSet> spansByStyle;

    /**
     * Set when markers changed and the view needs repainting.
     */
    public boolean dirty;

    public MarkerLayer(InlineBoxView view)
    {
        this.view = view;
    }

    /**
     * Request styling range to be merged into style chunks.
     */
    public void addMarker(final StyleApplier style, final int start, final int end)
    {
        IntervalSet spans;
        // The map is created on the first add, so getSpansByStyle returns null until then.
        if (spansByStyle == null)
        {
            spansByStyle = new HashMap<StyleApplier, IntervalSet>();
            spans = new IntervalSet();
            spansByStyle.put(style, spans);
        }
        else
        {
            spans = spansByStyle.get(style);
            if (spans == null)
            {
                spans = new IntervalSet();

                spansByStyle.put(style, spans);
            }
        }
        // For example, adding [2,5) while [0,10) is stored leaves the set unchanged and dirty
        // untouched. An invalid range, with start not below end or either value negative, is also
        // rejected.
        if (spans.add(start, end))
            dirty = true;
    }

    /**
     * Remove existing marker.
     */
    public void removeMarker(final StyleApplier style, final int start, final int end)
    {
        if (spansByStyle != null)
        {
            IntervalSet spans = spansByStyle.get(style);
            if (spans != null)
            {
                // Removing from an empty set is skipped, so it never marks the layer dirty.
                if (!spans.isEmpty())
                {
                    if (spans.remove(start, end))
                    {
                        dirty = true;
                    }
                }
            }
        }
    }

    /**
     * Clears existing items.
     */
    public void clear()
    {
        if (hasSpans())
        {
            // The map is kept but emptied, so hasSpans turns false. dirty is set only if there
            // were spans to drop.
            spansByStyle.clear();
            dirty = true;
        }
    }

    public HashMap<StyleApplier, IntervalSet> getSpansByStyle()
    {
        return spansByStyle;
    }

    public boolean hasSpans()
    {
        return spansByStyle != null && !spansByStyle.isEmpty();
    }

    /**
     * Repaints view fully if it has been flagged as dirty.
     */
    public final void repaintIfDirty()
    {
        if (dirty)
            repaintView();
    }

    /**
     * Repaints view fully.
     */
    public final void repaintView()
    {
        if (view.isFragmented())
        {
            InlineFragment fragment = view.getFirstFragment();
            while (fragment != null)
            {
                // Fragments are painted in wrapping order, starting from the first one and
                // following getWrappedFragment until null.
                paintNode(fragment);

                fragment = fragment.getWrappedFragment();
            }
        }
        else
        {
            paintNode(view);
        }

        // The flag is cleared before the repaint request.
        dirty = false;
        view.repaint();
    }

    private void paintNode(final BoxModel owner)
    {
        BoxPosition position = owner.getPosition();
        if (position != null)
        {
            // The reset happens before any attribute is set, and the later steps run in a fixed
            // order: break clearing, overlay, marker styles, then the style range manager.
            position.reset();
            if (owner.isBlockLevel2())
            {
                // clear underline and strike-through from the break offset to the end
                int breakPos = view.getViewRoot().getCaretToolkit().getBreakOffset(owner);
                // Integer.MAX_VALUE makes the cleared range run to the end of whatever text the
                // position holds, whatever its length.
                int fakeEnd = Integer.MAX_VALUE;
                position.setAttribute(breakPos, fakeEnd, TextAttribute.UNDERLINE, null);
                position.setAttribute(breakPos, fakeEnd, TextAttribute.STRIKETHROUGH, null);
            }
            applyOverlay(owner, position);
            applyStyles(owner, position);

            view.getViewRoot().getStyleRangeManager().applyTo(position, view);
        }
    }

    /**
     * Adds the overlay text of substituted characters, unless the view is in edit mode.
     */
    private void applyOverlay(final BoxModel owner, final BoxPosition position)
    {
        String contents = owner.getText();
        if (contents != null)
        {
            int length = contents.length();
            // Empty text and edit mode both skip the overlay.
            if (length > 0 && !view.isInEditMode())
            {
                AttributedString attributed = null;
                // The view root's overlay setting chooses between the OVERLAY and PLAIN
                // substitutions.
                CharSubstitution substituter =
                        view.getViewRoot().isEnableOverlayText() ? CharSubstitution.OVERLAY : CharSubstitution.PLAIN;
                // the last character is left out for absolute boxes
                int limit = owner.isAbsolute() ? length - 1 : length;
                // For an absolute box with text length 4, limit is 3, so offsets 0 to 2 are
                // checked.
                for (int offset = 0; offset < limit; offset++)
                {
                    String substitutedChar = substituter.substitute(contents.charAt(offset));
                    if (substitutedChar != null)
                    {
                        // The attributed string is fetched only once a substitution is found, so
                        // text without substitutions never fetches it.
                        if (attributed == null)
                        {
                            attributed = position.getAttributedString();
                        }
                        // Each substitution covers exactly one character, [offset, offset+1).
                        attributed.addAttribute(DecorationSettings.OVERLAY_TEXT, substitutedChar, offset, offset + 1);
                    }
                }
            }
        }
    }

    private void applyStyles(final BoxModel owner, final BoxPosition position)
    {
        if (hasSpans())
        {
            // text range of this box relative to the view's text start
            int start = owner.getDepth() - view.getTextData().getStartOffset();
            // For example, depth 120 with a view text start offset of 100 and 5 characters of text
            // gives the box range [20, 25) in view coordinates.
            int end = start + owner.getText().length();
            for (Map.Entry<StyleApplier, IntervalSet> entry : getSpansByStyle().entrySet())
            {
                // Each style's intervals are painted independently of the others.
                paintRange(position, entry.getValue(), start, end, entry.getKey());
            }
        }
    }

    private void paintRange(final BoxPosition position, final IntervalSet spans, final int start, final int end, final StyleApplier style)
    {
        if (spans != null && !spans.isEmpty())
        {
            // first interval that may reach the range start
            int firstLine = spans.floorIndex(start);
            // last interval that may reach the range end
            int lastLine = spans.ceilingIndex(end);

            if (firstLine < spans.getSize() && lastLine >= 0)
            {
                // apply the intervals from the last one backwards
                for (int i = lastLine; i >= firstLine; --i)
                {
                    // Offsets become relative to the box start and are passed on as they are. For
                    // example, the interval [15,22) with start 20 gives floorIndex 0 and
                    // ceilingIndex 0, so applyStyle gets -5 and 2.
                    position.applyStyle(style, spans.getStart(i) - start,
                            spans.getEnd(i) - start);
                }
            }
        }
    }

}

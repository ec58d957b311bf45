/*
 * Holds, for one inline box, the marked character ranges grouped by TextStyle and paints them onto
 * the box's StyledText lines. Adding, removing or clearing ranges, and invalidatePositions, set
 * the dirty flag, and repaintIfDirty repaints only when that flag is set. Repainting visits each
 * line fragment, or the box itself when it is not split. For each it resets underline and
 * strikethrough past a line break, adds whitespace overlay text, paints each style's ranges and
 * then the view root's style ranges. Finally it clears dirty and repaints the view.
 */
package com.dallator.xml.core.view.css.marker;

import com.dallator.xml.core.view.css.BaseFragment;
import com.dallator.xml.core.view.css.BoxLayoutInfo;
import com.dallator.xml.core.view.css.InlineBox;
import com.dallator.xml.core.view.css.StyledText;
import com.dallator.xml.core.view.css.textstyle.TextStyle;
import com.dallator.xml.core.view.css.decoration.CssTextKeys;
import com.dallator.xml.core.view.css.decoration.WhitespaceMarker;

import java.awt.font.TextAttribute;
import java.text.AttributedString;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A renderer utility. Can be used to paint additional <code>Overlay</code>
 * styles and text on <code>StyledText</code>s.
 *
 * @see StyledText
 */
public class MarkerRenderer {

    private InlineBox view;
    /**
     * Created on the first addRange; a LinkedHashMap, so styles are painted in the order they were
     * first added.
     */
    private Map<TextStyle, RangeSet> rangesByStyle; //maps the ranges to their associated styles
    public boolean dirty; //tracks the current state of markers.

    public MarkerRenderer(InlineBox _view) {
        view = _view;
    }

    public void addRange(TextStyle _style, final int _start, final int _end) {
        RangeSet ranges;
        if (rangesByStyle == null) {
            rangesByStyle = new LinkedHashMap<TextStyle, RangeSet>();
            ranges = new RangeSet();
            rangesByStyle.put(_style, ranges);
        } else {
            ranges = rangesByStyle.get(_style);
            if (ranges == null) {
                ranges = new RangeSet();
                rangesByStyle.put(_style, ranges);
            }
        }
        // RangeSet rejects an empty, reversed or negative range and returns false, so dirty
        // changes only when the set really changed; the style's empty set still stays in the map.
        if (ranges.addRange(_start, _end)) {
            dirty = true;
        }
    }

    public void removeRange(TextStyle _style, final int _start, final int _end) {
        RangeSet ranges;
        if (rangesByStyle != null) {
            ranges = rangesByStyle.get(_style);
            if (ranges != null && !ranges.isEmpty()) {
                if (ranges.removeRange(_start, _end)) {
                    dirty = true;
                }
            }
        }
    }

    /**
     * Empties the map but keeps it allocated, marking dirty only when there was something to
     * clear.
     */
    public void clearRanges() {
        if (hasRanges()) {
            rangesByStyle.clear();
            dirty = true;
        }
    }

    public Map<TextStyle, RangeSet> getRangeMap() {
        return rangesByStyle;
    }

    public boolean hasRanges() {
        return rangesByStyle != null && !rangesByStyle.isEmpty();
    }

    /**
     * The box was laid out again: the marked ranges are repainted at their new positions on the
     * next repaintIfDirty.
     */
    public final void invalidatePositions() {
        if (hasRanges()) {
            dirty = true;
        }
    }

    public final void repaintIfDirty() {
        if (dirty) {
            repaint();
        }
    }

    public final void repaint() {
        if (view.isLineSplitted()) {
            // paint each fragment of the box
            BaseFragment fragment;
            // Walks the fragments from getFirstFragment, following getParentBox until it returns
            // null.
            for (fragment = view.getFirstFragment(); fragment != null; fragment = fragment.getParentBox()) {
                paintLine(fragment);
            }
        } else {
            paintLine(view);
        }
        dirty = false;
        view.repaint();
    }

    private void paintLine(BoxLayoutInfo _layout) {
        StyledText t = _layout.getViewBox();
        if (t != null) {
            t.invalidateCopy();
            // On a line that breaks after its text, UNDERLINE and STRIKETHROUGH are added with a
            // null value from the line's character count to Integer.MAX_VALUE, covering everything
            // past the line's end.
            if (_layout.isBreakAfter()) {
                int eolPosition = view.getViewRoot().getCaretToolkit().getCharacterCount(_layout);
                t.addAttributeRange(eolPosition, Integer.MAX_VALUE, java.awt.font.TextAttribute.UNDERLINE,
                        null);
                t.addAttributeRange(eolPosition, Integer.MAX_VALUE, java.awt.font.TextAttribute.STRIKETHROUGH,
                        null);
            }
            paintOverlayText(_layout, t);
            paintRanges(_layout, t);
            view.getViewRoot().getStyleRangeManager().applyToLines(t, view);
        }
    }

    private void paintOverlayText(BoxLayoutInfo _layout, StyledText t) {
        if (!view.getViewRoot().isEnableOverlayText()) {
            return;
        }
        String string = _layout.getText();
        if (string != null) {
            final int length = string.length();
            if (length > 0 && !view.isEditingActive()) {
                boolean initialized = false;
                AttributedString anchor = null;
                WhitespaceMarker mapper = WhitespaceMarker.DEFAULT;
                // On a page end the last character gets no overlay marker; the text copy is
                // fetched once, on the first character the WhitespaceMarker maps to a string.
                final int end = _layout.isPageEnd() ? (length - 1) : length;
                for (int i = 0; i < end; i++) {
                    String predecessorString = mapper.markerFor(string.charAt(i));
                    if (predecessorString != null) {
                        if (!initialized) {
                            anchor = t.getTextCopy();
                            initialized = true;
                        }
                        anchor.addAttribute(CssTextKeys.overlayText, predecessorString, i, i + 1);
                    }
                }
            }
        }
    }

    private void paintRanges(BoxLayoutInfo _layout, StyledText _styledText) {
        if (hasRanges()) {
            // Line bounds relative to the box's text start: with the box starting at 100, a line
            // at offset 130 that is 20 characters long gives start 30 and end 50.
            int start = _layout.getTextOffset() - view.getTextData().getStartOffset();
            int end = start + _layout.getText().length();
            Map<TextStyle, RangeSet> rangeMap = getRangeMap();
            Set<Map.Entry<TextStyle, RangeSet>> entrySet = rangeMap.entrySet();
            for (Map.Entry<TextStyle, RangeSet> entry : entrySet) {
                paintRange(_styledText, entry.getValue(), start, end, entry.getKey());
            }
        }
    }

    private void paintRange(StyledText _styledText, RangeSet _rangeSet, final int _start, final int _end,
                            TextStyle _markerStyle) {
        if (_rangeSet != null && !_rangeSet.isEmpty()) {
            int startIndex = _rangeSet.floorIndex(_start);
            int endIndex = _rangeSet.ceilIndex(_end);
            if (startIndex < _rangeSet.size() && endIndex >= 0) {
                // drop the styles in reverse order
                for (int i = endIndex; i >= startIndex; i--) {
                    int r0 = _rangeSet.getStart(i);
                    int r1 = _rangeSet.getEnd(i);
                    // paint range, normalize to the segment start position
                    _styledText.applyRangeTo(_markerStyle, r0 - _start, r1 - _start);
                }
            }
        }
    }
}

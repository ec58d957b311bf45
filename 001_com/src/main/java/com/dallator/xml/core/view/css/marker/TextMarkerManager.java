/*
 * Keeps text markers per annotator for one inline box and applies them to the attributed text of
 * each line fragment, together with overlay glyphs and style ranges. Adding, removing or clearing
 * markers sets a dirty flag, and annotateViewAfterChange re-annotates only when that flag is set.
 * annotateView walks every fragment of a split box, or the box itself, and resets each fragment's
 * annotation. It then applies the trailing-whitespace attributes, overlay text, markers and style
 * ranges in that order, and repaints. Stored marker offsets are relative to the view text start
 * and are shifted to fragment-local positions while annotating.
 */
package com.dallator.xml.core.view.css.marker;

import com.dallator.xml.core.view.css.AttributedText;
import com.dallator.xml.core.view.css.InlineBoxView;
import com.dallator.xml.core.view.css.InlineBoxViewFragment;
import com.dallator.xml.core.view.css.LineFragment;
import com.dallator.xml.core.view.css.annotate.Annotator;
import com.dallator.xml.core.view.css.text.OverlayMapper;
import com.dallator.xml.core.view.css.text.TextFactory;

import java.awt.font.TextAttribute;
import java.text.AttributedString;
import java.util.HashMap;
import java.util.Map;

/**
 * Marker manager to deal with marker data that is related to text.
 */
public class TextMarkerManager {
	
	/**
	 * Created lazily by the first addAttribute call and null until then, so every reader checks
	 * for null first.
	 */
	private HashMap<Annotator, TextMarkerContainer> markerMap;
	private InlineBoxView inlineBox;
	/**
	 * Set when a container reports a change or when markers are cleared, and reset by
	 * annotateView.
	 */
	public boolean isAnnotateViewRequired = false;

	public TextMarkerManager(InlineBoxView icView) {
		super();
		this.inlineBox = icView;
	}
	
	/**
	 * Adds a new text marker which will be annotated later in viewing.
	 * 
	 * @param annotator
	 * @param startOffset character start offset by <code>IC content</code>.
	 * @param endOffset character end offset by <code>IC content</code>.
	 */
	public void addAttribute(Annotator annotator, int startOffset, int endOffset) {
		TextMarkerContainer container;
		if (markerMap==null) {
			markerMap = new HashMap<Annotator, TextMarkerContainer>();
			container = new TextMarkerContainer();
			markerMap.put(annotator, container);
		} else {
			container = markerMap.get(annotator);
			if (container==null) {
				container = new TextMarkerContainer();
				markerMap.put(annotator, container);
			}
		}
		// The flag is raised only when the container reports that the range was actually added;
		// the |= true is equivalent to a plain assignment.
		if (container.add(startOffset, endOffset)) {
			isAnnotateViewRequired |= true;
		}	
	}
	
	/**
	 * Removes the marked range from TextMarkerContainer.
	 * @param annotator
	 * @param startOffset
	 * @param endOffset
	 */

	public void removeAttribute(Annotator annotator, int startOffset, int endOffset) {
		if (markerMap!=null) {
			TextMarkerContainer container = markerMap.get(annotator);
			if (container!=null) {
				// An empty container has nothing to remove, so the flag stays untouched.
				if (!container.isEmpty()) {
					boolean markerRemoved = container.remove(startOffset, endOffset);
					isAnnotateViewRequired |= markerRemoved;
				}
			}
		}	
	}
	
	/**
	 * Removes all already existing markers, if existing.
	 *
	 */
	public void clearMarker() {
		// Guarded so that clearing a manager with no markers does not force a re-annotation.
		if (hasMarker()) {
			markerMap.clear();
			isAnnotateViewRequired = true;
		}
	}
	
	/**
	 * Gets markers.
	 * 
	 * @return marker map
	 */
	public HashMap<Annotator, TextMarkerContainer> getMarkerMap() {
		// Returns the live map, or null if no marker was ever added.
		return markerMap;
	}
	
	/**
	 * Checks if there are markers.
	 * @return true if there are markers. false if no markers exist.
	 */
	public boolean hasMarker() {
		return ((markerMap!=null) && (!markerMap.isEmpty()));
	}

	/** 
	 * Annotates the ic's view if required.
	 */
	public final void annotateViewAfterChange() {
		if (isAnnotateViewRequired) {
			annotateView();	
		}
	}

	/**
	 * Annotate methods repaints the box. 
	 */
	public final void annotateView() {
		// A split box is annotated fragment by fragment through the linked chain of fragments.
		if (inlineBox.isLineSplitted()) {
			InlineBoxViewFragment fragment = inlineBox.getFirstInlineBoxViewFragment();
			while (fragment != null) {
				annotateFragment(fragment);
				fragment = fragment.getNextInlineBoxViewFragment();
			}
		} else {
			annotateFragment(inlineBox);
		}
		// The flag is cleared before repainting so the next annotateViewAfterChange does nothing
		// until a new change occurs.
		isAnnotateViewRequired = false;
		inlineBox.repaint();
	}

	private void annotateFragment(LineFragment lineFragment) {
		AttributedText text = lineFragment.getAttributedText();
		if (text != null) {
			text.resetAnnotation();
			if (lineFragment.getRemoveLastWS()) {
				int offset = inlineBox.getViewRoot().getCaretToolkit().getEndCaretPositionOffset(lineFragment);
				// Integer.MAX_VALUE extends the range from the end caret offset to the end of the
				// text.
				int length = Integer.MAX_VALUE;
				Object value = null;
				text.addAttribute(offset, length, TextAttribute.UNDERLINE, value);
				text.addAttribute(offset, length, TextAttribute.STRIKETHROUGH, value);
			}
			addOverlayText(lineFragment, text);
			annotateMarkers(lineFragment, text);
			inlineBox.getViewRoot().getStyleRangeManager().annotate(text, inlineBox);
		}
	}

	private void addOverlayText(LineFragment lineFragment, AttributedText text) {
		final String tmpText = lineFragment.getFragmentText();
		if (tmpText != null) {
			int length = tmpText.length();
			if ((length <= 0) || inlineBox.isZeroWidthNbsp()) {
				return;
			}
			AttributedString annotationStr = null;
			OverlayMapper overlayMapper = inlineBox.getViewRoot().isEnableOverlayText() ? OverlayMapper.HIGHLIGHT_MAPPER : OverlayMapper.DEFAULT_MAPPER;
			// When a hyphen is appended, the last character is skipped; for example, with length 5
			// only indices 0 to 3 are examined.
			int maxLoop = lineFragment.getAddHyphen() ? length - 1 : length;

			for (int i = 0; i < maxLoop; ++i) {
				char currentCharacter = tmpText.charAt(i);
				String overlayTextFromMapper = overlayMapper.getOverlayText(currentCharacter);
				if (overlayTextFromMapper != null) {
					// The annotation string is fetched only once the first character with an
					// overlay is found.
					if (annotationStr == null) {
						 annotationStr = text.getAnnotationAttributedString();
					}
					annotationStr.addAttribute(TextFactory.OVERLAY_TEXT, overlayTextFromMapper, i, i + 1);
				}
			}
		}
	}

	/**
	 * Annotates markers. The marker positions are made relative to the fragment by
	 * subtracting the fragment's offset within the view text.
	 */
	private void annotateMarkers(LineFragment lineFragment, AttributedText text) {
		if (hasMarker()) {
			int fragmentOffset = lineFragment.getFragmentTextOffset();				
			int virtualTextOffset = inlineBox.getTextData().getViewTextStartOffset();
			// Converts to view-text-relative positions; for example, fragment offset 120 and view
			// start 100 give start 20, and a 15-character fragment gives end 35.
			int start = fragmentOffset-virtualTextOffset;
			int end = start+lineFragment.getFragmentText().length();
			for(Map.Entry<Annotator, TextMarkerContainer> entry:getMarkerMap().entrySet()) {
				annotateMarkerRange(text, entry.getValue(), start, end, entry.getKey());
			}
		}
	}

	private void annotateMarkerRange(AttributedText text, TextMarkerContainer markerContainer, int start, int end, Annotator annotator) {
		if ((markerContainer!=null) && (!markerContainer.isEmpty())) {				
			int startIndex = markerContainer.findFirstRelatedMarker(start);	
			int endIndex = markerContainer.findLastRelatedMarker(end);
			// Skips the loop when the first related index lies past the last marker or the last
			// related index is negative.
			if ((startIndex<markerContainer.size()) && (endIndex>=0)) {
				for(int i=endIndex;i>=startIndex;i--) {
					int folderOffset = markerContainer.getMarkerStart(i);
					int folderEnd = markerContainer.getMarkerEnd(i);
					// Shifts marker positions to be relative to the fragment; for example, marker
					// 25..30 with start 20 becomes 5..10.
					int start1 = folderOffset-start;
					int end1 = folderEnd-start;
					text.annotate(annotator,start1,end1);
				}
			}
		}
	}
}

package com.dallator.xml.core.view.css.formatter;

import com.dallator.util.Bidi.BidiProcessor;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.InlineBoxView;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.boxData.TextData;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;

/**
 * This helper class can be used to compute a view text content
 * from a view box. Modulo the offset which is applied during layout
 * of a line and computing the width of the view (which due to
 * bidi reordering might not be exactly the width of the string)
 * this method is used by all formatters working on text lines 
 * of a box view.
 */
public class ViewTextHelper {

	public static final void computeViewTextContent(final BoxView box){
		
		final TextData textData = box.getTextData();
		final ViewRoot viewRoot = box.getViewRoot();
		String domText;
		String viewText;
		
		// The text is computed only once per TextData; a later call reuses it unless the DOM text
		// was reset to null.
		if(textData.getDomTextContent() == null){
			domText = getFormattedText(box);			
			viewText = applyWhiteSpace(box, domText);
			// The offset cache is given the text after white space processing but before text
			// transform and shaping, so its offsets map to DOM positions.
			setOffsetCacheTexts(box, domText, viewText);
			final String transformedText = textData.applyTextTransform(viewText);
			viewText = applyArabicShaping(viewRoot.getBidiProcessor(), transformedText);
			textData.setDomTextContent(domText);
			textData.setViewTextContent(viewText);
			
			/* 
			 * Do make sure that the formatter texts are recomputed later on.
			 */
			textData.setFormatterTextContent(null);
			}
		
		// Formatter text depends on start and end offsets, so it is rebuilt whenever it has been
		// cleared.
		if(textData.getFormatterTextContent() == null){	
			textData.setFormatterTextContent(
				computeFormatterTextContent(box, true));
			textData.setFormatterCleanedTextContent(
				cleanInvisibleCharacters(
					textData.getFormatterTextContent(),
					viewRoot.isVisualiseSoftHyphen(),
					true));
			}

		assert textData.getDomTextContent() != null;
		assert textData.getViewTextContent() != null;
		assert textData.getFormatterTextContent() != null;
		assert textData.getFormatterCleanedTextContent() != null;
		assert textData.getOffsetCache() != null;
		}

	private static String getFormattedText(final BoxView box) {
		if(box.isContentGeneratedText()){
			return ((GeneratedTextFormatter)box.getFormatter()).getGeneratedText();
			}
		else {
			final TextData textData = box.getTextData();
			InlineBoxView inlineBox = (InlineBoxView)box;
			CharacterData formattedTextNode = 
				box.getViewRoot()
					.getFormatterFactory()
					.determineFormattedTextNode(inlineBox);
			textData.setTextNode(formattedTextNode);
			// A box with no resolved text node shows as empty text.
			return formattedTextNode != null ? formattedTextNode.getData() 
												: "";
			}
		}

	private static final String applyWhiteSpace(
		final BoxView box,
		CharSequence text) {
		final Node textNode = box.getTextData().determineTextNode();
		final InlineBoxView inlineBox = (InlineBoxView)box;		
		// -1 for before, 1 for after generated content, 0 otherwise
		final int type = 
			inlineBox.isDOMGeneratedContent()
				? inlineBox.isDOMBeforeGeneratedContent() 
						? -1
						: 1
				: 0;
		final Node node = textNode != null ? textNode : inlineBox.getNodeOrAnonymousNode();
		final String returnValue = 
			inlineBox
				.getViewRoot()
				.getWhiteSpaceManager()
				.doCSSWhiteSpaceProcessing(
					node,
					(short)type,
					text,
					inlineBox.getWhiteSpaceBehaviour(),
					"-ro-display");
		return returnValue;
		}

	private static void setOffsetCacheTexts(
		final BoxView box,
		final String domText,
		String viewText) {
		box
			.getTextData()
			.getOffsetCache()
			.setTexts(
				domText,
				cleanInvisibleCharacters(
					viewText,
					box.getViewRoot().isVisualiseSoftHyphen(),
					true));
		}

	private static String applyArabicShaping(
		final BidiProcessor bidiProcessor,
		String transformedText) {
		if(bidiProcessor != null
		&& bidiProcessor.isReorderText()){
			transformedText = bidiProcessor.arabicShape(transformedText);
			return transformedText;
			}
		return transformedText;
		}
	
	/**
	 * Computes the formatter text content according to the 
	 * current formatter text start offset and end offset.
	 * @param box the view box to analyze
	 * @param isCleanupNecessary whether the formatter text end offset limits the text
	 * @return the formatter text content considering the offsets.
	 */
	public static final String computeFormatterTextContent(
		final BoxView box,
		final boolean isCleanupNecessary) {
		final TextData textData = box.getTextData();
		final String viewText = textData.getViewTextContent();
		final int viewTextLength = viewText.length();
		String formatterText = viewText;
		// The substring is taken only when the offsets cut off part of the text; start is capped
		// at end so it is never past end.
		if(!(textData.getFormatterTextStartOffset() == 0
		&& textData.getFormatterTextEndOffset() >= viewTextLength)){
			final int endOffset = 
				isCleanupNecessary && textData.getFormatterTextEndOffset() < viewTextLength
					? textData.getFormatterTextEndOffset() 
					: viewTextLength;
			final int startOffset = 
				Math.min(textData.getFormatterTextStartOffset(), endOffset);
			formatterText = viewText.substring(startOffset, endOffset);
			}
		// Soft hyphens that are hidden from display are not counted in the view start offset.
		textData.setViewTextStartOffset((textData.getFormatterTextStartOffset()
		- countSoftHyphens(box, textData.getFormatterTextStartOffset(), false)));  
		return formatterText;
		}
	
	public static final String cleanInvisibleCharacters(
		final String viewText,
		final boolean isVisualizeSoftHyphen,
		final boolean isFullTextSearch) {
		final int viewTextLength = viewText.length();
		if(viewTextLength > 0){
			final String shrinkedText = 
				viewText.charAt(viewTextLength - 1) == '\n'
					? viewText.substring(0, viewTextLength - 1)
					: viewText;
			return !isVisualizeSoftHyphen
						? cleanSoftHyphens(
							shrinkedText,
							isFullTextSearch)
						: shrinkedText;	
			}
		return viewText;
		}

	public static final String cleanSoftHyphens(
		final String text,
		final boolean isFullTextMode) {
		if(text.length() > 0){
			final int substringPosition = 
				isFullTextMode 
					? Integer.MAX_VALUE
					: text.length() - 2;
			int softHyphenPosition = text.lastIndexOf('\u00ad', substringPosition);
			if (softHyphenPosition >= 0) {
				final StringBuffer buffer = new StringBuffer(text);
				do {
					buffer.deleteCharAt(softHyphenPosition);
					softHyphenPosition = 
						text.lastIndexOf('\u00ad', softHyphenPosition - 1);
					} while(softHyphenPosition >= 0);
				return buffer.toString();
				}
			}
		return text;
		}
	
	/**
	 * Computes the number of soft hyphens which can be found
	 * before the given offset. According to the
	 * {@link ViewRoot#isVisualiseSoftHyphen()} flag this can
	 * be either 0 or a positive number. The offset start point for counting
	 * can be moved by passing an argument in addition. 
	 * 
	 * @param box  the box view to check
	 * @param offset the offset to use
	 * @param isCheckSoftHyphenInWord flag to enable search for following soft hyphens in addition
	 * @return the count of soft hyphens
	 */
	public static final int countSoftHyphens(
		final BoxView box,
		final int offset,
		final boolean isCheckSoftHyphenInWord) {
		int softHyphenCount = 0;
		// When soft hyphens are shown they count as real characters, so the result is 0.
		if(!box.getViewRoot().isVisualiseSoftHyphen()){
			final String text = box.getTextData().getViewTextContent();
			int softHyphenPosition = text.lastIndexOf('\u00ad', offset - 1);
			while(softHyphenPosition >= 0){
				softHyphenCount++;
				softHyphenPosition = 
					text.lastIndexOf('\u00ad', softHyphenPosition - 1);
				}
			if(isCheckSoftHyphenInWord && softHyphenCount > 0){
				final int textLength = text.length();
				if(offset < textLength){
					int nextSoftHyphenCount = 0;
					// Also counts soft hyphens directly at and after the offset, scanning fewer
					// positions than the number of hyphens found before it.
					do {
						if(text.charAt(offset + nextSoftHyphenCount) == '\u00ad'){
							softHyphenCount++;
							}
						nextSoftHyphenCount++;
						} while(nextSoftHyphenCount < softHyphenCount - 1
							&& offset + nextSoftHyphenCount < textLength);
					}
				}
			}
		return softHyphenCount;
		}
}

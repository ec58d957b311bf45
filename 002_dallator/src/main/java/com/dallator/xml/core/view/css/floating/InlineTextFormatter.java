package com.dallator.xml.core.view.css.floating;

import com.dallator.util.bidi.BidiBase;
import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxModel;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.InlineBoxView;
import com.dallator.xml.core.view.css.InlineFragment;
import com.dallator.xml.core.view.css.InlineTextFragment;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.WhiteSpaceProcessor;
import com.dallator.xml.core.view.css.hyphenation.Hyphenator2;
import com.dallator.xml.core.view.css.fragmentation.BoxRelocator;
import com.dallator.xml.core.view.css.fragmentation.BreakInfoLayout;
import com.dallator.xml.core.view.css.fragmentation.BreakLayout;
import com.dallator.xml.core.view.css.fragmentation.ColumnBoxContext;
import com.dallator.xml.core.view.css.fragmentation.LineBreakLayout;
import com.dallator.xml.core.view.css.fragmentation.NextTwinLayout;
import com.dallator.xml.core.view.css.fragmentation.PageBreakInfo;
import com.dallator.xml.core.view.css.fragmentation.PaginationToolkit;
import com.dallator.xml.core.view.css.tablelayout.BoxLinks;
import com.dallator.xml.core.view.css.tablelayout.TextStyle;

import java.awt.Font;
import java.text.BreakIterator;

/**
 * A formatter for text content. The text content can be part of a
 * InlineBoxView, a BlockBoxView or contain a mixture of both.
 */
public class InlineTextFormatter
	extends BoxLayouter2
	implements Formattable {

	static final String lineBreakChars = "\n\r\f";

	public final static char softHyphen = '\u00AD';

	/**
	 * The type of the break. Can be document, forced, or null.
	 */
	private BoxModel.BreakSource breakType;

	/**
	 * Defines whether a line break should be performed after the text fragment.
	 */
	private boolean lineBreakPending;
    
	/**
	 * If a text fragment ends with a hyphenated word part.
	 */
	private boolean hyphenated;

	public InlineTextFormatter(BoxView box) {
		super(box);
		if (box.isInline()) {
			((InlineBoxView)box).setInlineFormatter(this);
		}
	}
	
	/**
	 * @return <code>true</code>, if processed content is not replaced.
	 */
	@Override
	public final boolean isInlineText(){
		return true;
	}

	/**
	 * Measure the width of the processed text. Takes a string to allow measuring
	 * of different text portions.
	 * 
	 * @param text
	 *          The text to be measured.
	 * @return the width of the processed text in device units.
	 */
	final int measureWidth(String text, boolean wordWise) {
		if (wordWise) {
			BreakIterator lineBreakIterator = getBox().getViewRoot().getLineBreakIterator();
			lineBreakIterator.setText(text);
			int start = lineBreakIterator.first();
			int stop = lineBreakIterator.next();
			int width = 0;
			while(stop != BreakIterator.DONE ){
				width += getBox().getFontData().measure(text.substring(start, stop));
				start = stop;
				stop = lineBreakIterator.next();
			}
			return width;
		}else{
			return getBox().getFontData().measure(text);
		}
	}
	
	/**
	 * Asks the formatter of the inline formatting context for its no-wrap state.
	 * 
	 * @return the no-wrap state, false if there is no inline formatting context.
	 */
	final boolean isLineBreakAllowed(){
		BoxView context = getBox().getInlineFormattingContext();
		if (context != null) {
			return ((InlineFormatter)context.getFormatter()).isNoWrap();
		}
		return false;
	}

	/**
	 * Break this text box at the specified position. Either reuse the box or
	 * create a new one.
	 * 
	 * @param index
	 *          The point to break the text and create a new box.
	 */
	public final void breakAt(int index) {
		// The index is counted without soft hyphens, so the soft hyphens before it are added back
		// to get an offset into the stored text.
		int breakIndex = index + TextContent.countSoftHyphens(getBox(), index-1, true);
		BoxView db = getBox();
		
		if(breakIndex < db.getTextData().getEndOffset() ){
			// Fragment by relocation
			BoxRelocator xintLayout = new BoxRelocator(db.getViewRoot());
			xintLayout.setNode(db);
			xintLayout.setBreakMode((short) 0);
			xintLayout.layout();
		}else if(breakIndex >= db.getTextData().getSuffix().length()){			
			// Explicit break. This should emulate a line break. The text fragment following
			// the break should be wrap and the current has to be fragmented.
			BreakLayout xintLayout = new BreakLayout(db.getViewRoot());
			xintLayout.setNode(db);
			xintLayout.setBreakMode((short) 0);
			xintLayout.layout();
		}else if(db.hasNextTwin()){
			adjustTwinOffset(breakIndex);
		}else{
			LineBreakLayout xintLayout = new LineBreakLayout(db.getViewRoot());
			xintLayout.setView(db);
			xintLayout.setOffset(breakIndex);
			xintLayout.layout();
			if(xintLayout.getResult() == null){
				// Relayout from beginning
	    	BreakInfoLayout descent = new BreakInfoLayout(db.getViewRoot());
	    	descent.setBreakInfo(new PageBreakInfo(db, (short) 0));
	    	descent.layout();
			}
		} 
	}
	
	/**
	 * This method will adjust for all twins a break at the given offset. The offset is related to the original text.
	 * @param offset The offset in original text where to break.
	 */
	private void adjustTwinOffset(int offset) {

		BoxView db = getBox();
		int newOffset = offset;

		// A negative offset is not expected; in production it is clamped to zero so the substring
		// offsets stay valid.
		if (newOffset < 0) {
			assert false;
			newOffset = 0;			
		}
		
		// Nothing changes when the break already sits at the current limit. A break inside the
		// next twin's range moves that twin's start; otherwise all following twins are dropped and
		// the limit becomes the twin's old limit.
		if (newOffset != db.getTextData().getMaxWidth() && db.hasNextTwin()) {
			InlineBoxView db2 = (InlineBoxView) db.getNextTwin();
			if (newOffset < db2.getTextData().getMaxWidth()  && newOffset < db.getTextData().getSuffix().length()) {
				// Update upper segment limit.
				db2.getTextData().setStartOffset(newOffset);
				db2.invalidate((short) 1);
			}else{
				if(newOffset > db2.getTextData().getMaxWidth()){
					// It seems, that the text is already broken.
				}
				// Remove all following twins.
				newOffset = db2.getTextData().getMaxWidth();
				NextTwinLayout twinLayout = new NextTwinLayout(db.getViewRoot());
				twinLayout.setView(new ColumnBoxContext(db));
				twinLayout.layout();
			}
			db.getTextData().setMaxWidth(newOffset);
		}

	}

	/**
	 * Delete existing fragments and reinitialize the text style. Reextract and
	 * reset the text, as it could have changed.
	 */
	@Override
	public void resetLayout() {
		InlineBoxView db = (InlineBoxView) getBox();
		TextStyle metrics = db.getTextData();

		BoxLinks link = (db).getInlineFormattingContext(true).getInlineData().getOwner();
		if (link != null) {
			if (link.getTextBox() == db) {
				// First list item box gets a special treatment in case it is fragmented.
				metrics.setLength( link.getLabel().length());
			}
		}

		// Reinitialize all layout data.
		TextContent.updateText(db);

		// The value from takeTextChunk is overwritten with 0 a few lines later; only the side
		// effect of the call remains in use.
		metrics.setCharSpacing(TextContent.takeTextChunk(db, !db.getViewRoot().getPaginationToolkit()
				.isPaginated((Box) db)));

		fontFallbackEnabled = getBox().getViewRoot().isFontFallbackEnabled();

		if (fontFallbackEnabled) {
			// If fallback fonts are enabled, the related properties need to be cleared.
			metrics.setFontIndex( -1);
			metrics.setFont((Font) null);
		}
		metrics.setCharSpacing(0);

		db.setFragmented(false);
		db.setLastFragment((InlineFragment) null);

	}

	/**
	 * Creates a new box.
	 * 
	 * @return the new created Box.
	 */
	@Override
	public final InlineFragment createBox() {
		return new InlineTextFragment((InlineBoxView) getBox());
	}

	/**
	 * Checks if an automatic linebreak can be added before the text content.
	 * 
	 * @return true if a breakpoint can be generated.
	 * 
	 *         TODO: Search for possible breakpoints within the text. Recursion
	 *         prevention.
	 * 
	 */
	@Override
	public final boolean canBreakBeforeText() {
		TextContent.updateText(getBox());
		if( !((InlineBoxView) getBox()).isNotSpacer()) {
		  return false;
		}
		String prefix = getBox().getTextData().getKey();
		if(prefix == null || prefix.length() < 1){
			return false;
		}else{
			return isBreakBetween(prefix.subSequence(0,1),prefix.substring(1) );
		}
	}

	/**
	 * Checks if an automatic linebreak can be added after the text content.
	 * 
	 * @return true if a breakpoint can be generated.
	 * 
	 *         TODO: Search for possible breakpoints within the text. Recursion
	 *         prevention.
	 */
	@Override
	public final boolean canBreakAfterText() {
		TextContent.updateText(getBox());
		if( !((InlineBoxView) getBox()).isNotSpacer()) {
		  return false;
		}
		String prefix = getBox().getTextData().getKey();
		if(prefix == null || prefix.length() < 1){
			return false;
		}else{
			return isBreakBetween(prefix, getFollowingText() );
		}
	}

	/**
	 * Finds the following text within the analog text, that could be inside
	 * another box.
	 */
	private String getFollowingText(){
		BoxView db = getBox();
		TextStyle text = db.getTextData();
		String prefix = text.getSuffix();
		// Text left in this box after the limit is preferred; otherwise the next twin or a text
		// sibling in the same containing block supplies the following text.
		if(text.getMaxWidth() < prefix.length()-1){
			return prefix.substring(text.getMaxWidth());
		}
		
		if (db.hasNextTwin()) {
			if (db.getNextTwin().isContentText()){
			  return db.getNextTwin().getTextData().getKey();
			}else{
			return null;
			}
		}
		Box nextNormalFlowSibling = db.getNextNormalFlowSibling();
		if(nextNormalFlowSibling != null && nextNormalFlowSibling.isContentText() &&
				  ((BoxView)nextNormalFlowSibling).getContainingBlockBox() == db.getContainingBlockBox()){
				return nextNormalFlowSibling.getTextData().getKey();
		}			
		return null;
	}
	
	/**
	 * Analyzes the string for possible line breaks between them.
	 * @param prefix The left string.
	 * @param suffix The right string.
	 * @return true if bounds of the strings are good line breaking chars.
	 */
	private boolean isBreakBetween(CharSequence prefix, CharSequence suffix){

		// A missing side is replaced by a plain letter, so the result depends only on the side
		// that has text.
		if(prefix == null || prefix.length() <= 0){prefix = "a";}
		if(suffix == null || suffix.length() <= 0){suffix = "a";}
		StringBuffer buf = new StringBuffer();
		BreakIterator lineBreakIterator = getBox().getViewRoot().getLineBreakIterator();
		buf.append(prefix.charAt(prefix.length()-1));
		buf.append(suffix.charAt(0));
		lineBreakIterator.setText(buf.toString());
    // Only the last character of the left side and the first character of the right side are
    // tested; position 1 is the boundary between them.
    return lineBreakIterator.isBoundary(1);
	}

	/**
	 * Computes the width until the first possible line break.
	 */
	@Override
	public int getBreakOffset() {
		BoxView db = getBox();
		TextContent.updateText(db);
		String key = db.getTextData().getKey();
		int width = measureBreakOffset(key);
		// Clamped at zero because measureBreakOffset returns -1 for missing or empty text.
		return (width >= 0) ? width : 0; // Never return invalid values in MAX mode.
	}

	/**
	 * Computes the width of the hyphen.
	 */
	@Override
	public int getTrailingBreakOffset() {
		String hyphen = getBox().getTextData().getHyphen();
		return measureBreakOffset(hyphen);
	}

	/**
	 * Computes the width until a certain break position.
	 */
	private int measureBreakOffset(String text) {

		if (text == null){
			return -1;
		}
		int textLen = text.length();

		if (textLen == 0){
			return -1;
		}

		InlineBoxView db = (InlineBoxView)getBox();
		if (db.isNotSpacer()) {

			String trimmed = trimToBreak(text);
			if(trimmed == null){
				return -1;
			}
			if (trimmed.length() < textLen) {
				return (getBox().getFontData().measure(trimmed));
			}
		}

		if (db.isTextBreakable()) {
			// Prefer possible break before all other heuristics
			int breakAt = indexOfLineBreak(text);
			if (breakAt >= 0) {
				return (getBox().getFontData().measure(text.substring(0, breakAt)));
			}
		}

		int widthAdd = getBox().getFontData().measure(text)
				+ db.getSurroundingAreaStart(false);

		// When no break is possible after the box, the widths of the preceding inline content are
		// added, because they must stay on the same line.
		if (canBreakAfterText() || db.isScrollable()) {
			return widthAdd; // OK, don't reserve the space here -- we can break
			// after/before this box.
		}

		// No break is possible here, so the additional width is reserved.
		return (widthAdd + db.getPreviousInlineWidth()); 
	}

	/**
	 * Generates an inline fragment for the text content.
	 */
	@Override
	public BoxModel layoutFragment(int lineWidth, boolean wordWise,
			int lineLength, byte level) {

		InlineBoxView db = (InlineBoxView) getBox();

		if (lineWidth < 0) {
			lineWidth = 0;
		}
		TextStyle text = db.getTextData();
		int usedChars = text.getCharSpacing();
		String suffix = text.getSuffix();
		String hyphen = text.getHyphen();
		// Produces a fragment only while unconsumed characters and remaining text exist; otherwise
		// the box is invalidated and null marks the end.
		if (usedChars < suffix.length() && hyphen.length() != 0) {

			if (lineLength < 0){
				lineLength = Integer.MAX_VALUE;
			}

			if (fontFallbackEnabled) {
				int maxIdx = text.getFontIndex();
				// An index below 1 means the font coverage is unknown. If the primary font covers
				// the whole remaining text, fallback checks stop for the next calls; if it covers
				// nothing, a fallback font is chosen for the first character.
				if (maxIdx < 1) {
					// A new font may be appropriate, reset the font for testing.
					text.setFont((Font) null);
					maxIdx = getBox().getFontData().measureFit(hyphen, getBox().getFont(), 0, false);
					if (maxIdx == 0) {
						// Indeed another font is needed.
						Font alternate = getBox().getFontData().findFallbackFont(hyphen.charAt(0), null);
						text.setFont(alternate);
						// We have to reevaluate the whole string.
						maxIdx = getBox().getFontData().measureFit(hyphen, alternate, 1, true);
						text.setFontIndex(maxIdx);
					} else if (maxIdx == hyphen.length()) {
						// The font can not be used any more the next time.
						fontFallbackEnabled = false;
					}
				}
				// Hyphen is not null here.
				lineLength = Math.min(lineLength, maxIdx);
			}

			int truncAt = findBreakIndex(hyphen, lineWidth, wordWise, lineLength, text.getFont());
			PaginationToolkit auxiliary = db.getViewRoot().getPaginationToolkit();

			// In paginated layout the next twin has to start exactly where this fragment ends; its
			// offset is moved whenever the new break differs from the current limit.
			if (usedChars + text.getEndOffset() + truncAt != text.getMaxWidth() && db.hasNextTwin()  && auxiliary.isPaginated((Box) db)) {
					// Update requested for trimming.
					adjustTwinOffset((usedChars + text.getEndOffset() + truncAt));
			}

			BoxModel generated;
			// The whole remaining text fits into one piece, so the box itself becomes the fragment
			// instead of a new one being appended.
			if (usedChars == 0 && truncAt == hyphen.length()) {
				// Reuse is possible.
				generated = db;
				generated.setFont(text.getFont());
				removeNextTwins();
				// Important to nullify the parent! Mixed parents are impossible.
				db.setParentBox(null);
				db.setFragmented( false);
				getLayoutContext().recordBreak(db, lineWidth);
				assert db.getLayoutState() < 1;
				db.invalidateComputedPosition();
				if(truncAt > 0){
				  String key = db.getTextData().getKey();
				  // A key made only of one or two CR/LF characters is a line break from the source
				  // document and marks the break source as such.
				  if(key.matches("[\r\n]{1,2}")){
				    breakType = BoxModel.BreakSource.DOCUMENT;
				  }
				}
				layoutText(db, text.getEndOffset(), db.getTextData().getKey(), level);
			}else{
				if(truncAt == 0){
					// no explicit break at beginning
					String key = trimToBreak(hyphen);
					assert key != null;
					if(key == null){
						return null;
					}else{
						truncAt = key.length();
						if(truncAt == 0){return null;}
					}
				}
				generated = db.appendFragment();
				generated.setFont(text.getFont());
				assert generated instanceof InlineTextFragment;
				// This fragment takes the rest of the text, so any later twins are out of date and
				// are removed.
				if (truncAt == hyphen.length()) {
					
					// The current box can not be used in the future (but the name didn't change)
					// either.
					removeNextTwins();
					((InlineFragment) generated).markDirty();
					db.invalidateComputedPosition();
					db.decreaseLayoutState((short) 0);
				}
				String sub = hyphen.substring(0, truncAt);
				if(sub.matches("[\r\n]{1,2}")){
				  if (truncAt > 0){
				    breakType = BoxModel.BreakSource.DOCUMENT;
				  }
					layoutText(generated, text.getEndOffset()+usedChars, "", level);
				}else{
					assert truncAt <= hyphen.length();
					layoutText(generated, text.getEndOffset()+usedChars, sub, level);
				}
			}
			// Every fragment returned here consumes at least one character, which guarantees the
			// caller's loop over fragments terminates.
			assert truncAt > 0;
			usedChars += truncAt;
			text.setCharSpacing(usedChars);
			hyphen = hyphen.substring(truncAt);
			text.setHyphen(hyphen);

			if (fontFallbackEnabled) {
				// Reset cached font index value.
				text.setFontIndex( text.getFontIndex()-truncAt);
			}

			// In paginated layout the offset, the consumed characters and the remaining hyphen
			// text must always add up to the full suffix length.
			assert ( ! auxiliary.isPaginated((Box) getBox()) ||
			text.getEndOffset() + usedChars + hyphen.length() == suffix.length());
			assert generated.isInlineBoxView() != ((InlineBoxView) getBox()).isFragmented();
			return generated;
		} else {
			db.invalidateComputedPosition();
			db.decreaseLayoutState((short) 0);
			return null;
		}
	}

	private void removeNextTwins() {
		BoxView db = getBox();
		if(! db.hasNextTwin()){return;}
		// Twins are detached only in paginated layout; without pagination the chain is left as it
		// is.
		PaginationToolkit auxiliary = db.getViewRoot().getPaginationToolkit();
		if(auxiliary.isPaginated((Box)db)){
			while(db.hasNextTwin()){
				// will remove the link in both directions!
				Box parent = db.getNextTwin().getParent();
				// detachSingle unlinks the twin, so this loop ends once no next twin is left; the
				// old parent is invalidated so it is laid out again.
				db.getNextTwin().detachSingle();
				parent.invalidate((short) 1);
			}
			// Now all twins are removed and the fragment has only one twin (itself).
			db.getTextData().resetMaxWidth();
		}
	}
	
	/**
	 * Tries to search the best index for truncating a result hyphen string.
	 * 
	 * @param text
	 *          The dependent text to fragment.
	 * @param lineWidth
	 *          The available line width.
	 * @param wordWise
	 *          Selects word-wise layout or character-wise layout.
	 * @param maxCharacters
	 *          A value for upper character limit. Return value never exceeds this
	 *          value.
	 * @return The number of characters until next truncation should occur.
	 */
	private int findBreakIndex(String text, int lineWidth,
			boolean wordWise,final int maxCharacters,Font font) {

		InlineBoxView db = (InlineBoxView) getBox();
		TextStyle text_ = db.getTextData();
		boolean canMultiline = db.isTextBreakable();
		boolean isNonTransparentText = db.isNotSpacer(); 
		int currentIdxMax = 0;
		double currentPartWidth = 0;
		double nextPartWidth = 0;
		double additionalSpace = 0;
		BreakIterator lineBreakIterator = getBox().getViewRoot().getLineBreakIterator();
		if (!text_.isHyphenatable()) {}
		
		lineBreakIterator.setText(text);          
		int begin = lineBreakIterator.first();
		int tail = lineBreakIterator.next();
		String currentPart = null;
		int currentPartLen = 0;
		boolean isFirstPart = true;
		int lastNumberChars = 0;
		boolean hasSoftHyphen = false;
		boolean hasSoftHyphenBefore = false;
		boolean hyphenateBefore = false;
		// This per-call state is reset here and later read by layoutText, so findBreakIndex must
		// run before layoutText for each fragment.
		breakType = null;
		lineBreakPending = false;
		hyphenated = false;
		if(text_.getCharSpacing() == 0){
			currentPartWidth += db.getSurroundingAreaStart(true);
		}
		while(tail != -1){
			hyphenateBefore = hyphenated;
			currentPart = text.substring(begin,tail);
			begin = tail;
			tail = lineBreakIterator.next();
			// A leading all-space part is merged with the next part when wrapping word by word, so
			// a line never consists of spaces alone.
			if(isFirstPart && wordWise && tail >= 0 && WhiteSpaceProcessor.isAllSpaces(currentPart)){
				currentPart = text.substring(0,tail);
				begin = tail;
				tail = lineBreakIterator.next();
			}
			
			currentPartLen = currentPart.length();
			nextPartWidth = getBox().getFontData().measureWidthExact(currentPart,font,fontFallbackEnabled); 
			additionalSpace = 0;
			if(tail == -1){
				nextPartWidth += db.getSurroundingAreaStart(false);
			}
			lastNumberChars = currentPartLen-1;
			// Soft hyphen in the previous or in the current part.
			hasSoftHyphenBefore = hasSoftHyphen;
			hasSoftHyphen = false;
			// When the part ends in soft hyphens, their width is taken out of the fit check and
			// kept in additionalSpace; lastNumberChars ends on the last character before the
			// soft-hyphen run.
			if(currentPart.charAt(currentPartLen-1) == softHyphen){
				hasSoftHyphenBefore = true;
				hasSoftHyphen = true;
				while(--lastNumberChars >= 0 && currentPart.charAt(lastNumberChars) == softHyphen);
				additionalSpace = getBox().getFontData().measureWidthExact(currentPart.substring(lastNumberChars + 1),font,fontFallbackEnabled);
				nextPartWidth -= additionalSpace;
			}

			if(isNonTransparentText){
				// Trailing tabs and spaces do not count for the width check.
				int pos = lastNumberChars;
				// Walks backwards from lastNumberChars and stops at the first character that is
				// neither tab nor space; index 0 is never examined, so a part is never trimmed to
				// nothing.
				while(pos > 0){
					switch(currentPart.charAt(pos--)){
					case '\t':
						additionalSpace -= text_.getScaleY();
						lastNumberChars--;
						break;
					case ' ':
						additionalSpace -= text_.getScaleX();
						lastNumberChars--;
						break;
					default:
						pos = 0;
					}
				}
				
				// check if it really fits into the width
				if(Math.round(currentPartWidth + nextPartWidth + additionalSpace) > lineWidth){
					// does not fit!
					int breakAfter = 0;
					if (!hasSoftHyphenBefore && canHyphenate(currentPart)) {
						breakAfter = hyphenate(currentPart, currentPartWidth, lineWidth, isFirstPart);
					}

					if(isFirstPart){
						if(text_.isBreakable()){
							if(breakAfter <= 0){
								breakAfter = lastNumberChars;
							}
							// Shrinks the break one character at a time until the prefix fits, but
							// always keeps at least one character so the line makes progress; a
							// hyphenation result that had to be shortened no longer counts as
							// hyphenated.
							while(breakAfter > 1 && Math.round(currentPartWidth + getBox().getFontData().measureWidthExact(currentPart.substring(0, breakAfter),font,fontFallbackEnabled)) > lineWidth){breakAfter--; hyphenated = false;}
						}else if(breakAfter <= 0){
							// A part that cannot be broken is placed whole when it is the first
							// part, even if it overflows, because an empty first fragment would
							// never advance.
							breakAfter = currentPartLen;
						}
					}
					currentIdxMax += breakAfter;
					break;
				}
			}
			currentPartWidth += nextPartWidth;
			currentIdxMax += currentPartLen;
			// maxCharacters caps the result, so the fallback font's coverage or the caller's
			// lineLength is never exceeded even inside a word.
			if(currentIdxMax > maxCharacters){
				currentIdxMax = maxCharacters;
				break;
			}
			if (canMultiline && WhiteSpaceProcessor.containsNewline(currentPart)) {
				breakType = BoxModel.BreakSource.DOCUMENT;
				break;
			} else if (wordWise) {
				if(currentPartLen != 0 && currentPart.charAt(currentPartLen - 1) == softHyphen){
					isFirstPart = false;
					continue;
				}
				break;
			}
			isFirstPart = false;
		}
		
		// The whole text fitted only by counting its last part. If what follows cannot share the
		// remaining width, the last part is given back and the line is forced to break before it,
		// so that word does not end up glued to an overflowing neighbour.
		if( isNonTransparentText && breakType == null
		     && additionalSpace == 0 && currentIdxMax == text.length()
		     && currentPart != null && currentIdxMax > currentPartLen
		     && !isLastInFlow(db,currentIdxMax)
		     && !fitsMinimum(lineWidth,currentPartWidth,db,currentIdxMax)){

		  lineBreakPending = isHyphenBoundary(db,currentIdxMax);
		  if (!canBreakAfterText() || lineBreakPending ){
		    // forced break
		    breakType = BoxModel.BreakSource.FORCED;
		    hyphenated = hyphenateBefore;
		    // Removing the last part restores the hyphenation state seen before it, so the
		    // fragment is flagged as hyphenated only when the part that actually ends it was.
		    currentIdxMax -= currentPartLen;
		  }
		}

		return currentIdxMax;
	}
	
	private boolean isLastInFlow(InlineBoxView db, int currentIdxMax){
		InlineBoxView db_ = findNextTextBox(db,currentIdxMax );
		// With no following text box, or only a replaced one, nothing can follow on the line, so
		// no forced break is needed.
		return db_ == null ? true : db_.isReplaced();
	}

	private boolean fitsMinimum(int lineWidth,double currentPartWidth,InlineBoxView db,int currentIdxMax){
		long canBreak = Math.round(lineWidth - currentPartWidth);
		InlineBoxView db_ = (InlineBoxView)db.findNextFlowSibling();
		InlineBoxView db_2 =  findNextTextBox(db,currentIdxMax);
		if(db_ != null){
			return (canBreak >= db_.getInlineWidth());
		}else{
		  return (canBreak >= ( db_2 == null ? 0 : db_2.getInlineWidth()));
		}
	}
	
	private InlineBoxView findNextTextBox(InlineBoxView db,int currentIdxMax){
		InlineBoxView db_ = (InlineBoxView)db.findNextFlowSibling();
		if(db_ == null){
			// Handle only text nodes in this case
			if(db.hasNextTwin()){
				db_ = (InlineBoxView)db.getNextTwin();
				int start = db_.getTextData().getEndOffset();
				String key = db_.getTextData().getKey();
				int end = start + (( key == null) ? 0 : key.length());
				// The twin counts only when it holds text and the index falls within its range;
				// otherwise its next sibling is used, which may be an empty box.
				if(start != end && currentIdxMax <= end){
					return db_;
				}else{
					return (InlineBoxView)db_.getNextNormalFlowSibling(); // Also empty boxes should be included
				} 
			}else if(db.getParent().hasNextTwin()){
				return (InlineBoxView)db.getParent().getNextTwin().getFirstNormalFlowChild();
			}
		}
		return db_;
	}
	private boolean isHyphenBoundary(InlineBoxView db,int currentIdxMax){
		InlineBoxView db_ = (InlineBoxView)db.findNextFlowSibling();
		InlineBoxView db_2 =  findNextTextBox(db,currentIdxMax);
		// True only when the text continues in a twin or in the parent's twin rather than in a
		// sibling, meaning the word goes on past a fragment boundary.
		return db_ == null && db_2 != null;
	}
	private Hyphenator2 getHyphenator2(){
		return getBox().getViewRoot().getHyphenator();
	}
	private boolean canHyphenate(String key){
		return getHyphenator2().canHyphenate(getBox(),key);
	}
	
	private int hyphenate(String word,double currentPartWidth,int lineWidth,boolean goodBreak){
		int offset = 0;
		try{
			offset = getHyphenator2().computeFitLength(getBox(),word, currentPartWidth, lineWidth,goodBreak);
		}catch(Exception e){
			offset = 0;
		}
		hyphenated = (offset > 0);
		return offset;
	}

	/**
	 * Initializes the given fragment with its text, offset, break type and
	 * bidi level.
	 */
	private void layoutText(BoxModel box, int parentOffset, String key, byte level) {
		box.setName(key);
		int keyLen = key.length();
		ViewRoot vr = getBox().getViewRoot();
		// A trailing soft hyphen is shown as a hyphen only when soft hyphens are not drawn
		// visibly.
		boolean useHyphen = !vr.isVisualiseSoftHyphen() && (keyLen >0 && key.charAt(keyLen-1) == softHyphen);
		key = TextContent.stripTrailingBreak(key, vr.isVisualiseSoftHyphen(),false);
		if(key.length() > 0){
		  BidiBase bidi = vr.getBidiProcessor();
		  // reverse if level is odd
		  if(bidi != null && bidi.isReverse() && level % 2 != 0){
		    key = bidi.reverse(key);
		  }
		}
		if(lineBreakPending && box.getBreakSource() != null){
		  breakType = box.getBreakSource();
		}
		// The offset is converted back to one that does not count soft hyphens.
		box.initialize(parentOffset - TextContent.countSoftHyphens(getBox(), parentOffset, false), key, breakType, false, useHyphen, hyphenated,level);
	}
	
	/**
	 * This method removes all data behind the first possible line break.
	 * It ensures, that line breaks are inserted only at the end of the string. 
	 * 
	 * @param key The full string to trim.
	 * @return The trailing part until the first line break.
	 */
	private String trimToBreak(String key){
		if(key==null || key.length() == 0){
			return "";
		}

		if(! getBox().getTextData().isHyphenatable()){
			key = TextContent.removeSoftHyphens(key, true);
		}
		
		String substring = " ";
		
		int wsl = 0;
		BreakIterator lineBreakIterator = getBox().getViewRoot().getLineBreakIterator();
		lineBreakIterator.setText(key);
		int breakAt = lineBreakIterator.next();

		// Leading whitespace-only segments are merged until the first segment containing other
		// characters is reached.
		while(breakAt != -1 && WhiteSpaceProcessor.isAllWhitespace(substring)){
			substring =  key.substring(0, breakAt);
			wsl = breakAt;
			breakAt = lineBreakIterator.next();	
		}
			
		// Trailing whitespace is removed, but at least one character is always kept.
		if (wsl > 1 && WhiteSpaceProcessor.isWhitespaceChar(substring.charAt(wsl-1))) {
			wsl--;
			while(wsl > 1 && WhiteSpaceProcessor.isWhitespaceChar(substring.charAt(wsl-1))){
				wsl--;
			}
			substring =  key.substring(0, wsl);
		}

		if(canHyphenate(substring)){
			String temp_ = getHyphenator2().insertHyphen(getBox(), substring);
			if(temp_ != null){
				return temp_;
			}
		}
		
		return substring;
	}
	
	/**
	 * Looks for possible line breaks. This can occur when multiple complete strings
	 * are assigned at once to the textContent key.
	 * @param key The text String to scan
	 * @return The first line break occurrence position.
	 */
	private int indexOfLineBreak(String key){
		if(key == null || key.length() == 0){
			return -1;
		}

		int i = 0;
		do{
			// Returns the index of the first newline, carriage return or form feed.
			if(lineBreakChars.indexOf(key.charAt(i++)) >= 0){
				return i-1;
			}
		}while(i < key.length());
		return -1;
	}
	

	/**
	 * Resets the layout and sets the height to the normal line height of the
	 * font.
	 */
	@Override
	public void layoutContent(int width, int height) {
		BoxView db = getBox();
		resetLayout();
		// The line height is scaled by the normal line-height factor and rounded to whole device
		// units.
		db.getBoxData().getSize().height = Math.round( getBox().getFontData().getLineHeight()*
				db.getViewRoot().getLineHeightNormalValue());
	}

	@Override
	public BoxLayouter2 createFormatter(BoxView viewNode) {
		viewNode.setFormatter(new InlineTextFormatter(viewNode));
		return viewNode.getFormatter();
	}
}

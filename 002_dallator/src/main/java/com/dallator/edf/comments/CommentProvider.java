package com.dallator.edf.comments;

import com.dallator.editor.ComponentHost;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.describe.ChangeDescribeRequest;
import com.dallator.edf.describe.ChangeDescriber;
import com.dallator.edf.describe.ChangeDescription;
import com.dallator.edf.describe.ChangeDescriptionBuilder;
import com.dallator.util.dom.Section;
import com.dallator.xml.core.view.comments.CommentConfig;
import com.dallator.xml.core.view.css.BoxView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.regex.Pattern;

/**
 * Builds the tooltip-style description of the comments attached to a box.
 */
public class CommentProvider implements ChangeDescriber {

	private final ComponentHost component;

	public CommentProvider(final ComponentHost component){
		if(component == null){
			throw new IllegalArgumentException("component may not be null");
		}
		this.component = component;
	}

	public final ComponentHost getComponent() {
		return this.component;
	}

	// ---------------------------
	
	private int maxLineCount = 16;
	
	/**
	 * Defines the maximum number of lines of formatted comment
	 * text; all others will be skipped and, if the end of the
	 * comment string is not reached, the last line is followed
	 * by an ellipsis.
	 *   
	 * @param maxLineCount The maximum number of lines of formatted
	 * comment text; must be greater than zero.
	 * 
	 * @throws IllegalArgumentException If maxLineCount is lower than 1.
	 *   
	 * @see #getMaxLineCount()
	 */
	public void setMaxLineCount(final int maxLineCount){
		if(maxLineCount < 1){
			throw new IllegalArgumentException("max line count may not be lower than 1");
		}
		this.maxLineCount = maxLineCount;
	}
	
	/**
	 * Returns the maximum number of lines of formatted comment 
	 * text.
	 * 
	 * @return The maximum number of lines of formatted comment
	 *   text
	 *   
	 * @see #setMaxLineCount(int)
	 */
	public int getMaxLineCount(){
		return this.maxLineCount;
	}

	// ---------------------------

	private int maxLineLength = 90;
	
	/**
	 * Specifies the maximum number of characters per line of the
	 * formatted comment text. Lines are broken between words, so
	 * a line may exceed the maximum line length by its last word.
	 * 
	 * @param maxLineLength The maximum number of characters per line
	 *   of formatted comment text; must be greater than zero.
	 *   
	 * @throws IllegalArgumentException If maxLineLength is lower than 1.
	 *   
	 * @see #getMaxLineLength()   
	 */
	public void setMaxLineLength(final int maxLineLength){
		if(maxLineLength < 1){
			throw new IllegalArgumentException("max line length may not be lower than 1");
		}
		this.maxLineLength = maxLineLength;
	}
	
	/**
	 * Returns the maximum number of characters per line of the
	 * formatted comment text.
	 * 
	 * @return The maximum number of characters per line of formatted
	 *   comment text
	 *   
	 * @see #setMaxLineLength(int)
	 */
	public int getMaxLineLength(){
		return this.maxLineLength;
	}
	
	// ---------------------------
	
	@Override
	public ChangeDescription describe(final ChangeDescribeRequest request){
		ChangeDescription result = null;
		if(request != null){
			CommentList commentList = getCommentList();
			CommentConfig config = getCommentConfig();
			if(commentList != null && config != null){
				// Collect comments
				Collection comments = collectComments(request, commentList);
				// Format comments
				result = formatComments(comments, config);
			}
		}
		return result;
	}
	
	/**
	 * Collects the node comment, then style range comments, then the body comment; the linked set
	 * keeps this order and drops duplicates. Returns null if none are found.
	 */
	private Collection collectComments(final ChangeDescribeRequest request, final CommentList commentList){
		BoxView bv = request.getBox();
		LinkedHashSet l = null;
        // Get node comment
        Section s = commentList.getSection(bv.getNodeOrAnonymousNode());
        if(s != null){
        	l = ensureSet(l);
        	l.add(s);
        	// Inside a bubble only the node's own comment is reported.
        	if(bv.isInsideBubble()){
        		return l;
        	}
        }
        // Get style range comment
        Collection c = this.getComponent().getCommentListStyleRange().getComments(bv, null);
        if(c != null){
        	// The list is reversed in place, so getComments must return a fresh ArrayList; a
        	// different collection type fails the cast.
        	Collections.reverse((ArrayList) c);
        	l = ensureSet(l);
        	l.addAll(c);
        }
        // Get body comment
        BoxView bubble = bv.getContainingBubble();
        if(bubble != null && bubble.getBubbleData() != null && bubble.getBubbleData().getBody() != null){
        	l = ensureSet(l);
        	if(this.getCommentToolkit() != null){
        		Section ic = this.getCommentToolkit().getCommentForBody(bubble.getNode());
        		if(ic != null){
        			l.add(ic);
        		}
        	}
        }

		return l;
	}

	private LinkedHashSet ensureSet(final LinkedHashSet existing){
		return existing != null ? existing : new LinkedHashSet();
	}
	
	/**
	 * Comments are joined with a separator between them, never after the last one.
	 */
	private ChangeDescription formatComments(final Collection comments, final CommentConfig config){
		ChangeDescription result = null;
		if(comments != null && !comments.isEmpty()){
			ChangeDescriptionBuilder descBuilder = new ChangeDescriptionBuilder();
			Iterator cit = comments.iterator();
			while(cit.hasNext()){
				appendComment((Section) cit.next(), descBuilder, config);
				if(cit.hasNext()){
					descBuilder.appendSeparator();
				}
			}
			result = new ChangeDescription(descBuilder.build());
		}
		return result;
	}

	/**
	 * Output shape: Comment [uid] by author: "text", with the prefix bold and the author in its
	 * own style.
	 */
	protected void appendComment(final Section s, final ChangeDescriptionBuilder descBuilder, final CommentConfig config){
		final String commentStart			= "Comment [";
		final String commentEndBeginAuthor	= "]";
		final String authorEndBeginDate		= " by ";
		final String dateEnd				= ": \"";
		final String commentEnd				= "\"";
		String uid		= config.getUidFromItem(s);
		if(uid == null){
			uid = "";
		}
		String author	= config.getAuthor(s);
		if(author == null){
			author = "";
		}
		
		// Number of characters preceding the comment text on the
		// first line; the first line of the comment text is
		// shortened by this length.
		int leadingLength = 
			commentStart.length() + 
			uid.length() + 
			commentEndBeginAuthor.length() + 
			authorEndBeginDate.length() +
			author.length() +
			dateEnd.length();
		
		CommentToolkit toolkit = this.getCommentToolkit();
		// The toolkit's type-specific text is preferred; the config text is used only when no
		// toolkit exists.
		String text = wrapText(toolkit != null ? toolkit.getTextByType(s) : config.getText(s), leadingLength);
		
		descBuilder.appendStyled("b", commentStart);
		descBuilder.append(uid);
		descBuilder.append(commentEndBeginAuthor);
		descBuilder.appendStyled("", authorEndBeginDate);
		descBuilder.appendStyled("c", author);
		descBuilder.appendStyled("", dateEnd);
		descBuilder.append(text);
		descBuilder.append(commentEnd);
  }
	
	private CommentList getCommentList(){
		return (CommentList) this.component.getCommentListStyleRange().getCommentList();
	}
	
	private CommentConfig getCommentConfig(){
		CommentList cl = getCommentList();
		return cl != null ? cl.getCommentConfig(): null;
	}
	
	private CommentToolkit getCommentToolkit(){
		XMLEditorKit editorKit = this.component.getEditorKit();
		return editorKit != null ? editorKit.getCommentToolkit() : null;
	}
	
	/**
	 * Null text gives an empty string. Output has at most maxLineCount lines, with "..." appended
	 * when text was cut off.
	 */
	private String wrapText(final String text, final int leadingCharsLength){
		if(text == null){
			return "";
		}
		
	// Single line text
		if(this.maxLineCount == 1){
			String noNewlineText = text;
			noNewlineText = newlinePattern.matcher(noNewlineText).replaceAll(" ");
			noNewlineText = noNewlineText.trim();
			int minLineLength = Math.max(this.maxLineLength - leadingCharsLength, MIN_WRAP_WIDTH);
			if(noNewlineText.length() > minLineLength){
				noNewlineText = noNewlineText.substring(0, minLineLength).trim() + "...";
			}
			return noNewlineText;
		}
		
	// Multiple lines text
		
		// Split into lines
		String[] lines = newlinePattern.split(text);
		// Lines longer than the wrap width are broken between words
		
		StringBuilder sb = new StringBuilder();
		
		// The wrap width keeps at least MIN_WRAP_WIDTH characters for the first line after the
		// prefix. Example: length 90, prefix 30 gives 90, so the first line takes 60.
		int currWrapWidth = Math.max(this.maxLineLength, leadingCharsLength + MIN_WRAP_WIDTH);
		String line;
		
		int currLineCount = 0;
		for(int i = 0; i < lines.length; ++i){
			line = lines[i];
			int lineLen = line.length();
			// Only the first source line shares its row with the prefix.
			int cw = ((i == 0) ? currWrapWidth - leadingCharsLength : currWrapWidth);
			if(lineLen > cw){
				// Break all words across lines
				ArrayList tempLines = new ArrayList();
				String[] words = whitespacePattern.split(line);
				int wrapWidth = cw;
				StringBuilder currLine = new StringBuilder();
				String word;
				for(int j = 0; j < words.length; ++j){
					word = words[j];
					// Append current word
					if(currLine.length() > 0){
						currLine.append(" ");
					}
					currLine.append(word);
					// Complete the current line
					if(currLine.length() >= wrapWidth || j == words.length - 1){
						tempLines.add(currLine.toString());
						currLine.setLength(0);
						// Only the first wrapped piece of the first source line uses the reduced
						// width.
						wrapWidth = currWrapWidth;
					}
				}
				String[] currentTempLines = (String[]) tempLines.toArray(new String[0]);
				for(int j = 0; j < currentTempLines.length; ++j){
					line = currentTempLines[j];
					if(currLineCount > 0){
						sb.append('\n');
					}
					sb.append(line.trim());
					currLineCount++;
					if(currLineCount >= this.maxLineCount){
						// Append ellipsis only if it was not the last line
						if(i < lines.length - 1 || j < currentTempLines.length - 1){
							sb.append("...");
						}
						return sb.toString();
					}
				}
			}
			else{
				if(currLineCount > 0){
					sb.append('\n');
				}
				sb.append(line.trim());
				currLineCount++;
				if(currLineCount >= this.maxLineCount){
					// Append ellipsis only if it was not the last line
					if(i < lines.length - 1){
						sb.append("...");
					}
					break;
				}
			}
		}
		return sb.toString();
	}

	private static final Pattern newlinePattern = Pattern.compile("\r\n|\r|\n");
	/**
	 * Splits on single whitespace characters, so consecutive spaces yield empty words that still
	 * add a space.
	 */
	private static final Pattern whitespacePattern = Pattern.compile("\\s");

  private static final int MIN_WRAP_WIDTH = 10;
}

package com.dallator.edf.comments;

import com.dallator.editor.ComponentHost;
import com.dallator.editor.PrintableDocument;
import com.dallator.editor.XMLEditorKit;
import com.dallator.xml.load.ProcessingResult;
import com.dallator.xml.core.util.UserAgentStyleSheet;
import com.dallator.xml.core.view.comments.CoreCommentList;

import java.net.URL;

/**
 * Constructing the object performs the copy; it keeps no other state.
 */
public final class CommentListCopier {

  private final PrintableDocument				context;

	/**
	 * Copies the comment list, the user agent style sheet URL,
	 * the display mode and all styles of the source editor's
	 * comment style range to the layout editor's comment style
	 * range. The copied comment list uses the document copy.
	 * 
	 * @param printContext The context providing the source
	 *   editor, the layout editor and the document copy
	 */
	public CommentListCopier(final PrintableDocument printContext){
	  this.context = printContext;
	  ComponentHost sourceEditor = this.context.getSourceEditor();
	  ComponentHost layoutEditor = this.context.getLayoutEditor();
	  ProcessingResult resultCopy = this.context.getDocumentCopy();
	  
	  CommentListStyleRange sourceCommentStyleRange = sourceEditor.getCommentListStyleRange();
    CommentListStyleRange commentStyleRange = layoutEditor.getCommentListStyleRange();

    // Copy comment list from edit to print context
    CoreCommentList originalCommentList = sourceCommentStyleRange.getCommentList();
    if(originalCommentList != null){
      // Change comment list's document to result document copy
      CommentList commentCopy = new CommentList();
      // The copy shares the original's comment config but points at the document copy, so sections
      // resolve against the printed document.
      commentCopy.setSectionConfig(originalCommentList.getCommentConfig());
      commentCopy.setDocument(resultCopy.getDocument());
      commentStyleRange.setCommentList(commentCopy);
      // Set comment list to XML editor kit
      XMLEditorKit xek = layoutEditor.getEditorKit();
      if(xek != null){
        // The layout kit's comment toolkit must use the copy as well, or toolkit lookups would hit
        // the source document.
        xek.getCommentToolkit().setCommentList(commentCopy);
      }
    }
    // Copy style sheet from edit to print context
    UserAgentStyleSheet originalUastyle = sourceCommentStyleRange.getUserAgentStyleSheet();
    if(originalUastyle != null){
      // Create empty UASS and set URL
      URL originalURL = originalUastyle.getURL();
      if(originalURL != null){
        UserAgentStyleSheet copyUastyle = new UserAgentStyleSheet(layoutEditor.getCSSRenderer());
        copyUastyle.setURL(originalURL);
        commentStyleRange.setUserAgentStyleSheet(copyUastyle);
      }
    }
    // Copy display mode from edit to print context
    commentStyleRange.setDisplayMode(sourceCommentStyleRange.getDisplayMode());
    // Copy all other styles from edit to print context
    commentStyleRange.setAllStyles(sourceCommentStyleRange);
	}

}

/*
 * Builds an HTML tool tip that lists every comment covering the hovered box, as found by the
 * component's CommentListStyleRange. Each entry shows the author and the comment text, the text
 * cut to 64 characters, with both escaped so that markup in them appears as literal text. It
 * returns null when there is no comment list, the list has no content, no editor kit is set, or no
 * comment is found.
 */
package com.dallator.edf.comments;

import com.dallator.edf.EditorComponent;
import com.dallator.edf.tooltip.ToolTipContext;
import com.dallator.edf.tooltip.ToolTipDescriptor;
import com.dallator.edf.tooltip.ToolTipHandler;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.NodeRange;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;

// -----------------------------------------------------------------------
/**
 * Tool tip handler that shows the comments applying to a box view.
 */
public class CommentToolTipHandler 
  implements ToolTipHandler 
{
  
  private EditorComponent component;
  /**
   * formatDate parses with isoFormat and reformats with displayFormat, and returns an empty string
   * for a null or unparsable date.
   */
  private DateFormat isoFormat = SystemToolkit.createISO8601DateFormat();
  private DateFormat displayFormat = DateFormat.getDateTimeInstance();
  
  public CommentToolTipHandler(EditorComponent component) {
    this.component = component;
  }
  
  public ToolTipDescriptor getToolTip(ToolTipContext context) {
    CommentListStyleRange styleRange = this.component.getCommentListStyleRange();
    CommentList commentList = styleRange.getCommentList();

    if (commentList != null && commentList.hasContent() && component.getEditorKit() != null) {
      // The cast holds because getComments, when given null, creates an ArrayList, or returns null
      // when nothing is found.
      ArrayList comments = (ArrayList) styleRange.getComments(context.getBoxView(), null);
      
      if (comments != null) {
        CommentConfig config = commentList.getCommentConfig();

        int size = comments.size();
        StringBuffer buf = new StringBuffer();
        
        for (int i=0; i<size; i++) {
          NodeRange comment = (NodeRange) comments.get(i);
          buf.append("<b>Comment</b> by <span style='color: blue'>");
          // The author and text are escaped before they go into the HTML, so a '<' in a comment is
          // shown as a character and does not start a tag.
          buf.append(escapeHtml(config.getAuthor(comment)));
          buf.append("</span>: \"");
          buf.append(escapeHtml(truncateText(config.getText(comment))));
          buf.append("\"");
          
          // The line break goes only between entries, never after the last one.
          if (i<size-1) buf.append("<br/>");
        }
        
        ToolTipDescriptor tt = new ToolTipDescriptor(buf.toString());
        return tt;
      }
    }
    
    return null;
  }
  
  private String formatDate(String date) {
    try {
      if (date == null) return "";
      return displayFormat.format(isoFormat.parse(date));
    } catch (ParseException e) {
    }
    
    return "";
  }
  
  private String truncateText(String text) {
    // Text longer than 64 characters keeps its first 64 and gains "...", so a 70-character comment
    // becomes 67 characters.
    if (text.length() > 64) {
      StringBuffer buf = new StringBuffer(text.substring(0, 64));
      buf.append("...");
      
      return buf.toString();
    }
    
    return text;
  }

  // escapes markup characters so comment content is shown as plain text
  private String escapeHtml(String text) {
    // Replaces the four characters that are special in HTML markup and attribute values with their
    // entities and copies all other characters unchanged.
    if (text == null) return null;
    StringBuffer buf = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      switch (ch) {
        case '<': buf.append("&lt;"); break;
        case '>': buf.append("&gt;"); break;
        case '&': buf.append("&amp;"); break;
        case '"': buf.append("&quot;"); break;
        default: buf.append(ch);
      }
    }
    return buf.toString();
  }
  
} // end CommentToolTipHandler

/*
 * Turns one polyglot stack frame into a printable location: source name, line and column range,
 * function name, module flag and a shortened copy of the source text. Scripts taken from the
 * document are located through the DOM node attached to their source, so positions are shifted by
 * where that node ends in the page. appendTo renders the full form, and toKey renders a short key
 * made of module flag, source name and start line.
 */
package com.dallator.xml.core.javascript;

import com.dallator.graalvm.polyglot.PolyglotException;
import com.dallator.graalvm.polyglot.Source;
import com.dallator.graalvm.polyglot.SourceSection;
import com.dallator.util.TextUtils;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.url.UrlUtils;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

public class StackFrameInfo {

  private final String sourceName;
  private final String functionName;
  private final String sourceText;
  private final int startLine;
  private final int endLine;
  private final int startColumn;
  private final int endColumn;

  private final boolean module;
  private final boolean inside;
  
  public StackFrameInfo(PolyglotException.StackFrame frame) {
    this(frame, false);
  }
  
  public StackFrameInfo(PolyglotException.StackFrame frame, boolean inside) {
    
    this.inside = inside;
    
    String sourceName = null;
    String functionName = null;
    String sourceText = null;
    int startLine = 0;
    int endLine = 0;
    int startColumn = 1;
    int endColumn = 1;

    // The root name gives a first guess for the module flag; a known MIME type on the source
    // overrides it below.
    boolean module = frame.getRootName().contains("module");

    String attr = null;
    int startLineOffset = 0;
    int startColumnOffset = 0;
    
    final SourceSection sourceSection = frame.getSourceLocation();
    if (sourceSection != null) {
      final Source source = sourceSection.getSource();
      final CharSequence content = source.getCharacters();
      if (content instanceof ScriptContext2.TaggedSource) {
        
        Object o = ((ScriptContext2.TaggedSource) content).getAttachment();
        // A script held in an attribute is labelled "element[attribute]" and then located through
        // its owner element.
        if (o instanceof Attr) {
          final Attr a = ((Attr)o);
          attr = a.getOwnerElement().getNodeName() + "[" + a.getName() + "]";
          o = a.getOwnerElement();
        }

        if (o instanceof Element) {
          final Element el = ((Element) o);
          if (el.getNodeName().equalsIgnoreCase("script")) {
            sourceName = el.getAttribute("src");
          }

          // Inline scripts, or any element other than script, count positions from where the
          // element ends in the page. They are named after the document's file name, or after the
          // uppercased root element name when the URI yields none.
          if (TextUtils.isEmpty(sourceName)) {
            startLineOffset = NodeUtils.getSourceLineEnd(el);
            startColumnOffset = NodeUtils.getSourceColumnEnd(el);
            sourceName = UrlUtils.fileNameOf(el.getOwnerDocument().getDocumentURI());
            if (TextUtils.isEmpty(sourceName)) {
              sourceName = el.getOwnerDocument().getDocumentElement().getNodeName().toUpperCase();
            }
          }
        }
        
      } else {
        sourceName = source.getName();
      }
      
      final String mimeType = TextUtils.toStringOrEmpty(source.getMimeType());
      if (mimeType.equals("application/javascript")) {
        module = false;
      } else if (mimeType.equals("application/javascript+module")) {
        module = true;
      }
    }
    this.module = module;

    if (TextUtils.isEmpty(sourceName)) {
      sourceName = "UserScript";
    }
    
    if (sourceSection != null) {
      
      // A one-line source with no line offset keeps startLine 0.
      if (sourceSection.getSource().getLineCount() > 1 || startLineOffset > 0) {
        startLine = sourceSection.getStartLine() + startLineOffset;
      }
      
      if (attr != null) {
        functionName = attr;
      } else {
        startColumn = sourceSection.getStartColumn();
        // Only a section starting on the source's first line is shifted by the column offset.
        if (sourceSection.getStartLine() == 1) {
          startColumn += startColumnOffset;
        }
        
        if (sourceSection.getStartLine() != sourceSection.getEndLine()) {
          endLine = sourceSection.getEndLine() + startLineOffset;
        }
        endColumn = sourceSection.getEndColumn() + 1;
        if (sourceSection.getEndLine() == 1) {
          endColumn += startColumnOffset;
        }
      }
    }
    
    // A named root overrides functionName, even the attribute label; the top-level program and
    // module eval roots keep what was set above.
    if (!TextUtils.isEmpty(frame.getRootName())
        && !frame.getRootName().equals(":program")
        && !frame.getRootName().equals(":module:eval")) {
      functionName = frame.getRootName();
    }

    if (sourceSection != null) {
      // Runs of whitespace are collapsed and the text is shortened in the middle to about 200
      // characters.
      sourceText = TextUtils.abbreviateMiddle(TextUtils.collapseSpaces(sourceSection.getCharacters().toString()), 200);
    }

    // some precaution...
    if (attr != null) {
      // Attribute scripts report no columns, so appendTo prints only the line.
      startColumn = 0;
      endColumn = 0;
    }
    
    if (endLine == 0) {
      endLine = startLine;
    }
    
    this.sourceName = sourceName;
    this.startLine = startLine;
    this.endLine = endLine;
    this.startColumn = startColumn;
    this.endColumn = endColumn;
    this.functionName = functionName;
    this.sourceText = sourceText;
  }

  public String getSourceName() {
    return this.sourceName;
  }
  
  public String getFunctionName() {
    return functionName;
  }
  
  public String getSourceText() {
    return sourceText;
  }
  
  public int getStartLine() {
    return startLine;
  }

  public int getEndLine() {
    return endLine;
  }

  public int getStartColumn() {
    return startColumn;
  }

  public int getEndColumn() {
    return endColumn;
  }

  public boolean isInside() {
    return inside;
  }
  
  @Override
  public String toString() {
    return appendTo(null).toString();
  }

  /**
   * Appends to the given builder or to a new one, as in "(inside) page.html | 11:14-22 | init |
   * module | text". A frame without a source section prints "UserScript | 0:1-1".
   */
  public StringBuilder appendTo(final StringBuilder sb0) {
    StringBuilder sb = sb0 != null ? sb0 : new StringBuilder(64);
    if (inside) {
      sb.append("(inside) ");
    }
    if (!TextUtils.isEmpty(this.sourceName)) {
      sb.append(sourceName).append(" | ");
    }
    sb.append(startLine);
    if (this.startColumn > 0) {
      sb.append(":").append(startColumn);
    }
    if (this.startLine != this.endLine || this.endColumn > 0) {
      sb.append("-");
    }
    if (this.startLine != this.endLine) {
      sb.append(endLine).append(":");
    }
    if (this.endColumn > 0) {
      sb.append(endColumn);
    }
    if (!TextUtils.isEmpty(functionName)) {
      sb.append(" | ").append(functionName);
    }
    if (this.module) {
      sb.append(" | module");
    }
    if (!TextUtils.isEmpty(sourceText)) {
      sb.append(" | ").append(sourceText);
    }
    return sb;
  }

  /**
   * Frames in the same source that start on the same line share a key, such as "module:app.js:11",
   * whatever their columns.
   */
  public String toKey() {
    final StringBuilder sb = new StringBuilder(32);
    if (this.module) {
      sb.append("module:");
    }
    if (!TextUtils.isEmpty(this.sourceName)) {
      sb.append(this.sourceName);
    }
    sb.append(":").append(startLine);
    return sb.toString();
  }
  
}

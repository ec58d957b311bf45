/*
 * Buffers a stream of text, space, line-break, indent-level and boundary-point calls as tokens and
 * writes them to a Writer only when flush runs. Adjacent calls of the same kind merge into one
 * token, and opposite indent steps cancel each other. flush replays the tokens and collects text
 * between spaces or line breaks into one unbreakable run. writePending then decides whether that
 * run wraps onto a new line, writes the held spaces or indent, and then writes the text. Every
 * character written is counted, so boundary points can store their output offsets in the offset
 * list.
 */
package com.dallator.xml.core.model.dom.save;

import com.dallator.util.text.TextSpan;
import com.dallator.util.SystemUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public final class Printer
{
  // CONSTANTs

  /** the token for line separators */
  private static final LineSeparatorToken lineSeparatorToken = new LineSeparatorToken();

  // default settings

  /** the default for pretty printing */
  public static final boolean INDENTING_DEFAULT = true;
  /** the default indent width */
  public static final int INDENT_DEFAULT = 4;
  /** the default line width */
  public static final int LINE_WIDTH_DEFAULT = 120;
  /** the default line separator string */
  public final static String LINE_SEPARATOR_DEFAULT = SystemUtils.getLineSeparator();

  // ATTRIBUTEs

  private Writer writer;
  private boolean indenting = INDENTING_DEFAULT;
  private int indent = INDENT_DEFAULT;
  private int lineWidth = LINE_WIDTH_DEFAULT;
  private String lineSeparator = LINE_SEPARATOR_DEFAULT;
  /**
   * Tokens recorded since construction, in call order; flush replays and then clears them.
   */
  private ArrayList tokens = new ArrayList();
  /**
   * Characters written on the current output line, indent included; 0 means the next text starts a
   * line.
   */
  private int lineLength;
  /**
   * Spaces held back until the next text run, so they can be dropped when that run wraps.
   */
  private int pendingSpaces;
  /**
   * Indent in spaces for the current line: the level at the last line break, or for a wrapped line
   * the level at the start of the run.
   */
  private int lineIndent;
  /**
   * Indent level when the pending run's first text token was seen; -1 while no text is pending.
   */
  private int pendingIndent = -1;
  private ArrayList pendingTokens = new ArrayList();
  /**
   * Total text length of the pending run, used by the wrap test in writePending.
   */
  private int pendingLength = 0;
  /**
   * Characters written in total; flush never resets it, so boundary offsets count from the start
   * of all output.
   */
  private int outputLength;
  private List offsetList;

  // CONSTRUCTORs

  public Printer(final Writer writer)
  {
    this.writer = writer;
  }

  // public methods

  public void setIndenting(final boolean indenting)
  {
    this.indenting = indenting;
  }
  
  public boolean getIndenting()
  {
    return indenting;
  }

  public void setIndent(final int indent)
  {
    // Negative widths are clamped to 0.
    this.indent = Math.max(indent, 0);
  }

  public int getIndent()
  {
    return indent;
  }

  public void setLineWidth(final int lineWidth)
  {
    // With line width 0, every run after the first on a line wraps, and the indent cap lineWidth /
    // 2 becomes 0.
    this.lineWidth = Math.max(lineWidth, 0);
  }

  public int getLineWidth()
  {
    return lineWidth;
  }

  public void setLineSeparator(final String lineSeparator)
  {
    this.lineSeparator = lineSeparator;
  }

  public String getLineSeparator()
  {
    return lineSeparator;
  }

  /**
   * Sets the list that receives the output offsets of the boundary points
   * written by this printer.
   * @param offsetList
   */
  public void setOffsetList(final List offsetList)
  {
    // The list must already hold an entry at each position id, because flush stores offsets with
    // List.set, which throws for an index beyond the list's size.
    this.offsetList = offsetList;
  }
  
  public List getOffsetList()
  {
    return offsetList;
  }

  // WRITE

  public void character(final char c) throws IOException
  {
    // Appending to the last text token keeps a run of characters in one token, so it moves to a
    // new line as one unit.
    final TextToken textToken = lastTextToken();
    if (textToken != null)
    {
      textToken.append(c);
    }
    else
    {
      tokens.add(new TextToken(c));
    }
  }

  public void string(final String s) throws IOException
  {
    // A null string adds nothing.
    if (s != null)
    {
      final TextToken textToken = lastTextToken();
      if (textToken != null)
      {
        textToken.append(s);
      }
      else
      {
        tokens.add(new TextToken(s));
      }
    }
  }

  public void space() throws IOException
  {
    // Consecutive spaces collapse into one token that counts them, e.g. three calls give count 3.
    final SpaceToken spaceToken = lastSpaceToken();
    if (spaceToken != null)
    {
      spaceToken.increment();
    }
    else
    {
      tokens.add(new SpaceToken());
    }
  }

  public void lineSeparator() throws IOException
  {
    tokens.add(lineSeparatorToken);
  }

  public void indent() throws IOException
  {
    // With indenting off, indent and unindent record nothing, so levels never affect output.
    if (indenting)
    {
      final IndentToken indentToken = lastIndentToken();
      if (indentToken != null)
      {
        // An indent right after an unindent cancels it: removing the -1 token leaves the level
        // unchanged and keeps token values from reaching 0.
        if (indentToken.value == -1)
        {
          tokens.remove(tokens.size() - 1);
        }
        else
        {
          indentToken.increment();
        }
      }
      else
      {
        tokens.add(new IndentToken(1));
      }
    }
  }

  public void unindent() throws IOException
  {
    if (indenting)
    {
      final IndentToken indentToken = lastIndentToken();
      if (indentToken != null)
      {
        // This mirrors indent: an unindent after a single indent step removes that token instead
        // of storing 0.
        if (indentToken.value == 1)
        {
          tokens.remove(tokens.size() - 1);
        }
        else
        {
          indentToken.decrement();
        }
      }
      else
      {
        tokens.add(new IndentToken(-1));
      }
    }
  }

  /**
   * Used to mark paragraph boundary offsets.
   * 
   * @param offsetProvider
   * @throws IOException
   */
  public void boundaryPoint(final AdjustablePosition offsetProvider) throws IOException
  {
    // The position is buffered among the text, so its offset is taken when the surrounding text is
    // actually written.
    tokens.add(offsetProvider);
  }

  /**
   * Returns the last TextToken or <code>null</code> if the last token is no
   * TextToken.
   * 
   * @return the last TextToken or <code>null</code>
   */
  private TextToken lastTextToken()
  {
    final int size = tokens.size();
    if (size > 0)
    {
      final Object token = tokens.get(size - 1);
      if (token instanceof TextToken)
      {
        return (TextToken)token;
      }
    }
    return null;
  }

  /**
   * Returns the last SpaceToken or <code>null</code> if the last token is no
   * SpaceToken.
   * 
   * @return the last SpaceToken or <code>null</code>
   */
  private SpaceToken lastSpaceToken()
  {
    final int size = tokens.size();
    if (size > 0)
    {
      final Object token = tokens.get(size - 1);
      if (token instanceof SpaceToken)
      {
        return (SpaceToken)token;
      }
    }
    return null;
  }

  /**
   * Returns the last IndentToken or <code>null</code> if the last token is no
   * IndentToken.
   * 
   * @return the last IndentToken or <code>null</code>
   */
  private IndentToken lastIndentToken()
  {
    final int size = tokens.size();
    if (size > 0)
    {
      final Object token = tokens.get(size - 1);
      if (token instanceof IndentToken)
      {
        return (IndentToken)token;
      }
    }
    return null;
  }

  public void flush() throws IOException
  {
    final int size = tokens.size();
    if (size > 0)
    {
      // Running indent in spaces: each IndentToken adds its step count times the indent width,
      // e.g. two steps at width 4 give 8.
      int indent = 0;

      for (int idx = 0; idx < size; ++idx)
      {
        Object token = tokens.get(idx);
        if (token instanceof TextToken)
        {
          if (pendingIndent == -1)
          {
            // The run's first text fixes its wrap indent, so indent tokens later in the same run
            // do not change where it wraps.
            pendingIndent = indent;
          }
          pendingTokens.add(token);
          pendingLength += ((TextToken)token).stringBuffer.length();
        }
        else if (token instanceof SpaceToken)
        {
          // A space ends the current run, which is written before the count grows, so spaces only
          // ever separate runs.
          writePending();
          pendingSpaces += ((SpaceToken)token).count;
        }
        else if (token instanceof LineSeparatorToken)
        {
          writePending();
          writeString(lineSeparator);
          // Spaces before a line break are discarded, and the next line takes the level in effect
          // at the break.
          pendingSpaces = 0;
          lineLength = 0;
          lineIndent = indent;
        }
        else if (token instanceof IndentToken)
        {
          indent += ((IndentToken)token).value * this.indent;
        }
        else if (token instanceof AdjustablePosition)
        {
          // Positions join the pending run without adding length, so they are recorded at their
          // place among the run's text.
          pendingTokens.add(token);
        }
      }
      // Writes the final run, since no space or line break follows it.
      writePending();
      writer.flush();
    }

    // be nice and free resources
    writer = null;
    // The writer is released above, so flush ends the printer's use; outputLength and the offset
    // list are kept.
    tokens.clear();
    lineLength = 0;
    pendingSpaces = 0;
    pendingIndent = -1;
    pendingTokens.clear();
    pendingLength = 0;
    lineIndent = 0;
  }

  private void writePending() throws IOException
  {
    // Nothing is pending after consecutive spaces or line breaks, so nothing is written then.
    if (!pendingTokens.isEmpty())
    {
      // there are pending tokens

      if (pendingLength > 0)
      {
        // do indenting
        if (indenting && lineLength > 0 && lineLength + pendingSpaces + pendingLength > lineWidth)
        {
          // Wrap when the line already has content and the held spaces plus the run would pass the
          // width, e.g. 100 + 1 + 25 = 126 > 120. The held spaces are dropped, and the new line
          // takes the run's indent. A run on an empty line never wraps, however long.
          writeString(lineSeparator);
          pendingSpaces = 0;
          lineLength = 0;
          lineIndent = pendingIndent;
        }
        else if (!indenting || lineLength > 0)
        {
          // write spaces
          writeSpaces(pendingSpaces);
          // Reached when the line has content or indenting is off; without indenting, spaces are
          // written even at line start and lines never wrap.
          lineLength += pendingSpaces;
          pendingSpaces = 0;
        }
        if (indenting && lineLength == 0)
        {
          // Indent is capped at half the line width, e.g. 80 spaces with width 120 gives 60, so
          // deep nesting still leaves room for text.
          final int indentSpaces = Math.min(lineIndent, lineWidth / 2);
          writeSpaces(indentSpaces);
          lineLength += indentSpaces;
        }
      }
      // Runs holding only positions skip the spacing above, so their offsets equal the current
      // output length.
      final int size = pendingTokens.size();
      for (int idx = 0; idx < size; ++idx)
      {

        // write pending text and boundary points

        Object token = pendingTokens.get(idx);
        if (token instanceof TextToken)
        {
          // write pending text
          final String s = ((TextToken)token).stringBuffer.toString();
          writeString(s);
          lineLength += s.length();
        }
        else if (token instanceof AdjustablePosition && offsetList != null)
        {
          final AdjustablePosition position = ((AdjustablePosition)token);
          switch (position.getType())
          {
            // Type 1 stores the current offset as an Integer at the position's id.
            case 1 :
              // set boundary point
              offsetList.set(position.getId(), new Integer(outputLength));
              break;
            // Type 2 opens a span at the current offset with length 0; a later type 3 with the
            // same id closes it.
            case 2 :
              // set span
              offsetList.set(position.getId(), new TextSpan(outputLength, 0));
              break;
            case 3 :
            {
              // adjust span for end of block element
              final TextSpan span = (TextSpan)offsetList.get(position.getId());
              if (span != null)
              {
                // Span length is the distance from its start to the current offset; a missing span
                // is skipped.
                span.count = outputLength - span.index;
              }
            }
            break;
            default :
              break;
          }
        }
      }
      pendingTokens.clear();
      pendingLength = 0;
      pendingIndent = -1;
    }
  }

  private void writeString(final String s) throws IOException
  {
    writer.write(s);
    // Counting here and in writeSpaces keeps outputLength equal to the characters sent, line
    // separators included.
    outputLength += s.length();
  }

  /**
   * Writes the given number of spaces.
   * 
   * @param space
   * @throws IOException
   */
  private void writeSpaces(final int space) throws IOException
  {
    if (space > 0)
    {
      switch (space)
      {
        case 1 :
          writer.write(' ');
          break;
        case 2 :
          writer.write("  ");
          break;
        case 3 :
          writer.write("   ");
          break;
        case 4 :
          writer.write("    ");
          break;
        case 5 :
          writer.write("     ");
          break;
        case 6 :
          writer.write("      ");
          break;
        case 7 :
          writer.write("       ");
          break;
        case 8 :
          writer.write("        ");
          break;
        default :
          // Counts above 8 write blocks of eight and then the remainder, e.g. 20 gives two blocks
          // and 4 spaces.
          for (int idx = (space >> 3); --idx >= 0;)
          {
            writer.write("        ");
          }
          switch (space % 8)
          {
            case 1 :
              writer.write(' ');
              break;
            case 2 :
              writer.write("  ");
              break;
            case 3 :
              writer.write("   ");
              break;
            case 4 :
              writer.write("    ");
              break;
            case 5 :
              writer.write("     ");
              break;
            case 6 :
              writer.write("      ");
              break;
            case 7 :
              writer.write("       ");
              break;
            case 8 :
              writer.write("        ");
              break;
          }
          break;
      }
      // outputLength grows by the requested count in one step.
      outputLength += space;
    }
  }

  private void printStatistics()
  {
    int textTokenCount = 0;
    int spaceTokenCount = 0;
    int lineSeparatorTokenCount = 0;
    int indentTokenCount = 0;

    final int size = tokens.size();
    for (int idx = 0; idx < size; ++idx)
    {
      Object token = tokens.get(idx);
      if (token instanceof TextToken)
      {
        ++textTokenCount;
      }
      else if (token instanceof SpaceToken)
      {
        ++spaceTokenCount;
      }
      else if (token instanceof LineSeparatorToken)
      {
        ++lineSeparatorTokenCount;
      }
      else if (token instanceof IndentToken)
      {
        ++indentTokenCount;
      }
    }
    System.out.println("text tokens: " + textTokenCount);
    System.out.println("space tokens: " + spaceTokenCount);
    System.out.println("line separator tokens: " + lineSeparatorTokenCount);
    System.out.println("indent tokens: " + indentTokenCount);
  }

  // NESTED CLASSES

  static final class IndentToken
  {
    /**
     * Net indent steps this token applies: positive for indents, negative for unindents, and never
     * 0, since a step that would reach 0 removes the token.
     */
    public int value;

    public IndentToken(final int value)
    {
      this.value = value;
    }

    public void increment()
    {
      ++value;
    }

    public void decrement()
    {
      --value;
    }

    @Override
    public String toString()
    {
      return "Indent: " + Integer.toString(value);
    }
  }

  final static class LineSeparatorToken
  {
    @Override
    public String toString()
    {
      return "\\n";
    }
  }

  final static class SpaceToken
  {
    /**
     * Number of merged space calls, starting at 1 for the call that created the token.
     */
    public int count = 1;

    public SpaceToken()
    {}

    public void increment()
    {
      ++count;
    }

    @Override
    public String toString()
    {
      return "Spaces: " + Integer.toString(count);
    }
  }

  final static class TextToken
  {
    /**
     * Holds all merged text of the token; its length counts toward the run's wrap test.
     */
    public StringBuffer stringBuffer = new StringBuffer();

    public TextToken(final char c)
    {
      stringBuffer.append(c);
    }

    public TextToken(final String s)
    {
      stringBuffer.append(s);
    }

    public void append(final char c)
    {
      stringBuffer.append(c);
    }

    public void append(final String s)
    {
      stringBuffer.append(s);
    }

    @Override
    public String toString()
    {
      return stringBuffer.toString();
    }
  }
}

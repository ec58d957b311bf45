/*
 * Lays out lines of text from a list model into word boxes inside a bordered, padded box, and
 * paints the box with that text. Callers set the font, font render context, padding and model
 * through the setters, then call layout() before paint(), because paint() uses the sizes that
 * layout() stores. The inner ContentBox wraps each model line into LineBox rows of StringBox
 * words, then reports the content size back to layout(). When selectedIndex is not -1, only that
 * model line is measured and painted, shifted to the top; otherwise every line is shown and the
 * lines chosen in the selection model get a highlight.
 */
package com.dallator.xml.core.ui.xhtml;

import com.dallator.util.StringToolkit;
import com.dallator.util.awt.StringPainter;
import com.dallator.xml.core.view.css.Edge;
import com.dallator.xml.core.view.css.border.Border;
import com.dallator.xml.core.view.css.border.BorderDescriptor;
import com.dallator.xml.core.view.css.border.BorderFactory;
import com.dallator.xml.core.view.css.border.Colors;
import com.dallator.xml.core.view.css.border.Styles;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

public class TextLayout {
  private Color backgroundColor;
  private int borderWidth;
  /**
   * Kept in step with borderWidth by setBorderWidth, and handed to each border that paint()
   * builds.
   */
  private Edge borderEdge = new Edge((short)0);
  private Styles borderStyles = new Styles((short)173);
  private Color borderColor;
  /**
   * Kept in step with borderColor by setBorderColor.
   */
  private Colors borderColors = new Colors();
  private Insets padding;
  private ListModel model;
  private Font font = new Font("SansSerif", Font.PLAIN, 12);
  private Color color;
  private FontRenderContext fontRenderContext;
  /**
   * -1 means unset; layout() then uses autoWidth or the column-based default instead.
   */
  private int preferredWidth = -1;
  private int preferredHeight = -1;
  private boolean autoWidth;
  private boolean autoHeight;
  private int columns;
  private int rows;
  private boolean wrap = true;
  private ListSelectionModel selectionModel;
  /**
   * -1 shows every model line; any other value shows only the model line with that index.
   */
  private int selectedIndex = -1;
  /**
   * The five values below are outputs of layout(); they stay zero until it runs.
   */
  private int boxBorderWidth;
  private int boxBorderHeight;
  private int baseLine;
  private int boxContentWidth;
  private int boxContentHeight;
  private ContentBox contentBox = new ContentBox();

  StringPainter stringPainter;

  BorderFactory borderFactory;

  /**
   * Takes the string painter and border factory from the formatter, and sets the text, background
   * and border colours from its getBlack, getWhite and getSilver.
   */
  public TextLayout(FormElementFormatter formatter) {
     stringPainter = formatter.getView().getViewRoot().getStringPainter();
     borderFactory = formatter.getBorderFactory();
     setColor(formatter.getBlack());
     setBackgroundColor(formatter.getWhite());
     setBorderColor(formatter.getSilver());
  }

  public void setBackgroundColor(Color color) {
    backgroundColor = color;
  }

  public Color getBackgroundColor() {
    return backgroundColor;
  }

  public void setBorderWidth (int width) {
    borderWidth = width;
    // The edge object must follow the width, or paint() would draw the border with a stale
    // thickness.
    borderEdge.setPixel(borderWidth);
 }

  public int getBorderWidth() {
    return borderWidth;
  }

  public void setBorderColor(Color color) {
    borderColor = color;
    // Keeps the colour set given to the border factory in step with the single border colour.
    borderColors.setColors(borderColor);
  }

  public Color getBorderColor() {
    return borderColor;
  }

  public void setPadding(Insets newPadding) {
    padding = newPadding;
  }

  public Insets getPadding() {
    return padding;
  }

  public void setFont(Font newFont) {
    font = newFont;
  }

  public Font getFont() {
    return font;
  }

  public void setFontRenderContext(FontRenderContext newFontRenderContext) {
    fontRenderContext = newFontRenderContext;
  }

  public FontRenderContext getFontRenderContext() {
    return fontRenderContext;
  }

  public void setColor(Color newColor) {
    color = newColor;
  }

  public Color getColor() {
    return color;
  }

  public void setPreferredWidth(int newPreferredWidth) {
    preferredWidth = newPreferredWidth;
  }

  public int getPreferredWidth() {
    return preferredWidth;
  }

  public void setPreferredHeight(int newPreferredHeight) {
    preferredHeight = newPreferredHeight;
  }

  public int getPreferredHeight() {
    return preferredHeight;
  }

  public void setAutoWidth(boolean newAutoWidth) {
    autoWidth = newAutoWidth;
  }

  public boolean getAutoWidth() {
    return autoWidth;
  }

  public void setAutoHeight(boolean newAutoHeight) {
    autoHeight = newAutoHeight;
  }

  public boolean getAutoHeight() {
    return autoHeight;
  }

  public void setColumns(int newColumns) {
    columns = newColumns;
  }

  public int getColumns() {
    return columns;
  }

  public void setRows(int newRows) {
    rows = newRows;
  }

  public int getRows() {
    return rows;
  }

  public void setWrap(boolean newWrap) {
    wrap = newWrap;
  }

  public boolean getWrap() {
    return wrap;
  }

  public void setModel(ListModel newModel) {
    model = newModel;
  }

  /**
   * A null string leaves the current model as it is. For example "a\nb" gives ["a","b"], "a\n"
   * gives only ["a"] because a trailing newline opens no further element, "\n\n" gives two empty
   * strings, and "" gives an empty model.
   */
  public void setModelFromString(String newModel) {
    if (newModel != null) {
      String lfNormalizedModel = StringToolkit.normalizeLF(newModel);
      model = new DefaultListModel();
      int pos = 0;
      int len = 0;
      int lineStart = 0;
      len = lfNormalizedModel.length();
      while (pos < len) {
        lineStart = pos;
        for(; ; pos++) {
          // The last segment has no closing newline, so it is added when the end of the string is
          // reached.
          if (pos >= len) {
            ((DefaultListModel)model).addElement(lfNormalizedModel.substring(lineStart,pos));
            break;
          }
          if (lfNormalizedModel.charAt(pos) == '\n') {
            ((DefaultListModel)model).addElement(lfNormalizedModel.substring(lineStart,pos));
            // Steps past the newline so the next segment starts after it.
            pos++;
            break;
          }
        }
      }
    }
  }

  public void setSelectionModel(ListSelectionModel newSelectionModel) {
    selectionModel = newSelectionModel;
  }

  public void setSelectedIndex(int newSelectedIndex) {
    selectedIndex = newSelectedIndex;
  }

  public int getBoxBorderWidth() {
    return boxBorderWidth;
  }

  public int getBoxBorderHeight() {
    return boxBorderHeight;
  }

  public int getBoxContentWidth() {
    return boxContentWidth;
  }

  public int getBoxContentHeight() {
    return boxContentHeight;
  }

  public int getBaseLine() {
    return baseLine;
  }

  /**
   * Needs a non-null padding and model, or this throws. Unless width or height is auto, the "m"
   * measurements set the scale used for sizing.
   */
  public void layout() {
    Rectangle2D bounds;
    LineMetrics lineMetrics;
    final String refString = "m";
    float layoutWidth = 0;

    bounds = font.getStringBounds(refString, fontRenderContext);
    lineMetrics = font.getLineMetrics(refString, fontRenderContext);
    // The wrap width comes from preferredWidth, or is made so large that nothing wraps when
    // autoWidth is set, or falls back to the column-based default.
    if (preferredWidth != -1) {
      layoutWidth = preferredWidth;
    }
    else if (autoWidth) {
      layoutWidth = Integer.MAX_VALUE;
    }
    else {
      layoutWidth = getDefaultWidth();
    }

    contentBox.layout(layoutWidth);
    if (preferredWidth != -1) {
      // preferredWidth sizes the content area; border and padding are added on top of it below.
      boxBorderWidth = preferredWidth;
    }
    else if (autoWidth) {
      // An auto width never drops below the width of one "m", even for empty text.
      boxBorderWidth = Math.max(contentBox.contentWidth, (int) Math.ceil(bounds.getWidth()));
    }
    else {
      boxBorderWidth = getDefaultWidth();
    }
    boxContentWidth = boxBorderWidth;
    boxBorderWidth += 2 * borderWidth + padding.left + padding.right;
    if (preferredHeight != -1) {
      boxBorderHeight = preferredHeight;
    }
    else if (autoHeight) {
      // An auto height is at least one line tall, so an empty model still gets a visible box.
      boxBorderHeight = Math.max(contentBox.contentHeight,
                                 (int) Math.ceil(lineMetrics.getHeight()));
    }
    else {
      boxBorderHeight = (int) Math.ceil(rows * lineMetrics.getHeight());
    }
    boxContentHeight = boxBorderHeight;
    boxBorderHeight += 2 * borderWidth + padding.top + padding.bottom;
    // Puts the baseline on the last of the visible rows, measured from the outer top. For example
    // ascent 10, line height 14, rows 3, border 2 and padding top 1 give 10+2+1+2*14 = 41; rows 0
    // is treated as one row.
    baseLine = Math.round(lineMetrics.getAscent() + borderWidth + padding.top + Math.max(rows - 1, 0) * lineMetrics.getHeight());
  }

  /**
   * Two font sizes plus half a font size per column, each rounded. For example size 12 and 20
   * columns give 24 + 20*6 = 144; size 13 gives 26 + 20*7 = 166, because 6.5 rounds to 7.
   */
  private int getDefaultWidth() {
    float size = font.getSize2D();
    return Math.round(size * 2.0f) + (columns * Math.round(size / 2.0f));
  }

  public void paint(Graphics2D g2D, int xPos, int yPos) {
    // Works on a copy so the colour, translation and clip set here do not leak into the caller's
    // Graphics2D.
    Graphics2D paintingG2D = (Graphics2D)g2D.create();
    if (backgroundColor != null) {
      paintingG2D.setColor(backgroundColor);
      paintingG2D.fillRect(xPos, yPos, boxBorderWidth,boxBorderHeight);
    }

    // No border is drawn for a null colour or a zero width, though the border width still counts
    // in the box size.
    if ((borderColor != null) && (borderWidth > 0)) {
      Border b = borderFactory.create(new BorderDescriptor(
          new Rectangle(xPos,yPos,
                        boxBorderWidth,
                        boxBorderHeight),
          borderEdge,
          borderStyles,
          borderColors,
          null,
          null, false));
      if (b != null) {
        b.paint(paintingG2D);
      }
    }
    // Moves the origin to the top-left of the content area, so the text coordinates from
    // ContentBox start at 0,0.
    paintingG2D.translate(xPos + borderWidth + padding.left,
                          yPos + borderWidth + padding.top);
    // The clip keeps text that overflows a fixed width or height inside the content box.
    paintingG2D.clipRect(0,0, boxContentWidth, boxContentHeight);
    contentBox.paint(paintingG2D);
    paintingG2D.dispose();
  }

  public void paint(Graphics2D g2D) {
    paint(g2D, 0, 0);
  }
  /**
   * Holds the visual lines produced by wrapping the model. lineWidth is the x where the next word
   * goes on the current row, and cursorY is the top of that row.
   */
  final class ContentBox {
    private ArrayList lines = new ArrayList();
    /**
     * The model line being laid out, copied into each LineBox by addLine.
     */
    private int lineIndex;
    private float lineWidth;
    private float cursorY;
    private int contentWidth;
    private int contentHeight;
    private float lineHeight;

    public int getCurLine() {
      return lines.size() - 1;
    }

    /**
     * Returns words and separators as separate items: "ab cd" gives ["ab"," ","cd"], and two
     * spaces give two " " items. Null or empty input gives an empty list.
     */
    private ArrayList splitWords(String line) {
      ArrayList asList = new ArrayList(1);
      if (line != null) {
        String lfNormalizedLine = StringToolkit.normalizeLF(line);
        int pos = 0;
        int wordStart = 0;
        int len = lfNormalizedLine.length();

        while (pos < len) {
          wordStart = pos;
          while ((pos < len) && (lfNormalizedLine.charAt(pos) != ' ') && (lfNormalizedLine.charAt(pos) != '\n'))
            pos++;
          // A space or newline stops the scan at once; stepping past it keeps the loop moving and
          // emits it as a one-character item.
          if (pos == wordStart) pos++;
          asList.add(lfNormalizedLine.substring(wordStart, pos));
        }
      }
      return asList;
    }

    /**
     * With no selected index, the height is the larger of the row count times the line height and
     * the bottom of the last row, so empty model lines, which add no LineBox, still count. With a
     * selected index, only that model line's rows count.
     */
    private void updateBounds() {
      contentWidth = 0;
      contentHeight = 0;
      int lineCount = lines.size();
      for (int i = 0; i < lineCount; i++) {
        LineBox curLine = (LineBox)lines.get(i);
        int boxesInLine = curLine.stringBoxList.size();

        if ((selectedIndex == -1) || (selectedIndex == curLine.modelIndex))
          contentHeight += (int)Math.ceil(lineHeight);
        if (selectedIndex == -1)
          contentHeight = Math.max(contentHeight, (int)Math.ceil(curLine.y + lineHeight));

        for (int wi = 0; wi < boxesInLine; wi++) {
          StringBox sb = (StringBox)curLine.stringBoxList.get(wi);
          // The width is the right edge of the widest word box, rounded up.
          contentWidth = (int)Math.ceil(Math.max(contentWidth, sb.x + sb.width));
        }
      }
    }

    /**
     * Clearing lines first lets layout() be called again after the model or sizes change.
     */
    public void layout(float layoutWidth) {
      lineWidth = 0;
      cursorY = 0;
      lines.clear();
      layoutLines(layoutWidth);
      updateBounds();
    }

    private void layoutLines(float layoutWidth) {
      int lineCount = model.getSize();
      ArrayList curWords;
      String curWord;
      Rectangle2D bounds;
      LineMetrics lineMetrics;

      // Every row gets the height of "m", whatever words it holds.
      lineHeight = font.getLineMetrics("m", fontRenderContext).getHeight();
      for (lineIndex = 0; lineIndex < lineCount; lineIndex++) {
        curWords = splitWords((String)model.getElementAt(lineIndex));
        int wi = 0;
        int wiCount = curWords.size();
        while (wi < wiCount) {
          curWord = (String)curWords.get(wi);
          bounds = font.getStringBounds(curWord, fontRenderContext);
          lineMetrics = font.getLineMetrics(curWord, fontRenderContext);
          float newWidth = (float)bounds.getWidth();
          float newHeight = (float)bounds.getHeight();
          // With wrap off, every word of a model line stays on one row, however wide.
          if ((lineWidth + newWidth <= layoutWidth) || (!wrap)) {
            addStringBox(curWord, lineWidth, cursorY, newWidth, newHeight,
                         lineMetrics.getAscent());
            lineWidth += newWidth;
          }
          else {
            // A word wider than the whole line is broken by character, on a fresh row if the
            // current one already has words.
            if (newWidth > layoutWidth) {
              if (lineWidth != 0) {
                lineWidth = 0;
                cursorY += lineHeight;
              }
              wrapText(curWord, layoutWidth, lineHeight);
            }
            else {
              if (lineWidth == 0) {
                addStringBox(curWord, 0, cursorY, newWidth, newHeight,
                             lineMetrics.getAscent());
                cursorY += lineHeight;
              }
              else if (!curWord.equalsIgnoreCase(" ")) {
                cursorY += lineHeight;
                lineWidth = newWidth;
                addStringBox(curWord, 0, cursorY, newWidth, newHeight,
                             lineMetrics.getAscent());
              }
              else {
                // a space that does not fit only starts a new line
                cursorY += lineHeight;
                lineWidth = 0;
              }
            }
          }
          wi++;
        }
        // Each model line starts a new row, even when it is empty.
        lineWidth = 0;
        cursorY += lineHeight;
      }
    }

    /**
     * Splits an over-long word into chunks that each fit the layout width, one chunk per row at x
     * 0. The last chunk leaves lineWidth at its width, so following words continue after it on
     * that row.
     */
    private void wrapText(String text, float layoutWidth, float dY) {
      int seg = 0;
      int breakPos = 0;
      int len = text.length();
      Rectangle2D bounds;
      LineMetrics lineMetrics;
      String curStr;
      float newWidth;
      float newHeight;

      while (len - seg > 0) {
        breakPos = findBreakIndex(text, seg, layoutWidth);
        curStr = text.substring(seg, breakPos + 1);
        bounds = font.getStringBounds(curStr, fontRenderContext);
        lineMetrics = font.getLineMetrics(curStr, fontRenderContext);
        newWidth = (float)bounds.getWidth();
        newHeight = (float)bounds.getHeight();
        addStringBox(curStr, 0, cursorY, newWidth, newHeight,
                     lineMetrics.getAscent());
        seg = breakPos + 1;
        if (seg < len) {
          cursorY += dY;
        }
        else {
          lineWidth = newWidth;
        }
      }
    }

    /**
     * Returns the index of the last character from seg that still fits after lineWidth. For
     * example, if "abc" fits but "abcd" does not, the loop breaks at pos 3 and returns 2. If even
     * one character is too wide it returns seg, so each chunk holds at least one character and
     * wrapText keeps moving forward.
     */
    private int findBreakIndex(String text, int seg, float layoutWidth) {
      int len = text.length();
      int pos = 0;
      for (pos = seg; pos < len; pos++) {
        Rectangle2D bounds = font.getStringBounds(text, seg, pos + 1, fontRenderContext);
        if (lineWidth + (float)bounds.getWidth() > layoutWidth) {
          break;
        }
      }
      return Math.max(seg, pos - 1);
    }

    /**
     * Selection state is read here, once per layout, so a change in the selection model shows only
     * after layout() runs again.
     */
    private void addLine(float lineY) {
      LineBox newLine = new LineBox();
      newLine.y = lineY;
      newLine.modelIndex = lineIndex;
      if (selectionModel != null) {
        newLine.selected = selectionModel.isSelectedIndex(lineIndex);
      }
      lines.add(newLine);
    }

    private void addStringBox(String text, float x, float y,
                              float width, float height, float ascent) {
      StringBox newStringBox;

      // A box at x 0 opens a new LineBox; later boxes join the current one. Every row's first word
      // is placed at x 0, so a current line always exists when one is needed.
      if (x == 0) {
        addLine(y);
      }

      newStringBox = new StringBox();
      newStringBox.string = text;
      newStringBox.x = x;
      newStringBox.y = y;
      newStringBox.width = width;
      newStringBox.height = height;
      newStringBox.ascent = ascent;
      ((LineBox)lines.get(getCurLine())).stringBoxList.add(newStringBox);
    }

    public void paint(Graphics2D g2D) {
      Graphics2D paintingG2D = (Graphics2D)g2D.create();
      paintingG2D.setFont(font);
      int lineCount = lines.size();
      boolean transformed = false;
      for (int i = 0; i < lineCount; i++) {
        LineBox curLine = (LineBox)lines.get(i);
        // A selected index shows just that model line: the first of its rows is moved up to y 0,
        // matching the height counted in updateBounds.
        if (selectedIndex != -1) {
          if (curLine.modelIndex == selectedIndex) {
            if (!transformed) {
              transformed = true;

              paintingG2D.translate(0,-curLine.y);

            }
            paintingG2D.setColor(color);
            curLine.paint(paintingG2D);
          }
        }
        else {
          if (curLine.selected) {
            // Selected lines get a full content-width bar in the border colour behind the text.
            paintingG2D.setColor(borderColor);
            paintingG2D.fill(new Rectangle2D.Float(0,curLine.y,
                                                   boxContentWidth, lineHeight));
          }
          paintingG2D.setColor(color);
          curLine.paint(paintingG2D);
        }
      }
      paintingG2D.dispose();
    }
  }

  /**
   * One visual row: its word boxes, its top y, the model line it came from, and whether that line
   * was selected at layout time.
   */
  final class LineBox {
    public ArrayList stringBoxList = new ArrayList();
    public float y;
    public boolean selected;
    public int modelIndex;
    public void paint(Graphics2D g2D) {
      int stringBoxCount = stringBoxList.size();
      for (int i = 0; i < stringBoxCount; i++) {
        ((StringBox)stringBoxList.get(i)).paint(g2D);
      }
    }
  }

  /**
   * One measured word. Its y is the top of its row, and x and width are used for the content
   * width.
   */
  final class StringBox {
    public String string;
    public float x;
    public float y;
    public float width;
    public float height;
    public float ascent;

    public void paint(Graphics2D g2D) {
      // Adds the ascent because the painter is given the baseline, while y holds the row's top.
      stringPainter.drawString(g2D, string, x, y + ascent);
    }
  }

}

package com.dallator.xml.core.ui.xhtml;

import com.dallator.util.StringUtils;
import com.dallator.xml.core.view.css.Edge;
import com.dallator.xml.core.view.css.border.BorderBoxSpec;
import com.dallator.xml.core.view.css.border.BorderColors;
import com.dallator.xml.core.view.css.border.BorderPainter;
import com.dallator.xml.core.view.css.border.BorderRenderer;
import com.dallator.xml.core.view.css.border.BorderStyles;
import com.dallator.xml.core.view.css.decoration.DecorationSettings;
import com.dallator.xml.core.view.css.decoration.TextBlock;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.geom.Rectangle2D;
import java.text.AttributedString;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

/**
 * This class handles the rendering and layout of list boxes.
 *
 */
public class ListBoxRenderer {

   //Private Fields

   private Color backgroundColor;  //The list background color.
   private int padding;  //The list padding.
   private Edge cssStyle = new Edge((short)0);
   private BorderStyles borderEdge = new BorderStyles((short)179);
   private Color borderColor;
   private BorderColors borderInfo = new BorderColors();
   private Insets margin;  //The list margins.
   private ListModel items;  //The list items.
   private Font font = new Font("SansSerif", Font.PLAIN, 12);  //The selected font.
   private Color textColor;  //The text color (normal state).
   FontRenderContext fontRenderContext;
   private int fixedWidth = -1;
   private int fixedHeight = -1;
   private boolean autoWidth;  //Automatically compute the list width.
   private boolean autoHeight;  //Automatically compute the list height.
   private int spacingFactor;  //The character count used for the default width.
   private int visibleRows;  //The number of visible rows in the list control.
   private boolean wrapText = true;  //Automatically word wrap the list text.
   private ListSelectionModel selectionModel;
   private int selectedIndex = -1;
   private int contentWidth;  //The content width, inclusive of borders and margins.
   private int contentHeight;  //The content height, inclusive of borders and margins.
   private int baselineOffset;
   private int textWidth;
   private int textHeight;
   private LineLayout lineLayout = new LineLayout();  //The list layout.
   DecorationSettings textToolkit;

   BorderPainter borderFactory;

   public ListBoxRenderer(FormElementFormatter toolkit) {
      textToolkit = toolkit.getBoxView().getViewRoot().getTextToolkit();
      borderFactory = toolkit.getBorderFactory();
      setTextColor(toolkit.getBlack());
      setBackgroundColor(toolkit.getWhite());
      setBorderColor(toolkit.getSilver());
   }

   //Public Methods

   public void setBackgroundColor(Color backgroundColor) {
      this.backgroundColor = backgroundColor;
   }

   public Color getBackgroundColor() {
      return backgroundColor;
   }

   public void setPadding(int padding) {
      this.padding = padding;
      cssStyle.setUniform(this.padding);
   }

   public int getPadding() {
      return padding;
   }

   public void setBorderColor(Color borderColor) {
      this.borderColor = borderColor;
      borderInfo.setColor(this.borderColor);
   }

   public Color getBorderColor() {
      return borderColor;
   }

   public void setMargin(Insets margin) {
      this.margin = margin;
   }

   public Insets getMargin() {
      return margin;
   }

   public void setFont(Font font) {
      this.font = font;
   }

   public Font getFont() {
      return font;
   }

   public void setFontRenderContext(FontRenderContext context) {
      this.fontRenderContext = context;
   }

   public FontRenderContext getFontRenderContext() {
      return fontRenderContext;
   }

   public void setTextColor(Color color) {
      this.textColor = color;
   }

   public Color getTextColor() {
      return textColor;
   }

   public void setFixedWidth(int width) {
      this.fixedWidth = width;
   }

   public int getFixedWidth() {
      return fixedWidth;
   }

   public void setFixedHeight(int height) {
      this.fixedHeight = height;
   }

   public int getFixedHeight() {
      return fixedHeight;
   }

   public void setAutoWidth(boolean flag) {
      this.autoWidth = flag;
   }

   public boolean isAutoWidth() {
      return autoWidth;
   }

   public void setAutoHeight(boolean flag) {
      this.autoHeight = flag;
   }

   public boolean isAutoHeight() {
      return autoHeight;
   }

   public void setSpacingFactor(int factor) {
      this.spacingFactor = factor;
   }

   public int getSpacingFactor() {
      return spacingFactor;
   }

   public void setVisibleRows(int rows) {
      this.visibleRows = rows;
   }

   public int getVisibleRows() {
      return visibleRows;
   }

   public void setWrapText(boolean flag) {
      this.wrapText = flag;
   }

   public boolean isWrapText() {
      return wrapText;
   }

   public void setModel(ListModel model) {
      this.items = model;
   }

   /**
    * Sets the list layout's text.
    *
    * @param text The list layout's text.
    */
   public void setText(String text) {
      //Split the text into a model.
      if (text != null) {
         // Line breaks are normalized first so that "\r\n" and "\r" split exactly like "\n".
         text = StringUtils.normalizeLineBreaksToLf(text);
         // The text replaces any model set through setModel with a new DefaultListModel.
         items = new DefaultListModel();
         int i = 0;
         int itemIndex = 0;
         int len = text.length();
         // A trailing newline adds no empty last item, because the loop ends once i reaches len;
         // "a\n\nb" gives three items, the middle one empty.
         while (i < len) {
            int start = i;
            while (true) {
               if (i >= len) {
                  //We're at the end of the string or we've no more newline characters to split on.
                  //Add the line.
                  ((DefaultListModel)items).addElement(text.substring(start, i));
                  break;
               }
               if (text.charAt(i) == '\n') {
                  //Add the line.
                  ((DefaultListModel)items).addElement(text.substring(start, i));
                  i++;  //Skip the newline character.
                  break;
               }
               i++;
            }
         } //end while
      } //end if
   } //end setText()

   public void setSelectionModel(ListSelectionModel model) {
      this.selectionModel = model;
   }

   public void setSelectedIndex(int index) {
      this.selectedIndex = index;
   }

   public int getContentWidth() {
      return contentWidth;
   }

   public int getContentHeight() {
      return contentHeight;
   }

   public int getTextWidth() {
      return textWidth;
   }

   public int getTextHeight() {
      return textHeight;
   }

   public int getBaselineOffset() {
      return baselineOffset;
   }

   /**
    * Updates the layout metrics so that the list layout's content can be
    * rendered correctly.
    */
   public void computeLayout() {
      // Font and render context must be set before layout; the "m" bounds give the minimum auto
      // width and the line metrics give row height and baseline.
      Rectangle2D rect = font.getStringBounds("m", fontRenderContext);
      LineMetrics mtrs = font.getLineMetrics("m", fontRenderContext);
      
      //First, compute the line width.
      float formatWidth;
      // A fixed width of -1 means "not set"; any other value, including zero, wins over both auto
      // and default width.
      if (fixedWidth != -1) {
         //Use the fixed width in computing the number of lines.
         formatWidth = fixedWidth;
      }
      else {
         if (autoWidth) {
            //Lay out without a width limit.
            formatWidth = Integer.MAX_VALUE;
         }
         else {
            //Compute the desired width with the first run's font, style, and size.
            formatWidth = defaultWidth();
         }
      }

      //Finally, perform the auto-layout.
      lineLayout.layout(formatWidth);

      //Compute the content width.
      if (fixedWidth != -1) {           //Use the fixed width.
         contentWidth = fixedWidth;
      }
      else {
         if (autoWidth) {               //Compute the width with the greatest possible line length.
            // The "m" width is a floor, so an empty list or all-blank items still get a visible
            // width.
            contentWidth = Math.max(lineLayout.maxLineWidth, (int)Math.ceil(rect.getWidth()));
         }
         else {                         //Compute the desired width with the first run's font, style, and size.
            contentWidth = defaultWidth();
         }
      }
      textWidth = contentWidth;
      // Margin must be non-null here; textWidth keeps only the inner width used for clipping and
      // selection bars.
      contentWidth += padding * 2 + (margin.left + margin.right);

      //Compute the content height.
      if (fixedHeight != -1) {
         //Use the fixed height.
         contentHeight = fixedHeight;
      }
      else {
         if (autoHeight) {
            //Compute the height from the laid-out lines.
            contentHeight = Math.max(lineLayout.totalHeight, (int)Math.ceil(mtrs.getHeight()));
         }
         else {
            //Compute the default height according to the number of visible rows.
            contentHeight = (int)Math.ceil(visibleRows * mtrs.getHeight());
         }
      }
      textHeight = contentHeight;
      contentHeight += padding * 2 + (margin.top + margin.bottom);
      // The baseline offset is measured from the bottom edge: padding, bottom margin and the
      // rounded descent plus leading of the font.
      baselineOffset = padding + margin.bottom + Math.round(mtrs.getDescent() + mtrs.getLeading());
   }

   private int defaultWidth() {
      //desired width = the number of characters * the base char avg. width.
      float size = font.getSize2D();
      // With a 12pt font and spacingFactor 20 this gives 24 + 20 * 6 = 144 pixels; a zero factor
      // still leaves two ems of width.
      return Math.round(size * 2.0f) + (spacingFactor * Math.round(size / 2.0f));
   }

   /**
    * Paints the list layout to the specified graphics context.
    *
    * @param g2d        The graphics context on which the list layout will be rendered.
    * @param offsetX    The offset of the upper-left corner of the list layout's background rectangle.
    * @param offsetY    The offset of the upper-left corner of the list layout's background rectangle.
    */
   public void paint(Graphics2D g2d, int offsetX, int offsetY) {
      // A copy is used so translate and clip do not leak into the caller's graphics.
      g2d = (Graphics2D)g2d.create();

      //Paint the background.
      if (backgroundColor != null) {
         g2d.setColor(backgroundColor);
         g2d.fillRect(offsetX, offsetY, contentWidth, contentHeight);
      }

      //Paint the border.
      if ((borderColor != null) && (padding > 0)) {
         BorderRenderer renderer = borderFactory.createRenderer(
                 new BorderBoxSpec(new Rectangle(offsetX, offsetY, contentWidth, contentHeight),
                       cssStyle, null, borderEdge, borderInfo, null, null, false
                 )
         );
         if (renderer != null) {
            renderer.paint(g2d);
         }
      }

      //Paint the text.
      g2d.translate(offsetX + padding + margin.left, offsetY + padding + margin.top);
      // Text that overflows a fixed or default size is cut off at the text box.
      g2d.clipRect(0, 0, textWidth, textHeight);
      lineLayout.paint(g2d);

      //Dispose of the temporary graphics.
      g2d.dispose();
   }

   /**
    * Paints the list layout to the specified graphics context.
    *
    * @param g2d The graphics context on which the list layout will be rendered.
    */
   public void paint(Graphics2D g2d) {
      paint(g2d, 0, 0);
   }

   //Private Classes

   final class LineLayout {  //The layout of a sequence of runs.
      private ArrayList lines;  //The list of lines in this layout.
      private int currentItem;  //The current item being laid out.
      private float lineX, lineY;  //The line's relative starting position.
      private int maxLineWidth;
      private int totalHeight;
      private float lineHeight;  //Cache the height of the text, as an optimization.

      public LineLayout() {
         lines = new ArrayList();
      }

      public int getLastLineIndex() {
         return lines.size() - 1;
      }

      private ArrayList splitWords(String text) {
         //Split the text on spaces and newlines.
         ArrayList list = new ArrayList(1);
         if (text != null) {
            text = StringUtils.normalizeLineBreaksToLf(text);
            int len = text.length(), i = 0;
            while (i < len) {
               int start = i;
               while (i < len) {
                  char c = text.charAt(i);
                  if ((c == ' ') || (c == '\n')) {
                     break;
                  }
                  i++;
               }
               // A space or newline becomes its own one-character word, so "a b" yields "a", " ",
               // "b" and spacing is kept as measured runs.
               if (i == start) {
                  i++;
               }
               list.add(text.substring(start, i));
            }
         }
         return list;
      }

      /**
       * Computes the maximum line width and the total height of the text.
       */
      private void computeSizes() {
         maxLineWidth = 0;
         totalHeight = 0;
         int size = lines.size();
         for (int i = 0; i < size; i++) {
            ItemLine line = (ItemLine)lines.get(i);
            int size2 = line.runs.size();

            //Compute the total height.
            if ((selectedIndex == -1) || (selectedIndex == line.itemIndex)) {
               totalHeight += (int)Math.ceil(lineHeight);
            }
            for (int j = 0; j < size2; j++) {
               TextRun run = (TextRun)line.runs.get(j);
               // The width is measured from each run's right edge, so wrapped pieces and trailing
               // spaces both count.
               maxLineWidth = (int)Math.ceil(Math.max((float)maxLineWidth, run.x + run.width));
            }
         } //end for
      } //end computeSizes()

      /**
       * Initiate an auto-layout for the list model on this layout object.
       *
       * @param prefWidth  The preferred line length.
       */
      public void layout(float prefWidth) {
         lineX = lineY = 0;
         lines.clear();
         
         //Layout the list items.
         layoutItems(prefWidth);

         //Compute the sizes.
         computeSizes();
      }

      /**
       * Auto-layout the list.
       *
       * @param prefWidth  The preferred width of the list's content.
       */
      private void layoutItems(float prefWidth) {
         int numItems = items.getSize();
         // Every line uses the "m" height, so rows have an even pitch whatever the glyphs.
         lineHeight = (float)font.getLineMetrics("m", fontRenderContext).getHeight();
         for (currentItem = 0; currentItem < numItems; currentItem++) {
            //Lay out the list item.
            ArrayList words = splitWords((String)items.getElementAt(currentItem));
            int numWords = words.size();
            if (numWords == 0) {
               startLine(lineY);
            }
            for (int i = 0; i < numWords; i++) {
               String currentWord = (String)words.get(i);
               Rectangle2D rect = font.getStringBounds(currentWord, fontRenderContext);
               LineMetrics mtrs = font.getLineMetrics(currentWord, fontRenderContext);
               float wordWidth = (float)rect.getWidth();
               float wordHeight = (float)rect.getHeight();
               // A word that fits, including a blank, stays on the current line; with wrapping off
               // every word stays there, however wide.
               if ((lineX + wordWidth) <= prefWidth) {
                  //Add the word to the current line.
                  addRun(currentWord, lineX, lineY, wordWidth, wordHeight, mtrs.getAscent());
                  lineX += wordWidth;
               }
               else if (!wrapText) {
                  //Add the word to the current line.
                  addRun(currentWord, lineX, lineY, wordWidth, wordHeight, mtrs.getAscent());
                  lineX += wordWidth;
               }
               else {
                  if (wordWidth <= prefWidth) {
                     //The word will fit on the next line.
                     if (lineX == 0) {
                        //We're already on a new line.
                        addRun(currentWord, 0, lineY, wordWidth, wordHeight, mtrs.getAscent());
                        lineY += lineHeight;
                     }
                     else if (currentWord.equalsIgnoreCase(" ")) {
                        //This is a blank space before the next word.
                        lineY += lineHeight;
                        lineX = 0;
                     }
                     else {
                        //We've processed a word on the current line.
                        lineY += lineHeight;
                        lineX = wordWidth;
                        addRun(currentWord, 0, lineY, wordWidth, wordHeight, mtrs.getAscent());
                     }
                  }
                  else {
                     //The word will never fit on any line.
                     if (lineX != 0) {
                        //Start the word on a new line if we're not already on one.
                        lineX = 0;
                        lineY += lineHeight;
                     }
                     // Words wider than the whole line are split into pieces by character.
                     layoutWrappedText(currentWord, prefWidth, lineHeight);
                  }
               } //end if ((lineX + wordWidth) <= prefWidth)
            } //end for (int i = 0; i < numWords; i++)

            //Start a new line.
            lineX = 0;
            lineY += lineHeight;
         } //end for (currentItem = 0; currentItem < numItems; currentItem++)
      } //end layoutItems()

      /**
       * Breaks a word that is wider than the area into pieces that each
       * fit on a line, and lays out each piece on its own line.
       *
       * @param currentWord   The text to wrap.
       * @param formatWidth   The area width.
       * @param lineHeight    The current line height.
       */
      private void layoutWrappedText(String currentWord, float formatWidth, float lineHeight) {

         int wordLength = currentWord.length();
         int span, start = 0;
         while ((wordLength - start) > 0) {
            //Perform the word wrap.
            span = findBreak(currentWord, start, formatWidth);
            // findBreak returns the last index that still fits, but never less than start, so at
            // least one character is placed per line and the loop always advances.
            String piece = currentWord.substring(start, span + 1);

            //Compute the layout set for this piece.
            Rectangle2D rect = font.getStringBounds(piece, fontRenderContext);
            LineMetrics mtrs = font.getLineMetrics(piece, fontRenderContext);
            float wordWidth = (float)rect.getWidth();
            float wordHeight = (float)rect.getHeight();
            addRun(piece, 0, lineY, wordWidth, wordHeight, mtrs.getAscent());
            start = span + 1;

            //Skip forward to a new line if there's still text to be laid out.
            if (start < wordLength) {
               lineY += lineHeight;
            }
            else {
               // After the last piece the line goes on from its right edge.
               lineX = wordWidth;
            }
         } //end while ((wordLength - start) > 0)
      } //end layoutWrappedText()

      private int findBreak(String currentWord, int start, float formatWidth) {
         int i;
         int wordLength = currentWord.length();
         for (i = start; i < wordLength; i++) {
            Rectangle2D rect = font.getStringBounds(currentWord, start, i + 1, fontRenderContext);
            // lineX is zero whenever this is reached from layoutWrappedText, so the piece is
            // measured against the full width.
            if ((lineX + (float)rect.getWidth()) > formatWidth) {
               break;
            }
         }
         return Math.max(start, i - 1);
      }

      private void startLine(float y) {
         ItemLine line = new ItemLine();
         line.y = y;
         line.itemIndex = currentItem;
         // Without a selection model no line is marked selected.
         if (selectionModel != null) {
            line.selected = selectionModel.isSelectedIndex(currentItem);
         }
         lines.add(line);
      }

      private void addRun(String text, float x, float y, float width, float height, float baseline) {
         // A run at x zero always opens a new ItemLine; all other runs join the last line, so the
         // first run of a layout must be at x zero.
         if (x == 0) {
            //Add the new line.
            startLine(y);
         }
         //Add the new run.
         TextRun run = new TextRun();
         run.text = text;
         run.x = x;
         run.y = y;
         run.width = width;
         run.height = height;
         run.ascent = baseline;
         ((ItemLine)lines.get(getLastLineIndex())).runs.add(run);
      }

      /**
       * Paints the text to the specified graphics context.
       *
       * @param g2d The graphics context on which the text will be rendered.
       */
      public void paint(Graphics2D g2d) {
         g2d = (Graphics2D)g2d.create();

         //Paint each of the text lines.
         int size = lines.size();
         boolean translated = false;
         for (int i = 0; i < size; i++) {
            ItemLine line = (ItemLine)lines.get(i);
            // With a selected index only that item is painted, shifted up so its first line sits
            // at the top; otherwise all lines are painted and selected ones get a bar in the
            // border color.
            if (selectedIndex != -1) {
               if (line.itemIndex == selectedIndex) {
                  if (!translated) {
                     translated = true;
                     g2d.translate(0, -line.y);
                  }
                  line.paint(g2d, font, textColor);
               }
            }
            else {
               if (line.selected) {
                  g2d.setColor(borderColor);
                  g2d.fill(new Rectangle2D.Float(0, line.y, textWidth, lineHeight));
               }
               line.paint(g2d, font, textColor);
            }
         }

         //Dispose of the temporary graphics.
         g2d.dispose();
      }
   }

   final class ItemLine {  //A single line of a list item.
      public ArrayList runs;
      public float y;
      public boolean selected;
      public int itemIndex;

      public ItemLine() {
         runs = new ArrayList();
      }

      public void paint(Graphics2D g2d, Font font, Color textColor) {
         int size = runs.size();
         for (int i = 0; i < size; i++) {
            TextRun run = (TextRun)runs.get(i);
            run.paint(g2d, font, textColor);
         }
      }
   }

   final class TextRun {
      public String text;
      public float x, y;
      public float width;
      public float height;
      public float ascent;

      public void paint(Graphics2D g2d, Font font, Color textColor) {
         AttributedString as = new AttributedString(text);
         as.addAttribute(TextAttribute.FONT, font);
         as.addAttribute(TextAttribute.FOREGROUND, textColor);
         TextBlock textBlock = textToolkit.createTextBlock();
         textBlock.setText(as.getIterator());
         textBlock.setFontRenderContext(fontRenderContext);
         textBlock.setX(x);
         // y is the top of the line, so the ascent moves the text down onto its baseline.
         textBlock.setY(y + ascent);
         textBlock.paint(g2d);
      } //end paint(Graphics2D)
   } //end class TextRun
}

package com.dallator.util.swing;

import com.dallator.util.awt.PaintHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * Popup menu offering a 5 by 6 grid of color swatches, a text field for typing a color and a "More
 * Colors..." button. Subclasses decide what a chosen color, typed text or the full chooser request
 * means, and supply each swatch's tooltip.
 */
public abstract class ColorChooserMenu extends JPopupMenu  {
  //
  //
  // Private Fields
  //
  //

  private SwatchSelectListener swatchListener = new SwatchSelectListener( );
  /**
   * One field instance is shared by the listener and the text accessors, so text set through
   * setEnteredText is what a later Enter submits.
   */
  private JTextField textField = new JTextField( );

  //
  //
  // Constructor
  //
  //

  public ColorChooserMenu( ) {
    super( );
    // buildUi runs during construction, before any subclass fields are initialised, so the
    // colorTooltip call it makes for every swatch must not rely on subclass state. Calling buildUi
    // again adds a second root panel.
    buildUi( );
  }

  //
  //
  // Public Methods
  //
  //

  public void buildUi( ) {
    // Root panel has a spacer around the edge of a couple points to keep things from getting
    // too crowded against the border.
    JPanel rootPanel = new JPanel( );
    rootPanel.setLayout( new BorderLayout( ) );
    rootPanel.setBorder( new EmptyBorder( 2, 2, 2, 2 ) );
    add( rootPanel );

    // Color Swatches toolbar
    JToolBar toolBar = new JToolBar( );
    toolBar.setFloatable( false );
    toolBar.setRollover( true );
    // Five rows of six cells give 30 slots, but 40 swatches are added below. GridLayout keeps the
    // row count and derives the columns from the component count, so the grid lays out as 5 rows
    // of 8.
    toolBar.setLayout( new GridLayout( 5, 6 ) );
    // The bottom padding separates the swatch grid from the text field below it.
    toolBar.setBorder( new EmptyBorder( 0, 0, 2, 0 ) );
    toolBar.setOpaque( false );
    rootPanel.add( toolBar, BorderLayout.NORTH );

    // Text Entry Field for specifying a color via the keyboard.
    textField.addActionListener( new TextEntryListener( ) );
    rootPanel.add( textField, BorderLayout.CENTER );

    // Swatches fill the grid left to right, row by row, so the order of these calls is the
    // on-screen order.
    toolBar.add( new ColorSwatch( new Color( 0, 0, 0 ) ) );
    toolBar.add( new ColorSwatch( new Color( 153, 51, 0 ) ) );
    toolBar.add( new ColorSwatch( new Color( 51, 51, 0 ) ) );
    toolBar.add( new ColorSwatch( new Color( 0, 51, 0 ) ) );
    toolBar.add( new ColorSwatch( new Color( 0, 51, 102 ) ) );
    toolBar.add( new ColorSwatch( new Color( 0, 0, 128 ) ) );
    toolBar.add( new ColorSwatch( new Color( 51, 51, 153 ) ) );
    toolBar.add( new ColorSwatch( new Color( 51, 51, 51 ) ) );
    toolBar.add( new ColorSwatch( new Color( 128, 0, 0 ) ) );
    toolBar.add( new ColorSwatch( new Color( 255, 102, 0 ) ) );
    toolBar.add( new ColorSwatch( new Color( 128, 128, 0 ) ) );
    toolBar.add( new ColorSwatch( new Color( 0, 128, 0 ) ) );
    toolBar.add( new ColorSwatch( new Color( 0, 128, 128 ) ) );
    toolBar.add( new ColorSwatch( new Color( 0, 0, 255 ) ) );
    toolBar.add( new ColorSwatch( new Color( 102, 102, 153 ) ) );
    toolBar.add( new ColorSwatch( new Color( 128, 128, 128 ) ) );
    toolBar.add( new ColorSwatch( new Color( 255, 0, 0 ) ) );
    toolBar.add( new ColorSwatch( new Color( 255, 165, 0 ) ) );
    toolBar.add( new ColorSwatch( new Color( 153, 204, 0 ) ) );
    toolBar.add( new ColorSwatch( new Color( 51, 153, 102 ) ) );
    toolBar.add( new ColorSwatch( new Color( 51, 204, 204 ) ) );
    toolBar.add( new ColorSwatch( new Color( 51, 102, 255 ) ) );
    toolBar.add( new ColorSwatch( new Color( 128, 0, 128 ) ) );
    toolBar.add( new ColorSwatch( new Color( 153, 153, 153 ) ) );
    toolBar.add( new ColorSwatch( new Color( 255, 0, 255 ) ) );
    toolBar.add( new ColorSwatch( new Color( 255, 204, 0 ) ) );
    toolBar.add( new ColorSwatch( new Color( 255, 255, 0 ) ) );
    toolBar.add( new ColorSwatch( new Color( 0, 255, 0 ) ) );
    toolBar.add( new ColorSwatch( new Color( 0, 255, 255 ) ) );
    toolBar.add( new ColorSwatch( new Color( 0, 204, 255 ) ) );
    toolBar.add( new ColorSwatch( new Color( 153, 51, 102 ) ) );
    toolBar.add( new ColorSwatch( new Color( 192, 192, 192 ) ) );
    toolBar.add( new ColorSwatch( new Color( 255, 153, 204 ) ) );
    toolBar.add( new ColorSwatch( new Color( 255, 204, 153 ) ) );
    toolBar.add( new ColorSwatch( new Color( 255, 255, 153 ) ) );
    toolBar.add( new ColorSwatch( new Color( 204, 255, 204 ) ) );
    toolBar.add( new ColorSwatch( new Color( 204, 255, 255 ) ) );
    toolBar.add( new ColorSwatch( new Color( 153, 204, 255 ) ) );
    toolBar.add( new ColorSwatch( new Color( 204, 153, 255 ) ) );
    toolBar.add( new ColorSwatch( new Color( 255, 255, 255 ) ) );

    // A button bar for the 'More Colors' button.
    JToolBar moreColorsToolBar = new JToolBar( );
    moreColorsToolBar.setFloatable( false );
    moreColorsToolBar.setRollover( true );
    moreColorsToolBar.setLayout( new FlowLayout( FlowLayout.CENTER, 0, 0 ) );
    moreColorsToolBar.setBorder( new EmptyBorder( 2, 0, 0, 0 ) );
    moreColorsToolBar.setOpaque( false );
    rootPanel.add( moreColorsToolBar, BorderLayout.SOUTH );

    JButton button = new JButton( "More Colors..." );
    button.addActionListener( new MoreColorsListener( ) );
    moreColorsToolBar.add( button );
  }


  /**
   * Sets the text of the color entry field.
   *
   * @param text new value for the field.
   */
  public void setEnteredText( String text ) {
    textField.setText( text );
  }


  /**
   * @return text of the color entry field
   */
  public String getEnteredText( ) {
    return textField.getText( );
  }


  /**
   * Extension point: receives the color of the clicked swatch, called just before the menu hides.
   */
  public abstract void onColorSelected( Color color );

  
  /**
   * Extension point: handle text-field input
   *
   * @param text value from the entry field
   */
  public abstract void onTextEntered( String text );


  /**
   * Extension point: Show a full color chooser dialog
   */
  public abstract void onMoreColors( );


  /**
   * @param color color whose tooltip is desired
   * @return name or tooltip explaining the color
   */
  public abstract String colorTooltip( Color color );


  //
  //
  // Inner Classes
  //
  //


  /**
   * Common listener for handling the ActionEvents fired by the individual swatches and
   * passing the selected color back to the menu.
   */
  private class SwatchSelectListener implements ActionListener {

    /**
     * Every swatch shares this listener, so the event source is always a ColorSwatch.
     */
    public void actionPerformed( ActionEvent e ) {
      ColorSwatch swatch = (ColorSwatch) e.getSource( );
      onColorSelected( swatch.getColor( ) );
      // Hiding comes after the callback, so the handler still runs while the menu is showing.
      setVisible( false );
    }
  }

  /**
   * Listener that passes the text typed into the entry field on when it is confirmed.
   */
  private class TextEntryListener implements ActionListener {

    /**
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed( ActionEvent e ) {
      onTextEntered( textField.getText( ) );
      // The text is passed on unchanged, even when it is empty. Parsing it and handling bad input
      // is left to onTextEntered.
      setVisible( false );
    }
  }


  /**
   * A rather simple listener wrapper for the 'More Colors' command.
   */
  private class MoreColorsListener implements ActionListener {

    public void actionPerformed( ActionEvent e ) {
      // The popup is hidden first so it is gone before onMoreColors opens its dialog.
      setVisible( false );
      onMoreColors( );
    }
  }


  /**
   * ColorSwatch buttons are shown for each "standard" colors shown in the popup grid.
   */
  private class ColorSwatch extends JButton {
    /**
     * The swatch's color
     */
    private Color color = null;

    /**
     * Colors for painting the highlight, shadow, background, and frame.
     */
    private Color highlightColor = UIManager.getColor( "controlLtHighlight" );
    /**
     * These are read once per swatch when it is built, so a later look-and-feel change does not
     * reach swatches that already exist.
     */
    private Color shadowColor = UIManager.getColor( "controlDkShadow" );
    private Color faceColor = UIManager.getColor( "control" );
    private Color gridColor = UIManager.getColor( "Table.gridColor" );

    /**
     * Constructor for Color Swatches
     *
     * @param color The color to display as a swatch.
     */
    public ColorSwatch( Color color ) {
      super( );
      this.color = color;
      addActionListener( swatchListener );
      setToolTipText( colorTooltip( color ) );
    }


    /**
     * @return Color property value.
     */
    public Color getColor( ) {
      return color;
    }


    /**
     * @see java.awt.Component#getPreferredSize()
     */
    public Dimension getPreferredSize( ) {
      // A fixed 20 by 20 preferred size sets the cell size used by the swatch grid.
      return new Dimension( 20, 20 );
    }


    /**
     * @see java.awt.Component#paint(java.awt.Graphics)
     */
    public void paint( Graphics g ) {
      // paint is overridden as a whole, so no look-and-feel button painting is done. Only the
      // face, the color square and the bevel below are drawn.
      PaintHelper helper = PaintHelper.getInstance( );
      int width = getWidth( );
      int height = getHeight( );
      ButtonModel model = getModel( );

      helper.fillRectArea( g, 0, 0, width, height, faceColor );
      // The color square is inset 3 pixels on every side, so on a 20 pixel swatch it is 14 by 14.
      helper.fillRectArea( g, 3, 3, width - 6, height - 6, color );
      helper.drawFrameArea( g, 3, 3, width - 6, height - 6, 1, gridColor );

      // The bevel appears only on rollover or press. When armed, shadow is drawn top and left with
      // highlight bottom and right to look pushed in; otherwise the colors are swapped to look
      // raised.
      if( model.isRollover( ) || model.isPressed( ) ) {
        if( model.isArmed( ) ) {
          helper.fillRectArea( g, 0, 0, width, 1, shadowColor );
          helper.fillRectArea( g, 0, 0, 1, height, shadowColor );
          helper.fillRectArea( g, 0, height - 1, width, 1, highlightColor );
          helper.fillRectArea( g, width - 1, 0, 1, height, highlightColor );
        } else {
          helper.fillRectArea( g, 0, 0, width, 1, highlightColor );
          helper.fillRectArea( g, 0, 0, 1, height, highlightColor );
          helper.fillRectArea( g, 0, height - 1, width, 1, shadowColor );
          helper.fillRectArea( g, width - 1, 0, 1, height, shadowColor );
        }
      }
    }
  }
}

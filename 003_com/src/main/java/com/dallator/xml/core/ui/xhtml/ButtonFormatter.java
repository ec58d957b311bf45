/*
 * Wraps a form button element in one of two controls. When isXhtmlEnabled() is true it uses a
 * Swing StyledButton; otherwise it uses a FormElementLabel that draws the value text itself.
 * createControls builds the control and reads the value attribute. applyStyle copies font, colour
 * and border onto it and takes the resulting size, and layoutContent re-measures it. release drops
 * both controls and detaches the style handle. applyStyle, layoutContent and paint dereference the
 * control that createControls made, so createControls must run first for the same mode.
 */
package com.dallator.xml.core.ui.xhtml;

import com.dallator.xml.core.view.css.invalidation.EventListenerAttacher;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.border.CompoundBorder;

/**
 * This class represents the button element.
 */
public class ButtonFormatter extends FormElementRenderer {

    /**
     * Holds the value attribute as last read; it becomes null after release.
     */
    private String cachedValue = "";

    /**
     * Set only in XHTML mode; it stays null in label mode and after release, and getComponent
     * returns it as is.
     */
    private StyledButton button;
    /**
     * Binds the button to the view root and this node; it is detached and cleared in release.
     */
    private EventListenerAttacher styleHandle;
    /**
     * Registered on the button model only while the element is decorated; applyStyle adds or
     * removes it, so at most one is attached.
     */
    private PressedStateListener stateListener;

    // stand in if xhtml is disabled
    private FormElementLabel textPainter;

    /**
     	* Constructor
     	*
     	* @param formatter The FormElementFormatter for this ButtonFormatter
     */
    public ButtonFormatter(FormElementFormatter formatter) {
        super(formatter);
    }

    /**
     * Returns null after release, and "" before createControls has run.
     */
    public String getCachedValue() {
        return this.cachedValue;
    }

    @Override
    public void createControls() {
        super.createControls();
        // The value is read before either control is built, so the initial button text or label
        // text is already known.
        this.cachedValue = this.readValueAttribute();
        if (this.isXhtmlEnabled()) {
            this.button = new StyledButton();
            this.button.setText(applyTextTransform(this.cachedValue));
            this.button.addActionListener(new ClickListener());
            // The style attacher is created once and only released in release.
            if (this.styleHandle == null) {
                this.styleHandle = new EventListenerAttacher();
                this.styleHandle.attach(this.button, getBoxView().getViewRoot(), this.getNode());
            }
        }
        else {
            // In label mode the button is left unset, so getComponent yields null and paint draws
            // this label instead.
            this.textPainter = new FormElementLabel(this.formatter);
        }
    }

    @Override
    public void release() {
        this.cachedValue = null;
        this.button = null;
        this.textPainter = null;
        // The handle is detached before it is cleared, so the listeners it attached to the button
        // are removed.
        if (this.styleHandle != null) {
            this.styleHandle.detach();
            this.styleHandle = null;
        }
        // The superclass release runs after this class has dropped its own controls.
        super.release();
    }

    public String readValueAttribute() {
        // A missing value attribute gives "", so the text setters below never receive null.
        return getAttribute("value", "");
    }

    @Override
    public void applyStyle() {
        super.applyStyle();
        // The value is re-read on each style pass, so a changed attribute shows after the next
        // restyle.
        this.cachedValue = this.readValueAttribute();
        if (this.isXhtmlEnabled()) {
            this.button.setText(applyTextTransform(this.cachedValue));
            this.button.setFont(this.getFont2().getFont());
            this.button.setForeground(this.getColor());
            // A fixed margin of 1 pixel at the top and bottom and 3 pixels at the left and right.
            this.button.setMargin(new Insets(1,3,1,3));
            if (this.isDecorated()) {
                // remove swing button look
                this.button.setBorder(BorderFactory.createEmptyBorder());
                this.button.setBorderPainted(false);
                this.button.setContentAreaFilled(false);
                // The null check stops repeated applyStyle calls from adding the same listener
                // twice.
                if (this.stateListener == null) {
                    this.stateListener = new PressedStateListener(this, this.button);
                    this.button.getModel().addChangeListener(this.stateListener);
                }
                this.applyBorder(2, (short) 199, this.formatter.getSilver());
            }
            else {
                //restore swing button look
                this.button.setBorder(new CompoundBorder(
                    (new StyledButton()).getBorder(),
                    BorderFactory.createEmptyBorder()));
                this.button.setBorderPainted(true);
                this.button.setContentAreaFilled(true);
                // Undecorated buttons keep no pressed-state listener, so a later decorated pass
                // registers a new one.
                if (this.stateListener != null) {
                    this.button.getModel().removeChangeListener(this.stateListener);
                    this.stateListener = null;
                }
            }
            // The size is read after every style change above, so it includes the font, the margin
            // and the chosen border.
            Dimension dimension = this.button.getPreferredSize();
            this.setWidth(dimension.width);
            this.setHeight(dimension.height);
        }
        else {
            this.applyBorder(2, (short) 199, this.formatter.getSilver());
            this.textPainter.setText(applyTextTransform(this.cachedValue));
            this.textPainter.setFont(this.getFont2());
            this.textPainter.setFontRenderContext(getFontRenderContext2());
            this.textPainter.setTextColor(this.getColor());
            this.textPainter.setFixedWidth(this.getSpecifiedWidth());
            this.textPainter.setFixedHeight(this.getSpecifiedHeight());
            this.textPainter.setBorderTop(1);
            this.textPainter.setBorderRight(3);
            this.textPainter.setBorderBottom(2);
            this.textPainter.setBorderLeft(3);
            // When a background is set, the label gets no background colour of its own. Otherwise
            // it gets getWhiteColor(), which here returns the formatter's silver.
            if (this.hasBackground()) {
                this.textPainter.setBackgroundColor(null);
            }
            else {
                this.textPainter.setBackgroundColor(getWhiteColor());
            }
            // measure must follow all of the setters above, because the outer width and height
            // read back next come from them.
            this.textPainter.measure();
            this.setWidth(this.textPainter.getOuterWidth());
            this.setHeight(this.textPainter.getOuterHeight());
        }
    }

    /**
     	* Computes the size of this ButtonFormatter.
     	*
     	* @param maxWidth Maximum width.
    	* @param maxHeight Maximum height.
    	*/
    @Override
    public void layoutContent(float maxWidth, float maxHeight) {
        // maxWidth and maxHeight are not consulted; the size comes only from the button's
        // preferred size or from the label's measurement.
        if (this.isXhtmlEnabled()) {
            Dimension dimension = this.button.getPreferredSize();
            this.setWidth(dimension.width);
            this.setHeight(dimension.height);
        }
        else {
            this.textPainter.setFixedWidth(this.getSpecifiedWidth());
            this.textPainter.setFixedHeight(this.getSpecifiedHeight());
            this.textPainter.measure();
            this.setWidth(this.textPainter.getOuterWidth());
            this.setHeight(this.textPainter.getOuterHeight());
        }
    }

    /**
     	* Paints the content of this ButtonFormatter.
     	*
     	* @param g2d The Graphics2D to paint upon.
    	*/
    @Override
    public void paint(Graphics2D g2d) {
        // Only label mode paints here; in XHTML mode the Swing button draws itself as a component.
        if (this.textPainter != null) {
            this.textPainter.paint(g2d);
        }
    }

    /**
     	* Gets the color of this component's background.
    	*/
    @Override
    public Color getWhiteColor() {
        return this.formatter.getSilver();
    }

    /**
     	* Get this ButtonFormatter's coresponding JComponent.
     	*
    	* @return JComponent The coresponding JComponent.
    	*/
    @Override
    public JComponent getComponent() {
        return this.button;
    }

    /**
     	* Buttons have no value to restore.
    	*/
    @Override
    public void restoreValue() {
    }

    /**
     * Empty hook that ClickListener calls on every button action; subclasses override it to react
     * to clicks.
     */
    public void handleClick() {
    }

    /**
     * Whenever Swing calls updateUI, for example after a look-and-feel change, the owning
     * formatter is restyled so that the custom border and font are applied again.
     */
    final class StyledButton extends JButton {
        @Override
        public void updateUI() {
            super.updateUI();
            ButtonFormatter.this.getFormatter().restyle();
        }
    }

    /**
     	* A ActionListener for a the button.
     	*/
    final class ClickListener implements ActionListener {

    	/**
     		* An action was performed on the listened component.
         	*
         	* @param e The ActionEvent.
        	*/
        @Override
        public void actionPerformed(ActionEvent e) {
        	// Forwards each action to the outer handleClick, so subclasses get clicks without
        	// handling ActionEvent.
        	handleClick();
        }

    }

}

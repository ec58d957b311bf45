package com.dallator.edf.transfer;

import com.dallator.edf.EditorPane;
import com.dallator.util.SystemInfo;
import com.dallator.util.awt.FocusUtils;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.swing.SwingIcons;
import com.dallator.xml.core.view.css.Revalidatable;
import com.dallator.xml.core.view.css.RevalidateListener;

import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultButtonModel;
import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.LayoutFocusTraversalPolicy;

/**
 * Overview: A repeater view implementation that uses Swing popup window.
 *
 */
public final class SwingRepeaterView extends BeanObject implements RepeaterView {

    /** Modifiers that disarm the repeat key when held together with it. */
    private static final int disarmModifiers =
        InputEvent.SHIFT_MASK | InputEvent.ALT_MASK | InputEvent.ALT_GRAPH_MASK;

    private final ImportRepeater importRepeater;

    /**
     * No info icon is set by default, so the label is built without one unless setInfoIcon is
     * called.
     */
    private Icon infoIcon;
    /**
     * The default label names the repeat key, which must stay in line with repeatKeyCode below.
     */
    private String text = SystemInfo.isMacOs()
        ? "(Cmd)"
        : "(Ctrl)";
    private Icon arrowIcon = SwingIcons.ARROW_ICON;
    /**
     * Shared instance: callers of getInsets can change it in place, and that change fires no
     * event.
     */
    private Insets insets = new Insets(3, 3, 3, 3);

    private int repeatKeyCode = SystemInfo.isMacOs()
        ? KeyEvent.VK_META
        : KeyEvent.VK_CONTROL;

    private EditorPane editor;
    private ImportDescriptor importDescriptor;
    private PopupRepeaterView popupView;
    private RepeaterPopupMenu popupMenu;
    private PopupKeyListener keyListener;
    private RevalidateHandler revalidateListener;
    private boolean keyArmed;
    private boolean selectionMade;

    public SwingRepeaterView(ImportRepeater importRepeater) {
        this.importRepeater = importRepeater;
    }

    public ImportRepeater getImportRepeater() {
        return this.importRepeater;
    }

    public void setInfoIcon(Icon infoIcon) {
        if (!SystemInfo.objectsEqual(infoIcon, this.infoIcon)) {
            Icon oldInfoIcon = this.infoIcon;
            this.infoIcon = infoIcon;
            this.firePropertyChange("infoIcon", oldInfoIcon, infoIcon);
        }
    }

    public Icon getInfoIcon() {
        return this.infoIcon;
    }

    public void setText(String text) {
        if (!SystemInfo.objectsEqual(text, this.text)) {
            String oldText = this.text;
            this.text = text;
            this.firePropertyChange("text", oldText, text);
        }
    }

    public String getText() {
        return this.text;
    }

    public void setArrowIcon(Icon arrowIcon) {
        if (!SystemInfo.objectsEqual(arrowIcon, this.arrowIcon)) {
            Icon oldArrowIcon = this.arrowIcon;
            this.arrowIcon = arrowIcon;
            this.firePropertyChange("arrowIcon", oldArrowIcon, arrowIcon);
        }
    }

    public Icon getArrowIcon() {
        return this.arrowIcon;
    }

    public void setInsets(Insets insets) {
        if (!SystemInfo.objectsEqual(insets, this.insets)) {
            Insets oldInsets = this.insets;
            this.insets = insets;
            this.firePropertyChange("insets", oldInsets, insets);
        }
    }

    public Insets getInsets() {
        return this.insets;
    }

    /**
     * Shows the import repeater view.
     */
    public void enableView() {
        // Calling this again while the popup exists does nothing. disableView sets popupView to
        // null, which allows a rebuild.
        if (this.popupView == null) {
            this.editor = this.importRepeater.getComponent();
            // Captured once per display, so the menu keeps offering the flavors of the import that
            // opened it.
            this.importDescriptor = this.importRepeater.getImportDescriptor();

            this.popupView = this.buildPopupView();
            this.editor.add(this.popupView);
            // The editor layout is not expected to size this child, so size and location are set
            // here directly.
            this.popupView.setSize(this.popupView.getPreferredSize());
            this.popupView.setLocation(this.computePopupLocation());
            this.editor.revalidate();
            this.editor.repaint();
            Rectangle bounds = this.popupView.getBounds();
            // Grown by 3 pixels on each side, so scrolling also brings a small margin around the
            // popup into view.
            bounds.grow(3, 3);
            this.editor.scrollRectToVisible(bounds);
            if (this.keyListener == null) {
                this.keyListener = new PopupKeyListener();
                this.editor.addKeyListener(this.keyListener);
            }
            if (this.revalidateListener == null) {
                this.revalidateListener = new RevalidateHandler();
                // Layout changes move the caret position, so the popup must follow each
                // revalidation.
                this.editor.getViewRoot().getRevalidateManager().addRevalidateListener(this.revalidateListener);
            }
        }
    }

    /**
     * Hides the import repeater view.
     */
    public void disableView() {
        // The menu is hidden first, while editor is still set, because hidePopupMenu calls it.
        this.hidePopupMenu();
        if (this.popupView != null) {
            // Assumes enableView ran first: when popupView is set, editor is set too.
            this.editor.remove(this.popupView);
            this.editor.revalidate();
            this.editor.repaint();
            this.popupView = null;
        }
        if (this.keyListener != null) {
            this.editor.removeKeyListener(this.keyListener);
            this.keyListener = null;
        }
        if (this.revalidateListener != null) {
            this.editor.getViewRoot().getRevalidateManager().removeRevalidateListener(this.revalidateListener);
            this.revalidateListener = null;
        }
        // Cleared so that a stale armed key cannot open a menu the next time the view is shown.
        this.resetKeyState();
        this.editor = null;
        this.importDescriptor = null;
    }

    /**
     * Helper method that constructs the multi import view.
     * @return A new repeater view based on the current settings.
     */
    private PopupRepeaterView buildPopupView() {
        PopupRepeaterView popupView = new PopupRepeaterView();
        RepeaterLabel label = new RepeaterLabel(
            this.infoIcon, this.text, popupView.getFont(), this.arrowIcon, this.insets,
            1, 1);
        popupView.addLabel(label);
        popupView.addAction(new TogglePopupAction());
        return popupView;
    }

    /**
     * Helper method that computes the location of the repeater popup based on the type of import.
     *
     * @return The popup location, or <code>null</code> for mouse-based imports.
     */
    private Point computePopupLocation() {
        Point location;
        // Reading the origin needs a descriptor, so this is only valid between enableView and
        // disableView.
        switch (this.importDescriptor.getOrigin()) {
            case MOUSE:
                // No location for mouse-based imports.
                location = null;
                break;
            default:
                // Default case is caret.
                location = this.editor.getCaret().getMaxBPPosition();
                if (location != null) {
                    // Position is at the caret's end.
                    this.editor.makeAbsolute(location);
                    // Slightly offset from the caret.
                    location.x += 10;
                    location.y += 10;
                } else {
                    location = new Point(0, 0);
                }
        }
        return location;
    }

    /**
     * Helper method that returns <code>true</code> if the repeater view is visible on screen.
     * @return <code>true</code> iff the view is visible.
     */
    boolean isViewVisible() {
        return this.popupView != null && this.popupView.isVisible();
    }

    /**
     * This method moves the popup view around as required. It also closes an open flavor
     * selection popup.
     */
    void updatePopupLocation() {
        this.hidePopupMenu();
        if (this.isViewVisible()) {
            Point location = this.computePopupLocation();
            this.popupView.setLocation(location);
            this.editor.revalidate();
            this.editor.repaint();
            // A layout change counts as an interaction, so a held repeat key no longer opens the
            // menu when it is released.
            this.markSelectionMade();
        }
    }

    /**
     * Handles pressing a key on the editor. This listener always reacts to the multi-import
     * repeat key (default <code>Ctrl</code> on Windows/Linux / <code>Cmd</code> on Mac OS).
     * @param event The event descriptor.
     */
    void handleKeyPressed(KeyEvent event) {
        if (event.getKeyCode() == this.repeatKeyCode) {
            // The key arms only on a plain press with none of the disarm modifiers. Auto-repeat
            // presses while armed, or presses with modifiers, cancel the gesture instead.
            if (!this.keyArmed && (event.getModifiers() & disarmModifiers) == 0) {
                // Arming the key.
                this.armKeyRepeat();
            } else {
                // Disarming the key due to combination with other keys.
                this.markSelectionMade();
            }
        } else {
            if (this.keyArmed) {
                // Disarming due to pressing other keys.
                this.markSelectionMade();
            }
        }
    }

    /**
     * Handles the releasing of the multi import repeat key.
     * @param event The event descriptor.
     */
    void handleKeyReleased(KeyEvent event) {
        if (event.getKeyCode() == this.repeatKeyCode) {
            try {
                // The menu opens only for a clean press and release of the repeat key alone, with
                // no other key, selection or layout change in between, and only when the view is
                // shown and no menu is open.
                if (this.keyArmed && !this.selectionMade && !event.isConsumed() && this.isViewVisible() && !this.isPopupMenuVisible()) {
                    this.showPopupMenu();
                    event.consume();
                }
            } finally {
                // The state is reset even if showing the menu throws, so the next press starts
                // fresh.
                this.resetKeyState();
            }
        } else {
            if (this.keyArmed) {
                this.markSelectionMade();
            }
        }
    }

    void armKeyRepeat() {
        this.keyArmed = true;
        this.selectionMade = false;
    }

    void resetKeyState() {
        this.keyArmed = false;
        this.selectionMade = false;
    }

    void markSelectionMade() {
        this.selectionMade = true;
    }

    /**
     * Handles escape key presses. A first key press just closes the currently active popup menu,
     * the second one closes the repeater view.
     * @param event The event descriptor.
     * @param hideOnly If <code>true</code> escape closes only the popup menu. Otherwise the
     *        repeater view is closed.
     */
    void handleEscape(KeyEvent event, boolean hideOnly) {
        // Handled only while the view is shown and no earlier listener has consumed the event. A
        // key listener on a menu button passes hideOnly=true, and the editor key listener passes
        // false.
        if (!event.isConsumed() && event.getKeyCode() == KeyEvent.VK_ESCAPE && this.isViewVisible()) {
            if (hideOnly) {
                if (this.hidePopupMenu()) {
                    event.consume();
                }
            } else {
                this.importRepeater.disableRepetition();
                event.consume();
            }
        }
    }

    /**
     * Displays the multi import popup menu.
     */
    private void showPopupMenu() {
        // Only one menu exists at a time. It is rebuilt each time it is shown, so selection state
        // comes from the descriptor.
        if (this.popupMenu == null && this.popupView != null) {
            this.popupMenu = this.buildPopupMenu();
            // Placed one pixel up so it overlaps the bottom edge of the popup view.
            this.popupMenu.show(this.popupView, 0, this.popupView.getHeight() - 1);
            FocusUtils.requestFocusSafely(this.popupMenu);
        }
    }

    /**
     * Helper method that builds the available options into a complete popup menu with
     * "live" buttons.
     * @return A new configured popup menu.
     */
    private RepeaterPopupMenu buildPopupMenu() {
        RepeaterPopupMenu repeaterPopupMenu = new RepeaterPopupMenu();
        repeaterPopupMenu.setFocusCycleRoot(true);
        repeaterPopupMenu.setFocusTraversalPolicyProvider(true);
        repeaterPopupMenu.setFocusTraversalKeysEnabled(true);
        repeaterPopupMenu.setLayout(new BoxLayout(repeaterPopupMenu, BoxLayout.Y_AXIS));
        // The caret id equals transferFlavorId from the transfer context. It must not be null, or
        // equals() below throws.
        int flavorCount = this.importDescriptor.getFlavorCount();
        String currentFlavorId = this.importDescriptor.getFlavorId();
        for (int flavorIndex = 0; flavorIndex < flavorCount; ++flavorIndex) {
            ImportFlavor importFlavor = this.importDescriptor.getFlavor(flavorIndex);
            String flavorName = importFlavor.getDisplayName();
            String flavorId = importFlavor.getId();
            FlavorRadioButton button = new FlavorRadioButton(flavorName);
            // Selecting the current flavor.
            button.setSelected(currentFlavorId.equals(flavorId));
            button.addKeyListener(new PopupNavigationKeyListener());
            button.addActionListener(new FlavorImportAction(flavorId));
            // The default radio button arrow actions are removed, so navigation comes only from
            // PopupNavigationKeyListener and the overridden focus transfer.
            button.getActionMap().remove("Next");
            button.getActionMap().remove("Previous");
            repeaterPopupMenu.addButton(button);
        }
        return repeaterPopupMenu;
    }

    /**
     * Hides the flavor selection menu.
     * @return <code>true</code> iff the popup menu was visible.
     */
    private boolean hidePopupMenu() {
        if (this.popupMenu != null) {
            // The field is still set during this call, so the re-entry from
            // RepeaterPopupMenu.setVisible hides nothing twice. The field is then cleared, and
            // later calls return false.
            this.popupMenu.setVisible(false);
            this.popupMenu = null;
            // Closing the menu counts as a selection, so releasing the repeat key does not reopen
            // it right away.
            this.markSelectionMade();
            this.editor.requestFocusInWindow();
            return true;
        }
        return false;
    }

    /**
     * Returns <code>true</code> if the popup menu is currently visible.
     *
     * @return <code>true</code> iff menu is visible.
     */
    boolean isPopupMenuVisible() {
        return this.popupMenu != null && this.popupMenu.isVisible();
    }

    /**
     * Shows or hides the popup according to need.
     */
    void togglePopupMenu() {
        if (this.isPopupMenuVisible()) {
            this.hidePopupMenu();
        } else {
            this.showPopupMenu();
        }
    }

    /**
     * Returns the adjacent button of the selected button in the group, up or down.
     * @param button The button which has focus.
     * @param backwards If <code>true</code> to use the previous button rather than the next.
     * @param noWrap If <code>true</code>, the search stops at the first and last button;
     *        otherwise Next on the last button yields the first and Previous on the first
     *        button yields the last.
     * @return The adjacent button that was determined by the search.
     */
    JRadioButton findAdjacentButton(JRadioButton button, boolean backwards, boolean noWrap) {
        // Assumes the button belongs to a ButtonGroup. The search starts from the selected button
        // in the group, not from the button passed in.
        Enumeration elements = ((DefaultButtonModel) button.getModel()).getGroup().getElements();
        ArrayList elementList = new ArrayList();
        while (elements.hasMoreElements()) {
            elementList.add((AbstractButton) elements.nextElement());
        }
        int selectedIndex = -1;
        // Finding the currently selected index.
        for (int buttonIndex = 0; buttonIndex < elementList.size(); ++buttonIndex) {
            if (((AbstractButton) elementList.get(buttonIndex)).isSelected()) {
                selectedIndex = buttonIndex;
                break;
            }
        }
        // With no selected button there is no starting point, and null is returned.
        if (selectedIndex != -1) {
            int newSelectedIndex = selectedIndex + (backwards
                ? -1
                : 1);
            // Example with 3 buttons and index 0 selected: going backwards gives -1, which wraps
            // to 2 when wrapping is allowed and otherwise returns null.
            if (newSelectedIndex < 0 && !noWrap) {
                // Wrapping to the last button.
                newSelectedIndex = elementList.size() - 1;
            }
            if (newSelectedIndex >= elementList.size() && !noWrap) {
                newSelectedIndex = 0;
            }
            if (newSelectedIndex >= 0 && newSelectedIndex < elementList.size()) {
                return (JRadioButton) elementList.get(newSelectedIndex);
            }
        }
        return null;
    }

    /**
     * Selects the flavor choice button.
     *
     * @param button The button to select, may be <code>null</code>.
     * @return <code>true</code> iff a button was selected.
     */
    boolean selectButton(JRadioButton button) {
        if (button != null) {
            // Focus is requested before selecting, so the button that is now selected is also the
            // one that receives the next key events.
            button.requestFocusInWindow();
            button.setSelected(true);
            return true;
        }
        return false;
    }

    /**
     * Overview: Implements the launching of the multi import popup and selection of flavors via
     * keyboard navigation.
     *
     */
    final class PopupKeyListener extends KeyAdapter {

        /**
         * {@inheritDoc}
         */
        public void keyPressed(KeyEvent event) {
            SwingRepeaterView.this.handleKeyPressed(event);
            // Runs after handleKeyPressed, so Escape first cancels an armed key and then closes
            // the whole repeater view.
            SwingRepeaterView.this.handleEscape(event, false);
        }

        /**
         * {@inheritDoc}
         */
        public void keyReleased(KeyEvent event) {
            SwingRepeaterView.this.handleKeyReleased(event);
        }
    }

    final class RevalidateHandler implements RevalidateListener {

        public void revalidated(Revalidatable revalidatable) {
            SwingRepeaterView.this.updatePopupLocation();
        }
    }

    /**
     * Overview: This action shows or hides the flavor choice popup.
     *
     */
    final class TogglePopupAction implements ActionListener {

        public void actionPerformed(ActionEvent event) {
            SwingRepeaterView.this.togglePopupMenu();
        }
    }

    /**
     * Overview: This action handles the selection of a flavor in the flavor selection menu
     * from a button press.
     *
     */
    final class FlavorImportAction implements ActionListener {

        private final String flavorId;

        public FlavorImportAction(String flavorId) {
            this.flavorId = flavorId;
        }

        public void actionPerformed(ActionEvent event) {
            // The redo undoes and re-imports, and that fires document events which end the
            // repetition and close this view.
            SwingRepeaterView.this.importRepeater.redoImport(this.flavorId);
            SwingRepeaterView.this.markSelectionMade();
        }
    }

    final class PopupNavigationKeyListener extends KeyAdapter {

        public void keyPressed(KeyEvent event) {
            // The first Escape closes only the menu. Up and down arrows do not wrap, unlike Tab
            // navigation.
            SwingRepeaterView.this.handleEscape(event, true);
            if (!event.isConsumed()) {
                if (event.getKeyCode() == KeyEvent.VK_UP) {
                    if (SwingRepeaterView.this.selectButton(SwingRepeaterView.this.findAdjacentButton((JRadioButton) event.getSource(), true, true))) {
                        event.consume();
                    }
                } else if (event.getKeyCode() == KeyEvent.VK_DOWN) {
                    if (SwingRepeaterView.this.selectButton(SwingRepeaterView.this.findAdjacentButton((JRadioButton) event.getSource(), false, true))) {
                        event.consume();
                    }
                } else if (event.getKeyCode() == KeyEvent.VK_ENTER) {
                    ((FlavorRadioButton) event.getSource()).activate();
                }
            }
        }
    }

    /**
     * Overview: The repeater menu which uses buttons rather than menu items.
     *
     */
    final class RepeaterPopupMenu extends JPopupMenu {

        /**
         * The button group that contains all buttons.
         */
        private ButtonGroup buttonGroup;

        public RepeaterPopupMenu() {
            this.buttonGroup = new ButtonGroup();
            this.setFocusTraversalPolicy(new PopupFocusPolicy());
        }

        /**
         * Adds a new button into the button group and the popup.
         *
         * @param button The button to add.
         */
        public void addButton(final JRadioButton button) {
            this.buttonGroup.add(button);
            this.add(button);
        }

        /**
         * Returns the currently selected button, if any.
         * @return The selected button, or <code>null</code> iff no button is selected.
         */
        AbstractButton getSelectedButton() {
            for (Enumeration buttons = this.buttonGroup.getElements(); buttons.hasMoreElements();) {
                AbstractButton button = (AbstractButton) buttons.nextElement();
                if (button.isSelected()) {
                    return button;
                }
            }
            return null;
        }

        public void setVisible(boolean visible) {
            boolean br_wasVisible = this.isVisible();
            if (visible != br_wasVisible) {
                super.setVisible(visible);
                // Covers closes started by Swing, such as a click outside the menu, so the owning
                // view drops its reference. The re-entrant call sees that the menu is already
                // invisible.
                if (br_wasVisible && !visible) {
                    SwingRepeaterView.this.hidePopupMenu();
                }
            }
        }

        final class PopupFocusPolicy extends LayoutFocusTraversalPolicy {

            /**
             * Focus opens on the selected flavor, when there is one.
             */
            public Component getDefaultComponent(Container aContainer) {
                AbstractButton selected = RepeaterPopupMenu.this.getSelectedButton();
                return selected != null
                    ? selected
                    : super.getDefaultComponent(aContainer);
            }
        }
    }

    /**
     * Overview: This button handles the switching between multi import popup buttons.
     * It overrides the focus traversal which is used in the button group in the Swing utilities.
     * This allows for better control of useful traversal options.
     *
     */
    final class FlavorRadioButton extends JRadioButton {

        public FlavorRadioButton(String text) {
            super(text);
        }

        /**
         * Tab and Shift+Tab move the selection with wrap-around instead of moving focus out of the
         * menu.
         */
        public void transferFocus() {
            // Toggling to the next button.
            SwingRepeaterView.this.selectButton(SwingRepeaterView.this.findAdjacentButton(this, false, false));
        }

        public void transferFocusBackward() {
            // Toggling to the previous button.
            SwingRepeaterView.this.selectButton(SwingRepeaterView.this.findAdjacentButton(this, true, false));
        }

        public void activate() {
            // Fires the button's action listeners directly, so Enter runs the import without
            // toggling the button.
            this.fireActionPerformed(FocusUtils.createActionEvent((Object) this, (String) null));
        }
    }
}

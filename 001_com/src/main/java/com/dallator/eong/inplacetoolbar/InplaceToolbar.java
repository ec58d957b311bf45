package com.dallator.eong.inplacetoolbar;

import com.dallator.edf.tables.TableToolkit;
import com.dallator.eong.Editor;
import com.dallator.eong.JXMLComponentExt;
import com.dallator.eong.util.ui.FontFamilyPopupMenu;
import com.dallator.eong.util.ui.ToolBarButton;
import com.dallator.util.action.SelectedPropertySynchronizer;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.border.AbstractBorder;
import javax.swing.event.MouseInputListener;

/**
 * A JToolBar shown over the editor component for the current selection. Its
 * opacity varies with the distance of the mouse pointer from the toolbar.
 * 
 * @see JToolBar
 */
public class InplaceToolbar extends JToolBar
{

  /** current opacity of the toolbar */
  private float alpha = 0.5f;

    /** Sets the opacity and repaints. */
	void setAlpha(float alpha)
	{
		this.alpha = alpha;
        repaint();
	}

	/** */
	@Override
	public void paint(Graphics g)
	{
		// Nothing is painted until refreshButtons has found action rows, so an empty toolbar stays
		// invisible even if it is shown.
		if (buttonRows == null)
			return;

		Graphics2D g2d = (Graphics2D) g;
		// SRC_ATOP with the current alpha blends everything painted below, buttons included, so
		// the whole toolbar fades together; alpha 0.5 shows it half transparent.
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, alpha));

		// The composite is set on the same Graphics that super.paint uses, so children and the
		// border inherit it.
		super.paint(g2d);
	}


  private JXMLComponentExt editorComponent = null;

  /** for getting at the custom inplace toolbar actions of the XHTMLKit */
  private Editor editor = null;

  private FocusDeactivationListener focusListener;

  private MouseInputListener mouseListener;

  private PopupActionListener actionListener;

  private KeyAdapter          keyListener;

  /**
   * the action names to show, one list per row, as delivered by the action
   * manager of XHTMLEditorKitExt
   * 
   */
  private ArrayList<ArrayList<String>> buttonRows;

  /**
   * provided by the editor kit extension, we are told what actions to use
   * and show icons for via this
   * 
   */
  private InplaceToolbarStyles actionManager;


  private HashMap<String,Icon> customIcons = null;

  /**
   * A row layout used to fit a variable number of buttons into the toolbar
   * 
   */
  private RowLayout layout = null;


  private TableToolkit tableToolkit = null;


  private FontFamilyPopupMenu fontFamilyMenu = null;


  private JPopupMenu sizeMenu = null;

  int height = 0;

  int width = 0;  // the toolbar at the moment

  /**
   * set once a popup or button action has been fired
   */
  private boolean actionFired = false;


  /**
   * A JToolBar exhibiting variable transparency.
   * 
   */
  public InplaceToolbar()
  {

    // PAINT -------- -------- -------- -------- -------- --------
    setOpaque(false);
    setBorder(new RoundedBorder());

    setRollover(true);
    setFloatable(false);
    setBorderPainted(true);

    // ROWS SETUP -------- -------- -------- -------- -------- --------
    layout = new RowLayout(22,22);
    layout.setGap(2);
    layout.setRowGap(2);
    setLayout(layout);

    // ACTION HANDLING -------- -------- -------- -------- -------- --------
    actionListener = new PopupActionListener();

  } // constructor ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----



  /**
   * Detaches the toolbar's listeners from the editor component.
   */
  public void clear()
  {
    editorComponent.removeMouseListener(mouseListener);
    editorComponent.removeKeyListener(keyListener);
    editorComponent.removeFocusListener(focusListener);

    editorComponent = null;

    fontFamilyMenu = null;

  } // clear ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----



  /**
   * 
   * 
   * @return whether the toolbar is attached to an editor component
   */
  public boolean isInitialized()
  {
    if (editorComponent == null)
      return false;
    return true;
  } // isInitialized ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----



  /**
   * Hides the toolbar.
   */
  public void deactivateInplaceToolbar()
  {
    setVisible(false);
    // Resetting the flag lets mouse movement fade the toolbar again the next time it is shown.
    actionFired = false;

    if (editorComponent != null)
      editorComponent.validate();

  } // deactivateInplaceToolbar ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----



  /**
   * Do that stuff we need doing before we are really a toolbar.
   * 
   */
  public void init(Editor editor)
  {
    // Re-initialising first detaches the listeners from the previous editor component, so they are
    // not registered twice.
    if (isInitialized())
      clear();

    this.editor = editor;
    editorComponent = editor.getXMLComponent();

    setVisible(false);
    // A null layout on the editor component lets the toolbar keep the bounds set in showAt rather
    // than being placed by a layout manager.
    editorComponent.setLayout(null);
    editorComponent.add(this);

    // DATA ------------------------------------------------------------
    // tell what to show from if it's there
    actionManager = editor.getXHTMLEditorKitExt().getInplaceToolbarActionManager();

    tableToolkit = editorComponent.getEditorKit().getTableToolkit();

    // don't bother if we've no data to base it on
    if (actionManager == null)
      return;

    customIcons = editor.getXHTMLEditorKitExt().getCustomIcons();
    // Without a CUSTOMJAVAICON jar the buttons show their actions' names, each at its own width.
    layout.fixedSize = customIcons != null;

    // LISTENERS ----------------------------------------------------------
    mouseListener = new MouseHandler();
    keyListener = new KeyDeactivationAdapter();
    focusListener = new FocusDeactivationListener();

    editorComponent.addMouseListener(mouseListener);
    editorComponent.addMouseMotionListener(mouseListener);
    editorComponent.addKeyListener(keyListener);
    editorComponent.addFocusListener(focusListener);

    // ----------------------------------------------------------

    fontFamilyMenu = new FontFamilyPopupMenu(true, editor);

  } // init ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----



  /**
   * Rebuilds the buttons for the actions available at the selection start.
   */
  void refreshButtons()
  {
    // init found no action manager: there are no actions to show. customIcons stays null
    // without a CUSTOMJAVAICON jar; the buttons then show their actions' names.
    if (actionManager == null)
      return;

    // All previous components are removed first; the layout indexes components by position, so
    // stale ones would shift every row.
    removeAll();

    buttonRows = null;
    buttonRows =
      actionManager.getActionRowsAt(editorComponent.getCaret()
        .getSelection().getStartBoundaryPoint());

    // NO actions specified for this type of thing
    if (buttonRows == null)
      return;

    // The layout's row counts are taken from the same rows that drive the loop below, so counts
    // and added components stay in step.
    layout.updateRowCounts(buttonRows);

    JButton tmpButton = null;

    for (ArrayList<String> singleRow : buttonRows)
    {
      for (String action : singleRow)
      {
        String lowerCaseAction = action.toLowerCase();

        // Font family and font size entries become a text field with a popup button instead of a
        // single action button, but still occupy one slot in their row.
        if (lowerCaseAction.equals("font-family"))
        {
          addFontFamilyField();
          continue;
        }

        if (lowerCaseAction.equals("font-size"))
        {
          addFontSizeField();
          continue;
        }

        tmpButton = new MWButton(editor.getAction(lowerCaseAction));
        if (customIcons != null)
        {
          tmpButton.setIcon(customIcons.get(lowerCaseAction));
          // The text is cleared so only the custom icon shows; an action name with no icon leaves
          // the button without either.
          tmpButton.setText(null);
        }

        add(tmpButton);

      } // for each action
    } // for each row


    // The size is cached here because showAt, clampX and clampY use width and height; it must be
    // read after all components are added, or the toolbar is placed and sized for the previous
    // selection.
    height = (int) getPreferredSize().getHeight();
    width = (int) getPreferredSize().getWidth();

  } // refreshButtons ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----



  /**
   * Shows the toolbar at the given position if the editor is editable.
   */
  private void showAt(int x, int y)
  {
    // A read-only editor never shows the toolbar, even with a selection.
    if (!editorComponent.isEditable())
      return;

    // Each showing starts half transparent; moving the pointer close brings it to full opacity.
    setAlpha(0.5f);

    if (!isVisible())
      setVisible(true);

    setBounds(x,y,width,height);

    editorComponent.validate();

  } // showAt ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----


  /**
   * 
   * 
   * @return whether the caret is inside a table cell
   */
  final boolean hasCaretCell()
  {
    // True when the table toolkit finds a cell at the caret.
    return null != tableToolkit.getCellByCaret(0);

  } // hasCaretCell ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----



  /**
   * Adds the font family text field with its popup menu button.
   * 
   */
  private void addFontFamilyField()
  {
    JPanel outerPanel = new JPanel();
    outerPanel.setBackground(new Color(240,240,240));
    BorderLayout borderLayout = new BorderLayout(0,0);
    outerPanel.setLayout(borderLayout);

    JTextField field = editor.createXMLTextField("font-family");
    field.setColumns(10);
    outerPanel.add(field, BorderLayout.CENTER);

    // The family menu is created once in init and reused on every refresh; only its action and
    // listener are set here.
    fontFamilyMenu.setAction(editor.getXMLAction("font-family"));

    fontFamilyMenu.addActionListener(actionListener);

    ToolBarButtonExt xxx = new ToolBarButtonExt(editor,
      field, fontFamilyMenu);

    outerPanel.add(xxx,
      java.awt.BorderLayout.EAST);

    add(outerPanel);

  } // addFontFamilyField ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----



  /**
   * Adds the font size text field with its popup menu button.
   * 
   */
  private void addFontSizeField()
  {
    // A new size menu is built on each refresh, so mouseMoved always checks the one belonging to
    // the current buttons.
    sizeMenu = new JPopupMenu();

    JPanel outerPanel = new JPanel();
    outerPanel.setBackground(new Color(240,240,240));
    BorderLayout borderLayout = new BorderLayout(0,0);
    outerPanel.setLayout(borderLayout);

    JTextField field = editor.createXMLTextField("font-size");
    field.setColumns(5);

    outerPanel.add(field, BorderLayout.CENTER);

    sizeMenu.add(editor.createXMLCheckBoxMenuItem("font-size-default"));
    sizeMenu.add(editor.createXMLCheckBoxMenuItem("font-size-8"));
    sizeMenu.add(editor.createXMLCheckBoxMenuItem("font-size-9"));
    sizeMenu.add(editor.createXMLCheckBoxMenuItem("font-size-10"));
    sizeMenu.add(editor.createXMLCheckBoxMenuItem("font-size-11"));
    sizeMenu.add(editor.createXMLCheckBoxMenuItem("font-size-12"));
    sizeMenu.add(editor.createXMLCheckBoxMenuItem("font-size-14"));
    sizeMenu.add(editor.createXMLCheckBoxMenuItem("font-size-16"));
    sizeMenu.add(editor.createXMLCheckBoxMenuItem("font-size-18"));
    sizeMenu.add(editor.createXMLCheckBoxMenuItem("font-size-20"));
    sizeMenu.add(editor.createXMLCheckBoxMenuItem("font-size-22"));
    sizeMenu.add(editor.createXMLCheckBoxMenuItem("font-size-24"));
    sizeMenu.add(editor.createXMLCheckBoxMenuItem("font-size-26"));
    sizeMenu.add(editor.createXMLCheckBoxMenuItem("font-size-28"));
    sizeMenu.add(editor.createXMLCheckBoxMenuItem("font-size-36"));
    sizeMenu.add(editor.createXMLCheckBoxMenuItem("font-size-48"));
    sizeMenu.add(editor.createXMLCheckBoxMenuItem("font-size-72"));

    // Every item reports to the shared listener so choosing a size stops the fade; an item that is
    // not a check box menu item fails the cast, is logged and skipped.
    addMenuListeners(sizeMenu);

    ToolBarButtonExt xxx = new ToolBarButtonExt(editor,
      field, sizeMenu);

    outerPanel.add(xxx,
      java.awt.BorderLayout.EAST);

    add(outerPanel);

  } // addFontSizeField ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----


  /**
   * @param sizeMenu
   */
  private void addMenuListeners(JPopupMenu sizeMenu)
  {
    Component[] menu = null;

    if ( (menu = sizeMenu.getComponents()) == null) return;

    for (Component component : menu)
    {
      try
      {
        ((JCheckBoxMenuItem)component).addActionListener(actionListener);
      } catch (Exception e)
      {
        e.printStackTrace();
      }

    } // for each component

  } // addMenuListeners ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----



  /**
   * 
   * 
   */
  protected class MWButton extends JButton
  {

    SelectedPropertySynchronizer selectionSync = null;

    public MWButton(Action action)
    {
      super(action);
      setBorderPainted(false);
      setRolloverEnabled(true);
      setOpaque(false);
      setUI((RoundButtonUI)RoundButtonUI.createUI(this));

      // Every action button reports to the shared listener so that fading stops once it is used.
      addActionListener(InplaceToolbar.this.actionListener);

    } // constructor ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----



    /**
     * Hides the toolbar and forwards the key event to the enclosing editor
     * component.
     */
    @Override
    protected void processKeyEvent(KeyEvent event)
    {
      String xmlCompName = "JXMLComponentExt";
      Container xmlCompContainer = null;

      xmlCompContainer = getParent();

      // The toolbar is hidden before the event is passed on, so a key pressed while a toolbar
      // button has focus behaves as if typed in the editor.
      deactivateInplaceToolbar();

      // The editor component is found by walking up the parents and matching its class name.
      while (!xmlCompContainer.getClass().getName().contains(xmlCompName) &&
             xmlCompContainer != null)
      {
        xmlCompContainer = xmlCompContainer.getParent();
      }

      if (xmlCompContainer != null) {
        try
        {
            ((JXMLComponentExt) xmlCompContainer).requestFocus();
          ((JXMLComponentExt) xmlCompContainer).dispatchEvent(event);
          xmlCompContainer.validate();

        } catch (Exception e)
        {
        }
      }

    } // processKeyEvent ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----



    /**
     * Forwards the focus event to the enclosing editor component.
     * 
     * @see java.awt.Component#processFocusEvent(java.awt.event.FocusEvent)
     */
    @Override
    protected void processFocusEvent(FocusEvent event)
    {
      String xmlCompName = "JXMLComponentExt";
      Container xmlCompContainer = null;

      xmlCompContainer = getParent();

      // Focus events are passed to the editor component as well, without hiding the toolbar.
      while (!xmlCompContainer.getClass().getName().contains(xmlCompName) &&
             xmlCompContainer != null)
      {
        xmlCompContainer = xmlCompContainer.getParent();
      }

      if (xmlCompContainer != null) {
        try
        {
            ((JXMLComponentExt) xmlCompContainer).requestFocus();
          ((JXMLComponentExt) xmlCompContainer).dispatchEvent(event);
          xmlCompContainer.validate();
        } catch (Exception e)
        {
        }
      }

    } // processFocusEvent ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----

    @Override
    public void setAction(Action action)
    {
      super.setAction(action);
      // Each new action gets its own synchronizer so the button's selected state follows the
      // action's "SelectedState" property.
      selectionSync =
              new SelectedPropertySynchronizer(action, "SelectedState",
                                               this);

    } // setAction ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----

  } // class MWButton ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----

  // ----------------------------------------------------------------------




  /**
   * 
   * 
   */
  protected class ToolBarButtonExt extends ToolBarButton
  {
    public ToolBarButtonExt(Editor aEditor,JComponent aComponent, JPopupMenu aPopup)
    {
      super(aEditor, aComponent, aPopup);
    }


    /**
     * Hides the toolbar and forwards the key event to the enclosing editor
     * component.
     */
    @Override
    protected void processKeyEvent(KeyEvent event)
    {
      String xmlCompName = "JXMLComponentExt";
      Container xmlCompContainer = null;

      xmlCompContainer = getParent();

      // Same handling as in MWButton: hide, find the editor component among the parents, and hand
      // it the key event.
      deactivateInplaceToolbar();

      while (!xmlCompContainer.getClass().getName().contains(xmlCompName) &&
             xmlCompContainer != null)
      {
        xmlCompContainer = xmlCompContainer.getParent();
      }

      if (xmlCompContainer != null) {
        try
        {
            ((JXMLComponentExt) xmlCompContainer).requestFocus();
          ((JXMLComponentExt) xmlCompContainer).dispatchEvent(event);
          xmlCompContainer.validate();

        } catch (Exception e)
        {
        }
      }

    } // processKeyEvent ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----



    /**
     * Forwards the focus event to the enclosing editor component.
     * 
     * @see java.awt.Component#processFocusEvent(java.awt.event.FocusEvent)
     */
    @Override
    protected void processFocusEvent(FocusEvent event)
    {
      String xmlCompName = "JXMLComponentExt";
      Container xmlCompContainer = null;

      xmlCompContainer = getParent();

      while (!xmlCompContainer.getClass().getName().contains(xmlCompName) &&
             xmlCompContainer != null)
      {
        xmlCompContainer = xmlCompContainer.getParent();
      }

      if (xmlCompContainer != null) {
        try
        {
            ((JXMLComponentExt) xmlCompContainer).requestFocus();
          ((JXMLComponentExt) xmlCompContainer).dispatchEvent(event);
          xmlCompContainer.validate();
        } catch (Exception e)
        {
        }
      }

    } // processFocusEvent ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----

  } // class ToolBarButtonExt ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----



  /**
   * 
   * 
   */
  protected class MWToggleButton extends JToggleButton
  {

    SelectedPropertySynchronizer selectionSync = null;

    public MWToggleButton(Action action)
    {
      super(action);
      setBorderPainted(false);
      setRolloverEnabled(true);
      setOpaque(false);
    } // constructor ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----



    @Override
    public void setAction(Action action)
    {
      super.setAction(action);
      selectionSync =
              new SelectedPropertySynchronizer(action, "SelectedState",
                                               this);
    } // setAction ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----

  } // class MWToggleButton ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----


  /**
   * Records that an action from the toolbar or its popups was fired.
   * 
   */
  protected class PopupActionListener implements ActionListener
  {

    @Override
    public void actionPerformed(ActionEvent event)
    {
      actionFired = true;

    } // actionPerformed ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----

  } // class PopupActionListener ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----



  /**
   * Hides the toolbar when focus leaves the application.
   */
  protected class FocusDeactivationListener implements FocusListener
  {

    @Override
    public void focusGained(FocusEvent event)
    {
    } // focusGained ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----



    @Override
    public void focusLost(FocusEvent event)
    {
      // A null opposite component means focus went to a window of another application, so the
      // toolbar hides only then and not when focus moves to its own buttons or fields.
      if (event.getOppositeComponent() == null)
        deactivateInplaceToolbar();

    } // focusLost ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----

  } // class FocusDeactivationListener ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----



  /**
   * Handles mouse input on the editor component: shows the toolbar after a
   * selection is made and fades it out as the pointer moves away.
   * 
   */
  protected class MouseHandler implements MouseInputListener
  {
    private Cursor defaultCursor;

    /**
     * Capture the component's initial cursor
     * 
     * 
     */
    public MouseHandler()
    {
      // The cursor is captured once so mouseExited can restore it after the hand cursor shown on
      // entry.
      defaultCursor = editorComponent.getCursor();
    } // constructor ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----



    /**
     * Rebuilds the toolbar for the current selection and shows it near the
     * release point.
     * 
     * @param event
     */
    @Override
    public void mouseReleased(MouseEvent event)
    {
      int xpos = 0, ypos = 0;

      try
      {
        // no selection, no toolbar
        if (!editorComponent.getCaret().hasSelection())
          return;

        xpos = event.getX();
        ypos = event.getY();

        refreshButtons();
      }

      catch (Throwable e)
      {
        return;
      }

      showAt(clampX(xpos), clampY(ypos));

      // Consuming marks the release as handled by the toolbar.
      event.consume();

    } // mouseReleased ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----



    @Override
    public void mousePressed(MouseEvent event)
    {
    } // mousePressed ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----



    /**
     * Click to get away
     */
    @Override
    public void mouseClicked(MouseEvent event)
    {
      if (!isVisible())
        return;

      // Only single clicks hide the toolbar; double and triple clicks that extend a selection
      // leave it alone.
      if (event.getClickCount() == 1)
      {
        deactivateInplaceToolbar();
        event.consume();
      }

    } // mouseClicked ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----



    /**
     * Fades the toolbar with the pointer's distance from it and hides it
     * once the pointer is far enough away.
     */
    @Override
    public void mouseMoved(MouseEvent event)
    {
      // Once any toolbar or popup action has fired, fading stops and the toolbar stays at its
      // current opacity until a click, key press or focus loss hides it and resets the flag.
      if (!isVisible() || actionFired)
        return;

      // While either popup menu is open the pointer is usually outside the toolbar; forcing full
      // opacity and returning keeps the toolbar from fading or hiding under an open menu.
      if (fontFamilyMenu != null)
      if (fontFamilyMenu.isVisible() )
      {
        setAlpha(1.0f);
        return;
      }

      if (sizeMenu != null)
      if (sizeMenu.isVisible() )
      {
        setAlpha(1.0f);
        return;
      }

      int range = 10;
      float speed = .01f;

      int x = event.getX();
      int y = event.getY();

      // Distances are taken per axis and the larger one is used, so the fade follows the pointer's
      // distance from the toolbar's bounding box rather than a true diagonal distance.
      int dx = distance(x,getX(),getWidth());
      int dy = distance(y,getY(),getHeight());

      // Worked example: with range 10 and speed 0.01, a pointer 30 px beyond the nearest edge
      // gives max 20 and value 0.2, so alpha is 0.8; at 110 px value reaches 1.0 and the toolbar
      // is hidden instead of being drawn at alpha 0.
      int max = Math.max(dy, dx) - range;

      if (0 >= max)
        setAlpha(1.0f);
      else {
        float value = max * speed;
        if (1.0f <= value) deactivateInplaceToolbar();
        else
        setAlpha(-(value - 1.0f));
      }

    } // mouseMoved ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----



    /**
     * Returns how far x lies outside the span [control, control + space]: 0 inside it. Example
     * with control 100 and space 50: x 80 gives 20, x 120 gives 0, x 170 gives 20.
     */
    private final int distance(int x, int control, int space)
    {
      int ret = x - control;

      if (0 > ret)
        ret *= -1;
      else if (0 > (ret -= space))
        ret = 0;

      return ret;
    } // distance ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----



    @Override
    public void mouseEntered(MouseEvent event)
    {
      setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    } // mouseEntered ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----



    /**
     * Restore the cursor captured at construction.
     */
    @Override
    public void mouseExited(MouseEvent event)
    {
      setCursor(defaultCursor);
    } // mouseExited ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----



    @Override
    public void mouseDragged(MouseEvent event)
    {
    } // mouseDragged ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----

  } // class MouseHandler ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----



  /**
   * Clamp us in a bit.
   * 
   * @param x
   * @return
   */
  final int clampX(int x)
  {
    Rectangle clip = editorComponent.getVisibleRect();
    int clipX1 = clip.x, clipX2 = clipX1 + clip.width;

    // Keeps the toolbar's right edge inside the visible area, then its left edge. Example: visible
    // x 0 to 500, width 120, release at x 450 gives x 380.
    if (clipX2 < x + width)
      x = clipX2 - width;
    else if (x < clipX1)
      x = clipX1;

    return x;
  } // clampX ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----



  /**
   * Places the toolbar above the given y position, or below it where there
   * is no room above.
   * 
   * @param y
   * @return
   */
  final int clampY(int y)
  {
    final int diff = 20;

    Rectangle clip = editorComponent.getVisibleRect();
    int clipY1 = clip.y, clipY2 = clipY1 + clip.height;
    if (0 > y)
      y = clipY1 + diff;
    else if (y - (diff + height) < clipY1)
      y += diff;
    else if (y > clipY2)
      y = clipY2 - (diff + height);
    else
      y = y - (diff + height);

    return y;
  } // clampY ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----


  /**
   * Hides the toolbar on any key press in the editable editor component.
   * 
   * 
   */
  protected class KeyDeactivationAdapter extends KeyAdapter
  {

    @Override
    public void keyPressed(KeyEvent event)
    {
       // Any key press while the toolbar is visible hides it, so typing continues in the editor
       // without the toolbar covering the text.
       if (editorComponent.isEditable() && isVisible()) deactivateInplaceToolbar();

    } // keyPressed ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----

  } // class KeyDeactivationAdapter ---- ---- ---- ---- ---- ---- ---- ---- ---- ----


  /**
   * A rounded border with a drop shadow.
   * 
   */
  protected class RoundedBorder extends AbstractBorder
  {

    private int inset = 3;
    private Color outerColor = new Color(220,220,220);
    private Color fillColor = new Color(240,240,240);
    private Color lineColor = new Color(150,150,150);

    private Area innerArea;
    private Area outerArea;


    /**
     * 
     * 
     */
    public RoundedBorder()
    {
    } // constructor ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----



    @Override
    public Insets getBorderInsets(Component c)
    {
      // The bottom and right insets are twice the others to leave room for the drop shadow drawn
      // offset by inset pixels: 3, 3, 6, 6 with the default inset.
      return new Insets(inset,inset,inset * 2,inset * 2);
    } // getBorderInsets ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----



    @Override
    public Insets getBorderInsets(Component c,Insets insets)
    {
      insets.set(inset,inset,inset * 2,inset * 2);
      return insets;
    } // getBorderInsets ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----



    @Override
    public boolean isBorderOpaque()
    {
      // The border claims to be opaque even though the toolbar itself is not opaque and paints
      // through an alpha composite.
      return true;
    } // isBorderOpaque ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----



    @Override
    public void paintBorder(Component c,Graphics g,
      int x,int y,int w,int h)
    {
      // The border shape is drawn inset pixels short of the full width and height so the offset
      // shadow shape fits inside the component. Arc size is 4 * inset, 12 px by default.
      outerArea =
              new Area(new RoundRectangle2D.Float(x,y,w - inset,h - inset,inset * 4,inset * 4));
      innerArea =
              new Area(new RoundRectangle2D.Float(x + inset,y + inset,w - inset,h -
              inset,inset * 4,inset * 4));

      // the shadow is the offset shape minus the border shape
      innerArea.subtract(outerArea);


      Graphics2D g2 = (Graphics2D) g;

      Color tmpColor = g2.getColor();

      g2.setColor(outerColor);
      g2.fill(innerArea);

      g2.setColor(fillColor);
      g2.fill(outerArea);

      g2.setColor(lineColor);
      g2.drawRoundRect(x,y,w - inset, h - inset,inset * 4,inset * 4);

      // The original colour is restored so painting after the border is not affected.
      g2.setColor(tmpColor);

    } // paintBorder ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----

  } // class RoundedBorder ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----
  

  /**
   * A layout particular to our inplace toolbar, laying out components in
   * rows as given by the toolbar's button rows.
   * 
   */
  protected class RowLayout implements LayoutManager
  {

    /** how many components go in each row */
    private int[] rowCounts;

    /** x pixel margin between comps */
    private int gap;
    /** The span of show nothing between the bottom of each row and the top of
     * the next
     */
    private int rowGap;
    /** item height if fixedSize */
    private int itemHeight;
    /** item width if fixedSize */
    private int itemWidth;

    /** true iff we're using predefined item size */
    private boolean fixedSize;


    /**
     * A layout manager used by the inplace toolbar for laying out a variable
     * number of buttons in rows.
     * 
     */
    public RowLayout()
    {
      rowCounts = null;
      // defaults, ideally these would get overwritten
      rowGap = 0;
      gap = 0;


      fixedSize = false;

    } // constructor ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----



    /**
     * A constructor when you know what the item sizes are
     * 
     * @param width
     * @param height
     */
    public RowLayout(int width, int height)
    {

      itemHeight = height;
      itemWidth = width;

      fixedSize = true;
    } // constructor ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----



    /**
     * 
     * 
     * @param rowCounts
     * @param gap
     * @param rowGap
     */
    public RowLayout(int[] rowCounts,int gap, int rowGap)
    {
      this.rowCounts = rowCounts;

      this.gap = gap;

      this.rowGap = rowGap;

    } // constructor ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----



    /**
     * Set the number of components per row
     * 
     * @param counts
     */
    public void setRowCounts(int[] counts)
    {
      rowCounts = counts;

    } // setRowCounts ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----



    /**
     * Set a pixel gap between components
     * 
     * @param gap
     */
    public void setGap(int gap)
    {
      this.gap = gap;

    } // setGap ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----



    /**
     * The empty space between rows (rasters)
     * 
     * @param rowgap
     */
    public void setRowGap(int rowgap)
    {
      rowGap = rowgap;

    } // setRowGap ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----



    /**
     * Tell the layout how many components to use in each drawable row.
     * 
     * @param actionRows
     */
    public void updateRowCounts(ArrayList<ArrayList<String>> actionRows)
    {
      // Each row's count is the number of action names in it, so a font field entry counts as one
      // component.
      int number = actionRows.size();

      rowCounts = new int[number];

      for (int i = 0; i < number; i++)
        rowCounts[i] = actionRows.get(i).size();

    } // updateRowCounts ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----



    @Override
    public void addLayoutComponent(String name,Component comp)
    {
    } // addLayoutComponent ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----



    @Override
    public void layoutContainer(Container parent)
    {
      if (rowCounts == null)
        return;


      try {

        synchronized (parent.getTreeLock())
        {

          Insets insets = parent.getInsets();
          final int length = rowCounts.length;

          int currentXallowance;
          int currentYallowance = insets.top;

          int masterIndex = 0;

          // The parent is resized to the preferred size on every layout, so the toolbar always
          // shrinks or grows to fit its rows whatever bounds were set before.
          parent.setSize(preferredLayoutSize(parent));


         // Components are placed in the order they were added, row by row, so the per-row counts
         // must match the order refreshButtons adds components: one per action, with each font
         // field panel counting as a single entry.
         if (fixedSize) {
          for (int r = 0, c; r < length; r++)
          {

            // Slots beyond the number of components actually added are skipped but still advance
            // the index.
            for (c = 0, currentXallowance = insets.left; c < buttonRows.get(r).size();
                 c++, masterIndex ++)
            {

              if (parent.getComponentCount() > masterIndex) {

                // Plain buttons get the fixed item size; other components, such as the font field
                // panels, keep their preferred width but are forced to the fixed row height.
                if (parent.getComponent(masterIndex)
                    instanceof AbstractButton)
                {
                   parent.getComponent(masterIndex).setBounds(currentXallowance,
                     currentYallowance, itemWidth, itemHeight);

                   currentXallowance += itemWidth + gap;
                }

                else
                {
                   parent.getComponent(masterIndex).setBounds(currentXallowance,
                     currentYallowance, parent.getComponent(masterIndex ).getPreferredSize().width, itemHeight);
                   currentXallowance += parent.getComponent(masterIndex ).getPreferredSize().width + gap;
                }

              }
            } // go the x



            currentYallowance += itemHeight + rowGap;

          } // go the y


        } else {

            // all rows share the tallest minimum height of any component
            int thusFar = 0;
            int rowHeight = 0;

            for (int r = 0, c, prefHeight = 0; r < length; r++)
            {
              for (c = 0; c < rowCounts[r]; c++, thusFar ++)
              {
                prefHeight =
                    parent.getComponent(thusFar).getMinimumSize().height;

                if (prefHeight > rowHeight)
                  rowHeight = prefHeight;

              } // go to the end of this row
            }

            for (int r = 0; r < length; r++)
            {
              currentXallowance = insets.left;

              for (int c1 = 0, componentWidth = 0; c1 < buttonRows.get(r).size(); c1++, masterIndex ++)
              {

                componentWidth =
                    parent.getComponent(masterIndex).getPreferredSize().width;
                parent.getComponent(masterIndex).setBounds(currentXallowance,
                  currentYallowance, componentWidth, rowHeight);

                currentXallowance += componentWidth + gap;

              }

              currentYallowance += rowHeight + rowGap;
            } // for each row
        } // nonfixed size

        } // synch

      } catch (Exception e)
      {
        e.printStackTrace();
      }

    } // layoutContainer ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----




    /**
     * @see java.awt.LayoutManager#minimumLayoutSize(java.awt.Container)
     */
    @Override
    public Dimension minimumLayoutSize(Container parent)
    {
      return preferredLayoutSize(parent);

    } // minimumLayoutSize ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----



    @Override
    public Dimension preferredLayoutSize(Container parent)
    {
      // Without row counts there is no size to report; layoutContainer returns early in the same
      // case.
      if (rowCounts == null) return null;

      int componentsUsedAlready = 0;
      int maxWidth = 0;

      int prefHeight = 0, rowHeight = 0;

      int thisRowWidth = 0;

      if (fixedSize) {

        for (int y = 0; y < rowCounts.length; y++)
        {
          for (int x = 0; x < rowCounts[y]; x++, componentsUsedAlready ++)
          {
            if (parent.getComponentCount() > componentsUsedAlready) {
            if (parent.getComponent(componentsUsedAlready)
                instanceof AbstractButton)
            {
              thisRowWidth += itemWidth;
            }
            else
              thisRowWidth +=
              parent.getComponent(componentsUsedAlready)
                    .getPreferredSize().width;
          }
          } // for each column

          // Gaps fall only between components, so a row of n items adds (n - 1) gaps; a row with
          // zero items subtracts one gap from its width.
          thisRowWidth += (rowCounts[y]- 1 ) * gap;
          if (thisRowWidth > maxWidth)
            maxWidth = thisRowWidth;

          thisRowWidth = 0;
        } // for each row


          Insets insets = parent.getInsets();

           // Worked example for the fixed size 22 x 22 with gap 2 and row gap 2: rows of 5 and 3
           // buttons give width 5 * 22 + 4 * 2 = 118 and height 2 * 22 + 2 = 46, each plus the
           // border insets (left 3 and right 6, top 3 and bottom 6).
           return new Dimension(insets.left + insets.right + maxWidth,
             insets.top + insets.bottom + ( rowGap * (rowCounts.length - 1) )
             + (itemHeight * rowCounts.length));

      }

      for (int y = 0; y < rowCounts.length; y++)
      {

        // do widths
        for (int x = 0; x < rowCounts[y]; x++, componentsUsedAlready ++)
        {
          thisRowWidth +=
            parent.getComponent(componentsUsedAlready).getPreferredSize().width;


          prefHeight =
            parent.getComponent(componentsUsedAlready).getMinimumSize().height;

          if (prefHeight > rowHeight)
            rowHeight = prefHeight;

        } // for each column

        thisRowWidth += (rowCounts[y] - 1) * gap;

        if (thisRowWidth > maxWidth)
          maxWidth = thisRowWidth;

        prefHeight = 0;

        thisRowWidth = 0;

      } // for each row


      Insets insets = parent.getInsets();

      return new Dimension(insets.left + insets.right + maxWidth,
        insets.top + insets.bottom + (rowHeight * rowCounts.length) +
        (rowGap * (rowCounts.length - 1) ) );



    } // preferredLayoutSize ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----



    @Override
    public void removeLayoutComponent(Component comp)
    {
    } // removeLayoutComponent ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----



    @Override
    public String toString()
    {
      return this.getClass().getName() + "rows" + String.valueOf(rowCounts);
    } // toString ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----


  } // class RowLayout ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----

} // class InplaceToolbar ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----

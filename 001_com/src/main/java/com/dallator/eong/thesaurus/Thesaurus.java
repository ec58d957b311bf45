/*
 * Ties the thesaurus feature to one editor component. It passes through that component's editor
 * kit, character sequence, thesaurus engine, element language and the inherited computed value of
 * the spellcheck CSS property. It also owns the menu item builder and, after init, a word locator.
 * init acts only when an editor kit exists and turns the "thesaurus-dialog" action off when the
 * component has no thesaurus engine.
 */
package com.dallator.eong.thesaurus;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.edf.XMLEditorKit;
import com.dallator.eong.JXMLComponentExt;
import com.dallator.util.beans.BeanObject;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Thesaurus extends BeanObject
{
  static final String NONE_VALUE = "none";
  static final String SPELLCHECK_PROPERTY = "-ro-spellcheck";

  public final static boolean DEFAULT_ENABLED = false;
  public final static String ENABLED_PROPERTY = "thesaurusEnabled";

  private JXMLComponentExt editorComponent;
  private ThesaurusMenuItemBuilder menuItemBuilder;
  private WordLocator helper;
  private boolean enabledState = DEFAULT_ENABLED;

  public Thesaurus(JXMLComponentExt editorComponent)
  {
    this.editorComponent = editorComponent;
    menuItemBuilder = new ThesaurusMenuItemBuilder(this);
  }

  public void init()
  {
    if (getEditorKit() != null)
    {
      menuItemBuilder.refreshSequence();
      try
      {
        // If construction throws, the stack trace is printed and helper stays null, so getHelper
        // returns null afterwards.
        helper = new WordLocator(this);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      if (getThesaurusEngine() == null)
      {
        setEnabled(false);
      }
    }
  }

  public XMLEditorKit getEditorKit()
  {
    return (editorComponent != null) ? editorComponent.getEditorKit() : null;
  }

  public ViewCharSequence getViewCharSequence()
  {
    return (editorComponent != null) ? editorComponent.getViewCharSequence() : null;
  }

  /**
   * Each call clears the anchor point before returning the shared builder.
   */
  public ThesaurusMenuItemBuilder getMenuItemBuilder()
  {
    menuItemBuilder.setAnchorPoint(null);
    return menuItemBuilder;
  }

  /**
   * Any exception is swallowed, including the one from a null editor kit or a missing
   * "thesaurus-dialog" action, so the call then has no effect.
   */
  public void setEnabled(boolean enabled)
  {
    try
    {
      getEditorKit().getAction("thesaurus-dialog").setEnabled(enabled);
    }
    catch (Exception e)
    {}
  }

  WordLocator getHelper()
  {
    return helper;
  }

  ThesaurusLookup getThesaurusEngine()
  {
    return editorComponent.getThesaurusEngine();
  }

  String getLanguage3(Element element)
  {
    return editorComponent.getStyledDocument().getLanguageOfElement(element);
  }

  /**
   * Uses the inherited declaration from the computed style; returns null when no declaration or
   * value is found.
   */
  String getSpellcheckValue(Node node)
  {
    PropertyInterface property = editorComponent.getViewRoot().getCSSStyledDocument().getComputedStyle(node).getPropertyDeclarationInherited(SPELLCHECK_PROPERTY);
    if (property != null)
    {
      CSSValueImpl value = property.getValue();
      if (value != null)
      {
        return value.toString();
      }
    }
    return null;
  }

  /**
   * The new state is stored before the event fires, so listeners reading it see the new value.
   */
  private void fireEnabledChanged(boolean enabled)
  {
    boolean oldState = enabledState;
    enabledState = enabled;
    firePropertyChange(ENABLED_PROPERTY, oldState, enabledState);
  }

}
